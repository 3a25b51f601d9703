/*
 * Holds the shared Solr access for typed DAOs. Subclasses use the adapter given by
 * setSolrServerAdapter, and they implement lookup by key, paging and lookup by example.
 * commitTransaction sends a commit through that adapter.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.SolrObject;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the DAOs that keep their objects in Solr through a SolrServerAdapter.
 */
public abstract class SolrDAO<T extends SolrObject, ID extends Serializable> {

	protected final Log logger = LogFactory.getLog(getClass());

	protected SolrServerAdapter solrServerAdapter;

	/**
	 * Call this before any other method: until then solrServerAdapter is null, and
	 * commitTransaction throws NullPointerException.
	 */
	public void setSolrServerAdapter(SolrServerAdapter solrServerAdapter) {
		this.solrServerAdapter = solrServerAdapter;
	}

	public void commitTransaction() {
		solrServerAdapter.commit();
	}

	public abstract T findByPrimaryKey(ID id);

	/**
	 * startIndex and fetchSize select one page of all stored objects.
	 */
	public abstract List<T> findAll(int startIndex, int fetchSize);

	public abstract List<T> findByExample(T exampleInstance, String[] excludeProperty);
}

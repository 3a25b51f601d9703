/*
 * Wraps a SolrClient so that callers see only unchecked exceptions. Each of query, deleteByQuery
 * and commit forwards to the client. Each rethrows SolrServerException or IOException as a
 * RuntimeException that keeps the original as its cause.
 */
package com.selmevia.publisher.common.dao;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.params.SolrParams;

/**
 * Sends the DAOs' requests to a Solr client; SolrJ's checked exceptions come out unchecked.
 */
public class SolrServerAdapter {

	private final SolrClient solrClient;

	public SolrServerAdapter(SolrClient solrClient) {
		this.solrClient = solrClient;
	}

	public QueryResponse query(SolrParams params) {
		try {
			return solrClient.query(params);
		} catch (SolrServerException | IOException e) {
			// The params' string form goes into the message, so the failure shows which query was
			// sent.
			throw new RuntimeException("Solr query failed: " + params, e);
		}
	}

	/**
	 * Does not commit; callers call commit separately when they need the delete applied.
	 */
	public UpdateResponse deleteByQuery(String query) {
		try {
			return solrClient.deleteByQuery(query);
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException("Solr delete failed: " + query, e);
		}
	}

	public UpdateResponse commit() {
		try {
			return solrClient.commit();
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException("Solr commit failed", e);
		}
	}
}

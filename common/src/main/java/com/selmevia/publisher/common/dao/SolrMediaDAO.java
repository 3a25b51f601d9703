/*
 * Reads and deletes PublisherMedia records in Solr through the inherited solrServerAdapter by
 * turning ids, collection ids and URI lists into Solr query strings. Each finder sends a query,
 * then passes each returned SolrDocument to prepareSerialization. That method copies the storable
 * fields into a new PublisherMedia and fills its institution, collection and object ids from its
 * composite id. The shorter facetsQuery overloads pass defaults down to the eight-argument
 * version, which asks only for facet counts. Both delete methods call commitTransaction right
 * after deleting.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.FacetParams;

/**
 * solr storage of PublisherMedia DAO.
 */
public class SolrMediaDAO extends SolrDAO<PublisherMedia, Long> implements
		MediaDAO {

	@Override
	public PublisherMedia findByPrimaryKey(Long id) {
		return null;
	}

	@Override
	public PublisherMedia findByMediaId(String mediaId) {
		PublisherMedia publisherMedia = null;
		SolrQuery query = new SolrQuery();
		// Only "~" is escaped, and every other query character is left as written; for example
		// "a~b" becomes the query id_sortable:a\~b.
		String queryStr = "id_sortable:"
				+ mediaId.replace("~", "\\~");
		query.setQuery(queryStr);

		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();

		// Only the first match is used; with no match the method returns null.
		if (docs != null && docs.size() > 0) {
			SolrDocument sDoc = docs.get(0);
			publisherMedia = new PublisherMedia();
			prepareSerialization(publisherMedia, sDoc);
		}
		return publisherMedia;
	}

	@Override
	public List<PublisherMedia> findByUriList(List<String> uriList,int rows) {
		
		long startTime = System.currentTimeMillis();

        List<PublisherMedia> pms = new ArrayList<PublisherMedia>();

        if (uriList ==null || uriList.size() == 0) {
            return pms;
        }

        SolrQuery query = new SolrQuery();
        String queryStr = "";

        int i = 0;
        // Builds one OR query over the escaped URIs; for ["a", "b:c"] it yields uri:a OR uri:b\:c.
        for (String uri: uriList) {
            if (i > 0) {
                queryStr = queryStr + " OR ";
            }
            queryStr = queryStr + "uri:" + ClientUtils.escapeQueryChars(uri);
            i++;
        }
        
        query.setQuery(queryStr);
        
        // A positive rows caps the number of results; zero or less leaves Solr's default row count
        // in place.
        if (rows > 0) {
        	query.setRows(rows);
        }

        QueryResponse rsp = solrServerAdapter.query(query);
        SolrDocumentList docs = rsp.getResults();

        if (docs != null && docs.size() > 0) {
            for (SolrDocument sDoc : docs) {
                PublisherMedia pm = new PublisherMedia();
                prepareSerialization(pm, sDoc);
                pms.add(pm);
            }
        }
        
        // Logs the elapsed milliseconds with the hit count and the number of URIs asked for.
        logger.info("findByUri():"
				+ (System.currentTimeMillis() - startTime) + "ms #ofDocs:" + docs.size() + " uriList:" + uriList.size());
        
        return pms;

	}

	@Override
	public List<PublisherMedia> findByCollectionId(String collectionId) {

		PublisherMedia publisherMedia = null;
		List<PublisherMedia> foundMedia = new ArrayList<PublisherMedia>();

		// Pages through the collection 1000 rows at a time and asks only for the id field, so each
		// returned PublisherMedia holds just its id plus the ids prepareSerialization derives from
		// it.
		final int ROW_NUM = 1000;
		String queryStr = "mediaCollectionId_sortable:"
				+ collectionId.replace("~", "\\~");
		boolean hasMore=true;
		int offset=0;
		while(hasMore) {
			
			SolrQuery query=new SolrQuery();
			query.setRows(ROW_NUM);
			query.setQuery(queryStr);
			query.setFields("id");
			query.setStart(offset);
			QueryResponse rsp = solrServerAdapter.query(query);
			SolrDocumentList docs = rsp.getResults();	
			
			if (docs != null && docs.size() > 0) {
				for(SolrDocument sDoc : docs) {
					publisherMedia = new PublisherMedia();
					prepareSerialization(publisherMedia, sDoc);
					foundMedia.add(publisherMedia);
				}
			}
			
			// Stops once the next page would start at or past numFound; with 2500 matches the
			// offsets are 0, 1000 and 2000, then 3000 is not below 2500, so three queries run.
			if((offset+ROW_NUM)<docs.getNumFound()) {
				offset += ROW_NUM; 
				hasMore=true;
			}
			else {
				hasMore=false;
			}
			
			 
		}

		return foundMedia;
	}

	@Override
	public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
		return null;
	}

	@Override
	public List<PublisherMedia> findByExample(PublisherMedia exampleInstance,
			String[] excludeProperty) {
		return null;
	}

	/**
	 * Copies the serializable fields of the Solr document into m. Fields ending in "_sortable" and
	 * the simpleSearchField are skipped. A null or empty document leaves m unchanged. The ids that
	 * m holds outside its fields are read from its composite id.
	 */
	protected void prepareSerialization(PublisherMedia m, SolrDocument sDoc) {

		if (sDoc == null || sDoc.size() == 0) {
			return;
		}

		for (String fieldName : sDoc.getFieldNames()) {

			logger.debug("name = " + fieldName + ", value = "
					+ sDoc.getFieldValue(fieldName));
			if (PublisherMedia.isSerializableFields(fieldName)) {
				m.addField(fieldName, sDoc.getFieldValue(fieldName));
			}
		}

		String id = m.id();
		// Runs only when the media id read from the composite id is zero or more. The collection
		// part is split on "~" into institution, collection and unique collection ids, and a
		// non-numeric part becomes -1; for example "inst~12~x" gives "inst", 12 and -1.
		if (id != null && InsightCoreUtils.getMediaIdFromLunaMediaId(id) >= 0) {
			String[] collectionParts = InsightCoreUtils.getCollectionIdFromLunaMediaId(id).split("~");
			m.setInstitutionId(collectionParts[0]);
			m.setCollectionId(NumberUtils.toLong(collectionParts[1], -1));
			m.setUniqueCollectionId(NumberUtils.toLong(collectionParts[2], -1));
			m.setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(id));
		}
	}
	
	/**
	 * Uses no facet limit (-1), sorts by count and has a minimum count of 0.
	 */
	protected QueryResponse facetsQuery(String qs, List<String> facetQueries,
			List<String> facetFields, String facetPrefix) {
		return facetsQuery(qs, facetQueries, facetFields, facetPrefix, -1, FacetParams.FACET_SORT_COUNT, 0);
	}
	
	protected QueryResponse facetsQuery(String qs, List<String> facetQueries,
			List<String> facetFields, String facetPrefix,
			int facetLimit, String sortOption, int minCount){
		// Passes a null filter query, so no filter is added.
		return facetsQuery(qs, null, facetQueries, facetFields, facetPrefix, facetLimit, sortOption, minCount);
	}

	protected QueryResponse facetsQuery(String qs, String filterQuery, List<String> facetQueries,
			List<String> facetFields, String facetPrefix,
			int facetLimit, String sortOption, int minCount) {
		QueryResponse response = null;

		SolrQuery query = new SolrQuery(qs);
		// Zero rows means the response carries facet counts and the match count but no documents.
		query.setRows(0);
		query.setFacetMinCount(minCount);
		query.setFacetSort(sortOption);
		// A filter query narrows the set of documents that every facet counts over.
		if(filterQuery!=null)
			query.addFilterQuery(filterQuery);
		if (facetQueries != null) {
			for (String q : facetQueries) {
				// Each facet query goes to Solr as written, field:value syntax included.
				query.addFacetQuery(q);
			}
		}
		if (facetFields != null) {
			for (String q : facetFields) {
				query.addFacetField(q);
			}
		}
		if (facetPrefix != null) {
			query.setFacetPrefix(facetPrefix);
		}

		// A zero limit leaves Solr's default facet limit in place; a negative one means no limit.
		if (facetLimit != 0) {
			query.setFacetLimit(facetLimit);
		}

		try {

			// start stays 0 when debug logging is off; the elapsed time is logged in seconds, so
			// 1500 ms logs 1.5.
			long start = 0l;

			if (logger.isDebugEnabled()) {
				logger.debug("facetsQuery(..): facetsQuery = " + query);
				start = System.currentTimeMillis();
			}

			response = solrServerAdapter.query(query);

			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("facetsQuery took: " + ((end - start) / 1000.0));
			}

			return response;

		} catch (Exception e) {
			// Any failure from the adapter reaches the caller unchecked, wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteByCollectionId(String collectionId) {
		// A null id deletes nothing and skips the commit.
		if(collectionId==null)
			return;
		String queryStr = "mediaCollectionId_sortable:"
				+ collectionId.replace("~", "\\~");
		solrServerAdapter.deleteByQuery(queryStr);
		// The commit follows the delete at once, so no separate commit call is needed.
		commitTransaction();
	}

	@Override
	public long getCountByCollectionId(String collectionId) {
		String queryStr = "mediaCollectionId_sortable:"
				+ collectionId.replace("~", "\\~");
		
		SolrQuery query = new SolrQuery();
		// Matches all documents and narrows them with a filter query; numFound still gives the
		// full count for the collection, while one row keeps the returned page small.
		query.setFields("id_sortable");
		query.setRows(1);
		query.setQuery("*:*");
		query.addFilterQuery(queryStr);
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		
		return docs.getNumFound();
	}
	
	/**
	 * A null or empty list does nothing. The delete is committed at once.
	 */
	@Override
	public void deleteByUriList(List<String> uriList) {
		
		if (uriList ==null || uriList.size() == 0) {
            return;
        }
        // Builds the same escaped OR query over uri that findByUriList uses, so both methods
        // select the same documents for a given list.
        String queryStr = "";

        int i = 0;
        for (String uri: uriList) {
            if (i > 0) {
                queryStr = queryStr + " OR ";
            }
            queryStr = queryStr + "uri:" + ClientUtils.escapeQueryChars(uri);
            i++;
        }
        solrServerAdapter.deleteByQuery(queryStr);
		commitTransaction();
	}

}

/*
 * Wraps one SolrMediaDAO.findByMediaId lookup as a Callable, so the lookup can run on another
 * thread and hand back the PublisherMedia, or null when nothing matches.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.concurrent.Callable;

class FindByMediaIdTask implements Callable<PublisherMedia> {

	final String mediaId;

	final SolrMediaDAO dao;

	FindByMediaIdTask(SolrMediaDAO dao, String mediaId) {
		this.dao = dao;
		this.mediaId = mediaId;
	}

	@Override
	public PublisherMedia call() throws Exception {
		return dao.findByMediaId(mediaId);
	}
}

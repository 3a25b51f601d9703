/*
 * Declares the media store's operations: look up by media id, by uri list with a row limit, or by
 * collection id, count a collection, and delete by collection or by uris.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

/**
 * Looks up and deletes stored media.
 */
public interface MediaDAO {

	PublisherMedia findByMediaId(String mediaId);

	/**
	 * rows caps how many media come back, whatever the length of uriList.
	 */
	List<PublisherMedia> findByUriList(List<String> uriList, int rows);

	List<PublisherMedia> findByCollectionId(String collectionId);

	void deleteByCollectionId(String collectionId);

	long getCountByCollectionId(String collectionId);

	void deleteByUriList(List<String> uriList);
}

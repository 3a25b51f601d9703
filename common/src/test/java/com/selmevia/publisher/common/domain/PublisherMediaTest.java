/*
 * Tests PublisherMedia: how it builds a Solr document that includes its parts, and how that
 * document reads back through SolrMediaDAO on an embedded core. It also checks how the media id
 * and collection id are kept in fields, how numbered url fields are read, and that a clone shares
 * no field lists with its source. withUrls gives one urlSize, resolution and width field per url,
 * numbered from 0.
 */
package com.selmevia.publisher.common.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.dao.SolrServerAdapter;

import java.util.Arrays;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class PublisherMediaTest {

	/**
	 * For urls a and b this adds urlSize0=a and urlSize1=b, with resolution sizes 0 and 1 and
	 * widths 100 and 200; the id's object and media parts are 3 and 4.
	 */
	private static PublisherMedia withUrls(String type, String... urls) {
		PublisherMedia pm = new PublisherMedia();
		pm.addField("id", "INST~1~2~3~4");
		pm.addField("mediaType", type);
		for (int i = 0; i < urls.length; i++) {
			pm.addField("urlSize" + i, urls[i]);
			pm.addField("_luna_resolutionSize_" + i, i);
			pm.addField("_luna_media_width_" + i, 100 * (i + 1));
		}
		return pm;
	}

	@Test
	public void solrDocumentHoldsPartsAndReadsBackWithoutSearchFields() throws Exception {
		PublisherMedia pm = withUrls("IMAGE", "http://x.org/a.jpg");
		pm.setMediaCollectionId("INST~1~2");
		// Each list element becomes its own value; the document is expected to drop the empty
		// string and null and keep only "A title".
		pm.addField("Title", Arrays.asList("A title", "", null));
		pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, "A title");
		PublisherMedia part = new PublisherMedia();
		part.addField("Creator", "Someone");
		pm.partList.add(part);

		// The part's Creator field is expected in the same document as the media's own fields.
		SolrInputDocument doc = pm.prepareSolrInputDocument(new SolrInputDocument());
		assertEquals(Arrays.asList("A title"), doc.getFieldValues("Title"));
		assertEquals("Someone", doc.getFieldValue("Creator"));

		// Starts its own core rather than using a rule, and closes it in finally even when an
		// assertion fails.
		EmbeddedSolrServer solr = SolrTestCore.start();
		try {
			SolrTestCore.save(solr, pm);
			SolrMediaDAO dao = new SolrMediaDAO();
			dao.setSolrServerAdapter(new SolrServerAdapter(solr));
			PublisherMedia read = dao.findByMediaId("INST~1~2~3~4");
			assertEquals(Arrays.asList("A title"), read.fieldValueList("Title"));
			assertEquals("Someone", read.getFieldValue("Creator"));
			// The search and sortable helper fields are expected not to appear on the media read
			// back.
			assertNull(read.fieldValueList(PublisherMedia.SIMPLE_SEARCH_FIELD));
			assertNull(read.fieldValueList("id_sortable"));
			assertNull(read.fieldValueList("mediaCollectionId_sortable"));
		} finally {
			solr.close();
		}
	}

	@Test
	public void mediaIdComesFromMediaIdThenIdElseMinusOne() {
		PublisherMedia pm = new PublisherMedia();
		// With no id and no media id set the result is -1; from id INST~1~2~3~44 it is 44, the
		// fifth part; once setMediaId(7) is called, 7 wins over the id.
		assertEquals(-1, pm.getMediaId());
		pm.addField("id", "INST~1~2~3~44");
		assertEquals(44, pm.getMediaId());
		pm.setMediaId(7);
		assertEquals(7, pm.getMediaId());

		PublisherMedia noMediaPart = new PublisherMedia();
		noMediaPart.addField("id", "INST~1~2");
		// An id with only three parts has no media part, so the result is -1.
		assertEquals(-1, noMediaPart.getMediaId());
	}

	@Test
	public void setMediaCollectionIdReplacesTheValue() {
		PublisherMedia pm = new PublisherMedia();
		assertNull(pm.getMediaCollectionId());
		pm.setMediaCollectionId("INST~1~2");
		// The second call replaces the first rather than appending, so the field holds only
		// INST~1~3.
		pm.setMediaCollectionId("INST~1~3");
		assertEquals(Arrays.asList("INST~1~3"), pm.fieldValueList(PublisherMedia.MEDIA_COLLECTION_ID));
	}

	@Test
	public void fieldValueWithLastIndexStopsAtTheFirstGap() {
		PublisherMedia pm = withUrls("IMAGE", "u0", "u1");
		// urlSize2 is missing, so the read stops at urlSize1 and never reaches urlSize3; a prefix
		// with no index 0 gives null.
		pm.addField("urlSize3", "u3");
		assertEquals("u1", pm.getFieldValueWithLastIndex("urlSize"));
		assertNull(pm.getFieldValueWithLastIndex("refUrlSize"));
	}

	@Test
	public void imageDataAndFullTextUrlFollowTheMediaType() {
		PublisherMedia image = withUrls("IMAGE", "http://x.org/s.jpg", "http://x.org/l.jpg");
		// Two urls give two image entries; the one taken as largest is index 1, whose width is
		// 200.
		assertEquals(2, image.lunaMediaImageData().size());
		assertEquals("http://x.org/l.jpg", image.mediaUrlOfTheLargestSize());
		// An IMAGE media is expected to have no full text url.
		assertNull(image.fullTextUrl());

		// A BOOK gives its last url, and a MISC gives a pdf url but not a zip url.
		assertEquals("http://x.org/b.book",
				withUrls("BOOK", "http://x.org/p.jpg", "http://x.org/b.book").fullTextUrl());
		assertEquals("http://x.org/d.pdf", withUrls("MISC", "http://x.org/d.pdf").fullTextUrl());
		assertNull(withUrls("MISC", "http://x.org/d.zip").fullTextUrl());

		// Without an id no image data is built, even though a url field is present.
		PublisherMedia noId = new PublisherMedia();
		noId.addField("urlSize0", "http://x.org/a.jpg");
		assertTrue(noId.lunaMediaImageData().isEmpty());
	}

	@Test
	public void cloneChangesIndependently() throws Exception {
		PublisherMedia pm = withUrls("IMAGE", "u0");
		pm.setInstitutionId("INST");
		// The copy keeps the institution id, while adding a url and setting a collection id on the
		// copy must leave the source unchanged.
		PublisherMedia copy = pm.clone();
		copy.addField("urlSize1", "u1");
		copy.setMediaCollectionId("INST~9~9");

		assertEquals("INST", copy.getInstitutionId());
		assertEquals("u0", pm.getFieldValueWithLastIndex("urlSize"));
		assertNull(pm.getMediaCollectionId());
		assertFalse(pm.fieldValueExists("urlSize1", "u1"));
		assertEquals("u1", copy.getFieldValueWithLastIndex("urlSize"));
	}
}

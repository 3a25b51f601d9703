/*
 * Tests SolrMediaDAO against an embedded Solr core that the class rule shares across all tests.
 * Before each test the core is emptied and the server and DAO are fetched again, so each test
 * saves its own media with SolrTestCore.save and then queries, deletes, counts and facets through
 * the DAO. Ids are built as collection~media~media, so the collection key and the object and media
 * parts can be read back from them.
 */
package com.selmevia.publisher.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.SolrTestCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class SolrMediaDAOTest {

	/**
	 * One core serves the whole class: it starts before the first test and closes after the last.
	 */
	@ClassRule
	public static final SolrTestCore CORE = new SolrTestCore();

	private EmbeddedSolrServer solr;

	private SolrMediaDAO dao;

	/**
	 * Clearing first keeps media saved by an earlier test out of this test's counts.
	 */
	@Before
	public void clear() throws Exception {
		CORE.clear();
		solr = CORE.solr();
		dao = CORE.dao();
	}

	/**
	 * The number is repeated as object and media part, e.g. ("INST~1~2", 2, ...) gives id
	 * INST~1~2~2~2.
	 */
	static PublisherMedia media(String collection, long media, String uri, String type) {
		PublisherMedia pm = new PublisherMedia();
		pm.addField("id", collection + "~" + media + "~" + media);
		pm.setMediaCollectionId(collection);
		pm.addField("uri", uri);
		pm.addField("mediaType", type);
		return pm;
	}

	/**
	 * Saves two IMAGE media in INST~1~2 and one BOOK in INST~1~9.
	 */
	private void saveSample() throws Exception {
		SolrTestCore.save(solr, media("INST~1~2", 1, "http://x.org/iiif/1/manifest", "IMAGE"),
				media("INST~1~2", 2, "http://x.org/iiif/2/manifest", "IMAGE"),
				media("INST~1~9", 3, "http://x.org/iiif/3/manifest", "BOOK"));
	}

	@Test
	public void findByMediaIdMatchesIdWithTildes() throws Exception {
		saveSample();
		// The test expects an exact match on an id that contains tildes, and expects the parts
		// INST, 2 and 2 to be read from it.
		PublisherMedia found = dao.findByMediaId("INST~1~2~2~2");
		assertEquals("http://x.org/iiif/2/manifest", found.getFieldValue("uri"));
		assertEquals(2, found.getMediaId());
		assertEquals(2, found.getObjectId());
		assertEquals("INST", found.getInstitutionId());
		assertEquals(2, found.getUniqueCollectionId());
		// An id that was never stored gives null rather than an exception.
		assertNull(dao.findByMediaId("INST~1~2~7~7"));
	}

	@Test
	public void findByMediaIdTaskRunsOnAnExecutor() throws Exception {
		saveSample();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// FindByMediaIdTask runs as a task on another thread, and get() returns the media it
			// found.
			PublisherMedia found = executor.submit(new FindByMediaIdTask(dao, "INST~1~9~3~3")).get();
			assertEquals("BOOK", found.getFieldValue("mediaType"));
		} finally {
			executor.shutdown();
		}
	}

	@Test
	public void findByUriListEscapesUrisAndKeepsRowLimit() throws Exception {
		saveSample();
		List<String> uris = Arrays.asList("http://x.org/iiif/1/manifest", "http://x.org/iiif/3/manifest",
				"http://x.org/none");
		// Two of the three uris are stored and the none uri matches nothing, so a limit of 10
		// gives 2 and a limit of 1 gives 1.
		assertEquals(2, dao.findByUriList(uris, 10).size());
		assertEquals(1, dao.findByUriList(uris, 1).size());
		// An empty uri list is expected to give an empty result, not an error.
		assertTrue(dao.findByUriList(Collections.<String>emptyList(), 10).isEmpty());
	}

	@Test
	public void findByCollectionIdPagesAndLoadsOnlyId() throws Exception {
		List<PublisherMedia> many = new ArrayList<PublisherMedia>();
		// 1201 media go into one collection and one into INST~1~3; all 1201 are expected back and
		// none from the other collection, which checks the paging named in the test.
		for (int i = 0; i < 1201; i++) {
			many.add(media("INST~1~2", i, "u" + i, "IMAGE"));
		}
		many.add(media("INST~1~3", 1, "other", "IMAGE"));
		SolrTestCore.save(solr, many.toArray(new PublisherMedia[0]));

		List<PublisherMedia> found = dao.findByCollectionId("INST~1~2");
		assertEquals(1201, found.size());
		// Only the id is expected to be loaded, so uri reads as null even though it was saved.
		assertNull(found.get(0).getFieldValue("uri"));
		assertTrue(found.get(0).id().startsWith("INST~1~2~"));
		assertEquals(1201, dao.getCountByCollectionId("INST~1~2"));
	}

	@Test
	public void deletesAreCommittedAtOnce() throws Exception {
		saveSample();
		// An empty uri list deletes nothing, and both INST~1~2 media remain.
		dao.deleteByUriList(Collections.<String>emptyList());
		assertEquals(2, dao.getCountByCollectionId("INST~1~2"));

		// The test counts right after each delete without committing, so the DAO's deletes must be
		// applied at once.
		dao.deleteByUriList(Arrays.asList("http://x.org/iiif/1/manifest"));
		assertEquals(1, dao.getCountByCollectionId("INST~1~2"));

		dao.deleteByCollectionId("INST~1~2");
		assertEquals(0, dao.getCountByCollectionId("INST~1~2"));
		assertEquals(1, dao.getCountByCollectionId("INST~1~9"));
	}

	@Test
	public void facetsQueryCountsFieldsAndQueries() throws Exception {
		saveSample();
		PublisherMedia[] more = new PublisherMedia[101];
		for (int i = 0; i < more.length; i++) {
			more[i] = media("INST~1~5", i, "u" + i, "MISC");
		}
		SolrTestCore.save(solr, more);
		QueryResponse rsp = dao.facetsQuery("*:*", Arrays.asList("mediaType:IMAGE"),
				Arrays.asList("mediaType", "uri"), null);
		// 3 sample uris plus 101 more make 104, and every one is expected among the uri facet
		// values.
		assertEquals(104, rsp.getFacetField("uri").getValues().size());
		// The facet query mediaType:IMAGE counts the two IMAGE media.
		assertEquals(Integer.valueOf(2), rsp.getFacetQuery().get("mediaType:IMAGE"));
		assertEquals(1, rsp.getFacetField("mediaType").getValues().stream()
				.filter(c -> c.getName().equals("BOOK")).findFirst().get().getCount());
	}
}

/*
 * Test rule and helper around an embedded Solr core named media. start copies solr.xml and the
 * media core's properties, config and schema from /solr/ on the classpath into a new temporary
 * folder, then opens an EmbeddedSolrServer there. before starts one such core and wires a
 * SolrMediaDAO to it, and after closes that core. save indexes each object through its own
 * prepareSolrInputDocument.
 */
package com.selmevia.publisher.common.domain;

import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.dao.SolrServerAdapter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.rules.ExternalResource;

/**
 * Starts the shipped media core in a temporary Solr home, with a SolrMediaDAO on it, and stores
 * objects in it.
 */
public final class SolrTestCore extends ExternalResource {

	private EmbeddedSolrServer solr;

	private SolrMediaDAO dao;

	/**
	 * Each call makes a new temporary folder, so separately started cores share no index files.
	 */
	public static EmbeddedSolrServer start() throws Exception {
		Path home = Files.createTempDirectory("solr-home");
		for (String file : Arrays.asList("solr.xml", "media/core.properties",
				"media/conf/solrconfig.xml", "media/conf/schema.xml")) {
			Path target = home.resolve(file);
			Files.createDirectories(target.getParent());
			try (InputStream in = SolrTestCore.class.getResourceAsStream("/solr/" + file)) {
				Files.copy(in, target);
			}
		}
		return new EmbeddedSolrServer(home, "media");
	}

	/**
	 * All documents are added first and then committed once, so they become searchable together.
	 */
	public static void save(SolrClient client, SolrObject... objects) throws Exception {
		for (SolrObject o : objects) {
			client.add(o.prepareSolrInputDocument(new SolrInputDocument()));
		}
		client.commit();
	}

	/**
	 * The DAO gets its adapter here, before any test method can use it.
	 */
	@Override
	protected void before() throws Exception {
		solr = start();
		dao = new SolrMediaDAO();
		dao.setSolrServerAdapter(new SolrServerAdapter(solr));
	}

	/**
	 * close throws a checked exception that after() cannot declare, so it is rethrown wrapped.
	 */
	@Override
	protected void after() {
		try {
			solr.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public EmbeddedSolrServer solr() {
		return solr;
	}

	public SolrMediaDAO dao() {
		return dao;
	}

	/** Deletes every document. */
	public void clear() throws Exception {
		// Deletes every document and then commits, so the next test starts from an empty core.
		solr.deleteByQuery("*:*");
		solr.commit();
	}
}

package com.selmevia.publisher.common.domain;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrInputDocument;

/**
 * Starts the shipped media core in a temporary Solr home and stores objects in it.
 */
public final class SolrTestCore {

	private SolrTestCore() {
	}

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

	public static void save(SolrClient client, SolrObject... objects) throws Exception {
		for (SolrObject o : objects) {
			client.add(o.prepareSolrInputDocument(new SolrInputDocument()));
		}
		client.commit();
	}
}

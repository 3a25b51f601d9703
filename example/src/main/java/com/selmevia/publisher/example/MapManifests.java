/*
 * Command-line example that turns IIIF manifest files into PublisherMedia. It starts the packaged
 * media Solr core in a temporary folder and wires a SolrMediaDAO to it. It also opens an in-memory
 * H2 database, set up from sql/manifest_id_map.sql, for JdbcResourceDiscoveryDao. It reads each
 * argument as a Manifest and hands the manifests, both DAOs and the collection EXAMPLE~1~1 to
 * ManifestMapper, then prints each resulting media and the collection's media fields.
 */
package com.selmevia.publisher.example;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.dao.SolrServerAdapter;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.iiif.ManifestMapper;

import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Maps the IIIF manifest files named on the command line into PublisherMedia, as a caller of the
 * library does, and prints them and the collection's fields.
 */
public class MapManifests {

  public static void main(String[] args) throws Exception {
    // The shipped Solr home, copied out of the library into a temporary folder with its index.
    Path solrHome = Files.createTempDirectory("media-solr");
    // These are the same four files SolrTestCore copies, which are needed for the media core to
    // start.
    String[] solrFiles = {"solr.xml", "media/core.properties", "media/conf/solrconfig.xml",
        "media/conf/schema.xml"};
    for (String name : solrFiles) {
      Path copy = solrHome.resolve(name);
      Files.createDirectories(copy.getParent());
      try (InputStream in = SolrMediaDAO.class.getResourceAsStream("/solr/" + name)) {
        Files.copy(in, copy);
      }
    }

    // try-with-resources closes the Solr core whether the mapping finishes or fails.
    try (EmbeddedSolrServer solr = new EmbeddedSolrServer(solrHome, "media")) {
      SolrMediaDAO mediaDao = new SolrMediaDAO();
      mediaDao.setSolrServerAdapter(new SolrServerAdapter(solr));

      JdbcDataSource dataSource = new JdbcDataSource();
      // DB_CLOSE_DELAY=-1 keeps the in-memory database and its table alive after each saveMapping
      // call closes its connection.
      dataSource.setURL("jdbc:h2:mem:manifest_ids;DB_CLOSE_DELAY=-1;"
          + "INIT=RUNSCRIPT FROM 'classpath:sql/manifest_id_map.sql'");
      JdbcResourceDiscoveryDao idDao = new JdbcResourceDiscoveryDao(dataSource);

      // The key is EXAMPLE~1~1, in the institution~collection~uniqueCollection form.
      MediaCollection collection = new MediaCollection("EXAMPLE", "1", 1);

      IiifObjectMapper iiif = new IiifObjectMapper();
      List<Manifest> manifests = new ArrayList<Manifest>();
      // Each argument is a path to a manifest JSON file; with no arguments the list stays empty.
      for (String file : args) {
        manifests.add(iiif.readValue(new File(file), Manifest.class));
      }

      // The same manifest list goes both to the constructor and to mapFromManifests.
      List<PublisherMedia> media =
          new ManifestMapper(null, manifests, mediaDao, idDao, collection, null)
              .mapFromManifests(manifests);
      for (PublisherMedia pm : media) {
        System.out.println(pm);
      }
      for (MediaField field : collection.getMediaFields()) {
        System.out.println(field);
      }
    }
  }
}

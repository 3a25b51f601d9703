package com.selmevia.publisher.distribution.iiif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.SolrTestCore;

import de.digitalcollections.iiif.model.OtherContent;
import de.digitalcollections.iiif.model.enums.ViewingHint;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.AnnotationList;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class ManifestMapperTest {

  private static final String IMAGE = "http://example.org/iiif/image/harbour/full/";

  @ClassRule
  public static final SolrTestCore CORE = new SolrTestCore();

  /**
   * Counts the databases made so far, so that each test's H2 URL names a new, empty in-memory
   * database.
   */
  private static int databases;

  private String database;

  private JdbcResourceDiscoveryDao idDao;

  @Before
  public void clear() throws Exception {
    // The Solr core is shared by every test in the class, and media saved by one test must not
    // supply ids to the next.
    CORE.clear();
    newDatabase();
  }

  private void newDatabase() {
    // DB_CLOSE_DELAY=-1 keeps the database alive after its last connection closes. INIT runs the
    // table script whenever a connection is opened.
    database = "jdbc:h2:mem:ids" + (++databases)
        + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/manifest_id_map.sql'";
    newIdDao();
  }

  private void newIdDao() {
    // Reuses the current URL, so a new DAO still sees the mappings already stored in this
    // database.
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL(database);
    idDao = new JdbcResourceDiscoveryDao(ds);
  }

  private static String fixture(String name) throws IOException {
    return IOUtils.toString(ManifestMapperTest.class.getResource("/manifests/" + name),
        StandardCharsets.UTF_8);
  }

  /** image.json, with each pair of strings replaced. */
  private static Manifest manifest(String... replacements) throws IOException {
    String json = fixture("image.json");
    // Replacements go in search/replace pairs. An odd count throws on the last index. Each search
    // text is replaced literally at every place it occurs.
    for (int i = 0; i < replacements.length; i += 2) {
      json = json.replace(replacements[i], replacements[i + 1]);
    }
    return new IiifObjectMapper().readValue(json, Manifest.class);
  }

  private List<PublisherMedia> map(Schema schema, MediaCollection collection,
      Map<String, Object> terms, Manifest... manifests) {
    List<Manifest> list = Arrays.asList(manifests);
    return new ManifestMapper(schema, list, CORE.dao(), idDao, collection, terms)
        .mapFromManifests(list);
  }

  private static MediaCollection collection(String... fieldNames) {
    // Tests expect ids to start with "INST~1~2", built from these three parts.
    MediaCollection collection = new MediaCollection("INST", "1", 2);
    // With no names, no fields are set here, so the mapper must create them from the manifest.
    if (fieldNames.length > 0) {
      List<MediaField> fields = new ArrayList<MediaField>();
      for (String name : fieldNames) {
        // Ids and display order count up from 1 in the given order. Field name and display name
        // are the same.
        fields.add(new MediaField(fields.size() + 1, 1, name, name, fields.size() + 1));
      }
      collection.setMediaFields(fields);
    }
    return collection;
  }

  private static MediaField field(MediaCollection collection, String name) {
    for (MediaField mf : collection.getMediaFields()) {
      if (mf.getDisplayName().equals(name)) {
        return mf;
      }
    }
    // A missing field gives null, so a wrong name shows up as a NullPointerException in the test.
    return null;
  }

  @Test
  public void imageManifestWithoutSchema() throws Exception {
    MediaCollection collection = collection();
    PublisherMedia pm = map(null, collection, null, manifest()).get(0);

    assertEquals("J. Smith", pm.getFieldValue("Creator"));
    assertEquals("Lisbon", pm.getFieldValue("Place"));
    assertEquals("Harbour view", pm.getFieldValue("Title"));
    assertEquals("Ships in a harbour", pm.getFieldValue("Description"));
    assertEquals("http://creativecommons.org/licenses/by/4.0/", pm.getFieldValue("License"));
    assertEquals("Example Library", pm.getFieldValue("Attribution"));
    assertEquals("Harbour Press", pm.getFieldValue("Printed_by"));
    // The space in the display name becomes an underscore in the field name.
    assertEquals("Printed_by", field(collection, "Printed by").getFieldName());
    assertEquals(10, pm.fieldValueList(PublisherMedia.SIMPLE_SEARCH_FIELD).size());
    assertEquals(10, collection.getMediaFields().size());
    assertEquals(10, field(collection, "Attribution").getDisplayOrder());

    assertEquals("INST~1~2~1~1", pm.id());
    assertEquals("INST~1~2", pm.getMediaCollectionId());
    assertEquals("IMAGE", pm.getFieldValue("mediaType"));
    // Sizes use the IIIF "w," form, which scales to a width and keeps the aspect ratio. There are
    // six slots (0 to 5), and nothing is written at 6.
    assertEquals(IMAGE + "96,/0/default.jpg", pm.getFieldValue("urlSize0"));
    assertEquals(IMAGE + "3000,/0/default.jpg", pm.getFieldValue("urlSize5"));
    assertNull(pm.getFieldValue("urlSize6"));
    assertEquals("0", pm.getFieldValue("_luna_media_format_4"));
    assertEquals("4", pm.getFieldValue("_luna_resolutionSize_4"));
    assertEquals("2000", pm.getFieldValue("_luna_media_width_4"));
    assertEquals("1333", pm.getFieldValue("_luna_media_height_4"));
  }

  @Test
  public void mappingAgainKeepsIds() throws Exception {
    Manifest m = manifest();
    PublisherMedia first = map(null, collection(), null, m).get(0);
    // Same database, new DAO: the id must come from the stored mapping.
    newIdDao();
    PublisherMedia again = map(null, collection(), null, m).get(0);
    assertEquals(first.id(), again.id());
    assertEquals(Arrays.asList("Lisbon"), again.fieldValueList("Place"));
    // Mapping must not add to or alter the manifest's own metadata list.
    assertEquals(5, m.getMetadata().size());

    SolrTestCore.save(CORE.solr(), first);
    // The fresh database only maps another manifest, so this id must be recovered from the record
    // saved to Solr above.
    newDatabase();
    idDao.saveMapping(new ManifestIdMap("INST~1~2", "http://example.org/other/manifest"));
    assertEquals(first.id(), map(null, collection(), null, manifest()).get(0).id());
  }

  @Test
  public void fieldPropsFromFieldNamesAndTermLists() throws Exception {
    MediaCollection collection = collection("Title", "Creator", "Subject", "Date", "Place");
    PublisherMedia pm = map(null, collection, null, manifest()).get(0);

    assertTrue(field(collection, "Title").isDisplayTitleField());
    assertNull(field(collection, "Title").getW4Type());
    // With no term lists, the W4 type follows the field name, and the title field gets none.
    assertEquals("WHO", field(collection, "Creator").getW4Type());
    assertEquals("WHAT", field(collection, "Subject").getW4Type());
    assertEquals("WHEN", field(collection, "Date").getW4Type());
    assertEquals("WHERE", field(collection, "Place").getW4Type());
    assertEquals(4, field(collection, "Place").getSummaryDescriptionFieldSort());
    assertEquals(1, field(collection, "Title").getPreviewFieldSort());
    assertFalse(field(collection, "Date").isSummaryDescriptionField());
    assertFalse(field(collection, "Date").isPreviewField());

    assertEquals("J. Smith", pm.getFieldValue("_luna_who"));
    assertEquals("Ships", pm.getFieldValue("_luna_what"));
    assertEquals("05/01/1920", pm.getFieldValue("_luna_when"));
    assertEquals("Lisbon", pm.getFieldValue("_luna_where"));

    MediaCollection other = collection("Subject", "Place");
    // A padded, lower-case, partial term still selects Subject, and giving a whereList stops Place
    // from being WHERE by name.
    PublisherMedia withTerms = map(null, other,
        Collections.<String, Object>singletonMap("whereList", new String[] {" subj "}),
        manifest()).get(0);
    assertEquals("WHERE", field(other, "Subject").getW4Type());
    assertNull(field(other, "Place").getW4Type());
    assertEquals("Ships", withTerms.getFieldValue("_luna_where"));
  }

  @Test
  public void schemaKeepsTemplateFields() throws Exception {
    Template template = new Template();
    Field creator = new Field("Creator", "Made by", Template.fieldType.TEXT);
    creator.setIsLUNASearchable(true);
    creator.setIsLUNAViewerEnabled(true);
    template.addField(creator);
    template.addField(new Field("Subject", "Subject", Template.fieldType.TEXT));
    template.addField(new Field("Year", "Year", Template.fieldType.INTEGER));
    template.addField(new Field("Date", "Date", Template.fieldType.DATE));
    template.setTitleFieldName("Subject");
    Schema schema = new Schema(template);
    schema.setDefaultDateField("Date");
    schema.setW4Fields("who", Arrays.asList("Creator"));
    schema.setRelatedItemFields(Arrays.asList("Subject"));

    // Putting an id-shaped path in the manifest URI makes both the media id and the collection id
    // come from it, overriding INST~1~2.
    PublisherMedia pm = map(schema, collection(), null,
        manifest("harbour/manifest", "m/INST~7~8~30~40/manifest")).get(0);

    // With a schema, only template fields are mapped, and only the searchable Creator goes to
    // simple search.
    assertNull(pm.getFieldValue("Place"));
    assertNull(pm.getFieldValue("Title"));
    assertEquals(Arrays.asList("J. Smith"), pm.fieldValueList(PublisherMedia.SIMPLE_SEARCH_FIELD));
    assertEquals("1920", pm.getFieldValue("Year_i"));
    assertEquals("Ships", pm.getFieldValue("_luna_ri_Subject"));
    assertEquals("1920-05-01T00:00:00Z", pm.getFieldValue("Date_dt"));
    assertEquals("1920-05-01T00:00:00Z", pm.getFieldValue(PublisherMedia.DEFAULT_DATE_FIELD));
    assertEquals("Made by", pm.getFieldValue("_luna_display_Creator"));
    assertEquals("J. Smith", pm.getFieldValue("_luna_who"));
    assertEquals("INST~7~8~30~40", pm.id());
    assertEquals("INST~7~8", pm.getMediaCollectionId());
    assertEquals("Ships", pm.getFieldValue("_luna_collection"));
  }

  @Test
  public void bookKeepsItsUrlInSlotThree() throws Exception {
    Manifest m = manifest();
    // The PAGED hint plus a related link makes a BOOK. Images then stop at slot 2, and the book
    // URL takes slot 3 with format 16.
    m.getSequences().get(0).addViewingHint(ViewingHint.PAGED);
    m.addRelated(new OtherContent("http://example.org/books/harbour.book"));
    PublisherMedia pm = map(null, collection(), null, m).get(0);

    assertEquals("BOOK", pm.getFieldValue("mediaType"));
    assertEquals(IMAGE + "384,/0/default.jpg", pm.getFieldValue("urlSize2"));
    assertEquals("http://example.org/books/harbour.book", pm.getFieldValue("urlSize3"));
    assertNull(pm.getFieldValue("urlSize4"));
    assertEquals("0", pm.getFieldValue("_luna_media_format_2"));
    assertEquals("16", pm.getFieldValue("_luna_media_format_3"));
  }

  @Test
  public void otherMediaFromTheAnnotationList() throws Exception {
    String[][] cases = {{"track.mp3", "AUDIO", "3"}, {"film.mp4", "VIDEO", "7"},
        {"notes.pdf", "MISC", "14"}};
    for (String[] c : cases) {
      Path list = Files.createTempFile("annotations", ".json");
      Files.write(list, fixture("annotations.json").replace("track.mp3", c[0])
          .getBytes(StandardCharsets.UTF_8));
      Manifest m = manifest();
      Canvas canvas = m.getSequences().get(0).getCanvases().get(0);
      // With no images, the media comes from the annotation list, and its file extension decides
      // the type and format code.
      canvas.setImages(null);
      canvas.addOtherContent(new AnnotationList(list.toUri().toString()));
      PublisherMedia pm = map(null, collection(), null, m).get(0);

      assertEquals("http://example.org/media/" + c[0], pm.getFieldValue("urlSize2"));
      assertEquals(c[1], pm.getFieldValue("mediaType"));
      assertEquals(c[2], pm.getFieldValue("_luna_media_format_2"));
    }
  }

  @Test
  public void referenceMediaOfAnEmptyCanvas() throws Exception {
    Manifest m = manifest();
    Canvas canvas = m.getSequences().get(0).getCanvases().get(0);
    // A zero-sized canvas puts the image in the reference fields only, with no media type.
    canvas.setWidth(0);
    canvas.setHeight(0);
    PublisherMedia pm = map(null, collection(), null, m).get(0);

    assertEquals(IMAGE + "96,/0/default.jpg", pm.getFieldValue("refUrlSize0"));
    assertNull(pm.getFieldValue("urlSize0"));
    assertNull(pm.getFieldValue("mediaType"));
    assertEquals("2000", pm.getFieldValue("_luna_ref_media_width_4"));
    assertEquals(ManifestMapper.DUMMY_REFERENCE_MEDIA_ID, pm.getFieldValue("referenceMediaId"));
  }

  @Test
  public void manifestWithoutSequencesIsFetched() throws Exception {
    // Has an id but no sequences, so the mapper must load the full manifest from that id.
    Manifest bare = new Manifest(getClass().getResource("/manifests/image.json").toString(), "bare");
    PublisherMedia pm = map(null, collection(), null, bare).get(0);

    assertEquals("http://example.org/iiif/harbour/manifest", pm.getFieldValue("uri"));
    assertEquals(IMAGE + "96,/0/default.jpg", pm.getFieldValue("urlSize0"));
  }

  @Test
  public void unreadableManifestLeavesTheOthersMapped() throws Exception {
    Manifest unreadable = new Manifest("file:/nonexistent/manifest.json", "missing");
    List<PublisherMedia> media = map(null, collection(), null, unreadable, manifest());

    // The unreadable manifest is dropped without an exception, and it takes no id number from the
    // good one.
    assertEquals(1, media.size());
    PublisherMedia good = media.get(0);
    assertEquals("INST~1~2~1~1", good.id());
    assertEquals("Harbour view", good.getFieldValue("Title"));
  }
}

/*
 * Turns IIIF manifests into PublisherMedia index records: record fields come from manifest and
 * first-canvas metadata, and media fields come from ids plus image, book or non-image content. The
 * constructor must run first. It loads previously stored media keyed by manifest URI, then sets up
 * the W4 (who/what/when/where), date and display field lists, either from a schema or from the
 * collection's own media fields. mapFromManifests then runs, for each manifest, the record part
 * before the media part. Without a schema, every new metadata label is registered as a MediaField
 * through addField, so the field list grows as manifests are mapped.
 */
package com.selmevia.publisher.distribution.iiif;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;

import de.digitalcollections.core.model.api.MimeType;
import de.digitalcollections.iiif.model.ImageContent;
import de.digitalcollections.iiif.model.MetadataEntry;
import de.digitalcollections.iiif.model.Motivation;
import de.digitalcollections.iiif.model.OtherContent;
import de.digitalcollections.iiif.model.PropertyValue;
import de.digitalcollections.iiif.model.image.ImageApiProfile;
import de.digitalcollections.iiif.model.image.ImageApiSelector;
import de.digitalcollections.iiif.model.image.ResolvingException;
import de.digitalcollections.iiif.model.image.SizeRequest;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.openannotation.Annotation;
import de.digitalcollections.iiif.model.openannotation.SpecificResource;
import de.digitalcollections.iiif.model.sharedcanvas.AnnotationList;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;
import de.digitalcollections.iiif.model.sharedcanvas.Sequence;

import java.awt.Dimension;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class ManifestMapper {

  /**
   * Default term lists that constructFieldProps uses when the matching override is null; field
   * display names are matched against them ignoring case.
   */
  public static String[] DEFAULT_WHO_TERM_LIST = new String[] {"creator", "author", "artist"};
  public static String[] DEFAULT_WHAT_TERM_LIST = new String[] {"subject", "category"};
  public static String[] DEFAULT_WHEN_TERM_LIST = new String[] {"date", "period", "era"};
  public static String[] DEFAULT_WHERE_TERM_LIST = new String[] {"location", "place"};
  public static String[] DEFAULT_TITLE_TERM_LIST = new String[] {"title"};

  /**
   * Overrides taken from the constructor map keys "whoList", "whatList", "whereList" and
   * "whenList", or from the setters; a null entry falls back to the default list.
   */
  private String[] whoTerms, whatTerms, whenTerms, whereTerms;

  /**
   * When non-null, labels resolve through its template and ids are parsed from the manifest URI;
   * when null, fields are created on demand and ids come from stored media or the discovery DAO.
   */
  private Schema lunaSchema;

  private List<Manifest> manifests;

  private MediaDAO mediaDAO;

  private JdbcResourceDiscoveryDao resourceDiscoveryDao;

  /**
   * Keyed by each stored record's "uri" field value, which createPublisherMedia fills with the
   * manifest identifier, so populateIdFields can reuse earlier object and media ids.
   */
  private Map<String, PublisherMedia> existingMediaMap;


  /**
   * Field names placed in each W4 bucket, plus related-item and date field names; initializeFields
   * fills them and populateRecordPart compares metadata labels against them.
   */
  private List<String> whatFields, whenFields, whereFields, whoFields, relatedItemFields,
      dateFields;

  /**
   * The collection's media field list (taken from it, or created and set on it in the
   * constructor); addField appends newly seen labels here.
   */
  public List<MediaField> fields;

  public MediaCollection collection;

  /**
   * Indexes over fields by display name and by field id; addField checks the name index to avoid
   * duplicates and takes the highest id to number new fields.
   */
  private Map<String, MediaField> fieldNameFieldMap = new LinkedHashMap<String, MediaField>();
  private Map<Integer, MediaField> fieldIdFieldMap = new LinkedHashMap<Integer, MediaField>();
  /**
   * Built only with a schema, by inverting the template's field-to-display map, so a metadata
   * label equal to a display name is translated back to its field name.
   */
  private Map<String, String> displayFieldMap;

  protected static Log logger = LogFactory.getLog(ManifestMapper.class);

  /**
   * Suffixes checked by cleanFieldNameSuffix, ignoring case, on the end of a name.
   */
  public static String[] forbiddenFieldSuffixes = new String[] {"_i", "_s", "_l", "_b", "_f", "_d",
      "_dt", "_ti", "_tl", "_tf", "_td", "_tdt", "_pi"};

  /**
   * Written as the reference media id attribute on every record whose main canvas counts as
   * reference media.
   */
  public static final String DUMMY_REFERENCE_MEDIA_ID = "SHARED_REFERENCE_MEDIA_ID";

  /**
   * Tried in order by DateUtils.parseDate, and the first pattern that reads the value is used. For
   * example, "2020-03-15 10:30:00" fails the slash and month-name patterns and is read by
   * "yyyy-MM-dd HH:mm:ss".
   */
  public static final String[] DATE_PATTERNS = new String[] {"MM/dd/yyyy", "dd MMM yyyy",
      "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy hh:mm:ss aa", "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd hh:mm:ss aa", "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd't'HH:mm:ss'z'"};

  /**
   * Field order matters: populateExistingMedia needs manifests and mediaDAO, and initializeFields
   * needs fields and the term overrides, because constructFieldProps reads them.
   */
  public ManifestMapper(Schema schema, List<Manifest> manifests, MediaDAO mediaDAO,
      JdbcResourceDiscoveryDao resourceDiscoveryDao, MediaCollection collection,
      Map<String, Object> defaultTermList) {
    lunaSchema = schema;
    this.manifests = manifests;
    this.collection = collection;
    this.mediaDAO = mediaDAO;
    this.resourceDiscoveryDao = resourceDiscoveryDao;
    this.fields = collection.getMediaFields();
    // A collection with no field list is given an empty one, so addField always has a list to
    // append to.
    if (fields == null) {
      this.fields = new ArrayList<MediaField>();
      collection.setMediaFields(fields);
    }

    // Each value present under these keys is cast to String[], so any other type throws
    // ClassCastException here; a missing key leaves that term list null so defaults apply.
    if (defaultTermList != null) {
      if (defaultTermList.containsKey("whoList")) {
        whoTerms = (String[]) defaultTermList.get("whoList");
      }

      if (defaultTermList.containsKey("whatList")) {
        whatTerms = (String[]) defaultTermList.get("whatList");
      }

      if (defaultTermList.containsKey("whereList")) {
        whereTerms = (String[]) defaultTermList.get("whereList");
      }

      if (defaultTermList.containsKey("whenList")) {
        whenTerms = (String[]) defaultTermList.get("whenList");
      }
    }

    // Runs after every field above is assigned, because both calls read them.
    populateExistingMedia();
    initializeFields();
  }


  /**
   * Populate existing manifests. We can reuse objectId and mediaId info.
   */
  private void populateExistingMedia() {
    // Collects the identifier of every constructor manifest and fetches matching stored media in
    // one DAO call; a manifest with a null identifier makes toString throw here.
    this.existingMediaMap = new HashMap<String, PublisherMedia>();

    List<String> uriList = new ArrayList<String>();
    for (Manifest m : manifests) {
      uriList.add(m.getIdentifier().toString());
    }

    // The result cap is ten rows per URI with a floor of 1000: 50 manifests give 1000 and 300 give
    // 3000.
    int resultSize = Math.max(1000, uriList.size() * 10);

    List<PublisherMedia> existingPms = mediaDAO.findByUriList(uriList, resultSize);

    for (PublisherMedia pm : existingPms) {
      // If two stored records share a uri, the one later in the DAO result replaces the earlier
      // one.
      existingMediaMap.put(pm.getFieldValue("uri"), pm);
    }
  }

  /**
   * Convert list of IIIF Manifests to Publisher Media
   * 
   * @param manifests
   * @return
   */
  public List<PublisherMedia> mapFromManifests(List<Manifest> manifests) {

    // Maps the list passed here, not the constructor's list; existingMediaMap only holds records
    // for the constructor's manifests, so others get ids assigned in populateIdFields. A manifest
    // that throws or yields null is logged and left out, and output order follows input order.
    List<PublisherMedia> publisherMediaList = new ArrayList<PublisherMedia>();

    for (Manifest m : manifests) {
      try {

        PublisherMedia pm = createPublisherMedia(m);
        if (pm != null) {
          publisherMediaList.add(pm);
        }

      } catch (Exception e) {
        logger.error("Could not convert manifest " + m.getIdentifier() + " to PublisherMedia", e);
      }

    }
    logger.debug("createPublisherMediaList(..): end of createPublisherMedia");

    return publisherMediaList;
  }


  /**
   * Convert Manifest to PublisherMedia
   * 
   * @param m
   * @return
   */

  private PublisherMedia createPublisherMedia(Manifest m) {

    // A manifest without a default sequence is re-read from its identifier URL. If that fetch
    // fails, getManifest returns null and the next getIdentifier call throws inside the try, so
    // null is returned; the same happens when m itself is null.
    if (m != null) {
      // manifest without a default sequence: look up the full manifest
      if (m.getDefaultSequence() == null) {
        m = getManifest(m.getIdentifier());
      }
    }
    PublisherMedia pm = new PublisherMedia();

    try {

      if (m.getIdentifier() != null) {
        pm.addField("uri", m.getIdentifier());
      }

      // Let's populate record data first
      long startTime = System.currentTimeMillis();
      // Null date patterns make populateRecordPart fall back to DATE_PATTERNS.
      populateRecordPart(pm, m, null);
      logger.info("populateRecordPart:" + (System.currentTimeMillis() - startTime) + "ms");

      // Now populate media
      try {
        startTime = System.currentTimeMillis();
        // If the media part throws, its stack trace is printed and the record still comes back
        // with its record fields and uri.
        pm = populatePublisherMedia(pm, m);
        logger.info("populatePublisherMedia:" + (System.currentTimeMillis() - startTime) + "ms");
        logger.debug("createPublisherMedia(..): publisher media = " + pm);
      } catch (Exception e) {
        e.printStackTrace();
      }
      logger.debug("createPublisherMedia(..): end of createPublisherMedia");
    } catch (Exception e) {
      logger.error("conversion manifest to publisher media failed", e);
      return null;
    }

    return pm;
  }


  /**
   * Manifest-level entries come first, then those of the first canvas of the first sequence. If
   * the sequence or canvas list is missing or empty, the error is logged and the manifest entries
   * gathered so far are returned; the result is never null.
   */
  private List<MetadataEntry> getMetaData(Manifest m) {
    List<MetadataEntry> metadata = new ArrayList<MetadataEntry>();
    try {
      if (m.getMetadata() != null) {
        // Collected into a new list, so the manifest's own list is left as it is. Canvas entries
        // follow manifest entries.
        metadata.addAll(m.getMetadata());
      }
      if (m.getSequences().get(0).getCanvases().get(0).getMetadata() != null) {
        metadata.addAll(m.getSequences().get(0).getCanvases().get(0).getMetadata());
      }
    } catch (Exception e) {
      logger.error("populateRecordPart(..): error in getting metadata");
    }
    return metadata;
  }
  /**
   * Populate record part of publisher media from Manifest
   * 
   * @param pmRecordPart
   * @param m
   * @param datePatterns
   */
  private void populateRecordPart(PublisherMedia pmRecordPart, Manifest m, String[] datePatterns) {

    // For each metadata entry: with a schema, only labels the template knows become fields,
    // together with their searchable, integer, related-item, date and display extras. Without a
    // schema, every label becomes a field and is registered through addField. Every stored entry
    // then feeds the W4 fields. Without a schema, the manifest's label, description, licenses and
    // attribution are then added too, and the collected search values are finally stored as one
    // field.
    long startTime = System.currentTimeMillis();

    // Holds distinct values in first-seen order across all sources; contains is a linear scan, so
    // each new value is checked against every earlier one.
    List<String> simpleSearchFieldValues = new ArrayList<String>();

    if (logger.isDebugEnabled()) {
      logger.debug("populateRecordPart(..): record id = " + getRecordId());
    }

    List<MetadataEntry> metadata = getMetaData(m);
    if (metadata == null) { // getMetaData does not return null
      logger.error("populateRecordPart(..): empty record");
      return;
    }


    Field field = null;
    // local ungrouped entry fields
    for (MetadataEntry entry : metadata) {
      String label = entry.getLabelString();
      String value = entry.getValueString();

      logger.debug("populateRecordPart(..): fieldName = " + label + ", value = " + value);

      // Non-null only when a schema is present, so labels are translated only in that case.
      if (displayFieldMap != null) {
        if (displayFieldMap.containsKey(label)) {
          label = displayFieldMap.get(label);
        }
      }

      long entryStartTime = System.currentTimeMillis();

      if (lunaSchema != null) {
        startTime = System.currentTimeMillis();
        field = lunaSchema.getTemplate().getField(label);

        // A label the template does not know is skipped entirely, including the W4 fields below.
        if (field == null)
          continue;

        pmRecordPart.addField(field.getName(), value);

        if (field.isIsLUNASearchable()) {
          if (!simpleSearchFieldValues.contains(value)) {
            simpleSearchFieldValues.add(value);
          }
        }

        // Integer fields get an extra copy keyed by the label plus "_i", not by the field name.
        if (field.getFieldType() == Template.fieldType.INTEGER) {
          pmRecordPart.addField(label + "_i", value, false);
        }

        if (relatedItemFields != null && relatedItemFields.contains(label)) {
          pmRecordPart.addField("_luna_ri_" + label, value);
        }
        logger.info(" simpleSearchFieldValues relatedItemFields:"
            + (System.currentTimeMillis() - startTime) + "ms");
        // dateFields comes from the template, so the comparison is against the label as translated
        // above.
        if (dateFields != null && dateFields.contains(label)) {
          startTime = System.currentTimeMillis();
          String dateValue = value;
          try {

            // Built per date entry, since SimpleDateFormat instances are not thread-safe. Parsing
            // uses the JVM default zone and output is written in the Zulu zone, so the stored hour
            // shifts by the default zone's offset.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("Zulu"));

            // Assigning the parameter means later entries in the same record reuse the defaults
            // without checking again.
            if (datePatterns == null) {
              datePatterns = DATE_PATTERNS; // default date patterns
            }

            Date date = DateUtils.parseDate(dateValue, datePatterns);
            dateValue = df.format(date);
            // The raw value was already stored above, so an unparseable date only loses the
            // normalized copies; ParseException is logged and the loop moves on.
            pmRecordPart.addField(label + PublisherMedia._DATE, dateValue);

            // The schema's default date field also feeds the record-wide default date field.
            if (label.equals(lunaSchema.getDefaultDateField())) {
              pmRecordPart.addField(PublisherMedia.DEFAULT_DATE_FIELD, dateValue);
            }
          } catch (ParseException e) {
            logger.error("Cannot parse date value: " + dateValue, e);
          }
          logger.info("dateFields:" + (System.currentTimeMillis() - startTime) + "ms");
        }
        logger.debug(">>>>>>>>>Time elapsed before checking hierarchy  >>>>>> "
            + (System.currentTimeMillis() - entryStartTime) + "ms");

        if (field != null) {
          if (field.isIsLUNAViewerEnabled()) {

            // Stores the template's display text per label so a viewer can show the field's
            // caption.
            pmRecordPart.addField("_luna_display_" + label, field.getDisplay(), false);

            logger.debug("populateRecordPart(..): " + "_luna_display_" + label + ", display = "
                + field.getDisplay());
          }
        }
      } else {
        // Without a schema, the field name is the cleaned label and every value goes into simple
        // search; addField registers the raw label as a display name, once.
        pmRecordPart.addField(Template.cleanName(label), value);

        if (!simpleSearchFieldValues.contains(value))
          simpleSearchFieldValues.add(value);

        addField(label);
      }

      // W4 matching uses the label, which matches the display names (no schema) or schema W4 field
      // names kept in the bucket lists.
      populateW4FieldValues(pmRecordPart, label, value);
    }

    // Without a schema, the manifest's own label becomes a Title field. Blank values, repeats
    // within the property, and values already stored under the field are skipped; the description
    // below follows the same rule.
    if (lunaSchema == null) {

      PropertyValue pv = m.getLabel();
      if (pv != null) {
        Set<String> values = new HashSet<String>();
        for (String val : pv.getValues()) {
          if (!StringUtils.isBlank(val) && !values.contains(val)) {
            values.add(val);

            if (!pmRecordPart.fieldValueExists(Template.cleanName("Title"), val)) {
              pmRecordPart.addField(Template.cleanName("Title"), val);
            }

            if (!simpleSearchFieldValues.contains(val)) {
              simpleSearchFieldValues.add(val);
            }

            // Repeated calls for the same name return the field registered the first time.
            addField("Title");
          }
        }
      }

      pv = m.getDescription();
      if (pv != null) {
        Set<String> values = new HashSet<String>();
        for (String val : pv.getValues()) {
          if (!StringUtils.isBlank(val) && !values.contains(val)) {
            values.add(val);

            if (!pmRecordPart.fieldValueExists(Template.cleanName("Description"), val)) {
              pmRecordPart.addField(Template.cleanName("Description"), val);
            }

            if (!simpleSearchFieldValues.contains(val)) {
              simpleSearchFieldValues.add(val);
            }

            addField("Description");
          }
        }
      }

    }

    if (lunaSchema == null) {
      // Each license URI is stored as text under License, skipping values already present; unlike
      // the other properties there is no blank check.
      List<URI> list = m.getLicenses();
      if (list != null) {
        for (URI val : list) {

          if (!pmRecordPart.fieldValueExists(Template.cleanName("License"), val.toString())) {
            pmRecordPart.addField(Template.cleanName("License"), val.toString());
          }

          if (!simpleSearchFieldValues.contains(val.toString())) {
            simpleSearchFieldValues.add(val.toString());
          }

          addField("License");

        }
      }

      PropertyValue pv = m.getAttribution();
      if (pv != null) {
        Set<String> values = new HashSet<String>();
        for (String val : pv.getValues()) {
          if (!StringUtils.isBlank(val) && !values.contains(val)) {
            values.add(val);

            if (!pmRecordPart.fieldValueExists(Template.cleanName("Attribution"), val)) {
              pmRecordPart.addField(Template.cleanName("Attribution"), val);
            }

            if (!simpleSearchFieldValues.contains(val)) {
              simpleSearchFieldValues.add(val);
            }

            addField("Attribution");

          }
        }
      }

    }

    // The whole list is stored as a single multi-valued field; nothing is added when no value was
    // collected.
    if (simpleSearchFieldValues != null && !simpleSearchFieldValues.isEmpty()) {
      pmRecordPart.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, simpleSearchFieldValues);
    }

    logger.debug(
        ">>>>>>>>>Time elapsed in converting record " + (System.currentTimeMillis() - startTime)
            + "ms");


  }// end of populate record part

  /**
   * Rearrange entity nodes a hierarchy entity data
   * 
   * @param parentEntity
   * @param template
   */
  private static void rearrangeEntityNodes(Node parentEntity, Template template) {

    // Reorders entity children depth-first to follow the template's entity list for this parent.
    // Children are fixed before their parent. When the template names more than one entity, each
    // matching child is detached and re-appended in template order: children [B, A] with template
    // [A, B] become [B, A] after A moves, then [A, B] after B moves. Children not named in the
    // list end up before the moved ones, and a child without a name attribute throws on equals.
    List<Node> nodes = parentEntity.selectNodes("child::entity");

    String currentEntityName = ((Element) parentEntity).attributeValue("name");

    if (nodes == null || nodes.isEmpty()) {
      return;
    }

    List<String> entities = template.listEntities(currentEntityName);

    for (Node node : nodes) {
      rearrangeEntityNodes(node, template);
    }

    if (entities.size() > 1) {
      for (String entityName : entities) {
        for (Node node : nodes) {
          String thisEntityName = ((Element) node).attributeValue("name");
          if (thisEntityName.equals(entityName)) {
            ((Element) parentEntity).add(node.detach());
          }
        }
      }
    }
  }



  /**
   * Method to initialize field data
   */

  private void initializeFields() {

    // With a schema, all lists come from it. If two fields share a display name, inverting the map
    // keeps only one of them.
    if (lunaSchema != null) {
      this.whatFields = lunaSchema.getW4Fields("what");
      this.whenFields = lunaSchema.getW4Fields("when");
      this.whereFields = lunaSchema.getW4Fields("where");
      this.whoFields = lunaSchema.getW4Fields("who");
      this.relatedItemFields = lunaSchema.getRelatedItemFields();

      this.dateFields = lunaSchema.getTemplate().getDateFields();

      Map<String, String> fieldDisplayMap = lunaSchema.getTemplate().getFieldDisplayMap();
      displayFieldMap = MapUtils.invertMap(fieldDisplayMap);
    } else {
      // Must run before the loop below, because constructFieldProps assigns the W4 types that the
      // loop reads.
      constructFieldProps(this.collection);
      this.whatFields = new ArrayList<String>();
      this.whenFields = new ArrayList<String>();
      this.whereFields = new ArrayList<String>();
      this.whoFields = new ArrayList<String>();

      for (MediaField mf : this.collection.getW4MediaFields()) {

        // A field's display name is added to each bucket whose type string equals its W4 type.
        if (mf.getW4Type().equals(MediaField.W4Type.WHO.toString())) {
          this.whoFields.add(mf.getDisplayName());
        }

        if (mf.getW4Type().equals(MediaField.W4Type.WHAT.toString())) {
          this.whatFields.add(mf.getDisplayName());
        }

        if (mf.getW4Type().equals(MediaField.W4Type.WHERE.toString())) {
          this.whereFields.add(mf.getDisplayName());
        }

        if (mf.getW4Type().equals(MediaField.W4Type.WHEN.toString())) {
          this.whenFields.add(mf.getDisplayName());
        }

      }
    }

    // Indexes every known field so addField reuses existing ones; if two fields share a display
    // name, the later one wins in the name index.
    if (fields != null) {
      for (MediaField mf : fields) {
        fieldNameFieldMap.put(mf.getDisplayName(), mf);
        fieldIdFieldMap.put(mf.getFieldId(), mf);
      }
    }
  }

  /**
   * Registers a field under the raw name as display name and the cleaned name as field name, with
   * isTitle false.
   */
  private MediaField addField(String name) {
    return addField(name, false);
  }

  private MediaField addField(String name, boolean isTitle) {

    MediaField field = null;

    // An existing display name returns the already registered field, so each label yields one
    // field however many records carry it.
    if (fieldNameFieldMap.containsKey(name)) {
      return fieldNameFieldMap.get(name);
    }

    int maxId = 0;
    MediaField lastField = null;
    if (fieldIdFieldMap.size() > 0) {
      // New id is one above the highest id, and display order is one above the order of that
      // highest-id field, not the highest order. For example, ids {3, 7} where field 7 has order 2
      // give id 8 and order 3; with no fields, both are 1.
      maxId = Collections.max(fieldIdFieldMap.keySet());
      lastField = fieldIdFieldMap.get(maxId);
    }

    maxId++;

    field = new MediaField(maxId, 1, Template.cleanName(name), name,
        lastField != null ? lastField.getDisplayOrder() + 1 : 1);
    field.setSortable(true);
    field.setSearchable(true);
    field.setDisplayTitleField(isTitle);
    field.setInstitutionId(collection.getInstitutionId());
    field.setCollectionId(Integer.valueOf(collection.getCollectionId()));
    field.setUniqueCollectionId(collection.getUniqueCollectionId());

    // Registered in both indexes and the field list, so later calls find it and the next new field
    // numbers after it.
    fieldNameFieldMap.put(field.getDisplayName(), field);
    fieldIdFieldMap.put(field.getFieldId(), field);

    if (fields == null) {
      fields = new ArrayList<MediaField>();
    }

    fields.add(field);

    return field;
  }

  /**
   * Populate w4 fields, add values to proper w4 dynamic fields
   * 
   * @param pm
   * @param fieldName
   * @param value
   */
  private void populateW4FieldValues(PublisherMedia pm, String fieldName, String value) {

    // A label in several bucket lists adds its value to each matching dynamic field; a null label
    // or value adds nothing.
    if (fieldName == null || value == null) {
      return;
    }

    if (whatFields != null && whatFields.contains(fieldName)) {
      pm.addField("_luna_what", value);
    }

    if (whenFields != null && whenFields.contains(fieldName)) {
      pm.addField("_luna_when", value);
    }

    if (whereFields != null && whereFields.contains(fieldName)) {
      pm.addField("_luna_where", value);
    }

    if (whoFields != null && whoFields.contains(fieldName)) {
      pm.addField("_luna_who", value);
    }
  }


  /**
   * populate media part of Publisher Media
   * 
   * @param pm
   * @param m
   * @return
   * @throws Exception
   */

  private PublisherMedia populatePublisherMedia(PublisherMedia pm, Manifest m) throws Exception {

    // Ids are set outside the try, so an id failure propagates to createPublisherMedia, while
    // content errors below are logged here. Only the first canvas of the first sequence is read;
    // an empty list throws and lands in the catch.
    long startTime = System.currentTimeMillis();
    populateIdFields(pm, m);
    logger.info("populateIdFields:" + (System.currentTimeMillis() - startTime) + "ms");
    try {
      Sequence mainSeq = m.getSequences().get(0);
      List<Canvas> canvasList = mainSeq.getCanvases();
      Canvas mainCanvas = canvasList.get(0);

      ImageContent imageContent = null;
      // Any non-null viewing hints on the main sequence classify the item as a book.
      if (canvasList.size() > 0 && mainSeq.getViewingHints() != null) { // This is for book.
        imageContent = (ImageContent) mainCanvas.getImages().get(0).getResource();
        String bookUrl = getBookUrl(m);
        startTime = System.currentTimeMillis();
        populateBookUrls(pm, imageContent, bookUrl);
        populateBookInformation(pm, imageContent);
        logger.info("populateBookInformation:" + (System.currentTimeMillis() - startTime) + "ms");
      } else if (mainCanvas.getImages() != null && !this.isRefMedia(mainCanvas)) { // Normal image
        imageContent = (ImageContent) mainCanvas.getImages().get(0).getResource();
        populateImageUrls(pm, imageContent, this.isRefMedia(mainCanvas));
        populateImageInformation(pm, imageContent, this.isRefMedia(mainCanvas));
      } else if (mainCanvas.getImages() == null || this.isRefMedia(mainCanvas)) { // Non-image or reference media
        // Non-image or reference canvases take their primary resource from the first annotation
        // list; a reference canvas that also has images gets those under the "ref" field names.
        List<AnnotationList> list = mainCanvas.getOtherContent();
        if (list != null && list.size() > 0) {
          URI nonImageResourceUri = getNonImageResource(list.get(0).getIdentifier());
          populateNonImageInformation(pm, nonImageResourceUri);
        }

        if (mainCanvas.getImages() != null) {
          imageContent = (ImageContent) mainCanvas.getImages().get(0).getResource();
          populateImageUrls(pm, imageContent, this.isRefMedia(mainCanvas));
          populateImageInformation(pm, imageContent, this.isRefMedia(mainCanvas));
        }
      }
    } catch (Exception e) {
      logger.error("Media detail is not available: " + m.getIdentifier(), e);
    }

    logger.debug("populatePublisherMedia(..): Publisher Media: " + pm);

    return pm;
  }

  /**
   * Puts the resource URL in slot 2, sets resolution sizes 0 to 2 to 2, and picks mediaType and
   * format code from the primary MIME type derived from the URI: AUDIO gives 3, VIDEO gives 7,
   * anything else MISC with 14.
   */
  private void populateNonImageInformation(PublisherMedia pm, URI nonImageResourceUri) {

    if (nonImageResourceUri == null) {
      logger.error("nonImageResourceUri is null ");
      return;
    }

    pm.addField("urlSize2", nonImageResourceUri.toString());
    pm.addField("_luna_resolutionSize_0", 2);
    pm.addField("_luna_resolutionSize_1", 2);
    pm.addField("_luna_resolutionSize_2", 2);

    MimeType type = MimeType.fromURI(nonImageResourceUri);

    if (StringUtils.equalsIgnoreCase(type.getPrimaryType(), "AUDIO")) {
      pm.addField("mediaType", "AUDIO");
      pm.addField("_luna_media_format_2", 3);
    } else if (StringUtils.equalsIgnoreCase(type.getPrimaryType(), "VIDEO")) {
      pm.addField("mediaType", "VIDEO");
      pm.addField("_luna_media_format_2", 7);
    } else {
      pm.addField("mediaType", "MISC");
      pm.addField("_luna_media_format_2", 14);
    }

  }

  /**
   * Fetches the annotation list JSON from its URL and returns the identifier of the first painting
   * annotation whose resource is a SpecificResource. Non-matching annotations are skipped, and any
   * failure while reading is logged, giving null.
   */
  private URI getNonImageResource(URI id) throws MalformedURLException, IOException {

    IiifObjectMapper mapper = new IiifObjectMapper();

    try {
      // get annotation list and find annotations with "painting" motivation type
      AnnotationList annotList = mapper.readValue(id.toURL(), AnnotationList.class);
      List<Annotation> list = annotList.getResources();
      if (list != null) {
        for (Annotation a : list) {
          if (a.getMotivation().equals(Motivation.PAINTING)) {
            try {

              if (a.getResource() instanceof SpecificResource) {
                SpecificResource sr = (SpecificResource) a.getResource();
                return sr.getIdentifier();
              }
            } catch (Exception e) {
              logger.error("getNonImageResource(.) ", e);
            }
          }
        }
      } else {
        logger.error("Annotation List is empty!");
        return null;
      }
    } catch (Exception e) {
      logger.error("getNonImageResource(.): " + id, e);
    }
    return null;
  }

  /**
   * Fetches and parses the manifest from its own URL; any error is logged and null is returned.
   */
  private Manifest getManifest(URI id) {

    IiifObjectMapper mapper = new IiifObjectMapper();

    Manifest m = null;
    try {
      m = mapper.readValue(id.toURL(), Manifest.class);

    } catch (Exception e) {
      logger.error("getManifest(.): " + id, e);

    }
    return m;
  }



  /**
   * Only with a schema: returns the value of the first entry whose label equals the template's
   * title field name, otherwise null.
   */
  private String getTitle(List<MetadataEntry> metadataList) {
    if (lunaSchema != null) {
      String titleField = lunaSchema.getTemplate().getTitleFieldName();
      if (titleField != null) {
        for (MetadataEntry entry : metadataList) {
          if (StringUtils.equals(entry.getLabelString(), titleField)) {
            return entry.getValueString();
          }
        }
      }
    }
    return null;
  }

  /**
   * True only when the institution is non-empty and every id is zero or above, so the -1 starting
   * values in populateIdFields fail it.
   */
  private boolean isIdValid(String instituionId, long mediaId, long recordId, long collectionId,
      long uniqueCollectionId) {
    return !StringUtils.isEmpty(instituionId) && mediaId >= 0 && recordId >= 0 && collectionId >= 0
        && uniqueCollectionId >= 0;
  }

  /**
   * With a schema, the text between "iiif/m/" and "/manifest" is split by InsightCoreUtils, and
   * the collection part is read as "institution~collection~unique": "I~5~12" gives I, 5 and 12.
   * Without a schema, stored ids for the same URI are reused, or new ones are requested. The
   * composite "id" joins five parts with "~", so I, 5, 12, object 40 and media 41 give
   * "I~5~12~40~41".
   */
  private void populateIdFields(PublisherMedia pm, Manifest m) {
    long mediaId = -1;
    long recordId = -1;
    long collectionId = -1;
    long uniqueCollectionId = -1;
    String institutionId = null;

    if (lunaSchema != null) {
      String id = StringUtils.substringBetween(m.getIdentifier().toString(), "iiif/m/", "/manifest");

      String cid = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
      recordId = InsightCoreUtils.getObjectIdFromLunaMediaId(id);
      mediaId = InsightCoreUtils.getMediaIdFromLunaMediaId(id);

      String[] split = cid.split("~");

      institutionId = split[0];
      collectionId = Long.valueOf(split[1]);
      uniqueCollectionId = Long.valueOf(split[2]);
    } else {
      // non Insight


      PublisherMedia existing = null;

      // Reused ids include the stored record's institution and collection ids, not the current
      // collection's.
      if (existingMediaMap.containsKey(m.getIdentifier().toString())) {
        existing = existingMediaMap.get(m.getIdentifier().toString());
        mediaId = existing.getMediaId();
        recordId = existing.getObjectId();
        institutionId = existing.getInstitutionId();
        collectionId = existing.getCollectionId();
        uniqueCollectionId = existing.getUniqueCollectionId();
      }

      // New ids are requested when there is no stored record, it lacks an institution, or both its
      // media and object ids are zero or below; a record with media id 0 but object id 5 is reused
      // as is.
      if (existing == null || existing.getInstitutionId() == null
          || (existing.getMediaId() <= 0l && existing.getObjectId() <= 0L)) {

        // The mapping returned for this collection and URI supplies object and media ids;
        // institution and collection ids come from the current collection.
        ManifestIdMap idMap = resourceDiscoveryDao
            .saveMapping(new ManifestIdMap(collection.getId(), m.getIdentifier().toString()));
        recordId = idMap.getObjectId();
        mediaId = idMap.getMediaId();
        institutionId = collection.getInstitutionId();

        collectionId = Long.valueOf(collection.getCollectionId());
        uniqueCollectionId = collection.getUniqueCollectionId();
      }
    }

    pm.setInstitutionId(institutionId);
    pm.setCollectionId(collectionId);
    pm.setUniqueCollectionId(uniqueCollectionId);

    pm.setMediaId(mediaId);
    pm.setObjectId(recordId);

    pm.addField("id", pm.getInstitutionId() + "~" + pm.getCollectionId() + "~"
        + pm.getUniqueCollectionId() + "~" + pm.getObjectId() + "~" + pm.getMediaId());

    // The unique collection id is narrowed to int for LunaCollectionId.
    LunaCollectionId lunaCollectionId =
        new LunaCollectionId(institutionId, String.valueOf(collectionId), (int) uniqueCollectionId);
    pm.addField("mediaCollectionId", lunaCollectionId.toString());

    // Re-reads the metadata to find the title; without a schema getTitle returns null and only the
    // display label below is set.
    String title = getTitle(getMetaData(m));
    if (title != null) {
      pm.addField("_luna_collection", title);
    }
    pm.addField("_luna_display_luna_collection", "collection");
  }


  /**
   * Returns book url
   * 
   * @param m
   * @return
   */
  private String getBookUrl(Manifest m) {

    // Returns the first related resource whose identifier has the extension "book", ignoring case,
    // so ".../item.BOOK" matches; null when none does.
    List<OtherContent> others = m.getRelated();

    if (others != null) {
      for (OtherContent o : others) {
        if (StringUtils.equalsIgnoreCase(FilenameUtils.getExtension(o.getIdentifier().toString()),
            "BOOK")) {
          return o.getIdentifier().toString();
        }
      }
    }

    return null;
  }

  /**
   * populate book urls from the first page/image content
   * 
   * @param pm
   * @param frontPageImageContent - the first page image content of the book
   * @param bookUrl
   */
  private void populateBookUrls(PublisherMedia pm, ImageContent frontPageImageContent,
      String bookUrl) {

    // Slots 0 to 2 take the first three resolution URLs, stopping early at a null, and slot 3
    // takes the book URL when present.
    try {

      List<String> imageResFileList = constructResolutionUrls(frontPageImageContent);

      for (int i = 0; i < imageResFileList.size() && i < 3; i++) {
        String urlSize = imageResFileList.get(i);

        if (urlSize == null) {
          break;
        }
        pm.addField("urlSize" + i, urlSize);
      }

      if (bookUrl != null) {
        pm.addField("urlSize" + 3, bookUrl);
      }
    } catch (Exception e) {
      logger.error("populateBookUrls(...)", e);
    }

  }


  /**
   * populate required field information of book to index
   * 
   * @param pm
   * @param frontPageContent - the first page image content of the book
   */
  private void populateBookInformation(PublisherMedia pm, ImageContent frontPageContent) {

    // Each resolution URL gets a format code, its index as resolution size, and width and height
    // resolved against the front page. The profile caps sizes at the page's own size, so a
    // 4000x3000 page asked for width 1000 resolves to 1000x750.
    pm.addField("mediaType", "BOOK");

    // code to figure out resolution sizes

    ImageApiProfile profile = new ImageApiProfile();
    profile.setMaxWidth(frontPageContent.getWidth());
    profile.setMaxHeight(frontPageContent.getHeight());

    try {

      List<String> imageResFileList = this.constructResolutionUrls(frontPageContent);
      for (int i = 0; i < imageResFileList.size(); i++) {

        ImageApiSelector selector = ImageApiSelector.fromString(imageResFileList.get(i));
        SizeRequest req = selector.getSize();

        // Type 16 marks a slot whose stored URL ends in ".book" (urlSize3) and 0 a plain image.
        int type = StringUtils.equalsIgnoreCase(
            FilenameUtils.getExtension(pm.getFieldValue("urlSize" + i)), "BOOK")
                ? 16
                : 0;

        pm.addField("_luna_media_format_" + i, type);
        pm.addField("_luna_resolutionSize_" + i, i);

        try {

          Dimension dim =
              req.resolve(new Dimension(frontPageContent.getWidth(), frontPageContent.getHeight()),
                  profile);

          pm.addField("_luna_media_height_" + i, (int) dim.getHeight());
          pm.addField("_luna_media_width_" + i, (int) dim.getWidth());
          logger.debug("_luna_media_height_" + i + " = " + (int) dim.getHeight());
          logger.debug("_luna_media_width_" + i + " = " + (int) dim.getWidth());

        } catch (ResolvingException re) {
          logger.error("Could not resolve " + imageResFileList.get(i) + " MaxH:"
              + profile.getMaxHeight() + " MaxW:" + profile.getMaxWidth() + " reqH:"
              + frontPageContent.getHeight() + " reqW:" + frontPageContent.getWidth(), re);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the URLs under the non-reference field names.
   */
  private void populateImageUrls(PublisherMedia pm, ImageContent imageContent) {
    populateImageUrls(pm, imageContent, false);
  }

  /**
   * Unlike the book variant, every resolution URL is stored, under "urlSize" or, for reference
   * media, "refUrlSize", stopping at the first null.
   */
  private void populateImageUrls(PublisherMedia pm, ImageContent imageContent, boolean isRefMedia) {

    String fieldName = "urlSize";
    if (isRefMedia) {
      fieldName = "refUrlSize";
    }

    try {

      List<String> imageResFileList = constructResolutionUrls(imageContent);

      for (int i = 0; i < imageResFileList.size(); i++) {
        String urlSize = imageResFileList.get(i);

        if (urlSize == null) {
          break;
        }
        pm.addField(fieldName + i, urlSize);
      }
    } catch (Exception e) {
      logger.error("populateImageUrls(...)", e);
    }

  }



  /**
   * Writes the non-reference field names and sets mediaType.
   */
  private void populateImageInformation(PublisherMedia pm, ImageContent imageContent) {
    populateImageInformation(pm, imageContent, false);
  }

  /**
   * Reference media skip mediaType, use "_ref" in every field name, and carry the shared dummy
   * reference id. Each resolution slot gets format code 0, its index, and dimensions resolved
   * against the full image size.
   */
  private void populateImageInformation(PublisherMedia pm, ImageContent imageContent,
      boolean isRefMedia) {

    String mediaTypeStr = ImageFile.getMediaTypeToString(-1);

    if (!isRefMedia) {
      pm.addField("mediaType", mediaTypeStr);
    }

    String prefix = "";
    if (isRefMedia) {
      prefix = "_ref";
      // reference media share a dummy reference media id
      pm.addField(LuceneDocumentFactory.LuceneAttribute.referenceMediaId.getAttributeName(),
          DUMMY_REFERENCE_MEDIA_ID);
    }

    // code to figure out resolution sizes

    ImageApiProfile profile = new ImageApiProfile();
    profile.setMaxWidth(imageContent.getWidth());
    profile.setMaxHeight(imageContent.getHeight());

    try {

      List<String> imageResFileList = this.constructResolutionUrls(imageContent);
      for (int i = 0; i < imageResFileList.size(); i++) {

        ImageApiSelector selector = ImageApiSelector.fromString(imageResFileList.get(i));
        SizeRequest req = selector.getSize();

        int type = 0;

        pm.addField("_luna" + prefix + "_media_format_" + i, type);
        pm.addField("_luna" + prefix + "_resolutionSize_" + i, i);

        try {

          Dimension dim = req.resolve(
              new Dimension(imageContent.getWidth(), imageContent.getHeight()), profile);

          pm.addField("_luna" + prefix + "_media_height_" + i, (int) dim.getHeight());
          pm.addField("_luna" + prefix + "_media_width_" + i, (int) dim.getWidth());
          logger.debug("_luna" + prefix + "_media_height_" + i + " = " + (int) dim.getHeight());
          logger.debug("_luna" + prefix + "_media_width_" + i + " = " + (int) dim.getWidth());

        } catch (ResolvingException re) {
          logger.error("Could not resolve " + imageResFileList.get(i) + " MaxH:"
              + profile.getMaxHeight() + " MaxW:" + profile.getMaxWidth() + " reqH:"
              + imageContent.getHeight() + " reqW:" + imageContent.getWidth(), re);
        }
      }
    } catch (Exception e) {
      logger.error("populateImageInformation(...)", e);
    }

  }


  public static void main(String[] args) {


  }

  /**
   * Appends one "*" to a name ending in any listed suffix, ignoring case: "year_i" becomes
   * "year_i*". The first match returns at once, and a name ending in "_td" already matches "_d".
   */
  private static String cleanFieldNameSuffix(String name) {

    for (String suffix : forbiddenFieldSuffixes) {
      if (StringUtils.endsWithIgnoreCase(name, suffix)) {
        name = name + "*";
        return name;
      }
    }

    return name;
  }

  /**
   * Builds IIIF size URLs in two groups. Fixed sizes come from the first five PIXEL_SIZES entries,
   * stopping at the first one the long side does not exceed. Halvings of the long side continue
   * while they exceed the fifth fixed size and are added smallest first. Landscape and square
   * images set the width, portrait ones the height. With a long side of 4000 and a fifth size from
   * 1000 up to 1999, the halvings are 4000 and 2000, stored as 2000 then 4000.
   */
  private List<String> constructResolutionUrls(ImageContent imageContent) throws Exception {

    List<String> resUrls = new ArrayList<String>();

    int width = imageContent.getWidth();
    int height = imageContent.getHeight();
    int longSide = Math.max(width, height);

    URI uri = imageContent.getIdentifier();

    ImageApiSelector selector = null;

    try {

      selector = ImageApiSelector.fromImageApiUri(uri);
      // The base is everything in the identifier before the selector's own text, so each size
      // change is re-applied to the same image.
      String baseUri = StringUtils.substringBefore(uri.toString(), selector.toString());

      int res = 0;

      // build static resolution urls
      for (int i = 0; i <= 4 && longSide > IMediaBatchProfileResolution.PIXEL_SIZES[i]; i++) {
        SizeRequest size = null;
        if (width >= height) {
          size = new SizeRequest(IMediaBatchProfileResolution.PIXEL_SIZES[i], null);
        } else {
          size = new SizeRequest(null, IMediaBatchProfileResolution.PIXEL_SIZES[i]);
        }

        // The one selector is reused and only its size changes between URLs.
        selector.setSize(size);
        resUrls.add(selector.asImageApiUri(new URI(baseUri)).toString());
        res++;
      }

      // build dynamic resolution urls by halving the long side
      List<String> levelUrls = new ArrayList<String>();
      for (int j = 0; (longSide / Math.pow(2, j)) > IMediaBatchProfileResolution.PIXEL_SIZES[4];
          j++) {

        SizeRequest size = null;
        if (width >= height) {
          // The division result is truncated by the int cast: a long side of 3001 halves to 1500.
          size = new SizeRequest((int) (longSide / Math.pow(2, j)), null);
        } else {
          size = new SizeRequest(null, (int) (longSide / Math.pow(2, j)));
        }

        selector.setSize(size);
        levelUrls.add(selector.asImageApiUri(new URI(baseUri)).toString());
      }

      // reverse so that dynamic urls are added from smallest to largest
      for (int k = levelUrls.size() - 1; k >= 0; k--) {
        resUrls.add(levelUrls.get(k));
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return resUrls;

  }

  /**
   * Width and height both zero mark a reference canvas; a null width or height throws here.
   */
  private boolean isRefMedia(Canvas mainCanvas) {
    return mainCanvas != null && mainCanvas.getWidth().intValue() == 0
        && mainCanvas.getHeight().intValue() == 0;
  }

  private String getRecordId() {
    return null;
  }

  /**
   * Includes fields registered by addField during mapping.
   */
  public List<MediaField> getFields() {
    return fields;
  }

  /**
   * Only when the collection has fields: picks title, publisher, rights and description by exact
   * display name, ignoring case. The other terms are checked first by
   * ParsingUtils.equalsIgnoreCase and then by ParsingUtils.containsIgnoreCaseTrim, and every
   * matching field gets that W4 type. A later match in the who, what, when, where order overwrites
   * an earlier one on the same field. The first field per bucket becomes creator, subject, date or
   * location. Summary, preview and title flags are assigned only when no field already has them.
   */
  public void constructFieldProps(MediaCollection collection) {
    List<MediaField> mfs = collection.getMediaFields();

    boolean hasTitle = false;
    boolean hasSummary = false;
    boolean hasThumbanailLabels = false;

    MediaField title = null;
    MediaField creator = null;
    MediaField description = null;
    MediaField subject = null;
    MediaField date = null;
    MediaField publisher = null;
    MediaField rights = null;
    MediaField location = null;

    String[] whoList = whoTerms == null ? DEFAULT_WHO_TERM_LIST : whoTerms;
    String[] whatList = whatTerms == null ? DEFAULT_WHAT_TERM_LIST : whatTerms;
    String[] whereList = whereTerms == null ? DEFAULT_WHERE_TERM_LIST : whereTerms;
    String[] whenList = whenTerms == null ? DEFAULT_WHEN_TERM_LIST : whenTerms;


    if (mfs != null) {

      // Any field already flagged as preview, summary or title leaves that whole assignment as
      // configured.
      for (MediaField mf : mfs) {
        if (mf.isPreviewField()) {
          hasThumbanailLabels = true;
        }
        if (mf.isSummaryDescriptionField()) {
          hasSummary = true;
        }
        if (mf.isDisplayTitleField()) {
          hasTitle = true;
        }
      }

      for (MediaField mf : mfs) {

        // exact match get priority
        if (title == null && StringUtils.equalsIgnoreCase(mf.getDisplayName(), "title")) {
          title = mf;
        }
        if (publisher == null && StringUtils.equalsIgnoreCase(mf.getDisplayName(), "publisher")) {
          publisher = mf;
        }
        if (rights == null && StringUtils.equalsIgnoreCase(mf.getDisplayName(), "rights")) {
          rights = mf;
        }

        if (description == null && StringUtils.equalsIgnoreCase(mf.getDisplayName(), "description")) {
          description = mf;
        }

        if (ParsingUtils.equalsIgnoreCase(mf.getDisplayName(), whoList)) {
          mf.setW4Type(MediaField.W4Type.WHO.toString());
          if (creator == null) {
            creator = mf;
          }
        }

        if (ParsingUtils.equalsIgnoreCase(mf.getDisplayName(), whatList)) {
          mf.setW4Type(MediaField.W4Type.WHAT.toString());
          if (subject == null) {
            subject = mf;
          }
        }


        if (ParsingUtils.equalsIgnoreCase(mf.getDisplayName(), whenList)) {
          mf.setW4Type(MediaField.W4Type.WHEN.toString());
          if (date == null) {
            date = mf;
          }
        }

        if (ParsingUtils.equalsIgnoreCase(mf.getDisplayName(), whereList)) {
          mf.setW4Type(MediaField.W4Type.WHERE.toString());
          if (location == null) {
            location = mf;
          }
        }

      }

      for (MediaField mf : mfs) {

        // The substring pass fills roles the exact pass left empty: with no field named "title",
        // one named "Alternate Title" is taken; rights gets no substring pass.
        if (title == null && StringUtils.containsIgnoreCase(mf.getDisplayName(), "title")) {
          title = mf;
        }

        if (publisher == null && StringUtils.containsIgnoreCase(mf.getDisplayName(), "publisher")) {
          publisher = mf;
        }

        if (description == null
            && StringUtils.containsIgnoreCase(mf.getDisplayName(), "description")) {
          description = mf;
        }

        if (ParsingUtils.containsIgnoreCaseTrim(mf.getDisplayName(), whoList)) {
          mf.setW4Type(MediaField.W4Type.WHO.toString());
          if (creator == null) {
            creator = mf;
          }
        }

        if (ParsingUtils.containsIgnoreCaseTrim(mf.getDisplayName(), whatList)) {
          mf.setW4Type(MediaField.W4Type.WHAT.toString());
          if (subject == null) {
            subject = mf;
          }
        }


        if (ParsingUtils.containsIgnoreCaseTrim(mf.getDisplayName(), whenList)) {
          mf.setW4Type(MediaField.W4Type.WHEN.toString());
          if (date == null) {
            date = mf;
          }
        }

        if (ParsingUtils.containsIgnoreCaseTrim(mf.getDisplayName(), whereList)) {
          mf.setW4Type(MediaField.W4Type.WHERE.toString());
          if (location == null) {
            location = mf;
          }
        }
      }

      if (!hasTitle && title != null) {
        title.setDisplayTitleField(true);
      }

      // Title, creator, description and subject join whenever found; location, publisher, rights
      // and date join only while fewer than four are listed. For example, found title, creator,
      // location and date get summary sorts 1, 2, 3 and 4.
      if (!hasSummary) {
        List<MediaField> summaryFields = new ArrayList<MediaField>();
        if (title != null) {
          summaryFields.add(title);
        }
        if (creator != null) {
          summaryFields.add(creator);
        }
        if (description != null) {
          summaryFields.add(description);
        }
        if (subject != null) {
          summaryFields.add(subject);
        }
        if (location != null && summaryFields.size() < 4) {
          summaryFields.add(location);
        }

        if (publisher != null && summaryFields.size() < 4) {
          summaryFields.add(publisher);
        }
        if (rights != null && summaryFields.size() < 4) {
          summaryFields.add(rights);
        }
        if (date != null && summaryFields.size() < 4) {
          summaryFields.add(date);
        }

        int i = 1;
        for (MediaField sum : summaryFields) {
          sum.setSummaryDescriptionField(true);
          sum.setSummaryDescriptionFieldSort(i++);
        }
      }

      // Same selection as the summary list but without rights; preview sorts also start at 1 in
      // list order.
      if (!hasThumbanailLabels) {
        List<MediaField> thumbFields = new ArrayList<MediaField>();
        if (title != null) {
          thumbFields.add(title);
        }
        if (creator != null) {
          thumbFields.add(creator);
        }
        if (description != null) {
          thumbFields.add(description);
        }
        if (subject != null) {
          thumbFields.add(subject);
        }
        if (location != null && thumbFields.size() < 4) {
          thumbFields.add(location);
        }

        if (publisher != null && thumbFields.size() < 4) {
          thumbFields.add(publisher);
        }

        if (date != null && thumbFields.size() < 4) {
          thumbFields.add(date);
        }

        int i = 1;
        for (MediaField thumb : thumbFields) {
          thumb.setPreviewField(true);
          thumb.setPreviewFieldSort(i++);
        }
      }
    }
  }

  /**
   * Read only by constructFieldProps, which the constructor has already run, so a new list affects
   * only a later explicit constructFieldProps call.
   */
  public void setWhoTerms(String[] whoTerms) {
    this.whoTerms = whoTerms;
  }

  public void setWhatTerms(String[] whatTerms) {
    this.whatTerms = whatTerms;
  }

  public void setWhenTerms(String[] whenTerms) {
    this.whenTerms = whenTerms;
  }

  public void setWhereTerms(String[] whereTerms) {
    this.whereTerms = whereTerms;
  }

}

/*
 * Holds one media record as Solr fields. Most values live in the inherited fieldLinkedHashMap as
 * lists of strings, while institution, collection, object and user ids sit in plain fields that
 * SolrMediaDAO fills from the composite id. A static block builds the shared list of required
 * field names once, when the class loads. lunaMediaImageData reads the per-size fields with
 * suffixes 0 to 8 back into ImageFile entries, and its last entry supplies the URL for
 * fullTextUrl. prepareSolrInputDocument writes the field map and any parts into a
 * SolrInputDocument.
 */
package com.selmevia.publisher.common.domain;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.solr.common.SolrInputDocument;
import org.springframework.util.CollectionUtils;

@XmlRootElement(name = "PublisherMedia")
public class PublisherMedia extends SolrObject implements Serializable,
		Cloneable {

	private static final long serialVersionUID = 700L;

	/**
	 * Filled once by the static block; both accessors return this same mutable list, so a change
	 * made through either is seen by every caller.
	 */
	private static final List<String> lunaSolrRequiredFields = new ArrayList<String>();

	public List<String> getLunaSolrRequiredFields() {
		return lunaSolrRequiredFields;
	}

	public static List<String> lunaSolrRequiredFields() {
		return lunaSolrRequiredFields;
	}

	static {
		// Builds 76 names in this order: the 23 fixed names, the four w4Fields, urlSize0 to
		// urlSize8, refUrlSize0 to refUrlSize3, then the _luna_media_format_, _luna_media_height_,
		// _luna_media_width_ and _luna_resolutionSize_ names for 0 to 8.
		int NUMBER_OF_MEDIA_ARRAY_ELEMENTS = 9;
		int NUMBER_OF_REFERENCE_MEDIA_ARRAY_ELEMENTS = 4;
		String LunaSolrRequiredFieldsNoArray[] = { "displayTitle",
				"displayTitle_sortable", "id", "id_sortable", "institutionId",
				"institutionId_sortable", "mediaCollectionId",
				"mediaCollectionId_sortable", "mediaId", "mediaId_sortable",
				"mediaType", "mediaType_sortable", "objectId",
				"objectId_sortable", "uniqueCollectionId",
				"uniqueCollectionId_sortable", "_luna_collection",
				"_luna_display__luna_collection", "referenceMediaId",
				"_luna_media_restricted_to", "_luna_record_restricted_to",
				"_luna_collection_owner", "uri" };
		String w4Fields[] = { "_luna_what", "_luna_when", "_luna_where",
				"_luna_who" };
		String urlSizeFields[] = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String refUrlSizeFields[] = new String[NUMBER_OF_REFERENCE_MEDIA_ARRAY_ELEMENTS];
		String _luna_media_formatFields[] = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String _luna_media_heightFields[] = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String _luna_media_widthFields[] = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		String _luna_resolutionSizeFields[] = new String[NUMBER_OF_MEDIA_ARRAY_ELEMENTS];
		for (int i = 0; i < NUMBER_OF_MEDIA_ARRAY_ELEMENTS; i++) {
			urlSizeFields[i] = "urlSize" + i;
			_luna_media_formatFields[i] = "_luna_media_format_" + i;
			_luna_media_heightFields[i] = "_luna_media_height_" + i;
			_luna_media_widthFields[i] = "_luna_media_width_" + i;
			_luna_resolutionSizeFields[i] = "_luna_resolutionSize_" + i;
		}
		for (int i = 0; i < NUMBER_OF_REFERENCE_MEDIA_ARRAY_ELEMENTS; i++) {
			refUrlSizeFields[i] = "refUrlSize" + i;
		}
		lunaSolrRequiredFields.addAll(Arrays
				.asList(LunaSolrRequiredFieldsNoArray));
		lunaSolrRequiredFields.addAll(Arrays.asList(w4Fields));
		lunaSolrRequiredFields.addAll(Arrays.asList(urlSizeFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(refUrlSizeFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_formatFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_heightFields));
		lunaSolrRequiredFields.addAll(Arrays.asList(_luna_media_widthFields));
		lunaSolrRequiredFields
				.addAll(Arrays.asList(_luna_resolutionSizeFields));
	}

	public static String MEDIA_COLLECTION_ID = "mediaCollectionId";

	public static String MEDIA_ID = "mediaId";

	public static String SIMPLE_SEARCH_FIELD = "simpleSearchField";

	public static String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";

	public static String ANCILLARY_INDEX_FIELD = "ancillaryIndexField";

	public static String DEFAULT_DATE_FIELD = "defaultDateField";

	public static final String LAST_EDITED_TIME = "_processedDateMilli";

	public static String SOURCE_LIBRARY_MANAGER = "library_manager";

	public static String SOURCE_INSIGHT = "insight";

	public static String _SORTABLE = "_sortable";

	public static String _DATE = "_dt";

	public static final String LUNA_DISPLAY_FIELD_PREFIX = "_luna_display_";

	public static final String LUNA_DISPLAY_ENTITY_PREFIX = "_luna_display_entity_";

	public static final String LUNA_MEDIA_FIELD_PREFIX = "_luna_media_";

	public static final String LUNA_MEDIA_FIELD_METADATA_PREFIX = "_luna_media_metadata";

	public static final String LUNA_DISPLAY_MEDIA_FIELD_PREFIX = "_luna_display_media_";

	public static final String LUNA_MEDIA_FIELD_EXIF_PREFIX = "_luna_media_exif_";

	public static final String LUNA_DISPLAY_MEDIA_EXIF_PREFIX = "_luna_display_media_exif_";

	public static final String LUNA_MEDIA_FIELD_XMP_PREFIX = "_luna_media_xmp_";

	public static final String LUNA_DISPLAY_MEDIA_XMP_PREFIX = "_luna_display_media_xmp_";

	public static final String LUNA_MEDIA_FIELD_IPTC_PREFIX = "_luna_media_iptc_";

	public static final String LUNA_DISPLAY_MEDIA_IPTC_PREFIX = "_luna_display_media_iptc_";

	public static final String LUNA_MEDIA_FIELD_CUSTOM_PREFIX = "_luna_media_custom_";

	public static final String LUNA_DISPLAY_MEDIA_CUSTOM_PREFIX = "_luna_display_media_custom_";
    
	public static final String MEDIA_FIELD_GROUP_EXIF = "MEDIA_EXIF";

	public static final String MEDIA_FIELD_GROUP_IPTC = "MEDIA_IPTC";

	public static final String MEDIA_FIELD_GROUP_XMP = "MEDIA_XMP";

	public static final String MEDIA_FIELD_GROUP_CUSTOM = "MEDIA_CUSTOM";
	
	public static final String LUNA_RELATED_ITEM_FIELD_PREFIX = "_luna_ri_";


	/**
	 * lunaMediaImageData loops with <=, so sizes 0 through 8 are read, nine in all, matching the
	 * nine per-size names in the required list.
	 */
	public static final int RESOLUTIONS = 8;

	protected String institutionId = null;

	/**
	 * -1 marks an id that is not yet known; prepareSerialization also stores -1 when its part of
	 * the composite id is not a number.
	 */
	protected long uniqueCollectionId = -1;

	protected long collectionId = -1;

	protected long userId;

	protected String vcId = "NA";

	protected long objectId = -1;

	protected String mediaTypeString = null;

	protected boolean fullTextIndexed = false;

	/**
	 * Every new record starts with source library_manager and column family LunaMedia; clone then
	 * overwrites source with the original's value.
	 */
	public PublisherMedia() {
		this.source = SOURCE_LIBRARY_MANAGER;
		this.columnFamilyName = "LunaMedia";
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String id) {
		this.institutionId = id;
	}

	public long getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(long id) {
		this.uniqueCollectionId = id;
	}

	public long getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(long id) {
		this.collectionId = id;
	}

	public String getVcId() {
		return vcId;
	}

	public void setVcId(String s) {
		this.vcId = s;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long oid) {
		this.objectId = oid;
	}

	public String getMediaCollectionId() {
		String id = null;
		// Returns only the first value stored under mediaCollectionId, or null when the key is
		// absent.
		List<String> valueList = fieldLinkedHashMap.get(MEDIA_COLLECTION_ID);
		if (valueList != null) {
			id = valueList.get(0);
		}
		return id;
	}

	public void setMediaCollectionId(String mcid) {
		// Removing the key first keeps the new value from being added beside older ones.
		fieldLinkedHashMap.remove(MEDIA_COLLECTION_ID);
		addField(MEDIA_COLLECTION_ID, mcid);
	}

	public long getMediaId() {
		long mediaId = -1;
		String id = null;
		// Prefers the mediaId field; without it, the method falls back to the composite id field
		// when that contains "~". A value that does not parse, including no value at all, prints a
		// stack trace and yields -1.
		List<String> valueList = fieldLinkedHashMap.get(MEDIA_ID);
		if (valueList != null) {
			id = valueList.get(0);
		} else {
			if (fieldLinkedHashMap.containsKey("id")) {
				valueList = fieldLinkedHashMap.get("id");
				if (valueList != null && valueList.get(0).contains("~")) {
					id = String.valueOf(InsightCoreUtils
							.getMediaIdFromLunaMediaId(valueList.get(0)));
				}
			}

		}
		try {
			mediaId = Long.parseLong(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaId;
	}

	public void setMediaId(long mid) {
		fieldLinkedHashMap.remove(MEDIA_ID);
		addField(MEDIA_ID, Long.toString(mid));
	}

	/**
	 * Walks fieldName0, fieldName1 and so on and returns the value at the last index reached; with
	 * urlSize0 to urlSize2 set and urlSize3 absent, "urlSize" returns the value of urlSize2.
	 */
	public String getFieldValueWithLastIndex(String fieldName) {
		String result = null;
		if (fieldName != null) {
			String temp = null;
			int i = 0;
			while (true) {
				temp = getFieldValue(fieldName + i);
				// Index 0 never ends the walk, so a missing fieldName0 is passed over; the first
				// missing name after index 0 stops it, and a null fieldName returns null.
				if (i == 0 || temp != null) {
					result = temp;
					i++;
				} else {
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc) {

		Set<String> fieldNameSet = fieldLinkedHashMap.keySet();
		for (String fieldName : fieldNameSet) {
			logger.debug("prepareSolrInputDocument(..): fieldName = "
					+ fieldName);
			List<String> fieldValueList = fieldLinkedHashMap.get(fieldName);
			// Null and empty values are not written; a field with several values adds each one as
			// a separate value of that field.
			for (String fieldValue : fieldValueList) {
				if (fieldValue != null && fieldValue.length() > 0) {
					sDoc.addField(fieldName, fieldValue);
				}
			}
		}

		// Each part appends its own fields to the same document, so one SolrInputDocument carries
		// the record together with its parts.
		if (partList.size() > 0) {
			for (SolrObject part : partList) {
				part.prepareSolrInputDocument(sDoc);
			}
		}

		return sDoc;
	}

	public static boolean isSerializableFields(String name) {

		boolean isSerializable = false;

		// Any name ending in _sortable is rejected, as is simpleSearchField in any letter case; a
		// null name also returns false.
		if (name != null) {
			if ((name.startsWith("_luna_") && name.endsWith("_sortable"))
					|| name.endsWith("_sortable")) {
				isSerializable = false;
			} else if (name.equalsIgnoreCase("simpleSearchField")) {
				isSerializable = false;
			} else {
				isSerializable = true;
			}
		}

		return isSerializable;
	}

	public boolean getFullTextIndexed() {
		return fullTextIndexed;
	}

	public void setFullTextIndexed(boolean b) {
		this.fullTextIndexed = b;
	}

	/**
	 * Returns a URL only for a "BOOK", or for a "MISC" whose largest URL ends in ".pdf". Otherwise
	 * it returns null.
	 */
	public String fullTextUrl() {
		// The URL is whatever lunaMediaImageData lists last, so a record with no id or no usable
		// urlSize entry gets null.
		String url = mediaUrlOfTheLargestSize();

		logger.debug("prepareSolrInputDocument(): "
				+ getFieldValue("mediaType"));
		if (url != null
				&& ("BOOK".equals(getFieldValue("mediaType")) || ("MISC"
						.equals(getFieldValue("mediaType")) && url
						.endsWith(".pdf")))) {
			return url;
		}

		return null;
	}

	public Vector<ImageFile> lunaMediaImageData() {

		Vector<ImageFile> imageFiles = new Vector<ImageFile>();

		// Without an id the returned list is empty.
		if (this.id() == null) {
			return imageFiles;
		}

		int width = 0;
		int height = 0;
		int resolution = 0;
		String url = "";
		int format = 0;
		int mediaType = 0;
		try {
			String typeStr = getFieldValue("mediaType");
			logger.debug("getLunaMediaImageDataFromSolr(): mediaType = "
					+ typeStr);
			// If the type lookup throws, mediaType stays 0 for every entry.
			mediaType = ImageFile.getMediaTypeToInt(typeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i <= RESOLUTIONS; i++) {
			url = getFieldValue("urlSize" + i);
			logger.debug("getLunaMediaImageDataFromSolr(): urlSize" + i + " = "
					+ url);
			// Only sizes that have a urlSize value yield an entry, and entries are added in index
			// order.
			if (url != null) {
				String s = null;
				try {
					s = getFieldValue("_luna_resolutionSize_" + i);
					logger.debug("getLunaMediaImageDataFromSolr(): resolution = "
							+ s);
					resolution = (int) NumberUtils.toDouble(s);
				} catch (Exception e) {
					logger.error("getLunaMediaImageDataFromSolr(): id = " + id()
							+ ", resolution = " + s);
					e.printStackTrace();
					continue;
				}
				try {
					s = getFieldValue("_luna_media_format_" + i);
					logger.debug("getLunaMediaImageDataFromSolr(): format = "
							+ s);
					if (s != null) {
						// Unlike the other values, format is parsed strictly: a string such as
						// "3.0" throws, and the catch skips this size entirely.
						format = Integer.parseInt(s);
					}
				} catch (Exception e) {
					logger.error("getLunaMediaImageDataFromSolr(): id = " + id()
							+ ", format = " + s);
					e.printStackTrace();
					continue;
				}
				try {
					s = getFieldValue("_luna_media_width_" + i);
					logger.debug("getLunaMediaImageDataFromSolr(): width = " + s);
					width = (int) NumberUtils.toDouble(s);
				} catch (Exception e) {
					logger.error("getLunaMediaImageDataFromSolr(): id = " + id()
							+ ", width = " + s);
					e.printStackTrace();
					continue;
				}
				try {
					s = getFieldValue("_luna_media_height_" + i);
					logger.debug("getLunaMediaImageDataFromSolr(): height = "
							+ s);
					height = (int) NumberUtils.toDouble(s);
				} catch (Exception e) {
					logger.error("getLunaMediaImageDataFromSolr(): id = " + id()
							+ ", height = " + s);
					e.printStackTrace();
					continue;
				}

				Dimension imageSize = new Dimension(width, height);
				ImageFile iFile = new ImageFile(imageSize, resolution, url,
						format, mediaType);
				imageFiles.add(iFile);
			}
		}

		return imageFiles;
	}
	
	public boolean fieldValueExists(String fieldName, String value) {
		List<String> values = fieldValueList(fieldName);
		// A null or empty value list gives false; otherwise the match uses equals, so letter case
		// counts.
		if (CollectionUtils.isEmpty(values)) {
			return false;
		}

		return values.contains(value);
	}

	protected String mediaUrlOfTheLargestSize() {
		String url = null;

		// The last entry is the highest-numbered size that had a URL and parsed fully; with no
		// entries, null is returned.
		Vector<ImageFile> iFiles = lunaMediaImageData();
		if (iFiles.size() > 0) {
			// pick up the image URL at the last element
			ImageFile f = iFiles.get(iFiles.size() - 1);
			url = f.getUrl();
		}
		return url;
	}

	@Override
	public PublisherMedia clone() throws CloneNotSupportedException {
		// Builds a fresh instance and runs the inherited clone and prepareObject steps on it, then
		// the setters below copy values held in plain fields rather than in the field map.
		PublisherMedia pm = new PublisherMedia();
		clone(pm);
		pm = prepareObject(pm);
		pm.setCollectionId(this.collectionId);
		pm.setCommit(this.commit);
		pm.setFullTextIndexed(this.fullTextIndexed);
		pm.setIndexInitiated(this.indexInitiated);
		pm.setInstitutionId(this.institutionId);
		pm.setObjectId(this.objectId);
		pm.setSource(this.source);
		pm.setStatus(this.status);
		pm.setUniqueCollectionId(this.uniqueCollectionId);
		pm.setUserId(this.userId);
		pm.setVcId(this.vcId);
		
		return pm;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public String getLastEditedTime() {
		String date = null;
		// Returns the first stored _processedDateMilli value as held, or null when the field is
		// absent.
		List<String>valueList = fieldLinkedHashMap.get(PublisherMedia.LAST_EDITED_TIME);
		if (valueList != null) {
			date = String.valueOf(valueList.get(0));
		}

		return date;
	}
}

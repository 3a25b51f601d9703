/*
 * Describes one institution's collection. Its three fixed id parts are joined into the key through
 * LunaCollectionId. getW4MediaFields picks from a settable list of media fields the ones that have
 * a W4 type.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;

import java.util.ArrayList;
import java.util.List;

/**
 * A media collection of an institution and the fields of its media.
 */
public class MediaCollection {

  private final String institutionId;

  private final String collectionId;

  private final int uniqueCollectionId;

  /**
   * Null until set; getMediaFields then returns null, while getW4MediaFields returns an empty
   * list.
   */
  private List<MediaField> mediaFields;

  public MediaCollection(String institutionId, String collectionId, int uniqueCollectionId) {
    this.institutionId = institutionId;
    this.collectionId = collectionId;
    this.uniqueCollectionId = uniqueCollectionId;
  }

  /** The key of the collection: institution~collection~uniqueCollection. */
  public String getId() {
    // A new LunaCollectionId is built on each call, e.g. (EXAMPLE, "1", 1) gives EXAMPLE~1~1.
    return new LunaCollectionId(institutionId, collectionId, uniqueCollectionId).toString();
  }

  public String getInstitutionId() {
    return institutionId;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public int getUniqueCollectionId() {
    return uniqueCollectionId;
  }

  public List<MediaField> getMediaFields() {
    return mediaFields;
  }

  public void setMediaFields(List<MediaField> mediaFields) {
    this.mediaFields = mediaFields;
  }

  /** The fields that have a W4 type. */
  public List<MediaField> getW4MediaFields() {
    // A new list on each call that keeps the fields' order, so changing it leaves mediaFields as
    // it was.
    List<MediaField> w4Fields = new ArrayList<MediaField>();
    if (mediaFields != null) {
      for (MediaField mf : mediaFields) {
        if (mf.getW4Type() != null) {
          w4Fields.add(mf);
        }
      }
    }
    return w4Fields;
  }
}

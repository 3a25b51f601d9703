/*
 * Carries a collection id and a manifest uri into JdbcResourceDiscoveryDao.saveMapping, and
 * carries the ids it assigned back out. The pair is fixed at construction.
 */
package com.selmevia.insight.core.domain;

/**
 * The object id and media id given to a manifest uri in a collection.
 */
public class ManifestIdMap {

  private final String collectionId;

  private final String manifestUri;

  /**
   * -1 means no id has been assigned yet; saveMapping sets both ids to the same generated key.
   */
  private long objectId = -1;

  private long mediaId = -1;

  public ManifestIdMap(String collectionId, String manifestUri) {
    this.collectionId = collectionId;
    this.manifestUri = manifestUri;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public String getManifestUri() {
    return manifestUri;
  }

  public long getObjectId() {
    return objectId;
  }

  public void setObjectId(long objectId) {
    this.objectId = objectId;
  }

  public long getMediaId() {
    return mediaId;
  }

  public void setMediaId(long mediaId) {
    this.mediaId = mediaId;
  }
}

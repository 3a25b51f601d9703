/*
 * Immutable value that only formats its three parts as one key; MediaCollection.getId uses it,
 * e.g. EXAMPLE, 1 and 1 give EXAMPLE~1~1.
 */
package com.selmevia.inscribe.domain;

/**
 * The id of a collection, written institution~collection~uniqueCollection.
 */
public class LunaCollectionId {

  private final String institutionId;

  private final String collectionId;

  private final int uniqueCollectionId;

  public LunaCollectionId(String institutionId, String collectionId, int uniqueCollectionId) {
    this.institutionId = institutionId;
    this.collectionId = collectionId;
    this.uniqueCollectionId = uniqueCollectionId;
  }

  @Override
  public String toString() {
    return institutionId + "~" + collectionId + "~" + uniqueCollectionId;
  }
}

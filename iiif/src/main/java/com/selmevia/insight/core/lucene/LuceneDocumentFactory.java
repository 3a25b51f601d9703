package com.selmevia.insight.core.lucene;

/**
 * Names of the index attributes that media documents carry.
 */
public class LuceneDocumentFactory {

  /**
   * Each constant carries the attribute name written into media documents.
   */
  public enum LuceneAttribute {
    referenceMediaId("referenceMediaId");

    private final String attributeName;

    LuceneAttribute(String attributeName) {
      this.attributeName = attributeName;
    }

    public String getAttributeName() {
      return attributeName;
    }
  }
}

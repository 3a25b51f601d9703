/*
 * Describes one field of a collection's media. The id, type, name, display name and display order
 * are fixed at construction. The owning collection's parts, the sort and search flags, the title,
 * summary and preview roles with their sort positions, and the W4 type are set afterwards.
 * toString writes all of them on one line and adds each flag or role only when it is set.
 */
package com.selmevia.insight.core.domain;

/**
 * A field of a collection's media, with its W4 role and its place in titles, summaries and
 * previews.
 */
public class MediaField {

  public enum W4Type {
    WHO, WHAT, WHEN, WHERE
  }

  private final int fieldId;

  private final int fieldType;

  private final String fieldName;

  private final String displayName;

  private final int displayOrder;

  private String institutionId;

  /**
   * An Integer, so it can stay null; toString then prints null between the tildes, as it does for
   * an unset institutionId.
   */
  private Integer collectionId;

  /**
   * 0 until set.
   */
  private int uniqueCollectionId;

  private boolean sortable;

  private boolean searchable;

  private boolean displayTitleField;

  private boolean summaryDescriptionField;

  /**
   * Position among the summary fields; toString prints it only when summaryDescriptionField is
   * true.
   */
  private int summaryDescriptionFieldSort;

  private boolean previewField;

  /**
   * Position among the preview fields; toString prints it only when previewField is true.
   */
  private int previewFieldSort;

  /**
   * A non-null value is what MediaCollection.getW4MediaFields treats as a W4 field; setW4Type
   * stores any string as given.
   */
  private String w4Type;

  public MediaField(int fieldId, int fieldType, String fieldName, String displayName,
      int displayOrder) {
    this.fieldId = fieldId;
    this.fieldType = fieldType;
    this.fieldName = fieldName;
    this.displayName = displayName;
    this.displayOrder = displayOrder;
  }

  public int getFieldId() {
    return fieldId;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getDisplayOrder() {
    return displayOrder;
  }

  public void setInstitutionId(String institutionId) {
    this.institutionId = institutionId;
  }

  public void setCollectionId(Integer collectionId) {
    this.collectionId = collectionId;
  }

  public void setUniqueCollectionId(int uniqueCollectionId) {
    this.uniqueCollectionId = uniqueCollectionId;
  }

  public void setSortable(boolean sortable) {
    this.sortable = sortable;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public boolean isDisplayTitleField() {
    return displayTitleField;
  }

  public void setDisplayTitleField(boolean displayTitleField) {
    this.displayTitleField = displayTitleField;
  }

  public boolean isSummaryDescriptionField() {
    return summaryDescriptionField;
  }

  public void setSummaryDescriptionField(boolean summaryDescriptionField) {
    this.summaryDescriptionField = summaryDescriptionField;
  }

  public int getSummaryDescriptionFieldSort() {
    return summaryDescriptionFieldSort;
  }

  public void setSummaryDescriptionFieldSort(int summaryDescriptionFieldSort) {
    this.summaryDescriptionFieldSort = summaryDescriptionFieldSort;
  }

  public boolean isPreviewField() {
    return previewField;
  }

  public void setPreviewField(boolean previewField) {
    this.previewField = previewField;
  }

  public int getPreviewFieldSort() {
    return previewFieldSort;
  }

  public void setPreviewFieldSort(int previewFieldSort) {
    this.previewFieldSort = previewFieldSort;
  }

  /** The W4 type as the name of a W4Type, or null. */
  public String getW4Type() {
    return w4Type;
  }

  public void setW4Type(String w4Type) {
    this.w4Type = w4Type;
  }

  @Override
  public String toString() {
    // Field 3 named dc_title, shown as Title, order 1, type 2, in INST~1~2, searchable and a title
    // prints MediaField[3 dc_title "Title" order 1 type 2 in INST~1~2 searchable title]; flags
    // follow in the order sortable, searchable, title, W4 type, summary, preview.
    return "MediaField[" + fieldId + " " + fieldName + " \"" + displayName + "\" order "
        + displayOrder + " type " + fieldType + " in " + institutionId + "~" + collectionId + "~"
        + uniqueCollectionId + (sortable ? " sortable" : "") + (searchable ? " searchable" : "")
        + (displayTitleField ? " title" : "") + (w4Type != null ? " " + w4Type : "")
        + (summaryDescriptionField ? " summary " + summaryDescriptionFieldSort : "")
        + (previewField ? " preview " + previewFieldSort : "") + "]";
  }
}

package com.selmevia.orion.editor.domain;

/**
 * A field of a template: its name, display name, type, and whether it is searched and shown in
 * the viewer.
 */
public class Field {

  private final String name;

  private final String display;

  /**
   * ManifestMapper adds an "_i" copy for INTEGER fields and a normalised date for DATE fields.
   */
  private final Template.fieldType fieldType;

  private boolean isLUNASearchable;

  private boolean isLUNAViewerEnabled;

  public Field(String name, String display, Template.fieldType fieldType) {
    this.name = name;
    this.display = display;
    this.fieldType = fieldType;
  }

  public String getName() {
    return name;
  }

  public String getDisplay() {
    return display;
  }

  public Template.fieldType getFieldType() {
    return fieldType;
  }

  /**
   * In ManifestMapper, searchable values go into the simple search field and viewer-enabled fields
   * get a "_luna_display_" entry.
   */
  public boolean isIsLUNASearchable() {
    return isLUNASearchable;
  }

  public void setIsLUNASearchable(boolean isLUNASearchable) {
    this.isLUNASearchable = isLUNASearchable;
  }

  public boolean isIsLUNAViewerEnabled() {
    return isLUNAViewerEnabled;
  }

  public void setIsLUNAViewerEnabled(boolean isLUNAViewerEnabled) {
    this.isLUNAViewerEnabled = isLUNAViewerEnabled;
  }
}

package com.selmevia.orion.editor.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record schema: its template, its default date field, the fields of each W4 role ("who",
 * "what", "when", "where") and the related item fields.
 */
public class Schema {

  private final Template template;

  /**
   * Has to be a template field name. ManifestMapper copies that field's normalised date into the
   * default date field.
   */
  private String defaultDateField;

  /**
   * ManifestMapper looks these up by "who", "what", "when" and "where". A role that was never set
   * returns null.
   */
  private final Map<String, List<String>> w4Fields = new HashMap<String, List<String>>();

  /**
   * Null when unset, and ManifestMapper then adds no related item fields.
   */
  private List<String> relatedItemFields;

  public Schema(Template template) {
    this.template = template;
  }

  public Template getTemplate() {
    return template;
  }

  public String getDefaultDateField() {
    return defaultDateField;
  }

  public void setDefaultDateField(String defaultDateField) {
    this.defaultDateField = defaultDateField;
  }

  public List<String> getW4Fields(String w4) {
    return w4Fields.get(w4);
  }

  public void setW4Fields(String w4, List<String> fieldNames) {
    w4Fields.put(w4, fieldNames);
  }

  public List<String> getRelatedItemFields() {
    return relatedItemFields;
  }

  public void setRelatedItemFields(List<String> relatedItemFields) {
    this.relatedItemFields = relatedItemFields;
  }
}

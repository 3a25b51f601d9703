package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a record, in order, its title field and its entities.
 */
public class Template {

  public enum fieldType {
    TEXT, INTEGER, DATE
  }

  /**
   * Insertion order is kept, so date fields and the display map follow the order fields were
   * added. Adding a field with an existing name replaces it but keeps its original position.
   */
  private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

  private final Map<String, List<String>> entities = new LinkedHashMap<String, List<String>>();

  private String titleFieldName;

  /** Turns a label into a field name: each character other than a letter, a digit or '_' becomes '_'. */
  public static String cleanName(String label) {
    // Example: "Date (created)" becomes "Date__created_". Letters are judged by
    // Character.isLetterOrDigit, so accented letters are kept. A null label throws.
    StringBuilder name = new StringBuilder(label.length());
    for (char c : label.toCharArray()) {
      name.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    return name.toString();
  }

  public void addField(Field field) {
    fields.put(field.getName(), field);
  }

  public Field getField(String name) {
    return fields.get(name);
  }

  /** The names of the DATE fields. */
  public List<String> getDateFields() {
    List<String> dateFields = new ArrayList<String>();
    for (Field f : fields.values()) {
      if (f.getFieldType() == fieldType.DATE) {
        dateFields.add(f.getName());
      }
    }
    return dateFields;
  }

  /** Field name to display name. */
  public Map<String, String> getFieldDisplayMap() {
    // Display names need not be unique here, and ManifestMapper inverts this map.
    Map<String, String> displayMap = new LinkedHashMap<String, String>();
    for (Field f : fields.values()) {
      displayMap.put(f.getName(), f.getDisplay());
    }
    return displayMap;
  }

  public String getTitleFieldName() {
    return titleFieldName;
  }

  public void setTitleFieldName(String titleFieldName) {
    this.titleFieldName = titleFieldName;
  }

  public void addEntity(String parentEntityName, String entityName) {
    // Children keep the order they were added in. Adding the same child twice lists it twice.
    entities.computeIfAbsent(parentEntityName, k -> new ArrayList<String>()).add(entityName);
  }

  /** The names of the entities under the named entity, in template order. */
  public List<String> listEntities(String entityName) {
    // Returns a copy. An unknown entity gives an empty list, never null.
    return new ArrayList<String>(entities.getOrDefault(entityName, new ArrayList<String>()));
  }
}

package com.selmevia.insight.core.utils;

import org.apache.commons.lang.StringUtils;

/**
 * Matches a value against lists of terms, ignoring case; a null value matches nothing.
 */
public class ParsingUtils {

  /** True when the value equals one of the terms. */
  public static boolean equalsIgnoreCase(String value, String[] terms) {
    if (value == null) {
      return false;
    }
    for (String term : terms) {
      // A null term never equals a non-null value, so null entries in the list are passed over.
      if (value.equalsIgnoreCase(term)) {
        return true;
      }
    }
    return false;
  }

  /** True when the value contains one of the terms, each trimmed. */
  public static boolean containsIgnoreCaseTrim(String value, String[] terms) {
    if (value == null) {
      return false;
    }
    for (String term : terms) {
      // Null terms are skipped. A blank term trims to "", which every value contains, so one blank
      // term matches any non-null value.
      if (term != null && StringUtils.containsIgnoreCase(value, term.trim())) {
        return true;
      }
    }
    return false;
  }
}

package com.galvitor.ojai.store.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ojai.FieldPath;

/**
 * A helper class for FieldPath manipulations
 * 
 */
public class FieldPathHelper {
  // Regex pattern used for detecting and replacing double quotes for tick (`)
  private static final Pattern fieldQuotes = Pattern.compile("((\\A)|([^\\\\]))\"");

  /**
   * Write the specified fieldPath to buffer with enclosing "`" ticks as;
   * <pre>
   * {@code [alias.]`[field-path]` }
   * </pre>
   *
   * @param sb        buffer for fieldPath
   * @param tableAlias table alias to prefix fieldpath with
   * @param fieldPath to be serialized to buffer
   */
  public static void emitQuotedFieldPath(StringBuilder sb, String tableAlias, FieldPath fieldPath) {
    // The whole path string goes inside one pair of ticks, not one pair per segment.
    emitQuotedFieldPath(sb, tableAlias, fieldPath.asPathString());
  }

  /**
   * Write the specified field path to buffer with enclosing "`" ticks as;
   * <pre>
   * {@code [alias.]`[field-path]` }
   * </pre>
   *
   * @param sb        buffer for fieldPath
   * @param tableAlias table alias to prefix fieldpath with
   * @param fieldPathStr to be serialized to buffer
   */
  public static void emitQuotedFieldPath(StringBuilder sb, String tableAlias, String fieldPathStr) {
    // A null alias writes the path with no prefix or dot.
    if (tableAlias != null) {
      sb.append(tableAlias);
      sb.append('.');
    }
    sb.append('`').append(fieldPathStr).append('`');
  }

  /**
   * Serializes fieldPath to buffer, optionally prefixed with the table alias,
   * where segments quoted with unescaped double quotes are enclosed in
   * backticks "`" instead.
   *
   * <pre>
   * {@code [alias.][field-path] }
   * </pre>
   *
   * @param sb target string builder buffer
   * @param tableAlias table alias to prefix fieldpath with
   * @param fieldPath field path to be serialized to buffer
   */
  public static void emitFieldPath(StringBuilder sb, String tableAlias, FieldPath fieldPath) {
    if (tableAlias != null) {
      sb.append(tableAlias);
      sb.append('.');
    }

    // The quoted path string encloses segments in double quotes;
    // only double quotes not escaped by a backslash are replaced with ticks
    final Matcher matcher = fieldQuotes.matcher(fieldPath.asPathString(true));
    // Group 3 is the character kept before the quote; at the start of input it did not match and
    // adds nothing. For example "a"."b" becomes `a`.`b`, while \" is left as it is.
    sb.append(matcher.replaceAll("$3`"));
  }
}

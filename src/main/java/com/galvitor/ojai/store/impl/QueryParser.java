package com.galvitor.ojai.store.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.db.impl.MapRDBImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ojai.store.Query;
import org.ojai.store.SortOrder;

/**
 * Parses the JSON form of a query into a built OjaiQuery. It reads everything that
 * OjaiQuery.asJsonString writes:
 * <pre>
 * {"$where": {condition}, "$select": ["a", "b.c"] or "a", "$orderby": "a" or {"a": "DESC"} or
 *  [{"a": "ASC"}, "b"], "$offset": n, "$limit": n, "$timeout": ms, "$options": {document}}
 * </pre>
 * Options given to withOption are set on every query the parser returns.
 */
public class QueryParser {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, Object> options = new LinkedHashMap<String, Object>();

  public QueryParser() {
  }

  public QueryParser withOption(String optionName, Object value) {
    options.put(optionName, value);
    return this;
  }

  public Query parseQuery(String jsonQuery) {
    JsonNode root;
    try {
      root = MAPPER.readTree(jsonQuery);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid JSON query: " + jsonQuery, e);
    }
    // Valid JSON that is not an object, such as an array or a number, is refused.
    if (root == null || !root.isObject()) {
      throw new IllegalArgumentException("A JSON query must be an object: " + jsonQuery);
    }

    OjaiQuery query = new OjaiQuery();
    Iterator<Map.Entry<String, JsonNode>> entries = root.fields();
    while (entries.hasNext()) {
      Map.Entry<String, JsonNode> entry = entries.next();
      JsonNode node = entry.getValue();
      switch (entry.getKey()) {
      case "$where":
        // The condition goes back to text for OjaiQuery.where to parse.
        query.where(node.toString());
        break;
      case "$select":
        if (node.isArray()) {
          String[] fields = new String[node.size()];
          for (int i = 0; i < fields.length; i++) {
            // Non-string elements are taken by their text form, so 5 selects the field "5".
            fields[i] = node.get(i).asText();
          }
          query.select(fields);
        } else {
          query.select(node.asText());
        }
        break;
      case "$orderby":
        // Entries add their keys in array order: [{"a": "DESC"}, "b"] sorts by a descending, then
        // b ascending.
        if (node.isArray()) {
          for (JsonNode sortNode : node) {
            addSortKeys(query, sortNode);
          }
        } else {
          addSortKeys(query, node);
        }
        break;
      case "$offset":
        query.offset(node.asLong());
        break;
      case "$limit":
        query.limit(node.asLong());
        break;
      case "$timeout":
        query.setTimeout(node.asLong());
        break;
      case "$options":
        query.setOptions(MapRDBImpl.newDocument(node.toString()));
        break;
      default:
        throw new IllegalArgumentException("Unknown query key '" + entry.getKey() + "' in " + jsonQuery);
      }
    }
    // Parser options are set after every JSON key is read, whatever order the keys came in.
    for (Map.Entry<String, Object> option : options.entrySet()) {
      query.setOption(option.getKey(), option.getValue());
    }
    return query.build();
  }

  /**
   * A field name sorts ascending; {"field": "ASC" | "DESC", ...} gives each field its order.
   */
  private static void addSortKeys(OjaiQuery query, JsonNode sortNode) {
    if (sortNode.isObject()) {
      Iterator<Map.Entry<String, JsonNode>> keys = sortNode.fields();
      while (keys.hasNext()) {
        Map.Entry<String, JsonNode> key = keys.next();
        // Case does not matter, so "desc" works; any word other than ASC or DESC makes valueOf
        // throw IllegalArgumentException.
        query.orderBy(key.getKey(), SortOrder.valueOf(key.getValue().asText().toUpperCase()));
      }
    } else {
      query.orderBy(sortNode.asText());
    }
  }
}

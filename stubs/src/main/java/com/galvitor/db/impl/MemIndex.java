// Stand-in for the database's secondary index: the in-memory rows of one index of a MemTable,
// kept up to date by every write of the table.
package com.galvitor.db.impl;

import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * An index row is made for every row of the table, and for every element of an array that an
 * indexed field goes through ("a[].b"); indexed fields under the same array take their values
 * from the same element, fields under different arrays are combined every way. Its key is the
 * hash partition (hashed indexes only, 2 bytes), the indexed values in their order
 * (IndexRowKeyEncoder, a missing value last) and the table's row key. The row holds _id, the
 * indexed fields at their paths (an element as a one-element array, so that conditions on "a[]"
 * match it), the included fields, and its own key as the hidden field ROW_KEY_FIELD, through
 * which tablet ranges select rows.
 */
final class MemIndex {

  /** The hidden field of an index row that holds the hex form of its key. */
  static final String ROW_KEY_FIELD = "$$row_key";

  final IndexDescImpl desc;
  final ConcurrentSkipListMap<String, MemTable.Row> rows = new ConcurrentSkipListMap<>();

  /** The paths of the indexed fields, as a tree of their segments. */
  private final PathTree indexedTree = new PathTree();
  /** The paths of the included fields. */
  private final PathTree includedTree = new PathTree();

  MemIndex(IndexDescImpl desc) {
    this.desc = desc;
    List<IndexFieldDesc> indexed = desc.getIndexedFields();
    for (int i = 0; i < indexed.size(); i++) {
      indexedTree.add(indexed.get(i).getFieldPath().getRootSegment(), i);
    }
    for (IndexFieldDesc included : desc.getIncludedFields()) {
      includedTree.add(included.getFieldPath().getRootSegment(), -1);
    }
  }

  int partitions() {
    return desc.isHashed() ? Math.max(1, desc.getNumHashPartitions()) : 1;
  }

  void add(MemTable.Row tableRow) {
    for (MemTable.Row row : indexRows(tableRow)) {
      rows.put(row.key, row);
    }
  }

  void remove(MemTable.Row tableRow) {
    for (MemTable.Row row : indexRows(tableRow)) {
      rows.remove(row.key);
    }
  }

  /** The hex form of the key prefix of a hash partition. */
  static String partitionPrefix(int partition) {
    return IndexRowKeyEncoder.toHex(new byte[] {(byte) (partition >> 8), (byte) partition});
  }

  @SuppressWarnings("unchecked")
  private List<MemTable.Row> indexRows(MemTable.Row tableRow) {
    Map<String, Object> fields = tableRow.doc.asMap();
    ByteBuffer idKey = IdCodec.encode(tableRow.doc.getId());
    byte[] idBytes = new byte[idKey.remaining()];
    idKey.duplicate().get(idBytes);
    String prefix = "";
    if (desc.isHashed()) {
      prefix = partitionPrefix(Math.floorMod(Arrays.hashCode(idBytes), partitions()));
    }

    // The included fields are held whole: all their elements, in every index row.
    Choice included = NOTHING;
    for (Choice choice : includedTree.resolve(fields)) {
      included = PathTree.combine(included, choice);
    }

    List<MemTable.Row> result = new ArrayList<>();
    List<IndexFieldDesc> indexed = desc.getIndexedFields();
    for (Choice choice : indexedTree.resolve(fields)) {
      ByteArrayOutputStream key = new ByteArrayOutputStream();
      for (int i = 0; i < indexed.size(); i++) {
        boolean descending = indexed.get(i).getSortOrder() == IndexFieldDesc.Order.Desc;
        byte[] value = IndexRowKeyEncoder.encode(choice.leaves.get(i), descending);
        key.write(value, 0, value.length);
      }
      key.write(idBytes, 0, idBytes.length);
      String rowKey = prefix + IndexRowKeyEncoder.toHex(key.toByteArray());

      Map<String, Object> content = new LinkedHashMap<>();
      content.put(DocumentConstants.ID_KEY, fields.get(DocumentConstants.ID_KEY));
      Choice held = PathTree.combine(choice, included);
      if (held.present) {
        content = (Map<String, Object>) merge(content, held.value);
      }
      Document doc = Json.newDocument(content);
      // The size is that of the fields the index holds for the reader.
      long size = doc.asJsonString().length();
      doc.set(ROW_KEY_FIELD, rowKey);
      result.add(new MemTable.Row(rowKey, doc, size));
    }
    return result;
  }

  /**
   * One way the paths of a tree resolve in a value: the value of each field (by its position in
   * the index; none when missing), and the value cut down to those fields (not present when none
   * of them is there).
   */
  private static final class Choice {
    final Map<Integer, Value> leaves;
    final boolean present;
    final Object value;

    Choice(Map<Integer, Value> leaves, boolean present, Object value) {
      this.leaves = leaves;
      this.present = present;
      this.value = value;
    }
  }

  private static final Choice NOTHING =
      new Choice(Collections.<Integer, Value>emptyMap(), false, null);

  /** The segments of some field paths, merged where the paths share a beginning. */
  private static final class PathTree {
    /** Positions of the fields that end here (-1 for an included field). */
    final List<Integer> fields = new ArrayList<>();
    final Map<String, PathTree> names = new LinkedHashMap<>();
    /** Array segments by index, -1 for "[]". */
    final Map<Integer, PathTree> elements = new LinkedHashMap<>();

    void add(FieldSegment seg, int field) {
      if (seg == null) {
        fields.add(field);
        return;
      }
      PathTree child;
      if (seg.isNamed()) {
        child = names.computeIfAbsent(seg.getNameSegment().getName(), k -> new PathTree());
      } else {
        FieldSegment.IndexSegment index = seg.getIndexSegment();
        child = elements.computeIfAbsent(index.hasIndex() ? index.getIndex() : -1,
            k -> new PathTree());
      }
      child.add(seg.getChild(), field);
    }

    /**
     * The choices of the tree's paths inside the value (of a map, a list or a scalar): those of
     * different names combined every way, one set per element of an array.
     */
    List<Choice> resolve(Object value) {
      List<Choice> choices = Collections.singletonList(NOTHING);
      if (!fields.isEmpty()) {
        Map<Integer, Value> leaves = new HashMap<>();
        for (int field : fields) {
          leaves.put(field, JsonValueBuilder.initFromObject(value));
        }
        choices = Collections.singletonList(new Choice(leaves, true, value));
      }
      for (Map.Entry<String, PathTree> name : names.entrySet()) {
        List<Choice> sub = Collections.singletonList(NOTHING);
        if (value instanceof Map && ((Map<?, ?>) value).containsKey(name.getKey())) {
          sub = name.getValue().resolve(((Map<?, ?>) value).get(name.getKey()));
        }
        choices = combine(choices, wrap(sub, name.getKey()));
      }
      for (Map.Entry<Integer, PathTree> element : elements.entrySet()) {
        List<Choice> sub = new ArrayList<>();
        int index = element.getKey();
        // "[]" on a value that is not an array takes the value as its only element.
        List<?> list = value instanceof List ? (List<?>) value
            : index < 0 && value != null ? Collections.singletonList(value) : null;
        if (list != null) {
          Collection<?> chosen = index < 0 ? list
              : index < list.size() ? list.subList(index, index + 1) : Collections.emptyList();
          for (Object item : chosen) {
            for (Choice choice : element.getValue().resolve(item)) {
              if (choice.present) {
                sub.add(new Choice(choice.leaves, true, Collections.singletonList(choice.value)));
              }
            }
          }
        }
        choices = combine(choices, sub.isEmpty() ? Collections.singletonList(NOTHING) : sub);
      }
      return choices;
    }

    /** The choices with their value as the only field of a map. */
    private static List<Choice> wrap(List<Choice> choices, String name) {
      List<Choice> wrapped = new ArrayList<>();
      for (Choice choice : choices) {
        wrapped.add(!choice.present ? choice
            : new Choice(choice.leaves, true, Collections.singletonMap(name, choice.value)));
      }
      return wrapped;
    }

    /** Every pair of choices, each pair as one. */
    private static List<Choice> combine(List<Choice> first, List<Choice> second) {
      List<Choice> combined = new ArrayList<>();
      for (Choice a : first) {
        for (Choice b : second) {
          combined.add(combine(a, b));
        }
      }
      return combined;
    }

    static Choice combine(Choice a, Choice b) {
      Map<Integer, Value> leaves = new HashMap<>(a.leaves);
      leaves.putAll(b.leaves);
      Object value = !a.present ? b.value : !b.present ? a.value : merge(a.value, b.value);
      return new Choice(leaves, a.present || b.present, value);
    }
  }

  /**
   * Both values in one: the fields of two maps (merged where both have one), the elements of two
   * lists; else the second value. Neither is changed.
   */
  @SuppressWarnings("unchecked")
  private static Object merge(Object first, Object second) {
    if (first instanceof Map && second instanceof Map) {
      Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) first);
      for (Map.Entry<String, Object> field : ((Map<String, Object>) second).entrySet()) {
        String name = field.getKey();
        merged.put(name, merged.containsKey(name)
            ? merge(merged.get(name), field.getValue()) : field.getValue());
      }
      return merged;
    } else if (first instanceof List && second instanceof List) {
      List<Object> joined = new ArrayList<>((List<Object>) first);
      joined.addAll((List<Object>) second);
      return joined;
    }
    return second;
  }
}

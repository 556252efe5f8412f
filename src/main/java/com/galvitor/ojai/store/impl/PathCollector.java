/*
 * Records every field path seen while streaming documents through a DocumentReader, then reports
 * which recorded paths a projection list does not cover. collect keeps two stacks in step:
 * eventStack holds one entry per open map or array, and pathStack holds the names that form the
 * current path. A name goes onto pathStack only when its container has a field name and is not
 * directly inside an array. getExtraPaths checks each recorded path, and a variant with its parent
 * marked as an array, against the projected fields. pathsSeen grows across calls to collect, so
 * paths from several documents are merged.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.FieldPathStack;
import com.galvitor.utils.CommaSeparated;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;

public class PathCollector {
  /**
   * Filled by collect; being a set, a path met in many documents or array elements is kept once.
   */
  private final Set<String> pathsSeen;
  private final FieldPathStack pathStack;

  /**
   * One open container: its event type and the field name it pushed onto pathStack, or null when
   * it pushed nothing, which tells the matching end event whether to pop.
   */
  private static class PushEvent {
    public final EventType eventType;

    public final String fieldName;

    public PushEvent(final EventType eventType, final String fieldName) {
      this.eventType = eventType;
      this.fieldName = fieldName;
    }

    public String toString() {
      final CommaSeparated cs = new CommaSeparated("PushEvent(", ")");

      cs.append("eventType = " + this.eventType);

      if (this.fieldName != null) {
        cs.append("fieldName = " + this.fieldName);
      }

      cs.build();

      return cs.toString();
    }
  }

  private final Stack<PushEvent> eventStack = new Stack<PushEvent>();

  /**
   * Passed to pathStack.getPath in place of a field name for scalars that sit directly inside an
   * array.
   */
  private static final String ARRAY_MEMBER_NAME = "$";
  private static final String EMPTY_BRACKETS = "[]";
  private static final String EMPTY_STRING = "";
  private static final char DOT = '.';
  private static final String STAR = "*";

  public PathCollector() {
    this.pathsSeen = new HashSet<String>();
    this.pathStack = new FieldPathStack();
  }

  /**
   * True only when the innermost open container is an array; false at top level, where eventStack
   * is empty.
   */
  private boolean
  inArray() {
    if (this.eventStack.isEmpty()) {
      return false;
    }

    return this.eventStack.peek().eventType == EventType.START_ARRAY;
  }

  public void
  collect(final DocumentReader docReader) {
    EventType eventType;
    String fieldName;
    String name;
    PushEvent pushEvent;

    while ((eventType = docReader.next()) != null) {
      switch (eventType) {
      case START_MAP:
      case START_ARRAY:
        // Containers directly inside an array have no field name of their own, so they record no
        // path and push nothing.
        if (inArray()) {
          fieldName = null;
        } else {
          fieldName = docReader.getFieldName();

          if (fieldName != null) {
            name = this.pathStack.getPath(fieldName);
            this.pathsSeen.add(name);

            // Arrays push their name with "[]" appended, so field "a" holding an array pushes
            // "a[]" and paths below it carry the marker.
            this.pathStack.push(fieldName
                + ((EventType.START_ARRAY == eventType) ? EMPTY_BRACKETS
                    : EMPTY_STRING));
          }
        }

        pushEvent = new PushEvent(eventType, fieldName);
        this.eventStack.push(pushEvent);
        break;

      case END_ARRAY:
      case END_MAP:
        // Pop pathStack only if the matching start pushed onto it; peek expects every end event to
        // follow its start.
        if (this.eventStack.peek().fieldName != null) {
          this.pathStack.pop();
        }

        this.eventStack.pop();
        break;

      default: // scalar type
        fieldName = inArray() ? ARRAY_MEMBER_NAME : docReader.getFieldName();

        name = this.pathStack.getPath(fieldName);
        this.pathsSeen.add(name);
        break;
      }
    }
  }

  /**
   * Rewrites a path so its last named segment sits under an array: "a.b" gives two segments with
   * last name b, and becomes "a" + "[]." + "b" = "a[].b". A one-segment path, or one whose last
   * segment is an array, just gets "[]" appended, so "a" gives "a[]". The substring drops the name
   * and the dot before it.
   */
  private String
  getSingletonArrayPath(final String seenPath) {
    final FieldPath fieldPath = FieldPath.parseFrom(seenPath);
    FieldSegment lastNameSegment = null;
    int nSegments = 0;

    for (FieldSegment fieldSegment : fieldPath) {
      nSegments++;

      if (fieldSegment.isArray()) {
        lastNameSegment = null;
      } else if (fieldSegment.isNamed()) {
        lastNameSegment = fieldSegment;
      }
    }

    if ((lastNameSegment == null) || (nSegments == 1)) {
      return seenPath + EMPTY_BRACKETS;
    }

    final FieldSegment.NameSegment nameSegment = lastNameSegment.getNameSegment();
    final String name = nameSegment.getName();
    final String arrayPath =
        seenPath.substring(0, seenPath.length() - (name.length() + 1));
    return arrayPath + EMPTY_BRACKETS + DOT + name;
  }

  /**
   * True when path is prefix or goes on below it, with a '.' or '[' after prefix.
   */
  private static boolean
  extendsPath(final String path, final String prefix) {
    return path.startsWith(prefix) && (path.length() == prefix.length()
        || path.charAt(prefix.length()) == DOT || path.charAt(prefix.length()) == '[');
  }

  /**
   * Lists recorded paths that no projected field covers; a "*" anywhere in the list returns an
   * empty list at once. The result follows HashSet iteration order, so it has no set order.
   */
  public List<String>
  getExtraPaths(final String... projectedFields) {
    final LinkedList<String> extraPaths = new LinkedList<String>();
    final HashSet<String> fieldSet = new HashSet<String>(projectedFields.length);

    for (String field : projectedFields) {
      fieldSet.add(field);

      if (field.equals(STAR)) {
        return extraPaths;
      }
    }

    for (String seenPath : this.pathsSeen) {
      if (fieldSet.contains(seenPath)) {
        continue;
      }

      final String seenPathSingleton = getSingletonArrayPath(seenPath);
      boolean hasPrefixPath = false;

      for (String field : projectedFields) {
        // A field covers the seen path when it is that path or a path below it, so projecting
        // "a.b" or "a[].b" covers a seen path "a", and projecting "ab" does not.
        if (extendsPath(field, seenPath) || extendsPath(field, seenPathSingleton)) {
          hasPrefixPath = true;
          break;
        }
      }

      if (!hasPrefixPath) {
        extraPaths.add(seenPath);
      }
    }

    return extraPaths;
  }
}

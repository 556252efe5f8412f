// Stand-in for the database client's stack of path prefixes: each push adds one prefix (e.g. the
// array path of an elementAnd), and getPath puts every pushed prefix in front of a path.
package com.galvitor.db.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.ojai.FieldPath;

public class FieldPathStack {
  private final Deque<String> prefixes = new ArrayDeque<>();

  public FieldPathStack() {
  }

  public void push(String prefix) {
    prefixes.push(prefix);
  }

  public void push(FieldPath prefix) {
    prefixes.push(prefix.asPathString());
  }

  public void pop() {
    if (prefixes.isEmpty()) {
      throw new IllegalStateException("pop() on an empty FieldPathStack");
    }
    prefixes.pop();
  }

  /** The pushed prefixes, outermost first, joined with "." in front of path. */
  public String getPath(String path) {
    if (prefixes.isEmpty()) {
      return path;
    }
    StringBuilder sb = new StringBuilder();
    for (Iterator<String> it = prefixes.descendingIterator(); it.hasNext(); ) {
      append(sb, it.next());
    }
    append(sb, path);
    return sb.toString();
  }

  public FieldPath getPath(FieldPath path) {
    if (prefixes.isEmpty()) {
      return path;
    }
    return FieldPath.parseFrom(getPath(path.asPathString()));
  }

  private static void append(StringBuilder sb, String part) {
    if (part.isEmpty()) {
      return;
    }
    if (sb.length() > 0) {
      sb.append('.');
    }
    sb.append(part);
  }
}

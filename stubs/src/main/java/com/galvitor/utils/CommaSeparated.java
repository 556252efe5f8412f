// Stand-in for the client library's string helper that joins items with ", " between a prefix
// and a suffix, e.g. "OjaiQuery(select = {a}, limit = 1)".
package com.galvitor.utils;

import java.util.ArrayList;
import java.util.List;

public class CommaSeparated {
  private final String prefix;
  private final String suffix;
  private final List<String> items = new ArrayList<>();

  public CommaSeparated(String prefix, String suffix) {
    this.prefix = prefix;
    this.suffix = suffix;
  }

  public CommaSeparated append(String item) {
    items.add(item);
    return this;
  }

  /** Prefix, the items joined with ", ", then the suffix. */
  public String build() {
    StringBuilder sb = new StringBuilder(prefix);
    for (int i = 0; i < items.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(items.get(i));
    }
    return sb.append(suffix).toString();
  }

  @Override
  public String toString() {
    return build();
  }
}

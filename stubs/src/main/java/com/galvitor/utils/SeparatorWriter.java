// Stand-in for the client library's helper that writes a separator between items of a list
// built in a StringBuilder.
package com.galvitor.utils;

public class SeparatorWriter {
  private final StringBuilder sb;
  private final String separator;
  private boolean separatorNeeded = false;

  public SeparatorWriter(StringBuilder sb, String separator) {
    this.sb = sb;
    this.separator = separator;
  }

  /** Marks that an item was written, so the next writeSeparator() writes one. */
  public void needSeparator() {
    separatorNeeded = true;
  }

  /** Writes the separator if an item was written since the last one. */
  public void writeSeparator() {
    if (separatorNeeded) {
      sb.append(separator);
      separatorNeeded = false;
    }
  }
}

// Stand-in for the client library's line-aware string builder used to write SQL. Every write goes
// straight through to the wrapped StringBuilder, so callers may mix writes to either one.
package com.galvitor.utils;

public abstract class IndentingStringBuilder {
  protected final StringBuilder sb;

  protected IndentingStringBuilder(StringBuilder sb) {
    this.sb = sb;
  }

  public IndentingStringBuilder append(String s) {
    sb.append(s);
    return this;
  }

  public IndentingStringBuilder append(char c) {
    sb.append(c);
    return this;
  }

  public IndentingStringBuilder append(long l) {
    sb.append(l);
    return this;
  }

  /** Starts a new line at the current indent. */
  public abstract IndentingStringBuilder nextLine();

  /** Indents the lines that follow one more level. */
  public abstract IndentingStringBuilder pushIndent();

  /** Undoes the last pushIndent(). */
  public abstract IndentingStringBuilder popIndent();

  @Override
  public String toString() {
    return sb.toString();
  }
}

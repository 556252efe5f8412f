// Stand-in for the client library's multi-line builder: a line break is a newline followed by the
// current indent.
package com.galvitor.utils;

public class PrettyStringBuilder extends IndentingStringBuilder {
  private final int indentWidth;
  private int depth = 0;

  public PrettyStringBuilder(StringBuilder sb, int indentWidth) {
    super(sb);
    this.indentWidth = indentWidth;
  }

  @Override
  public IndentingStringBuilder nextLine() {
    sb.append('\n');
    for (int i = depth * indentWidth; i > 0; i--) {
      sb.append(' ');
    }
    return this;
  }

  @Override
  public IndentingStringBuilder pushIndent() {
    depth++;
    return this;
  }

  @Override
  public IndentingStringBuilder popIndent() {
    if (depth == 0) {
      throw new IllegalStateException("popIndent() without pushIndent()");
    }
    depth--;
    return this;
  }
}

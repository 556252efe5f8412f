// Stand-in for the client library's single-line builder: a line break is one space and indents
// are ignored.
package com.galvitor.utils;

public class PlainStringBuilder extends IndentingStringBuilder {

  public PlainStringBuilder(StringBuilder sb) {
    super(sb);
  }

  @Override
  public IndentingStringBuilder nextLine() {
    sb.append(' ');
    return this;
  }

  @Override
  public IndentingStringBuilder pushIndent() {
    return this;
  }

  @Override
  public IndentingStringBuilder popIndent() {
    return this;
  }
}

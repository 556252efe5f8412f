package com.galvitor.ojai.store.impl;

/**
 * Renders an expression tree as the text of a SQL where clause, with every field qualified by the
 * given table alias, for example "((t.`a` &lt; 42) and (t.`c` &gt;= 12))".
 */
public class ExpressionToSql {
  private ExpressionToSql() {
  }

  public static String convert(Expression expr, String tableAlias) {
    StringBuilder sb = new StringBuilder();
    // Unlike ExpressionToCondition, a null tree is not accepted here.
    expr.emitSql(sb, tableAlias);
    return sb.toString();
  }
}

/*
 * Builds an expression tree from a query condition that is walked in postfix order: each literal
 * or field callback pushes a node onto exprStack, and each operator call pops its operands and
 * pushes the combined node. After a full walk the stack holds at most one root. The other methods
 * then read that root to answer questions about it (always-false, "_id = literal" lookup,
 * top-level "or", one-index use, in-list form), to prune it, or to render it as SQL.
 * gatherExpressions sorts the root's predicates once into per-field top relations and other
 * predicates, and getExpressionTree only works after that has run, through build() or one of the
 * getters.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.impl.AefTransformer;
import com.galvitor.db.impl.ClonedCondition;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.ConditionVisitor;
import com.galvitor.db.impl.FieldPathStack;
import com.galvitor.db.impl.SqlTransformer;
import com.galvitor.utils.IndentingStringBuilder;
import com.galvitor.utils.PlainStringBuilder;
import com.galvitor.utils.PrettyStringBuilder;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.drill.exec.util.EncodedSchemaPathSet;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

class QueryAnalyzer implements ConditionVisitor {
  /**
   * Only this side goes through getExpressionTree and its check; the other analyzer's root is read
   * straight off its stack, so only this analyzer must have been built.
   */
  public boolean structuralEquals(QueryAnalyzer other) {
    return this.getExpressionTree().structuralEquals(other.exprStack.peek());
  }

  /**
   * Taken from the same root and the same structural methods as structuralEquals, so two analyzers
   * that compare equal get the same hash.
   */
  public int structuralHashCode() {
    return this.getExpressionTree().structuralHashCode();
  }

  /**
   * push and pop work at the head of the LinkedList, so index 0 is the top, and peek returns null
   * when the stack is empty.
   */
  private final LinkedList<Expression> exprStack = new LinkedList<Expression>();

  // The STAR_PROJECTION field path set is only used to transform a null
  // or empty Ojai projection list into a star projection which "expands"
  // into the original document.
  private static final Set<FieldPath> STAR_PROJECTION;
  static {
    // A star projection that still names _id, so the row key column is selected alongside the
    // expanded document.
    Set<FieldPath> starProjection = new HashSet<FieldPath>();
    starProjection.add(FieldPath.parseFrom("*"));
    starProjection.add(DocumentConstants.ID_FIELD);
    STAR_PROJECTION = Collections.unmodifiableSet(starProjection);
  }

  private static final Expression ID_EQUALS;
  static {
    // Pattern tree for "_id = literal" that isIdEquals compares against; it is built with no
    // originating condition node.
    ArrayList<Expression> operand = new ArrayList<Expression>(2);
    operand.add(new FieldExpression(DocumentConstants.ID_FIELD));
    operand.add(new LiteralExpression("0"));
    ID_EQUALS = new RelationalOperator("=", operand, null);
  }

  public Expression getExpressionTree()
  {
    // Throws unless gatherExpressions has already run and the walk left at most one node; returns
    // null for an empty condition.
    Preconditions.checkState((predicateManager != null) &&
                             (exprStack.size() < 2),
                             "predicateManager => %s exprStack.size() %d",
                             predicateManager, exprStack.size());
    return exprStack.peek();
  }

  /**
   * Reads the top nOperands entries without removing them, and addFirst puts them back in push
   * order. For example, with c on top of b on top of a and nOperands 2, the result is [b, c].
   */
  protected LinkedList<Expression> peekOperands(int nOperands)
  {
    Preconditions.checkArgument(nOperands <= exprStack.size());
    LinkedList<Expression> operandList = new LinkedList<Expression>();
    for (int i = 0; i < nOperands; i++) {
      operandList.addFirst(exprStack.get(i));
    }
    return operandList;
  }

  public void visit(ExpressionVisitor ev)
  {
    // Visiting an empty stack does nothing, so a missing condition calls no visitor method.
    Preconditions.checkState(exprStack.size() <= 1);
    if (exprStack.size() == 0) {
      return;
    }
    exprStack.peek().visit(ev);
  }

  public Expression getPrunedExpression(Set<FieldPath> keepFields,
                                        Set<ClonedCondition> keepConditions,
                                        ExpressionPruner.PartialElementAndMatch partialElementAndMatch)
  {
    Preconditions.checkState(exprStack.size() <= 1);
    Expression exprRoot = exprStack.peek();
    // A query with no condition has nothing to prune, and the caller gets null instead of a tree.
    if (exprRoot == null) return null;
    ExpressionPruner pruner =
        new ExpressionPruner(keepFields, keepConditions, partialElementAndMatch);
    exprRoot.visit(pruner);
    return pruner.getPrunedExpression();
  }

  private static void appendTableName(IndentingStringBuilder sb,
                                      String engineName, String tableName, String tableAlias)
  {
    // example: dfs.`/path/to/table` t
    sb.append(engineName);
    sb.append(".`");
    sb.append(tableName);
    sb.append('`');

    if (tableAlias != null) {
      sb.append(' ');
      sb.append(tableAlias);
    }
  }

  /**
   * Emits "[alias.]_id in(subquery)" so that matching documents are selected by the ids that the
   * AEF's subquery returns from the same engine and table.
   */
  private void appendArrayCondition(IndentingStringBuilder sb,
      AefTransformer arrayAef,
      String engineName,
      String tableName,
      String tableAlias)
  {
    if (tableAlias != null) {
      sb.append(tableAlias);
      sb.append('.');
    }
    sb.append("_id in(");
    SqlTransformer sqlTransformer = new SqlTransformer(engineName, tableName);
    arrayAef.appendSqlInSubquery(sb, sqlTransformer);
    sb.append(')');
  }

  /**
   * Recursive, with one parenthesized group per block and children joined by the block's "and" or
   * "or". For example, an "or" block holding a leaf and an array child gives "(leafSql or t._id
   * in(...))".
   */
  private void appendBlockConditions(IndentingStringBuilder sb,
      AefTransformer rootAef,
      String engineName,
      String tableName,
      String tableAlias)
  {
    String logicalOp = rootAef.getBlockType();
    Preconditions.checkState("and".equals(logicalOp) ||
        "or".equals(logicalOp),
        "Invalid condition block type: %s",
        logicalOp);
    sb.append("(");
    boolean isFirst = true;
    for (AefTransformer childAef : rootAef.getChildren()) {
      if ( !isFirst ) {
        sb.append(" ").append(logicalOp).append(" ");
      }
      isFirst = false;
      if (childAef.isLeaf()) {
        // Leaf is the simplest case and the easiest to deal with.
        ConditionNode leafCond = childAef.toCondition(null);
        // A leaf child is turned back into a ConditionNode and renders its own SQL, qualified by
        // the table alias.
        leafCond.appendSqlArrayCondition(sb, tableAlias, null);
      } else if (childAef.isConditionBlock()) {
        appendBlockConditions(sb, childAef, engineName, tableName, tableAlias);
      } else if (childAef.isArrayCondition()) {
        appendArrayCondition(sb, childAef, engineName, tableName, tableAlias);
      } else {
        throw new IllegalStateException("Invalid AefTransformer encountered: "+childAef);
      }
    }
    sb.append(")");
  }

  /**
   * Builds the statement in a fixed order: select list, from, optional where, order by, limit and
   * offset. The where text comes from the expression tree for plain queries, or from the query's
   * condition through the AEF layers for array queries.
   */
  public String buildSql(OjaiQuery ojaiQuery,
                         String engineName,
                         String tableName,
                         List<SortKey> sortKeys,
                         long offset,
                         long limit)
  {
    final String[] fieldPathStrArray;
    Set<FieldPath> projectedFieldSet;

    Set<FieldPath> userProjectedFieldSet = ojaiQuery.getProjectedFieldSet();
    // A null or empty user projection becomes the star projection.
    if ( (userProjectedFieldSet == null) || (userProjectedFieldSet.size() == 0) ) {
      projectedFieldSet = STAR_PROJECTION;
    } else {
      if (userProjectedFieldSet.contains(DocumentConstants.ID_FIELD)) {
        projectedFieldSet = userProjectedFieldSet;
      } else  {
        // The _id field is always projected. It is added to a copy so the
        // caller's set is left untouched.
        projectedFieldSet = new HashSet<>(userProjectedFieldSet);
        projectedFieldSet.add(DocumentConstants.ID_FIELD);
      }
    }

    // Manually build the SQL statement.
    StringBuilder innersb = new StringBuilder();

    IndentingStringBuilder sb = AefTransformer.showTransform() ?
        new PrettyStringBuilder(innersb, 2) :
        new PlainStringBuilder(innersb);
    // With a null alias, columns and the table name are written without any "t" qualifier.
    String tableAlias = null;
    if ( ((projectedFieldSet != null) && (projectedFieldSet.size() > 0)) ||
         (exprStack.size() == 1) ||
         ((sortKeys != null) && (sortKeys.size() > 0)) ) {
      // This is the "normal" case.
      tableAlias = "t";
    }

    sb.append("select ");
    if ((projectedFieldSet == null) || (projectedFieldSet.size() == 0)) {
      FieldPathHelper.emitQuotedFieldPath(innersb, tableAlias,
          EncodedSchemaPathSet.ENCODED_STAR_COLUMN);
      sb.append(',');
    } else {
      // Each projected path is turned into its string form, and the whole array is encoded in one
      // call before the columns are emitted.
      fieldPathStrArray = new String[projectedFieldSet.size()];
      Iterator<FieldPath> fpItr = projectedFieldSet.iterator();
      for (int i = 0 ; i < fieldPathStrArray.length; i++) {
        fieldPathStrArray[i] = fpItr.next().asPathString(false);
      }

      String[] encodedPath = EncodedSchemaPathSet.encode(fieldPathStrArray);
      for (String fieldPath : encodedPath) {
        FieldPathHelper.emitQuotedFieldPath(innersb, tableAlias, fieldPath);
        // Every projected column is followed by a comma, and the document key column emitted next
        // ends the list.
        sb.append(',');
      }
    }
    // The document key column is always the last column selected, whatever the projection.
    FieldPathHelper.emitQuotedFieldPath(innersb, tableAlias, DocumentConstants.DOCUMENT_KEY);

    // pushIndent indents the clauses after "select" in pretty mode; the popIndent at the end of
    // the method balances it.
    sb.pushIndent().nextLine().append("from ");
    appendTableName(sb, engineName, tableName, tableAlias);

    // The query's text form is only built when transform tracing is on, because only the trace
    // output uses it.
    String queryString = AefTransformer.showTransform() ?
        ojaiQuery.toString() : null;

    // For a plain query, an empty stack means no where clause at all, so every row of the table is
    // selected.
    if (!ojaiQuery.isArrayQuery()) {
      if (exprStack.size() == 1) {
        sb.nextLine().append("where ");
        exprStack.peek().emitSql(innersb, tableAlias);
      }
    } else {
      // Array queries ignore exprStack and rebuild the predicate from the query's root
      // ConditionNode: first an AEF is built, then converted with toServer, then rendered either
      // as a block or as a single "_id in" subquery.
      sb.nextLine().append("where ");
      ConditionNode cNode =  ojaiQuery.getRoot();
      // build "C layer" AEF from ConditionNode
      AefTransformer interAef = cNode.createAefTransformer(null);
      // Trace output goes to standard error only when showTransform is on and does not change the
      // SQL.
      if (AefTransformer.showTransform()) {
        System.err.println("\nojaiQuery("+queryString+") => AEF:\n"+
            interAef.toString());
      }
      AefTransformer rootAef = interAef.toServer();
      if (AefTransformer.showTransform()) {
        System.err.println("\nojaiQuery("+queryString+") => toServer() AEF:\n"+
            rootAef.toString());
      }
      if (rootAef.isConditionBlock()) {
        appendBlockConditions(sb, rootAef, engineName, tableName, tableAlias);
      } else {
        appendArrayCondition(sb, rootAef, engineName, tableName, tableAlias);
      }
    }

    // Add "order by" clause to sql statement
    if ( (sortKeys != null) && (sortKeys.size() > 0) ) {
      // Sort keys are emitted in list order, separated by commas, each as its field path followed
      // by its sort order's text.
      sb.nextLine().append("order by ");
      boolean isFirst = true;
      for (SortKey sortKey : sortKeys) {
        if (isFirst) {
          isFirst = false;
        } else {
          sb.append(',');
        }
        FieldPathHelper.emitFieldPath(innersb, tableAlias, sortKey.fieldPath);
        sb.append(' ').append(sortKey.sortOrder.toString());
      }
    }

    // An offset can be supplied without a limit
    if ( limit != OjaiQuery.LIMIT_NONE ) {
      // A limit equal to LIMIT_NONE is left out. For example, limit 10 with offset 5 adds "limit
      // 10" and then "offset 5".
      sb.nextLine().append(" limit ");
      sb.append(limit);
    }

    // An offset of zero or less is left out, so an offset can appear without any limit.
    if ( offset > 0 ) {
      sb.nextLine().append(" offset ");
      sb.append(offset);
    }

    sb.popIndent();
    String sqlString = sb.toString();
    if (AefTransformer.showTransform()) {
      System.err.println("\nojaiQuery("+queryString+") => SQL:\n"+sqlString);
    }
    return sqlString;
  }

  // Returns true if and only if the predicate in the query is the BOOLEAN
  // false value.
  public boolean isAlwaysFalse()
  {
    // Only a bare literal root counts. A tree such as "a and false" has an operator root and
    // returns false here.
    Preconditions.checkState(exprStack.size() <= 1,
        "Expression stack must have one element or less");
    if (exprStack.size() == 1) {
      Expression expr = exprStack.get(0);
      if (expr instanceof LiteralExpression) {
        LiteralExpression litExpr = (LiteralExpression)expr;
        if ((litExpr.getType() == Value.Type.BOOLEAN) &&
            (!litExpr.getBoolean())) {
          return true;
        }
      }
    }
    return false;
  }

  // Does this query look like "_id = literal"
  public boolean isIdEquals()
  {
    // Requires exactly one root, so it throws for an empty condition instead of returning false.
    Preconditions.checkState(exprStack.size() == 1,
        "Expression stack must have exactly one element");
    return ID_EQUALS.structuralEquals(exprStack.peek());
  }

  // Returns the only operand to the "_id =" expression, which is assumed
  // to be a literal operand. If the literal is not a simple value, like
  // null, an intger, string, or binary then this assumption fails and the
  // results should be ignored
  public Value getIdForLookup()
  {
    Preconditions.checkState(isIdEquals());
    // The root has already matched the ID_EQUALS pattern, which makes these casts hold. The
    // literal may be on either side of "=", so both sides are checked.
    NaryOperator top = (NaryOperator)exprStack.peek();
    LiteralExpression key = (LiteralExpression)(
        (top.arg[0] instanceof LiteralExpression) ?
            top.arg[0]: top.arg[1]);
    // A NULL-typed literal, from "_id = null", is returned as Java null rather than as a Value.
    if (key.getType() == Value.Type.NULL) {
      return null;
    } else {
      return key;
    }
  }

  // Is the top-level expression an "or"?
  public boolean isUnion()
  {
    Preconditions.checkState(exprStack.size() <= 1,
        "Expression stack must have at least one element");
    // Only the root is checked. Because operator() flattens nested operators of the same name, "(a
    // or b) or c" has a single "or" root.
    Expression topExpr = exprStack.peek();
    if ((topExpr != null) && (topExpr instanceof NaryOperator)) {
      NaryOperator naryOp = (NaryOperator)topExpr;
      if (naryOp.opName.equals("or")) {
        return true;
      }
    }
    return false;
  }

  // Can we use this query with an index if all "or" operators have exprs
  // for only one index
  public boolean canUseOneIndex()
  {
    Preconditions.checkState(exprStack.size() <= 1,
        "Expression stack must have at least one element");
    Expression topExpr = exprStack.peek();
    // An empty tree or a root that is not an operator needs no check and gives true. Otherwise the
    // visitor can clear the flag while it walks the tree.
    if ((topExpr != null) && (topExpr instanceof NaryOperator)) {
      // Simple boolean wrapper class, so we can pass boolean as an argument
      ExpressionOrConditionChecker.MutableBoolean canUseIndex =
          new ExpressionOrConditionChecker.MutableBoolean(true);
      ExpressionOrConditionChecker orChecker =
          new ExpressionOrConditionChecker(canUseIndex);
      topExpr.visit(orChecker);
      return canUseIndex.value;
    }
    return true;
  }

  /**
   * Returns null for an empty set. When the set has several members, the one returned is whichever
   * the iterator gives first.
   */
  private static <T> T getSingleMember(Set<T> set)
  {
    Iterator<T> iter = set.iterator();
    if (!iter.hasNext()) return null;
    return iter.next();
  }

  // Detects whether this is an "in" query or an "or" of "field = literal"
  // on a single field, and returns that field together with its literal values.
  public FieldInBundle getFieldInBundle()
  {
    Preconditions.checkState(exprStack.size() == 1,
        "Expression stack must have exactly one element");
    Expression exprRoot = exprStack.peek();
    // Only an operator root can take either form. A bare field or literal gives null.
    if ( ! (exprRoot instanceof NaryOperator)) return null;
    NaryOperator nOp = (NaryOperator)exprRoot;
    if (nOp.opName.equals("in")) {
      LinkedList<LiteralExpression> values = new LinkedList<>();
      // Every argument of "in" has to be a literal, and anything else throws
      // IllegalStateException.
      for (Expression expr : nOp.arg) {
        if (!(expr instanceof LiteralExpression)) {
          throw new IllegalStateException();
        }
        LiteralExpression literalArg = (LiteralExpression)expr;
        values.add(literalArg);
      }
      // topRelations stays null until gatherExpressions runs, so the gather has to come before
      // reading it.
      gatherExpressions();
      FieldPath topField = getSingleMember(topRelations.keySet());
      return new FieldInBundle(topField, values);
    } else if (!nOp.opName.equals("or")) {
      return null;
    }

    gatherExpressions();
    // For example, "a = 1 or a = 2" has one field and goes on, while "a = 1 or b = 2" has two and
    // gives null.
    if (topRelations.size() != 1) {
      // Not just one field
      return null;
    }
    if (otherPredicates.size() != 0) {
      // There are other predicates, like
      // "_id = "foo" or _id = "bar" or [country_id] = "US""
      return null;
    }
    LinkedList<LiteralExpression> values = new LinkedList<>();
    // Every disjunct has to be "field = literal". "a = 1 or a > 2" gives null.
    for (Expression expr : nOp.arg) {
      if (!(expr instanceof RelationalOperator)) {
        return null;
      }
      RelationalOperator relOp = (RelationalOperator)expr;
      String opName = relOp.opName;
      // and not ">=", "=<", etc. And not everything that starts with equals
      if (opName.equals("=")) {
        // operator() puts a field that was on the right onto the left for binary operators, so the
        // field is expected at arg[0] and the literal at arg[1].
        if (!(relOp.arg[0] instanceof FieldExpression)) return null;

        if (!(relOp.arg[1] instanceof LiteralExpression)) return null;

        values.add((LiteralExpression)relOp.arg[1]);
      } else {
        return null;
      }
    }

    FieldPath topField = getSingleMember(topRelations.keySet());
    return new FieldInBundle(topField, values);
  }

  /**
   * Collects what gatherExpressions reports, writing into collections owned by the enclosing
   * analyzer. Calls to pushPath and popPath change the path that later top relations are filed
   * under.
   */
  private static class PredicateFields implements PredicateManager {
    private final FieldPathStack fieldPathStack = new FieldPathStack();
    private final Map<FieldPath, List<NaryOperator>> topRelations;
    private final Set<Expression> otherPredicates;

    public PredicateFields(Map<FieldPath, List<NaryOperator>> topRelations, Set<Expression> otherPredicates) {
      this.topRelations = topRelations;
      this.otherPredicates = otherPredicates;
    }

    public void addTopRelation(FieldPath fieldPath, NaryOperator nOp)
    {
      // Each relation is keyed by the path fieldPathStack gives for the paths pushed at that
      // moment, so pushes and pops must stay balanced around nested elements.
      FieldPath newPath = fieldPathStack.getPath(fieldPath);
      List<NaryOperator> nOpList = topRelations.get(newPath);
      if (nOpList == null) {
        // Each field's list is created the first time the field is seen and keeps its relations in
        // the order they were added, duplicates included.
        nOpList = new LinkedList<NaryOperator>();
        topRelations.put(newPath, nOpList);
      }
      nOpList.add(nOp);
    }

    public void addOtherRelation(Expression expression)
    {
      otherPredicates.add(expression);
    }

    public void pushPath(FieldPath fieldPath)
    {
      fieldPathStack.push(fieldPath);
    }

    public void popPath()
    {
      fieldPathStack.pop();
    }
  }

  /**
   * All three stay null until gatherExpressions runs, and a non-null predicateManager is what
   * marks the gather as done.
   */
  private PredicateManager predicateManager;
  private Map<FieldPath, List<NaryOperator>> topRelations;
  private Set<Expression> otherPredicates;

  private void gatherExpressions()
  {
    // Runs only once. Nodes pushed after the first gather are not reflected in topRelations or
    // otherPredicates.
    if (predicateManager != null) return;

    Preconditions.checkState(exprStack.size() <= 1);

    // The mutable collections are filled only through PredicateFields, while callers get
    // unmodifiable views of them.
    HashMap<FieldPath, List<NaryOperator>> privateTopRelations = new HashMap<>();
    HashSet<Expression> privateOtherPredicates = new HashSet<>();
    predicateManager = new PredicateFields(privateTopRelations, privateOtherPredicates);

    // An immutable Map, because we return a reference to the actual Map
    topRelations = Collections.unmodifiableMap(privateTopRelations);

    // An immutable Set, because we return a reference to the actual Set
    otherPredicates = Collections.unmodifiableSet(privateOtherPredicates);

    Expression expr = exprStack.peek();
    if (expr != null) {
      // The walk starts at depth 0 from the root. An empty condition leaves both collections empty
      // but still marks the gather as done.
      expr.gatherExpressions(0, predicateManager);
    }
  }

  public void build()
  {
    gatherExpressions();
  }

  // Returns an immutable Map. Removing or adding to the Map will throw an UnsupportedOperationException
  public Map<FieldPath, List<NaryOperator>> getTopRelations()
  {
    gatherExpressions();
    return topRelations;
  }

  // Returns an immutable Set. Removing or adding to the Set will throw an UnsupportedOperationException
  public Set<Expression> getOtherPredicates()
  {
    gatherExpressions();
    return otherPredicates;
  }

  public void operator(QueryCondition.Op op, int nOperands, ConditionNode originalNode) {
    // Maps the OJAI operator to its name and then follows the same path as a call by name.
    operator(OjaiQuery.OP_TO_NAME.get(op), nOperands, originalNode);
  }

  /**
   * Pops the operands of a postfix operator and pushes one combined node. A non-logical operator
   * with one operand becomes a UnaryOperator, "elementAnd" becomes an ElementOperator, and a
   * binary operator that has an inverse becomes a RelationalOperator. Everything else becomes an
   * NaryOperator, or just its single operand.
   */
  public void operator(String name, int nOperands, ConditionNode originalNode) {
    boolean logicalOperator;
    if (nOperands < 1) {
      throw new IllegalArgumentException("Operators must have at least one operand");
    }
    logicalOperator = NaryOperator.isLogicalOperator(name);
    if ((nOperands == 1) && !logicalOperator) {
      if (exprStack.size() < 1) {
        throw new IllegalStateException("No operands on stack for unary operator");
      }
      Expression operand = exprStack.pop();
      UnaryOperator unOp = new UnaryOperator(name, operand, originalNode);
      exprStack.push(unOp);
      return;
    }
    if (exprStack.size() < nOperands) {
      throw new IllegalStateException("Insufficient operands on stack");
    }

    LinkedList<Expression> operandList = new LinkedList<Expression>();

    if (!logicalOperator) {
      // Popping with addFirst brings back push order. For example, pushing field a and then
      // literal 5 gives [a, 5].
      for (int i = 0; i < nOperands; i++) {
        operandList.addFirst(exprStack.pop());
      }

      if (name.equals("elementAnd")) {
        if (nOperands < 2) {
          throw new IllegalArgumentException("The elementAnd operator must have at least two operands");
        }
        ElementOperator elementOp = new ElementOperator(name, operandList, originalNode);
        exprStack.push(elementOp);
        return;
      }

      String inverseOp = null;
      if ((operandList.size() == 2) &&
          // Are we a binary operator?
          (inverseOp = NaryOperator.getInverseOperator(name)) != null) {
        // Yes
        Expression rightExpr = operandList.get(1);
        // A field on the right is moved to the left, and the operator is replaced by its inverse
        // from getInverseOperator. This keeps the field at arg[0], which getFieldInBundle and the
        // top-relation grouping rely on.
        if (rightExpr instanceof FieldExpression) {
          // Put the field on the left side, using the inverse operator.
          operandList.set(1, operandList.get(0));
          operandList.set(0, rightExpr);
          name = inverseOp;
        }
        RelationalOperator rOp = new RelationalOperator(name, operandList, originalNode);
        exprStack.push(rOp);
        return;
      }
    } else {
      // Flatten nested operands of the same logical operator
      for (int i = 0; i < nOperands; i++) {
        // Flattening joins nested operators of the same name. For example, "and(and(a, b), c)"
        // becomes "and(a, b, c)".
        Expression expr = exprStack.pop();
        NaryOperator naryOp;
        if ((expr instanceof NaryOperator) &&
            ((naryOp = (NaryOperator)expr).opName.equals(name))) {
          // The child's arguments are walked backwards with addFirst so they keep their order
          // ahead of operands added earlier.
          for (int ni = naryOp.arg.length - 1; ni >= 0; ni--) {
            operandList.addFirst(naryOp.arg[ni]);
          }
        } else {
          operandList.addFirst(expr);
        }
      }
    }

    if (operandList.size() > 1) {
      NaryOperator nOp = new NaryOperator(name, false, operandList, originalNode);
      exprStack.push(nOp);
    } else {
      // A logical operator that ends up with a single operand is replaced by that operand. For
      // example, "and" over just "a = 1" pushes the relation itself.
      exprStack.push(operandList.get(0));
    }
  }

  public void field(FieldPath leafPath, FieldPath fullPath, boolean isBlock) {
    // Only leafPath goes into the node; the other arguments do not affect the tree.
    exprStack.push(new FieldExpression(leafPath));
  }

  public void arrayLiteral(List<Object> value) {
    // Each literal callback pushes one LiteralExpression for a later operator call to pop as an
    // operand.
    exprStack.push(new LiteralExpression(value));
  }

  public void binaryLiteral(ByteBuffer value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void booleanLiteral(boolean value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void byteLiteral(byte value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void dateLiteral(ODate value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void decimalLiteral(BigDecimal value) {
    throw new RuntimeException("unimplemented");
  }

  public void doubleLiteral(double value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void floatLiteral(float value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void intLiteral(int value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void intervalLiteral(OInterval value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void longLiteral(long value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void mapLiteral(Map<String, Object> value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void nullLiteral() {
    // Pushes a NULL-typed literal, which getIdForLookup turns into Java null.
    exprStack.push(new LiteralExpression());
  }

  public void shortLiteral(short value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void stringLiteral(String value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void timeLiteral(OTime value) {
    exprStack.push(new LiteralExpression(value));
  }

  public void timestampLiteral(OTimestamp value) {
    exprStack.push(new LiteralExpression(value));
  }
}

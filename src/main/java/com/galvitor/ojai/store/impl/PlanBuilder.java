/*
 * Translates an OJAI query condition plus a set of projected field paths into a Drill logical
 * plan. As a ConditionVisitor it receives the condition in postfix order: field and literal
 * callbacks push expressions onto a stack, and each operator callback pops its operands and pushes
 * one function-call expression in their place. After the whole condition is visited, build expects
 * at most one expression left, and it adds a Project of the requested fields, a Filter for that
 * expression if present, and a Scan. build does not clear the stack, so an instance carries the
 * state of a single condition.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionVisitor;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.drill.common.JSONOptions;
import org.apache.drill.common.expression.FieldReference;
import org.apache.drill.common.expression.FunctionCallFactory;
import org.apache.drill.common.expression.LogicalExpression;
import org.apache.drill.common.expression.NullExpression;
import org.apache.drill.common.expression.SchemaPath;
import org.apache.drill.common.expression.ValueExpressions;
import org.apache.drill.common.logical.LogicalPlan;
import org.apache.drill.common.logical.LogicalPlanBuilder;
import org.apache.drill.common.logical.data.Filter;
import org.apache.drill.common.logical.data.NamedExpression;
import org.apache.drill.common.logical.data.Project;
import org.apache.drill.common.logical.data.Scan;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

class PlanBuilder implements ConditionVisitor {
  /**
   * Push and pop work at the head, so the most recently visited subexpression is popped first.
   */
  private final LinkedList<LogicalExpression> exprStack = new LinkedList<>();

  public LogicalPlan build(Set<FieldPath> projectedFieldSet) {

    // More than one leftover means the operators did not combine all operands into a single
    // condition tree.
    if (exprStack.size() > 1) {
      throw new IllegalStateException("Attempt to build plan when number of expressions > 1");
    }

    LogicalPlanBuilder logicalPlanBuilder = new LogicalPlanBuilder();
    Scan scan = new Scan("maprdb", new JSONOptions(null));

    if (projectedFieldSet.size() == 0) {
      // no projections
      throw new RuntimeException("unimplemented");
    } else {
      LinkedList<NamedExpression> namedExprList = new LinkedList<>();

      for (FieldPath fieldPath : projectedFieldSet) {
        // FieldPath is only iterated here, so segments are counted in a first pass to size the
        // array filled in the second; a path with segments a and b yields a two-element array.
        int nSegments = 0;
        for (FieldSegment fieldSegment : fieldPath) {
          nSegments++;
        }

        String[] segment = new String[nSegments];

        int iSegment = 0;

        for (FieldSegment fieldSegment : fieldPath) {
          segment[iSegment++] = fieldSegment.asPathString(false);
        }

        SchemaPath schemaPath = SchemaPath.getCompoundPath(segment);

        // The field reference itself is the projected expression, and no separate output name is
        // given.
        NamedExpression namedExpression = new NamedExpression(new FieldReference(schemaPath), null);

        namedExprList.add(namedExpression);
      }

      Project project = new Project(namedExprList);

      logicalPlanBuilder.addLogicalOperator(project);
    }

    // With nothing on the stack no condition was visited, so the plan gets no Filter.
    if (exprStack.size() == 1) {
      Filter filter = new Filter(exprStack.peek());

      logicalPlanBuilder.addLogicalOperator(filter);
    }

    logicalPlanBuilder.addLogicalOperator(scan);

    return logicalPlanBuilder.build();
  }

  @Override
  public void operator(QueryCondition.Op op, int nOperands) {
    // Enum operators are mapped to function names and then handled like named operators.
    operator(OjaiQuery.OP_TO_NAME.get(op), nOperands);
  }

  @Override
  public void operator(String name, int nOperands) {
    // Checked before anything is popped, so the stack is left unchanged when the input is
    // malformed.
    if (nOperands > exprStack.size()) {
      throw new IllegalStateException("Attempt to pop more operands than are on the stack");
    }

    // Popping returns operands in reverse push order, and addFirst restores visit order: after
    // field a then intLiteral 5, an operator with 2 operands pops 5 then a and builds the call
    // with [a, 5].
    LinkedList<LogicalExpression> operandList = new LinkedList<>();

    for (int i = 0; i < nOperands; i++) {
      operandList.addFirst(exprStack.pop());
    }

    LogicalExpression logicalExpression = FunctionCallFactory.createExpression(name, operandList);

    exprStack.push(logicalExpression);
  }

  @Override
  public void field(FieldPath fieldPath) {
    exprStack.push(new FieldReference(fieldPath.asPathString()));
  }

  @Override
  public void binaryLiteral(ByteBuffer value) {
    throw new RuntimeException("unimplemented");
  }
  @Override
  public void booleanLiteral(boolean value) {
    exprStack.push(ValueExpressions.getBit(value));
  }

  @Override
  public void byteLiteral(byte value) {
    // Bytes, like shorts, are widened to an int literal expression.
    exprStack.push(ValueExpressions.getInt(value));
  }

  @Override
  public void dateLiteral(ODate value) {
    // ODate months run from 1 and GregorianCalendar months from 0.
    exprStack.push(ValueExpressions.getDate(new GregorianCalendar(value.getYear(), value.getMonth() - 1,
        value.getDayOfMonth())));
  }

  @Override
  public void decimalLiteral(BigDecimal value) {
    throw new RuntimeException("unimplemented");
  }

  @Override
  public void doubleLiteral(double value) {
    exprStack.push(ValueExpressions.getFloat8(value));
  }

  @Override
  public void floatLiteral(float value) {
    exprStack.push(ValueExpressions.getFloat4(value));
  }

  @Override
  public void intLiteral(int value) {
    exprStack.push(ValueExpressions.getInt(value));
  }

  @Override
  public void intervalLiteral(OInterval value) {
    // The whole interval goes in as one millisecond count to a day-interval expression.
    exprStack.push(ValueExpressions.getIntervalDay(value.getTimeInMillis()));
  }

  @Override
  public void longLiteral(long value) {
    exprStack.push(ValueExpressions.getBigInt(value));
  }

  @Override
  public void mapLiteral(Map<String, Object> value) {
    throw new RuntimeException("unimplemented");
  }

  @Override
  public void nullLiteral() {
    exprStack.push(new NullExpression());
  }

  @Override
  public void shortLiteral(short value) {
    exprStack.push(ValueExpressions.getInt(value));
  }

  @Override
  public void stringLiteral(String value) {
    exprStack.push(ValueExpressions.getChar(value));
  }

  @Override
  public void timeLiteral(OTime value) {
    exprStack.push(new ValueExpressions.TimeExpression(value.toTimeInMillis()));
  }

  @Override
  public void timestampLiteral(OTimestamp value) {
    // As with dates, the 1-based month is shifted to GregorianCalendar's 0-based month; the
    // calendar uses the default time zone, and the value's milliseconds are not carried over.
    exprStack.push(ValueExpressions.getTimeStamp(new GregorianCalendar(value.getYear(), value.getMonth() - 1,
        value.getDayOfMonth(), value.getHour(), value.getMinute(), value.getSecond())));
  }
}

/*
 * Rewrites an expression tree bottom-up so that each ElementOperator becomes a plain "and"
 * NaryOperator over its child predicates, with child field paths adjusted through a stack of
 * enclosing prefixes. Each visit method pushes exactly one rebuilt node onto exprStack, and a
 * parent pops its children's results, so convert ends with the new root as the only entry.
 * Unchanged subtrees are reused by reference, and the caller's holder reports whether an "and"
 * lost arguments during the rewrite.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.impl.FieldPathStack;

import java.util.ArrayList;
import java.util.Stack;

import org.ojai.FieldPath;

/**
 * Converts elementAnd(x, [ f1 == v1, f2 &gt; v2, ...]) into and(f1 == v1, f2 &gt; v2, ...).
 * Does not handle nested elementAnd(). 
 * Does handle extraneous "x" in front of each field in the children of elementAnd().
 */
public class ElementAndToAnd extends ExpressionVisitor  {
    // Not thread safe.
    public static class PartialMatchHolder {
        /**
         * Set to true when an "and" node is rebuilt from changed arguments; the constructor resets
         * it to false.
         */
        public boolean partialMatch;
    }
    
    /**
     * Results of visited subtrees; every visit method pushes one node, so a parent pops one entry
     * per visited child.
     */
    private final Stack<Expression> exprStack = new Stack<Expression>();
    /**
     * Prefixes of the ElementOperators currently being visited, pushed and popped around their
     * children so visitField can adjust paths.
     */
    private final FieldPathStack fieldPathStack = new FieldPathStack();
    
    private final PartialMatchHolder partialMatchHolder; // out.
    
    private ElementAndToAnd(PartialMatchHolder partialMatchHolder) {
        this.partialMatchHolder = partialMatchHolder;
        // Clearing the flag here means a reused holder reports only this conversion.
        this.partialMatchHolder.partialMatch = false;
    }
    
    public static Expression convert(Expression expr, PartialMatchHolder partialMatchHolder) {
        ElementAndToAnd visitor = new ElementAndToAnd(partialMatchHolder);
        expr.visit(visitor);
        // Any other stack size would mean a visit method broke the one-push-per-node rule.
        assert visitor.exprStack.size() == 1 : "exprStack.size() => " + visitor.exprStack.size() + " for " + expr;
        return visitor.exprStack.peek();
    }
    
    @Override
    public void visitField(FieldExpression fieldExpr) {
        Preconditions.checkNotNull(fieldExpr);
        final FieldPath fieldPath = fieldExpr.getFieldPath();
        final FieldPath adjustedPath = fieldPathStack.getPath(fieldPath);
        // Returning the original object when the path is unchanged keeps reference identity, which
        // sameArguments relies on to detect untouched subtrees.
        if (adjustedPath.equals(fieldPath)) {
            exprStack.push(fieldExpr);
            return;
        }
        exprStack.push(new FieldExpression(adjustedPath));
    }
    
    @Override
    public void visitLiteral(LiteralExpression literalExpr) {
        Preconditions.checkNotNull(literalExpr);
        exprStack.push(literalExpr);
    }
    
    private static boolean sameArguments(final Expression[] exprArray, final ArrayList<Expression> argList) {
        assert exprArray.length == argList.size() : "exprArray.length " + exprArray.length + " argList.size() " + argList.size();
        for (int i = 0; i < exprArray.length; i++) {
            // This compares references, not structure, so a rebuilt child with equal content still
            // counts as changed.
            if (exprArray[i] != argList.get(i)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void visitNary(NaryOperator naryOp) {
        super.visitNary(naryOp); // Do the recursive visit first.
        ArrayList<Expression> argList = new ArrayList<Expression>(naryOp.arg.length);
        for (int i = 0; i < naryOp.arg.length; i++) {
            argList.add(null); // Fill the list with nulls.
        }
        
        for (int i = 0; i < naryOp.arg.length; i++) {
            // Children were pushed left to right, so popping fills the list from the end;
            // afterwards argList.get(i) matches naryOp.arg[i].
            argList.set(naryOp.arg.length - 1 - i, exprStack.pop()); // Preserve the order of arguments (unimportant but whatever).
        }
        
        // No child was replaced, so the original node is kept.
        if (sameArguments(naryOp.arg, argList)) {
            exprStack.push(naryOp);
            return;
        }
        
        /*
         * and(x,y) elided arg returns the arg.
         * or(x,y) elided arg created or(x).
         */
        if (naryOp.opName.equals("and")) {
            // For "and", only the first rebuilt argument is pushed in place of the whole node, and
            // the holder flag is raised.
            partialMatchHolder.partialMatch = true; // One of our children elided something
            
            exprStack.push(argList.get(0));
            return;
        }
        
        // Any other operator keeps all its rebuilt arguments in a new node of its own type.
        exprStack.push(naryOp.recreateWithNewArgs(argList));
    }
    
    @Override
    public void visitElement(ElementOperator elemOp) {
        Preconditions.checkNotNull(elemOp); // Prefix is elided.
        // Children are visited with the prefix on the stack, and arguments before skipVisitArgs
        // are not visited.
        fieldPathStack.push(elemOp.getPrefix());
        for (int i = elemOp.skipVisitArgs; i < elemOp.arg.length; i++) {
            elemOp.arg[i].visit(this);
        }
        
        ArrayList<Expression> list = new ArrayList<Expression>(elemOp.arg.length - elemOp.skipVisitArgs);
        for (int i = elemOp.skipVisitArgs; i < elemOp.arg.length; i++) {
            // Popping yields the children in reverse order of the arguments.
            list.add(exprStack.pop());
        }
        
        // The new "and" takes the popped children and a skip count one lower, because the prefix
        // argument is not carried over.
        NaryOperator newOp = new NaryOperator("and", 
                                              elemOp.isPrefix,
                                              elemOp.skipVisitArgs - 1,
                                              list,
                                              elemOp.originalNode);
        exprStack.push(newOp); // Replace the ElementOperator with an Operator.
        // The prefix is popped only after every child has been rebuilt.
        fieldPathStack.pop();
    }
    
    @Override
    public void visitUnary(UnaryOperator unaryOp) {
        Preconditions.checkNotNull(unaryOp);
        unaryOp.operand.visit(this);
        // The operand is replaced in place and the same UnaryOperator object is pushed, so a
        // parent's identity check sees it as unchanged even when its operand was rewritten.
        unaryOp.operand = exprStack.pop();
        exprStack.push(unaryOp);
    }
    
    
} // End of ElementAndToAnd.java

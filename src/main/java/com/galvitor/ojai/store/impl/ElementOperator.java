/*
 * Holds an elementAnd()/elementOr() node whose first argument is the array field prefix, kept
 * separately in prefixPath, and whose remaining arguments are the predicates under it. Traversals
 * push the prefix before handling the node and pop it afterwards, so nested field paths are
 * resolved against it.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionNode;

import java.util.ArrayList;
import java.util.List;

import org.ojai.FieldPath;

/**
 * Stores elementAnd(), elementOr(). The prefix path is immutable, and cannot be pushed down.
 * However, the individual and/or arguments could be pushed down to indexes, and/or constant folded.
 */
public class ElementOperator extends NaryOperator {
    
    private final FieldPath prefixPath;
    
    public ElementOperator(String opName, List<Expression> arg, ConditionNode originalNode) {
        super(opName, true, 1, arg, originalNode);
        
        // The prefix and at least one predicate are required; a shorter list throws
        // IllegalArgumentException.
        if (arg.size() < 2) {
            throw new IllegalArgumentException("elementAnd requires at least two arguments");
        }
        Expression pathExpr = arg.get(0);
        if (!(pathExpr instanceof FieldExpression)) {
            throw new IllegalArgumentException("elementAnd's first argument must be an array FieldPath, was " + pathExpr);
        }
        this.prefixPath = ((FieldExpression) pathExpr).getFieldPath();
    }
    
  
    
    public FieldPath getPrefix() {
        return prefixPath;
    }
    
    @Override
    public void gatherExpressions(int depth, PredicateManager predicateManager) {
        predicateManager.pushPath(prefixPath);
        super.gatherExpressions(depth, predicateManager);
        predicateManager.popPath();
    }

    
    @Override
    public void visit(ExpressionVisitor ev) {
        // The visitor's path stack holds the prefix while visitElement runs, and popping it
        // afterwards keeps sibling nodes unaffected.
        ev.pushPath(prefixPath);
        ev.visitElement(this);
        ev.popPath();
    }
    
    private ArrayList<Expression> prependPrefixArg(ArrayList<Expression> args) {
        ArrayList<Expression> newArgs = new ArrayList<Expression>(args.size() + 1);
        newArgs.add(new FieldExpression(prefixPath));
        newArgs.addAll(args); // O(N), sigh.
        return newArgs;
    }
    
    @Override
    public NaryOperator recreateWithNewArgs(ArrayList<Expression> newArgs) {
        // newArgs excludes the prefix, so a new FieldExpression for prefixPath is put back in
        // front and the rebuilt node passes the constructor checks.
        return new ElementOperator(this.opName, prependPrefixArg(newArgs), this.originalNode);
    }
    

}

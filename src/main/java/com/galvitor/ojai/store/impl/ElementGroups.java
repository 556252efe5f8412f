package com.galvitor.ojai.store.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.ojai.FieldPath;

/**
 * A structure representing all distinct and distinction field groups 
 * of elementAnd() or elementOr() clauses.
 * Used to decide if two fields within the same AND expression
 * must be correlated. 
 *
 */

public class ElementGroups {
    
    /**
     * One set of full path strings per outermost elementAnd()/elementOr(); nested element
     * operators add to their enclosing set.
     */
    private final List<Set<String>> groups = new LinkedList<Set<String>>();
    
    public ElementGroups(Expression expr) {
        if (expr != null) {
            expr.visit(new ElementVisitor());
        }
    }
    
    private class ElementVisitor extends ExpressionVisitor {
        
        private class ElementGroup {
            final Set<String> fieldSet;

            public ElementGroup(Set<String> fieldSet) {
                this.fieldSet = fieldSet;
            }
        }
        
        private final Stack<ElementGroup> elemStack = new Stack<ElementGroup>();
        /**
         * Null whenever the visitor is outside every element operator.
         */
        private Set<String> fieldSet; // Caches the fieldSet of the innermost ElementOperator.
        
        private void push(ElementOperator elemOp) {
            // Only the outermost element operator starts a new group; nested ones reuse the
            // current set.
            if (fieldSet == null) {
                assert elemStack.isEmpty();
                fieldSet = new HashSet<String>();
                groups.add(fieldSet);
            }
            elemStack.push(new ElementGroup(fieldSet));
        }
        
        private void pop() {
           elemStack.pop();
           // Restores the enclosing group's set, or null after leaving the outermost operator.
           fieldSet = elemStack.isEmpty()? null : elemStack.peek().fieldSet;
        }
        
        @Override
        public void visitElement(ElementOperator elemOp) {
            push(elemOp);
            super.visitElement(elemOp);
            pop();
        }
        
        @Override
        public void visitField(FieldExpression fieldExpr) {
            if (fieldSet != null) {  // Operator is elementAnd()/elementOr().
                // Relies on the path pushed by ElementOperator.visit before visitElement runs.
                FieldPath fullPath = getPath(fieldExpr.getFieldPath()); // Prepend the elementAnd() prefix.
                fieldSet.add(fullPath.toString());
            }
        }
    }
    
    /**
     * Returns false when there are no groups or no indexed array fields, or when a group holds
     * this field but no other indexed array field. Otherwise it returns true, including when no
     * group holds the field at all.
     */
    public boolean mustCorrelate(FieldPath fieldPath, Set<String> indexedArrayFields) {
        if (groups.size() == 0) {
            return false; // No elementAnd()/elementOr() clause exist, hence all fields can directly be used for range bounds
        }

        if (indexedArrayFields.size() == 0) {
            return false; // No array fields of interest.
        }   
        
        String fieldPathStr = fieldPath.toString();
        for (Iterator<Set<String>> groupIter = groups.iterator();  groupIter.hasNext();) {
            final Set<String> fieldGroup = groupIter.next();
           if (fieldGroup.contains(fieldPathStr)) {
               // There is an elementAnd()/elementOr() clause on the current path. Check if
               // there are other indexed array paths that correlate with this path within the
               // elementAnd()/elementOr() clause.
               int nContained = 0;
               for (Iterator<String> iter = indexedArrayFields.iterator(); iter.hasNext();) {
                   String indexedArrayField = iter.next();
                   // The field itself never counts as a correlating partner.
                   if (!indexedArrayField.equals(fieldPathStr) && fieldGroup.contains(indexedArrayField)) {
                       nContained++;
                   }
               }
               if (nContained == 0) {
                   // No indexed array fields are found correlate within the group of the current field.
                   return false; // The current field cannot be pushed as a range bound
               }
            }
        }
        return true;
    }

}

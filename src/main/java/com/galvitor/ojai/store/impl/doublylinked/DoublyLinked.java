/*
 * Intrusive circular doubly linked node. A node that is on no list points to itself in both
 * directions. A DoublyLinkedList head closes each ring and serves as its sentinel.
 */
package com.galvitor.ojai.store.impl.doublylinked;

/* This class implements doubly linked list.
 */
public class DoublyLinked<T extends DoublyLinked<?>> {
  DoublyLinked<T> previous = this, next = this;

  /**
   * Splices the neighbours together but leaves this node's own links pointing into the list, so
   * isOnList still returns true; remove resets them.
   */
  public void removeUnsafe() {
    previous.next = next;
    next.previous = previous;
  }

  /**
   * Removes this {@link DoublyLinked} from the current list.
   */
  public void remove() {
    removeUnsafe();
    previous = this;
    next = this;
  }

  public T getNext(DoublyLinkedList<T> list) {
    // Returns null when the neighbour is the given list's head, which marks the end of the list.
    return next == list ? null : (T)next;
  }

  public T getPrevious(DoublyLinkedList<T> list) {
    return previous == list ? null : (T)previous;
  }

  /**
   * Precondition: this node is on no list, since its current neighbours are not unlinked first.
   */
  public void addBefore(DoublyLinked<T> l) {
    previous = l.previous;
    next = l;
    l.previous.next = this;
    l.previous = this;
  }

  public void addAfter(DoublyLinked<T> l) {
    previous = l;
    next = l.next;
    l.next.previous = this;
    l.next = this;
  }

  public boolean isOnList() {
    return (next != this);
  }
}

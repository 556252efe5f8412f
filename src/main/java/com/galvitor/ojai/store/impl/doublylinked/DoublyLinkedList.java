/*
 * List head that is itself a node and acts as the ring's sentinel. An empty head links to itself,
 * so getFirst and getLast return null. Removing the head throws.
 */
package com.galvitor.ojai.store.impl.doublylinked;

/**
 * This class implements doubly linked list container.
 */
public class DoublyLinkedList<T extends DoublyLinked<?>> extends DoublyLinked<T> {

  /**
   * Builds an empty LinkedList.
   */
  public DoublyLinkedList() { }

  public T getFirst() {
    return next == this ? null : (T)next;
  }

  public T getLast() {
    return previous == this ? null : (T)previous;
  }

  public void addFirst(DoublyLinked<T> e) {
    // Inserts directly after the head, so the new node becomes what getFirst returns.
    e.addAfter(this);
  }

  @Override
  public void removeUnsafe() {
    throw new RuntimeException("can't remove the head of the list");
  }

  @Override
  public void remove() {
    throw new RuntimeException("can't remove the head of the list");
  }
}

// Stand-in for the security library's mutable int holder; readers on other threads see the last
// value set.
package com.galvitor.security;

public class MutableInt {

  private volatile int value;

  public int GetValue() {
    return value;
  }

  public void SetValue(int value) {
    this.value = value;
  }
}

// Stand-in for the outside test framework's base class of the tests. The tests need nothing of it
// but a constructor.
package com.galvitor.tests;

public abstract class BaseTest {
}

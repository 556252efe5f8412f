// Stand-in for the outside test framework's JUnit category of tests of one class on its own.
package com.galvitor.tests.annotations;

public interface IsolatedTest {
}

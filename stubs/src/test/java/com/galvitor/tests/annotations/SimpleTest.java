// Stand-in for the outside test framework's JUnit category of simple tests that need nothing
// outside the JVM.
package com.galvitor.tests.annotations;

public interface SimpleTest {
}

// Stand-in for the outside test framework's JUnit category of the tests that need a live
// cluster of the database and the query service.
package com.galvitor.tests.annotations;

public interface ClusterTest {
}

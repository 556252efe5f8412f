/*
 * Integration tests that load small tables, run OJAI queries with projections and conditions, and
 * check each returned document event by event through a DocumentReader. Most queries set the
 * "force-drill" option; one variant leaves it off and must give the same results. The tests before
 * the user-data section each create their own table, query it and delete it in a finally block.
 * The later tests share one user-data table with a secondary index, built once before any test
 * runs and deleted, with the shared connection, after the last test. Private verify helpers encode
 * the exact event sequence each returned document must produce.
 */
package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ojai.DocumentReader.EventType.BINARY;
import static org.ojai.DocumentReader.EventType.BOOLEAN;
import static org.ojai.DocumentReader.EventType.DATE;
import static org.ojai.DocumentReader.EventType.DOUBLE;
import static org.ojai.DocumentReader.EventType.END_ARRAY;
import static org.ojai.DocumentReader.EventType.END_MAP;
import static org.ojai.DocumentReader.EventType.LONG;
import static org.ojai.DocumentReader.EventType.NULL;
import static org.ojai.DocumentReader.EventType.START_ARRAY;
import static org.ojai.DocumentReader.EventType.START_MAP;
import static org.ojai.DocumentReader.EventType.STRING;
import static org.ojai.DocumentReader.EventType.TIME;
import static org.ojai.DocumentReader.EventType.TIMESTAMP;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.exceptions.OjaiException;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Assigned to the ClusterTest category; every test reaches a live store through the static
 * connection_.
 */
@Category(ClusterTest.class)
public class TestProjectionPassthrough extends OjaiTest {

    /**
     * Passed as the timeout argument to every collectStreamingFind call in this class.
     */
    private final static int TIMEOUT_SECONDS = 5;

    /**
     * Each of these four names is used as the table name that one or two tests create, fetch and
     * delete.
     */
    private static final String NO_SUPPORT_FOR_HETEROGENEOUS_LISTS = "no_support_for_heterogeneous_lists";
    private static final String NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS = "no_distinction_between_null_and_non-existent_fields";
    private static final String LIMITED_SUPPORT_FOR_FIELDS_WITH_DIFFERENT_SCHEMA = "limited_support_for_fields_with_different_schema";
    private static final String FIELD_NAMES_ARE_CASE_INSENSITIVE = "field_names_are_case_insensitive";

    /**
     * Asserting non-null here makes a missing store fail at once, rather than as a
     * NullPointerException inside the query code.
     */
    private DocumentStore getStore(String tableName) {
        DocumentStore docStore = connection_.getStore(getTablePath(tableName));
        assertNotNull(docStore);
        return docStore;
    }

    /**
     * Shared by every test and by the class-level setup, and closed only in deleteUserDataTable,
     * so no test may close it.
     */
    private static final Connection connection_ = getConnection();

    /**
     * Expects the single row with key "key1" to return a "values" array of eleven mixed-type
     * elements, checking each element's event type, array index and value in order.
     */
    @Test
    public void test_no_support_for_heterogeneous_lists()
            throws java.io.IOException, Exception {
        createTableAndLoad(NO_SUPPORT_FOR_HETEROGENEOUS_LISTS);
        try (DocumentStore docStore = getStore(NO_SUPPORT_FOR_HETEROGENEOUS_LISTS)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("values")
                .where(connection_.newCondition()
                        .is("key", QueryCondition.Op.EQUAL,"key1")
                        .build())
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(1, docList.size());
            Document doc0 = docList.get(0);
            final DocumentReader reader = doc0.asReader();
            assertEquals(START_MAP, reader.next());
            assertEquals(START_ARRAY, reader.next());
            assertEquals("values", reader.getFieldName());
            assertEquals(NULL, reader.next());
            assertEquals(0, reader.getArrayIndex());
            assertEquals(BOOLEAN, reader.next());
            assertEquals(1, reader.getArrayIndex());
            assertEquals(true, reader.getBoolean());
            assertEquals(STRING, reader.next());
            assertEquals(2, reader.getArrayIndex());
            assertEquals("eureka", reader.getString());
            assertEquals(LONG, reader.next());
            assertEquals(3, reader.getArrayIndex());
            assertEquals(127, reader.getLong());
            assertEquals(DOUBLE, reader.next());
            assertEquals(4, reader.getArrayIndex());
            // A delta of 0 makes this an exact comparison of the double value read back.
            assertEquals(3.4028235, reader.getDouble(), 0);
            assertEquals(DATE, reader.next());
            assertEquals(5, reader.getArrayIndex());
            assertEquals(ODate.parse("2012-10-20"), reader.getDate());
            assertEquals(TIME, reader.next());
            assertEquals(6, reader.getArrayIndex());
            assertEquals(OTime.parse("07:42:46.123"), reader.getTime());
            assertEquals(TIMESTAMP, reader.next());
            assertEquals(7, reader.getArrayIndex());
            assertEquals(OTimestamp.parse("2012-10-20T14:42:46.123Z"), reader.getTimestamp());
            assertEquals(BINARY, reader.next());
            assertEquals(8, reader.getArrayIndex());
            // The nested map at element 9 reports index 9 on both its START_MAP and its END_MAP,
            // while the field inside it reports its own name, "a_map".
            assertEquals(START_MAP, reader.next());
            assertEquals(9, reader.getArrayIndex());
            assertEquals(NULL, reader.next());
            assertEquals("a_map", reader.getFieldName());
            assertEquals(END_MAP, reader.next());
            assertEquals(9, reader.getArrayIndex());
            // Element 10 is a nested array, whose own elements are indexed from 0 again; its
            // END_ARRAY reports the outer index 10.
            assertEquals(START_ARRAY, reader.next());
            assertEquals(10, reader.getArrayIndex());
            assertEquals(STRING, reader.next());
            assertEquals(0, reader.getArrayIndex());
            assertEquals("an_array", reader.getString());
            assertEquals(END_ARRAY, reader.next());
            assertEquals(10, reader.getArrayIndex());
            assertEquals(END_ARRAY, reader.next());
            assertEquals("values", reader.getFieldName());
            assertEquals(END_MAP, reader.next());
            // A null event means the reader is exhausted, so any extra field after the document's
            // END_MAP would fail here.
            assertEquals(null, reader.next());
        } finally {
            // Runs even when an assertion fails, so the next run does not find a leftover table.
            closeAndDeleteTable(NO_SUPPORT_FOR_HETEROGENEOUS_LISTS);
        }
    }

    /**
     * Three rows match name >= "user1", one with a numeric age, one with an explicit null age and
     * one with no age field, and the projection must keep these three cases distinct.
     */
    @Test
    public void test_no_distinction_between_null_and_non_existent_fields()
            throws java.io.IOException, Exception {
        createTableAndLoad(NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS);
        try (DocumentStore docStore = getStore(NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("age")
                .where(connection_.newCondition()
                        .is("name", QueryCondition.Op.GREATER_OR_EQUAL, "user1")
                        .build())
                .build();
            // The assertions on the returned list rely on the rows coming back in this order:
            // value, null, absent.
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(3, docList.size());
            verifyNullAndMissingFields(docList.get(0), true, false); // has age
            verifyNullAndMissingFields(docList.get(1), true, true);  // age is null
            verifyNullAndMissingFields(docList.get(2), false, false);// does not have age
        } finally {
            closeAndDeleteTable(NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS);
        }
    }

    /**
     * Same query and same expectations as the previous test without the force option, so both
     * execution paths must treat null and missing fields alike.
     */
    @Test
    public void test_no_distinction_between_null_and_non_existent_fields_direct()
            throws java.io.IOException, Exception {
        createTableAndLoad(NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS);
        try (DocumentStore docStore = getStore(NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS)) {
            Query query = connection_.newQuery()
                .select("age")
                .where(connection_.newCondition()
                        .is("name", QueryCondition.Op.GREATER_OR_EQUAL, "user1")
                        .build())
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(3, docList.size());
            verifyNullAndMissingFields(docList.get(0), true, false); // has age
            verifyNullAndMissingFields(docList.get(1), true, true);  // age is null
            verifyNullAndMissingFields(docList.get(2), false, false);// does not have age
        } finally {
            closeAndDeleteTable(NO_DISTINCTION_BETWEEN_NULL_AND_NON_EXISTENT_FIELDS);
        }
    }

    /**
     * With expectAgeField false the document must be exactly START_MAP then END_MAP. Otherwise one
     * "age" event sits between them: NULL when asNullType is true, DOUBLE when it is false. For
     * example (true, true) expects START_MAP, NULL named "age", END_MAP, then null.
     */
    private void verifyNullAndMissingFields(Document document, boolean expectAgeField, boolean asNullType) {
        final DocumentReader reader = document.asReader();
        assertEquals(START_MAP, reader.next());
        if (expectAgeField) {
            assertEquals(asNullType? NULL : DOUBLE, reader.next());
            assertEquals("age", reader.getFieldName());
        }
        assertEquals(END_MAP, reader.next());
        assertEquals(null, reader.next());
    }

    /**
     * Four matching rows hold "phone" as a double, a string, a map and an array. Selecting "*"
     * must return each with its own type rather than forcing one schema.
     */
    @Test
    public void test_limited_support_for_fields_with_different_schema()
            throws java.io.IOException, Exception {
        createTableAndLoad(LIMITED_SUPPORT_FOR_FIELDS_WITH_DIFFERENT_SCHEMA);
        try (DocumentStore docStore = getStore(LIMITED_SUPPORT_FOR_FIELDS_WITH_DIFFERENT_SCHEMA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("*")
                .where(connection_.newCondition()
                        .is("name", QueryCondition.Op.GREATER_OR_EQUAL, "user1")
                        .build())
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(4, docList.size());
            verifyDifferentSchemas(docList.get(0).asReader(), DOUBLE, 0);       // phone is double
            verifyDifferentSchemas(docList.get(1).asReader(), STRING, 0);       // phone is string
            verifyDifferentSchemas(docList.get(2).asReader(), START_MAP, 3);    // phone is map
            verifyDifferentSchemas(docList.get(3).asReader(), START_ARRAY, 11); // phone is array
        } finally {
            closeAndDeleteTable(LIMITED_SUPPORT_FOR_FIELDS_WITH_DIFFERENT_SCHEMA);
        }
    }

    /**
     * skipEvents counts the events between the phone event and the document's END_MAP, including a
     * nested END_MAP or END_ARRAY. So 0 fits a scalar, and 3 for the map case means two events of
     * content followed by the map's END_MAP.
     */
    private void verifyDifferentSchemas(DocumentReader reader, EventType phoneEventType,
            int skipEvents) {
        assertEquals(START_MAP, reader.next());
        assertEquals(STRING, reader.next());
        assertEquals("_id", reader.getFieldName());
        assertEquals(STRING, reader.next());
        assertEquals("name", reader.getFieldName());
        assertEquals(phoneEventType, reader.next());
        assertEquals("phone", reader.getFieldName());
        // Only checks that an event exists, not its type, so the nested contents are not pinned
        // down.
        for (int i = 0; i < skipEvents; ++i) {
            assertNotNull(reader.next());
        }
        assertEquals(END_MAP, reader.next());
        assertEquals(null, reader.next());
    }

    /**
     * All three rows match age >= 10 and each holds "AGE", "Age" and "age" as separate fields. The
     * test checks that they come back as three distinct fields instead of being merged.
     */
    @Test
    public void test_field_names_are_case_insensitive()
            throws java.io.IOException, Exception {
        createTableAndLoad(FIELD_NAMES_ARE_CASE_INSENSITIVE);
        try (DocumentStore docStore = getStore(FIELD_NAMES_ARE_CASE_INSENSITIVE)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("*")
                .where(connection_.newCondition()
                        .is("age", QueryCondition.Op.GREATER_OR_EQUAL, 10)
                        .build())
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(3, docList.size());
            verifyDocumentsWithDifferentCaseFields(docList.get(0));
            verifyDocumentsWithDifferentCaseFields(docList.get(1));
            verifyDocumentsWithDifferentCaseFields(docList.get(2));
        } finally {
            closeAndDeleteTable(FIELD_NAMES_ARE_CASE_INSENSITIVE);
        }
    }

    /**
     * Expects "AGE" as an array of two doubles, "Age" as a string and "age" as a double, in that
     * exact order after "_id". Each of the three documents must match this same shape.
     */
    private void verifyDocumentsWithDifferentCaseFields(Document doc) {
        final DocumentReader reader = doc.asReader();
        assertEquals(START_MAP, reader.next());
        assertEquals(STRING, reader.next());
        assertEquals("_id", reader.getFieldName());
        assertEquals(START_ARRAY, reader.next());
        assertEquals("AGE", reader.getFieldName());
        assertEquals(DOUBLE, reader.next());
        assertEquals(0, reader.getArrayIndex());
        assertEquals(DOUBLE, reader.next());
        assertEquals(1, reader.getArrayIndex());
        assertEquals(END_ARRAY, reader.next());
        assertEquals("AGE", reader.getFieldName());
        assertEquals(STRING, reader.next());
        assertEquals("Age", reader.getFieldName());
        assertEquals(DOUBLE, reader.next());
        assertEquals("age", reader.getFieldName());
        assertEquals(END_MAP, reader.next());
        assertEquals(null, reader.next());
    }

    ///////////////////////
    /// USER DATA TABLE ///
    ///////////////////////

    private static final String PROJECTION_PASSTHROUGH_USERDATA = "projection_passthrough_userdata";
    /**
     * The index is keyed on "age" and also holds "name.last" and "data.salary", so a query on age
     * that projects only those two fields can be answered from the index alone.
     */
    private static final String PROJECTION_PASSTHROUGH_USERDATA_INDEX = "index_on_field_age_with_covering_fields";

    /**
     * Runs once before any test. The user-data tests assume five rows and an index that is up to
     * date.
     */
    @BeforeClass
    public static void createUserDataTable() throws Exception {
        createTableAndLoad(PROJECTION_PASSTHROUGH_USERDATA, ImmutableMap.of(
                "name", "name",
                "data", "data"
                ));
        // The first array gives the indexed field and the second gives the covered fields carried
        // in the index.
        DBTests.createIndex(PROJECTION_PASSTHROUGH_USERDATA, PROJECTION_PASSTHROUGH_USERDATA_INDEX,
                new String[] { "age" }, new String[] { "name.last", "data.salary" } );

        // The five here matches the five documents the array-projection and index-scan tests
        // expect back.
        DBTests.waitForRowCount(PROJECTION_PASSTHROUGH_USERDATA, 5L);
        DBTests.waitForIndexFlush(PROJECTION_PASSTHROUGH_USERDATA);
    }

    /**
     * The table is deleted first and the shared connection closed last, after every test in the
     * class has finished.
     */
    @AfterClass
    public static void deleteUserDataTable() throws Exception {
        closeAndDeleteTable(PROJECTION_PASSTHROUGH_USERDATA);
        connection_.close();
    }

    /**
     * Projects only element 1 of "codes" over all five rows. Rows whose codes have a second
     * element get back a one-element array, and the rest get back an empty "codes" array.
     */
    @Test
    public void test_bug_28353_array_projection() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("codes[1]")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(5, docList.size());
            // Row 0's element is a string and row 3's is a double; the others yield an empty
            // array.
            verifyProjectedArrays(docList.get(0), 1, STRING);
            verifyProjectedArrays(docList.get(1), 0);
            verifyProjectedArrays(docList.get(2), 0);
            verifyProjectedArrays(docList.get(3), 1, DOUBLE);
            verifyProjectedArrays(docList.get(4), 0);
        }
    }

    /**
     * Only array_length 1 reads an element, and that element must report array index 1, its
     * position in the stored array, not 0. Any other length expects END_ARRAY straight after
     * START_ARRAY, and extra elemTypes beyond the first are ignored.
     */
    private void verifyProjectedArrays(Document doc, int array_length, EventType... elemTypes) {
        final DocumentReader reader = doc.asReader();
        assertEquals(START_MAP, reader.next());
       assertEquals(START_ARRAY, reader.next());
       assertEquals("codes", reader.getFieldName());
       if (array_length == 1) {
           assertEquals(elemTypes[0], reader.next());
           assertEquals(1, reader.getArrayIndex());
       }
       assertEquals(END_ARRAY, reader.next());
       assertEquals("codes", reader.getFieldName());
       assertEquals(END_MAP, reader.next());
       assertEquals(null, reader.next());
    }

    /**
     * Orders by "name.last" while selecting only "age", so the sort field must not leak into the
     * output.
     */
    @Test
    public void test_bug_27909_full_table_scan_ordered_field_not_projected() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("age")
                .orderBy("name.last")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            for (Document document: docList) {
                // getValue returns null for a path that is not in the projected document.
                assertNull(document.getValue("name.last"));
            }
        }
    }

    /**
     * Selects "name.last" but orders by the unprojected "age". The test passes only if an
     * OjaiException is thrown from the store, the query or the fetch.
     */
    @Test (expected = OjaiException.class)
    public void test_bug_27909_index_scan_ordered_field_not_projected() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("name.last")
                .orderBy("age")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            // Reached only if no exception is thrown, in which case the test fails because the
            // expected exception never came.
            assertEquals(5, docList.size());
        }
    }

    /**
     * The sort field is projected here, so every document must carry "name.last" and the list must
     * be in ascending last-name order.
     */
    @Test
    public void test_bug_27909_full_table_scan_ordered_field_projected() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("age", "name.last")
                .orderBy("name.last")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(5, docList.size());
            // Starting from the empty string makes the first comparison always pass, since any
            // string compares greater than or equal to "".
            String previousLastName = "";
            for (Document document: docList) {
                String lastName = document.getString("name.last");
                assertNotNull(lastName);
                assertTrue(lastName.compareTo(previousLastName) >= 0);
                previousLastName = lastName;
            }
        }
    }

    /**
     * The condition age > 0 keeps four of the five rows, and the age values read back must be
     * non-decreasing.
     */
    @Test
    public void test_bug_27909_index_scan_ordered_field_projected() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("name.last", "age")
                .where("{\"$gt\": {\"age\": 0}}")
                .orderBy("age")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(4, docList.size());
            // Starting from Integer.MIN_VALUE lets the first row's age pass regardless of its
            // value.
            int previousAge = Integer.MIN_VALUE;
            for (Document document: docList) {
                int age = document.getInt("age");
                assertTrue(age >= previousAge);
                previousAge = age;
            }
        }
    }

    @Ignore("https://issues.example/browse/MAPRDB-998")
    @Test
    public void test_covering_query() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("name.last", "data.salary")
                .where(connection_.newCondition()
                        .is("age", QueryCondition.Op.GREATER, 10)
                        .build())
                .orderBy("_id")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(4, docList.size());
            verifyUserData1(docList.get(0), "Harris", 125000L);
            verifyUserData1(docList.get(1), "Russel", "170200");
            verifyUserData1(docList.get(2), "Dylan", 136900L);
            verifyUserData1(docList.get(3), "Ackert", 112850L);
        }
    }

    /**
     * Expects "data" before "name" in the returned document, each holding only its projected
     * subfield. The salary event may be LONG or STRING, and the expected value must be a matching
     * Long or String.
     */
    private void verifyUserData1(Document user, String lastName, Object salary) {
        EventType evt = null;
        final DocumentReader reader = user.asReader();
        assertEquals(START_MAP, reader.next());
        assertEquals(START_MAP, reader.next());
        assertEquals("data", reader.getFieldName());
         // The event type is captured here so the branch below can read salary with the matching
         // getter.
         evt = reader.next(); // can be STRING or LONG
        assertEquals("salary", reader.getFieldName());
        if (evt == LONG) {
            // salary is an Object, so the long read back is boxed to Long and compared by equals;
            // an Integer or String expected value would fail here.
            assertEquals(salary, reader.getLong());
        } else if (evt == STRING) {
            assertEquals(salary, reader.getString());
        } else {
            fail("Unexpected type: " + evt);
        }
        assertEquals(END_MAP, reader.next());
        assertEquals(START_MAP, reader.next());
        assertEquals("name", reader.getFieldName());
        assertEquals(STRING, reader.next());
        assertEquals("last", reader.getFieldName());
        assertEquals(lastName, reader.getString());
        assertEquals(END_MAP, reader.next());
        assertEquals(END_MAP, reader.next());
        assertEquals(null, reader.next());
    }

    /**
     * Selects "_id" and the whole "codes" array for rows with age > 20, which is not covered by
     * the index. The three rows come back in _id order.
     */
    @Test
    public void test_non_covering_query() throws Exception {
        try (DocumentStore docStore = getStore(PROJECTION_PASSTHROUGH_USERDATA)) {
            Query query = connection_.newQuery()
                .setOption("ojai.mapr.query.force-drill", true)
                .select("_id", "codes")
                .where(connection_.newCondition()
                        .is("age", QueryCondition.Op.GREATER, 20)
                        .build())
                .orderBy("_id")
                .build();
            List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
            assertEquals(3, docList.size());
            // Each array lists the full event sequence inside "codes"; the third row's codes holds
            // a map with a double and a string, so its START_MAP and END_MAP appear too.
            verifyUserData2(docList.get(0), new EventType[] { DOUBLE, STRING, DOUBLE });
            verifyUserData2(docList.get(1), new EventType[] { TIMESTAMP, DOUBLE });
            verifyUserData2(docList.get(2), new EventType[] { START_MAP, DOUBLE, STRING, END_MAP });
        }
    }
    /**
     * The loop replays the given events one by one between the array's START_ARRAY and END_ARRAY,
     * so the array must hold exactly those events in that order. Nothing may follow "codes" except
     * the document's END_MAP.
     */
    private void verifyUserData2(Document user, EventType[] arrayEvents) {
        final DocumentReader reader = user.asReader();
        assertEquals(START_MAP, reader.next());
        assertEquals(STRING, reader.next());
        assertEquals("_id", reader.getFieldName());
        assertEquals(START_ARRAY, reader.next());
        assertEquals("codes", reader.getFieldName());
        for (EventType arrayEvent : arrayEvents) {
            assertEquals(arrayEvent, reader.next());
        }
        assertEquals(END_ARRAY, reader.next());
        assertEquals("codes", reader.getFieldName());
        assertEquals(END_MAP, reader.next());
        assertEquals(null, reader.next());
    }
}

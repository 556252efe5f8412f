/*
 * Static helpers for OJAI driver tests: a single shared driver, a connection factory, streaming
 * collection of query results, query-plan inspection, loose document comparison and checks of
 * encoded SQL projections. Tables are created and loaded from classpath JSON resources named after
 * the table, tracked by local name in tables_ and tablesPath_, and closed and deleted through
 * closeAndDeleteTable. Tables queued with addCleanupTable are deleted after each test class by
 * cleanup. Several query helpers take any DocumentStream and rely on it also implementing
 * OjaiQueryProperties to read its plan, query path or index used.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.galvitor.db.Table;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.drill.exec.util.EncodedSchemaPathSet;
import org.junit.AfterClass;
import org.junit.Assert;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;

/**
 * This base class handles tables in MapR-DB for OJAI tests.  Each table is identified by a local table name,
 * which is a string chosen by the developer.
 */
public class OjaiTest extends BaseTest {

  /**
   * Created once when the class initializes; if the driver registered for this URL is not an
   * OjaiDriver, the cast fails during class initialization.
   */
  private static final OjaiDriver OJAI_DRIVER =(OjaiDriver) DriverManager.getDriver("ojai:mapr:@");

  public static OjaiDriver getDriver() {
    return OJAI_DRIVER;
  }

  /**
   * Each call opens a new connection whose client configuration file lies under MAPR_HOME, or
   * under a fixed default directory when that variable is unset. The caller owns the connection
   * and must close it.
   */
  public static OjaiConnection getConnection() {
    Document connectionOptions = getDriver().newDocument();

    String maprHome = System.getenv("MAPR_HOME");
    if (maprHome == null) {
      maprHome = "/opt/mapr";
    }

    connectionOptions.set("mapr.client.conf_file", maprHome + "/conf/mapr-clusters.conf");

    Connection connection = getDriver().connect("ojai:mapr:", connectionOptions);

    // The assert is checked only when assertions are enabled; without it, a wrong type still fails
    // at the cast below with ClassCastException.
    assert connection instanceof OjaiConnection;
    return (OjaiConnection) connection;
  }

  /**
   * Out-parameter holder: collectStreamingFind stores the stream it opens here so a caller can
   * inspect it afterwards. By then the try-with-resources block has already closed that stream.
   */
  public static class DocumentStreamRef {
    public DocumentStream docStream;
  }

  /**
   * Runs the query in push mode and returns the documents collected in docList. The listener is
   * given docList and doneSem, and any exception the listener recorded is rethrown only after the
   * stream has been closed.
   */
  public static List<Document> collectStreamingFind(DocumentStore docStore, Query query, int timeoutSeconds,
                                                    DocumentStreamRef docStreamRef)
    throws Exception {
    List<Document> docList = new LinkedList<Document>();

    Semaphore doneSem = new Semaphore(0);

    CollectingDocumentListener cdl = new CollectingDocumentListener(docList, doneSem);
    // the DocumentStream contains resources from the DocumentStore that need to be released
    try (DocumentStream docStream = docStore.findQuery(query)) {

      if (docStreamRef != null) {
        docStreamRef.docStream = docStream;
      }

      docStream.streamTo(cdl);

      try {
        // Blocks for at most timeoutSeconds waiting for one permit on doneSem; the stream is
        // closed when the enclosing block exits in either case.
        doneSem.tryAcquire(1, timeoutSeconds, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        System.out.println("timeout (" + timeoutSeconds + ") exceeded, cancelling");
        docStream.close();
      }
    }

    Exception ex = cdl.getException();
    if (ex != null) {
      throw ex;
    }

    return docList;
  }

  /**
   * Returns null rather than throwing for streams without query properties; getQueryPath and
   * getIndexUsed pass that on as null.
   */
  public static OjaiQueryProperties getQueryProperties(DocumentStream docStream) {
    if (docStream instanceof OjaiQueryProperties) {
     return (OjaiQueryProperties)docStream;
    }
    return null;
  }

  /**
   * Unlike getQueryProperties, this rejects a stream without query properties with
   * IllegalArgumentException. Each stream appends its own entries to the list;
   * DelayDocumentFilter, for example, appends its upstream's entries before its own.
   */
  public static List<Map<String, Object>> getQueryPlan(DocumentStream docStream) {
    Preconditions.checkArgument(docStream instanceof OjaiQueryProperties);
    OjaiQueryProperties queryProperties = (OjaiQueryProperties) docStream;
    List<Map<String, Object>> planList = new LinkedList<Map<String, Object>>();
    queryProperties.getQueryPlan(planList);
    return planList;
  }

  public static String getQueryPlanString(DocumentStream docStream) {
    List<Map<String, Object>> queryPlan = getQueryPlan(docStream);
    return OjaiDocumentStore.queryPlanToString(queryPlan);
  }

  public static OjaiQueryProperties.QueryPath getQueryPath(DocumentStream docStream) {
    OjaiQueryProperties queryProperties = getQueryProperties(docStream);
    if (queryProperties != null) {
      return queryProperties.getQueryPath();
    }
    return null;
  }

  public static String getIndexUsed(DocumentStream docStream) {
    OjaiQueryProperties queryProperties = getQueryProperties(docStream);
    if (queryProperties != null) {
      return queryProperties.getIndexUsed();
    }
    return null;
  }

  public static boolean isNearlyEqual(Document fetchedDoc, Document originalDoc) {
    Map<String, Object> originalMap = originalDoc.asMap();
    Map<String, Object> fetchedMap = fetchedDoc.asMap();
    return isNearlyEqual(fetchedMap, originalMap);
  }

  /**
   * Looser than equals: every original field must exist in fetched with an equal value, and nested
   * Documents and Maps are compared recursively. Extra fetched fields are accepted when they are
   * _id, null, a scalar, or an empty list or map. For example, original {a:1} against fetched
   * {_id:"x", a:1, tags:[]} gives true, but against {a:1, tags:["t"]} gives false.
   */
  public static boolean isNearlyEqual(Map<String, Object> fetchedMap, Map<String, Object> originalMap) {
    HashSet<String> originalFields = new HashSet<String>();

    // first check whether the fetched Document has all of the fields in the original Document
    Set<Map.Entry<String, Object>> originalSet = originalMap.entrySet();
    for (Map.Entry<String, Object> originalEntry : originalSet) {
      String fieldName = originalEntry.getKey();
      Object originalObject = originalEntry.getValue();
      Object fetchedObject = fetchedMap.get(fieldName);
      // A missing field and a field holding null both count as absent, so an original field whose
      // value is null never matches.
      if (fetchedObject == null) {
        return false;
      }

      if (originalObject instanceof Document) {
        if (!isNearlyEqual((Document) fetchedObject, (Document) originalObject)) {
          return false;
        }
      } else if (originalObject instanceof Map) {
        if (!isNearlyEqual((Map<String, Object>) fetchedObject, (Map<String, Object>) originalObject)) {
          return false;
        }
      } else if (!fetchedObject.equals(originalObject)) {
        System.out.println("isNearlyEqual false for fetchedObject " + fetchedObject + " originalObject " + originalObject + " type " + fetchedObject.getClass().getName());
        return false;
      }
      // Remembered so that the second pass skips fields already compared.
      originalFields.add(fieldName);
    }

    // now check that any remaining lists or maps in the fetched Document are empty
    Set<Map.Entry<String, Object>> fetchedSet = fetchedMap.entrySet();
    for (Map.Entry<String, Object> fetchedEntry : fetchedSet) {
      String fieldName = fetchedEntry.getKey();
      if ((originalFields.contains(fieldName)) || (fieldName.equals("_id"))) {
        // this field was already processed, or is the "_id" field
        continue;
      }

      Object v = fetchedEntry.getValue();
      if (v == null) {
        continue;
      }

      if (v instanceof List) {
        if (((List) v).size() != 0) {
          // there's some data in a field that wasn't in the original
          return false;
        }
      } else if (v instanceof Map) {
        if (((Map) v).size() != 0) {
          // there's some data in a field that wasn't in the original
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Matches a SQL string that starts with select, followed by one or more comma-separated
   * t.`$$name` columns and then from; group 1 captures the whole column list.
   */
  private static final Pattern ENCODED_FIELD_MATCHER = Pattern.compile("^select ((\\,?t\\.`\\$\\$[a-zA-Z0-9]+`)+) from");

  /**
   * Asserts that the encoded projection in sql decodes to exactly the given fields, no more and no
   * fewer, once the mandatory $$document column is taken out.
   */
  public static void assertEncodedFields(String sql, String... fields) {
    Matcher matcher = ENCODED_FIELD_MATCHER.matcher(sql);
    Assert.assertTrue(matcher.find());
    HashSet<String> fieldSet = new HashSet<String>(fields.length);
    for(String field : fields) {
      fieldSet.add(field);
    }

    LinkedList<String> encodedPathList = new LinkedList<String>();

    String encodedGroup = matcher.group(1);
    Assert.assertNotNull(encodedGroup);
    String[] encodedMatches = encodedGroup.split(",");
    for (String encodedMatch : encodedMatches) {
      // strip the "t.`" prefix and the closing backquote
      String usePath = encodedMatch.substring(encodedMatch.indexOf('.') + 2, encodedMatch.length() - 1);
      encodedPathList.add(usePath);
    }

    // The $$document column must be present, and it is removed before decoding so it never counts
    // as a requested field.
    Assert.assertTrue(encodedPathList.remove("$$document"));

    String[] encodedPaths = new String[encodedPathList.size()];
    encodedPathList.toArray(encodedPaths);
    String[] decodedPaths = EncodedSchemaPathSet.decode(encodedPaths);
    HashSet<String> projectionSet = new HashSet<String>(decodedPaths.length);
    for(String decodedPath : decodedPaths) {
      projectionSet.add(decodedPath);
    }

    for(String fieldString : fieldSet) {
      Assert.assertTrue("SQL string is missing " + fieldString, projectionSet.contains(fieldString));
    }

    for(String projectionString : projectionSet) {
      Assert.assertTrue("SQL string has extra field " + projectionString, fieldSet.contains(projectionString));
    }
  }

  /**
   * When theId is null, only the presence of some id is checked. In either case the serialized
   * form must contain an "_id": key exactly when expectId is true.
   */
  public static void assertIdString(Document doc, String theId, boolean expectId) {
    Assert.assertNotNull(doc);

    if (theId == null) {
      Assert.assertNotNull(doc.getId());
    } else {
      String id = doc.getIdString();
      Assert.assertEquals(theId, id);
    }

    String docString = doc.toString();
    Assert.assertEquals(expectId, docString.contains("\"_id\":"));
  }

  /**
   * Both maps are keyed by the developer's local table name: tables_ holds the open handle and
   * tablesPath_ the full path, and only createTableAndLoad adds entries to them.
   */
  private static final Map<String, Table> tables_ = Maps.newHashMap();
  private static final Map<String, String> tablesPath_ = Maps.newHashMap();
  private static final String BASE_RESOURCE_PATH = "/com/galvitor/ojai/driver/test/";
  private static final int STRING_BUFFER_SIZE = 100;

  protected static String getTablePath(String tableName) {
    return tablesPath_.get(tableName);
  }

  protected static int createTableAndLoad(String tableName) throws IOException {
    return createTableAndLoad(tableName, null);
  }

  // Should only be called for each test table within the scope of a single test.
  protected static int createTableAndLoad(String tableName, Map<String, String> cfPath) throws IOException {
    // A second call for the same name without an intervening closeAndDeleteTable fails with
    // IllegalStateException, because tables_ still holds the first table.
    Preconditions.checkState(!tables_.containsKey(tableName),
            String.format("A table by name %s is already created by another test.", tableName));

    // When cfPath is given, it is passed on to table creation.
    Table table = (cfPath == null) ? DBTests.createOrReplaceTable(tableName) : DBTests.createOrReplaceTable(tableName, cfPath);
    tables_.put(tableName, table);
    String tablePath = DBTests.getTablePath(tableName).toString();
    tablesPath_.put(tableName, tablePath);

    // Returns the number of documents loaded from the JSON resource named after the table.
    return loadTable(tableName);
  }

  protected static int loadTable(String tableName) throws IOException {
    // use try-with-resources to ensure table is closed
    try (Table table = DBTests.createOrGetTable(tableName)) {
      return loadTable(table, tableName);
    }
  }

  public static InputStream openResource(String fileName) throws IOException {
    final String filePath = BASE_RESOURCE_PATH + fileName;
    return OjaiTest.class.getResourceAsStream(filePath);
  }

  /**
   * Reads the whole resource fileName.txt in chunks of STRING_BUFFER_SIZE characters and uses the
   * text as a String.format pattern, so a literal percent sign in the file must be written as %%.
   */
  protected static String loadString(String fileName, Object...args) throws IOException {
    StringBuffer sb = new StringBuffer();
    char[] buffer = new char[STRING_BUFFER_SIZE];

    try(
      InputStream in = openResource(fileName + ".txt");
      InputStreamReader isr = new InputStreamReader(in)
      ) {
      int readCount;
      // read returns -1 only at the end of the stream; a smaller positive count is just a partial
      // chunk, so the loop continues until -1.
      do {
        readCount = isr.read(buffer, 0, buffer.length);
        if (readCount > 0) {
         sb.append(buffer, 0, readCount);
        }
      } while(readCount != -1);
     }

    final String fileString = sb.toString();
    return String.format(fileString, args);
  }

  /**
   * Inserts or replaces each document from the resource fileName.json, flushes once after the
   * loop, and returns how many documents were read.
   */
  protected static int loadTable(Table table, String fileName) throws IOException {
    int count = 0;
    try (
      InputStream in = openResource(fileName + ".json");
      DocumentStream stream = Json.newDocumentStream(in);
    ) {
      for (Document doc : stream) {
        table.insertOrReplace(doc);
        ++count;
      }
    }
    table.flush();

    return count;
  }

  /**
   * Does nothing for names not created through createTableAndLoad; otherwise it removes and closes
   * the kept handle before deleting the table.
   */
  protected static void closeAndDeleteTable(String tableName) throws IOException {
    Table table = tables_.get(tableName);
    if (table != null) {
      tables_.remove(tableName).close();
      DBTests.deleteTables(new String[]{tableName});
    }
  }

  // this method is useful for testing whether an appropriate index is being used in a query. The queryPath will be compared against the OjaiQueryProperties of the DocumentStream.
  public static void assertQueryPath(DocumentStream docStream, OjaiQueryProperties.QueryPath queryPath) {
    Assert.assertTrue(docStream instanceof OjaiQueryProperties);
    OjaiQueryProperties oqp = (OjaiQueryProperties) docStream;
    Assert.assertEquals(queryPath, oqp.getQueryPath());
  }


  /**
   * Static, so the list is shared by every subclass and thread; every access synchronizes on the
   * list itself.
   */
  private static final List<String> cleanupTables = new LinkedList<String>();

  protected void addCleanupTable(String tableName) {
    synchronized(cleanupTables) {
      cleanupTables.add(tableName);
    }
  }

  // this method determines whether a simple query against a single table has correctly returned the expected results, and that expectedIndex was used if specified
  public static void simpleQueryCheck(DocumentStore docStore, Query unbuiltQuery, Set<String> expectedIds,
                                      String expectedIndex) {
    // Builds a new OjaiQuery from the caller's query so that the hint option is set on it before
    // build() is called.
    Query query = new OjaiQuery(unbuiltQuery);

    if (expectedIndex != null) {
      query.setOption("ojai.mapr.query.hint-using-index", expectedIndex);
    }

    query.build();

    // the DocumentStream may contain resources from the DocumentStore that need to be released
    try(DocumentStream docStream = docStore.findQuery(query)) {
      int count = 0;
      Set<String> gotIds = new HashSet<String>(expectedIds.size());
      // Every returned id must be among the expected ones. Afterwards the count comparison catches
      // expected ids that never came back and reports them as a set difference.
      for (Document doc : docStream) {
        String id = doc.getIdString();
        boolean contained = expectedIds.contains(id);
        Assert.assertTrue(expectedIds + " didn't contain " + id, contained);
        gotIds.add(id);
        ++count;
      }
      if (count != expectedIds.size()) {
        HashSet<String> missingIds = new HashSet<String>(expectedIds);
        missingIds.removeAll(gotIds);
        Assert.fail("missing these ids " + missingIds);
      }

      // Checked after iteration, against the index the stream reports through its query
      // properties.
      if (expectedIndex != null) {
        String indexUsed = OjaiTest.getIndexUsed(docStream);
        Assert.assertEquals(expectedIndex, indexUsed);
      }
    }
  }

  @AfterClass
  public static void cleanup() throws IOException {
    synchronized(cleanupTables) {
      for(String tableName : cleanupTables) {
        DBTests.deleteTables(new String[] {tableName});
      }
      cleanupTables.clear();
    }
  }

  // orders nulls after all non-null strings
  public static final Comparator<String> STRING_CMP_W_NULL = new Comparator<String>() {
    @Override
    public int compare(String o1, String o2) {
      // For example, sorting ["b", null, "a"] gives ["a", "b", null], and two nulls compare equal.
      if (o1 == null) {
        if (o2 == null) {
          return 0;
        }
        return 1;
      } else if (o2 == null) {
        return -1;
      }
      return o1.compareTo(o2);
    }
  };
}

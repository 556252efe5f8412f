/*
 * Integration tests that run OJAI queries against cluster tables and check both which documents
 * come back and which fields or indexes the store reports. Shared tables are prepared lazily
 * through prepare(connection). The SharedTestTableLoader subclasses load data in super.initialize
 * and then add their own secondary indexes; the SharedTestTable subclasses create, index and fill
 * the table themselves and record the expected id sets while inserting. Each test builds a Query,
 * sometimes copying it into OjaiQuery to add force-direct, force-drill or hint-using-index
 * options, runs find, and checks the results with simpleQueryCheck, simpleSelectCheck or inline
 * loops. A few tests create their own tables from a seeded Random, and two send raw SQL through a
 * DrillDocumentStream.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import com.galvitor.utils.ImmutableArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

@Category({ClusterTest.class})
public class TestOjaiSelect extends OjaiTest {
  // Formats the arguments as "[a, b, c]" for assertion messages; no arguments give "[]", and a
  // null element throws because toString is called on it.
  private static String arrayToString(Object... objects) {
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    boolean needComma = false;
    for (Object object : objects) {
      // The comma flag is set after the first element is appended, so a separator goes only
      // between elements and never before the first one.
      if (needComma) {
        sb.append(", ");
      }
      sb.append(object.toString());
      needComma = true;
    }
    sb.append(']');

    return sb.toString();
  }

  // Runs the query, feeds every returned document's reader into one PathCollector, and then
  // asserts that no collected path falls outside projectedFields. The check is on the shape of the
  // results only: it never counts documents, so an empty result also passes.
  private void simpleSelectCheck(DocumentStore docStore, Query query, String... projectedFields) {
    PathCollector pathCollector = new PathCollector();
    // The try-with-resources closes the stream before the paths are checked, so the assertion sees
    // the complete result set.
    try (DocumentStream docStream = docStore.find(query)) {
      for (Document doc : docStream) {
        pathCollector.collect(doc.asReader());
      }
    }

    // The failure message lists both the requested projection and the paths that escaped it, so a
    // failing run shows which field leaked into the output.
    List<String> extraPaths = pathCollector.getExtraPaths(projectedFields);
    Assert.assertTrue(
      "fields " + arrayToString(projectedFields) + " extraPaths " + extraPaths,
      extraPaths.isEmpty());
  }

  // Shared by several tests below; each test calls prepare on it and uses the table name it
  // returns.
  private static final SharedTestTable sharedTableElementAndArrayCond =
    new SharedTestTableLoader("testElementAndArrayCond");

  // Checks that projecting a field nested inside an array element ("a[].b") returns only that path
  // when the query is forced onto the direct path.
  @Test
  public void testQuery_maprdb1046() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableElementAndArrayCond.prepare(connection);

      String projectField = "a[].b";
      Query queryUnbuilt = connection.newQuery()
        .select(projectField);

      // OjaiQuery is built from the unbuilt query so that the base query can still be reused; the
      // option selects direct execution before build is called.
      Query queryDirect = new OjaiQuery(queryUnbuilt)
        .setOption("ojai.mapr.query.force-direct", true)
        .build();
      new OjaiQuery(queryUnbuilt)
        .setOption("ojai.mapr.query.force-drill", true)
        .build();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleSelectCheck(docStore, queryDirect, "a[].b");
      }
    }
  }

  // An AND whose first branch is IN over an empty list can match nothing, so the whole condition
  // must match no document, even though some rows have s equal to "three".
  @Test
  public void testQuery_maprdb1082() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableElementAndArrayCond.prepare(connection);

      Query query = connection.newQuery()
        .select("_id", "s")
        .where(connection.newCondition()
          .and()
          .in("i", ImmutableList.of())
          .is("s", QueryCondition.Op.EQUAL, "three")
          .close()
          .build())
        .build();

      // The loop still reads each id, so a stray result shows up as a non-zero count rather than
      // going unnoticed.
      try (DocumentStore docStore = connection.getStore(tableName)) {
        int count = 0;
        try (DocumentStream docStream = docStore.find(query)) {
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertNotNull(id);

            ++count;
          }
        }

        Assert.assertEquals(0, count);
      }
    }
  }

  // Runs one query and requires exactly numRows results. Each document's x.y.z must equal its
  // numeric id, because the loader in testQuery_maprdb1117 stores z = i under id
  // String.valueOf(i). It also requires getIndexUsed to report rawTableName for every query passed
  // in, including the hinted ones.
  private static void maprdb1117_query(
    DocumentStore docStore, Query query, int numRows, String rawTableName) {
    try (DocumentStream docStream = docStore.find(query)) {
      int count = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        Assert.assertNotNull(id);
        // Reads a field inside the projected "x.y" map. This proves that projecting a parent path
        // still returns its nested leaves.
        int z = doc.getInt("x.y.z");
        Assert.assertEquals(Integer.parseInt(id), z);
        ++count;
      }
      Assert.assertEquals(numRows, count);
      Assert.assertEquals(rawTableName, getIndexUsed(docStream));
    }
  }

  // Creates its own table with two covering indexes and 30 rows. It then runs the same projection
  // three ways: unhinted, hinted at the x.y.z index, and hinted at the a.b/x.y.z index.
  @Test
  public void testQuery_maprdb1117() throws Exception {
    String rawTableName = "maprdb1117";
    int numRows = 30;
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName))
    {
      Path tablePath = table.getPath();

      String abxyzIndexName = rawTableName + "_ab_xyz_idx";
      // The index is keyed on "a.b" and "x.y.z" and also includes those two fields. No inserted
      // row ever sets a.b, so every row has that key missing.
      DBTests.createIndex(
        table, abxyzIndexName, false, 0,
        new String[] {"a.b", "x.y.z"}, null,
        new String[] {"a.b", "x.y.z"});
      String xyzIndexName = rawTableName + "_xyz_idx";
      DBTests.createIndex(
        table, xyzIndexName, false, 0,
        new String[] {"x.y.z"}, null,
        new String[] {"x.y.z"});

      // A fixed seed makes the generated strings the same on every run, so a failure can be
      // reproduced with identical data.
      Random random = new Random(1117L);
      StringGenerator sGenerator = new StringGenerator(64, random);
      // Row i gets id "i" and the value {x: {y: {s: <random string>, z: i}}}; for example, row 7
      // has id "7" and x.y.z = 7.
      for (int i = 0; i < numRows; ++i) {
        Document doc = connection.newDocument();
        doc.setId(Integer.toString(i));

        Map<String, Object> yMap = new HashMap<>();
        yMap.put("s", sGenerator.nextString());
        yMap.put("z", i);

        Map<String, Object> xMap = new HashMap<>();
        xMap.put("y", yMap);

        doc.set("x", xMap);
        table.insert(doc);
      }
      // The table is flushed and both waits complete before any query runs, so the indexes and the
      // row count reflect all 30 inserts.
      table.flush();
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, numRows);

      Query unbuiltQuery = connection.newQuery()
        .select("x.y");
      // Both hinted queries wrap the same unbuilt query, so they differ only in the
      // hint-using-index option.
      Query queryXYZIndex = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.hint-using-index", xyzIndexName)
        .build();
      Query queryABXYZIndex = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.hint-using-index", abxyzIndexName)
        .build();

      try (DocumentStore docStore = connection.getStore(tablePath.toString())) {
        // The base query is built here, after the two OjaiQuery copies were made from it in its
        // unbuilt state.
        maprdb1117_query(docStore, unbuiltQuery.build(), numRows, rawTableName);
        maprdb1117_query(docStore, queryXYZIndex, numRows, rawTableName);
        maprdb1117_query(docStore, queryABXYZIndex, numRows, rawTableName);
      }
    }
  }

  // Extends the shared loader: super.initialize loads the data, and this subclass then adds an
  // index whose name depends on the trial table name.
  private static class SharedTableMaprdb1225 extends SharedTestTableLoader {
    private String indexName;

    public SharedTableMaprdb1225() {
      super("testMaprdb1225");
    }

    /**
     * Returns null until initialize has run; the test reads it only after prepare.
     */
    public String getIndexName() {
      return indexName;
    }

    @Override
    protected String initialize(Connection connection, String trialRawTableName) throws Exception {
      String tableName = super.initialize(connection, trialRawTableName);

      // The index is keyed on a[].b and a[].c and includes x, so a query on those array elements
      // can be answered from the index.
      indexName = trialRawTableName + "_b_c_idx";
      // getTable receives the bare name, because tableName returned by super.initialize is a full
      // path.
      try (JsonTable table = DBTests.getTable(DBTests.getNameWithoutPath(tableName))) {
        DBTests.createIndex(
          table, indexName, false, 0,
          new String[] {"a[].b", "a[].c"}, null,
          new String[] {"x"});
      }

      return tableName;
    }
  }

  private static final SharedTableMaprdb1225 sharedTableMaprdb1225 =
    new SharedTableMaprdb1225();

  @Test
  public void testQuery_maprdb1225() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1225.prepare(connection);
      String indexName = sharedTableMaprdb1225.getIndexName();

      // Each elementAnd requires a single element of its array to satisfy all of its inner
      // conditions together. One element of a must have both b=17 and c=42, and one element of x
      // must have both y=5 and z=15. The outer and() joins the two groups.
      Query query = connection.newQuery()
        .select("a", "_id", "x")
        .where(connection.newCondition()
          .and()
          .elementAnd("a[]")
          .is("b", QueryCondition.Op.EQUAL, 17)
          .is("c", QueryCondition.Op.EQUAL, 42)
          .close()
          .elementAnd("x[]")
          .is("y", QueryCondition.Op.EQUAL, 5)
          .is("z", QueryCondition.Op.EQUAL, 15)
          .close()
          .close()
          .build());

      // Only document "002" satisfies both element-wise conditions. The check also expects the
      // a[].b/a[].c index to serve the query.
      ImmutableSet<String> idList = ImmutableSet.of(
        "002");

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, query, idList, indexName);
      }
    }
  }

  // Projects only "_id" under a point condition on _id and asserts that no other path appears in
  // the result.
  @Test
  public void testQuery_maprdb1140() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableElementAndArrayCond.prepare(connection);

      Query query = connection.newQuery()
        .select("_id")
        .where(connection.newCondition()
          .is("_id", QueryCondition.Op.EQUAL, "002")
          .build())
        .build();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleSelectCheck(docStore, query, "_id");
      }
    }
  }

  // Uses the find(condition, fields...) overload instead of a Query object and requires exactly
  // one matching document with the requested id.
  @Test
  public void testQuery_maprdb1140_2() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableElementAndArrayCond.prepare(connection);

      String docId = "002";
      QueryCondition queryCondition = connection.newCondition()
        .is("_id", QueryCondition.Op.EQUAL, docId)
        .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(queryCondition, "_id"))
      {
        int count = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();

          Assert.assertEquals(id, docId);
          ++count;
        }

        Assert.assertEquals(1, count);
      }
    }
  }

  // Same check as the previous test, but on a one-document table created here instead of the
  // shared loaded table.
  @Test
  public void testQuery_maprdb1140_3() throws Exception {
    String rawTableName = "maprdb1140_3";
    String docId = "document1";
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName))
    {
      Path tablePath = table.getPath();

      Document theDoc = connection.newDocument();
      theDoc.set("name", "sample_name");
      // insertOrReplace lets the test run again when createOrGetTable returns a table that already
      // holds document1.
      table.insertOrReplace(docId, theDoc);
      table.flush();

      QueryCondition queryCondition = connection.newCondition()
        .is("_id", QueryCondition.Op.EQUAL, docId)
        .build();

      try (DocumentStore docStore = connection.getStore(tablePath.toString());
           DocumentStream docStream = docStore.find(queryCondition, "_id"))
      {
        int count = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();

          Assert.assertEquals(id, docId);
          ++count;
        }

        Assert.assertEquals(1, count);
      }
    }
  }

  // Lazily computed list of primes indexed from 0: get(0)=2, get(1)=3, get(2)=5, get(3)=7,
  // get(4)=11.
  private static class Primes {
    /**
     * The cache is static, so every Primes instance shares it and values computed earlier are
     * reused. The list is never synchronized.
     */
    private static final ArrayList<Integer> primes = new ArrayList<Integer>();

    /**
     * Fills the cache up to index i in order, so compute(j) can always read get(j-1) and the
     * smaller primes from the cache without extending it again.
     */
    public int get(int i) {
      if (i >= primes.size()) {
        primes.ensureCapacity(i + 1);
        for (int j = primes.size(); j <= i; ++j) {
          primes.add(compute(j));
        }
      }

      return primes.get(i);
    }

    /**
     * Starts from the previous prime plus 2 and tests only odd candidates, dividing by odd primes
     * from get(1)=3 upward. A candidate that divides evenly is bumped by 2 and the test restarts.
     * Example for i=4: get(3)=7, candidate 9 is divisible by 3, candidate 11 passes 3 and 5 (25 >
     * 11), and 11 is returned.
     */
    protected Integer compute(int i) {
      if (i > 1) {
        int lastPrime = get(i - 1);
        int newPrime = lastPrime + 2;
    l1 :
        while (true) {
          int divisor = 1;
          // The bound is checked with the previous divisor before the next one is fetched. So for
          // 49 the divisors tried are 3, 5 and then 7, and 7*7 == 49 is still caught.
          for (int pidx = 1; (divisor * divisor) < newPrime; ) {
            divisor = get(pidx);

            int quotient = (newPrime / divisor);
            if (quotient * divisor == newPrime) {
              newPrime += 2;
              // Jumping to the labelled loop restarts the inner for statement, so divisor and pidx
              // are reset for the new candidate.
              continue l1;
            }

            ++pidx;
          }
          return newPrime;
        }
      }

      // Base cases: index 0 yields 2 and index 1 yields 3. Every later prime is derived from
      // these.
      return i + 2;
    }
  }

  // Builds its own table with four single-field indexes and 687 rows. While inserting, it records
  // the ids each exists, matches, typeOf and sizeOf test should get back. All of these fields are
  // assigned only in initialize, so the getters return null until it has run.
  private static class SharedTableMaprdb972 extends SharedTestTable {
    private String existsIndexName;
    private ImmutableSet<String> existsIds;
    /**
     * Needs one arbitrary character on each side of "xyzabc", so an f_matches value that merely
     * starts or ends with it does not match.
     */
    private static final String matchesRegex = ".xyzabc.";
    private String matchesIndexName;
    private ImmutableSet<String> matchesIds;
    private String typeOfIndexName;
    private ImmutableSet<String> typeOfArrayIds;
    private ImmutableSet<String> typeOfDateIds;
    private ImmutableSet<String> typeOfNullIds;
    private ImmutableSet<String> typeOfShortIds;
    private ImmutableSet<String> typeOfStringIds;

    interface ValueFactory {
      Value makeValue(Random random);
    }

    /**
     * Maps each of the 14 Value.Type keys registered below to a generator of a random value of
     * that type. initialize uses it to fill f_typeOf.
     */
    private static final ImmutableMap<Value.Type, ValueFactory> VALUE_FACTORY;
    static {
      HashMap<Value.Type, ValueFactory> valueFactory = new HashMap<>();
      valueFactory.put(Value.Type.ARRAY, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          // The length is drawn from 0..31, so an array value may be empty.
          Object[] ints = new Integer[random.nextInt(32)];
          for (int i = 0; i < ints.length; ++i) {
            ints[i] = random.nextInt();
          }
          return new Values.ArrayValue(ints);
        }
      });
      valueFactory.put(Value.Type.BINARY, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          // The length is drawn from 0..511, so a binary value may have zero bytes.
          byte[] bytes = new byte[random.nextInt(512)];
          random.nextBytes(bytes);
          return new Values.BinaryValue(ByteBuffer.wrap(bytes));
        }
      });
      valueFactory.put(Value.Type.BOOLEAN, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          return new Values.BooleanValue(random.nextBoolean());
        }
      });
      valueFactory.put(Value.Type.BYTE, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          // nextInt(Byte.MAX_VALUE) yields 0..126, so the cast never goes negative.
          return new Values.ByteValue((byte) random.nextInt(Byte.MAX_VALUE));
        }
      });
      valueFactory.put(Value.Type.DATE, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          // The year is drawn from 2000..2027, the month from 1..12 and the day from 1..28, so
          // every combination is a real calendar date.
          ODate date = new ODate(2000 + random.nextInt(28), 1 + random.nextInt(12), 1 + random.nextInt(28));
          return new Values.DateValue(date);
        }
      });
      valueFactory.put(Value.Type.DOUBLE, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          return new Values.DoubleValue(random.nextDouble());
        }
      });
      valueFactory.put(Value.Type.FLOAT, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          return new Values.FloatValue(random.nextFloat());
        }
      });
      valueFactory.put(Value.Type.INT, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          return new Values.IntValue(random.nextInt());
        }
      });
      valueFactory.put(Value.Type.LONG, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          return new Values.LongValue(random.nextLong());
        }
      });
      valueFactory.put(Value.Type.NULL, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          return Values.NULL;
        }
      });
      valueFactory.put(Value.Type.SHORT, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          // nextInt(Short.MAX_VALUE) yields 0..32766, so the cast stays non-negative.
          return new Values.ShortValue((short) random.nextInt(Short.MAX_VALUE));
        }
      });
      valueFactory.put(Value.Type.STRING, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          // A new generator is created on each call but draws from the caller's Random, so the
          // output still follows the seeded sequence.
          StringGenerator sGenerator = new StringGenerator(128, random);
          return new Values.StringValue(sGenerator.nextString());
        }
      });
      valueFactory.put(Value.Type.TIME, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          OTime time = new OTime(random.nextLong());
          return new Values.TimeValue(time);
        }
      });

      valueFactory.put(Value.Type.TIMESTAMP, new ValueFactory() {
        @Override
        public Value makeValue(Random random) {
          OTimestamp timestamp = new OTimestamp(random.nextLong());
          return new Values.TimestampValue(timestamp);
        }
      });

      // copyOf keeps the iteration order of the HashMap it is given, and TYPES below is filled in
      // that order.
      VALUE_FACTORY = ImmutableMap.copyOf(valueFactory);
    }

    /**
     * Fixed ordering of the factory keys, so row i can pick type TYPES.get(i % 14) by position.
     */
    private static final ImmutableArray<Value.Type> TYPES;
    static {
      // The array is sized from the map, so adding a factory automatically puts its type into the
      // rotation.
      Value.Type[] types = new Value.Type[VALUE_FACTORY.size()];
      int typesIdx = 0;
      for (Value.Type key : VALUE_FACTORY.keySet()) {
        types[typesIdx++] = key;
      }
      TYPES = ImmutableArray.from(types);
    }

    /**
     * sizeOf("s", GREATER, 7) should return exactly the rows whose generated s is longer than 7
     * characters.
     */
    private static final int LONGER_STRING_LENGTH = 7;
    private ImmutableSet<String> longerStringIds;
    private String stringIndexName;

    public String getExistsIndexName() {
      return existsIndexName;
    }

    public ImmutableSet<String> getExistsIds() {
      return existsIds;
    }

    public String getMatchesRegex() {
      return matchesRegex;
    }

    public String getMatchesIndexName() {
      return matchesIndexName;
    }

    public ImmutableSet<String> getMatchesIds() {
      return matchesIds;
    }

    public String getTypeOfIndexName() {
      return typeOfIndexName;
    }

    public ImmutableSet<String> getTypeOfArrayIds() {
      return typeOfArrayIds;
    }

    public ImmutableSet<String> getTypeOfDateIds() {
      return typeOfDateIds;
    }

    public ImmutableSet<String> getTypeOfNullIds() {
      return typeOfNullIds;
    }

    public ImmutableSet<String> getTypeOfShortIds() {
      return typeOfShortIds;
    }

    public ImmutableSet<String> getTypeOfStringIds() {
      return typeOfStringIds;
    }

    public int getLongerStringLength() {
      return LONGER_STRING_LENGTH;
    }

    public ImmutableSet<String> getLongerStringIds() {
      return longerStringIds;
    }

    public String getStringIndexName() {
      return stringIndexName;
    }

    SharedTableMaprdb972() {
      super("maprdb972");
    }

    /**
     * Creates the table and its indexes before inserting any rows, then writes 687 documents while
     * building the expected id sets. Each set is asserted to be non-empty, so no test below can
     * pass trivially on an empty expectation.
     */
    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        // Each index covers one test field and has no included fields, so queries that use it must
        // fetch the other projected fields from the table.
        existsIndexName = rawTableName + "_exists_idx";
        DBTests.createIndex(
              table, existsIndexName, false, 0,
              new String[] {"f_exists"}, null,
              null);

        matchesIndexName = rawTableName + "_matches_idx";
        DBTests.createIndex(
          table, matchesIndexName, false, 0,
          new String[] {"f_matches"}, null,
          null);

        typeOfIndexName = rawTableName + "_typeOf_idx";
        DBTests.createIndex(
          table, typeOfIndexName, false, 0,
          new String[] {"f_typeOf"}, null,
          null);

        stringIndexName = rawTableName + "_s_idx";
        DBTests.createIndex(
          table, stringIndexName, false, 0,
          new String[] {"s"}, null,
          null);

        // Seeded so that s, f_matches and f_typeOf get the same values on every run, which keeps
        // the recorded id sets reproducible.
        Random random = new Random(972);
        StringGenerator sGenerator = new StringGenerator(32, random);

        Primes primes = new Primes();

        // primes.get(0) is 2 and primes.get(1) is 3, so f_exists is set on even rows and "xyzabc"
        // is appended on rows divisible by 3.
        int primeIdx = 0;
        int existsPrime = primes.get(primeIdx++);
        ImmutableSet.Builder<String> existsIdsBuilder = ImmutableSet.builder();

        int matchesPrime = primes.get(primeIdx++);
        ImmutableSet.Builder<String> matchesIdsBuilder = ImmutableSet.builder();
        Pattern matchesPattern = Pattern.compile(matchesRegex);

        ImmutableSet.Builder<String> typeOfArrayIdsBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<String> typeOfDateIdsBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<String> typeOfNullIdsBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<String> typeOfShortIdsBuilder = ImmutableSet.builder();
        ImmutableSet.Builder<String> typeOfStringIdsBuilder = ImmutableSet.builder();

        ImmutableSet.Builder<String> longerStringIdsBuilder = ImmutableSet.builder();

        for (int i = 0; i < numRows; ++i) {
          Document doc = MapRDB.newDocument();
          String id = Integer.toString(i);
          doc.set("_id", id);

          String s = sGenerator.nextString();
          // The expected set is taken from the actual generated length of s, so it stays correct
          // whatever lengths the generator produces.
          if (s.length() > LONGER_STRING_LENGTH) {
            longerStringIdsBuilder.add(id);
          }
          doc.set("s", s);

          // With 687 rows (0..686), the even rows give 344 ids that have f_exists; the odd rows
          // leave the field absent.
          if (((i % existsPrime) == 0)) {
            doc.set("f_exists", i);
            existsIdsBuilder.add(id);
          }

          // Every row gets a random f_matches value; rows divisible by 3 also get "xyzabc"
          // followed by another random string.
          String fMatches = sGenerator.nextString();
          if ((i % matchesPrime) == 0) {
            fMatches += "xyzabc" + sGenerator.nextString();
          }
          // Membership is decided by running the same pattern over the stored value, not by the i
          // % 3 rule. A random string may contain the marker by itself, and an empty prefix or
          // suffix would defeat the one-character context around it.
          Matcher matcher = matchesPattern.matcher(fMatches);
          if (matcher.find()) {
            matchesIdsBuilder.add(id);
          }
          doc.set("f_matches", fMatches);

          // Types rotate by row index over the 14 entries, for example row 15 takes TYPES.get(1).
          // Since 687 = 14 * 49 + 1, the first type in TYPES gets 50 rows and each of the others
          // gets 49.
          Value.Type typeOfType = TYPES.get(i % TYPES.length());
          ValueFactory valueFactory = VALUE_FACTORY.get(typeOfType);
          Value typeOfValue = valueFactory.makeValue(random);
          // Guards the factory table: a factory returning the wrong type would make every recorded
          // typeOf set wrong.
          Assert.assertEquals(typeOfType, typeOfValue.getType());
          doc.set("f_typeOf", typeOfValue);

          // Only the five types that testQuery_maprdb972_typeOf queries need expected id sets;
          // every other type is counted only through the total row count.
          switch (typeOfType) {
          case ARRAY:
            typeOfArrayIdsBuilder.add(id);
            break;
          case DATE:
            typeOfDateIdsBuilder.add(id);
            break;
          case NULL:
            typeOfNullIdsBuilder.add(id);
            break;
          case SHORT:
            typeOfShortIdsBuilder.add(id);
            break;
          case STRING:
            typeOfStringIdsBuilder.add(id);
            break;
          default:
            break;
          }
          table.insert(doc);
        }

        // Each set is frozen and then checked for being non-empty, so a change in seed or row
        // count that empties one fails here, during setup.
        existsIds = existsIdsBuilder.build();
        Assert.assertTrue("no f_exists values set for test", existsIds.size() > 0);

        matchesIds = matchesIdsBuilder.build();
        Assert.assertTrue("no f_matches values set for test", matchesIds.size() > 0);

        typeOfArrayIds = typeOfArrayIdsBuilder.build();
        Assert.assertTrue("no f_typeOf values that are arrays", typeOfArrayIds.size() > 0);
        typeOfDateIds = typeOfDateIdsBuilder.build();
        Assert.assertTrue("no f_typeOf values that are dates", typeOfDateIds.size() > 0);
        typeOfNullIds = typeOfNullIdsBuilder.build();
        Assert.assertTrue("no f_typeOf values that are NULLs", typeOfNullIds.size() > 0);
        typeOfShortIds = typeOfShortIdsBuilder.build();
        Assert.assertTrue("no f_typeOf values that are shorts", typeOfShortIds.size() > 0);
        typeOfStringIds = typeOfStringIdsBuilder.build();
        Assert.assertTrue("no f_typeOf values that are Strings", typeOfStringIds.size() > 0);

        longerStringIds = longerStringIdsBuilder.build();
        Assert.assertTrue("no strings long enough for test", longerStringIds.size() > 0);

        // The flush comes after all inserts and before the table name is returned to prepare, so
        // tests see every row.
        table.flush();
        return tableName;
      }
    }

    /**
     * Read by getNumRows, which the NOT typeOf test uses to compute its expected count.
     */
    private static final int numRows = 687;
    @Override
    public long getNumRows() {
      return numRows;
    }
  }

  private static final SharedTableMaprdb972 sharedTableMaprdb972 = new SharedTableMaprdb972();

  /**
   * Tests {@link org.ojai.store.QueryCondition#exists(String)}.
   */
  @Test
  public void testQuery_maprdb972_exists() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb972.prepare(connection);

      // The exists index on f_exists should serve this query, and exactly the even-numbered ids
      // should come back.
      String indexName = sharedTableMaprdb972.getExistsIndexName();
      Query unbuiltQuery = connection.newQuery()
        .select("f_exists", "_id")
        .where(connection.newCondition()
         .exists("f_exists")
         .build());
      ImmutableSet<String> ids = sharedTableMaprdb972.getExistsIds();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, unbuiltQuery, ids, indexName);
      }
    }
  }

  /**
   * Tests {@link org.ojai.store.QueryCondition#matches(String, String)}.
   */
  @Test
  public void testQuery_maprdb972_matches() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb972.prepare(connection);

      String indexName = sharedTableMaprdb972.getMatchesIndexName();
      // The same regex constant that initialize used to record the expected ids is sent to the
      // server, so the client-side and server-side matching agree.
      String matchesRegex = sharedTableMaprdb972.getMatchesRegex();
      Query unbuiltQuery = connection.newQuery()
        .select("f_matches", "_id")
        .where(connection.newCondition()
          .matches("f_matches", matchesRegex)
          .build());
      ImmutableSet<String> ids = sharedTableMaprdb972.getMatchesIds();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, unbuiltQuery, ids, indexName);
      }
    }
  }

  /**
   * Tests {@link QueryCondition#typeOf(String, org.ojai.Value.Type)}.
   */
  @Test
  public void testQuery_maprdb972_typeOf() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb972.prepare(connection);
      // Passing the raw table name as the expected "index used" means the primary table, not a
      // secondary index, served the query.
      String rawTableName = sharedTableMaprdb972.getRawTableName();

      String indexName = sharedTableMaprdb972.getTypeOfIndexName();
      long rowCount = sharedTableMaprdb972.getNumRows();

      // The base query is never built itself; each typed query below is an OjaiQuery copy with its
      // own where clause.
      Query unbuiltQuery = connection.newQuery()
        .select("f_typeOf", "_id");

      Query queryArray = new OjaiQuery(unbuiltQuery)
        .where(connection.newCondition()
          .typeOf("f_typeOf", Value.Type.ARRAY)
          .build());
      Query queryDate = new OjaiQuery(unbuiltQuery)
        .where(connection.newCondition()
          .typeOf("f_typeOf", Value.Type.DATE)
          .build());
      Query queryShort = new OjaiQuery(unbuiltQuery)
        .where(connection.newCondition()
          .typeOf("f_typeOf", Value.Type.SHORT)
          .build());
      Query queryNull = new OjaiQuery(unbuiltQuery)
        .where(connection.newCondition()
          .typeOf("f_typeOf", Value.Type.NULL)
          .build());
      Query queryString = new OjaiQuery(unbuiltQuery)
        .where(connection.newCondition()
          .typeOf("f_typeOf", Value.Type.STRING)
          .build());

      // Two NOT typeOf(DATE) queries that differ only in their hint. One points at the raw table
      // name and the other at the f_typeOf index, and each is checked against its own expected
      // index.
      Query queryNotDate = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.hint-using-index", rawTableName)
        .where(connection.newCondition()
          .notTypeOf("f_typeOf", Value.Type.DATE)
          .build())
        .build();
      Query queryNotDateIdx = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.hint-using-index", indexName)
        .where(connection.newCondition()
          .notTypeOf("f_typeOf", Value.Type.DATE)
          .build())
          .build();
      ImmutableSet<String> idsArray = sharedTableMaprdb972.getTypeOfArrayIds();
      ImmutableSet<String> idsDate = sharedTableMaprdb972.getTypeOfDateIds();
      ImmutableSet<String> idsShort = sharedTableMaprdb972.getTypeOfShortIds();
      ImmutableSet<String> idsNull = sharedTableMaprdb972.getTypeOfNullIds();
      ImmutableSet<String> idsString = sharedTableMaprdb972.getTypeOfStringIds();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // Each typed query is checked twice, once expecting the primary table and once expecting
        // the f_typeOf index, with the same expected id set both times.
        simpleQueryCheck(docStore, queryArray, idsArray, rawTableName);
        simpleQueryCheck(docStore, queryArray, idsArray, indexName);

        simpleQueryCheck(docStore, queryDate, idsDate, rawTableName);
        simpleQueryCheck(docStore, queryDate, idsDate, indexName);

        simpleQueryCheck(docStore, queryShort, idsShort, rawTableName);
        simpleQueryCheck(docStore, queryShort, idsShort, indexName);

        simpleQueryCheck(docStore, queryNull, idsNull, rawTableName);
        simpleQueryCheck(docStore, queryNull, idsNull, indexName);

        simpleQueryCheck(docStore, queryString, idsString, rawTableName);
        simpleQueryCheck(docStore, queryString, idsString, indexName);

        try (DocumentStream docStream = docStore.find(queryNotDate)) {
          int count = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertNotNull(id);
            // No returned id may belong to the DATE set; the count below then proves that every
            // other row was returned.
            Assert.assertFalse("idsDate contained " + id, idsDate.contains(id));

            ++count;
          }

          // For example, with 687 rows and a DATE set of 49 rows, 638 documents are expected. A
          // row whose f_typeOf is NULL still counts as not a DATE.
          Assert.assertEquals(rowCount - idsDate.size(), count);
          Assert.assertEquals(rawTableName, getIndexUsed(docStream));
        }

        try (DocumentStream docStream = docStore.find(queryNotDateIdx)) {
          int count = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertNotNull(id);
            Assert.assertFalse("idsDate contained " + id, idsDate.contains(id));

            ++count;
          }

          Assert.assertEquals(rowCount - idsDate.size(), count);
          Assert.assertEquals(indexName, getIndexUsed(docStream));
        }
      }
    }
  }

  // Expects rows whose s is longer than LONGER_STRING_LENGTH characters, served from the primary
  // table rather than the s index.
  @Test
  public void testQuery_maprdb972_sizeOf() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb972.prepare(connection);
      String rawTableName = sharedTableMaprdb972.getRawTableName();
      String indexName = sharedTableMaprdb972.getStringIndexName();

      Query unbuiltQuery = connection.newQuery()
        .select("s", "_id")
        .where(connection.newCondition()
          .sizeOf("s", QueryCondition.Op.GREATER, sharedTableMaprdb972.getLongerStringLength())
          .build());
      ImmutableSet<String> idsString = sharedTableMaprdb972.getLongerStringIds();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, unbuiltQuery, idsString, rawTableName);
      }
    }
  }

  // Table with 100 rows where row i has id "i", i = i, a random int j and a random string s, plus
  // an index on i.
  private static class SharedTableMaprdb1098 extends SharedTestTable {
    private String indexName;

    SharedTableMaprdb1098() {
      super("maprdb1098");
    }

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        indexName = rawTableName + "_i_idx";
        DBTests.createIndex(
          table, indexName, false, 0,
          new String[] {"i"}, null,
          null);

        Random valueGenerator = new Random(1098);
        StringGenerator sGenerator = new StringGenerator(64, valueGenerator);
        // Because i equals the numeric id, the test can check each returned document by comparing
        // its i with its id string.
        for (int i = 0; i < numRows; ++i) {
          Document doc = MapRDB.newDocument();
          doc.set("_id", Integer.toString(i));
          doc.set("i", i);
          doc.set("j", valueGenerator.nextInt());
          doc.set("s", sGenerator.nextString());

          table.insert(doc);
        }
        table.flush();
        return tableName;
      }
    }

    private static final int numRows = 100;
    @Override
    public long getNumRows() {
      return numRows;
    }

    public String getIndexName() {
      return indexName;
    }
  }

  // Shared by the single test below; prepare returns the table path.
  private static final SharedTableMaprdb1098 sharedTableMaprdb1098 = new SharedTableMaprdb1098();

  @Test
  public void testQuery_maprdb1098() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1098.prepare(connection);
      String indexName = sharedTableMaprdb1098.getIndexName();

      // OR of IN(42, 17) and i > 98. With rows 0..99 this selects exactly ids 17, 42 and 99, and
      // the hint asks for the i index.
      Query query = connection.newQuery()
        .setOption("ojai.mapr.query.hint-using-index", indexName)
        .select("i")
        .where(connection.newCondition()
          .or()
          .in("i", ImmutableList.of(42, 17))
          .is("i", QueryCondition.Op.GREATER, 98)
          .close()
          .build())
        .build();

      ImmutableList<String> ids = ImmutableList.of(
        "17", "42", "99"
      );

      HashSet<String> idsSeen = new HashSet<>();
      try (DocumentStore docStore = connection.getStore(tableName);
         DocumentStream docStream = docStore.findQuery(query)) {
        int count = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          // The id is checked against the expected set; idsSeen records it so the message can name
          // any expected id that never arrived.
          Assert.assertTrue("unexpected id " + id, ids.contains(id));
          idsSeen.add(id);

          int i = doc.getInt("i");
          Assert.assertEquals(id, Integer.toString(i));

          ++count;
        }
        // The missing ids are computed only for the failure message; the assertion itself compares
        // counts.
        Set<String> missingIds = new HashSet<String>(ids);
        missingIds.removeAll(idsSeen);
        Assert.assertEquals("missing ids " + missingIds,
          ids.size(), count);
        Assert.assertEquals(indexName, getIndexUsed(docStream));
      }
    }
  }

  // Loader subclass that adds an index on the path x.y[].z after super.initialize loads the data.
  private static class SharedTableMaprdb1119 extends SharedTestTableLoader {
    /**
     * The index name is fixed rather than derived from the trial table name, unlike the other
     * loader subclasses.
     */
    private final String indexName = "xDotyBracketsDotz_idx";

    SharedTableMaprdb1119() {
      super("maprdb1119");
    }

    @Override
    protected String initialize(Connection connection, String trialRawTableName)
      throws Exception {
      String tableName = super.initialize(connection, trialRawTableName);
      // getTable is given the name without its path prefix, as in the other loader subclasses.
      try (JsonTable table = DBTests.getTable(DBTests.getNameWithoutPath(tableName))) {
        DBTests.createIndex(
          table, indexName, false, 0,
          new String[] {"x.y[].z"}, null,
          null);
        return tableName;
      }
    }

    public String getIndexName() {
      return indexName;
    }
  }

  private static final SharedTableMaprdb1119 sharedTableMaprdb1119 =
    new SharedTableMaprdb1119();

  @Test
  public void testQuery_maprdb1119() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1119.prepare(connection);

      // A NOT_EQUAL condition on an array path projected through the hinted x.y[].z index. The
      // assertion requires every row of the loaded table to be returned.
      Query query = connection.newQuery()
        .setOption("ojai.mapr.query.hint-using-index", sharedTableMaprdb1119.getIndexName())
        .select("x.y[].z")
        .where(connection.newCondition()
          .is("x.y[].z", QueryCondition.Op.NOT_EQUAL, "valueAtZ:2")
          .build())
        .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.findQuery(query))
      {
        int count = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          Assert.assertNotNull(id);
          ++count;
        }
        Assert.assertEquals(sharedTableMaprdb1119.getNumRows(), count);
      }
    }
  }

  // Loader subclass that adds a two-field index over doubly nested arrays, with both keys in
  // descending order and both fields included.
  private static class SharedTableMaprdb1369 extends SharedTestTableLoader {
    private String indexName;

    public SharedTableMaprdb1369() {
      super("testMaprdb1369");
    }

    public String getIndexName() {
      return indexName;
    }

    @Override
    protected String initialize(Connection connection, String trialRawTableName) throws Exception {
      String tableName = super.initialize(connection, trialRawTableName);

      indexName = trialRawTableName + "_dmk_bmk_idx";
      try (JsonTable table = DBTests.getTable(DBTests.getNameWithoutPath(tableName))) {
        // The sort orders line up one to one with the key fields; both keys are descending.
        DBTests.createIndex(
          table, indexName, false, 0,
          new String[] {
            "l0_a0_mapList[].sl1_a0_mapList[].l0_a0_dateMapKey",
            "l0_a0_mapList[].sl1_a0_mapList[].l0_a0_binaryMapKey" },
          new SortOrder[] { SortOrder.DESC, SortOrder.DESC },
          new String[] {
            "l0_a0_mapList[].sl1_a0_mapList[].l0_a0_dateMapKey",
            "l0_a0_mapList[].sl1_a0_mapList[].l0_a0_binaryMapKey" });
      }

      return tableName;
    }
  }

  private static final SharedTableMaprdb1369 sharedTableMaprdb1369 =
    new SharedTableMaprdb1369();

  // Skipped by JUnit through @Ignore. When run, it expects ids 001 and 002 from both the direct
  // and the Drill copy through the descending index.
  @Ignore("MAPRDB-1369")
  @Test
  public void testQuery_maprdb1369() throws Exception {
    ImmutableSet<String> idList = ImmutableSet.of(
      "001",
      "002");

    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1369.prepare(connection);
      String indexName = sharedTableMaprdb1369.getIndexName();

      String binaryString = "TVFPTlFRUU5RUE9RTk1RTw==";
      // The bytes of the string literal are wrapped as a ByteBuffer and used as the binary value
      // compared with l0_a0_binaryMapKey.
      ByteBuffer binaryMapKey = ByteBuffer.wrap(binaryString.getBytes());

      // A single elementAnd requires one inner array element to match both the date key and the
      // binary key. The limit of 150 is larger than the two expected ids.
      Query queryUnbuilt = connection.newQuery()
        .setOption("ojai.mapr.query.hint-using-index", indexName)
        .limit(150L)
        .select("l0_a0_mapList[].sl1_a0_mapList[].l0_a0_dateMapKey",
          "l0_a0_mapList[].sl1_a0_mapList[].l0_a0_binaryMapKey")
        .where(connection.newCondition()
          .elementAnd("l0_a0_mapList[].sl1_a0_mapList[]")
            .is("l0_a0_dateMapKey", QueryCondition.Op.EQUAL, new ODate(1969, 12, 20))
            .is("l0_a0_binaryMapKey", QueryCondition.Op.EQUAL, binaryMapKey)
            .close()
          .build());

      Query queryDirect = new OjaiQuery(queryUnbuilt)
        .setOption("ojai.mapr.query.force-direct", true);
      Query queryDrill = new OjaiQuery(queryUnbuilt)
        .setOption("ojai.mapr.query.force-drill", true);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, queryDirect, idList, indexName);
        simpleQueryCheck(docStore, queryDrill, idList, indexName);
      }
    }
  }

  /**
   * Tests construction of a query with a complex value.
   */
  @Test
  public void testQuery_maprdb1198_parseComplex() {
    // Builds a nested equality value: a map holding a string, an int and an inner map, where the
    // inner map holds a list of strings and an ODate.
    ImmutableList<String> stringList = new ImmutableList.Builder<String>()
      .add("foo")
      .add("bar")
      .add("baz")
      .build();

    ImmutableMap<String, Object> innerMap = new ImmutableMap.Builder<String, Object>()
      .put("n", 17)
      .put("q", stringList)
      .put("d", new ODate(2018, 6, 22))
      .build();

    ImmutableMap<String, Object> map = new ImmutableMap.Builder<String, Object>()
      .put("x", "xxx")
      .put("y", innerMap)
      .put("z", 42)
      .build();
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1119.prepare(connection);

      // Forced onto Drill so the nested map value has to be converted into a Drill condition. No
      // document has some_field, so the result must be empty.
      Query query = connection.newQuery()
        .setOption("ojai.mapr.query.force-drill", true)
        .where(connection.newCondition()
          .equals("some_field", map)
          .build())
        .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.findQuery(query))
      {
        int count = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          Assert.assertNotNull(id);
          ++count;
        }
        Assert.assertEquals(0, count);
      }
    }
  }

  /**
   * Tests drill handling of Lists in EQUAL conditions.
   */
  @Test
  public void testQuery_maprdb1198_list() {
    // Equality against a whole list: only a document whose a[].c value is [42, 72, 2] should
    // match, and the expected id is "002".
    ImmutableList<Object> cList = ImmutableList.of(
      42, 72, 2
    );
    ImmutableSet<String> idList = ImmutableSet.of(
      "002");
    try (Connection connection = getConnection()) {
      String tableName = sharedTableElementAndArrayCond.prepare(connection);

      Query unbuiltQuery = connection.newQuery()
        .where(connection.newCondition()
          .equals("a[].c", cList)
          .build());
      // The same condition runs once with force-drill off and once with it on, so both execution
      // paths are checked against the same expected ids.
      Query directQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", false);
      Query drillQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", true);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // The expected index is passed as null to simpleQueryCheck for both execution paths.
        simpleQueryCheck(docStore, directQuery, idList, null);
        simpleQueryCheck(docStore, drillQuery, idList, null);
      }
    }
  }

  /**
   * Exercises Drill handling of Maps in EQUAL conditions.
   */
  @Test
  public void testQuery_maprdb1198_map() {
    ImmutableList<Object> cList = ImmutableList.of(
      7, 12, 8
    );
    // Element equality against a whole map: some element of a must equal {b: 1, c: [7, 12, 8]},
    // and only "004" should match.
    ImmutableMap<String, Object> aMap = ImmutableMap.of(
      "b", 1,
      "c", cList
    );

    ImmutableSet<String> idList = ImmutableSet.of(
      "004");
    try (Connection connection = getConnection()) {
      String tableName = sharedTableElementAndArrayCond.prepare(connection);

      Query unbuiltQuery = connection.newQuery()
        .where(connection.newCondition()
          .equals("a[]", aMap)
          .build());
      Query directQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", false);
      Query drillQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", true);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, directQuery, idList, null);
        simpleQueryCheck(docStore, drillQuery, idList, null);
      }
    }
  }

  // Loader subclass that adds an index on two fields inside doubly nested arrays,
  // orders[].products[].
  private static class SharedTableMaprdb1347 extends SharedTestTableLoader {
    private String indexName;

    public SharedTableMaprdb1347() {
      super("maprdb1347");
    }

    public String getIndexName() {
      return indexName;
    }

    @Override
    protected String initialize(Connection connection, String trialRawTableName)
      throws Exception {
      String tableName = super.initialize(connection, trialRawTableName);

      indexName = trialRawTableName + "_price_prodname_idx";
      try (JsonTable table = DBTests.getTable(DBTests.getNameWithoutPath(tableName))) {
        DBTests.createIndex(
          table, indexName, false, 0,
          new String[] {
            "orders[].products[].price",
            "orders[].products[].prodname"
          }, null,
          null);
      }

      return tableName;
    }
  }

  private static final SharedTableMaprdb1347 sharedTableMaprdb1347 =
    new SharedTableMaprdb1347();

  @Test
  public void testQuery_maprdb1347() {
    // Expected users who have a single product with price above 900 whose prodname contains
    // "laptop".
    ImmutableSet<String> idList = ImmutableSet.of(
      "user002",
      "user005",
      "user007",
      "user010");
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1347.prepare(connection);
      String indexName = sharedTableMaprdb1347.getIndexName();

      // price and prodname must hold on the same products[] element. The \Q...\E in the regex
      // quotes "laptop" literally, so the condition means "contains laptop".
      Query unbuiltQuery = connection.newQuery()
        .where(connection.newCondition()
          .elementAnd("orders[].products[]")
            .is("price", QueryCondition.Op.GREATER, 900)
            .matches("prodname", "^.*\\Qlaptop\\E.*$")
            .close()
          .build());
      Query directQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", false);
      Query drillQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", true);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, directQuery, idList, indexName);
        simpleQueryCheck(docStore, drillQuery, idList, indexName);
      }
    }
  }

  // Runs a raw SQL string through a DrillDocumentStream; the connection must be an OjaiConnection
  // or the cast throws. Every row must have an id. When idList is non-null, each id must be in it
  // and the count must equal its size; with null, only the ids are checked.
  private static void runRawSql(
    Connection connection, String sqlStr, String tableName, Set<String> idList) {
    QueryContext queryContext = QueryContext.newBuilder(sqlStr).build();
    try (DrillDocumentStream ods = new DrillDocumentStream(
      (OjaiConnection) connection, queryContext)) {
      int count = 0;
      for (Document doc : ods) {
        String id = doc.getIdString();
        Assert.assertNotNull(id);
        if (idList != null) {
          Assert.assertTrue(idList.contains(id));
        }
        ++count;
      }
      if (idList != null) {
        Assert.assertEquals(idList.size(), count);
      }
    }
  }

  @Test
  public void testQuery_maprdb1331() {
    // %1$s is used twice, so String.format puts the same table path into both the outer and the
    // inner FROM clause.
    String sqlStrFmt =
      "select _id from dfs.`%1$s` where _id in ("
        + "select _id from ( "
          + "select _id, flatten(t1.weight) as f1 "
          + "from dfs.`%1$s` as t1 "
        + ") as t "
        + "where t.f1.low in (120,150,170) and t.f1.high in (170,180,190))";
    // null disables the id and count checks, so the test passes when the SQL runs and every
    // returned row has an id.
    ImmutableSet<String> idList = null;
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1347.prepare(connection);

      String sqlStr = String.format(sqlStrFmt, tableName);
      runRawSql(connection, sqlStr, tableName, idList);
    }
  }

  @Test
  public void testQuery_maprdb1384() {
    // Flattens orders twice and then each one's products, so the query runs over a cross product
    // of flattened rows. Like the previous test, it only requires the SQL to run with non-null
    // ids.
    String sqlStrFmt =
      "select _id from dfs.`%1$s` where _id in ("
        + "select _id from ("
          + "select _id, flatten(t1.`f1`.`products`) as f3, "
            + "flatten(t1.`f2`.`products`) as f4 from ("
              + "select _id, flatten(orders) as f1, flatten(orders) as f2 from "
              + "dfs.`%1$s`"
            + ") as t1"
        + ") as t2 where t2.`f3`.`price` > 50 and t2.`f3`.prodname='bike')";
    ImmutableSet<String> idList = null;
    try (Connection connection = getConnection()) {
      String tableName = sharedTableMaprdb1347.prepare(connection);

      String sqlStr = String.format(sqlStrFmt, tableName);
      runRawSql(connection, sqlStr, tableName, idList);
    }
  }

  // Builds its own table of 47 rows, each with a random list of maps under a, and records which
  // rows should match an elementAnd of sizeOf and typeOf.
  @Test
  public void testQuery_maprdb1322() throws Exception {
    String rawTableName = "maprdb1322";
    int numRows = 47;
    int strLength = 11;

    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();

      Random random = new Random(1322);
      StringGenerator sGenerator= new StringGenerator(64, random);

      ImmutableSet.Builder<String> idListBuilder = ImmutableSet.builder();
      for (int rowIdx = 0; rowIdx < numRows; ++rowIdx) {
        Document doc = connection.newDocument();
        String docId = Integer.toString(rowIdx);
        doc.setId(docId);

        List<Map<String, Object>> aList = new LinkedList<>();
        // nextInt(8) gives 0..7 maps, so some rows get an empty list and can never match.
        int nMaps = random.nextInt(8);
        for (int mapIdx = 0; mapIdx < nMaps; ++mapIdx) {
          Map<String, Object> map = new HashMap<>();
          // Every map's s is generated with length strLength, so the sizeOf == 11 part of the
          // condition holds for every element. Matching then depends on v being an INT.
          map.put("s", sGenerator.nextString(strLength));
          // Each map's v is an int, a boolean or a string with roughly equal odds. Only the int
          // case marks the row as expected.
          int typeSelector = random.nextInt(3);
          switch (typeSelector) {
          case 0:
            map.put("v", random.nextInt());
            // A row with several int-valued maps is added more than once, but the ImmutableSet
            // builder keeps it a single time.
            idListBuilder.add(docId);
            break;
          case 1:
            map.put("v", random.nextBoolean());
            break;
          case 2:
            map.put("v", sGenerator.nextString());
            break;
          // nextInt(3) only yields 0..2, so this branch guards against the selector range changing
          // without a matching case.
          default:
            throw new IllegalStateException(
              "no case for typeSelector == " + typeSelector);
          }
          aList.add(map);
        }
        doc.set("a", aList);

        table.insert(doc);
      }
      table.flush();
      // Both waits complete before any query, so the direct path sees all 47 rows.
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, numRows);

      ImmutableSet<String> idList = idListBuilder.build();
      // Fails setup if the seed produces no int-valued map at all, since an empty expectation
      // would prove nothing.
      Assert.assertTrue("not a great test with empty idList", idList.size() > 0);

      // sizeOf and typeOf must hold on the same element of a: a row whose int v sits in one map
      // and an 11-character s in another would not match. Here every map has an 11-character s.
      Query unbuiltQuery = connection.newQuery()
        .where(connection.newCondition()
          .elementAnd("a[]")
          .sizeOf("s", QueryCondition.Op.EQUAL, strLength)
          .typeOf("v", Value.Type.INT)
          .close()
          .build());
      Query directQuery = new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-direct", true);
      new OjaiQuery(unbuiltQuery)
        .setOption("ojai.mapr.query.force-drill", true);

      try (DocumentStore docStore = connection.getStore(tablePath.toString())) {
        simpleQueryCheck(docStore, directQuery, idList, null);
      }
    }
  }
}

/*
 * Builds Drill value vectors by hand, sends them through a serialized record batch and decodes the
 * rows with SqlResultProcessor, checking the value and width each vector kind yields. Other tests
 * run SQL through DrillDocumentStream on a RecordingConnection. That connection logs each
 * statement and cluster name and counts down a latch when a session closes. The log shows the
 * order of prelude, query and postlude statements, and the latch shows when a shared session is
 * finally released. One allocator serves every vector test, and closing it in tearDown reports any
 * leaked buffer.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.ojai.store.impl.results.QueryResultProcessor;
import com.galvitor.ojai.store.impl.results.SqlResultProcessor;

import io.netty.buffer.DrillBuf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.drill.common.exceptions.UserException;
import org.apache.drill.common.types.TypeProtos.MajorType;
import org.apache.drill.common.types.TypeProtos.MinorType;
import org.apache.drill.common.types.Types;
import org.apache.drill.exec.expr.BasicTypeHelper;
import org.apache.drill.exec.memory.BufferAllocator;
import org.apache.drill.exec.memory.RootAllocator;
import org.apache.drill.exec.record.MaterializedField;
import org.apache.drill.exec.record.RecordBatchLoader;
import org.apache.drill.exec.record.WritableBatch;
import org.apache.drill.exec.rpc.user.UserResultsListener;
import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.apache.drill.exec.rpc.user.clusterclient.zkbased.ZKBasedConnectionPool;
import org.apache.drill.exec.vector.BigIntVector;
import org.apache.drill.exec.vector.BitVector;
import org.apache.drill.exec.vector.DateVector;
import org.apache.drill.exec.vector.Float4Vector;
import org.apache.drill.exec.vector.Float8Vector;
import org.apache.drill.exec.vector.IntVector;
import org.apache.drill.exec.vector.NullableBigIntVector;
import org.apache.drill.exec.vector.NullableBitVector;
import org.apache.drill.exec.vector.NullableDateVector;
import org.apache.drill.exec.vector.NullableFloat4Vector;
import org.apache.drill.exec.vector.NullableFloat8Vector;
import org.apache.drill.exec.vector.NullableIntVector;
import org.apache.drill.exec.vector.NullableSmallIntVector;
import org.apache.drill.exec.vector.NullableTimeStampVector;
import org.apache.drill.exec.vector.NullableTimeVector;
import org.apache.drill.exec.vector.NullableTinyIntVector;
import org.apache.drill.exec.vector.NullableVar16CharVector;
import org.apache.drill.exec.vector.NullableVarBinaryVector;
import org.apache.drill.exec.vector.NullableVarCharVector;
import org.apache.drill.exec.vector.RepeatedBigIntVector;
import org.apache.drill.exec.vector.SmallIntVector;
import org.apache.drill.exec.vector.TimeStampVector;
import org.apache.drill.exec.vector.TimeVector;
import org.apache.drill.exec.vector.TinyIntVector;
import org.apache.drill.exec.vector.ValueVector;
import org.apache.drill.exec.vector.Var16CharVector;
import org.apache.drill.exec.vector.VarBinaryVector;
import org.apache.drill.exec.vector.VarCharVector;
import org.apache.drill.exec.vector.complex.MapVector;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.exceptions.OjaiException;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * The query-service path: decoding of record batches into documents (each vector type the
 * extractors handle, and the "$$document" column), the order of the session statements around a
 * query, the reference counting of the shared session, failures, the index reported (star-query
 * detection: TestQueryContext) and the pools that the client closes with it. The query service is
 * the stand-in, which answers with the rows of the stand-in tables.
 */
public class TestQueryService {
  /**
   * The table holds the two rows written in setUp, so reading SELECT_ALL yields 2 documents.
   */
  private static final String TABLE = DBTests.getFullPath("testQueryService");
  private static final String SELECT_ALL = "select * from dfs.`" + TABLE + "`";

  /**
   * Used by vector() and decode(). Every buffer taken from it must be released before tearDown
   * closes it.
   */
  private static BufferAllocator allocator;
  private static Document row1;
  private static Document row2;

  @BeforeClass
  public static void setUp() {
    allocator = new RootAllocator(Long.MAX_VALUE);
    // row1 holds a value of most types plus a nested map and a list, and is compared whole against
    // the $$document read in testDocumentColumn.
    row1 = new DBDocumentImpl()
        .set("_id", "k1")
        .set("b", true).set("s", "héllo").set("by", (byte) 7).set("sh", (short) 300)
        .set("i", 70000).set("l", 1L << 40).set("f", 1.5f).set("d", 2.25d)
        .set("date", new ODate(2019, 3, 4)).set("time", new OTime(1, 2, 3, 4))
        .set("ts", new OTimestamp(1234567890123L))
        .set("bin", ByteBuffer.wrap(new byte[] {1, 2, 3}))
        .set("m.x", 1L).set("m.y", "z")
        .set("arr", Arrays.asList(1L, 2L, 3L));
    // row2 leaves several fields out, so the two documents read back have different shapes.
    row2 = new DBDocumentImpl()
        .set("_id", "k2")
        .set("b", false).set("s", "two").set("l", 5L).set("m.x", 2L)
        .set("arr", Arrays.asList(9L));
    try (JsonTable table = DBTests.createOrReplaceTable(TABLE)) {
      table.insert(row1);
      table.insert(row2);
    }
  }

  @AfterClass
  public static void tearDown() {
    DBTests.deleteTables(TABLE);
    // Fails if a test left a buffer unreleased.
    allocator.close();
  }

  // --- decoding of record batches ---------------------------------------------------------------

  @Test
  public void testRequiredVectors() throws Exception {
    // Each vector's name becomes the field name in the decoded document.
    final BigIntVector bigInt = vector("bigInt", Types.required(MinorType.BIGINT));
    final IntVector integer = vector("int", Types.required(MinorType.INT));
    final SmallIntVector smallInt = vector("smallInt", Types.required(MinorType.SMALLINT));
    final TinyIntVector tinyInt = vector("tinyInt", Types.required(MinorType.TINYINT));
    final BitVector bit = vector("bit", Types.required(MinorType.BIT));
    final Float4Vector float4 = vector("float4", Types.required(MinorType.FLOAT4));
    final Float8Vector float8 = vector("float8", Types.required(MinorType.FLOAT8));
    final DateVector date = vector("date", Types.required(MinorType.DATE));
    final TimeVector time = vector("time", Types.required(MinorType.TIME));
    final TimeStampVector timeStamp = vector("timeStamp", Types.required(MinorType.TIMESTAMP));
    final VarCharVector varChar = vector("varChar", Types.required(MinorType.VARCHAR));
    final VarBinaryVector varBinary = vector("varBinary", Types.required(MinorType.VARBINARY));
    final Var16CharVector var16Char = vector("var16Char", Types.required(MinorType.VAR16CHAR));
    // Each vector gets two rows, with the row index added to every value so the checks below can
    // tell the rows apart.
    for (int row = 0; row < 2; row++) {
      bigInt.getMutator().setSafe(row, 10_000_000_000L + row);
      integer.getMutator().setSafe(row, 100_000 + row);
      smallInt.getMutator().setSafe(row, (short) (300 + row));
      tinyInt.getMutator().setSafe(row, 7 + row);
      // BIT stores 1 or 0: row 0 is true and row 1 is false.
      bit.getMutator().setSafe(row, row == 0 ? 1 : 0);
      float4.getMutator().setSafe(row, 1.5f + row);
      float8.getMutator().setSafe(row, 2.25d + row);
      // Days as milliseconds, milliseconds of the day, milliseconds since the epoch.
      date.getMutator().setSafe(row, (17959L + row) * 86_400_000L);
      time.getMutator().setSafe(row, 3_723_004 + row);
      timeStamp.getMutator().setSafe(row, 1_234_567_890_123L + row);
      varChar.getMutator().setSafe(row, ("text" + row).getBytes(StandardCharsets.UTF_8));
      varBinary.getMutator().setSafe(row, new byte[] {1, 2, (byte) row});
      // VAR16CHAR takes UTF-16 big-endian bytes, and the decoder must give back the same Java
      // string.
      var16Char.getMutator().setSafe(row, ("wide" + row).getBytes(StandardCharsets.UTF_16BE));
    }

    // false keeps the _id column among the fields; testMapRepeatedAndBinaryIdVectors shows true
    // doing the opposite.
    final List<Document> docs = decode(new SqlResultProcessor(false), 2, bigInt, integer,
        smallInt, tinyInt, bit, float4, float8, date, time, timeStamp, varChar, varBinary,
        var16Char);

    for (int row = 0; row < 2; row++) {
      final Document doc = docs.get(row);
      Assert.assertEquals(10_000_000_000L + row, doc.getLong("bigInt"));
      Assert.assertEquals(100_000 + row, doc.getInt("int"));
      Assert.assertEquals((short) (300 + row), doc.getShort("smallInt"));
      Assert.assertEquals((byte) (7 + row), doc.getByte("tinyInt"));
      Assert.assertEquals(row == 0, doc.getBoolean("bit"));
      Assert.assertEquals(1.5f + row, doc.getFloat("float4"), 0);
      Assert.assertEquals(2.25d + row, doc.getDouble("float8"), 0);
      Assert.assertEquals(ODate.fromDaysSinceEpoch(17959 + row), doc.getDate("date"));
      Assert.assertEquals(OTime.fromMillisOfDay(3_723_004 + row), doc.getTime("time"));
      Assert.assertEquals(new OTimestamp(1_234_567_890_123L + row), doc.getTimestamp("timeStamp"));
      Assert.assertEquals("text" + row, doc.getString("varChar"));
      Assert.assertEquals(ByteBuffer.wrap(new byte[] {1, 2, (byte) row}), doc.getBinary("varBinary"));
      Assert.assertEquals("wide" + row, doc.getString("var16Char"));
      // Thirteen vectors give thirteen fields, so the decoder adds no field of its own.
      Assert.assertEquals(13, doc.size());
    }
  }

  @Test
  public void testNullableVectors() throws Exception {
    // A nullable VARCHAR _id set on both rows, so row 1 still has an id while every other column
    // is null there.
    final NullableVarCharVector id = vector("_id", Types.optional(MinorType.VARCHAR));
    final NullableBigIntVector bigInt = vector("bigInt", Types.optional(MinorType.BIGINT));
    final NullableIntVector integer = vector("int", Types.optional(MinorType.INT));
    final NullableSmallIntVector smallInt = vector("smallInt", Types.optional(MinorType.SMALLINT));
    final NullableTinyIntVector tinyInt = vector("tinyInt", Types.optional(MinorType.TINYINT));
    final NullableBitVector bit = vector("bit", Types.optional(MinorType.BIT));
    final NullableFloat4Vector float4 = vector("float4", Types.optional(MinorType.FLOAT4));
    final NullableFloat8Vector float8 = vector("float8", Types.optional(MinorType.FLOAT8));
    final NullableDateVector date = vector("date", Types.optional(MinorType.DATE));
    final NullableTimeVector time = vector("time", Types.optional(MinorType.TIME));
    final NullableTimeStampVector timeStamp =
        vector("timeStamp", Types.optional(MinorType.TIMESTAMP));
    final NullableVarCharVector varChar = vector("varChar", Types.optional(MinorType.VARCHAR));
    final NullableVarBinaryVector varBinary =
        vector("varBinary", Types.optional(MinorType.VARBINARY));
    final NullableVar16CharVector var16Char =
        vector("var16Char", Types.optional(MinorType.VAR16CHAR));
    // Row 0 has every value, row 1 only its _id.
    for (int row = 0; row < 2; row++) {
      final byte[] idBytes = ("id" + row).getBytes(StandardCharsets.UTF_8);
      id.getMutator().setSafe(row, idBytes, 0, idBytes.length);
    }
    // Only row 0 is set in these vectors, which leaves row 1 null in each of them.
    bigInt.getMutator().setSafe(0, 5L);
    integer.getMutator().setSafe(0, 6);
    smallInt.getMutator().setSafe(0, (short) 7);
    tinyInt.getMutator().setSafe(0, (byte) 8);
    bit.getMutator().setSafe(0, 1);
    float4.getMutator().setSafe(0, 0.5f);
    float8.getMutator().setSafe(0, 0.25d);
    date.getMutator().setSafe(0, 86_400_000L);
    time.getMutator().setSafe(0, 1000);
    timeStamp.getMutator().setSafe(0, 2000L);
    varChar.getMutator().setSafe(0, new byte[] {'v'}, 0, 1);
    varBinary.getMutator().setSafe(0, new byte[] {9}, 0, 1);
    var16Char.getMutator().setSafe(0, "w".getBytes(StandardCharsets.UTF_16BE), 0, 2);

    final List<Document> docs = decode(new SqlResultProcessor(false), 2, id, bigInt, integer,
        smallInt, tinyInt, bit, float4, float8, date, time, timeStamp, varChar, varBinary,
        var16Char);

    // The expected JSON pins each numeric width through its extended type tag, so this equality
    // fails if the decoder changes a column's width, for example reading a short as a long.
    Assert.assertEquals(MapRDBImpl.newDocument("{\"_id\":\"id0\",\"bigInt\":{\"$numberLong\":5},"
        + "\"int\":{\"$numberInt\":6},\"smallInt\":{\"$numberShort\":7},"
        + "\"tinyInt\":{\"$numberByte\":8},\"bit\":true,\"float4\":{\"$numberFloat\":0.5},"
        + "\"float8\":0.25,\"date\":{\"$dateDay\":\"1970-01-02\"},"
        + "\"time\":{\"$time\":\"00:00:01\"},\"timeStamp\":{\"$date\":\"1970-01-01T00:00:02.000Z\"},"
        + "\"varChar\":\"v\",\"varBinary\":{\"$binary\":\"CQ==\"},\"var16Char\":\"w\"}"),
        docs.get(0));
    // Null rows leave the fields out.
    Assert.assertEquals(MapRDBImpl.newDocument("{\"_id\":\"id1\"}"), docs.get(1));
  }

  @Test
  public void testMapRepeatedAndBinaryIdVectors() throws Exception {
    // A VARBINARY _id becomes a binary document id, not a string.
    final NullableVarBinaryVector id = vector("_id", Types.optional(MinorType.VARBINARY));
    final MapVector map = vector("map", Types.required(MinorType.MAP));
    // The map's only child is nullable and set only on row 0.
    final NullableBigIntVector mapChild =
        map.addOrGet("x", Types.optional(MinorType.BIGINT), NullableBigIntVector.class);
    final RepeatedBigIntVector list = vector("list", Types.repeated(MinorType.BIGINT));
    for (int row = 0; row < 2; row++) {
      id.getMutator().setSafe(row, new byte[] {(byte) row}, 0, 1);
      // startNewValue opens row r's list, and the inner loop adds r + 1 elements counting up from
      // 10: row 0 gets [10], row 1 gets [10, 11].
      list.getMutator().startNewValue(row);
      for (int i = 0; i <= row; i++) {
        list.getMutator().addSafe(row, 10 + i);
      }
    }
    mapChild.getMutator().setSafe(0, 42L);
    // The map's own value count is set here; decode() sets the count again on the three top-level
    // vectors.
    map.getMutator().setValueCount(2);

    List<Document> docs = decode(new SqlResultProcessor(false), 2, id, map, list);
    Assert.assertEquals(ByteBuffer.wrap(new byte[] {0}), docs.get(0).getId().getBinary());
    Assert.assertEquals(42L, docs.get(0).getLong("map.x"));
    Assert.assertEquals(Arrays.asList(10L), docs.get(0).getList("list"));
    Assert.assertEquals(ByteBuffer.wrap(new byte[] {1}), docs.get(1).getId().getBinary());
    // An empty map leaves the field out.
    Assert.assertNull(docs.get(1).getValue("map"));
    Assert.assertEquals(Arrays.asList(10L, 11L), docs.get(1).getList("list"));

    // excludeId keeps the id column out of the document's fields.
    final NullableVarCharVector stringId = vector("_id", Types.optional(MinorType.VARCHAR));
    stringId.getMutator().setSafe(0, new byte[] {'a'}, 0, 1);
    // true leaves the _id column out of the decoded fields.
    docs = decode(new SqlResultProcessor(true), 1, stringId);
    Assert.assertNull(docs.get(0).getValue("_id"));
  }

  @Test
  public void testDocumentColumn() {
    // Selecting the $$document column returns each stored row whole, so the decoded documents
    // equal row1 and row2 as they were inserted.
    final String sql = "select t.`_id`,t.`$$document` from dfs.`" + TABLE + "` t";
    try (OjaiConnection connection = new RecordingConnection();
         DrillDocumentStream stream = new DrillDocumentStream(connection,
             documentContext(sql, (OjaiQuery) connection.newQuery().build()))) {
      Assert.assertEquals(Arrays.asList(row1, row2), readAll(stream));
    }

    // With a select list, the rest of each row is cut away on the client, _id too.
    try (OjaiConnection connection = new RecordingConnection();
         DrillDocumentStream stream = new DrillDocumentStream(connection,
             documentContext(sql,
                 (OjaiQuery) connection.newQuery().select("s", "l").build()))) {
      // Only s and l remain, although the SQL selected _id and $$document. row1's l is 1L << 40,
      // which is 1099511627776.
      Assert.assertEquals(Arrays.asList(
          MapRDBImpl.newDocument("{\"s\":\"h\u00e9llo\",\"l\":{\"$numberLong\":1099511627776}}"),
          MapRDBImpl.newDocument("{\"s\":\"two\",\"l\":{\"$numberLong\":5}}")), readAll(stream));
    }
  }

  // --- the stream and its session statements ---------------------------------------------------

  @Test
  public void testPreludePostludeOrder() {
    try (RecordingConnection connection = new RecordingConnection()) {
      // One shared session serves the query stream and all four filters wrapped around it.
      final SharedDrillSession shared = new SharedDrillSession(connection, null);
      DocumentStream stream = new DrillDocumentStream(connection,
          QueryContext.newBuilder(SELECT_ALL).build(), shared);
      // Each filter wraps the one before. The recorded order shows the preludes run in the order
      // they were added, before the query, and the postludes run in theirs, after it.
      stream = new DrillPreludeFilter(stream, connection, shared, "alter session set `a` = 1");
      stream = new DrillPreludeFilter(stream, connection, shared, "alter session set `b` = 2");
      stream = new DrillPostludeFilter(stream, connection, shared, "alter session reset `a`");
      stream = new DrillPostludeFilter(stream, connection, shared, "alter session reset `b`");
      // The outermost filter still reports the DRILL path of the stream it wraps.
      Assert.assertEquals(QueryPath.DRILL, ((QueryDocumentStream) stream).getQueryPath());
      // Nothing runs before the rows are read.
      Assert.assertTrue(connection.statements.isEmpty());

      Assert.assertEquals(2, readAll(stream).size());
      Assert.assertEquals(Arrays.asList(
          "alter session set `a` = 1", "alter session set `b` = 2", SELECT_ALL,
          "alter session reset `a`", "alter session reset `b`"), connection.statements);
      stream.close();
    }
  }

  @Test
  public void testPostludeRunsOnEarlyClose() {
    try (RecordingConnection connection = new RecordingConnection()) {
      final SharedDrillSession shared = new SharedDrillSession(connection, null);
      DocumentStream stream = new DrillDocumentStream(connection,
          QueryContext.newBuilder(SELECT_ALL).build(), shared);
      stream = new DrillPreludeFilter(stream, connection, shared, "alter session set `a` = 1");
      stream = new DrillPostludeFilter(stream, connection, shared, "alter session reset `a`");
      // Only one of the two rows is read before close, yet the reset statement still runs.
      stream.iterator().next();
      stream.close();
      Assert.assertEquals(Arrays.asList("alter session set `a` = 1", SELECT_ALL,
          "alter session reset `a`"), connection.statements);
    }
  }

  @Test
  public void testSessionReferenceCounting() throws Exception {
    try (RecordingConnection connection = new RecordingConnection()) {
      final SharedDrillSession shared = new SharedDrillSession(connection, null);
      final DrillDocumentStream first = new DrillDocumentStream(connection,
          QueryContext.newBuilder(SELECT_ALL).build(), shared);
      // The second stream uses the same shared session as the first.
      final DrillDocumentStream second = new DrillDocumentStream(connection,
          QueryContext.newBuilder(SELECT_ALL).build(), shared);
      Assert.assertEquals(2, readAll(first).size());
      Assert.assertEquals(2, readAll(second).size());
      // Both streams ran on one session of the default cluster.
      Assert.assertEquals(Collections.singletonList(connection.getDefaultClusterName()),
          connection.clusters);

      first.close();
      // After only the first close the session stays open: the latch does not drop within 200 ms.
      Assert.assertFalse(connection.sessionClosed.await(200, TimeUnit.MILLISECONDS));
      second.close();
      // The last release closes the session, on the connection's executor.
      Assert.assertTrue(connection.sessionClosed.await(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void testManyBatchesAndEarlyClose() throws Exception {
    final String table = DBTests.getFullPath("testQueryServiceMany");
    try (JsonTable jsonTable = DBTests.createOrReplaceTable(table)) {
      // Zero-padded ids make row-key order match the numeric order of i, which the loop below
      // depends on.
      for (int i = 0; i < 10000; i++) {
        jsonTable.insert(new DBDocumentImpl().set("_id", String.format("%05d", i)).set("i", i));
      }
    }
    try {
      // Three batches, in row-key order.
      try (RecordingConnection connection = new RecordingConnection()) {
        int count = 0;
        try (DrillDocumentStream stream = new DrillDocumentStream(connection,
            QueryContext.newBuilder("select * from dfs.`" + table + "`").build())) {
          for (Document doc : stream) {
            // count is also the expected value of i, so a missing or out-of-order row fails here.
            Assert.assertEquals(count++, doc.getInt("i"));
          }
        }
        Assert.assertEquals(10000, count);
        // A stream built without a SharedDrillSession still closes its session when it is closed.
        Assert.assertTrue(connection.sessionClosed.await(5, TimeUnit.SECONDS));
      }

      // Closing after two rows releases every batch: the session's allocator closes without a leak.
      try (RecordingConnection connection = new RecordingConnection()) {
        try (DrillDocumentStream stream = new DrillDocumentStream(connection,
            documentContext("select `$$document` from dfs.`" + table + "`",
                (OjaiQuery) connection.newQuery().build()))) {
          // Only two rows are taken, and the try block then closes the stream while later batches
          // may still be pending.
          final java.util.Iterator<Document> iter = stream.iterator();
          Assert.assertEquals("00000", iter.next().getIdString());
          Assert.assertEquals("00001", iter.next().getIdString());
        }
        Assert.assertTrue(connection.sessionClosed.await(5, TimeUnit.SECONDS));
      }
    } finally {
      DBTests.deleteTables(table);
    }
  }

  @Test
  public void testQueryFailureReachesReader() {
    // The table path does not exist, so running the query fails.
    try (OjaiConnection connection = new RecordingConnection();
         DrillDocumentStream stream = new DrillDocumentStream(connection,
             QueryContext.newBuilder("select * from dfs.`/no/such/table`").build())) {
      try {
        // The failure surfaces on the first hasNext(), as an OjaiException whose cause is Drill's
        // UserException.
        stream.iterator().hasNext();
        Assert.fail("A query on a missing table must fail");
      } catch (OjaiException e) {
        Assert.assertTrue(e.getCause() instanceof UserException);
      }
    }
  }

  @Test
  public void testHintedIndexAndDrillPath() {
    try (OjaiConnection connection = new RecordingConnection();
         DrillDocumentStream stream = new DrillDocumentStream(connection,
             documentContext(SELECT_ALL, (OjaiQuery) connection.newQuery()
                 .setOption("ojai.mapr.query.hint-using-index", "idx1").build()))) {
      Assert.assertEquals(QueryPath.DRILL, stream.getQueryPath());
      // With the hint option set, getIndexUsed reports the hinted index name.
      Assert.assertEquals("idx1", stream.getIndexUsed());
    }
  }

  @Test
  public void testClientClosesItsPools() {
    // The property turns the query service on for getPooledConnection. The finally block clears it
    // so later tests run without it.
    System.setProperty("galvitor.queryservice.enabled", "true");
    try (OjaiConnection connection = new OjaiConnection(new OjaiDriver())) {
      final LazyClient client = new LazyClient(connection);
      final ZKBasedConnectionPool pool = client.getPooledConnection(connection.getDefaultClusterName());
      client.close();
      try {
        // A pool closed along with its client throws IllegalStateException when asked for a
        // session.
        pool.newSession(new Properties());
        Assert.fail("The client's pool must be closed with it");
      } catch (IllegalStateException expected) {
      }
    } finally {
      System.clearProperty("galvitor.queryservice.enabled");
    }
  }

  // --- helpers ---------------------------------------------------------------------------------

  /**
   * Records the statements and clusters of its sessions, and signals when one is closed.
   */
  private static class RecordingConnection extends OjaiConnection {
    /**
     * These are synchronized lists, because sessions are used and closed off the test thread; the
     * last release runs on the connection's executor.
     */
    final List<String> statements = Collections.synchronizedList(new ArrayList<String>());
    final List<String> clusters = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The count starts at one, so the first session close opens the latch; a countDown at zero has
     * no effect.
     */
    final CountDownLatch sessionClosed = new CountDownLatch(1);

    RecordingConnection() {
      super(new OjaiDriver());
    }

    @Override
    public DrillSession getDrillSession(String clusterName) {
      // Called for each session requested, so a list with a single entry shows that one session
      // served several streams.
      clusters.add(clusterName);
      return new DrillSession() {
        @Override
        public synchronized void executeStatement(String sql, UserResultsListener listener) {
          // The statement is logged before it is passed to super, so the list follows send order.
          statements.add(sql);
          super.executeStatement(sql, listener);
        }

        @Override
        public void close() {
          // super.close() runs first, so the latch opens only after the session has actually
          // closed.
          super.close();
          sessionClosed.countDown();
        }
      };
    }
  }

  private static QueryContext documentContext(String sql, OjaiQuery query) {
    // Maps the empty path to family 0, named "default", so the whole document sits in one column
    // family; the query provides the select list used for client-side projection.
    return QueryContext.newBuilder(sql)
        .fieldPathToFamilyIdMap(new java.util.TreeMap<>(Collections.singletonMap(FieldPath.EMPTY, 0)))
        .familyIdToFieldPathMap(Collections.singletonMap(0, "default"))
        .query(query)
        .build();
  }

  private static List<Document> readAll(DocumentStream stream) {
    final List<Document> docs = new ArrayList<>();
    for (Document doc : stream) {
      docs.add(doc);
    }
    return docs;
  }

  @SuppressWarnings("unchecked")
  private static <V extends ValueVector> V vector(String name, MajorType type) {
    // Unchecked cast: the caller's declared vector class must match what the type helper creates
    // for the MajorType, or the assignment throws ClassCastException.
    final V vector = (V) BasicTypeHelper.getNewVector(MaterializedField.create(name, type), allocator);
    // allocateNew gives the vector its first buffers, and the setSafe calls grow them as needed.
    vector.allocateNew();
    return vector;
  }

  /**
   * Sends the vectors through a record batch, as they come off the wire, and decodes its rows.
   */
  private static List<Document> decode(QueryResultProcessor processor, int rows,
                                       ValueVector... vectors) throws Exception {
    for (ValueVector vector : vectors) {
      // Every vector must report the row count before the batch is built from them.
      vector.getMutator().setValueCount(rows);
    }
    final WritableBatch batch = WritableBatch.getBatchNoHV(rows, Arrays.asList(vectors), false);
    // The batch's buffers are summed so that one body buffer of the exact size can be allocated.
    int length = 0;
    for (DrillBuf buffer : batch.getBuffers()) {
      length += buffer.readableBytes();
    }
    // Copying the buffers end to end into one body gives the layout of a batch received off the
    // wire, which loader.load reads together with the batch definition.
    final DrillBuf body = allocator.buffer(length);
    for (DrillBuf buffer : batch.getBuffers()) {
      body.writeBytes(buffer, buffer.readerIndex(), buffer.readableBytes());
    }
    final RecordBatchLoader loader = new RecordBatchLoader(allocator);
    try {
      loader.load(batch.getDef(), body);
      final List<Document> docs = new ArrayList<>();
      // extractFirst takes the loaded batch and decodes row 0; extractNext then decodes later rows
      // by index from the same batch.
      docs.add(processor.extractFirst(loader));
      for (int row = 1; row < rows; row++) {
        docs.add(processor.extractNext(row));
      }
      return docs;
    } finally {
      // Releases the body, the batch, the loader's vectors and the source vectors in finally, so
      // tearDown's allocator close finds no leak even when decoding throws.
      body.release();
      batch.clear();
      loader.clear();
      for (ValueVector vector : vectors) {
        vector.close();
      }
    }
  }
}

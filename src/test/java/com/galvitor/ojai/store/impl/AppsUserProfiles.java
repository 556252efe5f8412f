package com.galvitor.ojai.store.impl;

import com.galvitor.db.Table;
import com.galvitor.db.tests.utils.DBTests;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

// this class provides various user_profiles table functionality
public class AppsUserProfiles {
  // names of the populated and the empty user_profiles tables
  public static final String BASE_TABLE_NAME = "user_profiles";
  public static final String EMPTY_TABLE_NAME = "user_profiles_empty";

  // field paths in documents in the user_profiles table
  public static final FieldPath FIRST_NAME_FIELD = FieldPath.parseFrom("first_name");
  public static final FieldPath LAST_NAME_FIELD = FieldPath.parseFrom("last_name");

  // document _ids, first names, and last names used with the populated user_profiles table
  public static final String ID_NON_EXISTENT = "Zoolander";

  public static final String ID_EXISTENT = "dsimon";
  public static final String ID_W_EXTRAS = "rsmith";
  public static final String ID_EXISTENT2 = "mdupont";
  public static final String FIRST_NAME_EXISTENT = "David";
  public static final String LAST_NAME_EXISTENT = "Simon";
  public static final String FIRST_NAME_EXISTENT2 = "Maxime";
  public static final String LAST_NAME_EXISTENT2 = "Dupont";
  public static final String ID_DELETABLE = "jdoe";

  /**
   * Inserts the four sample documents, records each in docMap under its last name and flushes, so
   * a fetched document can be looked up by last name and compared against what was written.
   */
  private static void insertDocuments(Map<String, Document> docMap, Table table) {
    final OjaiDriver ojaiDriver = OjaiTest.getDriver();

    // this record has an _id field
    Document doc = ojaiDriver.newDocument().set("_id", ID_DELETABLE)
                             .set("first_name", "John")
                             .set("last_name", "Doe")
                             .set("dob", ODate.parse("1970-06-23"));

    // The _id comes from the document itself here, so the stored document carries "_id" as a
    // field.
    table.insertOrReplace(doc);
    docMap.put(doc.getString("last_name"), doc);

    // this record does not have an _id field; the _id is passed to insertOrReplace()
    doc = ojaiDriver.newDocument().set("first_name", "David")
                      .set("last_name", "Simon")
                      .set("dob", ODate.parse("1980-10-13"));
    // The _id is given separately, so the document held in docMap has no "_id" field even though
    // the stored row is keyed by ID_EXISTENT.
    table.insertOrReplace(ID_EXISTENT, doc);
    docMap.put(doc.getString("last_name"), doc);

    // this record has no "extras" field
    doc = ojaiDriver.newDocument().set("_id", ID_EXISTENT2)
                      .set("first_name", "Maxime")
                      .set("last_name", "Dupont")
                      .set("dob", ODate.parse("1982-02-03"))
                      .set("interests", Arrays.asList("sports", "movies", "electronics"))
                      .set("address.line", "1223 Broadway")
                      .set("address.city", "San Jose")
                      .set("address.zip", 95109);
    table.insertOrReplace(doc);
    docMap.put(doc.getString("last_name"), doc);

    // Nested as a Document under "address", unlike the dotted "address.*" paths used for
    // ID_EXISTENT2, so both ways of building a subdocument get stored.
    final Document address = ojaiDriver.newDocument().set("line", "100 Main Street")
                                        .set("city", "San Francisco")
                                        .set("zip", 94105);
    // exercise each type of primitive within a subdocument
    final Document extras = ojaiDriver.newDocument().set("aboolean", true)
                                       .set("afloat", 1.41f)
                                       .set("adouble", 3.1415926)
                                       .set("ashort", (short)17)
                                       .set("abyte", (byte)42);

    // this record has both an "_id" field and an "extras" field
    doc = ojaiDriver.newDocument().set("_id", ID_W_EXTRAS)
                     .set("first_name", "Robert")
                     .set("last_name", "Smith")
                     .set("dob", ODate.parse("1982-02-03"))
                     .set("interests", Arrays.asList("electronics", "music", "sports"))
                     .set("address", address)
                     .set("topdate", new ODate(2001, 5, 2))
                     .set("toptime", new OTime(10, 30, 0, 25))
                     .set("toptimestamp", new OTimestamp(1976, 7, 4, 12, 30, 10, 2))
                     .set("extras", extras);

    // This document carries date, time and timestamp values at the top level, and "extras" holds
    // one value of each primitive type.
    table.insertOrReplace(doc);
    docMap.put(doc.getString("last_name"), doc);

    // Flush so the inserted rows are visible to readers before any test queries the table.
    table.flush();
  }

  // maps each table path to the documents inserted into it; tables are shared by all tests that use them
  private static Map<String, HashMap<String, Document>> tableMap = new HashMap<String, HashMap<String, Document>>();

  /**
   * Returns null for a table that getPopulatedTable or getEmptyTable has not yet set up. The
   * lookup uses DBTests.getFullPath, while getTable keys by table.getPath(), so both must give the
   * same string.
   */
  public static Map<String, Document> getDocMap(String tableName) {
    synchronized (tableMap) {
      return tableMap.get(DBTests.getFullPath(tableName));
    }
  }

  // return an open empty user_profiles table for the given table name
  public static Table getEmptyTable(String tableName) throws IOException {
    return getTable(tableName, false);
  }

  // return an open populated user_profiles table for the given table name
  public static Table getPopulatedTable(String tableName) throws IOException {
    return getTable(tableName, true);
  }

  /**
   * Runs under the tableMap lock so that two tests asking for the same table never populate it
   * twice. An entry in tableMap marks the table as set up, even when no documents were inserted.
   */
  private static Table getTable(String tableName, boolean populate) throws IOException {
    synchronized (tableMap) {
      Table table =  DBTests.createOrGetTable(tableName);

      String tablePath = table.getPath().toString();

      HashMap<String, Document> docMap = tableMap.get(tablePath);
      // Only the first request for a path populates it. If a path was first set up empty, a later
      // getPopulatedTable for that path returns it still empty.
      if (docMap == null) {
        docMap = new HashMap<String, Document>();

        if (populate) {
          insertDocuments(docMap, table);
        }

        // Added after insertion, so a failure in insertDocuments leaves no entry and the next call
        // retries the setup.
        tableMap.put(tablePath, docMap);
      }

      return table;
    }
  }

  /**
   * Deletes every table set up through this class and clears the map, so the next getTable
   * recreates and repopulates them.
   */
  public static void deleteAllTables() throws IOException {
    synchronized (tableMap) {
      Set<String> keySet = tableMap.keySet();
      for (String tableName : keySet) {
        DBTests.deleteTables(new String[] {tableName});
      }

      tableMap.clear();
    }
  }
}

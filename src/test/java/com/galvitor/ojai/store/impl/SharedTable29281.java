/*
 * Fills a shared test table with 2000 generated business documents and an index over city, state
 * and review_count, and records facts that tests can check against. Every value comes from one
 * Random seeded with 29281, which the name generator also uses, so the data is the same on each
 * run as long as the order of draws is unchanged. While inserting, it counts documents with the
 * first city, the first state and more than 50 reviews, and remembers the last name written.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.tests.utils.DBTests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.store.Connection;

class SharedTable29281 extends SharedTestTable {
    // for bug 29281

    protected String cityStateReviewsIndexName;
    /**
     * Name of the document with the highest id, which is inserted last.
     */
    private String lastBusinessName;
    private int rcOver50;

    public SharedTable29281() {
        this("bug29281");
    }

    /**
     * Lets subclasses build the same data under another table name root.
     */
    protected SharedTable29281(String bugTableName) {
        super(bugTableName);
    }

    public static final String[] CITY = new String[] {
            "Atlantis",
            "Kaldor City",
            "Mos Eisley",
            "New New York",
            "Pacifica"
    };

    public static final String[] STATE = new String[] {
            "AH",
            "BF",
            "CX",
            "MQ",
            "ZP"
    };

    protected void
    createIndexes(final String rawTableName, final JsonTable table) throws Exception {
        // Derived from the raw table name, so each trial table gets its own index name.
        this.cityStateReviewsIndexName = rawTableName + "_csr_idx";

        // Index keys are city, state and review_count in that order, with name passed as the
        // separate field list.
        DBTests.createIndex(table, this.cityStateReviewsIndexName, false, 0,
                new String[] {"city", "state", "review_count"}, null, new String[] {"name"});
    }

    @Override
    protected String
    initialize(final Connection connection, final String rawTableName) throws Exception {
        // Reset so that a retried setup does not add to a count left by a failed attempt.
        this.rcOver50 = 0;

        try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            final String tableName = tablePath.toString();

            createIndexes(rawTableName, table);

            final long nRows = getNumRows();
            final Random random = new Random(29281);
            final StringGenerator nameGenerator = new StringGenerator(256,
                    random);

            for (int i = 1; i <= nRows; i++) {
                final Document doc = connection.newDocument();
                // Zero-padded to four digits, e.g. i = 7 gives "0007", so ids sort as strings in
                // insertion order.
                String id = String.format("%04d", i);
                doc.setId(id);

                String name = nameGenerator.nextUniqueString();
                String city =  CITY[random.nextInt(CITY.length)];
                String state = STATE[random.nextInt(STATE.length)];
                int reviewCount = random.nextInt(100);

                // range [1..5] for stars
                int stars = 1 + random.nextInt(5);

                this.lastBusinessName = name;

                // Reference comparison holds because city and state are taken straight from the
                // arrays; review counts 51 to 99 qualify.
                if ((city == CITY[0]) &&
                        (state == STATE[0]) &&
                        (reviewCount > 50)) {
                    this.rcOver50++;
                }

                doc.set("name", name);
                doc.set("city", city);
                doc.set("state", state);
                doc.set("review_count", reviewCount);
                // Same value as review_count, but not one of the index fields.
                doc.set("nc_review_count", reviewCount);
                doc.set("stars", stars);

                Map<String, Object> aMap = new HashMap<String, Object>();
                // star_array is always [0, stars].
                List anArray = new ArrayList<Object>(2);
                anArray.add(0);
                anArray.add(stars);
                aMap.put("star_array", anArray);
                doc.set("aMap", aMap);

                table.insert(doc);
            }

            return tableName;
        }
    }

    @Override
    public long getNumRows() {
        return 2000;
    }

    public String getCityStateReviewsIndexName() {
        return cityStateReviewsIndexName;
    }

    public String getLastBusinessName() {
        return lastBusinessName;
    }

    public int getRcOver50() {
        return rcOver50;
    }
}

// Stand-in for the database client's JSON table handle (a Table of OJAI documents).
package com.galvitor.db;

public interface JsonTable extends Table {
}

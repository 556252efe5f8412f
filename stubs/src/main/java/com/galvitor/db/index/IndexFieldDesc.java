// Stand-in for the database client's description of one field of a secondary index.
package com.galvitor.db.index;

import org.ojai.FieldPath;

public interface IndexFieldDesc {

  enum Order {
    Asc,
    Desc,
    None
  }

  FieldPath getFieldPath();

  Order getSortOrder();

  /** True when the key is a function of the field rather than its value. */
  boolean isFunctional();
}

/*
 * Reference-counted Admin that is closed when its last reference goes.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.Admin;

public class SharedAdmin extends SharedResource<Admin> {
  public SharedAdmin(Admin admin) {
    super(admin);
  }
}

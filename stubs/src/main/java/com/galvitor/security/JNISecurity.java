// Stand-in for the cluster's native security library: whether a cluster requires authentication.
package com.galvitor.security;

public final class JNISecurity {

  /** "true" makes every cluster secure; security is off otherwise. */
  public static final String SECURITY_ENABLED_PROPERTY = "galvitor.security.enabled";

  private JNISecurity() {
  }

  public static boolean IsSecurityEnabled(String clusterName) {
    return Boolean.getBoolean(SECURITY_ENABLED_PROPERTY);
  }
}

/*
 * Exposes one permission-name constant, scoped to this package, for cloud-to-device messages.
 */
package com.SyneRix.numeris;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.SyneRix.numeris.permission.C2D_MESSAGE";
  }
}

/*
 * Declares the same C2D_MESSAGE permission string for code in this package.
 */
package com.example.an_billing;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.callalin.nsc.maplem.permission.C2D_MESSAGE";
  }
}

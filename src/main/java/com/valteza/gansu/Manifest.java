/*
 * Holds the app's custom permission name as one string constant.
 */
package com.valteza.gansu;

public final class Manifest {
  public static final class permission {
    public static final String qinghai="com.valteza.qinghai";
  }
}

/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package it.lannorio.newsengine;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE=".gcm.permission.C2D_MESSAGE";
  }
}

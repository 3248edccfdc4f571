package jp.co.prilevia.BraveFrontierRexona;

// Top level class for manifest
public final class Manifest {
  /**
   * Permission string scoped under this app's package name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.prilevia.BraveFrontierRexona.permission.C2D_MESSAGE";
  }
}

package jp.co.prilevia.BraveFrontierRexona.resources;

/** Top level class for resources. */
public final class R {

  private R() {}

  /** XML file resources */
  public static final class xml {
    /** resourceId */
    public static final int filepaths = 0x7f0c0000;

    private xml() {}
  }

  /** Drawable resources. */
  public static final class drawable {
    /** resourceId */
    public static final int notification_icon_small = 0x7f04001e;

    private drawable() {}
  }
}

package uy.dalmebex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uy.dalmebex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 109;
  public static final String VERSION_NAME = "1.0.109-FRP";
  /** The web app that MainActivity loads; this machine, since the maker's server can't be had here. */
  public static final String WEB_APP_URL = "http://localhost:8080/";
}

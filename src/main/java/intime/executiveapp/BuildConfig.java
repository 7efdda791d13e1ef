package intime.executiveapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "intime.executiveapp";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 142;

  public static final String VERSION_NAME = "1.4.2";
}

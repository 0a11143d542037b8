package info.archana.tapkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "archana.info.tapkit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "reader";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
}

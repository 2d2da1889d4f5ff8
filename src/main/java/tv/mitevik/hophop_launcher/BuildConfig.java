package tv.mitevik.hophop_launcher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.mitevik.hophop_launcher";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1732788410;
  public static final String VERSION_NAME = "2.12.35";
  public static final boolean IS_RELEASE = true;
}

package gr.cyravio.eshop.gr;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gr.cyravio.eshop.gr";
  public static final String BUILD_TYPE = "release";
  public static final String app_variant = "hms";
  public static final int VERSION_CODE = 190810;
  public static final String VERSION_NAME = "8.1.hms";
}

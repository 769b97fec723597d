package chat.mural;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.sayni.android";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.1";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
  public static final String MANAGED_API_ORIGIN = "https://api.example";
  public static final boolean MINUTE_PURCHASES_ENABLED = false;
  public static final String MINUTE_PURCHASE_ENVIRONMENT = "test";
  public static final String PURCHASE_CHANNEL = "play";
}

package ua.belvozo.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ua.belvozo.client";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 79;
    public static final String VERSION_NAME = "0.67.0";
    public static final boolean PUSH_CONFIGURED = Boolean.parseBoolean("true");
    public static final boolean SELF_UPDATE = Boolean.parseBoolean("true");
    public static final String GOOGLE_WEB_CLIENT_ID = "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com";
    public static final String ACCOUNT_API_URL = "https://account-service.example";
}

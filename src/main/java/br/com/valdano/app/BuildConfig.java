package br.com.valdano.app;

public final class BuildConfig {

    public static final String APPLICATION_ID = "br.com.valdano.app";
    public static final String APP_NAME = "ValdaNo";
    public static final boolean PLAY_STORE_BUILD = false;
    public static final String BASE_URL = "https://portal.example/";
    public static final String TRUSTED_HOST = "portal.example";

    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.6";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}

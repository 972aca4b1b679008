package de.mivatro.cally;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.mivatro.cally";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.3.0";
}

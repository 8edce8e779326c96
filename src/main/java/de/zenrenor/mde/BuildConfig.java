package de.zenrenor.mde;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "de.zenrenor.mde";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10000;
    public static final String VERSION_NAME = "2.0.0";
}

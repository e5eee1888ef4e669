package in.bravaro.visionlibrary;

public final class BuildConfig {
    public static final String FLAVOR = "student";
    public static final String APPLICATION_ID = "in.bravaro.visionlibrary.student";
    public static final String BUILD_TYPE = "release";
    public static final boolean ADMIN = false;
    public static final String NAME = "Vision Library Student";
    public static final String VERSION_NAME = "17.0.0";
    public static final int VERSION_CODE = 17;
    public static final boolean DEBUG = false;
}

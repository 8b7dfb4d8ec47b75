package kz.sybevel.atlas.technician;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kz.atlasfleet.crm";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.5.0-pilot";
    public static final String ATLAS_ORIGIN = "https://crm.service.example";

    /** Loopback stand origin; empty when the build targets {@link #ATLAS_ORIGIN}. */
    public static final String ATLAS_STAND_ORIGIN = "${atlas.stand.origin}";
}

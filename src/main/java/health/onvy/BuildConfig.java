package health.onvy;

/**
 * The build flags that the Android Gradle plugin generates for a debug build of the app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
    public static final boolean IS_HERMES_ENABLED = true;

    private BuildConfig() {}
}

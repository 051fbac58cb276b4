package app.startup;

/**
 * This class provides access to the resource IDs that are used by
 * {@link app.startup}
 */
public final class StartupResources {

    /**
     * Metadata values must equal this string for discover to load their key as a class.
     */
    public static final int androidx_startup =
            com.valvorix.photoeditor.R.string.androidx_startup;
}

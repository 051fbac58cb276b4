package com.bramerel.cutpaste;

public class AppUtils {
    /**
     * Logged by CutPasteApplication each time the app comes back to the foreground.
     */
    public static boolean GALLERY_OPENED;
}

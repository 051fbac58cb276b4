package app.photo.editor.resize;

import android.graphics.Bitmap;

public class BitmapResizer {

    /**
     * Scales bitmap to width x height, filtered.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The width x height window of bitmap whose top left corner is at (x, y).
     */
    public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }
}

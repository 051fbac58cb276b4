/*
 * Pairs a label's string resource id with a possibly null bitmap; this constructor always leaves
 * uri null.
 */
package app.image.crop;

import android.graphics.Bitmap;
import android.net.Uri;

public class CroppedImage {
    public Bitmap bitmap;
    public Uri uri;
    public int labelResId;

    public CroppedImage(int labelResId, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.labelResId = labelResId;
        this.uri = null;
    }
}

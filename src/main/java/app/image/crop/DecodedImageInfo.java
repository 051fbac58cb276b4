/*
 * Event payload posted by the crop loader with an image's URI and decoded width and height;
 * toString formats them for log output.
 */
package app.image.crop;

import android.net.Uri;

public class DecodedImageInfo {
    public Uri uri;
    public int width;
    public int height;

    public DecodedImageInfo(Uri uri, int width, int height) {
        this.uri = uri;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return String.format("image dimen: %s, [%d x %d]",
                             uri, width, height);
    }
}

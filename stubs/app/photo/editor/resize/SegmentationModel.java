package app.photo.editor.resize;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Stand-in for the DeepLab segmentation model, which no served package runs on the JVM and whose
 * weights can't be had. It labels as subject (1) the pixels that differ from the background
 * colour, taken as the per-channel median of the outer ring of the picture, and as background (0)
 * the rest. The transparent padding round the picture is background and is not part of the ring.
 */
public class SegmentationModel {
    public static final int TOLERANCE = 40;

    public SegmentationModel(Context context) {
    }

    /**
     * One label per pixel, row by row.
     */
    public int[] segment(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] >>> 24 != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        int[] labels = new int[pixels.length];
        if (right < 0) {
            return labels;
        }
        int[] ring = new int[2 * (right - left + 1) + 2 * (bottom - top + 1)];
        int n = 0;
        for (int x = left; x <= right; x++) {
            ring[n++] = pixels[top * width + x];
            ring[n++] = pixels[bottom * width + x];
        }
        for (int y = top; y <= bottom; y++) {
            ring[n++] = pixels[y * width + left];
            ring[n++] = pixels[y * width + right];
        }
        int[] background = new int[3];
        int[] channel = new int[n];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < n; i++) {
                channel[i] = (ring[i] >> (8 * c)) & 0xff;
            }
            Arrays.sort(channel);
            background[c] = channel[n / 2];
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            if (p >>> 24 == 0) {
                continue;
            }
            for (int c = 0; c < 3; c++) {
                if (Math.abs(((p >> (8 * c)) & 0xff) - background[c]) > TOLERANCE) {
                    labels[i] = 1;
                    break;
                }
            }
        }
        return labels;
    }
}

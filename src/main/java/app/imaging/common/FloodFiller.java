package app.imaging.common;

import android.graphics.Bitmap;

/**
 * Repaints with newColor, in place, the region of 4-connected pixels around a seed whose colour
 * lies within the tolerance of targetColor on each of the A, R, G and B channels. The bitmap must
 * be mutable. Example: tolerance 20 and target 0xFF808080 take in 0xFF8F7070 but not 0xFF958080.
 */
public class FloodFiller {
    public Bitmap bitmap;
    public int targetColor;
    public int newColor;
    public int tolerance;

    public FloodFiller(Bitmap bitmap, int targetColor, int newColor) {
        this.bitmap = bitmap;
        this.targetColor = targetColor;
        this.newColor = newColor;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public void floodFill(int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] queued = new boolean[pixels.length];
        // Each pixel enters the queue at most once, so the queue never holds more than all pixels.
        int[] queue = new int[pixels.length];
        int head = 0;
        int tail = 0;
        int seed = y * width + x;
        if (matches(pixels[seed])) {
            queued[seed] = true;
            queue[tail++] = seed;
        }
        while (head < tail) {
            int index = queue[head++];
            pixels[index] = newColor;
            int px = index % width;
            int py = index / width;
            if (px > 0) tail = offer(pixels, queued, queue, tail, index - 1);
            if (px < width - 1) tail = offer(pixels, queued, queue, tail, index + 1);
            if (py > 0) tail = offer(pixels, queued, queue, tail, index - width);
            if (py < height - 1) tail = offer(pixels, queued, queue, tail, index + width);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private int offer(int[] pixels, boolean[] queued, int[] queue, int tail, int index) {
        if (!queued[index] && matches(pixels[index])) {
            queued[index] = true;
            queue[tail++] = index;
        }
        return tail;
    }

    private boolean matches(int color) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((color >>> shift) & 0xff) - ((targetColor >>> shift) & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }
}

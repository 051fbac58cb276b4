package app.photo.editor.resize;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Runs the segmentation model on a photo whose longer side has already been scaled to the target
 * size. The photo is centred on a transparent targetSize square, the model's input, and the
 * answer is that square with each pixel's alpha set to 255 on the subject and 0 elsewhere.
 */
public class ResizeTarget {
    public static final int TARGET_SIZE = 513;
    public SegmentationModel model;

    public boolean initialize(Context context) {
        model = new SegmentationModel(context);
        return true;
    }

    public int getTargetSize() {
        return TARGET_SIZE;
    }

    /**
     * Null until initialize has loaded the model. Example: a 513 x 385 photo lands at rows 64 to
     * 448 of the square.
     */
    public Bitmap segment(Bitmap bitmap) {
        if (model == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] photo = new int[width * height];
        bitmap.getPixels(photo, 0, width, 0, 0, width, height);
        Bitmap square = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888);
        square.setPixels(photo, 0, width, (TARGET_SIZE - width) / 2, (TARGET_SIZE - height) / 2, width, height);

        int[] labels = model.segment(square);
        int[] pixels = new int[TARGET_SIZE * TARGET_SIZE];
        square.getPixels(pixels, 0, TARGET_SIZE, 0, 0, TARGET_SIZE, TARGET_SIZE);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = labels[i] == 0 ? pixels[i] & 0x00ffffff : pixels[i] | 0xff000000;
        }
        square.setPixels(pixels, 0, TARGET_SIZE, 0, 0, TARGET_SIZE, TARGET_SIZE);
        return square;
    }
}

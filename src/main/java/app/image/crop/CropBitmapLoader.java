/*
 * Loads an image file in the background and turns it into a masked copy of itself. The file is
 * decoded downsampled toward the display size, and its decoded size is posted on the default
 * EventBus. A copy scaled so its longer side equals the resize target's size goes through that
 * target's segment step. The centre of the output is scaled back to the decoded size and used
 * through maskBitmap as an alpha mask over the decoded bitmap, and the result comes back with a
 * fixed label resource.
 */
package app.image.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import app.photo.editor.resize.BitmapResizer;
import app.photo.editor.resize.ResizeTarget;
import app.photo.editor.resize.ResizeTargetFactory;

import org.greenrobot.eventbus.EventBus;

import com.valvorix.photoeditor.R;

public class CropBitmapLoader extends androidx.loader.content.AsyncTaskLoader<CroppedImage> {
    public Uri uri;
    public DisplayMetrics displayMetrics;
    public static final String TAG = "CropBitmapLoader";


    public CropBitmapLoader(Context context, Uri uri, DisplayMetrics displayMetrics) {
        super(context);
        this.displayMetrics = displayMetrics;
        this.uri = uri;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request,
     * so the sampled image is never smaller than requested. For example, a 4000 x 3000 image with
     * a 500 x 500 request goes from 1 to 2 to 4 and stops, since 1500 / 4 is below 500, giving a
     * 1000 x 750 decode; an image already within the request gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the header into outWidth and outHeight without allocating
        // pixels; the second decodes with the computed sample size and returns null if the file
        // can't be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Keeps the pixels of src only where dst is opaque.
    public final Bitmap maskBitmap(Bitmap src, Bitmap dst) {
        if (src == null || dst == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps what is already on the canvas (src) and multiplies it by the alpha of what
        // is drawn next (dst), so the drawing order matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(src, 0.0f, 0.0f, null);
        canvas.drawBitmap(dst, 0.0f, 0.0f, paint);
        paint.setXfermode(null);
        return ret;
    }


    @Override
    public CroppedImage loadInBackground() {
        Context context = getContext();
        // Returns null when there is no context, no URI or the decode fails, but a CroppedImage
        // with a null bitmap when the segment step returns null.
        if (context != null && context.getResources() != null) {
            if (uri == null) {
                return null;
            }
            ResizeTarget resizeTarget = ResizeTargetFactory.getInstance();
            // The URI's path is read as a plain file path, and the display's width and height
            // serve as the sample request.
            Bitmap original = decodeSampledBitmap(uri.getPath(),
                                                      displayMetrics.widthPixels, displayMetrics.heightPixels);
            if (original == null) {
                return null;
            }
            int origWidth = original.getWidth();
            int origHeight = original.getHeight();

            Log.d(TAG, String.format("decoded file dimen: [%d x %d]", origWidth, origHeight));
            // Subscribers get the decoded, sampled size here, not the file's full size, and before
            // any resizing or segmenting runs.
            EventBus.getDefault().post(new DecodedImageInfo(uri, origWidth, origHeight));

            // For example, a target size of 600 and a 1000 x 750 decode give a ratio of 0.6 and a
            // 600 x 450 copy.
            float ratio = resizeTarget.getTargetSize() / (float) Math.max(original.getWidth(),
                                                                          original.getHeight());
            int width = Math.round(ratio * origWidth);
            int height = Math.round(ratio * origHeight);
            Log.d(TAG, String.format("resize bitmap: ratio = %f, [%d x %d] -> [%d x %d]", ratio, origWidth, origHeight,
                       width, height));
            Bitmap resized = BitmapResizer.resize(original, width, height);
            resized = resizeTarget.segment(resized);
            if (resized != null) {
            // The offsets centre a width x height window in resized. For example, a 600 x 600
            // square with a 500 x 375 window gives offsets 50 and 112. The masked result keeps the
            // original's size.
            Bitmap result = maskBitmap(original,
                                                BitmapResizer.resize(BitmapResizer.crop(resized, (resized.getWidth() - width) / 2,
                                                                      (resized.getHeight() - height) / 2, width, height),
                                                           origWidth, origHeight));
            return new CroppedImage(R.string.label_cropped, result);
            } else {
                return new CroppedImage(R.string.label_cropped, null);
            }

        }
        return null;
    }

}

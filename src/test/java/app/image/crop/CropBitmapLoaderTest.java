/*
 * Saves a 1400 x 600 white PNG with a red rectangle and loads it through CropBitmapLoader with a
 * 320 x 250 screen. It then checks that the cut is 700 x 300 and is opaque red exactly where the
 * rectangle lands after halving.
 */
package app.image.crop;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;

import app.photo.editor.resize.ResizeTargetFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropBitmapLoaderTest {

    @Test
    public void aLargePhotoIsDecodedAtAHalvedSizeAndItsCutStaysOnTheSubject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(1400, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(1000, 100, 1300, 500, red);
        File file = new File(context.getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DisplayMetrics screen = new DisplayMetrics();
        screen.widthPixels = 320;
        screen.heightPixels = 250;
        // ResizeTarget.segment returns null until the shared instance's model is initialized.
        ResizeTargetFactory.getInstance().initialize(context);

        Bitmap cut = new CropBitmapLoader(context, Uri.parse(file.getPath()), screen).loadInBackground().bitmap;

        assertEquals(700, cut.getWidth());
        assertEquals(300, cut.getHeight());
        // The rectangle 1000..1300 x 100..500 halves to 500..650 x 50..250; each probe sits 10
        // pixels inside or outside one of those edges.
        assertEquals(0, Color.alpha(cut.getPixel(490, 150)));
        assertEquals(Color.RED, cut.getPixel(510, 150));
        assertEquals(Color.RED, cut.getPixel(640, 60));
        assertEquals(0, Color.alpha(cut.getPixel(640, 40)));
        assertEquals(Color.RED, cut.getPixel(640, 240));
        assertEquals(0, Color.alpha(cut.getPixel(640, 260)));
        assertEquals(0, Color.alpha(cut.getPixel(660, 150)));
    }
}

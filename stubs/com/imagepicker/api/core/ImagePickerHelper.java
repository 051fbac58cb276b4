// Stand-in for the image picker library's helper: pickImage opens the system's image chooser for
// result (REQUEST_CODE 3111); submit turns the returned intent into a ChosenImage for the callback.
package com.imagepicker.api.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.imagepicker.api.core.callbacks.ImagePickCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.Collections;

public class ImagePickerHelper {

    public static final int REQUEST_CODE = 3111;
    private final Activity activity;
    private boolean allowMultiple;
    private ImagePickCallback callback;

    public ImagePickerHelper(Activity activity) {
        this.activity = activity;
    }

    public void allowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    /** ChosenImage carries no metadata here, so there is none to generate. */
    public void setGenerateMetadata(boolean generateMetadata) {
    }

    public void setCallback(ImagePickCallback callback) {
        this.callback = callback;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void submit(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            callback.onError("No image was chosen.");
            return;
        }
        callback.onImagesChosen(Collections.singletonList(new ChosenImage(uri.toString(), filePath(uri))));
    }

    private String filePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // The provider has no such column or refuses the query: no path is known.
        }
        return null;
    }
}

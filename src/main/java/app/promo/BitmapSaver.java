/*
 * Writes bitmaps out as PNG images and makes them visible to the device's media index. saveBitmap
 * writes into a caller-given directory under a random name and asks the media scanner to index the
 * file. saveBitmapToGallery inserts a MediaStore row and streams the image into it, but only on
 * Android 10 (Q) and later. refreshMediaStore rescans an existing path. The methods share no
 * state, so they may be called in any order, and their failures are printed rather than thrown.
 */
package app.promo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public class BitmapSaver {

    /**
     * Does nothing unless the file exists. Above API 18 (JELLY_BEAN_MR2) it scans the file
     * directly and also broadcasts a scan intent for it; at or below API 18 it broadcasts a
     * media-mounted intent for the whole external storage root. The sdk argument chooses the
     * branch, not the running version, so passing anything but Build.VERSION.SDK_INT can pick a
     * branch that does not match the device.
     */
    public void refreshMediaStore(Context context, String savedPhotoPath, int sdk) {
        File file = new File(savedPhotoPath);
        if (file.exists()) {
            if (sdk > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
            if (sdk <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        }
    }

    /**
     * Writes bitmap as PNG into myDir under a random UUID name. myDir must end with a separator
     * because the name is appended directly. The path is returned even if writing failed.
     */
    public String saveBitmap(Context context, String myDir, int quality, Bitmap bitmap) {
        String savedPhotoPath = null;
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream later
        // throws FileNotFoundException, which is printed, and the path is still returned.
        new File(myDir).mkdirs();
        try {
            // Example: myDir "/sdcard/Pics/" gives "/sdcard/Pics/<uuid>.png"; "/sdcard/Pics"
            // without the slash gives "/sdcard/Pics<uuid>.png" beside the folder.
            savedPhotoPath = myDir + UUID.randomUUID().toString() + ".png";
            File file1 = new File(savedPhotoPath);
            // If a file with the random name already exists, it is deleted and recreated empty
            // before the image is written into it.
            if (file1.exists()) {
                file1.delete();
                try {
                    file1.createNewFile();
                } catch (IOException ex) {

                    ex.printStackTrace();
                }
            } else {
                try {
                    file1.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(file1);
                BufferedOutputStream bos = new BufferedOutputStream(outStream);
                try {
                    // PNG is lossless, so quality does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                    bos.flush();
                } catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                } finally {
                    // Closing in finally releases the file handle even when compress fails. An
                    // IOException from flush or close skips the scan below and is caught by the
                    // outer IOException handler.
                    bos.close();
                }
                MediaScannerConnection.scanFile(context, new String[]{file1.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return savedPhotoPath;
    }

    /**
     * Returns null below Q, because nothing is written there. If the insert succeeds but the write
     * then fails, the catch still returns the URI of the inserted, possibly empty, entry.
     */
    public Uri saveBitmapToGallery(Context context, String picName, Bitmap bitmap, String filename) {
        Uri uri = null;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + ".png");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // picName names a subfolder of Pictures; for example "Edits" stores the file under
                // Pictures/Edits, with ".png" appended to filename.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + picName);
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // requireNonNull turns a failed insert into an exception that is caught below, so
                // null is returned. The cast needs the provider's stream to be a FileOutputStream;
                // any other type throws ClassCastException, which the same catch handles.
                try (FileOutputStream fop = (FileOutputStream) contentResolver.openOutputStream(Objects.requireNonNull(uri))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fop);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }
}

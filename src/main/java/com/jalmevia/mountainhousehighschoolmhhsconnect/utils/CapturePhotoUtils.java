package com.jalmevia.mountainhousehighschoolmhhsconnect.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/**
 * Merges the maker's layers and saves the result into the device's gallery.
 */
public class CapturePhotoUtils {

    private static final String TAG = CapturePhotoUtils.class.getSimpleName();

    /**
     * A new bitmap of the overlay drawn over the photo from their top left corners; the photo
     * alone where the overlay is null.
     */
    public static Bitmap overlay(Bitmap back, Bitmap overlay) {
        // The result has the photo's size. A larger overlay is clipped, and a smaller one covers
        // only the top left part. ARGB_8888 keeps any transparency of the photo.
        Bitmap merged = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(back, 0, 0, null);
        if (overlay != null) {
            canvas.drawBitmap(overlay, 0, 0, null);
        }
        return merged;
    }

    /**
     * Saves the bitmap as a JPEG into MediaStore.Images and returns its content URI as a string,
     * or null when it could not be saved.
     */
    public static String insertImage(ContentResolver cr, Bitmap source) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "FanCam");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "FanCam_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            // The gallery row exists from here on, before any bytes are written.
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageOut = cr.openOutputStream(url);
            try {
                // Quality 90 on the 0 to 100 scale.
                source.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
            } finally {
                // Closed even when compress throws.
                imageOut.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to insert image", e);
            // A failure after the insert deletes the row, so no empty entry is left in the
            // gallery.
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        return url != null ? url.toString() : null;
    }
}

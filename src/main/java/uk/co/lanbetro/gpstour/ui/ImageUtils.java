/*
 * Helpers for images in the assets: building a file name with a density suffix, and decoding an
 * asset into a Bitmap.
 */
package uk.co.lanbetro.gpstour.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import uk.co.lanbetro.gpstour.ui.base.Density;

public class ImageUtils {

    /**
     * The asset name of the image for the device's density, e.g. "pin1_xhdpi.png"
     */
    public static String deviceDependentImageName(Context context, String name, String extension) {
        // Density.fromDisplayMetrics picks the suffix, so the same name gives different files on
        // different screens.
        return name + "_" + Density.fromDisplayMetrics(context).asString() + "." + extension;
    }

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        try (InputStream stream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            // A missing or unreadable asset gives null; decodeStream also returns null when the
            // data cannot be decoded, so callers must check for null.
            return null;
        }
    }
}

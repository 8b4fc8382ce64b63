/*
 * Maps the device's densityDpi onto five Android density buckets. It also gives each bucket's
 * resource qualifier name and converts dp to pixels using that bucket's fixed scale factor.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.content.Context;
import android.util.DisplayMetrics;

public enum Density {
    MDPI,       //Baseline
    HDPI,       //1.5x
    XHDPI,      //2x
    XXHDPI,     //3x
    XXXHDPI;    //4x

    public static Density fromDisplayMetrics(Context context) {
        Density density = MDPI;

        int displayDensity = context.getResources().getDisplayMetrics().densityDpi;

        // Each upper bound is inclusive: 240 dpi gives HDPI, and 200 dpi also gives HDPI because
        // it is above 160 and at most 240.
        if(displayDensity <= DisplayMetrics.DENSITY_DEFAULT) {
            density = MDPI;
        } else if(displayDensity <= DisplayMetrics.DENSITY_HIGH) {
            density = HDPI;
        } else if(displayDensity <= DisplayMetrics.DENSITY_XHIGH) {
            density = XHDPI;
        } else if(displayDensity <= DisplayMetrics.DENSITY_XXHIGH) {
            density = XXHDPI;
        } else {
            density = XXXHDPI;
        }

        return density;
    }

    /**
     * Returns the lowercase qualifier used in Android resource folder names such as
     * drawable-xhdpi.
     */
    public String asString() {
        switch(this) {
            case MDPI:
                return "mdpi";
            case HDPI:
                return "hdpi";
            case XHDPI:
                return "xhdpi";
            case XXHDPI:
                return "xxhdpi";
            case XXXHDPI:
                return "xxxhdpi";
            default:
                return "mdpi";
        }
    }

    public int dpToPixels(int dp) {
        float x = 1f;
        switch(this) {
            case MDPI:
                x = 1;
                break;
            case HDPI:
                x = 1.5f;
                break;
            case XHDPI:
                x = 2f;
                break;
            case XXHDPI:
                x = 3f;
                break;
            case XXXHDPI:
                x = 4f;
                break;
        }

        // Uses the bucket factor rather than the exact dpi and truncates toward zero: 5 dp on HDPI
        // gives 7.5, stored as 7, and a 420 dpi device scales by 3.
        return (int)(dp * x);
    }
}

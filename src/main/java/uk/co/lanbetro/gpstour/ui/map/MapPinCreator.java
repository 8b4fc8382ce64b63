/*
 * Builds a custom marker icon by copying a pin image from the app's assets into a new bitmap and
 * drawing a label centred in a rectangle given in dp. The constructor converts the text size and
 * the rectangle from dp to pixels. generateBitmapDescriptor then renders the bitmap and records
 * its size, so getWidth and getHeight return 0 until it has been called.
 */
package uk.co.lanbetro.gpstour.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.ColorInt;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import uk.co.lanbetro.gpstour.ui.ImageUtils;
import uk.co.lanbetro.gpstour.ui.base.Density;

public class MapPinCreator {

    private final String mText;
    private final String mImagePath;
    private final RectF mBounds;
    private final int mTextSize;
    private final @ColorInt int mTextColor;
    private final Context mContext;

    private int mWidth;
    private int mHeight;

    /**
     * Draws the given text onto the pin image so it can be used as a custom marker icon.
     **/

    public MapPinCreator(Context context, String imagePath, String text, String textRect, int textSize, @ColorInt int textColor) {
        mContext = context;
        mImagePath = imagePath;
        mText = text;
        mTextColor = textColor;

        Density density = Density.fromDisplayMetrics(mContext);
        mTextSize = density.dpToPixels(textSize);
        mBounds = rectFromString(textRect);
    }

    public BitmapDescriptor generateBitmapDescriptor() {
        Bitmap bitmap = generateModifiedBitmap();
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Expects "left,top,right,bottom" as whole dp numbers, for example "10,5,40,25", and converts
     * each to pixels. Fewer than four values throw ArrayIndexOutOfBoundsException, and parts that
     * are not plain integers, including ones with spaces, throw NumberFormatException.
     */
    private RectF rectFromString(String position) {
        String[] strings = position.split(",");
        float[] floats = new float[strings.length];

        Density density = Density.fromDisplayMetrics(mContext);

        int idx = 0;
        for (String str : strings) {
            // value is in dp and needs converting to px
            int dpValue = Integer.parseInt(str);
            float px = density.dpToPixels(dpValue);
            floats[idx++] = px;
        }
        return new RectF(floats[0], floats[1], floats[2], floats[3]);
    }

    private Bitmap generateModifiedBitmap() {

        Bitmap pinBitmap = ImageUtils.getBitmapFromAsset(mContext, mImagePath);
        // The label bitmap has the same size as the pin, so any text drawn outside it is clipped.
        Bitmap labelledBitmap = Bitmap.createBitmap(pinBitmap.getWidth(), pinBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(labelledBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        paint.setColor(mTextColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(mTextSize);

        // The pin is drawn first so the label sits on top of it.
        canvas.drawBitmap(pinBitmap, 0.0f, 0.0f, paint);

        Rect textBounds = new Rect();
        // The width comes from measureText and the height from the glyph bounds. For example, a
        // centre of (50, 40) with width 30 and height 12 gives a left edge of 35 and a baseline of
        // 46.
        paint.getTextBounds(mText, 0, mText.length(), textBounds);
        float textWidth = paint.measureText(mText);
        float textHeight = textBounds.height();

        float textLeft = mBounds.centerX() - (textWidth / 2);
        float textBottom = mBounds.centerY() + (textHeight / 2);

        canvas.drawText(mText, textLeft, textBottom, paint);

        return labelledBitmap;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

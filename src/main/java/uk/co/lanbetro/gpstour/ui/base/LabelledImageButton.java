/*
 * Draws the content description as one centred line of 11sp text under the image. The constructor
 * grows the bottom padding by one line's font spacing so the image leaves a strip free. onMeasure
 * widens the button when the label is wider than the image. onDraw puts the text's baseline inside
 * that strip.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that writes its content description under its image, so that a button drawn
 * with the stand-in art says what it does.
 */
public class LabelledImageButton extends AppCompatImageButton {

    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(0xFF212121);
        // The strip reserved for the label is ceil of the font spacing in pixels, added to
        // whatever bottom padding the layout already gave.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + (int) Math.ceil(mLabelPaint.getFontSpacing()));
    }

    private String getLabel() {
        return getContentDescription() == null ? "" : getContentDescription().toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The label's width plus horizontal padding; resolveSize still limits this by the parent's
        // spec, so an exact or at-most width can clip a long label.
        int labelWidth = (int) Math.ceil(mLabelPaint.measureText(getLabel())) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), labelWidth), widthMeasureSpec), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The content area ends at height minus bottom padding; adding one line's spacing and
        // taking away the descent puts descenders at the bottom of the reserved strip.
        float baseline = getHeight() - getPaddingBottom() + mLabelPaint.getFontSpacing() - mLabelPaint.descent();
        canvas.drawText(getLabel(), getWidth() / 2f, baseline, mLabelPaint);
    }
}

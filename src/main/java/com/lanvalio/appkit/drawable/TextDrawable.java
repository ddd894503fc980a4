/*
 * An oval ShapeDrawable filled with the given colour through the shape's own paint, with white,
 * centred text drawn over it by a second paint. The builder carries only the bold flag:
 * beginConfig and endConfig return the same builder, and buildRound supplies the text and colour.
 */
package com.lanvalio.appkit.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round drawable in one colour with a text centred on it, made with {@link #builder()}.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;

    private TextDrawable(final Builder builder, final String text, final int color) {
        super(new OvalShape());
        mText = text;
        getPaint().setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The typeface is fixed at construction, so calling bold() on the builder afterwards does
        // not change drawables already built.
        mTextPaint.setTypeface(builder.mBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final Rect r = getBounds();
        // The size follows the bounds on every draw: 96x64 bounds give 64 / 2 = 32 px text.
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // The ascent is negative and the descent positive, so their half-sum is the offset from
        // the baseline to the glyphs' middle. With ascent -30 and descent 8 it is -11, and the
        // baseline sits 11 px below the centre, which centres the text vertically.
        final float baseline = r.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, r.centerX(), baseline, mTextPaint);
    }

    /**
     * Configures then builds a {@link TextDrawable}.
     */
    public static class Builder {

        private boolean mBold = false;

        public Builder beginConfig() {
            return this;
        }

        public Builder bold() {
            mBold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(final String text, final int color) {
            return new TextDrawable(this, text, color);
        }
    }
}

/*
 * A view that paints up to one bitmap, one integer rectangle and one float rectangle with a single
 * red paint with a 10-pixel stroke. Each setter stores its item and calls invalidate, so the next
 * onDraw paints whatever is stored at that moment, and clear drops all three.
 */
package com.lanvalio.bic.panelist.camera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PreviewOverlay extends View {

    private static final String DTAG = "SelfiePreviewOverlay";

    private final Paint mPaint = new Paint();
    private RectF mRectF = null;
    private Rect mRect = null;
    private Bitmap mBitmap = null;

    public PreviewOverlay(Context context) {
        this(context, null);
    }

    public PreviewOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each shorter constructor passes null attrs and zero styles down to this one, so every way of
     * creating the view sets up the paint the same way.
     */
    public PreviewOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mPaint.setColor(Color.rgb(255, 0, 0));
        mPaint.setStrokeWidth(10.0f);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws the bitmap first, then the Rect, then the RectF, so the outlines sit on top of the
     * bitmap; the bitmap is drawn unscaled at the view's top-left corner.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, mPaint);
        }

        if (mRect != null) {
            canvas.drawRect(mRect, mPaint);
        }

        if (mRectF != null) {
            canvas.drawRect(mRectF, mPaint);
        }
    }

    /**
     * Replaces the stored Rect; passing null removes just that outline at the next redraw.
     */
    public void drawRect(Rect rect) {
        mRect = rect;
        invalidate();
    }

    public void drawRect(RectF rectF) {
        mRectF = rectF;
        invalidate();
    }

    public void drawBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    public void clear() {
        mRect = null;
        mRectF = null;
        mBitmap = null;
        invalidate();
    }
}

/*
 * Item decoration that reserves one pixel below every item except the last one in the adapter,
 * then paints a translucent black line into that gap, inset from the list's padding by the
 * builder's margins. Both margins default to zero.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-pixel line between the items of a vertical list, inset by a left and a right margin.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mLeftMargin;
    private final int mRightMargin;

    private HorizontalDividerItemDecoration(Builder builder) {
        // ARGB colour with alpha 0x1F (31 of 255, about 12% opacity) over black.
        mPaint.setColor(0x1F000000);
        mLeftMargin = builder.mLeftMargin;
        mRightMargin = builder.mRightMargin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Only the bottom offset is set. With 5 items, positions 0 to 3 get 1 px and position 4
        // gets 0. A view with no adapter position (-1) also gets 1 px, since -1 is below the
        // limit.
        outRect.set(0, 0, 0, parent.getChildAdapterPosition(view) < state.getItemCount() - 1 ? 1 : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The loop skips the last attached child, which is the last visible view, not necessarily
        // the last adapter item. Each line fills the 1 px gap that getItemOffsets reserved under
        // that child.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Horizontal extent: for a width of 1080 with no padding and margins 72 and 0, the
            // line runs from x = 72 to x = 1080.
            c.drawRect(parent.getPaddingLeft() + mLeftMargin, child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight() - mRightMargin, child.getBottom() + 1, mPaint);
        }
    }

    public static class Builder {
        private int mLeftMargin = 0;
        private int mRightMargin = 0;

        public Builder(Context context) {
        }

        public Builder margin(int leftMargin, int rightMargin) {
            mLeftMargin = leftMargin;
            mRightMargin = rightMargin;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}

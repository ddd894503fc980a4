/*
 * A list row that inflates its own layout, fills up to three text lines and a tinted avatar from
 * XML attributes, and fixes its own height from how many lines are present. The constructor counts
 * lines in nrLines: the first line always counts, and the second and third count only when their
 * attribute is set, otherwise they are hidden. onMeasure later reads that count to pick one of
 * three height resources. The setText methods change only the text, never visibility or nrLines.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

/**
 * List tile view with up to three lines of text and an optional tinted avatar.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class UIListTile
    extends RelativeLayout {

    //region Constants
    private static final String DTAG = "UIListTile";
    //endregion

    //region Views
    private TextView text1 = null;
    private TextView text2 = null;
    private TextView text3 = null;
    private ImageView avatar = null;
    private ImageView info = null;
    //endregion

    //region Attributes
    private int nrLines = 1;
    //endregion

    //region Constructors
    public UIListTile(Context context) {
        this(context, null);
    }

    public UIListTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIListTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing this as the root attaches the inflated children directly to the tile, so the
        // findViewById lookups below only work after this call.
        LayoutInflater.from(context).inflate(R.layout.ui_list_tile, this);

        // Load Views
        this.text1 = this.findViewById(R.id.uilist_tile_text1);
        this.text2 = this.findViewById(R.id.uilist_tile_text2);
        this.text3 = this.findViewById(R.id.uilist_tile_text3);
        this.avatar = this.findViewById(R.id.uilist_tile_avatar);
        this.info = this.findViewById(R.id.uilist_tile_info);

        // Values come from the XML attributes and defStyleAttr, with no default style resource;
        // the array is recycled once all reads are done.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIListTile,
            defStyleAttr, 0);

        // A missing first line gets empty text but stays visible and still counts toward nrLines.
        if (a.hasValue(R.styleable.UIListTile_Text1))
            this.text1.setText(a.getText(R.styleable.UIListTile_Text1));
        else
            this.text1.setText("");

        if (a.hasValue(R.styleable.UIListTile_Text2)) {
            // Each extra line adds one, so setting both Text2 and Text3 gives nrLines 3.
            this.nrLines++;
            this.text2.setText(a.getText(R.styleable.UIListTile_Text2));
        } else {
            // GONE removes the view from layout, so an unset line takes no space inside the fixed
            // height.
            this.text2.setVisibility(GONE);
        }

        if (a.hasValue(R.styleable.UIListTile_Text3)) {
            this.nrLines++;
            this.text3.setText(a.getText(R.styleable.UIListTile_Text3));
        } else {
            this.text3.setVisibility(GONE);
        }

        if (a.hasValue(R.styleable.UIListTile_avatarSRC)) {
            Drawable icon = a.getDrawable(R.styleable.UIListTile_avatarSRC);

            // The accent tint is used when no color was given.
            int color = this.getResources().getColor(R.color.colorAccent);
            // If the color attribute exists but cannot be read as a color, getColor throws
            // UnsupportedOperationException and the accent tint is kept.
            if (a.hasValue(R.styleable.UIListTile_avatarColor))
                try {
                    color =
                        a.getColor(R.styleable.UIListTile_avatarColor, color);
                } catch (UnsupportedOperationException ignore) {
                }

            UIUtils.setDrawableColorFilter(icon, color);

            this.avatar.setImageDrawable(icon);
        } else {
            // Without an avatar attribute, any drawable from the layout is cleared.
            this.avatar.setImageDrawable(null);
        }

        a.recycle();
    }
    //endregion

    //region Measurement
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed through as is; only the height is replaced.
        super.onMeasure(measureWidth(widthMeasureSpec),
            measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        return MeasureSpec.makeMeasureSpec(specSize, specMode);
    }

    // The height is fixed by the number of visible text lines.
    private int measureHeight(int measureSpec) {
        // nrLines 3 maps to list2_item_height, 2 to list1_item_height, and 1 to list0_item_height.
        // EXACTLY makes the parent's height limit have no effect.
        return MeasureSpec.makeMeasureSpec(
            (nrLines == 3)
                ? this.getResources().getDimensionPixelSize(R.dimen.list2_item_height)
                : (nrLines == 2)
                ? this.getResources().getDimensionPixelSize(R.dimen.list1_item_height)
                : this.getResources().getDimensionPixelSize(R.dimen.list0_item_height),
            MeasureSpec.EXACTLY);
    }
    //endregion

    //region Accessors

    public void setText1(CharSequence text) {
        // The guard only matters if the inflated layout lacks this id; otherwise the view is set
        // in the constructor.
        if (this.text1 == null) return;
        this.text1.setText(text);
    }

    public void setText2(CharSequence text) {
        if (this.text2 == null) return;
        this.text2.setText(text);
    }

    public void setText3(CharSequence text) {
        if (this.text3 == null) return;
        this.text3.setText(text);
    }

    //endregion
}

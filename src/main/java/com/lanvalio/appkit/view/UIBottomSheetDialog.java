package com.lanvalio.appkit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.FloatRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.TextViewCompat;

import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

/**
 * <p>Dialog view appearing as a bottom sheet offering cancel or accept CTA, with an optional
 * illustration (or custom view) and colored topbar. This dialog is suitable for message alert that
 * require immediate user attention.</p>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class UIBottomSheetDialog extends UIBottomSheet {

    //region Field
    private final View mContainer;
    // Looked up from mContainer; offsetStatusBar() and setHeaderHeightPercent() act on it.
    private final View header;
    private final TextView mTitleText;
    private final TextView mContentText;
    private final ViewGroup mIllustratorContainer;
    private final TextView mAcceptBtn;
    private final View mAcceptChevron;
    private final TextView mCancelBtn;

    // Separate from the base-class listener, which stays fixed to mUIBottomSheetListener; this one
    // receives dialog-typed events.
    private UIBottomSheetDialogListener mListener = null;

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are dropped while no listener is set.
            if (mListener == null) return;

            // Matched by view id, so the accept and cancel buttons need distinct ids in the
            // layout.
            if (view.getId() == mAcceptBtn.getId()) {
                mListener.onDialogAccept(UIBottomSheetDialog.this);
            } else if (view.getId() == mCancelBtn.getId()) {
                mListener.onDialogDismiss(UIBottomSheetDialog.this);
            }
        }
    };

    // Re-dispatches the base sheet's events to mListener with this dialog as sender; half-expanded
    // is not forwarded.
    private final UIBottomSheetListener mUIBottomSheetListener = new UIBottomSheetListener() {

        @Override
        public void onBottomSheetExpanded(UIBottomSheet bottomSheet) {
            if (mListener != null) mListener.onBottomSheetExpanded(UIBottomSheetDialog.this);
        }

        @Override
        public void onBottomSheetCollapsed(UIBottomSheet bottomSheet) {
            if (mListener != null) mListener.onBottomSheetCollapsed(UIBottomSheetDialog.this);
        }

        @Override
        public void onBottomSheetHidden(UIBottomSheet bottomSheet) {
            if (mListener != null) mListener.onBottomSheetHidden(UIBottomSheetDialog.this);
        }

        @Override
        public void onBottomSheetDragging(UIBottomSheet bottomSheet, float slideOffset) {
            if (mListener != null) mListener.onBottomSheetDragging(UIBottomSheetDialog.this, slideOffset);
        }
    };


    //endregion Field

    //region Constructor
    public UIBottomSheetDialog(@NonNull final Context context) {
        this(context, null);
    }

    public UIBottomSheetDialog(@NonNull final Context context,
                               @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIBottomSheetDialog(@NonNull final Context context,
                               @Nullable final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The View constructor has already applied any background attribute through
        // setBackground() while mContainer was still null, so that background is copied onto the
        // container here.
        Drawable background = getBackground();
        mContainer = LayoutInflater.from(context).inflate(R.layout.appkit_bottomsheet_dialog, this, false);
        // Clickable so touches on empty parts of the sheet are consumed instead of reaching views
        // behind it.
        mContainer.setClickable(true);
        if (background != null) mContainer.setBackground(background);
        // The findViewById() calls below search this view's children, so they must come after
        // addView().
        addView(mContainer);

        header = mContainer.findViewById(R.id.appkit_bottomsheet_dialog_header);

        mIllustratorContainer = findViewById(R.id.appkit_bottomsheet_dialog_illustrator_container);

        mAcceptBtn = findViewById(R.id.appkit_bottomsheet_dialog_btn_accept_text);
        // Appearances are applied in code after lookup, overriding the text attributes the layout
        // set.
        setBtnAcceptAppearance(R.style.UIBottomSheet_Dialog_Btn_TextAppearance);
        mAcceptBtn.setOnClickListener(mOnClickListener);
        mAcceptChevron = findViewById(R.id.appkit_bottomsheet_dialog_btn_accept_chevron);

        mCancelBtn = findViewById(R.id.appkit_bottomsheet_dialog_btn_cancel_text);
        setBtnCancelAppearance(R.style.UIBottomSheet_Dialog_Btn_TextAppearance);
        mCancelBtn.setOnClickListener(mOnClickListener);

        mTitleText = findViewById(R.id.appkit_bottomsheet_dialog_header_title);
        setTitleAppearance(R.style.UIBottomSheet_Dialog_Title_TextAppearance);

        mContentText = findViewById(R.id.appkit_bottomsheet_dialog_header_content);
        setContentAppearance(R.style.UIBottomSheet_Dialog_Content_TextAppearance);

        // Dialog defaults: not user-hideable, so expand() uses the full screen height as peek; the
        // status bar takes the dialog background color when expanded.
        this.setUserHideable(false);
        this.setPeekHeight(0);
        this.setExpandedStatusBarColor(R.color.appkit_bottomsheet_dialog_bg);

        // super is called because this class overrides setListener(UIBottomSheetListener) as a
        // no-op.
        super.setListener(mUIBottomSheetListener);
    }
    //endregion Constructor

    //region Method
    @Override
    public void setBackground(final Drawable background) {
        // Null while the super constructor runs, hence the check; the constructor copies that
        // early background itself.
        if (mContainer != null) mContainer.setBackground(background);
        super.setBackground(background);
    }

    /**
     * Choose the percentage height of the header view compare to the whole {@link UIBottomSheetDialog}.
     *
     * @param headerHeightPercent header percentage height of the whole dialog. Allowed range is [0 ... 0.41].
     */
    public final void setHeaderHeightPercent(@FloatRange(from = 0, to = 0.41) float headerHeightPercent) {
        // Ignore values outside the allowed range.
        if (!(headerHeightPercent >= 0 && headerHeightPercent <= 0.41f)) return;

        // The negated range test also rejects NaN.
        final ConstraintSet set = new ConstraintSet();
        // Assumes the inflated layout's root is a ConstraintLayout; any other root throws
        // ClassCastException.
        ConstraintLayout constraintLayout = ((ConstraintLayout) mContainer);
        set.clone(constraintLayout);

        // A value of 0.25 gives the header a quarter of its parent's height, e.g. 200 px of 800
        // px.
        set.constrainPercentHeight(header.getId(), headerHeightPercent);

        set.applyTo(constraintLayout);
    }


    /**
     * Set title text of this dialog.
     *
     * @param title title to display, supersede previous set title.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheetDialog setTitle(@StringRes final int title) {
        mTitleText.setText(title);
        return this;
    }

    /**
     * Set title text of this dialog.
     *
     * @param title title to display, supersede previous set title.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheetDialog setTitle(@Nullable final String title) {
        mTitleText.setText(title);
        return this;
    }

    /**
     * Change the {@link TextAppearance} of the title (removes previous set one).
     *
     * @param appearance id for the style to apply to this title ({@link TextAppearance})
     */
    public final void setTitleAppearance(@StyleRes final int appearance) {
        TextViewCompat.setTextAppearance(mTitleText, appearance);
    }

    /**
     * Set title text position.
     *
     * @param gravity gravity to apply to the title text.
     */
    public final void setTitleGravity(final int gravity) {
        mTitleText.setGravity(gravity);
    }

    /**
     * Set content text of this dialog.
     *
     * @param contentText content text to display, supersede previous set content text.
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setContentText(@StringRes final int contentText) {
        mContentText.setText(contentText);
        return this;
    }

    /**
     * Set content text of this dialog.
     *
     * @param contentText content text to display, supersede previous set content text.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheetDialog setContentText(@Nullable final String contentText) {
        mContentText.setText(contentText);
        return this;
    }

    /**
     * Set content text of this dialog.
     *
     * @param contentText content text to display, supersede previous set content text.
     */
    public final void setContentText(@Nullable final CharSequence contentText) {
        mContentText.setText(contentText);
    }


    /**
     * Sets the text of this dialog to be <code>text</code> and informs the TextView of the kind of
     * type it is; e.g. Editable, Spannable, etc.
     *
     * @see TextView#setText(CharSequence, TextView.BufferType)
     */
    public final void setContentText(@Nullable final CharSequence contentText,
                                     @Nullable final TextView.BufferType type) {
        mContentText.setText(contentText, type);
    }

    /**
     * Change the {@link TextAppearance} of the content (removes previous set one).
     *
     * @param appearance id for the style to apply to this dialog's content ({@link TextAppearance})
     */
    public final void setContentAppearance(@StyleRes final int appearance) {
        TextViewCompat.setTextAppearance(mContentText, appearance);
    }

    /**
     * Set content text position.
     *
     * @param gravity gravity to apply to the content text.
     */
    public final void setContentGravity(final int gravity) {
        mContentText.setGravity(gravity);
    }

    /**
     * Changes the illustrator view of the dialog.
     *
     * @param view   custom view to set (replace content of the container's view).
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheetDialog setContentIllustrator(@NonNull final View view) {
        // The previous illustration is removed first so only one child remains; the view must not
        // already have a parent, or addView() throws.
        mIllustratorContainer.removeAllViews();
        mIllustratorContainer.addView(view);
        return this;
    }

    /**
     * Changes the illustrator view of the dialog.
     *
     * @param layout layout identifier for internal inflater to inflate custom view
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheetDialog setContentIllustrator(@LayoutRes final int layout) {
        mIllustratorContainer.removeAllViews();
        // Attached directly, so the inflated root gets layout params from the container.
        LayoutInflater.from(getContext()).inflate(layout, mIllustratorContainer, true);
        return this;
    }

    /**
     * Show/hide chevron on accept action.
     *
     * @param shown {@code true} to show action chevron, otherwise {@code false}.
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setShowAcceptChevron(final boolean shown) {
        // GONE frees the space the chevron took.
        mAcceptChevron.setVisibility(shown ? VISIBLE : GONE);
        return this;
    }

    /**
     * Set accept button text
     *
     * @param acceptText text corresponding to accept button.
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setAcceptText(@StringRes final int acceptText) {
        mAcceptBtn.setText(acceptText);
        return this;
    }


    /**
     * Set accept button text
     *
     * @param acceptText text corresponding to accept button.
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setAcceptText(@Nullable final String acceptText) {
        mAcceptBtn.setText(acceptText);
        return this;
    }

    /**
     * Change the {@link TextAppearance} of the accept button (removes previous set one).
     *
     * @param appearance id for the style to apply to this dialog's button accept ({@link TextAppearance})
     */
    public final void setBtnAcceptAppearance(@StyleRes final int appearance) {
        TextViewCompat.setTextAppearance(mAcceptBtn, appearance);
    }

    /**
     * Set cancel button text
     *
     * @param cancelText text corresponding to cancel button.
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setCancelText(@StringRes final int cancelText) {
        mCancelBtn.setText(cancelText);
        return this;
    }

    /**
     * Set cancel button text
     *
     * @param cancelText text corresponding to cancel button.
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setCancelText(@Nullable final String cancelText) {
        mCancelBtn.setText(cancelText);
        return this;
    }

    /**
     * Sets if this dialog can be cancelled.
     *
     * @param cancelable {@code true} to let user cancel the dialog, otherwise {@code false}
     * @return this to allow builder design.
     */
    public UIBottomSheetDialog setCancelable(boolean cancelable) {
        // INVISIBLE, not GONE, so the cancel button keeps its space and the layout around it does
        // not shift.
        mCancelBtn.setVisibility(cancelable ? View.VISIBLE : INVISIBLE);
        return this;
    }

    /**
     * Change the {@link TextAppearance} of the cancel button (removes previous set one).
     *
     * @param appearance id for the style to apply to this dialog's button cancel ({@link TextAppearance})
     */
    public final void setBtnCancelAppearance(@StyleRes final int appearance) {
        TextViewCompat.setTextAppearance(mCancelBtn, appearance);
    }

    // Replaces the base offset: the header takes the status bar offset and the buttons the
    // navigation bar offset; the root view itself is not offset.
    @NonNull
    @Override
    public UIBottomSheet offsetStatusBar() {
        UIUtils.offsetStatusBar(header);
        UIUtils.offsetNavBar(mCancelBtn);
        UIUtils.offsetNavBar(mAcceptBtn);
        UIUtils.offsetNavBar(mAcceptChevron);

        return this;
    }

    /**
     * Set listener to react to {@link UIBottomSheetDialogListener UI event} from this {@link UIBottomSheetDialog}.
     *
     * @param listener {@link UIBottomSheetDialogListener} to react to {@link UIBottomSheetDialog}'s events, or {@code null} for not listening events.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheetDialog setListener(@Nullable final UIBottomSheetDialogListener listener) {
        mListener = listener;
        return this;
    }

    // No-op so callers cannot replace mUIBottomSheetListener; use the UIBottomSheetDialogListener
    // overload instead.
    @NonNull
    @Override
    public UIBottomSheetDialog setListener(@Nullable final UIBottomSheetListener listener) {
        return this;
    }
    //endregion Method
}

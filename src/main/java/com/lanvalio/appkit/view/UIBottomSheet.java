package com.lanvalio.appkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

/**
 * <p>Base class for bottomsheet views like {@link UIBottomSheetDialog}.
 * This class provides simple logic to tackle status bar when dialog is expanded.</p>
 */
@SuppressWarnings("unused")
public class UIBottomSheet extends FrameLayout implements CoordinatorLayout.AttachedBehavior {

    //region Field
    private UIBottomSheetListener mListener = null;
    /**
     * Either may be set; status bar handling prefers mActivity and falls back to mFragment's
     * activity.
     */
    private Fragment mFragment = null;
    private FragmentActivity mActivity = null;
    private int mDefaultStatusBarColor = R.color.colorStatusBar;
    private int mExpandedStatusBarColor = R.color.colorAccent;
    private boolean mIsUserHideAble = true;

    /**
     * Full display height in pixels from getRealMetrics(), so it includes system bars; used as the
     * peek height when the user may not hide the sheet.
     */
    private final int mScreenHeight;

    /**
     * Applied only by collapse(); setPeekHeight() stores it without touching the behavior.
     */
    private int mPeekHeight = 0;

    private final ManagedBottomSheetBehavior<ViewGroup> mBottomsheetBehavior;

    /**
     * When false, expanding and state changes leave the status bar color untouched.
     */
    private Boolean statusBarHandled = true;

    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull final View bottomSheet,
                                   final int newState) {

            // Dragging and settling are transitional and produce no callback; progress arrives
            // through onSlide instead. Half-expanded, collapsed and hidden restore the default
            // status bar color; only expanded keeps the expanded color.
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                    UIBottomSheet.this.onBottomSheetCollapsed();
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    UIBottomSheet.this.onBottomSheetExpanded();
                    break;
                case BottomSheetBehavior.STATE_HALF_EXPANDED:
                    UIBottomSheet.this.onBottomSheetHalfExpanded();
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                    UIBottomSheet.this.onBottomSheetHidden();
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull final View bottomSheet,
                            final float slideOffset) {
            UIBottomSheet.this.onBottomSheetDragging(slideOffset);
        }
    };
    //endregion Field

    //region Constructor
    public UIBottomSheet(@NonNull final Context context) {
        this(context, null);
    }

    public UIBottomSheet(@NonNull final Context context,
                         @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIBottomSheet(@NonNull final Context context,
                         @Nullable final AttributeSet attrs,
                         final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Measured once here; later display changes do not update mScreenHeight.
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getRealMetrics(metrics);

        mScreenHeight = metrics.heightPixels;

        mBottomsheetBehavior = new ManagedBottomSheetBehavior<>(context, attrs);
        // The sheet starts hidden with no peek height, so nothing shows until expand() or
        // collapse().
        mBottomsheetBehavior.setPeekHeight(0);
        mBottomsheetBehavior.setHideable(true);
        mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomsheetBehavior.addBottomSheetCallback(mBottomSheetCallback);
    }
    //endregion Constructor

    //region Method
    /**
     * Offset (if required) {@link UIBottomSheet} to handle drawing status bar.
     *
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet offsetStatusBar() {
        UIUtils.offsetStatusBar(this);
        return this;
    }

    /**
     * Choose if {@link UIBottomSheet} handles the status bar color.
     *
     * @param enabled {@code true} if the machine should handle status bar drawing, otherwise false.
     */
    public final void setStatusBarHandled(boolean enabled) {
        statusBarHandled = enabled;
    }


    /**
     * Choose if bottom sheet could be hidden if swipe to bottom without reaching middle swipe value.
     *
     * @param userHideable {@code true} if user could hide this bottom sheet, otherwise {@code false}.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setUserHideable(boolean userHideable) {
        // The flag is stored here but reaches the behavior's hideable and peek height only on the
        // next expand() or collapse().
        mIsUserHideAble = userHideable;

        mBottomsheetBehavior.setDraggingEnabled(this, userHideable);
        return this;
    }

    /**
     * Show this view by switching it to {@link BottomSheetBehavior#STATE_EXPANDED}.
     */
    public void expand() {
        // The status bar color changes right away, while the state change is posted and runs later
        // on the UI thread; isExpanded() and getState() report the old state until then.
        setStatusBarColor();

        post(() -> {
            // With user hiding disabled the peek height becomes the full screen height (2400 px on
            // a 2400 px display), so even the collapsed state covers the screen, and the sheet
            // cannot be hidden.
            if (!mIsUserHideAble) {
                mBottomsheetBehavior.setPeekHeight(mScreenHeight);
                mBottomsheetBehavior.setHideable(false);
            }

            mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }

    /**
     * Hide this {@link UIBottomSheet} by switching it to {@link BottomSheetBehavior#STATE_HIDDEN}.
     */
    public void hide() {
        post(() -> {
            // Hideable must be true again before STATE_HIDDEN is set, since expand() may have
            // turned it off; peek returns to 0.
            mBottomsheetBehavior.setPeekHeight(0);
            mBottomsheetBehavior.setHideable(true);
            mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });
    }

    /**
     * Collapse this {@link UIBottomSheet} by switching it to {@link BottomSheetBehavior#STATE_COLLAPSED}.
     */
    public void collapse() {
        post(() -> {
            // Restores the user-hideable setting that expand() may have overridden.
            mBottomsheetBehavior.setPeekHeight(mPeekHeight);
            mBottomsheetBehavior.setHideable(mIsUserHideAble);
            mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
    }

    /**
     * Check if current state is not hidden.
     *
     * @return {@code true} if bottom sheet is shown (collapsed or expanded), otherwise (hidden) return {@code false}.
     */
    public boolean isVisible() {
        return mBottomsheetBehavior == null
                ? getVisibility() == VISIBLE
                : isCollapsed() || isExpanded();
    }


    /**
     * @return {@code true} if current state is expanded, otherwise {@code false}.
     */
    public boolean isExpanded() {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * @return {@code true} if current state is collapsed, otherwise {@code false}.
     */
    public boolean isCollapsed() {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * @return {@code true} if current state is hidden, otherwise {@code false}.
     */
    public boolean isHidden() {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * @return the current {@link BottomSheetBehavior} state.
     */
    @BottomSheetBehavior.State
    public final int getState() {
        return mBottomsheetBehavior.getState();
    }

    private void onBottomSheetHidden() {
        restoreStatusBarColor();

        if (mListener != null) mListener.onBottomSheetHidden(this);
    }

    private void onBottomSheetCollapsed() {
        restoreStatusBarColor();

        if (mListener != null) mListener.onBottomSheetCollapsed(this);
    }

    private void onBottomSheetDragging(final float slideOffset) {
        if (mListener != null) mListener.onBottomSheetDragging(this, slideOffset);
    }

    private void onBottomSheetExpanded() {
        if (mListener != null) mListener.onBottomSheetExpanded(this);
    }

    private void onBottomSheetHalfExpanded() {
        restoreStatusBarColor();

        if (mListener != null) mListener.onBottomSheetHalfExpanded(this);
    }

    private void restoreStatusBarColor() {
        final FragmentActivity activity = requireActivity();
        // Skips when handling is disabled, no activity is found, or
        // UIUtils.hasNotStatusBarTranslucent() returns false; setStatusBarColor() uses the same
        // guard.
        if (!statusBarHandled || activity == null || !UIUtils.hasNotStatusBarTranslucent(activity))
            return;

        UIUtils.setStatusBarColor(activity, mDefaultStatusBarColor);
    }

    private void setStatusBarColor() {
        final FragmentActivity activity = requireActivity();
        if (!statusBarHandled || activity == null || !UIUtils.hasNotStatusBarTranslucent(activity))
            return;

        UIUtils.setStatusBarColor(activity, mExpandedStatusBarColor);
    }

    /**
     * Returns mActivity, else the fragment's activity (null while the fragment is detached), else
     * null.
     */
    @Nullable
    private FragmentActivity requireActivity() {
        if (mActivity == null && mFragment != null) return mFragment.getActivity();
        return mActivity;
    }

    /**
     * Returns only the activity set explicitly, without the fragment fallback.
     */
    @Nullable
    protected FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * Handed to CoordinatorLayout through AttachedBehavior, so the sheet only moves when this view
     * is a direct child of a CoordinatorLayout.
     */
    @NonNull
    @Override
    public CoordinatorLayout.Behavior<ViewGroup> getBehavior() {
        return mBottomsheetBehavior;
    }

    @Nullable
    protected Fragment getFragment() {
        return mFragment;
    }

    /**
     * Set {@link FragmentActivity activity} to handle status bar theme.
     *
     * @param activity {@link FragmentActivity activity} use to manage dialog and status bar.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setActivity(@Nullable final FragmentActivity activity) {
        mActivity = activity;
        return this;
    }

    /**
     * Choose the color that the status bar would have if dialog is hidden.
     *
     * @param defaultStatusBarColor the color that the status bar would have if dialog is hidden.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setDefaultStatusBarColor(@ColorRes final int defaultStatusBarColor) {
        mDefaultStatusBarColor = defaultStatusBarColor;
        return this;
    }

    /**
     * Choose the color that the status bar would have if dialog is expanded.
     *
     * @param expandedStatusBarColor the color that the status bar would have if dialog is expanded.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setExpandedStatusBarColor(@ColorRes final int expandedStatusBarColor) {
        mExpandedStatusBarColor = expandedStatusBarColor;
        return this;
    }

    /**
     * Set {@link Fragment fragment} to handle status bar theme. The fragment's activity is only used
     * when no activity is set in {@link #setActivity(FragmentActivity)}.
     *
     * @param fragment {@link Fragment fragment} use to access activity for status bar theme, and start intent.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setFragment(@Nullable final Fragment fragment) {
        mFragment = fragment;
        return this;
    }

    /**
     * Set listener to react to {@link UIBottomSheetListener UI event} from this {@link UIBottomSheet}.
     *
     * @param listener {@link UIBottomSheetListener} to react to {@link UIBottomSheet}'s events, or {@code null} for not listening events.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setListener(@Nullable final UIBottomSheetListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * @param peekHeight height of the collapsed bottom sheet in pixels.
     * @return this to allow builder design.
     */
    @NonNull
    public UIBottomSheet setPeekHeight(int peekHeight) {
        mPeekHeight = peekHeight;
        return this;
    }
    //endregion Method
}

/*
 * A bottom-sheet view that holds two panels stacked in one frame and shows one at a time. The
 * pre-rationale panel has a request button and an optional close toolbar. The rationale panel has
 * dismiss and settings buttons. The constructor inflates the layout, looks up the children,
 * applies default text styles and builds a bottom sheet behavior that starts hidden; a
 * CoordinatorLayout takes that behavior from getBehavior. Callers chain setters for texts and
 * icons, pick a panel with showRationale or showPreRationale, then call expand or hide. Expanding
 * recolours the status bar, and the sheet callback restores a default colour once the sheet
 * reaches the hidden state.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.window.layout.WindowMetricsCalculator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.R;
import com.lanvalio.appkit.UIUtils;

/**
 * Abstract so subclasses supply request(). Implementing AttachedBehavior lets a parent
 * CoordinatorLayout attach mBottomsheetBehavior without a layout_behavior attribute in XML.
 */
public abstract class CriticalPermissions extends FrameLayout implements CoordinatorLayout.AttachedBehavior
{
    /**
     * Log tag used by the click listener when a click arrives with no listener set.
     */
    private static final String DTAG = "CriticalPermissions";


    /**
     * Colour resource applied to the status bar when the sheet reaches STATE_HIDDEN.
     * setStatusBarDefaultColor replaces it, and the value is passed to UIUtils.setStatusBarColor
     * just like the R.color ids in expand.
     */
    private int mStatusBarDefaultColor = R.color.colorStatusBar;


    /**
     * Receives the three button clicks; while null, clicks are only logged.
     */
    private CriticalPermissionsListener mListener = null;

    /**
     * Fragment used to resolve the activity (if no activity is defined).
     */
    private Fragment mFragment = null;

    /**
     * Activity associated to this view.
     */
    private FragmentActivity mActivity = null;

    /**
     * Whether this view manages the statusBar color.
     */
    private Boolean statusBarHandled = true;


    /**
     * Root of the rationale panel. Its visibility is what isShowingRationale reads to pick the
     * status bar colour in expand.
     */
    private final ViewGroup mRationaleContainer;

    private final TextView mTitle;
    private final TextView mHelp;
    private final ImageView mIcon1;
    private final View mIcon1Container;
    private final ImageView mRationaleChevron;
    private final TextView mDismissBtn;
    private final TextView mSettingsBtn;


    /**
     * Root of the pre-rationale panel, a sibling of mRationaleContainer in this frame;
     * onShowRationale and onShowPreRationale keep exactly one of them VISIBLE.
     */
    private final ViewGroup mPreRationaleContainer;

    private final TextView mPreRationaleTitle;
    private final ImageView mPreRationaleIcon;
    private final TextView mPreRationaleHelp;
    private final TextView mPreRationaleRequestBtn;
    private final Toolbar mPreRationaleToolbar;


    /**
     * Created in the constructor and returned from getBehavior; isExpanded, isCollapsed, isHidden
     * and isVisible all read its state.
     */
    private final ManagedBottomSheetBehavior<View> mBottomsheetBehavior;

    public CriticalPermissions(Context context)
    {
        this(context, null);
    }

    public CriticalPermissions(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CriticalPermissions(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Inflating with this as the root attaches the layout's children directly to this frame,
        // so both panel containers are found with findViewById on this.
        LayoutInflater.from(context).inflate(R.layout.appkit_critical_permissions_bottomsheet, this);
        // A clickable view consumes touches, so taps on empty parts of the sheet do not reach
        // views behind it.
        setClickable(true);

        mRationaleContainer = findViewById(R.id.appkit_critical_permissions_container);

        mTitle = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_header_title);
        // Each default style is applied right after its view is looked up; the public appearance
        // setters called later by a caller replace these defaults.
        setRationaleTitleAppearance(R.style.UIPermissions_Rationale_Title);

        mHelp = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_header_content);
        setRationaleTextAppearance(R.style.UIPermissions_Rationale_Help);

        mIcon1 = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_illustrator_icon1);
        mIcon1Container = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_illustrator_icon1_container);

        mDismissBtn = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_btn_understood);
        mSettingsBtn = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_btn_settings_text);
        setRationaleBtnAppearance(R.style.UIPermissions_Rationale_Btn);

        mPreRationaleContainer = findViewById(R.id.appkit_permissions_prerationale_container);

        mPreRationaleTitle = mPreRationaleContainer.findViewById(R.id.appkit_permissions_prerationale_help_title);
        setPreRationaleTitleAppearance(R.style.UIPermissions_PreRationale_Title);

        mPreRationaleIcon = mPreRationaleContainer.findViewById(R.id.appkit_permissions_prerationale_header_icon);

        mPreRationaleHelp = mPreRationaleContainer.findViewById(R.id.appkit_permissions_prerationale_help_text);
        setPreRationaleHelpAppearance(R.style.UIPermissions_PreRationale_Help);

        mPreRationaleRequestBtn = mPreRationaleContainer.findViewById(R.id.appkit_permissions_prerationale_request_btn);
        setPreRationaleBtnAcceptAppearance(R.style.UIBottomSheet_Dialog_Btn_TextAppearance);

        mPreRationaleToolbar = mPreRationaleContainer.findViewById(R.id.appkit_permissions_prerationale_toolbar);
        // The close toolbar starts GONE and appears only after
        // setPreRationaleDismissAvailable(true); its navigation button hides the whole sheet.
        mPreRationaleToolbar.setVisibility(GONE);
        mPreRationaleToolbar.inflateMenu(R.menu.empty);
        mPreRationaleToolbar.setNavigationContentDescription(R.string.CANCEL);
        mPreRationaleToolbar.setNavigationIcon(R.drawable.ic_close_disabled_24dp);
        mPreRationaleToolbar.setNavigationOnClickListener(clickedView -> hide());





        final ImageView illustrator1 = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_illustrator_main_ico);
        illustrator1.setImageResource(R.drawable.ic_permission_check1);

        mRationaleChevron = mRationaleContainer.findViewById(R.id.appkit_critical_permissions_btn_settings_info);
        mRationaleChevron.setImageResource(R.drawable.ic_chevron_right_white_24dp);

        // The behavior gets the same attrs as this view. It is made hideable and put in
        // STATE_HIDDEN so the sheet stays off-screen until expand is called.
        mBottomsheetBehavior = new ManagedBottomSheetBehavior<>(context, attrs);
        mBottomsheetBehavior.setDraggingEnabled(false);
        mBottomsheetBehavior.setHideable(true);
        mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Registered so that reaching STATE_HIDDEN restores the default status bar colour.
        mBottomsheetBehavior.addBottomSheetCallback(mBottomSheetCallback);

        // All three buttons share one listener, which dispatches by view id.
        mDismissBtn.setOnClickListener(mOnClickListener);
        mSettingsBtn.setOnClickListener(mOnClickListener);
        mPreRationaleRequestBtn.setOnClickListener(mOnClickListener);

        // Starts on the rationale panel. The behavior is hidden at this point, so isExpanded is
        // false and no fade transition runs.
        onShowRationale();
    }


    @NonNull
    public final CriticalPermissions setRationaleTitle(@StringRes int title)
    {
        mTitle.setText(title);
        // Visibility follows the resource id, not the text: passing R.string.APPKIT_EMPTY hides
        // the title, and any other id shows it even if its string is empty.
        mTitle.setVisibility(title != R.string.APPKIT_EMPTY ? VISIBLE : GONE);
        return CriticalPermissions.this;
    }

    /**
     * Same as setRationaleTitle(int).
     */
    public final CriticalPermissions setTitle(@StringRes int title)
    {
        setRationaleTitle(title);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setRationaleTitle(@Nullable String title)
    {
        // Only null hides the title; setRationaleTitle("") leaves a visible, empty title view.
        mTitle.setText(title == null ? "" : title);
        mTitle.setVisibility(title != null ? VISIBLE : GONE);
        return CriticalPermissions.this;
    }

    /**
     * Same as setRationaleTitle(String).
     */
    public final CriticalPermissions setTitle(@Nullable String title)
    {
        setRationaleTitle(title);
        return CriticalPermissions.this;
    }



    /**
     * Unlike the title setters, the help text is never hidden, whatever id is passed.
     */
    @NonNull
    public final CriticalPermissions setRationale(@StringRes int text)
    {
        mHelp.setText(text);
        return CriticalPermissions.this;
    }

    /**
     * Same as setRationale(int).
     */
    public final CriticalPermissions setHelp(@StringRes int text)
    {
        setRationale(text);
        return CriticalPermissions.this;
    }

    /**
     * Set main text for rationale
     *
     * @param text         int StringRes
     * @param stringsArray Object... additional string to be inserted in @text
     *                     if String[] is put, it will be considered as an array as parameter...
     */
    @NonNull
    public final CriticalPermissions setRationale(@StringRes int text, Object... stringsArray)
    {
        // Formats through Context.getString(id, args) and then sets the plain string. For example,
        // a resource "Allow %1$s" with argument "camera" shows "Allow camera".
        setHelp(getContext().getString(text, stringsArray));
        return CriticalPermissions.this;
    }

    /**
     * Set main text for rationale
     *
     * @param text         int StringRes
     * @param stringsArray Object... additional string to be inserted in @text
     *                     if String[] is put, it will be considered as an array as parameter...
     */
    public final CriticalPermissions setHelp(@StringRes int text, Object... stringsArray)
    {
        // Identical to setRationale(int, Object...): formats the resource, then sets the result as
        // a plain string.
        setHelp(getContext().getString(text, stringsArray));
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setRationale(@Nullable String text)
    {
        // null is shown as empty text; the help view stays visible either way.
        mHelp.setText(text == null ? "" : text);
        return CriticalPermissions.this;
    }


    /**
     * Same as setRationale(String).
     */
    public final CriticalPermissions setHelp(@Nullable String text)
    {
        setRationale(text);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setRationaleTextAppearance(@StyleRes int style)
    {
        // TextViewCompat applies the style the same way on old and new API levels.
        TextViewCompat.setTextAppearance(mHelp, style);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setRationaleBtnAppearance(@StyleRes int style)
    {
        // Both rationale buttons always get the same style; there is no setter for only one of
        // them.
        TextViewCompat.setTextAppearance(mDismissBtn, style);
        TextViewCompat.setTextAppearance(mSettingsBtn, style);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setRationaleBtnBackgroundRes(@DrawableRes int backgroundRes)
    {
        mDismissBtn.setBackgroundResource(backgroundRes);
        mSettingsBtn.setBackgroundResource(backgroundRes);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setRationaleChevronColor(@ColorRes int colorRes)
    {
        final Context context = mRationaleChevron.getContext();
        // Resolves the colour resource to a colour value through UIUtils.getColor with the
        // chevron's context, then tints the chevron image with that value as a colour filter.
        mRationaleChevron.setColorFilter(UIUtils.getColor(context, colorRes));
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setRationaleIcon1(@DrawableRes int icoRes)
    {
        mIcon1.setImageResource(icoRes);
        return CriticalPermissions.this;
    }

    /**
     * Same as setRationaleIcon1(int).
     */
    public final CriticalPermissions setIcon1(@DrawableRes int icoRes)
    {
        setRationaleIcon1(icoRes);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setRationaleIcon1(@Nullable Drawable drawable)
    {
        mIcon1.setImageDrawable(drawable);
        return CriticalPermissions.this;
    }


    /**
     * Same as setRationaleIcon1(Drawable).
     */
    public final CriticalPermissions setIcon1(@Nullable Drawable drawable)
    {
        setRationaleIcon1(drawable);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setRationaleIconBackgroundRes(@DrawableRes int backgroundRes)
    {
        // The background goes on the icon's container, not on the ImageView, so it surrounds the
        // icon.
        mIcon1Container.setBackgroundResource(backgroundRes);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setRationaleTitleAppearance(@StyleRes int style)
    {
        TextViewCompat.setTextAppearance(mTitle, style);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setDismissAvailable(boolean available)
    {
        // INVISIBLE rather than GONE, so the hidden dismiss button still takes its space and the
        // settings button does not move.
        mDismissBtn.setVisibility(available ? VISIBLE : INVISIBLE);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleDismissAvailable(boolean available)
    {
        // Uses GONE, so an unavailable toolbar takes no space at the top of the pre-rationale
        // panel.
        mPreRationaleToolbar.setVisibility(available ? VISIBLE : GONE);
        return CriticalPermissions.this;
    }



    @NonNull
    public final CriticalPermissions setPreRationaleTitle(@StringRes int title)
    {
        mPreRationaleTitle.setText(title);
        // Same rule as the rationale title: only the R.string.APPKIT_EMPTY id hides the view.
        mPreRationaleTitle.setVisibility(title != R.string.APPKIT_EMPTY ? VISIBLE : GONE);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleTitle(@Nullable String title)
    {
        // Only null hides the title; an empty string keeps it visible.
        mPreRationaleTitle.setText(title == null ? "" : title);
        mPreRationaleTitle.setVisibility(title != null ? VISIBLE : GONE);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleTitleAppearance(@StyleRes int style)
    {
        TextViewCompat.setTextAppearance(mPreRationaleTitle, style);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleTitleGravity(int gravity)
    {
        // Takes android.view.Gravity constants, for example Gravity.CENTER.
        mPreRationaleTitle.setGravity(gravity);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setPreRationaleIcon(@DrawableRes int icoRes)
    {
        mPreRationaleIcon.setImageResource(icoRes);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setPreRationaleIcon(@Nullable Drawable drawable)
    {
        mPreRationaleIcon.setImageDrawable(drawable);
        return CriticalPermissions.this;
    }




    @NonNull
    public final CriticalPermissions setPreRationaleHelp(@StringRes int msg)
    {
        mPreRationaleHelp.setText(msg);
        return CriticalPermissions.this;
    }

    /**
     * Set main help text for PreRationale
     *
     * @param msg          int StringRes
     * @param stringsArray Object... additional string to be inserted in @text
     *                     if String[] is put, it will be considered as an array as parameter...
     */
    @NonNull
    public final CriticalPermissions setPreRationaleHelp(@StringRes int msg, Object... stringsArray)
    {
        // Formats the resource with the arguments, then sets the result through the String
        // overload.
        setPreRationaleHelp(getContext().getString(msg, stringsArray));
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleHelp(@Nullable String text)
    {
        // null is shown as empty text; the help view is never hidden here.
        mPreRationaleHelp.setText(text == null ? "" : text);
        return CriticalPermissions.this;
    }


    @NonNull
    public final CriticalPermissions setPreRationaleHelpAppearance(@StyleRes int style)
    {
        TextViewCompat.setTextAppearance(mPreRationaleHelp, style);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleBtnAcceptAppearance(@StyleRes int style)
    {
        TextViewCompat.setTextAppearance(mPreRationaleRequestBtn, style);
        return CriticalPermissions.this;
    }

    @NonNull
    public final CriticalPermissions setPreRationaleBtnAcceptBackgroundRes(@DrawableRes int backgroundRes)
    {
        mPreRationaleRequestBtn.setBackgroundResource(backgroundRes);
        return CriticalPermissions.this;
    }




    /**
     * Switches to the rationale panel, with a fade when the sheet is already expanded. The status
     * bar colour set by expand is not updated.
     */
    public CriticalPermissions showRationale()
    {
        onShowRationale();
        return CriticalPermissions.this;
    }

    /**
     * Switches to the pre-rationale panel; as with showRationale, the status bar colour stays as
     * it is.
     */
    public CriticalPermissions showPreRationale()
    {
        onShowPreRationale();
        return CriticalPermissions.this;
    }


    /**
     * Adds system bar insets through UIUtils: the top header and the close toolbar get the status
     * bar offset, and the bottom buttons of both panels get the navigation bar offset.
     */
    public CriticalPermissions offsetStatusBar()
    {
        // Rationale: status bar and navigation bar offsets
        UIUtils.offsetStatusBar(mRationaleContainer.findViewById(R.id.appkit_critical_permissions_header_top));
        UIUtils.offsetNavBar(mDismissBtn);
        UIUtils.offsetNavBar(mSettingsBtn);
        UIUtils.offsetNavBar(mRationaleChevron);


        // Toolbar menu expand top offset
        UIUtils.offsetStatusBar(mPreRationaleToolbar);
        UIUtils.offsetNavBar(mPreRationaleRequestBtn);
        return CriticalPermissions.this;
    }



    /**
     * Implemented by subclasses; nothing in this class calls it or reads its result.
     */
    public abstract boolean request();


    /**
     * Activity to associate to the bottomsheet
     */
    @NonNull
    public CriticalPermissions setActivity(@NonNull FragmentActivity activity)
    {
        // Takes priority over any fragment set through setFragment when requireActivity resolves
        // the activity.
        mActivity = activity;
        return CriticalPermissions.this;
    }

    /**
     * Fragment to associate to the bottomsheet
     */
    public CriticalPermissions setFragment(@NonNull Fragment f)
    {
        // Used only when no activity was set. Its activity is looked up at each use, so a fragment
        // that is not yet attached is fine until expand or hide actually runs.
        mFragment = f;
        return CriticalPermissions.this;
    }



    public final void setStatusBarHandled(boolean handled)
    {
        // When false, neither expand nor the hidden callback touches the status bar colour.
        statusBarHandled = handled;
    }

    public CriticalPermissions setStatusBarDefaultColor(int color)
    {
        mStatusBarDefaultColor = color;
        return CriticalPermissions.this;
    }



    /**
     * Colours the status bar according to the panel visible at call time, sizes and expands the
     * sheet. With no resolvable activity the colour step is skipped and the peek height falls back
     * to the display height.
     */
    public void expand()
    {
        final FragmentActivity fa = requireActivity();
        if ((fa != null) && (statusBarHandled) && (UIUtils.hasNotStatusBarTranslucent(fa)))
        {
            UIUtils.setStatusBarColor(fa, isShowingRationale() ? R.color.critical_permissions_bg : R.color.critical_permissions_prerationale_statusBar);
        }

        // With an activity, the peek height is the current window height; otherwise it is the
        // display height from UIUtils. For example, a 2000 px tall window gives a 2000 px peek
        // height.
        final int peekHeight = fa != null ? WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(fa).getBounds().height() : UIUtils.getDisplayHeightPixels();
        // The behavior changes are posted to this view's message queue, so they run on the UI
        // thread after this call returns. hide() undoes all three of them.
        post(() ->
             {
                 mBottomsheetBehavior.setPeekHeight(peekHeight);
                 mBottomsheetBehavior.setHideable(false);
                 mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
             });
    }

    public void hide()
    {
        // Hideable must be turned on before STATE_HIDDEN is requested, because BottomSheetBehavior
        // rejects the hidden state on a non-hideable sheet. Reaching hidden then fires the
        // callback that restores the status bar colour.
        mBottomsheetBehavior.setPeekHeight(0);
        mBottomsheetBehavior.setHideable(true);
        mBottomsheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }


    /**
     * Only the collapsed and expanded states count as visible. Dragging, settling, half-expanded
     * and hidden all return false.
     */
    public boolean isVisible()
    {
        return (mBottomsheetBehavior == null) ?
               (getVisibility() == VISIBLE) :
               (isCollapsed() || isExpanded());
    }

    public boolean isExpanded()
    {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public boolean isCollapsed()
    {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    public boolean isHidden()
    {
        return mBottomsheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
    }


    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Without a listener the click is logged and dropped.
            if (mListener == null)
            {
                Log.i(DTAG, "Listener is NULL");
                return;
            }

            // Dispatch according to the clicked button
            final int id = view.getId();
            if (id == mDismissBtn.getId())
            {
                mListener.onPermissionsAck();
            }
            else if (id == mSettingsBtn.getId())
            {
                mListener.onPermissionsSettingsShow();
            }
            else if (id == mPreRationaleRequestBtn.getId())
            {
                mListener.onPermissionsRequest();
            }
        }
    };


    private void onShowPreRationale()
    {
        // The fade is started before any change so the transition records the old state. It runs
        // only when expanded, so panel switches on a hidden sheet happen instantly. The fade lasts
        // 250 ms.
        if (isExpanded()) TransitionManager.beginDelayedTransition(this, new Fade().setDuration(250));

        // bringChildToFront changes drawing and touch order so the shown panel is on top.
        // requestLayout and invalidate follow it, as the platform documents for that call.
        bringChildToFront(mPreRationaleContainer);
        requestLayout();
        invalidate();

        // The other panel is made INVISIBLE rather than GONE, so it keeps its measured size inside
        // the frame.
        mRationaleContainer.setVisibility(INVISIBLE);
        mPreRationaleContainer.setVisibility(VISIBLE);
    }

    private void onShowRationale()
    {
        // Mirror of onShowPreRationale. Both the constructor and showRationale use it.
        if (isExpanded()) TransitionManager.beginDelayedTransition(this, new Fade().setDuration(250));
        bringChildToFront(mRationaleContainer);
        requestLayout();
        invalidate();

        mPreRationaleContainer.setVisibility(INVISIBLE);
        mRationaleContainer.setVisibility(VISIBLE);
    }



    /**
     * Used by expand to choose between the rationale and pre-rationale status bar colours.
     */
    private boolean isShowingRationale()
    {
        return mRationaleContainer.getVisibility() == VISIBLE;
    }

    // -------------------------------------------------------------------------
    // Actions and listener callback
    // -------------------------------------------------------------------------

    /**
     * Bottom sheet callback to manage statusBar color
     */
    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            // Only STATE_HIDDEN has any effect; the expanded, half-expanded and collapsed handlers
            // are empty, and dragging or settling states match no case.
            switch (newState)
            {
                case BottomSheetBehavior.STATE_EXPANDED:
                    onBottomSheetExpanded();
                    break;
                case BottomSheetBehavior.STATE_HALF_EXPANDED:
                    onBottomSheetHalfExpanded();
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    onBottomSheetCollapsed();
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                    onBottomSheetHidden();
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset)
        {
        }

        private void onBottomSheetExpanded()
        {
        }

        private void onBottomSheetHalfExpanded()
        {
        }

        private void onBottomSheetCollapsed()
        {
        }

        private void onBottomSheetHidden()
        {
            // On hide restore the default statusbar color
            final FragmentActivity fa = requireActivity();
            if ((fa != null) && (statusBarHandled) && (UIUtils.hasNotStatusBarTranslucent(fa)))
            {
                UIUtils.setStatusBarColor(fa, mStatusBarDefaultColor);
            }
        }
    };

    /**
     * Retrieve the relevant activity related to this object
     */
    @Nullable
    private FragmentActivity requireActivity()
    {
        // Returns the explicit activity if set, else the fragment's current activity. That can be
        // null before attach or after detach, and callers then skip status bar work.
        FragmentActivity activity = mActivity;
        if (activity == null)
        {
            final Fragment f = mFragment;
            if (f != null)
            {
                activity = f.getActivity();
            }
        }
        return activity;
    }

    @Override
    public CoordinatorLayout.Behavior<View> getBehavior()
    {
        // Always the same instance built in the constructor.
        return mBottomsheetBehavior;
    }

    public CriticalPermissions setListener(CriticalPermissionsListener listener)
    {
        // Replaces any previous listener; passing null makes clicks only log.
        mListener = listener;
        return CriticalPermissions.this;
    }

    protected FragmentActivity getActivity()
    {
        // Returns only the activity set through setActivity, not the fragment fallback used by
        // requireActivity.
        return mActivity;
    }

    protected Fragment getFragment()
    {
        return mFragment;
    }
}

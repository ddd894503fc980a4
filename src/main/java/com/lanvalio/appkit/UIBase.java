package com.lanvalio.appkit;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import com.lanvalio.appkit.core.Log;

/**
 * Base Fragment for UI Fragments
 *
 * The developer can construct any layout for the sub-classes.
 *
 * Current Features:
 * - Key-value storage that is saved and restored with the instance state
 * - Ability to call onBackToParent - allows you to finish a Fragment
 * - Ability to grab the parent fragments UI Base Tag
 *
 */
public class UIBase extends Fragment {

    private final static String DTAG = "UIBase";

    /**
     * internal keys that are used to put parameters into the mBundle
     *
     * NOTE: the class name is part of the key, so that sub-class keys
     * do not collide with the internal keys
     */
    private final static String INTERNAL_BUNDLE_KEY = UIBase.class.getName()+".internal.bundle";
    private final static String PARENT_TAG_KEY = UIBase.class.getName()+".internal.parent";
    private final static String REQUESTED_DISMISS_KEY = UIBase.class.getName()+".internal.dismiss";
    private final static String UI_SCREEN_STATE_CHANGED_KEY = UIBase.class.getName()+".internal.screen_state_changed";
    private final static String UI_SCREEN_STATE_BACKUP_KEY = UIBase.class.getName()+".internal.screen_state_backup";

    /**
     * Key-Value global bundle storage
     */
    private final Bundle mBundle = new Bundle();


    private boolean isInForeground = false;

    /**
     * Allocate a UIBase
     *
     * The sub-classes must have a default constructor.
     *
     * @param clazz - The UIBase class to instantiate
     * @param parentFragment - The parent fragment of this UIBase
     *
     */
    public static <T extends UIBase> T Allocate(Class<T> clazz, UIBase parentFragment) {
        T instance = null;
        try {
            // Needs an accessible no-argument constructor; on failure the error is logged and null
            // is returned. The parent tag goes into the child's own mBundle, so it is kept with
            // the child's saved state. A null parent leaves no tag, and getUIBaseParentTag then
            // returns null.
            instance = clazz.newInstance();

            if (parentFragment != null)
                instance.putString(PARENT_TAG_KEY, parentFragment.getUIBaseTag());

        } catch (java.lang.InstantiationException e) {

            Log.e(DTAG, "Unable to allocate UIBase - InstantiationException", e);
            instance = null;

        } catch (IllegalAccessException e) {

            Log.e(DTAG, "Unable to allocate UIBase - IllegalAccessException e)", e);
            instance = null;

        }

        return instance;
    }
    /**
     * String representation of the internal bundle
     */
    public String toStringBundle () {
        return mBundle.toString();
    }

    /**
     * Cancel - Cancel a requested dismissal of the fragment
     */
    public void cancelDismiss () {
        // Only clears a request still waiting for onResume.
        mBundle.putBoolean(REQUESTED_DISMISS_KEY, false);
    }

    /**
     * Set Status Bar Color
     *
     * @param color - The status bar color
     */
    public UIBase setStatusBarColor(int color) {
        UIUtils.setStatusBarColor(this, color);
        return this;
    }

    protected void offsetStatusBar(View v) {
        UIUtils.offsetStatusBar(v);
    }

    /**
     * Get the parent's UIBase Tag
     *
     * @return UIBase Tag (parent's Full Class Name)
     */
    public String getUIBaseParentTag() {
        return mBundle.getString(PARENT_TAG_KEY);
    }

    /**
     * Set the parent's UIBase Tag
     */
    public void setUIBaseParentTag(UIBase parent) {
        mBundle.putString(PARENT_TAG_KEY, parent.getUIBaseTag());
    }

    /**
     * Get the UIBase Tag - Override if the class name is not desired
     *
     * @return UIBase Tag (Full Class Name)
     */
    public String getUIBaseTag() {
        // The default tag is the class name, so all instances of one class share the same tag.
        return getClass().getName();
    }

    /**
     * Get the current UIBase Controller
     * @return UIBase Controller
     *
     * NOTE: The controller is taken from the nearest parent UIBase that has one,
     * and is cached once found.
     *
     */
    private UIBaseController mUIBaseController = null;
    public UIBaseController getUIBaseController () {

        /**
         * If cached, return it
         */
        if (mUIBaseController != null)
            return mUIBaseController;

        /**
         * Look up the Chain of the UIBases to determine the Controller
         */
        UIBase fragment = (UIBase) getParentFragment();
        // Every ancestor is cast to UIBase, so a parent fragment that is not a UIBase throws
        // ClassCastException. Each ancestor's call repeats this walk above itself and caches what
        // it finds. When no ancestor has a controller, the result is null and nothing is cached,
        // so the walk runs again next time.
        while (fragment != null) {
            if (fragment.getUIBaseController() != null) {
                mUIBaseController = fragment.getUIBaseController();
                break;
            }

            fragment = (UIBase) fragment.getParentFragment();
        }

        return mUIBaseController;
    }

    /**
     * Request to remove this fragment
     */
    protected void onUIBaseBackToParent () {

        // The controller is only called between onResume and onPause. At any other time the
        // request is recorded in mBundle, saved with the instance state, and replayed by onResume.
        if (isInForeground) {
            getUIBaseController().onUIBaseBackToParent(this);
        }
        else {
            mBundle.putBoolean(REQUESTED_DISMISS_KEY, true);
        }
    }

    /**
     * Request to open a new UIBase
     *
     * @param child - The child UIBase to populate the content layout
     */
    protected void onUIBaseShowChild(UIBase child) {
        getUIBaseController().onUIBaseShowChild(this, child);
    }

    /**
     * Request to open a new UIBase
     *
     * @param child - The child UIBase to populate the content layout
     * @param sharedElements - Shared element transition information, mapping each
     * shared View to its transition name
     */
    protected void onUIBaseShowChild(UIBase child, Map<View, String> sharedElements) {
        getUIBaseController().onUIBaseShowChild(this, child, sharedElements);
    }

    /**
     * key-value storage
     */
    public void putBoolean (String key, boolean v) {
        // Values live in mBundle, so they are saved and restored with the instance state. Missing
        // keys read as false, 0, 0.0 or null, as Bundle returns them.
        mBundle.putBoolean(key, v);
    }

    public boolean getBoolean (String key) {
        return mBundle.getBoolean(key);
    }

    public void putBundle (String key, Bundle v) {
        mBundle.putBundle(key, v);
    }

    public Bundle getBundle (String key) {
        return mBundle.getBundle(key);
    }

    public void putInt (String key, int v) {
        mBundle.putInt(key, v);
    }

    public int getInt (String key) {
        return mBundle.getInt(key);
    }

    public void putFloat (String key, float v) {
        mBundle.putFloat(key, v);
    }

    public float getFloat (String key) {
        return mBundle.getFloat(key);
    }

    public void putDouble (String key, Double v) {
        mBundle.putDouble(key, v);
    }

    public Double getDouble (String key) {
        return mBundle.getDouble(key);
    }

    public void putString (String key, String v) {
        mBundle.putString(key, v);
    }

    public String getString (String key) {
        return mBundle.getString(key);
    }

    public Object getKey (String key) {
        return mBundle.get(key);
    }

    public boolean containsKey (String key) {
        return mBundle.containsKey(key);
    }

    public void removeKey (String key) {
        mBundle.remove(key);
    }

    /**
     * Fragment Life cycle
     * - onCreate(Bundle) - save-restore the bundle
     * - onResume() - check for a dismissal requested while not in the foreground
     * - onSaveInstanceState(Bundle) - save-restore the bundle
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Restore-Bundle laid down onSavedInstanceState
         */
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle(INTERNAL_BUNDLE_KEY);
            if (bundle != null) {
                // putAll merges into mBundle, so entries put before onCreate, such as the parent
                // tag from Allocate, stay unless the saved state holds the same key.
                mBundle.putAll(bundle);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;

        // The flag is cleared before posting, so a second onResume before the posted message runs
        // cannot queue the dismissal twice. Once this point is passed, cancelDismiss no longer has
        // any effect.
        if (mBundle.getBoolean(REQUESTED_DISMISS_KEY)) {
            mBundle.putBoolean(REQUESTED_DISMISS_KEY, false);
            /**
             * post pones the UIBaseBackToParent() to a later message loop iteration
             */
            new Handler().post(new Runnable() {
                public void run() {
                    onUIBaseBackToParent();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /**
         * Save the bundle in a separate section
         */
        outState.putBundle(INTERNAL_BUNDLE_KEY, new Bundle(mBundle));
    }

    @Override
    public void onDestroy() {
        // Any dismissal still pending is dropped so this instance does not replay it.
        mBundle.putBoolean(REQUESTED_DISMISS_KEY, false);
        super.onDestroy();
    }

    /**
     *
     * UI Utility Methods
     *
     */
    public void setBtnEnabled(View v, boolean enabled) {
        UIUtils.setBtnEnabled(v, enabled);
    }

    public void setBtnSelected(View v, boolean selected) {
        UIUtils.setBtnSelected(v, selected);
    }

    public void toggleViewGroupChild(ViewGroup parent, View child, ImmutableList<? extends View> allOthers) {
        UIUtils.toggleViewGroupChild(parent, child, allOthers);
    }

    public void toggleViewGroupChild(View child, ImmutableList<? extends View> allOthers) {
        UIUtils.toggleViewGroupChild(child, allOthers);
    }

    public void showViewGroupChild(ViewGroup parent, View child, View allOthers) {
        UIUtils.showViewGroupChild(parent, child, allOthers);
    }

    public void showViewGroupChild(ViewGroup parent, View child, List<? extends View> allOthers) {
        UIUtils.showViewGroupChild(parent, child, allOthers);
    }

    public void showViewGroupChild(ViewGroup parent, View toShow, List<? extends View> allOthers, boolean withTransition) {
        UIUtils.showViewGroupChild(parent, toShow, allOthers, withTransition);
    }

    public void showViewGroupChild(ViewGroup parent, View toShow, List<? extends View> allOthers, int itemVisibility, boolean withTransition) {
        UIUtils.showViewGroupChild(parent, toShow, allOthers, itemVisibility, withTransition);
    }

    /**
     * Screen State Management
     *
     */
    public void keepScreenStateOn() {
        FragmentActivity activity = getActivity();
        // Does nothing while the fragment is not attached to an activity.
        if (activity == null)
            return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams;

        // Only the first call backs up the window flags, so repeated calls keep the flags from
        // before any change. The changed marker is never cleared. After releaseScreenStateOn, a
        // later call adds the flags again without a new backup, and the next release restores that
        // first backup.
        if (!hasChangedScreenState()) {
            layoutParams = window.getAttributes();
            putBoolean(UI_SCREEN_STATE_CHANGED_KEY, true);
            putInt(UI_SCREEN_STATE_BACKUP_KEY, layoutParams.flags);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    public void releaseScreenStateOn(){
        FragmentActivity activity = getActivity();
        // Does nothing unless keepScreenStateOn has backed up the flags.
        if (activity == null || !hasChangedScreenState())
            return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams;

        int flagBackup = getInt(UI_SCREEN_STATE_BACKUP_KEY);
        layoutParams = window.getAttributes();
        // The whole flags word is replaced, which also reverts any other window flag changed since
        // the backup was taken.
        layoutParams.flags = flagBackup;
        window.setAttributes(layoutParams);
    }

    private boolean hasChangedScreenState() {
        return getBoolean(UI_SCREEN_STATE_CHANGED_KEY);
    }

    /**
     * isInForeground Interface
     */
    public boolean isInForeground () {
        return isInForeground;
    }

    public void onUIBaseEnterForeground() {

    }

    /**
     * UI Base Controller
     *
     * Handles navigation requests from a UIBase
     */
    public interface UIBaseController {

        void onUIBaseBackToParent(UIBase fragment);
        void onUIBaseShowChild(UIBase parent, UIBase child);
        void onUIBaseShowChild(UIBase parent, UIBase child, Map<View, String> sharedElements);
        FragmentManager getUIBaseFragmentManager();
    }

}

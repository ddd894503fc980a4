/*
 * Extends the Material BottomSheetBehavior with a switch that turns off user dragging and with a
 * key-value Bundle that survives instance-state saving. Each touch and nested-scroll callback is
 * passed to the base class only while isDraggingEnabled is true. Callers store values through the
 * save overloads and read them back with the getSaved methods. onSaveInstanceState adds peek
 * height, hideable and the drag flag to that same bundle and wraps it, with the sheet state, in
 * ManagedSavedState; onRestoreInstanceState takes the bundle back and reapplies those three
 * settings.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ManagedBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V>
{
    /**
     * These three keys share mSavedState with caller keys. A caller saving under the same name
     * overwrites the entry, and onSaveInstanceState rewrites all three each time state is saved.
     */
    private static final String SAVED_DRAGGING_ENABLED = "com.lanvalio.appkit.bottomsheet.dragging_enabled";
    private static final String SAVED_PEEK_HEIGHT_KEY  = "com.lanvalio.appkit.bottomsheet.peek_height";
    private static final String SAVED_HIDEABLE_KEY     = "com.lanvalio.appkit.bottomsheet.hideable";

    /**
     * Holds caller values from the save overloads plus the three reserved entries.
     * onRestoreInstanceState replaces it with the restored bundle, so values put in before a
     * restore are dropped.
     */
    private Bundle  mSavedState      = new Bundle();
    /**
     * Starts true and is consulted by each touch and nested-scroll override below.
     */
    private boolean isDraggingEnabled = true;


    // FACTORY -------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    public ManagedBottomSheetBehavior()
    {}


    @SuppressWarnings("unused")
    public ManagedBottomSheetBehavior(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    /**
     * Convenience method to chain set dragging enable and invalidate the view.
     *
     * @param view The sheet view
     * @param enabled Dragging enabled flag
     *
     * @return The Behavior object
     */
    public ManagedBottomSheetBehavior<V> setDraggingEnabled(View view, boolean enabled)
    {
        // Invalidating asks the sheet view to redraw after the flag change.
        setDraggingEnabled(enabled);
        view.invalidate();
        return this;
    }





    // PUBLIC METHODS ------------------------------------------------------------------------------
    // Backup / Restore from/to Store

    public BottomSheetBehavior<V> save(String key, Parcelable parcel)
    {
        // Unlike the other save overloads, this one returns the base BottomSheetBehavior<V> type,
        // so a chained call after it sees only the base class's methods.
        mSavedState.putParcelable(key, parcel);
        return this;
    }

    public Parcelable getSavedParcelable(String key)
    {
        return mSavedState.getParcelable(key);
    }


    public ManagedBottomSheetBehavior<V> save(String key, boolean value)
    {
        mSavedState.putBoolean(key, value);
        return this;
    }

    /**
     * As with Bundle, the single-argument getters return the type's default (false, 0, 0f, 0.0 or
     * null) when the key is missing or holds another type. The two-argument forms let the caller
     * choose the fallback.
     */
    public boolean getSavedBoolean(String key)
    {
        return mSavedState.getBoolean(key);
    }

    public boolean getSavedBoolean(String key, boolean defaultValue)
    {
        return mSavedState.getBoolean(key, defaultValue);
    }


    public ManagedBottomSheetBehavior<V> save(String key, Bundle bundle)
    {
        mSavedState.putBundle(key, bundle);
        return this;
    }

    public Bundle getSavedBundle(String key)
    {
        return mSavedState.getBundle(key);
    }


    public ManagedBottomSheetBehavior<V> save(String key, int value)
    {
        mSavedState.putInt(key, value);
        return this;
    }

    public int getSavedInt(String key)
    {
        return mSavedState.getInt(key);
    }

    public int getSavedInt(String key, int defaultValue)
    {
        return mSavedState.getInt(key, defaultValue);
    }


    public ManagedBottomSheetBehavior<V> save(String key, float value)
    {
        mSavedState.putFloat(key, value);
        return this;
    }

    public float getSavedFloat(String key)
    {
        return mSavedState.getFloat(key);
    }

    public float getSavedFloat(String key, float defaultValue)
    {
        return mSavedState.getFloat(key, defaultValue);
    }


    public ManagedBottomSheetBehavior<V> save(String key, double value)
    {
        mSavedState.putDouble(key, value);
        return this;
    }

    public double getSavedDouble(String key)
    {
        return mSavedState.getDouble(key);
    }

    public double getSavedDouble(String key, double defaultValue)
    {
        return mSavedState.getDouble(key, defaultValue);
    }


    public ManagedBottomSheetBehavior<V> save(String key, String value)
    {
        mSavedState.putString(key, value);
        return this;
    }

    public String getSavedString(String key)
    {
        return mSavedState.getString(key);
    }


    /**
     * Returns the raw value of whatever type was stored, or null when the key is absent.
     */
    public Object getSaved(String key)
    {
        return mSavedState.get(key);
    }

    public boolean containsSaved(String key)
    {
        return mSavedState.containsKey(key);
    }

    public ManagedBottomSheetBehavior<V> removeSaved(String key)
    {
        mSavedState.remove(key);
        return this;
    }
    // ---------------------------------------------------------------------------------------------








    // OVERRIDDEN METHODS --------------------------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event)
    {
        // The && short-circuits: with dragging off, the base behavior never sees the event, and
        // returning false leaves the event to the sheet's child views.
        return isDraggingEnabled && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event)
    {
        return isDraggingEnabled && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes, int type)
    {
        // Declining the nested scroll at its start means CoordinatorLayout does not send this
        // behavior the later nested-scroll callbacks of that gesture.
        return isDraggingEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type)
    {
        // Checked again here so that turning dragging off after a nested scroll was accepted stops
        // the sheet from following the rest of it.
        if (isDraggingEnabled)
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type)
    {
        if (isDraggingEnabled)
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY)
    {
        return isDraggingEnabled && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }




    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child)
    {
        // The base state is taken first. The three settings are then written into the shared
        // bundle so they travel with the caller's values.
        Parcelable superState = super.onSaveInstanceState(parent, child);

        mSavedState.putInt(SAVED_PEEK_HEIGHT_KEY, getPeekHeight());
        mSavedState.putBoolean(SAVED_HIDEABLE_KEY, isHideable());
        mSavedState.putBoolean(SAVED_DRAGGING_ENABLED, isDraggingEnabled);

        // getState() records the sheet's current state so the base class can restore it.
        return new ManagedSavedState(superState, getState(), mSavedState);
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state)
    {
        // The base class restores the sheet state first. The cast then requires state to be a
        // ManagedSavedState, and any other Parcelable throws ClassCastException.
        super.onRestoreInstanceState(parent, child, state);
        mSavedState = ((ManagedSavedState) state).mBundle;

        // Missing keys fall back to a peek height of 0, not hideable, and dragging enabled.
        setPeekHeight(mSavedState.getInt(SAVED_PEEK_HEIGHT_KEY, 0));
        setHideable(mSavedState.getBoolean(SAVED_HIDEABLE_KEY));
        isDraggingEnabled = mSavedState.getBoolean(SAVED_DRAGGING_ENABLED, true);
    }
    // ---------------------------------------------------------------------------------------------



    // DRAGGING ------------------------------------------------------------------------------------
    public ManagedBottomSheetBehavior<V> setDraggingEnabled(boolean isDraggingEnabled)
    {
        this.isDraggingEnabled = isDraggingEnabled;
        return this;
    }


    // SAVED STATE ---------------------------------------------------------------------------------
    //
    private static class ManagedSavedState extends BottomSheetBehavior.SavedState
    {
        /**
         * The ClassLoaderCreator lets the system pass a class loader; the plain createFromParcel
         * passes null instead.
         */
        public static final Creator<ManagedSavedState> CREATOR = new ClassLoaderCreator<ManagedSavedState>()
        {
            @Override
            public ManagedSavedState createFromParcel(Parcel in, ClassLoader loader)
            {
                return new ManagedSavedState(in, loader);
            }

            @Override
            public ManagedSavedState createFromParcel(Parcel in)
            {
                return new ManagedSavedState(in, null);
            }

            @Override
            public ManagedSavedState[] newArray(int size)
            {
                return new ManagedSavedState[size];
            }
        };

        private final Bundle mBundle;


        public ManagedSavedState(Parcel parcelable)
        {
            this(parcelable, null);
        }

        public ManagedSavedState(Parcel parcel, ClassLoader loader)
        {
            super(parcel, loader);
            // Must be read after the base fields because writeToParcel writes the bundle after
            // them. The bundle is read with this class's own loader, not the one passed in.
            mBundle = parcel.readBundle(getClass().getClassLoader());
        }

        public ManagedSavedState(Parcelable source, int state, Bundle bundle)
        {
            super(source, state);
            // The bundle is stored by reference, not copied, so it is the same object the behavior
            // keeps writing into.
            this.mBundle = bundle;
        }


        // SAVED STATE INTERFACE -------------------------------------------------------------------
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeBundle(mBundle);
        }
    }
}

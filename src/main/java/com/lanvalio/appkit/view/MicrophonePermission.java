/*
 * Drives the microphone permission flow for a permission view. Each request() call checks the
 * current state in a fixed order and then hides the view, shows the denied or pre-rationale state,
 * or asks the system for the permission. An internal listener handles the view's two actions: one
 * opens this app's system settings page, and the other records that the pre-rationale was shown
 * and then requests the permission. The pre-rationale step is optional and off by default.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.R;
import com.lanvalio.appkit.permissions.PermissionUtils;

/**
 * <p>Special implementation for "{@link android.Manifest.permission#RECORD_AUDIO}" permission that handles
 * all permission steps (Request, Deny, Pre and Med Rationale).</p>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MicrophonePermission extends CriticalPermissions {
    private final static String DTAG = "MicrophonePermission";

    //region Fields
    private final CriticalPermissionsListener mCriticalPermissionsListener = new CriticalPermissionsListener() {

        @Override
        public void onPermissionsSettingsShow() {
            showAppMicrophoneSettings();
        }

        @Override
        public void onPermissionsRequest() {
            MicrophonePermission.this.onPermissionRequest();
        }
    };

    // Obtained once per view from PermissionUtils.getInstance(context). Its microphone member
    // answers the granted, denied and rationale queries and issues the system request.
    private final PermissionUtils mPermissionUtils;

    // While false, request() skips the pre-rationale check and goes straight to the rationale
    // check or the system request.
    private boolean usePreRationale = false;
    //endregion Fields

    //region Constructor
    public MicrophonePermission(@NonNull final Context context) {
        this(context, null);
    }

    public MicrophonePermission(@NonNull final Context context,
                                @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MicrophonePermission(@NonNull final Context context,
                                @Nullable final AttributeSet attrs,
                                final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPermissionUtils = PermissionUtils.getInstance(context);

        setDismissAvailable(false);
        super.setListener(mCriticalPermissionsListener);
    }
    //endregion Constructor

    //region Method
    /**
     * Set this {@link MicrophonePermission} to the "Denied" state.
     *
     * @return this to allow builder design.
     */
    @NonNull
    public MicrophonePermission setMicrophoneDenied() {
        setIcon1(R.drawable.ic_mic_off_white_24dp);
        showRationale();
        return this;
    }

    // The first matching check wins, and only the granted case returns true. For example, with
    // pre-rationale enabled, not yet shown and no permanent denial, the view shows the
    // pre-rationale and returns false. When the user accepts it, onPermissionRequest marks it
    // shown, so the next call moves on to the rationale check or the system request.
    @Override
    public boolean request() {
        final Fragment fragment = getFragment();

        if (mPermissionUtils.microphone.granted()) {
            Log.i(DTAG, "Microphone permission granted");
            hide();
            return true;
        }

        // The permanent-denial check comes before the pre-rationale check, so a permission the
        // user refused for good shows the denied state and never reaches a request.
        if (mPermissionUtils.microphone.denied(fragment)) {
            Log.i(DTAG, "User asked to never request microphone permission");
            setMicrophoneDenied().expand();
            return false;
        }

        if (usePreRationale && !mPermissionUtils.microphone.rationaleShown()) {
            Log.i(DTAG, "Showing microphone Pre-Rationale");
            showPreRationale().expand();
            return false;
        }

        if (mPermissionUtils.microphone.shouldShowRationale(fragment)) {
            Log.i(DTAG, "Microphone permission rationale should be shown");
            setMicrophoneDenied().expand();
            return false;
        }

        Log.i(DTAG, "Requesting microphone permission");
        mPermissionUtils.microphone.request(fragment);
        return false;
    }

    private void onPermissionRequest() {
        Log.i(DTAG, "PreRationale shown, requesting permission...");

        // The flag is set before the fragment check, so the pre-rationale is not shown again even
        // when the request is skipped because no fragment is set.
        mPermissionUtils.microphone.setRationaleShown();

        final Fragment fragment = getFragment();
        if (fragment != null) mPermissionUtils.microphone.request(fragment);
        else Log.w(DTAG, "Fragment not set, unable request permission");
    }

    private void showAppMicrophoneSettings() {
        // The URI built from this app's package name opens its app details screen. The fragment is
        // preferred over the activity to start it, and any Throwable is only logged.
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));

        try {
            if (getFragment() != null) getFragment().startActivityForResult(intent, 0);
            else if (getActivity() != null) getActivity().startActivityForResult(intent, 0);
            else Log.e(DTAG, "Request to get App microphone settings while fragment or activity not set!");

        } catch (Throwable exception) {
            Log.e(DTAG, "Unable to open App microphone settings: " + exception);
        }
    }

    // Returns this without storing the argument, so callers cannot detach the internal listener.
    @NonNull
    @Override
    public final MicrophonePermission setListener(@Nullable CriticalPermissionsListener listener) {
        return this;
    }

    /**
     * Choose if this {@link MicrophonePermission} should use pre-rationale or display request
     * permission directly.
     *
     * @param usePreRationale {@code true} if the view should used pre-rationale step.
     * @return this to allow builder design.
     */
    @NonNull
    public MicrophonePermission setUsePreRationale(final boolean usePreRationale) {
        // Read only by request(), so the change takes effect on the next call to it.
        this.usePreRationale = usePreRationale;
        return this;
    }
    //endregion Method
}

/*
 * Drives a camera-permission view through the permission flow and hides it once access is granted.
 * request() checks the current state in a fixed order and then does one of four things: it hides
 * the view, shows the denied rationale, shows a pre-rationale, or asks the system for the
 * permission. The constructor installs the view's own listener, and setListener here stores
 * nothing. The listener sends the request action to onPermissionRequest and the settings action to
 * showAppCameraSettings.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.R;
import com.lanvalio.appkit.permissions.PermissionUtils;

/** CameraPermission is an extension of CriticalPermissions to request Camera access. */
public class CameraPermission extends CriticalPermissions {
    private static final String DTAG = "CameraPermission";

    private final PermissionUtils mPermissionUtils;
    /**
     * Off by default, so the pre-rationale step is skipped unless setUsePreRationale(true) is
     * called.
     */
    private boolean usePreRationale = false;

    public CameraPermission(Context context) {
        this(context, null);
    }

    public CameraPermission(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPermission(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        mPermissionUtils = PermissionUtils.getInstance(context);

        // The user cannot dismiss this view.
        setDismissAvailable(false);
        // super is called because this class's setListener does nothing. Field initializers have
        // already run at this point, so the listener is not null.
        super.setListener(mCriticalPermissionsListener);
    }

    /**
     * Shows the rationale with the camera icon and returns this so callers can chain expand().
     */
    public CameraPermission setCameraDenied() {
        setIcon1(R.drawable.ic_camera_alt_white_24dp);
        showRationale();
        return this;
    }

    /**
     * @see CriticalPermissions#request()
     */
    @Override
    public boolean request() {
        // A permanent denial is checked before the pre-rationale, so a user who asked never to be
        // asked again gets the denied rationale instead. The method returns true only when the
        // permission is already granted, and false while any UI is shown or a request is pending.
        final Fragment fragment = getFragment();
        if (mPermissionUtils.camera.granted()) {
            Log.i(DTAG, "Camera permission granted");
            hide();
            return true;
        } else if (mPermissionUtils.camera.denied(fragment)) {
            Log.i(DTAG, "User asked to never request camera permission");
            setCameraDenied().expand();
        } else if (usePreRationale && !mPermissionUtils.camera.rationaleShown()) {
            Log.i(DTAG, "Showing camera Pre-Rationale");
            showPreRationale().expand();
        } else if (mPermissionUtils.camera.shouldShowRationale(fragment)) {
            Log.i(DTAG, "Camera permission rationale should be shown");
            setCameraDenied().expand();
        } else {
            Log.i(DTAG, "Requesting camera permission");
            mPermissionUtils.camera.request(fragment);
        }

        return false;
    }

    /**
     * CriticalPermissionsListener implementing onPermissionsRequest in order to request the camera
     * permission.
     */
    private final CriticalPermissionsListener mCriticalPermissionsListener =
            new CriticalPermissionsListener() {
                @Override
                public void onPermissionsSettingsShow() {
                    showAppCameraSettings();
                }

                @Override
                public void onPermissionsRequest() {
                    CameraPermission.this.onPermissionRequest();
                }
            };

    /**
     * Called by the listener once the pre-rationale has been shown: marks it as shown and requests
     * the Camera permission.
     */
    private void onPermissionRequest() {
        Log.i(DTAG, "PreRationale shown, requesting permission...");
        // Marked before the fragment check, so the next request() skips the pre-rationale even if
        // no request could be made now.
        mPermissionUtils.camera.setRationaleShown();
        final Fragment fragment = getFragment();
        if (fragment != null) {
            mPermissionUtils.camera.request(fragment);
        } else {
            Log.w(DTAG, "Fragment not set, unable request permission");
        }
    }

    /**
     * Opens the App specific Android Settings page so the user can grant the Camera permission.
     */
    private void showAppCameraSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // The package URI opens the details page for this app rather than a generic settings list.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);

        // The fragment is tried before the activity, so the fragment receives the result when it
        // is set. Request code 0 is used in both paths.
        if (getFragment() != null) {
            try {
                getFragment().startActivityForResult(intent, 0);
            } catch (Throwable err) {
                Log.e(DTAG, "Unable to open App camera settings: " + err);
            }
        } else if (getActivity() != null) {
            try {
                getActivity().startActivityForResult(intent, 0);
            } catch (Throwable err) {
                Log.e(DTAG, "Unable to open App camera settings: " + err);
            }
        } else {
            Log.e(DTAG, "Request to get App camera settings while fragment or activity not set!");
        }
    }

    /** Override to NO-OP */
    @Override
    public final CameraPermission setListener(CriticalPermissionsListener listener) {
        // Returns this without storing the argument, which keeps mCriticalPermissionsListener as
        // the only listener.
        return this;
    }

    public CameraPermission setUsePreRationale(boolean usePreRationale) {
        this.usePreRationale = usePreRationale;
        return this;
    }
}

/*
 * A permission panel for video that decides, each time request() runs, whether to hide itself,
 * show an explanation, or ask the system through the attached fragment. Granted, denied and
 * rationale state come from the shared PermissionUtils instance, while showing and expanding come
 * from the inherited CriticalPermissions panel. A private listener installed in the constructor
 * sends the panel's settings action to the app details screen and its request action to a
 * permission request. setListener is overridden so callers cannot replace that listener, and
 * dismissing is turned off at construction.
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

public class VideoPermission
    extends CriticalPermissions {

    //region Constants
    private static final String DTAG = "VideoPermission";
    //endregion

    //region Attributes
    private final PermissionUtils mPermissionUtils;
    /**
     * When false, request() skips the pre-rationale branch entirely.
     */
    private boolean usePreRationale = false;
    //endregion

    //region Constructors
    public VideoPermission(Context context) {
        this(context, null);
    }

    public VideoPermission(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPermission(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        mPermissionUtils = PermissionUtils.getInstance(context);

        this.setDismissAvailable(false);

        // The CriticalPermissions interface is overridden to implement THIS.
        // Ensure that this is the only 'CriticalPermissionsListener'
        super.setListener(mCriticalPermissionsListener);
    }

    //endregion

    //region Permissions

    public VideoPermission setVideoDenied() {
        // Returns this so callers can chain expand() after the icon and rationale are set.
        this.setIcon1(R.drawable.ic_permission_camera_microphone_white_24dp);

        this.showRationale();

        return this;
    }

    /*
     *  Returns true when the video permission is already granted; otherwise shows the
     *  matching rationale or requests the permission through the attached fragment.
     */
    @Override
    public boolean request() {

        // May be null; it is passed as is to the denied and rationale checks and to the request.
        Fragment fragment = this.getFragment();

        // The order matters: a permanently denied state is checked before the pre-rationale, so it
        // shows the denied panel even when usePreRationale is on.
        if (mPermissionUtils.video.granted()) {
            Log.i(DTAG, "Video permission granted");
            this.hide();
            return true;
        } else if (mPermissionUtils.video.denied(fragment)) {
            Log.i(DTAG, "User asked to never request video permission");
            this.setVideoDenied().expand();
        } else if (this.usePreRationale && !mPermissionUtils.video.rationaleShown()) {
            Log.i(DTAG, "Showing video Pre-Rationale");
            // Shown only until onPermissionRequest records the rationale as shown, since that flag
            // gates this branch.
            this.showPreRationale().expand();
        } else if (mPermissionUtils.video.shouldShowRationale(fragment)) {
            Log.i(DTAG, "Video permission rationale should be shown");
            this.setVideoDenied().expand();
        } else {
            Log.i(DTAG, "Requesting video permission");
            // The outcome arrives outside this method, so false is still returned here.
            mPermissionUtils.video.request(fragment);
        }

        return false;
    }

    //endregion

    private final CriticalPermissionsListener mCriticalPermissionsListener =
        new CriticalPermissionsListener() {
            @Override
            public void onPermissionsSettingsShow() {
                VideoPermission.this.showAppVideoSettings();
            }

            @Override
            public void onPermissionsRequest() {
                VideoPermission.this.onPermissionRequest();
            }
        };

    //region Button Handlers

    /**
     * Requests the video permission once the pre-rationale has been shown.
     */
    private void onPermissionRequest() {
        Log.i(DTAG, "PreRationale shown, requesting permission...");

        // The flag is stored before the fragment check, so later calls skip the pre-rationale even
        // when no request could be sent.
        mPermissionUtils.video.setRationaleShown();

        Fragment fragment = this.getFragment();
        if (fragment != null) {
            mPermissionUtils.video.request(fragment);
        } else {
            Log.w(DTAG, "Fragment not set, unable request permission");
        }
    }

    /**
     * Open settings to grant permission.
     */
    private void showAppVideoSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details screen for this app instead of a general list.
        Uri uri = Uri.fromParts("package", this.getContext().getPackageName(), null);
        intent.setData(uri);

        // The fragment is tried before the activity. Launch failures are logged, and request code
        // 0 is always used.
        if (this.getFragment() != null) {
            try {
                // A fragment, if set, is used over the activity, so the result goes to the
                // fragment.
                this.getFragment().startActivityForResult(intent, 0);
            } catch (Throwable err) {
                Log.e(DTAG, "Unable to open App video settings: " + err);
            }
        } else if (this.getActivity() != null) {
            try {
                this.getActivity().startActivityForResult(intent, 0);
            } catch (Throwable err) {
                Log.e(DTAG, "Unable to open App video settings: " + err);
            }
        } else {
            Log.e(DTAG, "Request to get App video settings while fragment or activity not set!");
        }
    }

    //endregion

    //region Accessors / Mutators
    @Override
    public final VideoPermission setListener(CriticalPermissionsListener listener) {
        // The argument is ignored, which keeps the constructor's listener as the only one.
        return this;
    }

    /**
     * Returns this so it can be chained with other setters before request().
     */
    public VideoPermission setUsePreRationale(boolean usePreRationale) {
        this.usePreRationale = usePreRationale;
        return this;
    }
    //endregion
}

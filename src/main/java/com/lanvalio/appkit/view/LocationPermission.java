/*
 * Shows a location-permission prompt, built on CriticalPermissions. request() drives it through an
 * ordered series of checks using the shared PermissionUtils location helper: location services
 * off, permission granted, permission denied, an optional one-time pre-rationale, rationale
 * needed, and finally a system permission request. The constructor installs a private listener,
 * and setListener is overridden to ignore callers, so that listener stays in place. The
 * isLocationOff flag, set by setLocationOff and cleared by setLocationDenied, is later read by the
 * listener to choose between the device location settings and this app's details screen.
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

public class LocationPermission extends CriticalPermissions
{
    private static final String DTAG = "LocationPermission";

    private boolean isLocationOff    = false;
    private boolean usePreRationale  = false;

    // UTILS ----
    private final PermissionUtils mPermissionUtils;



    public LocationPermission(Context context)
    {
        this(context, null);
    }

    public LocationPermission(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LocationPermission(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.mPermissionUtils = PermissionUtils.getInstance(context);

        setDismissAvailable(false); // Critical permission can only be granted... (No 'later')
        // Goes through super because this class's own setListener discards its argument. The
        // listener field is already set here, since instance field initializers run once
        // super(...) returns and before the rest of this constructor body.
        super.setListener(mCriticalPermissionsListener);
    }



    // PUBLIC METHODS ------------------------------------------------------------------------------
    public LocationPermission setLocationOff()
    {
        isLocationOff = true;

        setIcon1(R.drawable.ic_location_off_white_24dp);
        showRationale();

        return this;
    }

    public LocationPermission setLocationDenied()
    {
        isLocationOff = false;

        setIcon1(R.drawable.ic_location_on_white_24dp);
        showRationale();

        return this;
    }

    /**
     * Request location permission.
     *
     * @return TRUE if permission granted, FALSE if not.
     */
    @Override
    public boolean request()
    {
        final Fragment fragment = getFragment();

        // Location services are checked before the permission itself, so a device with location
        // off shows the off state even when the permission is granted. Every branch except the
        // granted one returns false.
        if (!mPermissionUtils.location.isEnabled())
        {
            Log.i(DTAG, "Location disabled");

            // With pre-rationale enabled and not yet shown, the pre-rationale takes priority over
            // the location-off state.
            if (usePreRationale && !mPermissionUtils.location.rationaleShown())
                showPreRationale().expand();
            else
                setLocationOff().expand();

            return false;
        }
        else if (mPermissionUtils.location.granted())
        {
            Log.i(DTAG, "Location permission granted");

            hide();
            return true;
        }
        else if (mPermissionUtils.location.denied(fragment))
        {
            Log.i(DTAG, "User asked to never request location permission");

            setLocationDenied().expand();
            return false;
        }
        else if (usePreRationale && !mPermissionUtils.location.rationaleShown())
        {
            Log.i(DTAG, "Showing Pre-Rationale");

            showPreRationale().expand();
            return false;
        }
        else if (mPermissionUtils.location.shouldShowRationale(fragment))
        {
            Log.i(DTAG, "Location permission rationale should be shown");

            setLocationDenied().expand();
            return false;
        }
        else
        {
            Log.i(DTAG, "Requesting location permission");

            // The system permission request is asynchronous, so false is returned even though a
            // request is now under way.
            mPermissionUtils.location.request(fragment);
            return false;
        }
    }

    /**
     * The listener is managed internally; external listeners are ignored.
     */
    @Override
    public final LocationPermission setListener(CriticalPermissionsListener listener)
    {
        return this;
    }



    /**
     * Indicate if pre-rationale must be shown before requesting permission
     */
    public LocationPermission setUsePreRationale(boolean usePreRationale)
    {
        this.usePreRationale = usePreRationale;
        return this;
    }

    // ---------------------------------------------------------------------------------------------



    // INTERNAL METHODS ----------------------------------------------------------------------------
    private void onPermissionRequest()
    {
        Log.i(DTAG, "PreRationale shown, requesting permission...");
        // Marked before requesting, and even when no fragment is set, so the next request() call
        // skips the pre-rationale branch.
        mPermissionUtils.location.setRationaleShown();
        final Fragment fragment = getFragment();

        if (fragment != null)
            mPermissionUtils.location.request(fragment);
        else
            Log.w(DTAG, "Fragment not set, unable request permission");
    }


    private void showAppLocationSettings()
    {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI built from this app's package name makes the settings screen show this
        // app's details.
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));

        // A set fragment is preferred over the activity. Both launches use request code 0, and any
        // Throwable is only logged, so a failed launch leaves the prompt as it is.
        if (getFragment() != null)
        {
            try
            { getFragment().startActivityForResult(intent, 0); }
            catch (Throwable e)
            { Log.e(DTAG, "Exception while launching settings", e); }
        }
        else if (getActivity() != null)
        {
            try
            { getActivity().startActivityForResult(intent, 0); }
            catch (Throwable e)
            { Log.e(DTAG, "Exception while launching settings", e); }
        }
        else
        {
            Log.e(DTAG, "Request to get App location settings while fragment or activity not set!");
        }
    }


    private void showMainLocationSettings()
    {
        // Opens the device-wide location source settings, used when location services themselves
        // are off. The fragment-then-activity fallback and the error handling match
        // showAppLocationSettings.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        if (getFragment() != null)
        {
            try
            { getFragment().startActivityForResult(intent, 0); }
            catch (Throwable t)
            { Log.e(DTAG, "Exception while launching settings", t); }
        }
        else if (getActivity() != null)
        {
            try
            { getActivity().startActivityForResult(intent, 0); }
            catch (Throwable t)
            { Log.e(DTAG, "Exception while launching settings", t); }
        }
        else
        {
            Log.e(DTAG, "Request to get App location settings while fragment or activity not set!");
        }
    }
    // ---------------------------------------------------------------------------------------------



    // LISTENERS -----------------------------------------------------------------------------------
    private final CriticalPermissionsListener mCriticalPermissionsListener = new CriticalPermissionsListener()
    {
        @Override
        public void onPermissionsSettingsShow()
        {
            if (isLocationOff)
                showMainLocationSettings();
            else
                showAppLocationSettings();
        }

        @Override
        public void onPermissionsRequest()
        {
            LocationPermission.this.onPermissionRequest();
        }
    };
}

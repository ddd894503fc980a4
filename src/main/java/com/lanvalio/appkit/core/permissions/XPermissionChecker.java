/*
 * Answers whether the app holds single Android permissions and whether location and Bluetooth are
 * on, from one shared instance. Each permission query funnels through hasGranted, which asks the
 * stored context for this process's grant state. Bluetooth queries pick their rule by platform
 * level: from API 31 or an S build they check the Bluetooth permissions, below that they fall back
 * to location.
 */
package com.lanvalio.appkit.core.permissions;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.lanvalio.appkit.core.Log;

// single permission check helpers
public class XPermissionChecker {
	private static final String DTAG = "XPermissionChecker";

	private final Context mContext;

	private static XPermissionChecker instance;

	/**
	 * The first call creates the instance; later calls return it and ignore the context passed in.
	 */
	public static synchronized XPermissionChecker getInstance(final Context aContext) {
		if(instance == null) {
			instance = new XPermissionChecker(aContext, Log.getCaller());
		}
		return instance;
	}

	// DO NOT USE, prefer using getInstance()
	private XPermissionChecker(final Context aContext, final String aCaller) {
		Log.i(DTAG, "Initializing from " + aCaller + " ...");
		// Only the application context is kept, so the shared instance is not tied to the
		// component that first asked.
		mContext = aContext.getApplicationContext();
	}

	public boolean hasGranted(String aPermission) {
		return checkSelfPermission(mContext, aPermission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasMicrophoneGranted() {
		return hasGranted(Manifest.permission.RECORD_AUDIO);
	}

	public boolean hasReadContactsGranted() {
		return hasGranted(Manifest.permission.READ_CONTACTS);
	}

	public boolean hasWriteContactsGranted() {
		return hasGranted(Manifest.permission.WRITE_CONTACTS);
	}

	public boolean hasReadStorageGranted() {
		return hasGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public boolean hasWriteStorageGranted() {
		return hasGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public boolean hasCoarseLocationGranted() {
		return hasGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public boolean hasFineLocationGranted() {
		return hasGranted(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public boolean hasBackgroundLocationGranted() {
		// Below API 29 either location grant counts; from API 29 the background permission alone
		// decides.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
				hasFineLocationGranted() || hasCoarseLocationGranted() :
				hasGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
	}

	public boolean isLocationEnabled() {
		ContentResolver resolver = mContext.getContentResolver();
		try {
			// Any mode other than off counts as enabled; an unreadable setting falls through to
			// false.
			if (Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
				return true;
			}
		} catch (Throwable aThrowable) {
			// setting unavailable: treated as disabled
		}
		return false;
	}

	public boolean hasCameraGranted() {
		return hasGranted(Manifest.permission.CAMERA);
	}

	public boolean hasVideoGranted() {
		return hasGranted(Manifest.permission.CAMERA) && hasGranted(Manifest.permission.RECORD_AUDIO);
	}

	public boolean hasBluetoothConnectGranted() {
		// On API 30, for example, either location permission is accepted instead of
		// BLUETOOTH_CONNECT.
		return "S".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > 30 ?
				hasGranted(Manifest.permission.BLUETOOTH_CONNECT) :
				hasCoarseLocationGranted() || hasFineLocationGranted();
	}

	public boolean hasBluetoothScanGranted() {
		return "S".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > 30 ?
				hasGranted(Manifest.permission.BLUETOOTH_SCAN) :
				hasCoarseLocationGranted() || hasFineLocationGranted();
	}

	public boolean isBluetoothEnabled() {
		 BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		 // A null adapter means no Bluetooth and gives false; below API 31 location mode must also
		 // be on.
		 return "S".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > 30 ?
				 adapter != null && adapter.isEnabled() :
				 adapter != null && adapter.isEnabled() && isLocationEnabled();
	}

	private int checkSelfPermission(Context context, String permission) {
		// Checks this process's own pid and uid.
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
}

package com.lanvalio.appkit.permissions

import android.Manifest
import android.content.Context
import com.lanvalio.appkit.GenericSettingsManager
import com.lanvalio.appkit.core.Log
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Utility class for runtime permissions.
 *
 * This class simplifies the runtime permission management :
 * - it organizes and wraps the permissions together (Microphone, Contacts, ...),
 * - it stores all the executed requests in the settings, and provides a
 *   controller for each of them in order to query its state and to request it
 *   if possible.
 */
class PermissionUtils private constructor(
    context: Context,
    caller: String
) {

    /**
     * Init blocks and property initializers run in declaration order, so this log comes before the
     * checker and settings are obtained.
     */
    init {
        Log.i(DTAG, "Initializing from $caller ...")
    }

    /**
     * Keeps the application context, since this single instance lives for the process.
     */
    private val mContext = context.applicationContext
    private val checker = XPermissionChecker.getInstance(context)
    private val settings = GenericSettingsManager.getInstance(context).settings

    /**
     * Each controller has its own request code, 0 to 12, so a result can be matched to the
     * controller that asked. Codes must stay unique.
     */
    @JvmField
    val microphone = PermissionCtl(
        checker,
        settings,
        Manifest.permission.RECORD_AUDIO,
        PERMISSION_MICROPHONE_CODE
    )

    @JvmField
    val contactsRead = PermissionCtl(
        checker,
        settings,
        Manifest.permission.READ_CONTACTS,
        PERMISSION_CONTACTS_READ_CODE
    )

    @JvmField
    val contactsWrite = PermissionCtl(
        checker,
        settings,
        Manifest.permission.WRITE_CONTACTS,
        PERMISSION_CONTACTS_WRITE_CODE
    )

    @JvmField
    val externalStorageRead = PermissionCtl(
        checker,
        settings,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        PERMISSION_EXTERNAL_STORAGE_READ_CODE
    )

    @JvmField
    val externalStorageWrite = PermissionCtl(
        checker,
        settings,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        PERMISSION_EXTERNAL_STORAGE_WRITE_CODE
    )

    @JvmField
    val coarseLocation = LocationCoarse(
        checker,
        settings,
        PERMISSION_COARSE_LOCATION_CODE
    )

    /**
     * The fine permission set is fixed here from the device and target levels, and does not change
     * afterwards.
     */
    @JvmField
    val location = LocationFine(
        checker,
        settings,
        PERMISSION_FINE_LOCATION_CODE
    )

    @JvmField
    val backgroundLocation = BackgroundLocation(
        checker,
        settings,
        PERMISSION_BACKGROUND_LOCATION_CODE
    )

    @JvmField
    val camera = PermissionCtl(
        checker,
        settings,
        Manifest.permission.CAMERA,
        PERMISSION_CAMERA_CODE
    )

    /**
     * Overlaps camera and microphone. Requested flags are stored per permission, so a request here
     * also marks them for those controllers. The rationale state stays under its own joined key.
     */
    @JvmField
    val video = PermissionCtl(
        checker,
        settings,
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        PERMISSION_VIDEO_CODE
    )

    @JvmField
    val bluetoothConnect = BluetoothConnect(
        checker,
        settings,
        PERMISSION_BLUETOOTH_CONNECT_CODE
    )

    @JvmField
    val bluetoothScan = BluetoothScan(
        checker,
        settings,
        PERMISSION_BLUETOOTH_SCAN_CODE
    )

    @JvmField
    val bluetoothScanConnect = BluetoothScanConnect(
        checker,
        settings,
        PERMISSION_BLUETOOTH_SCAN_CONNECT_CODE
    )

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /**
         * Permission request code for the microphone.
         */
        private const val PERMISSION_MICROPHONE_CODE = 0

        /**
         * Permission request code for contacts reading.
         */
        private const val PERMISSION_CONTACTS_READ_CODE = 1

        /**
         * Permission request code for contacts writing.
         */
        private const val PERMISSION_CONTACTS_WRITE_CODE = 2

        /**
         * Permission request code for reading the external storage.
         */
        private const val PERMISSION_EXTERNAL_STORAGE_READ_CODE = 3

        /**
         * Permission request code for writing the external storage.
         */
        private const val PERMISSION_EXTERNAL_STORAGE_WRITE_CODE = 4

        /**
         * Permission request code for coarse location.
         */
        private const val PERMISSION_COARSE_LOCATION_CODE = 5

        /**
         * Permission request code for location.
         */
        private const val PERMISSION_FINE_LOCATION_CODE = 6

        /**
         * Permission request code for camera.
         */
        private const val PERMISSION_CAMERA_CODE = 7

        /**
         * Permission request code for video.
         */
        private const val PERMISSION_VIDEO_CODE = 8

        /**
         * Permission request code for background location.
         */
        private const val PERMISSION_BACKGROUND_LOCATION_CODE = 9

        /**
         * Permission request code for Bluetooth Connect.
         */
        private const val PERMISSION_BLUETOOTH_CONNECT_CODE = 10

        /**
         * Permission request code for Bluetooth Scan.
         */
        private const val PERMISSION_BLUETOOTH_SCAN_CODE = 11

        /**
         * Permission request code for Bluetooth Scan Connect.
         */
        private const val PERMISSION_BLUETOOTH_SCAN_CONNECT_CODE = 12

        /** Default debug tag.  */
        private const val DTAG = "PermissionUtils"

        /** Singleton instance  */
        private var instance: PermissionUtils? = null

        /**
         * Get single instance of permission utils class.
         *
         * @param context Context
         * @return Unique instance of permission utils
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PermissionUtils {
            // Synchronized so that concurrent first calls build one instance. Only the first
            // caller's context is used; later contexts are ignored.
            if (instance == null) {
                // The caller is only recorded in the init log.
                val caller = Log.getCaller()
                instance = PermissionUtils(context, caller)
            }
            // Set just above if it was null, and never cleared.
            return instance!!
        }
    }
}

package com.lanvalio.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Utilities for BLE
 */
class BleUtils {

    /* Data Types*/
    static final int DATA_TYPE_3DINFDATA = 0x3D; //3D Information Data
    static final int DATA_TYPE_128BitSERDATA = 0x21; //Service Data - 128 bit UUID
    static final int DATA_TYPE_128BitSSUUID = 0x15; //List of 128-bit Service Solicitation UUIDs
    static final int DATA_TYPE_128BitUUIDCom = 0x07; //Complete list of 128-bit UUIDs available
    @SuppressWarnings("unused")
    static final int DATA_TYPE_128BitUUIDInc = 0x06; //Incomplete list of 128-bit UUIDs available
    static final int DATA_TYPE_16BitSSUUID = 0x14; //List of 16-bit Service Solicitation UUIDs
    @SuppressWarnings("unused")
    static final int DATA_TYPE_16BitUUIDCom = 0x03; //Complete list of 16-bit UUIDs available
    @SuppressWarnings("unused")
    static final int DATA_TYPE_16BitUUIDInc = 0x02; //Incomplete list of 16-bit UUIDs available
    static final int DATA_TYPE_32BitSERDATA = 0x20; //Service Data - 32 bit UUID
    static final int DATA_TYPE_32BitSSUUID = 0x1F; //List of 32-bit Service Solicitation UUIDs
    @SuppressWarnings("unused")
    static final int DATA_TYPE_32BitUUIDCom = 0x05; //Complete list of 32-bit UUIDs available
    @SuppressWarnings("unused")
    static final int DATA_TYPE_32BitUUIDInc = 0x04; //Incomplete list of 32-bit UUIDs available
    @SuppressWarnings("unused")
    static final int DATA_TYPE_APPEARANCE = 0x19; //Appearance
    static final int DATA_TYPE_DEVADDRESS = 0x1B; //LE Device Address
    @SuppressWarnings("unused")
    static final int DATA_TYPE_DEVICECLASS = 0x0D; //Class of Device
    @SuppressWarnings("unused")
    static final int DATA_TYPE_DEVICEID = 0x10; //Device ID
    @SuppressWarnings("unused")
    static final int DATA_TYPE_FLAGS = 0x01; //Flags (BR/EDR/LE capabilities)
    static final int DATA_TYPE_LEROLE = 0x1C; //LE Role
    @SuppressWarnings("unused")
    static final int DATA_TYPE_LOCALNAME = 0x09; //Complete local name
    static final int DATA_TYPE_MANDATA = 0xFF; //Manufacturer Specific Data
    static final int DATA_TYPE_PAIRINGHASH = 0x1D; //Secure Simple Pairing Hash C
    static final int DATA_TYPE_PAIRINGRAND = 0x1E; //Secure Simple Pairing Randomizer R
    @SuppressWarnings("unused")
    static final int DATA_TYPE_PTADDRESS = 0x17; //Public Target Address
    @SuppressWarnings("unused")
    static final int DATA_TYPE_RTADDRESS = 0x18; //Random Target Address
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SECCONCONF = 0x22; //LE Secure Connections Confirmation Value
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SECCONRAND = 0x23; //LE Secure Connections Random Value
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SECURITYMANAGER = 0x11; //Security Manager TK Value
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SERVICEDATA = 0x16; //Service Data - 16-bit UUID
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SHORTNAME = 0x08; //Shortened local name
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SIMPLEPAIRHASH = 0x0E; //Simple Pairing Hash C
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SIMPLEPAIRRAND = 0x0F; //Simple Pairing Randomizer R
    @SuppressWarnings("unused")
    static final int DATA_TYPE_SLAVEINTERVALRA = 0x12; //Slave Connection Interval Range
    @SuppressWarnings("unused")
    static final int DATA_TYPE_TXPOWERLEVEL = 0x0A; //Tx Power Level


    /**
     * Expects the output of ParseRecord and never returns null. It returns "" when neither a
     * complete 128-bit nor a complete 32-bit UUID list is present.
     */
    static String getServiceUUID(SparseArray<String> scanRecord) {

        String serviceUuid;
        String uuid128 = scanRecord.get(BleUtils.DATA_TYPE_128BitUUIDCom);
        // Formats hex as 8-4-4-4-rest. With 32 hex characters this gives the usual 8-4-4-4-12 UUID
        // form.
        if((uuid128 != null) && (uuid128.length() >= 32)) {

            serviceUuid = uuid128;
            serviceUuid = serviceUuid.substring(0,8)+"-"+serviceUuid.substring(8,12)+"-"+serviceUuid.substring(12,16)+"-"+serviceUuid.substring(16,20)+"-"+serviceUuid.substring(20);

        }

        else if(scanRecord.get(BleUtils.DATA_TYPE_32BitUUIDCom) != null) {

            // The 32-bit value becomes the first group, with the rest taken from the Bluetooth
            // base UUID.
            serviceUuid = scanRecord.get(BleUtils.DATA_TYPE_32BitUUIDCom)+"-0000-1000-8000-00805f9b34fb";

        }

        else
        {
            serviceUuid = "";
        }


        return serviceUuid;
    }

    /**
     * Each advertising structure is a length byte, a type byte, then length minus 1 payload bytes.
     * The result maps each type to its payload as hex. An empty array gives an empty map.
     */
    static SparseArray<String> ParseRecord(byte[] data) {

        SparseArray<String> ParsedRecord = new SparseArray<String>();

        int i = 0;

        while (i < data.length) {

            int len = data[i++] & 0xFF;

            // A zero length marks the end of the significant data.
            if (len == 0)
                break;

            // structure (type + payload) must fit in the remaining data
            if (len > data.length - i)
                break;

            int type = data[i++] & 0xFF;

            // Type 0 is treated as the end of the data.
            if (type == 0)
                break;

            // payload bytes are stored reversed as a hex string
            byte[] hexdata = Arrays.copyOfRange(data, i, i + len - 1);

            // A structure with length 1 has a type but no payload and is not stored.
            if(hexdata.length > 0) {

                StringBuilder datastring = new StringBuilder(hexdata.length * 2);

                for (int j = hexdata.length-1; j >= 0; j--) {
                    // The payload bytes 0x12 0x34 become "3412".
                    datastring.append(String.format("%02x", hexdata[j]));
                }

                ParsedRecord.put(type, datastring.toString());
            }

            // Skips the payload. The type byte was already consumed.
            i += len - 1;
        }

        return ParsedRecord;

    }

    /**
     * @param context  current context
     * @return true if this platform has bluetooth low energy support
     */
    public static boolean hasBleSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @param device to extract name from
     * @return device name
     */
    @SuppressLint("MissingPermission")
    public static String devicePrettyName(BluetoothDevice device) {
        // Only the MAC address is shown.
        return String.format("Mac: %s", device.getAddress());
    }
}

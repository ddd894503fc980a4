/*
 * Reads the session id and sensor id from a session data frame by walking type, length and value
 * entries from byte 1, and keeps -1 for any entry that is absent. isAccelerometer and
 * isMagnetometer compare the sensor value with codes 1 and 2.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

final class ShaverTlvSessionSensorId extends ShaverTlvCore {

    static final int ACCELEROMETER_ID = 0x1;
    static final int MAGNETOMETER_ID = 0x2;

    private int sessionId = -1;
    private int sensor = -1;

    ShaverTlvSessionSensorId(final byte[] data) {
        super(data);
        // Seven bytes fit a command byte plus two 3-byte entries; shorter frames leave both fields
        // at -1.
        if (data != null && data.length >= 7) {
            int idx = 1;
            while (idx + 2 <= data.length) {
                // The type byte is not masked, so values above 0x7F turn negative and fall to the
                // default case.
                final int type = data[idx++];
                final int length = data[idx++] & 0xFF;
                switch (type) {
                    case TLV_TYPE_SESSION_ID:
                        if (idx < data.length) {
                            // Both values are single signed bytes, so a byte above 0x7F gives a
                            // negative id.
                            sessionId = data[idx];
                        }
                        break;
                    case TLV_TYPE_SENSOR_ID:
                        if (idx < data.length) {
                            sensor = data[idx];
                        }
                        break;
                    default:
                        break;
                }
                // The declared length moves past the value even for unknown types.
                idx += length;
            }
        }
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sessionId", sessionId)
                .add("magnetometer", isMagnetometer())
                .add("accelerometer", isAccelerometer())
                .toString();
    }

    int getSessionId() {
        return sessionId;
    }

    boolean isAccelerometer() {
        return sensor == ACCELEROMETER_ID;
    }

    boolean isMagnetometer() {
        return sensor == MAGNETOMETER_ID;
    }
}

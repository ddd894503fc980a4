/*
 * Accumulates everything the controller downloads: the recording's session info, accelerometer,
 * magnetometer and base chunks appended in arrival order, and the base data info. Writers and
 * setters are synchronized but getters are not, so the getters are meant for after the streams end
 * (buildJournal) or for progress estimates. getProgress derives a download ratio from the sizes
 * reported in both info records.
 */
package com.lanvalio.bic.panelist.bluetooth;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.lanvalio.ble.bic.ShaverTlvBaseDataInfo;
import com.lanvalio.ble.bic.ShaverTlvSessionInfo;

final class ShaverDataCollected {
    private static final String DTAG = "ShaverDataCollected";

    private ShaverTlvSessionInfo mShaverTlvSessionInfo = null;
    private final ByteArrayDataOutput mAccelerometerData = ByteStreams.newDataOutput();
    private final ByteArrayDataOutput mMagnetometerData = ByteStreams.newDataOutput();
    private ShaverTlvBaseDataInfo mBaseDataInfo = null;
    private final ByteArrayDataOutput mBaseData = ByteStreams.newDataOutput();

    synchronized void setSessionTlvInfo(ShaverTlvSessionInfo sessionTlvInfo) {
        mShaverTlvSessionInfo = sessionTlvInfo;
    }

    byte[] getTlvSessionInfoBinary() {
        // Without session info, the 242 record gets an empty value of length 0.
        return (null == mShaverTlvSessionInfo) ? new byte[0] : mShaverTlvSessionInfo.getBuffer().array();
    }

    byte[] getTlvSessionInfoText() {
        String text = (null == mShaverTlvSessionInfo) ? "" : mShaverTlvSessionInfo.toString();
        return text.getBytes();
    }

    /**
     * Has no null check, so it must only be called after setSessionTlvInfo, as onBaseConnected is.
     */
    long getSessionStartTime() {
        return mShaverTlvSessionInfo.getStartTime();
    }

    synchronized void writeAccelerometerData(byte[] dataChunk) {
        mAccelerometerData.write(dataChunk);
    }

    byte[] getAccelerometerData() {
        return mAccelerometerData.toByteArray();
    }

    synchronized void writeMagnetometerData(byte[] dataChunk) {
        mMagnetometerData.write(dataChunk);
    }

    byte[] getMagnetometerData() {
        return mMagnetometerData.toByteArray();
    }

    synchronized void setBaseDataInfo(ShaverTlvBaseDataInfo baseDataInfo) {
        mBaseDataInfo = baseDataInfo;
    }

    byte[] getBaseDataInfoBinary() {
        return mBaseDataInfo.getBuffer().array();
    }

    synchronized void writeBaseData(byte[] dataChunk) {
        mBaseData.write(dataChunk);
    }

    byte[] getBaseData() {
        return mBaseData.toByteArray();
    }

    /**
     * The shaver total is twice the reported size (accelerometer plus magnetometer): 1000 gives
     * 2000, and 1500 bytes downloaded gives 0.75. Once base info arrives, its downloaded bytes are
     * scaled onto the shaver total. A base size of 400 gives 800, and 400 bytes received adds
     * 400*2000/800 = 1000, giving 1.75. A full download gives 2.0, and a base size of 0 adds a
     * flat 0.5.
     */
    float getProgress() {
        float result = 0;

        if (null == mShaverTlvSessionInfo) {
            // Not yet received the shaver tlv session info
            return result;
        } else if (mShaverTlvSessionInfo.getAvailableDataSize() == 0) {
            // Shaver session info doesn't precise the available data size
            return result;
        }

        float shaverDataSz = (float) 2 * mShaverTlvSessionInfo.getAvailableDataSize();
        float shaverDataDlSz = (float) mAccelerometerData.toByteArray().length + mMagnetometerData.toByteArray().length;
        float baseDataSz = 0;
        if (mBaseDataInfo != null) {
            if (mBaseDataInfo.getAvailableDataSize() > 0) {
                baseDataSz = (float) 2 * mBaseDataInfo.getAvailableDataSize();
                float baseDataDlSz = (float) mBaseData.toByteArray().length;
                baseDataSz = baseDataDlSz * shaverDataSz / baseDataSz;
            } else {
                baseDataSz = 0.5f * shaverDataSz;
            }
        }
        result = (shaverDataDlSz + baseDataSz) / shaverDataSz;
        return result;
    }
}

/*
 * Immutable settings for MTU probing: the GATT service, the command and status characteristics,
 * the command and TLV type pairs for the echo and MTU read exchanges, the MTU already verified,
 * and whether probing is supported. Instances come only from Builder.build(), which turns the
 * requested support flag off unless every field it checks holds a usable value. withMtuVerified
 * then yields copies that differ only in the verified MTU.
 */
package com.lanvalio.ble.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

@SuppressWarnings("unused")
public class BleDeviceMtuProbeParams {

    private final UUID mService;
    private final UUID mCmdCharacteristic;
    private final UUID mStatusCharacteristic;

    /**
     * Computed in build(): true only when setSupported(true) was called and every UUID, command
     * and TLV type passed its check, so callers can rely on it without rechecking those fields.
     */
    private final boolean mProbingSupported;

    /**
     * Either a positive MTU or -1 when none has been verified, as enforced by
     * Builder.setMtuVerified.
     */
    private final int mMtuVerified;
    private final int mEchoCmd;
    private final int mEchoTlvType;
    private final int mMtuCmd;
    private final int mMtuTlvType;

    /**
     * Private so that the support flag is always the one computed in build() or carried over by
     * withMtuVerified.
     */
    private BleDeviceMtuProbeParams(boolean probingSupported, int mtuCurrent,
                                    @Nullable UUID service, @Nullable UUID cmdCharacteristic,
                                    @Nullable UUID statusCharacteristic, int echoCmd,
                                    int echoTlvType, int mtuCmd, int mtuTlvType) {
        mEchoCmd = echoCmd;
        mEchoTlvType = echoTlvType;
        mMtuCmd = mtuCmd;
        mMtuTlvType = mtuTlvType;
        mMtuVerified = mtuCurrent;
        mService = service;
        mCmdCharacteristic = cmdCharacteristic;
        mStatusCharacteristic = statusCharacteristic;
        mProbingSupported = probingSupported;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The same settings with the given MTU as the verified one.
     */
    BleDeviceMtuProbeParams withMtuVerified(int mtu) {
        // Passes mProbingSupported through unchanged; the checks in build() are not run again.
        return new BleDeviceMtuProbeParams(mProbingSupported, mtu, mService, mCmdCharacteristic,
            mStatusCharacteristic, mEchoCmd, mEchoTlvType, mMtuCmd, mMtuTlvType);
    }

    public UUID getCmdCharacteristic(){ return mCmdCharacteristic;}

    public int getEchoCmd() {
        return mEchoCmd;
    }

    public int getEchoTlvType(){ return mEchoTlvType;}

    public int getMtuReadCmd(){ return mMtuCmd;}

    public int getMtuReadTlvType(){ return mMtuTlvType;}

    public int getMtuVerified() {
        return mMtuVerified;
    }

    public UUID getService() {
        return mService;
    }

    public UUID getStatusCharacteristic() {
        return mStatusCharacteristic;
    }

    public boolean hasProbingSupported() {
        return mProbingSupported;
    }

    /**
     * Defaults mark each field as unset: null UUIDs, 0 for commands, and -1 for TLV types and the
     * MTU. build() treats all of these as failing its support checks.
     */
    public static class Builder {
        private UUID cmdChar = null;
        private int echoCmd = 0;
        private int echoTlvType = -1;
        private int mtu = -1;
        private int mtuCmd = 0;
        private int mtuTlvType = -1;
        private UUID service = null;
        private UUID statusChar = null;
        private boolean supported = false;

        private Builder() {
        }

        public BleDeviceMtuProbeParams build() {
            // Example: with every UUID set, echoCmd 2, echoTlvType 0, mtuCmd 3 and
            // setSupported(true), but mtuTlvType left at -1, the result reports
            // hasProbingSupported() false. It still keeps all the other values as given.
            boolean supported = this.supported && null != service && null != cmdChar
                && null != statusChar && echoCmd > 0 && echoTlvType >= 0 && mtuCmd > 0
                && mtuTlvType >= 0;
            return new BleDeviceMtuProbeParams(supported, mtu, service, cmdChar, statusChar, echoCmd,
                echoTlvType, mtuCmd, mtuTlvType);
        }

        @NonNull
        public Builder setCmdCharacteristic(@NonNull UUID cmdChar) {
            this.cmdChar = cmdChar;
            return this;
        }

        @NonNull
        public Builder setEchoCmd(int echoCmd) {
            this.echoCmd = echoCmd;
            return this;
        }

        @NonNull
        public Builder setEchoTlvType(int echoTlvType) {
            this.echoTlvType = echoTlvType;
            return this;
        }

        @NonNull
        public Builder setMtuReadCmd(int mtuCmd) {
            this.mtuCmd = mtuCmd;
            return this;
        }

        @NonNull
        public Builder setMtuReadTlvType(int mtuTlvType) {
            this.mtuTlvType = mtuTlvType;
            return this;
        }

        @NonNull
        public Builder setMtuVerified(int mtu) {
            // Zero and negative inputs collapse to -1, so getMtuVerified() returns either a
            // positive MTU or -1; e.g. setMtuVerified(0) stores -1.
            this.mtu = mtu <= 0 ? -1 : mtu;
            return this;
        }

        @NonNull
        public Builder setService(@NonNull UUID service) {
            this.service = service;
            return this;
        }

        @NonNull
        public Builder setStatusCharacteristic(@NonNull UUID statusChar) {
            this.statusChar = statusChar;
            return this;
        }

        @NonNull
        public Builder setSupported(boolean supported) {
            this.supported = supported;
            return this;
        }
    }
}

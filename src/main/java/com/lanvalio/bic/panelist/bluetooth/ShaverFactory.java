/*
 * Supplies two fixed sets of BLE settings, one for the shaver and one for the base, plus a builder
 * that turns a context and settings into a ShaverController. Both sets return the same command,
 * status, stream, state and update UUIDs and the same discover RSSI. They differ only in the
 * discovery service strings and in isShaver. The settings objects are static, so every controller
 * built with them shares the same instances, whose fields are final and whose discovery lists are
 * immutable. Callers choose settings with builder(context, boolean) or pass their own through the
 * other builder overload.
 */
package com.lanvalio.bic.panelist.bluetooth;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.lanvalio.ble.bic.ShaverBleSettings;
import com.lanvalio.ble.bic.ShaverController;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/*
 * Creates shaver controllers for either the shaver or the base settings
 */
public class ShaverFactory {
    /*
     * Generates the static shaver settings
     */
    private static final ShaverBleSettings mShaverSettings = new ShaverBleSettings() {
        // Two service strings, the first equal to the command service below; Guava's ImmutableList
        // rejects any attempt by a caller to modify it.
        private final List<String> mShaverDiscoverServices = ImmutableList.of(
            "b212c200-f017-4121-a3ef-22fd884aaa0b",
            "b212c2ff-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mCmdService = UUID.fromString("b212c200-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mCmdCharacteristic = UUID.fromString(
            "b212c201-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mCmdStatusCharacteristic = UUID.fromString(
            "b212c202-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mStreamCharacteristic = UUID.fromString(
            "b212c203-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mStateCharacteristic = UUID.fromString(
            "b212c204-f017-4121-a3ef-22fd884aaa0b");

        private final UUID mUpdateService = UUID.fromString(
            "87d6f900-4b2d-4c09-85bc-e67b451d67f8");
        private final UUID mUpdateStatusCharacteristic = UUID.fromString(
            "87d6f901-4b2d-4c09-85bc-e67b451d67f8");
        private final UUID mUpdateCmdCharacteristic = UUID.fromString(
            "87d6f902-4b2d-4c09-85bc-e67b451d67f8");

        @Override
        public @Nonnull UUID getCmdCharacteristic() {
            return mCmdCharacteristic;
        }

        @Override
        public @Nonnull UUID getCmdService() {
            return mCmdService;
        }

        @Override
        public @Nonnull UUID getCmdStatusCharacteristic() {
            return mCmdStatusCharacteristic;
        }

        @Override
        public int getDiscoverRssi() {
            // Returns the same value as the base settings, and it is shared by every controller
            // built from this static object.
            return -85;
        }

        @Override
        public @Nonnull List<String> getDiscoverServices() {
            return mShaverDiscoverServices;
        }

        @Override
        public @Nonnull UUID getStateCharacteristic() {
            return mStateCharacteristic;
        }

        @Override
        public @Nonnull UUID getStreamCharacteristic() {
            return mStreamCharacteristic;
        }

        @Override
        public @Nonnull UUID getUpdateCmdCharacteristic() {
            return mUpdateCmdCharacteristic;
        }

        @Override
        public @Nonnull UUID getUpdateService() {
            return mUpdateService;
        }

        @Override
        public @Nonnull UUID getUpdateStatusCharacteristic() {
            return mUpdateStatusCharacteristic;
        }

        @Override
        public boolean isShaver() {
            return true;
        }
    };

    /*
    * Generates the static base settings
    */
    private static final ShaverBleSettings mBaseSettings = new ShaverBleSettings() {
        // A single discovery string, distinct from both shaver entries; this list and isShaver are
        // the only values that differ from the shaver settings.
        private final List<String> mBaseDiscoverServices = ImmutableList.of(
            "b212c2fe-f017-4121-a3ef-22fd884aaa0b");
        // This and the following UUIDs repeat the shaver settings exactly.
        private final UUID mCmdService = UUID.fromString("b212c200-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mCmdCharacteristic = UUID.fromString(
            "b212c201-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mCmdStatusCharacteristic = UUID.fromString(
            "b212c202-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mStreamCharacteristic = UUID.fromString(
            "b212c203-f017-4121-a3ef-22fd884aaa0b");
        private final UUID mStateCharacteristic = UUID.fromString(
            "b212c204-f017-4121-a3ef-22fd884aaa0b");

        private final UUID mUpdateService = UUID.fromString(
            "87d6f900-4b2d-4c09-85bc-e67b451d67f8");
        private final UUID mUpdateStatusCharacteristic = UUID.fromString(
            "87d6f901-4b2d-4c09-85bc-e67b451d67f8");
        private final UUID mUpdateCmdCharacteristic = UUID.fromString(
            "87d6f902-4b2d-4c09-85bc-e67b451d67f8");

        @Override
        public @Nonnull UUID getCmdCharacteristic() {
            return mCmdCharacteristic;
        }

        @Override
        public @Nonnull UUID getCmdService() {
            return mCmdService;
        }

        @Override
        public @Nonnull UUID getCmdStatusCharacteristic() {
            return mCmdStatusCharacteristic;
        }

        @Override
        public int getDiscoverRssi() {
            return -85;
        }

        @Override
        public @Nonnull List<String> getDiscoverServices() {
            return mBaseDiscoverServices;
        }

        @Override
        public @Nonnull UUID getStateCharacteristic() {
            return mStateCharacteristic;
        }

        @Override
        public @Nonnull UUID getStreamCharacteristic() {
            return mStreamCharacteristic;
        }

        @Override
        public @Nonnull UUID getUpdateCmdCharacteristic() {
            return mUpdateCmdCharacteristic;
        }

        @Override
        public @Nonnull UUID getUpdateService() {
            return mUpdateService;
        }

        @Override
        public @Nonnull UUID getUpdateStatusCharacteristic() {
            return mUpdateStatusCharacteristic;
        }

        @Override
        public boolean isShaver() {
            return false;
        }
    };

    /*
     * Builder for the controller
     */
    public static class Builder {
        /**
         * Both fields are fixed at construction, while the other options start false or null and
         * change only through the setters.
         */
        private final Context mContext;
        private final ShaverBleSettings mSettings;

        private boolean mVibrate = false;
        private boolean mAutoReconnect = false;
        private String mOwner = null;
        private String mMacAddress = null;

        private Builder(Context context, ShaverBleSettings settings) {
            mContext = context;
            mSettings = settings;
        }

        /**
         * Maps the flag to one of the two static settings: true selects the shaver settings and
         * false the base settings.
         */
        private Builder(Context context, boolean shaver) {
            this(context,
                shaver ? mShaverSettings : mBaseSettings);
        }

        public ShaverController build() {
            // Passes mMacAddress straight to the controller, so it is null when setAddress was
            // never called. Each call creates a new controller, so one builder can produce several
            // with the same options.
            return new ShaverController(mContext, mSettings, mMacAddress)
                .setOwner(mOwner)
                .setVibrate(mVibrate)
                .setAutoReconnect(mAutoReconnect)
                .setAutoReconnect(mAutoReconnect);
        }

        /**
         * Setters return the builder so options can be chained before build; calling one again
         * overwrites the earlier value.
         */
        public Builder setAddress(String address) {
            mMacAddress = address;
            return this;
        }

        public Builder setAutoReconnect(boolean autoReconnect) {
            mAutoReconnect = autoReconnect;
            return this;
        }

        public Builder setOwner(String owner) {
            mOwner = owner;
            return this;
        }

        public Builder setVibrate(boolean vibrate) {
            mVibrate = vibrate;
            return this;
        }
    }

    public static Builder builder(Context context, boolean shaver) {
        return new Builder(context, shaver);
    }

    /**
     * Lets a caller supply settings other than the two static sets; the builder stores the
     * reference as given.
     */
    public static Builder builder(Context context, ShaverBleSettings shaverSettings) {
        return new Builder(context, shaverSettings);
    }

    /**
     * Returns the shared static instance, not a copy.
     */
    public static ShaverBleSettings getBaseSettings() {
        return mBaseSettings;
    }

    public static ShaverBleSettings getShaverSettings() {
        return mShaverSettings;
    }
}

/*
 * Holds one BLE device together with a shaver-or-base flag, a pairing state, a blink state and
 * optional version strings, so per-device progress can be tracked. The state setters are
 * synchronized and return the same wrapper for chaining, while the boolean queries and getters
 * read the fields without locking. Identity comes only from the device and the flag: equals and
 * hashCode ignore states and versions. This lets a list find an existing wrapper by building a
 * fresh one for the same device.
 */
package com.lanvalio.bic.panelist.bluetooth;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanvalio.ble.core.BleDevice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * Wrapper for a Bluetooth shaver device with some operations.
 */
public class ShaverDeviceWrapper {

    /*
     * Pairing states
     */
    public static final int PAIRING_STATE_IDLE = 0;
    public static final int PAIRING_STATE_CONNECTING = 1;
    public static final int PAIRING_STATE_DONE = 2;
    /*
     * Blinking states
     */
    public static final int BLINK_STATE_IDLE = 0;
    public static final int BLINK_STATE_CONNECTING = 1;
    public static final int BLINK_STATE_STARTED = 2;

    /*
     * Indicates state on the pairing process
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface PairingState {
    }

    /*
     * Indicates state on the blinking process
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface BlinkState {
    }

    /**
     * The marker annotations carry no list of allowed values, so other ints can be stored here;
     * the toString helpers map such values to "unknown".
     */
    @PairingState
    private int mPairingState = PAIRING_STATE_IDLE;
    @BlinkState
    private int mBlinkState = BLINK_STATE_IDLE;
    private final boolean isShaver;
    private @Nullable String mVersion = null;
    private @Nullable String mVersionBuild = null;
    /**
     * Not final, because updateFrom swaps it; since equals and hashCode use it, a swap can change
     * the wrapper's identity and hash.
     */
    private BleDevice device;

    ShaverDeviceWrapper(BleDevice device, boolean isShaver) {
        this.device = device;
        this.isShaver = isShaver;
    }

    /**
     * Replaces only the device and keeps pairing, blink and version state, so a newer device
     * object can be attached to an existing wrapper.
     */
    public synchronized ShaverDeviceWrapper updateFrom(BleDevice device) {
        this.device = device;
        return this;
    }

    public synchronized ShaverDeviceWrapper setPairingDone() {
        mPairingState = PAIRING_STATE_DONE;
        return this;
    }

    public synchronized ShaverDeviceWrapper setPairingConnecting() {
        mPairingState = PAIRING_STATE_CONNECTING;
        return this;
    }

    public synchronized ShaverDeviceWrapper setPairingIdle() {
        mPairingState = PAIRING_STATE_IDLE;
        return this;
    }

    public synchronized ShaverDeviceWrapper setBlinkStarted() {
        mBlinkState = BLINK_STATE_STARTED;
        return this;
    }

    public synchronized ShaverDeviceWrapper setBlinkEnded() {
        mBlinkState = BLINK_STATE_IDLE;
        return this;
    }

    public synchronized ShaverDeviceWrapper setBlinkConnecting() {
        mBlinkState = BLINK_STATE_CONNECTING;
        return this;
    }

    /**
     * Keeps the last five characters and drops colons, e.g. "AA:BB:CC:DD:EE:FF" gives "EE:FF" and
     * then "EEFF". An address shorter than five characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String getAddressPretty() {
        final String address = device.getAddress();
        return address.substring(address.length() - 5).replace(":", "");
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean hasMacAddress(String address) {
        // Reads the field once so the null check and the comparison use the same object even if
        // updateFrom runs between them; a null device never matches.
        final BleDevice device = this.device;
        return device != null && device.getAddress().equals(address);
    }

    public boolean isConnected() {
        final BleDevice device = this.device;
        return device != null && device.isConnected();
    }

    public synchronized ShaverDeviceWrapper setVersion(String version) {
        mVersion = version;
        return this;
    }

    public synchronized ShaverDeviceWrapper setVersionBuild(String versionBuild) {
        mVersionBuild = versionBuild;
        return this;
    }

    /**
     * Public entry point for the package-private constructor; the new wrapper starts in the idle
     * pairing and blink states with no versions.
     */
    public static ShaverDeviceWrapper allocate(BleDevice device, boolean isShaver) {
        return new ShaverDeviceWrapper(device, isShaver);
    }

    @Override
    public
    @Nonnull
    String toString() {

        // Dereferences device directly, so unlike hasMacAddress and isConnected this needs a
        // non-null device.
        return MoreObjects.toStringHelper(this)
                          .add("address", device.getAddress())
                          .add("shaver", isShaver)
                          .add("connected", device.isConnected())
                          .add("paring", toStringPairingState())
                          .add("blink", toStringBlinkState())
                          .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(device, isShaver);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ShaverDeviceWrapper)) return false;

        final ShaverDeviceWrapper other = (ShaverDeviceWrapper) obj;
        // Wrappers for the same device with opposite flags are unequal, so a shaver entry and a
        // base entry for one device stay distinct.
        return Objects.equal(device, other.device) && (isShaver == other.isShaver);
    }

    private String toStringBlinkState() {
        switch (mBlinkState) {
            case BLINK_STATE_IDLE:
                return "idle";
            case BLINK_STATE_CONNECTING:
                return "connecting";
            case BLINK_STATE_STARTED:
                return "started";
            default:
                return "unknown";
        }
    }

    private String toStringPairingState() {
        switch (mPairingState) {
            case PAIRING_STATE_IDLE:
                return "idle";
            case PAIRING_STATE_CONNECTING:
                return "connecting";
            case PAIRING_STATE_DONE:
                return "done";
            default:
                return "unknown";
        }
    }

    @BlinkState
    public int getBlinkState() {
        return mBlinkState;
    }

    public @Nullable String getVersion() {
        return mVersion;
    }

    /**
     * Package-private, unlike getVersion; both stay null until the matching setter is called.
     */
    @Nullable String getVersionBuild() {
        return mVersionBuild;
    }

    public boolean hasBlinkConnecting() {
        return mBlinkState == BLINK_STATE_CONNECTING;
    }

    public boolean hasBlinkIdle() {
        return mBlinkState == BLINK_STATE_IDLE;
    }

    public boolean hasBlinkStarted() {
        return mBlinkState == BLINK_STATE_STARTED;
    }

    public boolean hasPairingConnecting() {
        return mPairingState == PAIRING_STATE_CONNECTING;
    }

    public boolean isPaired() {
        return mPairingState == PAIRING_STATE_DONE;
    }

    public boolean isShaver() {
        return isShaver;
    }
}

/*
 * ViewModel shared across the shaving workflow that keeps the scanned QR code, cloud session,
 * authentication state, shaver and base device wrappers, and the head, calibration, shaving and
 * data-collection states in LiveData fields. Most of these states have an observe overload,
 * selected by the type of observer interface passed in. updateShaver and updateShaverBase wrap a
 * BleDevice the first time and then update that same wrapper in place. setUpdateState sends an
 * update state to the shaver stream or the base stream by matching the device's MAC address.
 * Several setters use postValue, so their values appear later on the main thread, while clear and
 * a few setters use setValue and must run there.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.cloud.CloudSession;
import com.lanvalio.ble.core.BleDevice;

import javax.annotation.Nonnull;

/**
 * Stores persistent data for shaver BLE updates and shaving results uploads
 * information used across the shaving workflow
 * */

public class ShavingSession extends ViewModel {
    /** qrcode */
    private final MutableLiveData<QrCodeContent> mQrCodeData;

    /**
     * Has no observe overload, so code reads it through getCloudSessionValue; clear sets it back
     * to null.
     */
    private final MutableLiveData<CloudSession> mCloudSession;

    /** authentication */
    private final MutableLiveData<AuthenticationState> mAuthState;

    /** shaver */
    private final MutableLiveData<ShaverDeviceWrapper> mShaver;
    /**
     * Update state for the device held in mShaver; setUpdateState decides whether a value goes
     * here or to mShaverBaseUpdateState.
     */
    private final MutableLiveData<ShaverUpdateState> mShaverUpdateState;

    /** base */
    private final MutableLiveData<ShaverDeviceWrapper> mShaverBase;
    /**
     * clear does not reset this field, so a head state from an earlier session stays until it is
     * set again.
     */
    private final MutableLiveData<ShaverHeadState> mShaverHeadState;
    private final MutableLiveData<ShaverUpdateState> mShaverBaseUpdateState;

    /** calibration */
    private final MutableLiveData<ShaverCalibrationState> mShaverCalibrationState;
    /**
     * Plain field, not LiveData, so nothing is notified when it changes; only
     * setShaverCalibrationRequired sets it to true, and the constructor and clear set it to false.
     */
    private boolean shaverCalibrationRequired;

    /** shaving */
    private final MutableLiveData<ShavingState> mShavingState;

    /** data collection */
    private final MutableLiveData<ShaverDataCollectState> mShaverDataCollectState;

    public ShavingSession() {
        mQrCodeData = new MutableLiveData<>();
        mCloudSession = new MutableLiveData<>();
        mAuthState = new MutableLiveData<>();
        mShaver = new MutableLiveData<>();
        mShaverUpdateState = new MutableLiveData<>();
        mShaverBase = new MutableLiveData<>();
        mShaverHeadState = new MutableLiveData<>();
        mShaverBaseUpdateState = new MutableLiveData<>();
        mShaverCalibrationState = new MutableLiveData<>();
        mShavingState = new MutableLiveData<>();
        mShaverDataCollectState = new MutableLiveData<>();
        shaverCalibrationRequired = false;
        // clear supplies the initial values with setValue, so this ViewModel must be created on
        // the main thread.
        clear();
    }

    /**
     * Runs on the main thread because it uses setValue, and readers see the reset at once; the QR
     * code, head state and both update states keep their values. A value posted before this call
     * but not yet delivered still arrives afterwards and overwrites the reset.
     */
    public synchronized void clear() {
        mAuthState.setValue(AuthenticationState.UNAUTHENTICATED);
        mShaverCalibrationState.setValue(ShaverCalibrationState.CALIBRATION_STATE_UNKNOWN);
        mShavingState.setValue(ShavingState.SHAVING_STATE_UNKNOWN);
        mShaverDataCollectState.setValue(ShaverDataCollectState.DATA_COLLECT_STATE_UNKNOWN);
        shaverCalibrationRequired = false;

        // Setting the shaver and base to null makes the next updateShaver or updateShaverBase
        // allocate a new wrapper instead of updating the old one.
        mCloudSession.setValue(null);
        mShaver.setValue(null);
        mShaverBase.setValue(null);
    }

    public synchronized ShavingSession setShaverCalibrationRequired() {
        shaverCalibrationRequired = true;
        return this;
    }

    /**
     * Returns false when no QR code has been delivered yet, including one still pending from
     * setQrCode.
     */
    public boolean isForUserSquad() {
        final QrCodeContent value = mQrCodeData.getValue();

        return (value != null) && value.isForUserSquad();
    }

    public synchronized ShavingSession setCloudSession(final CloudSession session) {
        mCloudSession.setValue(session);
        return this;
    }

    public CloudSession getCloudSessionValue() {
        return mCloudSession.getValue();
    }

    /**
     * The first device is wrapped with allocate(device, true), where the base path passes false;
     * later calls change that wrapper in place and do not set a new LiveData value. Uses setValue,
     * so it must be called on the main thread.
     */
    public synchronized void updateShaver(final BleDevice device) {
        if (mShaver.getValue() == null) {
            mShaver.setValue(ShaverDeviceWrapper.allocate(device, true));
        } else {
            mShaver.getValue().updateFrom(device);
        }
    }

    /**
     * Because the wrapper is posted, getShaver and updateShaver still see the previous value until
     * the main thread delivers it.
     */
    public synchronized ShavingSession setShaver(final ShaverDeviceWrapper shaver) {
        mShaver.postValue(shaver);

        return this;
    }

    public ShaverDeviceWrapper getShaver() {
        return mShaver.getValue();
    }

    public synchronized void updateShaverBase(final BleDevice device) {
        if (mShaverBase.getValue() == null) {
            mShaverBase.setValue(ShaverDeviceWrapper.allocate(device, false));
        } else {
            mShaverBase.getValue().updateFrom(device);
        }
    }

    public synchronized ShavingSession setShaverBase(final ShaverDeviceWrapper shaverBase) {
        mShaverBase.postValue(shaverBase);

        return this;
    }

    public ShaverDeviceWrapper getShaverBase() {
        return mShaverBase.getValue();
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull ShaverUpdateObserver observer) {
        mShaverUpdateState.observe(owner, observer);
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull ShaverBaseUpdateObserver observer) {
        mShaverBaseUpdateState.observe(owner, observer);
    }

    /**
     * Checks the shaver first and the base second; if neither wrapper is set or neither matches,
     * the state is dropped. Example: a state for the base's address while mShaver is null goes to
     * mShaverBaseUpdateState. If both wrappers match, only the shaver stream receives it.
     */
    public void setUpdateState(final String macAddress,
                               final ShaverUpdateState updateState) {

        if (mShaver.getValue() != null && mShaver.getValue().hasMacAddress(macAddress)) {
            mShaverUpdateState.postValue(updateState);
        }
        else if (mShaverBase.getValue() != null && mShaverBase.getValue().hasMacAddress(macAddress)) {
            mShaverBaseUpdateState.postValue(updateState);
        }
    }

    public void setShaverHeadState(final ShaverHeadState state) {
        mShaverHeadState.postValue(state);
    }

    /**
     * Null counts as unknown, which covers a head state that was never set or is still pending
     * from setShaverHeadState.
     */
    public boolean hasShaverHeadStateUnknown() {
        final ShaverHeadState value = mShaverHeadState.getValue();

        return (value == null) || (ShaverHeadState.SHAVER_HEAD_UNKNOWN == value);
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull ShaverHeadObserver observer) {
        mShaverHeadState.observe(owner, observer);
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull CalibrationObserver observer) {
        mShaverCalibrationState.observe(owner, observer);
    }

    /**
     * Uses setValue, so the new state can be read at once through getCalibrationState, but the
     * call must be made on the main thread.
     */
    public synchronized ShavingSession setCalibrationState(final ShaverCalibrationState state) {
        mShaverCalibrationState.setValue(state);

        return this;
    }

    /**
     * Maps null to CALIBRATION_STATE_UNKNOWN, so callers always get a state.
     */
    public ShaverCalibrationState getCalibrationState() {
        final ShaverCalibrationState value = mShaverCalibrationState.getValue();

        return (value == null) ? ShaverCalibrationState.CALIBRATION_STATE_UNKNOWN : value;
    }

    public boolean hasCalibrationStateUnknown() {
        final ShaverCalibrationState value = mShaverCalibrationState.getValue();

        return (value == null) || (value == ShaverCalibrationState.CALIBRATION_STATE_UNKNOWN);
    }

    /**
     * Compares the enum value directly, so an unset state gives false.
     */
    public boolean hasCalibrationComplete() {
        return (mShaverCalibrationState.getValue() == ShaverCalibrationState.CALIBRATION_STATE_COMPLETE);
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull ShavingObserver observer) {
        mShavingState.observe(owner, observer);
    }

    /**
     * Uses setValue, so it must run on the main thread, and getShavingState sees the new state at
     * once.
     */
    public void setShavingState(final ShavingState state) {
        mShavingState.setValue(state);
    }

    /**
     * Maps null to SHAVING_STATE_UNKNOWN, the same way getCalibrationState does.
     */
    public ShavingState getShavingState() {
        final ShavingState value = mShavingState.getValue();

        return (value == null) ? ShavingState.SHAVING_STATE_UNKNOWN : value;
    }

    public boolean hasShavingStatePending() {
        return (mShavingState.getValue() == ShavingState.SHAVING_STATE_PENDING);
    }

    public boolean hasShavingStateComplete() {
        return (mShavingState.getValue() == ShavingState.SHAVING_STATE_COMPLETE);
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull QrCodeObserver observer) {
        mQrCodeData.observe(owner, observer);
    }

    /**
     * Because the code is posted, getQrCode and isForUserSquad return the previous code until it
     * is delivered.
     */
    public synchronized ShavingSession setQrCode(final QrCodeContent qrCodeData) {
        mQrCodeData.postValue(qrCodeData);

        return this;
    }

    public QrCodeContent getQrCode() {
        return mQrCodeData.getValue();
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull AuthenticationObserver observer) {
        mAuthState.observe(owner, observer);
    }

    public synchronized ShavingSession setAuthState(final AuthenticationState state) {
        mAuthState.postValue(state);

        return this;
    }

    public synchronized void setShaverDataCollectState(final ShaverDataCollectState state) {
        mShaverDataCollectState.postValue(state);
    }

    /**
     * Returns the stored value without mapping null, unlike the calibration and shaving getters.
     */
    public ShaverDataCollectState getShaverDataCollectState() {
        return mShaverDataCollectState.getValue();
    }

    public void observe(@Nonnull LifecycleOwner owner, @Nonnull Observer<ShaverDataCollectState> observer) {
       mShaverDataCollectState.observe(owner, observer);
    }

    /**
     * True only for DATA_COLLECT_STATE_UPLOAD_ERROR; a state posted by setShaverDataCollectState
     * counts only after delivery.
     */
    public boolean hasShaverDataCollectNetworkError() {
        return (ShaverDataCollectState.DATA_COLLECT_STATE_UPLOAD_ERROR == mShaverDataCollectState.getValue());
    }

    public boolean hasShaverDataCollectUploadPending() {
        return (ShaverDataCollectState.DATA_COLLECT_STATE_UPLOAD_STARTED == mShaverDataCollectState.getValue());
    }

    public boolean hasShaverDataCollectUploadComplete() {
        return (ShaverDataCollectState.DATA_COLLECT_STATE_UPLOAD_COMPLETE == mShaverDataCollectState.getValue());
    }

    public boolean isShaverCalibrationRequired() {
        return shaverCalibrationRequired;
    }
}

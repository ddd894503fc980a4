/*
 * A bottom sheet whose help text and icon follow three inputs: the device name, whether the
 * Bluetooth adapter is on, and whether the device is being discovered or connected to. Each setter
 * stores its value, re-runs update() and returns the sheet so calls can be chained. The title is
 * set on its own and update() never touches it.
 */
package com.lanvalio.bic.panelist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.lanvalio.appkit.view.UIBottomSheet;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.databinding.BleDiscoveringBinding;

/**
 * The sheet shown while the device is looked for or connected to, or while Bluetooth is off.
 */
public class BleDiscovering extends UIBottomSheet {

    private final BleDiscoveringBinding mBinding;
    /**
     * Empty until setDeviceName is called, so the help text formats an empty name until then.
     */
    private String mDeviceName = "";
    private boolean mBtAdapterEnabled = true;
    private boolean mForDeviceDiscovering = true;

    public BleDiscovering(@NonNull Context context) {
        this(context, null);
    }

    public BleDiscovering(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BleDiscovering(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBinding = BleDiscoveringBinding.inflate(LayoutInflater.from(context), this, true);
        // Runs once with the defaults, so a new sheet already shows the discovering text with the
        // connecting icon.
        update();
    }

    public BleDiscovering setTitle(@StringRes int title) {
        mBinding.bleDiscoveringTitle.setText(title);
        return this;
    }

    public BleDiscovering setDeviceName(String name) {
        mDeviceName = name;
        update();
        return this;
    }

    public BleDiscovering setBtAdapterEnabled(boolean enabled) {
        mBtAdapterEnabled = enabled;
        update();
        return this;
    }

    public BleDiscovering setForDeviceDiscovering(boolean discovering) {
        mForDeviceDiscovering = discovering;
        update();
        return this;
    }

    private void update() {
        Context context = getContext();
        // An adapter that is off overrides the discovering flag: the sheet shows the deactivated
        // text with the disabled icon, and the device name is not shown.
        if (!mBtAdapterEnabled) {
            mBinding.bleDiscoveringHelp.setText(R.string.BLE_DEACTIVATED_BOTTOM);
            mBinding.bleDiscoveringAnimation.setImageResource(R.drawable.ic_bluetooth_disabled_24dp);
        } else {
            // Example: with the adapter on and discovering false, the connecting format is filled
            // with mDeviceName.
            int help = mForDeviceDiscovering ? R.string.BLE_DEVICE_DISCOVERING_FMT : R.string.BLE_DEVICE_CONNECTING_FMT;
            mBinding.bleDiscoveringHelp.setText(context.getString(help, mDeviceName));
            mBinding.bleDiscoveringAnimation.setImageResource(R.drawable.ic_bluetooth_connecting);
        }
    }
}

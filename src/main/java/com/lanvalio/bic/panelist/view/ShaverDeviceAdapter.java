/*
 * A RecyclerView adapter over a ShaverDevices list that it reads but does not own. Positions are
 * looked up in that list, and callers use the device-based notify overloads after they change it.
 * Each row takes its text and its visibilities from the wrapper's blink and pairing states, and
 * taps go to the listener.
 */
package com.lanvalio.bic.panelist.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverDevices;
import com.lanvalio.bic.panelist.databinding.ShaverDeviceEntryBinding;
import com.lanvalio.ble.core.BleDevice;

/**
 * Lists the discovered shavers (or bases): the device name and address, a blink button while it
 * neither blinks nor connects, the blinking animation, and the connecting one while pairing.
 */
public class ShaverDeviceAdapter extends RecyclerView.Adapter<ShaverDeviceAdapter.Entry> {

    private final ShaverDevices mShavers;
    private final ShaverDeviceEntryListener mListener;

    public ShaverDeviceAdapter(ShaverDevices shavers, ShaverDeviceEntryListener listener) {
        mShavers = shavers;
        mListener = listener;
    }

    /**
     * A device that is not in the list (negative index) sends no notification.
     */
    public void notifyItemInserted(BleDevice device) {
        int position = mShavers.indexOf(device);
        if (position >= 0) notifyItemInserted(position);
    }

    public void notifyItemChanged(ShaverDeviceWrapper shaver) {
        int position = mShavers.indexOf(shaver);
        if (position >= 0) notifyItemChanged(position);
    }

    @NonNull
    @Override
    public Entry onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Entry(ShaverDeviceEntryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Entry entry, int position) {
        final ShaverDeviceWrapper shaver = mShavers.get(position);
        final ShaverDeviceEntryBinding b = entry.binding;
        // The label is the shaver or base name followed by the formatted address.
        final int name = shaver.isShaver() ? R.string.SHAVER_DEVICE_NAME : R.string.SHAVER_BASE_DEVICE_NAME;
        b.shaverDeviceEntryName.setText(b.getRoot().getContext().getString(name) + " " + shaver.getAddressPretty());
        // The connecting animation covers both a pairing connection and a blink connection. The
        // blink button is hidden while the blink is not idle or while pairing connects.
        b.shaverDeviceEntryConnectingAnimation.setVisibility(shaver.hasPairingConnecting() || shaver.hasBlinkConnecting() ? View.VISIBLE : View.GONE);
        b.shaverDeviceEntryBlinkAnimation.setVisibility(shaver.hasBlinkStarted() ? View.VISIBLE : View.GONE);
        b.shaverDeviceEntryBlinkBtn.setVisibility(shaver.hasBlinkIdle() && !shaver.hasPairingConnecting() ? View.VISIBLE : View.GONE);
        b.shaverDeviceEntryBlinkBtn.setOnClickListener(v -> {
            // The row is rebound only when the listener reports the blink as started or requested,
            // so its state-driven views refresh.
            if (mListener.onBlink(v, shaver)) notifyItemChanged(shaver);
        });
        b.getRoot().setOnClickListener(v -> mListener.onSelected(v, shaver));
    }

    @Override
    public int getItemCount() {
        return mShavers.size();
    }

    /**
     * Holds the inflated row binding so onBindViewHolder reaches the row's views directly.
     */
    static class Entry extends RecyclerView.ViewHolder {
        final ShaverDeviceEntryBinding binding;

        Entry(ShaverDeviceEntryBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}

package com.lanvalio.bic.panelist.view;

import android.view.View;

import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;

/**
 * Taps on an entry of the shaver list: its blink button, or the entry itself to pair it.
 */
public interface ShaverDeviceEntryListener {

    /** @return true when the blink was started or requested */
    boolean onBlink(View view, ShaverDeviceWrapper shaver);

    void onSelected(View view, ShaverDeviceWrapper shaver);
}

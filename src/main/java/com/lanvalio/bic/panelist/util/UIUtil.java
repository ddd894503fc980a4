package com.lanvalio.bic.panelist.util;

import android.content.Context;
import android.widget.Toast;

import com.lanvalio.bic.panelist.R;

/**
 * Toasts that the screens show about the network.
 */
public final class UIUtil {

    private UIUtil() {
    }

    /**
     * Shows, and returns so it can be cancelled, a toast asking to check the network.
     */
    public static Toast showToastCheckNetwork(Context context) {
        return show(context, R.string.SHAVER_ERROR_NETWORK_MESSAGE);
    }

    /**
     * Shows, and returns so it can be cancelled, a toast telling there is no network.
     */
    public static Toast showToastNoNetwork(Context context) {
        return show(context, R.string.CLOUD_NO_INTERNET_CONNECTION);
    }

    private static Toast show(Context context, int text) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }
}

/*
 * Keeps one process-wide instance that checks connectivity on demand and registers a
 * default-network callback once, in its constructor. Listeners live in a static set, so they can
 * be registered before the instance exists, but no events flow until getInstance has been called
 * once. On each available or lost callback, notifyListeners logs the event, reads the current
 * Wi-Fi MAC once and hands both to every registered listener.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanvalio.appkit.core.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells whether the phone has a network, and tells the registered listeners when the default
 * network comes and goes.
 */
public final class NetworkController {

    private static final String DTAG = "NetworkController";

    public enum NetEvent {
        NET_CONNECTED,
        NET_DISCONNECTED
    }

    public interface NetEventListener {
        /**
         * @param wifiMac the MAC address of the Wi-Fi interface, null when unknown
         */
        void onNetStateChanged(String wifiMac, NetEvent netEvent);
    }

    /**
     * A copy-on-write set: adding the same listener twice keeps one entry, and notifyListeners
     * iterates a snapshot, so a listener may unregister itself during a callback without a
     * ConcurrentModificationException.
     */
    private static final Set<NetEventListener> mListeners = new CopyOnWriteArraySet<>();

    private static NetworkController instance = null;

    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;

    private NetworkController(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Registered once per process, because the constructor runs only from getInstance.
        // Listeners are therefore called on the thread that delivers these callbacks, not
        // necessarily the main thread.
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(NetEvent.NET_CONNECTED);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(NetEvent.NET_DISCONNECTED);
            }
        });
    }

    public static synchronized NetworkController getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity; later calls
            // ignore their context.
            instance = new NetworkController(context.getApplicationContext());
        }
        return instance;
    }

    public static void registerWifiEventListener(NetEventListener listener) {
        mListeners.add(listener);
    }

    public static void unregisterWifiEventListener(NetEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return true when the active network is connected
     */
    public boolean networkAvailable() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // A null active network (airplane mode, no link) counts as unavailable.
        return info != null && info.isConnected();
    }

    private void notifyListeners(NetEvent event) {
        Log.i(DTAG, "Network event: " + event);
        // The MAC is read when the event fires, so after a loss it reflects whatever Wi-Fi state
        // remains; it is null when the Wi-Fi service or its connection info is missing.
        final WifiInfo wifi = mWifiManager == null ? null : mWifiManager.getConnectionInfo();
        final String wifiMac = wifi == null ? null : wifi.getMacAddress();
        for (NetEventListener listener : mListeners) {
            listener.onNetStateChanged(wifiMac, event);
        }
    }
}

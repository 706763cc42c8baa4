/*
 * Keeps one process-wide instance holding an application context, and through requestNetwork asks
 * ConnectivityManager for a network with internet capability over cellular transport. Each request
 * replaces the previous callback, so only the latest listener is told when the network becomes
 * available.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Asks the system for a cellular data network, also while Wi-Fi is connected.
 */
public final class NetworkSwitcher {
    private static NetworkSwitcher instance;
    private Context context;
    private ConnectivityManager.NetworkCallback callback;

    public interface Listener {
        /**
         * @param network the cellular network, null when none can be requested
         */
        void onAvailable(Network network);
    }

    /**
     * The first call with a context keeps it; a null context gives the kept one.
     */
    public static synchronized NetworkSwitcher getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkSwitcher();
        }
        if (context != null && instance.context == null) {
            // The application context keeps an activity out of the static instance; once set it is
            // never replaced.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * NetworkRequest needs API 21; the annotation only quiets lint, so callers must check the
     * version.
     */
    @TargetApi(21)
    public void requestNetwork(final Listener listener) {
        // With no context yet, or no connectivity service, the listener gets null at once.
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            listener.onAvailable(null);
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        // Unregistering the earlier callback releases its request before a new one is filed.
        if (callback != null) {
            cm.unregisterNetworkCallback(callback);
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onAvailable(network);
            }
        };
        cm.requestNetwork(request, callback);
    }
}

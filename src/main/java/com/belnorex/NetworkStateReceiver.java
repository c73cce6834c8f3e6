/*
 * Receives broadcasts, records in a static flag whether the network is connected, and passes that
 * state to every registered listener; when Wi-Fi is connected it also starts UploadFileService
 * with the start_uploading_action action. The listener list and the flag are static, so every
 * receiver instance and every addListener caller share them. A broadcast with a null intent or no
 * extras sets the flag to false without telling the listeners.
 */
package com.belnorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnorex.crypto.NetworkUtils;
import com.belnorex.license.Logger;
import com.belnorex.sync.UploadFileService;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static List<NetworkStateListener> listeners = new ArrayList<>();
    private static boolean isConnected;

    public interface NetworkStateListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            isConnected = NetworkUtils.isNetworkConnected(context);
            Logger.logWarning("NetworkStateReceiver", "onReceive, connected=" + isConnected);
            notifyListeners();

            if (NetworkUtils.isWifiConnected(context)) {
                Intent syncIntent = new Intent(context, UploadFileService.class);
                syncIntent.setAction("start_uploading_action");
                context.startService(syncIntent);
            }
        } else {
            isConnected = false;
        }
    }

    private void notifyListeners() {
        for (NetworkStateListener listener : listeners) {
            notifyListener(listener);
        }
    }

    private static void notifyListener(NetworkStateListener listener) {
        if (listener != null) {
            if (isConnected) {
                listener.onNetworkConnected();
            } else {
                listener.onNetworkDisconnected();
            }
        }
    }

    /**
     * Listeners are held statically until removeListener, so a screen removes itself when it is
     * destroyed.
     */
    public static void addListener(NetworkStateListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per broadcast.
        listeners.add(listener);
        // A new listener is told at once of the network state last known.
        notifyListener(listener);
    }

    public static void removeListener(NetworkStateListener listener) {
        // Removes only the first occurrence of the listener.
        listeners.remove(listener);
    }
}

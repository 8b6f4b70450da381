/*
 * Broadcast receiver that forwards connectivity changes to the one ConnectionObserver given at
 * construction. On each broadcast it asks ConnectivityManager for the active network and calls
 * onConnect when one exists and is connected, otherwise onDisconnect. EventDelivery registers it
 * for connectivity-change broadcasts and uses onConnect to wake its delivery task.
 */
package com.linecorp.trackingservice.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.linecorp.trackingservice.android.util.Log;

/**
 * BroadcastReceiver to listen network state
 */

public class ConnectivityReceiver extends BroadcastReceiver {

    public static final String TAG = "TrackingService." + ConnectivityReceiver.class.getSimpleName();

    public interface ConnectionObserver {
        void onConnect();
        void onDisconnect();
    }

    public final ConnectionObserver observer;

    /**
     * A null observer is rejected here so onReceive can call it without checks.
     */
    public ConnectivityReceiver(ConnectionObserver observer) throws Exception {

        if (observer == null) {
            throw new NullPointerException("observer");
        }

        this.observer = observer;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // No active network (null info) counts as disconnected, as does a network that is present
        // but not yet connected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            observer.onDisconnect();
        }
        else {
            Log.d(TAG, "onConnect : " + networkInfo.getTypeName());
            observer.onConnect();
        }
    }

}

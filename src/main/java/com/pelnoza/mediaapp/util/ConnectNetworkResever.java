/*
 * Responds to each broadcast by first starting ResultSendSupportService. For a connectivity-change
 * broadcast whose network info reports a connection, it also starts ConnectNetworkService so
 * queued results are sent.
 */
package com.pelnoza.mediaapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectNetworkResever extends BroadcastReceiver {
	private static final String TAG = "ConnectNetworkResever";

    @Override
    public void onReceive(Context context, Intent intent) {

        // ResultSendSupportService を起動
        Intent i = new Intent(context, ResultSendSupportService.class);
        // Started before the action is checked, so this runs for every action the receiver gets.
        context.startService(i);

        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // When the extra is missing, or the network is not connected, no resend is started.
            if (networkInfo != null) {
                String networkType = networkInfo.getTypeName();
                boolean isConnected = networkInfo.isConnected();
                LogUtil.i(TAG, String.format("NetworkType = %s, isConnected = %b", networkType, isConnected));
                if (isConnected) {
                    Intent in = new Intent(context, ConnectNetworkService.class);
                    context.startService(in);
                }
            }
        }
    }
}

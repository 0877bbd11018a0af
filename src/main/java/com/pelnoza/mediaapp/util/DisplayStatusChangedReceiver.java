/*
 * Starts ConnectNetworkService on every broadcast it receives, without checking the action, so
 * queued results get another send attempt.
 */
package com.pelnoza.mediaapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DisplayStatusChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "DisplayStatusChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "onReceive()");
        Intent in = new Intent(context, ConnectNetworkService.class);
        context.startService(in);
    }
}

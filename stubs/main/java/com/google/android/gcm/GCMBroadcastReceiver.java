/*
 * Stand-in for GCM's client helper library (gcm.jar): the receiver that the manifest declares for
 * the Google services' replies.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the Google services' replies to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // This starts the service directly, without the wake lock that gcm.jar's receiver holds
        // while the service runs.
        context.startService(service);
    }
}

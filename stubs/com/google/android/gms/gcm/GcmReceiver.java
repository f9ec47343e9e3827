/* Stand-in for Play services' GcmReceiver (com.google.android.gms.gcm, not served): the app's receiving end for the device's push service. */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Takes a message broadcast by the device's push service and hands it on to the app's own service
 * that declares the same action.
 */
public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent message = new Intent(intent.getAction()).setPackage(context.getPackageName()).putExtras(intent);
        final ResolveInfo service = context.getPackageManager().resolveService(message, 0);
        if (service != null) {
            context.startService(message.setClassName(context, service.serviceInfo.name));
        }
    }
}

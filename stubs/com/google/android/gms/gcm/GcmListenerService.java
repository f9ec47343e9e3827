/* Stand-in for Play services' GcmListenerService (com.google.android.gms.gcm, not served): the service a push message is handed to. */
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs each message that GcmReceiver hands on through onMessageReceived on a worker thread: the
 * sender in "from", the message's data in the rest of the extras.
 */
public abstract class GcmListenerService extends IntentService {
    public GcmListenerService() {
        super("GcmListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }

    public abstract void onMessageReceived(String from, Bundle data);
}

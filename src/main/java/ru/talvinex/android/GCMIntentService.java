package ru.talvinex.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the push messages: each one's title and text go to MainActivity, which shows them.
 */
public class GCMIntentService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        sendBroadcast(new Intent("ru.talvinex.android.GCMIntentService.Filter")
                .putExtra("ru.talvinex.android.GCMIntentService.TITLE", data.getString("title"))
                .putExtra("ru.talvinex.android.GCMIntentService.Message", data.getString("message")));
    }
}

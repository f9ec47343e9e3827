/*
 * Fetches a push registration token from the InstanceID service on the IntentService worker thread
 * and hands it to LSAppHelper.setPushToken; if anything fails, the failure is only logged and no
 * token is stored.
 */
package ru.talvinex.controller.pushservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import ru.talvinex.LSAppHelper;

public class LSRegistrationIntentService extends IntentService {
    // ---------------------------------------------------------------- Constants

    private static final String TAG = "LSRegistrationService";

    // ---------------------------------------------------------------- Constructors

    public LSRegistrationIntentService() {
        super(TAG);
    }

    // ---------------------------------------------------------------- Methods

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Locking on the class object stops two instances from requesting and storing a token
            // at the same moment, so setPushToken calls never interleave.
            synchronized (LSRegistrationIntentService.class) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                LSAppHelper.setPushToken(token);
                Log.i(TAG, "GCM Registration Token received");
            }
        } catch (Exception e) {
            // Catching Exception keeps an IO or other failure from crashing the worker thread; the
            // intent simply ends without a new token.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}

/* Stand-in for GCM InstanceID (com.google.android.gms.iid, not served): only what this app calls; tokens are made on the device, not by a registration server. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out a token for each (authorizedEntity, scope) pair: made up from a random UUID the first
 * time, then kept in the app's SharedPreferences, so the same one comes back each time.
 */
public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_PREFIX = "token|";

    private static InstanceID sInstance;

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            final Context app = context.getApplicationContext();
            sInstance = new InstanceID(app != null ? app : context);
        }
        return sInstance;
    }

    /** extras are ignored. Throws IOException when the token cannot be stored. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IllegalArgumentException("authorizedEntity and scope are required");
        }
        final String key = KEY_PREFIX + authorizedEntity + '|' + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            if (!mPreferences.edit().putString(key, token).commit()) {
                throw new IOException("could not store the token");
            }
        }
        return token;
    }
}

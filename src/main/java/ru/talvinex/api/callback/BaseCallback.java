/*
 * Receives either a Volley error or the parsed JSON object of a request.
 */
package ru.talvinex.api.callback;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class BaseCallback {

    public abstract void onError(VolleyError error);

    public abstract void onComplete(JSONObject jsonObject);

}

/*
 * Receives either a Volley error or the parsed JSON array of a request.
 */
package ru.talvinex.api.callback;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public abstract class BaseArrayCallback {

    public abstract void onError(VolleyError error);

    public abstract void onComplete(JSONArray jsonArray);

}

/*
 * Receives either a Volley error or the unparsed text body of a request.
 */
package ru.talvinex.api.callback;

import com.android.volley.VolleyError;

public abstract class RawStringCallback {

    public abstract void onError(VolleyError error);

    /**
     * Receives the raw response body.
     */
    public abstract void onComplete(String response);

}

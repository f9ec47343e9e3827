/* Stand-in for DPanda (com.devpocket.dpanda, not served): only what this app calls; the work is done by Volley. */
package com.devpocket.dpanda.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that hands a parsed response to its listener and sends a chosen User-Agent.
 * Subclasses still implement parseNetworkResponse.
 */
public abstract class DPRequest<T> extends Request<T> {
    private static final String HEADER_USER_AGENT = "User-Agent";

    private final Object mLock = new Object();
    private Response.Listener<T> mListener;
    private String mUserAgent;

    public DPRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /** The value goes out as the User-Agent header; null leaves the header to the HTTP stack. */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        final Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (mUserAgent != null) {
            headers.put(HEADER_USER_AGENT, mUserAgent);
        }
        return headers;
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        final Response.Listener<T> listener;
        synchronized (mLock) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}

/*
 * Volley request that returns the reply body as text and can carry form parameters. The method and
 * URL go straight to LSRequest. getParams returns whatever setParams stored, or null until it is
 * called.
 */
package ru.talvinex.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Returns the response body as text. A POST sends the params set here as a form.
 */
public class LSStringRequest extends LSRequest<String> {
    @Nullable
    private Map<String, String> mParams;

    public LSStringRequest(@NonNull final String url, final int method, @NonNull final Response.Listener<String> listener,
            @NonNull final Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Call before the request is sent; the map is kept by reference, so later changes to it are
     * seen when the params are read.
     */
    public void setParams(@Nullable final Map<String, String> params) {
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(@NonNull final NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header, falling back to PROTOCOL_CHARSET
            // when none is named. An unsupported charset name falls back to the platform default
            // below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}

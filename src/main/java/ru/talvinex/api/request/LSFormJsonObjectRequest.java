/*
 * Volley request that passes an optional form query to LSRequest and parses the reply as one JSON
 * object. This class only sets the form content type and turns the raw bytes into a JSONObject. A
 * decoding or JSON failure becomes a ParseError for the error listener.
 */
package ru.talvinex.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a JSON object in the response. The feed query (for example "filter=0_1&filter=12_0")
 * is posted form-encoded as the body; without one the request is a GET.
 */
public class LSFormJsonObjectRequest extends LSRequest<JSONObject> {
    /**
     * Built once from LSRequest's PROTOCOL_CHARSET, so the content type names the same charset
     * that is used to decode the reply.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);

    public LSFormJsonObjectRequest(@NonNull final String url, @Nullable final String query,
            @NonNull final Response.Listener<JSONObject> listener, @NonNull final Response.ErrorListener errorListener) {
        super(url, query, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(@NonNull final NetworkResponse response) {
        try {
            // Bytes are decoded with the fixed PROTOCOL_CHARSET, not with a charset named in the
            // response headers.
            final String s = new String(response.data, PROTOCOL_CHARSET);
            // Cache metadata comes from the response headers, so Volley's cache follows the
            // server's caching rules.
            return Response.success(new JSONObject(s), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures go to the error listener; a reply that is a JSON array or plain text
            // also fails here.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}

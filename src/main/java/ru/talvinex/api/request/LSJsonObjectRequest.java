/*
 * Volley request that sends an optional JSON body and parses the reply as a JSON object. Callers
 * can add entries to its header map before it is sent. Decoding uses the fixed charset, and
 * decoding or JSON errors become a ParseError.
 */
package ru.talvinex.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a JSON object in the response. A non-null jsonRequest makes it a POST with that JSON as
 * body; otherwise it is a GET.
 */
public class LSJsonObjectRequest extends LSRequest<JSONObject> {
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    /**
     * Filled from the inherited headers on the first getHeaders call; the same map is returned
     * afterwards.
     */
    private final Map<String, String> mHeaders = new HashMap<>();

    public LSJsonObjectRequest(@NonNull final String url, @Nullable final JSONObject jsonRequest,
            @NonNull final Response.Listener<JSONObject> listener, @NonNull final Response.ErrorListener errorListener) {
        // A null jsonRequest passes a null body, not the text "null".
        super(url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(@NonNull final NetworkResponse response) {
        try {
            final String s = new String(response.data, PROTOCOL_CHARSET);
            return Response.success(new JSONObject(s), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied from super once and cached: callers edit the map that is sent.
        if (mHeaders.isEmpty()) {
            // The copy happens only while the map is empty; if the inherited headers are empty
            // too, nothing is cached, and later calls copy again.
            mHeaders.putAll(super.getHeaders());
        }

        return mHeaders;
    }
}

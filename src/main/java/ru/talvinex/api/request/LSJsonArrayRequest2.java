/*
 * Volley request whose reply is a JSON array. An optional JSON object is sent as the body, which
 * makes it a POST (GET when null). The reply bytes are decoded with a chosen charset and parsed
 * into a JSONArray.
 */
package ru.talvinex.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSJsonArrayRequest2 extends LSRequest<JSONArray> {
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final Map<String, String> mHeaders = new HashMap<>();

    private final String mEncode;

    public LSJsonArrayRequest2(@NonNull final String url, @Nullable final JSONObject jsonRequest,
            @NonNull final Response.Listener<JSONArray> listener, @NonNull final Response.ErrorListener errorListener) {
        super(url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
        mEncode = PROTOCOL_CHARSET;
    }

    /**
     * The encode charset is used only to decode the reply. The request body is still encoded as
     * UTF-8 by LSRequest.getBody.
     */
    public LSJsonArrayRequest2(@NonNull final String url, @Nullable final JSONObject jsonRequest,
            @NonNull final String encode, @NonNull final Response.Listener<JSONArray> listener,
            @NonNull final Response.ErrorListener errorListener) {
        super(url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
        mEncode = encode;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(@NonNull final NetworkResponse response) {
        Response<JSONArray> result = null;

        // Each failure becomes a ParseError response instead of a thrown exception. That covers an
        // unknown charset name, text that is not a JSON array, and running out of memory while
        // building the string or array.
        try {
            final String s = new String(response.data, mEncode);
            Log.e("parseNetworkResponse", "s = " + s);
            result = Response.success(new JSONArray(s), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        } catch (final OutOfMemoryError e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The parent headers are copied on the first call that finds them non-empty, and the same
        // map is returned afterwards, so the parent is not read again. If the parent gives no
        // headers, the copy is retried next call.
        if (mHeaders.isEmpty()) {
            mHeaders.putAll(super.getHeaders());
        }

        return mHeaders;
    }
}

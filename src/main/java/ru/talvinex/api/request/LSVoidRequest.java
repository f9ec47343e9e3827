/*
 * Volley request for calls whose reply is not used. It sends an optional JSON body with a JSON
 * content type and reports success for any response that reaches parsing.
 */
package ru.talvinex.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * For calls whose response body is not used: any successful response, empty or not, is a success
 * and yields the raw text.
 */
public class LSVoidRequest extends LSRequest<String> {
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    public LSVoidRequest(@NonNull final String url, @Nullable final JSONObject jsonRequest,
            @NonNull final Response.Listener<String> listener, @NonNull final Response.ErrorListener errorListener) {
        // A null jsonRequest passes no body.
        super(url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(@NonNull final NetworkResponse response) {
        // Null data gives an empty string; any other bytes are decoded with the platform default
        // charset rather than PROTOCOL_CHARSET.
        final String body = response.data == null ? "" : new String(response.data);
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}

package ru.talvinex.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects a JSON array in the response, decoded as UTF-8. A non-null jsonRequest makes it a POST
 * with that JSON as body; otherwise it is a GET.
 */
public class LSJsonArrayRequest extends LSJsonArrayRequest2 {

    public LSJsonArrayRequest(@NonNull final String url, @Nullable final JSONObject jsonRequest,
            @NonNull final Response.Listener<JSONArray> listener, @NonNull final Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }
}

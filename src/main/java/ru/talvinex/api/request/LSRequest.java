/*
 * Base for the app's Volley requests. Every instance gets the same user-agent string. A string
 * body, when given, makes the request a POST and is sent as UTF-8 bytes.
 */
package ru.talvinex.api.request;

import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.devpocket.dpanda.net.DPRequest;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import ru.talvinex.LSApplication;

public abstract class LSRequest<T> extends DPRequest<T> {
    protected static final String PROTOCOL_CHARSET = "UTF-8";

    /**
     * Built once when the class loads. LSApplication.getInstance() must already be set, because
     * getDeviceId() uses it. Shape: "TalviNex/<version>(Android SDK <n>; <id>; <lang>; vendor
     * <m>; model <m>)".
     */
    @NonNull
    public static final String USER_AGENT = String.format("TalviNex/" + LSApplication.getApplicationVersion()
                    + "(Android SDK %d; %s; %s; %s; %s)", Build.VERSION.SDK_INT, getDeviceId(),
            Locale.getDefault().getLanguage(), getDeviceVendor(), getDeviceModel());

    @Nullable
    private final String mBody;

    /**
     * With an explicit method the body stays null, so getBody falls back to the parent's body.
     */
    public LSRequest(final int method, @NonNull final String url, @NonNull final Response.Listener<T> listener,
            @NonNull final Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mBody = null;
        setUserAgent(USER_AGENT);
    }

    public LSRequest(@NonNull final String url, @Nullable final String body,
            @NonNull final Response.Listener<T> listener, @NonNull final Response.ErrorListener errorListener) {
        // Whether a body is present, not what it holds, picks the method. "" still gives a POST,
        // which getBody then sends with no body bytes.
        super(body != null ? Request.Method.POST : Request.Method.GET, url, listener, errorListener);
        mBody = body;
        setUserAgent(USER_AGENT);
        if (mBody != null) {
            Log.d("LSRequest", "Body = " + mBody);
        }
    }

    /**
     * Example: a body of "{}" is sent as its UTF-8 bytes and "" gives null. A null body, or an
     * encoding failure, falls through to super.getBody().
     */
    @Override
    @Nullable
    public byte[] getBody() throws AuthFailureError {
        if (mBody != null) {
            try {
                return !TextUtils.isEmpty(mBody) ? mBody.getBytes(PROTOCOL_CHARSET) : null;
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return super.getBody();
    }

    /**
     * Reads the Android secure ID through the application's content resolver. It is called only
     * while building USER_AGENT.
     */
    private static String getDeviceId() {
        return Settings.Secure.getString(LSApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getDeviceVendor() {
        return "vendor " + Build.MANUFACTURER;
    }

    private static String getDeviceModel() {
        return "model " + Build.MODEL;
    }
}

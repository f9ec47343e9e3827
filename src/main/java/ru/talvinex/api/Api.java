/*
 * Sends HTTP requests through one shared Volley RequestQueue, owned by a lazily created singleton
 * and built without a response cache. Methods starting with request queue a request and report
 * back through a callback. Methods starting with get block the calling thread on a RequestFuture
 * until the response or error arrives. Each method also turns caching off on its request and sets
 * a retry policy with a 120-second first timeout. The string constants are endpoint paths and URL
 * fragments for callers to combine with a host.
 */
package ru.talvinex.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.devpocket.dpanda.net.DPRequestQueueFactory;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.BuildConfig;
import ru.talvinex.LSApplication;
import ru.talvinex.api.callback.BaseArrayCallback;
import ru.talvinex.api.callback.BaseCallback;
import ru.talvinex.api.callback.RawStringCallback;
import ru.talvinex.api.request.LSJsonArrayRequest;
import ru.talvinex.api.request.LSJsonArrayRequest2;
import ru.talvinex.api.request.LSJsonObjectRequest;
import ru.talvinex.api.request.LSFormJsonObjectRequest;
import ru.talvinex.api.request.LSStringRequest;
import ru.talvinex.api.request.LSVoidRequest;

public final class Api {

    public static final boolean USE_BATCH_ODINAR = true;
    public static final int LS_HISTORY_DOWNLOAD_ROW_COUNT = 20;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly built Api.
     */
    private static volatile Api mInstance;

    /**
     * Read from the build configuration when the class is loaded.
     */
    public static final String URL_VFL = BuildConfig.URLS.getUrl().getFvlUrl();

    public static final String URL_API_REGISTER = "/PersonalFolder/Registration.json/RegisterNewClient";
    public static final String URL_API_CHANGE_PASSWORD = "/PersonalFolder/Registration.json/ChangePassword";
    public static final String URL_API_CURRENCIES_INFO = "/Info/Currencies.json/GetSupportedCurrencies";
    public static final String URL_API_COUNTRIES_INFO = "/Info/Countries.json/GetSupportedCountries";
    public static final String URL_API_PAYMENT_SYSTEM = "/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsWithdrawal";
    public static final String URL_API_ADD_FUNDS_METHODS = "/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsDeposit";
    public static final String URL_API_ADD_FUNDS_MOBILE = "/PersonalFolder/AccountManagement.json/Deposit";
    public static final String URL_API_WITHDRAWAL = "/PersonalFolder/AccountManagement.json/Withdraw";
    /**
     * Constants containing %s are format patterns with one string slot.
     */
    public static final String URL_API_BET_INFO = "/Info/BetHelp.plist/GetBetType/%s";
    public static final String URL_API_BET_SEND = "/ExternalBet/BetsCheckout.json/ProcessBet";
    public static final String URL_API_BET_SEND_2 = "/ExternalBet/BetsCheckout.json/ProcessOrder";
    public static final String URL_API_BET_MIN_MAX = "/ExternalBet/BetsCheckout.json/GetBetMinMax";
    public static final String URL_API_GET_USER_ACCOUNT = "/ExternalBet/UserAccount.json/Get/%s";
    public static final String URL_API_GET_ACCOUNT = "/ExternalBet/Account.json/Get/%s";
    public static final String URL_API_GET_LOTTERY = "/ExternalBet/Lottery.json/Get";
    public static final String URL_API_GET_ORDER_COUNT = "/PersonalFolder/Orders.json/GetCountForPeriod";
    public static final String URL_API_REQUEST_HISTORY = "/PersonalFolder/Orders.json/GetHistory";
    public static final String URL_API_REQUEST_ORDER = "/PersonalFolder/OrderTracking.json/ShowOrder/%s";
    public static final String URL_API_USER_DOCUMENT = "/PersonalFolder/Documents.json/Get/%s";
    public static final String URL_API_PUSH_SUBSCRIBE = "/RegisterDeviceToken/%s";
    public static final String URL_API_PUSH_UNSUBSCRIBE = "/Logout/%s";

    public static final String URL_API_SHOP_COUNTRIES = "/Shops/Shops.json/GetCountries";
    public static final String URL_API_SHOP_CITIES = "/Shops/Shops.json/GetCities/";
    public static final String URL_API_SHOP_SHOPS = "/Shops/Shops.json/GetShops/";

    /**
     * Ends in a query mark, so the filter= fragments below can be appended straight after it.
     */
    public static final String URL_LINES_PREF_FILTER = "JSONF?";
    public static final String URL_LINES_DEF_FILTER = "filter=0_1";
    public static final String URL_LINES_ALL_FILTER = "filter=0_2";

    public static final String URL_LIVE_DEF_FILTER = "JSON";
    public static final String URL_LIVE_DVER_FILTER = "DJSON?docid=%s";

    public static final String URL_VFL_DEF_FILTER = "filter=0_2";

    public static final String AUTH_LOGIN = "/OAuth20/Login.ashx";
    public static final String AUTH_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String AUTH_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * First per-attempt timeout in milliseconds, 2 minutes; the retry count and backoff multiplier
     * are Volley's defaults.
     */
    public static final int TIMEOUT_MS = 120000;

    private final RequestQueue mRequestQueue;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a queue. The application context is used, so the queue does not hold on to any
     * Activity.
     */
    public static Api getInstance() {
        if (mInstance == null) {
            synchronized (Api.class) {
                if (mInstance == null) {
                    mInstance = new Api(LSApplication.getInstance());
                }
            }
        }

        return mInstance;
    }

    private Api(Context context) {
        mRequestQueue = DPRequestQueueFactory.newRequestQueueNoCache(context);
    }

    /**
     * A null response is turned into an error. A null callback is tolerated on both paths, even
     * though the parameter is marked non-null. The whole response body is written to the debug
     * log.
     */
    public void requestJson(@NonNull String url, @Nullable final JSONObject jsParams, @NonNull final BaseCallback callback) {
        Log.d("requestJson", url);
        final LSJsonObjectRequest request = new LSJsonObjectRequest(url, jsParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null) {
                            sendError(callback, new VolleyError("Got empty response"));
                        } else {
                            Log.d("requestJson", "Response: " + response.toString());
                            if (callback != null) {
                                callback.onComplete(response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendError(callback, error);
                    }
                });

        // Without this line Volley's default timeout, which is much shorter, would apply.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);

        mRequestQueue.add(request);
    }

    /**
     * Same flow as requestJson without logging the response body. formBody is handed to
     * LSFormJsonObjectRequest as is.
     */
    public void requestJsonWithForm(@NonNull String url, String formBody, @NonNull final BaseCallback callback) {
        Log.d("requestJson2", url);
        final LSFormJsonObjectRequest request = new LSFormJsonObjectRequest(url, formBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Same null handling as requestJson: a null response is sent to onError, and a
                // null callback is skipped.
                if (response == null) {
                    sendError(callback, new VolleyError("Got empty response"));
                } else {
                    if (callback != null) {
                        callback.onComplete(response);
                    }
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendError(callback, error);
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Unlike requestJson, a null response goes straight to onComplete, and the callback is called
     * without a null check, so it must be non-null.
     */
    public void requestJsonOAuth(@NonNull String url, @Nullable final JSONObject jsParams, @NonNull final String token, @NonNull final BaseCallback callback) {
        Log.d("requestJsonOAuth", url);
        final LSJsonObjectRequest request = new LSJsonObjectRequest(url, jsParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onComplete(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                });

        try {
            // Any headers already in the map are dropped before the OAuth header is added. If this
            // throws, the error is only printed and the request is still queued.
            request.getHeaders().clear();
            request.getHeaders().put("Authorization", "OAuth " + token);
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mRequestQueue.add(request);
    }

    /**
     * The method is GET only when params is null. An empty map still gives POST, but setParams is
     * skipped, so the POST carries no parameters. For example, passing new HashMap<>() sends a
     * POST with nothing in it.
     */
    public void requestString(String url, final Map<String, String> params, final BaseCallback callback) {
        Log.d("requestString", url);
        final LSStringRequest request = new LSStringRequest(url, params == null ? Request.Method.GET : Request.Method.POST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // If the body is not a JSON object, the parse error is passed to onError.
                    callback.onComplete(new JSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendError(callback, new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        if (params != null && !params.isEmpty()) {
            request.setParams(params);
        }

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    public void requestRawString(String url, final Map<String, String> params, final RawStringCallback callback) {
        Log.d("requestString", url);
        // Same GET/POST choice as requestString, but the body reaches the callback as text, with
        // no JSON parsing.
        final LSStringRequest request = new LSStringRequest(url, params == null ? Request.Method.GET : Request.Method.POST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        if (params != null && !params.isEmpty()) {
            request.setParams(params);
        }

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    public void requestJsonArray(String url, final JSONObject params, final BaseArrayCallback callback) {
        Log.d("requestJsonArray", url);
        // params goes to LSJsonArrayRequest as is. No Authorization header is added, and no null
        // checks are made on the response or the callback.
        final LSJsonArrayRequest request = new LSJsonArrayRequest(url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                callback.onComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mRequestQueue.add(request);
    }

    public void requestJsonArrayOAuth(String url, final JSONObject params, final String token, final BaseArrayCallback callback) {
        Log.d("requestJsonArrayOAuth", url);
        final LSJsonArrayRequest request = new LSJsonArrayRequest(url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                callback.onComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        try {
            // Adds to whatever headers the request already has, whereas requestJsonOAuth clears
            // them first.
            request.getHeaders().put("Authorization", "OAuth " + token);
        } catch (AuthFailureError error) {
            error.printStackTrace();
        }
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    /**
     * Expects a JSON object response even though the log tag says JsonArray; the token is sent
     * with the Bearer scheme.
     */
    public void requestJsonJWT(String url, final JSONObject params, final String token, final BaseCallback callback) {
        Log.d("requestJsonArrayJWT", url);
        final LSJsonObjectRequest request = new LSJsonObjectRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        try {
            request.getHeaders().put("Authorization", "Bearer " + token);
        } catch (AuthFailureError error) {
            error.printStackTrace();
        }
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    /**
     * Blocks until Volley answers, and get() has no timeout, so waiting ends only on response,
     * error or interrupt. Volley errors arrive wrapped in an ExecutionException. Calling this on
     * the main thread deadlocks, because Volley delivers results there. A null postBody gives GET,
     * otherwise POST, and IMMEDIATE priority puts it ahead of requests queued at normal priority.
     */
    public JSONObject getJsonResponse(@NonNull String url, @Nullable JSONObject postBody) throws ExecutionException, InterruptedException {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        final JsonObjectRequest req = new JsonObjectRequest(url, postBody, future, future) {
            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(req);

        return future.get();
    }

    public String getStringResponse(@NonNull String url, @Nullable Map<String, String> postBody) throws ExecutionException, InterruptedException, JSONException {
        RequestFuture<String> future = RequestFuture.newFuture();
        // Same rule as requestString: null gives GET, and an empty map gives a POST with no
        // parameters. This request keeps the default priority.
        final LSStringRequest req = new LSStringRequest(url, postBody == null ? Request.Method.GET : Request.Method.POST, future, future);
        if (postBody != null && !postBody.isEmpty()) {
            req.setParams(postBody);
        }
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(req);

        return future.get();
    }

    public String getEmptyResponse(@NonNull String url, @Nullable JSONObject postBody) throws ExecutionException, InterruptedException, JSONException {
        RequestFuture<String> future = RequestFuture.newFuture();
        // The response body is returned as a String through the future. This request keeps the
        // default priority.
        final LSVoidRequest req = new LSVoidRequest(url, postBody, future, future);
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(req);
        return future.get();
    }

    /**
     * Body-carrying form of the blocking array request, with IMMEDIATE priority like
     * getJsonResponse.
     */
    public JSONArray getJsonArray(String url, @Nullable JSONObject postBody) throws ExecutionException, InterruptedException {
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        final LSJsonArrayRequest2 req = new LSJsonArrayRequest2(url, postBody,future, future) {
            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(req);

        return future.get();
    }

    public JSONArray getJsonArray(String url, String encode) throws ExecutionException, InterruptedException {
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        // Sends no body and passes encode through to LSJsonArrayRequest2; it blocks the same way
        // as the other get methods.
        final LSJsonArrayRequest2 req = new LSJsonArrayRequest2(url, null, encode, future, future) {
            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(req);

        return future.get();
    }

    /**
     * Shared by requestJson and requestString, and also by requestJsonWithForm. A null callback
     * silently drops the error.
     */
    private void sendError(BaseCallback callback, VolleyError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}

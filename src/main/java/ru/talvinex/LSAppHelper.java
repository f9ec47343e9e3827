/*
 * Static hub for the app's session state, caches and server calls. Credentials and flags live in
 * shared preferences. The current prematch, live, search and virtual-league line trees sit in
 * static fields, and REST calls to the auth, payment and notification endpoints are wrapped behind
 * typed callbacks. Line payloads go through parseLineItems into a parent-id map, are assembled
 * into a Line and then stored or merged into the cached tree; live and prematch merges run on one
 * single-thread executor, so they never overlap each other. Most account calls report failures
 * through handleErrorResponse, and disk caches use Java serialization in app-private files, aged
 * by file time or stored timestamps. The static initializer already reads preferences and files
 * through LSApplication, so the application instance must exist before this class is first
 * touched.
 */
package ru.talvinex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.api.Api;
import ru.talvinex.api.callback.BaseArrayCallback;
import ru.talvinex.api.callback.BaseCallback;
import ru.talvinex.api.callback.LSAccountDocumentRequestCallback;
import ru.talvinex.api.callback.LSBankingInfoCallback;
import ru.talvinex.api.callback.LSCountriesCallback;
import ru.talvinex.api.callback.LSCscCitiesCallback;
import ru.talvinex.api.callback.LSCscCountriesCallback;
import ru.talvinex.api.callback.LSCscItemsCallback;
import ru.talvinex.api.callback.LSCurrenciesCallback;
import ru.talvinex.api.callback.LSErrorRequestCallback;
import ru.talvinex.api.callback.LSHistoryRequestCallback;
import ru.talvinex.api.callback.LSLotteryCallback;
import ru.talvinex.api.callback.LSOrderCountRequestCallback;
import ru.talvinex.api.callback.LSOrderRequestCallback;
import ru.talvinex.api.callback.LSRequestCallback;
import ru.talvinex.api.callback.LSSrVideoStreamsRequestCallback;
import ru.talvinex.api.callback.LSWithdrawalInfoCallback;
import ru.talvinex.api.callback.LSWithdrawalRequestCallback;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.banking.BankingInfo;
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo;
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem;
import ru.talvinex.api.model.banking.visitor.BankingVisitor;
import ru.talvinex.api.model.banking.visitor.CashOutPaymentVisitor;
import ru.talvinex.api.model.banking.visitor.ContentUrlBankingVisitor;
import ru.talvinex.api.model.banking.visitor.PaymentVisitor;
import ru.talvinex.api.model.csc.CscCity;
import ru.talvinex.api.model.csc.CscCountry;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.api.model.history.BetHistory;
import ru.talvinex.api.model.history.BetOrder;
import ru.talvinex.api.model.info.InfoCountry;
import ru.talvinex.api.model.info.InfoCurrency;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.api.model.lottery.Lottery;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSAccountDocument;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserAccount;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.controller.statistic.AppsFlyerStatistic;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.utils.Pair;

/**
 * Полезные методы для работы приложения
 */
public final class LSAppHelper {

    public static final int VFL_BASKET_POSITION = 1;
    public static final int VFL_TOUR_COUNT = 30;

    private static final String PREF_LS_NAME = "ls_shared_preference";
    private static final String PREF_LOGIN = "ls_login";
    private static final String PREF_PASSWORD = "ls_password";
    private static final String PREF_SAVE_PASSWORD = "ls_save_password";
    private static final String PREF_CAN_AUTO_LOGIN = "ls_can_auto_login";
    private static final String PREF_PUSH_TOKEN = "ls_push_token";
    private static final String PREF_LAST_REQUEST = "ls_last_day_request_long";
    /**
     * Age limit for the search line cache: 1000*60*60*4 = 14,400,000 ms, four hours, checked by
     * needLoadSearchCache. The product fits in an int, so no long literal is needed.
     */
    private static final long CACHE_REQUEST_INTERVAL = 1000 * 60 * 60 * 4;

    // период хранения кэша информации о ЦПУ - 24 часа
    private static final long CSC_REQUEST_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Name of the app-private file holding the serialized List<CscCountry> written by
     * setCscCities.
     */
    private static final String FILE_CSC = "ls_csc";
    /**
     * File holding the serialized mCSCRequest index (request URL to fetch time and cache file
     * name); read once in the static block and rewritten after every network fetch in
     * requestCscItems.
     */
    private static final String FILE_CSC_INFO = "ls_csc_info";
    /**
     * Both template files hold one JSON object serialized as a String, mapping each login to an
     * array of that user's templates.
     */
    private static final String ADD_MONEY_TEMPLATES_FILE = "ls_add_money_templates";
    private static final String WITHDRAW_MONEY_TEMPLATES_FILE = "ls_withdraw_money_templates";

    /**
     * Server timestamps are parsed only up to the seconds and the trailing dot;
     * DateFormat.parse(String) stops there and ignores the fractional digits after it. The static
     * block sets this format to UTC.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.", Locale.getDefault());
    /**
     * Keeps the default time zone, so a UTC instant parsed by FORMAT is turned into a local
     * calendar-day key in requestOrderCount.
     */
    private static final DateFormat TITLE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * In-memory password; it reaches preferences only through setIsSavePassword(true), and
     * getPassword falls back to the stored value whenever this is empty.
     */
    private static String mPassword;

    /**
     * Cached prematch line; created by the first requestLine response and then merged in place, so
     * references held by callers stay the same object.
     */
    private static Line mCurrentLine;
    private static Line mSearchLine;
    private static Line mCurrentLive;
    /**
     * Virtual-league line; same first-store-then-merge pattern as mCurrentLine, but updated on the
     * response thread instead of mExecutor.
     */
    private static Line mVflLine;
    /**
     * Flips to true after the first live load so requestLive calls loadFavorites once and
     * refreshFavorites on every later update.
     */
    private static boolean mIsInitialized = false;
    /**
     * Form bodies posted by requestLine and requestVflLine; the setters append extra parameters
     * after the fixed prefix and the reset methods restore these defaults.
     */
    private static String mCurrentLineFilter = "filter=0_1";
    private static String mVflLineFilter = "filter=0_2";
    /**
     * Forwarded as the second argument of Line.updateChildren when a new prematch or
     * virtual-league response is merged into the cached tree.
     */
    private static boolean mIsUpdateOnly;
    private static boolean mIsActive;
    private static List<CscCountry> mCscCities;
    private static CscItem mSelectedCsc;
    private static List<CscItem> mCscItems;
    private static Pair<Double, Double> mLocation;
    /**
     * Search filter text to the time of its last uncached lookup; drives the five-minute window in
     * useTitleCache.
     */
    private static Map<String, Long> mSearchRequest = new HashMap<>();
    /**
     * Maps a full shop-list request URL to (fetch time in ms, cache file name). The static block
     * replaces this empty map with the persisted copy, falling back to a new map when the file is
     * absent or unreadable.
     */
    private static Map<String, Pair<Long, String>> mCSCRequest = new HashMap<>();
    /**
     * Timer that logs the user out shortly before the access token expires; set on login and
     * cancelled by cancelReLoginTimer.
     */
    private static Timer mRefreshTimer;
    /**
     * Time of the last successful search line download, mirrored in preferences under
     * PREF_LAST_REQUEST; 0 means never fetched.
     */
    private static long mLastDayRequest;

    /**
     * Names accepted by requestAddFundsMethods; a deposit method is kept when either its name or
     * its category name is in this list.
     */
    private static final List<String> BANKING = new ArrayList<String>() {{
        add("BANKINGCARD");
        add("MOBILE_PAYMENTS");
        add("QIWI");
    }};

    /**
     * Flattened tickets from every lottery; requestLottery clears and refills this same list, so a
     * reference obtained from getLotteries sees later results.
     */
    private static List<LotteryTicket> mLotteries = new ArrayList<>();
    private static LotteryTicket mSelectedTicket = null;

    /**
     * One worker thread, so parsing and merging of live and prematch responses run strictly one
     * after another and never touch the same cached tree at once.
     */
    private static Executor mExecutor = Executors.newSingleThreadExecutor();

    static {
        // FORMAT must be UTC before any server timestamp is parsed; doing it in the static block
        // guarantees that for every caller.
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        System.getProperties();
        // Restores the search cache age across restarts; this and the next line need LSApplication
        // to be ready at class-load time.
        mLastDayRequest = getPreference().getLong(PREF_LAST_REQUEST, 0);
        // Unchecked cast of whatever was serialized to FILE_CSC_INFO; null comes back when the
        // file is missing or cannot be deserialized.
        mCSCRequest = (Map<String, Pair<Long, String>>) loadFromFile(FILE_CSC_INFO);
        if (mCSCRequest == null) {
            mCSCRequest = new HashMap<>();
        }
    }

    /**
     * Вспомогательный метод для получения настроек
     */
    public static SharedPreferences getPreference() {
        // Every preference read and write in this class goes through this call, so they all share
        // the application's single preferences instance.
        return LSApplication.getInstance().getPreferences();
    }

    /**
     * Логин пользователя
     */
    public static String getLogin() {
        return getPreference().getString(PREF_LOGIN, null);
    }

    /**
     * Задает логин пользователя
     */
    public static void setLogin(String login) {
        // An empty or null login deletes the key instead of storing a blank value; commit writes
        // synchronously before returning.
        if (!TextUtils.isEmpty(login)) {
            getPreference().edit().putString(PREF_LOGIN, login).commit();
        } else {
            getPreference().edit().remove(PREF_LOGIN).commit();
        }
    }

    /**
     * Пароль пользователя
     */
    public static String getPassword() {
        // Lazy fallback: a null or empty cached password triggers a preference read on every call,
        // and the result stays null if nothing was ever saved.
        if (TextUtils.isEmpty(mPassword)) {
            mPassword = getPreference().getString(PREF_PASSWORD, null);
        }

        return mPassword;
    }

    /**
     * Задает пароль
     */
    public static void setPassword(String password) {
        // Memory only. To persist, call this first and then setIsSavePassword(true); in the
        // reverse order the old in-memory value is written.
        mPassword = password;
    }

    /**
     * Задает флаг сохранения пароля. Если true, пароль сохранится в настройки sharepreference, иначе удалится
     */
    public static void setIsSavePassword(boolean value) {
        // The flag and the password are written in two separate synchronous commits. Storing a
        // null mPassword with putString removes the key, as the Android editor treats a null value
        // as a removal.
        getPreference().edit().putBoolean(PREF_SAVE_PASSWORD, value).commit();
        if (value) {
            getPreference().edit().putString(PREF_PASSWORD, mPassword).commit();
        } else {
            getPreference().edit().remove(PREF_PASSWORD).commit();
        }
    }

    /**
     * True если пароль сохраняется, иначе false
     */
    public static boolean isSavePassword() {
        return getPreference().getBoolean(PREF_SAVE_PASSWORD, false);
    }

    /**
     * True если возможен последующий логин
     */
    public static boolean canLogin() {
        // All three must hold: a stored login, a stored password, and the auto-login flag. The
        // flag defaults to true, so a device that never went through login or logout is allowed
        // when credentials exist; logout sets it to false and a successful login sets it back to
        // true.
        SharedPreferences preferences = getPreference();
        return !TextUtils.isEmpty(preferences.getString(PREF_LOGIN, null)) &&
                !TextUtils.isEmpty(preferences.getString(PREF_PASSWORD, null)) &&
                preferences.getBoolean(PREF_CAN_AUTO_LOGIN, true);
    }

    /**
     * Задает флаг обновления данных
     */
    public static void setIsUpdateOnly(boolean value) {
        // Read by requestLine and requestVflLine when they merge a fresh tree into the cached one.
        mIsUpdateOnly = value;
    }

    /**
     * Задает флаг активности приложения
     */
    public static void setActivate(boolean value) {
        mIsActive = value;
    }

    /**
     * True если приложение активно
     */
    public static boolean isActive() {
        return mIsActive;
    }

    /**
     * Задает выбранное ЦПУ
     */
    public static void setSelectedCsc(CscItem item) {
        mSelectedCsc = item;
    }

    /**
     * Возвращает выбранное ЦПУ
     */
    public static CscItem getSelectedCsc() {
        return mSelectedCsc;
    }

    /**
     * Возвращает список ЦПУ
     */
    public static List<CscCountry> getCscCities() {
        // Loads from disk only when nothing is in memory and the file is younger than 24 hours. A
        // missing file reports time 0, so its age equals the current time and it is never loaded.
        // Example: a file written 25 hours ago is 90,000,000 ms old, above 86,400,000, so null is
        // returned and the caller has to request the list again. Once loaded, the memory copy is
        // kept whatever its age.
        if (mCscCities == null && System.currentTimeMillis() - lastModificationTime(FILE_CSC) < CSC_REQUEST_INTERVAL) {
            mCscCities = (List<CscCountry>) loadFromFile(FILE_CSC);
        }
        return mCscCities;
    }

    /**
     * Сохраняет список ЦПУ
     */
    public static void setCscCities(List<CscCountry> cscCities) {
        // Writing the file also renews its modification time and with it the 24-hour window in
        // getCscCities. Passing null clears memory only; an existing file stays and can be
        // reloaded while it is still fresh.
        mCscCities = cscCities;
        if (mCscCities != null) {
            saveToFile(FILE_CSC, mCscCities);
        }
    }

    /**
     * Возвращает список ЦПУ
     */
    public static List<CscItem> getCscItems() {
        return mCscItems;
    }

    /**
     * Сохраняет список ЦПУ
     */
    public static void setCscItems(List<CscItem> cities) {
        // Memory only; unlike setCscCities nothing is written to disk.
        mCscItems = cities;
    }

    public static void setLocation(double lat, double lon) {
        // Stores the coordinates as a (latitude, longitude) pair; hasLocation stays false until
        // this is first called.
        mLocation = Pair.create(lat, lon);
    }

    public static boolean hasLocation() {
        return mLocation != null;
    }

    public static Pair<Double, Double> getLocation() {
        return mLocation;
    }

    public static void setPushToken(String token) {
        // Same empty-means-remove rule as setLogin, but apply writes asynchronously, so a read
        // right after may still be served from the in-memory preference state.
        if (!TextUtils.isEmpty(token)) {
            getPreference().edit().putString(PREF_PUSH_TOKEN, token).apply();
        } else {
            getPreference().edit().remove(PREF_PUSH_TOKEN).apply();
        }
    }

    public static List<LotteryTicket> getLotteries() {
        return mLotteries;
    }

    public static int getLotteriesCount() {
        // Guards against a null list as well as an empty one, returning 0 for both.
        return mLotteries != null && !mLotteries.isEmpty() ? mLotteries.size() : 0;
    }

    public static boolean hasLotteries() {
        return mLotteries != null && !mLotteries.isEmpty();
    }

    public static LotteryTicket getTicket() {
        return mSelectedTicket;
    }

    public static void setTicket(LotteryTicket aTicket) {
        mSelectedTicket = aTicket;
    }

    public static String getPushToken() {
        return getPreference().getString(PREF_PUSH_TOKEN, null);
    }

    public static void updatePushToken(@Nullable Context ctx, boolean isSubscribe, final LSRequestCallback callback) {
        // Nothing happens at all when isRuComApp is true, when no push token is stored or when no
        // user is logged in; in those cases the callback is never invoked.
        if (!LSApplication.getInstance().isRuComApp()) {
            final String token = getPushToken();
            final LSUser user = LSUser.getInstance();
            if (!TextUtils.isEmpty(token) && user.isLogged()) {
                try {
                    // Double-brace initializers run put inside anonymous subclasses, so a
                    // JSONException from any put surfaces in the surrounding try and cancels the
                    // request.
                    JSONObject jsDeviceInfo = new JSONObject() {{
                        put("DeviceToken", token);
                        put("Login", user.getUserInfo().getLogin());
                        // Sent as the string "false", not a JSON boolean.
                        put("IsPublic", "false");
                    }};
                    JSONObject jsParams = new JSONObject() {{
                        put("deviceInfo", jsDeviceInfo);
                    }};

                    String baseUrl = LSApplication.getInstance().getConfiguration().getNotifications();
                    // isSubscribe chooses between the register and logout paths; the current
                    // access token is appended as the last path segment in both cases.
                    String subUrl = String.format(isSubscribe ? "/RegisterDeviceToken/%s" : "/Logout/%s", user.getAccessToken());

                    Api.getInstance().requestJson(baseUrl + subUrl, jsParams, new BaseCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            if (callback != null) {
                                // The raw Volley message is passed on without handleErrorResponse,
                                // so it can be null and never carries the server's
                                // StatusDescription text.
                                callback.onError(error.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onComplete(JSONObject jsonObject) {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Проверка логина и пароля. В случае ошибки в колбек вернется ошибка.
     */
    @Deprecated
    public static void login(final String login, String password, final LSRequestCallback callback) {
        // OAuth password-grant form fields posted to the login endpoint; username and password
        // come straight from the arguments.
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");

        params.put("username", login);
        params.put("password", password);

        String baseUrl = LSApplication.getInstance().getConfiguration().getAuthApi();
        Api.getInstance().requestString(baseUrl + "/OAuth20/Login.ashx", params, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                // Server rejections and network failures both become a readable message through
                // handleErrorResponse.
                handleErrorResponse(error, callback);
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                // A successful login re-enables auto-login, undoing the false written by logout.
                getPreference().edit().putBoolean(PREF_CAN_AUTO_LOGIN, true).apply();

                // The calendar helper has to be initialized before addAllOnLogin is called on it.
                if (!LSCalendarHelper.getInstance().isInitialized()) {
                    LSCalendarHelper.getInstance().init();
                }


                // The calendar, favorites and live cart helpers each receive the login, in this
                // order, before the user's tokens are set.
                LSCalendarHelper.getInstance().addAllOnLogin(login);
                LSFavoritesHelper.addAllOnLogin(login);
                LSCartManagerHelper.getCart(LSEventType.Live).addAllOnLogin(login);

                // optString and optLong return "" and 0 for missing fields, so an incomplete
                // response still completes with empty tokens.
                LSUser.getInstance().setAccessToken(jsonObject.optString("access_token"));
                LSUser.getInstance().setRefreshToken(jsonObject.optString("refresh_token"));
                LSUser.getInstance().setExpireInterval(jsonObject.optLong("expires_in"));
                LSUser.getInstance().setUserInfo(new LSUserInfo(login, password));

                // Schedules a forced logout at 95% of the token lifetime. expires_in is in
                // seconds: for 3600, the delay is 3600 * 0.95 * 1000 = 3,420,000 ms, about 57
                // minutes. A missing expires_in gives 0 and the task fires at once. The task runs
                // on the Timer's own thread, logs the user out and broadcasts the login-failed
                // intent.
                mRefreshTimer = new Timer();
                mRefreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LSUser.getInstance().logout();
                        LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.login.failed"));
                    }
                }, (long) (LSUser.getInstance().getExpireInterval() * .95 * 1000d));

                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Same session setup as login, but takes an already parsed user and token set instead of
     * calling the server.
     */
    public static void onSuccessLogin(@NonNull LSUserInfo aUserInfo, @NonNull LSRefreshInfo aRefreshInfo) {
        getPreference().edit().putBoolean(PREF_CAN_AUTO_LOGIN, true).apply();

        // Initialization must come before the addAllOnLogin call below.
        if (!LSCalendarHelper.getInstance().isInitialized())
            LSCalendarHelper.getInstance().init();

        LSCalendarHelper.getInstance().addAllOnLogin(aUserInfo.getLogin());
        LSFavoritesHelper.addAllOnLogin(aUserInfo.getLogin());
        LSCartManagerHelper.getCart(LSEventType.Live).addAllOnLogin(aUserInfo.getLogin());

        LSUser.getInstance().setAccessToken(aRefreshInfo.getAccessToken());
        LSUser.getInstance().setRefreshToken(aRefreshInfo.getRefreshToken());
        LSUser.getInstance().setExpireInterval(aRefreshInfo.getExpireIn());
        LSUser.getInstance().setUserInfo(aUserInfo);

        // Same 95% forced-logout schedule as in login, computed from the expire interval just
        // stored on LSUser.
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LSUser.getInstance().logout();
                LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.login.failed"));
            }
        }, (long) (LSUser.getInstance().getExpireInterval() * .95 * 1000d));

        // Sends the login to the statistics tracker 15 seconds later, on a separate one-off Timer.
        // It only fires if a bookmaker account is loaded by then, for example by requestAccount;
        // otherwise nothing is tracked.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LSAccount account = LSUser.getInstance().getBookmakerAccount();
                if (account != null) {
                    AppsFlyerStatistic.trackLogin(account.getAccountNumber());
                }
            }
        }, 15000);
    }

    /**
     * Сбрасывает данные пользователя
     */
    public static void logout() {
        // The login is read before anything is cleared, because the helpers below need it to drop
        // that user's data.
        String login = getLogin();

        if (!TextUtils.isEmpty(login)) {
            LSFavoritesHelper.removeAllOnLogout(login);
            LSCalendarHelper.getInstance().removeAllOnLogout(login);
            LSCartManagerHelper.getCart(LSEventType.Live).removeAllOnLogout(login);
        }

        // Blocks canLogin from then on even if a saved password stays in preferences.
        getPreference().edit().putBoolean(PREF_CAN_AUTO_LOGIN, false).apply();

        LSUser.getInstance().logout();
        // The in-memory password survives logout only when the user chose to save it; the stored
        // preference copy is left untouched either way.
        if (!isSavePassword()) {
            setPassword(null);
        }

        cancelReLoginTimer();
    }

    /**
     * cancel drops any pending forced logout; clearing the field makes repeated calls no-ops.
     */
    public static void cancelReLoginTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Запрос нового пароля по Email
     */
    @Deprecated
    public static void changePassword(final String email, final LSRequestCallback callback) {
        // Posts the email wrapped as {"userAccount":{"EMail":...}}; a JSONException from the
        // initializers cancels the request and the callback is never called.
        try {
            JSONObject jsEmail = new JSONObject() {{
                put("EMail", email);
            }};
            JSONObject jsParams = new JSONObject() {{
                put("userAccount", jsEmail);
            }};

            String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJson(baseUrl + "/PersonalFolder/Registration.json/ChangePassword", jsParams, new BaseCallback() {
                @Override
                public void onError(VolleyError error) {
                    Log.e("changePassword", error.toString());
                    // A Volley ParseError means the server replied but the body could not be
                    // parsed as JSON; this endpoint treats that as success.
                    if (error instanceof ParseError) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        handleErrorResponse(error, callback);
                    }
                }

                @Override
                public void onComplete(JSONObject jsonObject) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Получение информации о пользователе
     */
    public static void requestAccount(final LSRequestCallback callback) {
        // Two requests in a chain. The account list is requested only after the user account JSON
        // has been fetched and mapped, and the callback completes only after both succeed.
        final String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        String urlAccount = baseUrl + String.format("/ExternalBet/UserAccount.json/Get/%s", LSUser.getInstance().getAccessToken());
        Api.getInstance().requestJson(urlAccount, null, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                handleErrorResponse(error, callback);
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson maps the whole response onto LSUserAccount. If mapping fails, a null
                    // error is passed to handleErrorResponse, which reports the generic
                    // unknown-error message, and the second request is skipped.
                    LSUserAccount userAccount = mapper.readValue(jsonObject.toString(), LSUserAccount.class);
                    LSUser.getInstance().setUserAccount(userAccount);
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                    handleErrorResponse(null, callback);
                    return;
                }
                String url = baseUrl + String.format("/ExternalBet/Account.json/Get/%s", LSUser.getInstance().getAccessToken());
                Api.getInstance().requestJsonArray(url, null, new BaseArrayCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        handleErrorResponse(error, callback);
                    }

                    @Override
                    public void onComplete(JSONArray jsonArray) {
                        // The list is cleared and refilled in place, so another reader may briefly
                        // see it empty or partly filled.
                        LSUser.getInstance().getAccounts().clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element becomes an LSAccount through its own factory, and
                            // the order of the JSON array is kept.
                            LSAccount account = LSAccount.createFromJson(jsonArray.optJSONObject(i));
                            LSUser.getInstance().getAccounts().add(account);
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the first page of at most 20 orders; all values are sent as strings, and from and to
     * are left out when empty so the server applies its own range.
     */
    public static void requestOrdersHistory(final String aCalculationState, final String aFrom, final String aTo, final LSHistoryRequestCallback aCallback) {
        try {
            JSONObject jsFilter = new JSONObject() {{
                put("CalculationState", aCalculationState);
                put("IncludeFirstBetItem", "true");
            }};
            JSONObject jsParams = new JSONObject() {{
                put("token", LSUser.getInstance().getAccessToken());
                put("filter", jsFilter);
                put("maximumRow", "20");

                if (!TextUtils.isEmpty(aFrom)) {
                    put("from", aFrom);
                }

                if (!TextUtils.isEmpty(aTo)) {
                    put("to", aTo);
                }
            }};

            String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJson(baseUrl + "/PersonalFolder/Orders.json/GetHistory", jsParams, new BaseCallback() {
                @Override
                public void onError(VolleyError error) {
                    handleErrorResponse(error, aCallback);
                }

                @Override
                public void onComplete(JSONObject jsonObject) {
                    if (aCallback != null) {
                        aCallback.onComplete(new BetHistory(jsonObject));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to requestOrdersHistory except for startRowIndex, the zero-based offset supplied
     * by the caller; for example, passing 20 asks for the second page of 20.
     */
    public static void requestMoreOrdersHistory(final String aCalculationState, final String aFrom,
                                                final String aTo, final int aIndex, final LSHistoryRequestCallback aCallback) {
        try {
            JSONObject jsFilter = new JSONObject() {{
                put("CalculationState", aCalculationState);
                put("IncludeFirstBetItem", "true");
            }};
            JSONObject jsParams = new JSONObject() {{
                put("token", LSUser.getInstance().getAccessToken());
                put("filter", jsFilter);
                put("maximumRow", "20");
                put("startRowIndex", "" + aIndex);

                if (!TextUtils.isEmpty(aFrom)) {
                    put("from", aFrom);
                }

                if (!TextUtils.isEmpty(aTo)) {
                    put("to", aTo);
                }
            }};

            String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJson(baseUrl + "/PersonalFolder/Orders.json/GetHistory", jsParams, new BaseCallback() {
                @Override
                public void onError(VolleyError error) {
                    handleErrorResponse(error, aCallback);
                }

                @Override
                public void onComplete(JSONObject jsonObject) {
                    if (aCallback != null) {
                        aCallback.onComplete(new BetHistory(jsonObject));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The barcode is inserted into the URL path as given, without URL encoding.
     */
    public static void requestOrderInfo(String aBarcode, final LSOrderRequestCallback aCallback) {
        final String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        String url = baseUrl + String.format("/PersonalFolder/OrderTracking.json/ShowOrder/%s", aBarcode);
        Api.getInstance().requestJson(url, null, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                handleErrorResponse(error, aCallback);
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                if (aCallback != null) {
                    aCallback.onComplete(new BetOrder(jsonObject));
                }
            }
        });
    }

    /**
     * The try sits inside the initializer, so a failed put is only logged and the request is still
     * sent with the fields added so far. A null aFrom or aTo leaves that field out, because
     * org.json's put removes a mapping when the value is null.
     */
    public static void requestOrderCount(final String aFrom, final String aTo, final LSOrderCountRequestCallback aCallback) {
        JSONObject jsParams = new JSONObject() {{
            try {
                put("token", LSUser.getInstance().getAccessToken());
                put("from", aFrom);
                put("to", aTo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};

        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        Api.getInstance().requestJson(baseUrl + "/PersonalFolder/Orders.json/GetCountForPeriod", jsParams, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                handleErrorResponse(error, aCallback);
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                if (aCallback != null) {
                    Map<String, Integer> items = new HashMap<>();

                    // Builds a map from a local day key (yyyy-MM-dd) to an order count; a missing
                    // array gives an empty map.
                    JSONArray jsonArray = jsonObject.optJSONArray("OrderCountForPeriod");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.optJSONObject(i);

                            if (jsonItem != null) {
                                try {
                                    // Parses the UTC Key and reformats it as a local day. Two keys
                                    // that fall on the same local day overwrite each other instead
                                    // of being summed, and entries with an unparsable Key are
                                    // skipped.
                                    items.put(TITLE_FORMAT.format(FORMAT.parse(jsonItem.optString("Key"))), jsonItem.optInt("Value", 0));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    aCallback.onComplete(items);
                }
            }
        });
    }

    public static void requestAddFundsMethods(final LSBankingInfoCallback aCallback) {
        try {
            // Sends the access token and the bookmaker account number; getBookmakerAccount is
            // dereferenced here, so a bookmaker account must already be loaded.
            JSONObject jsParams = new JSONObject() {{
                put("token", LSUser.getInstance().getAccessToken());
                put("account", new JSONObject() {{
                    put("Number", LSUser.getInstance().getBookmakerAccount().getAccountNumber());
                }});
            }};

            String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJsonArray(baseUrl + "/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsDeposit", jsParams, new BaseArrayCallback() {
                @Override
                public void onError(VolleyError error) {
                    handleErrorResponse(error, aCallback);
                }

                @Override
                public void onComplete(JSONArray jsonArray) {
                    List<BankingInfo> infos = new ArrayList<>();
                    // One visitor instance is shared by all kept entries.
                    BankingVisitor visitor = new ContentUrlBankingVisitor();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        BankingInfo info = new BankingInfo(jsonArray.optJSONObject(i));

                        // Entries whose name and category name are both outside BANKING are
                        // dropped; each kept entry goes through the visitor via accept before it
                        // is added.
                        if (BANKING.contains(info.getName()) || BANKING.contains(info.getCategoryName())) {
                            info.accept(visitor);
                            infos.add(info);
                        }
                    }

                    if (aCallback != null) {
                        aCallback.onComplete(infos);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing, and never calls aCallback, when the user is not logged in or has no bookmaker
     * account.
     */
    public static void requestAddFunds(String aNumber, String aPaymentSystem, String aAmount, BaseCallback aCallback) {
        LSAccount account = LSUser.getInstance().getBookmakerAccount();
        if (LSUser.getInstance().isLogged() && account != null) {
            try {
                JSONObject jsAccount = new JSONObject() {{
                    put("Number", account.getAccountNumber());
                }};
                JSONObject jsPayment = new JSONObject() {{
                    put("Account", jsAccount);

                    // An empty external number is left out of the request instead of being sent as
                    // "".
                    if (!TextUtils.isEmpty(aNumber)) {
                        put("ExternalAccountNumber", aNumber);
                    }

                    put("PaymentSystem", aPaymentSystem);
                    put("Amount", aAmount);
                }};
                JSONObject jsParams = new JSONObject() {{
                    put("token", LSUser.getInstance().getAccessToken());
                    put("request", jsPayment);
                }};

                String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
                // aCallback goes to Api unchanged, so its errors reach the caller as raw
                // VolleyErrors without handleErrorResponse.
                Api.getInstance().requestJson(baseUrl + "/PersonalFolder/AccountManagement.json/Deposit", jsParams, aCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Token-in-path request; each array element becomes one LSAccountDocument, in server order.
     */
    public static void requestUserDocument(final LSAccountDocumentRequestCallback callback) {
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        String url = baseUrl + String.format("/PersonalFolder/Documents.json/Get/%s", LSUser.getInstance().getAccessToken());
        Api.getInstance().requestJsonArray(url, null, new BaseArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                handleErrorResponse(error, callback);
            }

            @Override
            public void onComplete(JSONArray jsonArray) {
                List<LSAccountDocument> documents = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    documents.add(new LSAccountDocument(jsonArray.optJSONObject(i)));
                }

                if (callback != null) {
                    callback.onComplete(documents);
                }
            }
        });
    }

    /**
     * Same precondition as requestAddFunds: without a logged-in user and a bookmaker account
     * nothing is sent and the callback is never invoked.
     */
    public static void requestPaymentSystem(final LSWithdrawalInfoCallback callback) {
        LSAccount account = LSUser.getInstance().getBookmakerAccount();
        if (LSUser.getInstance().isLogged() && account != null) {
            try {
                JSONObject jsAccount = new JSONObject() {{
                    put("Number", account.getAccountNumber());
                }};
                JSONObject jsParams = new JSONObject() {{
                    put("token", LSUser.getInstance().getAccessToken());
                    put("account", jsAccount);
                }};

                String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
                Api.getInstance().requestJsonArray(baseUrl + "/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsWithdrawal", jsParams, new BaseArrayCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        handleErrorResponse(error, callback);
                    }

                    @Override
                    public void onComplete(JSONArray jsonArray) {
                        List<WithdrawalPaymentInfo> infos = new ArrayList<>();
                        PaymentVisitor visitor = new CashOutPaymentVisitor();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            WithdrawalPaymentInfo paymentInfo = new WithdrawalPaymentInfo(jsonArray.optJSONObject(i));
                            // The visitor runs on every entry first, and only entries reporting
                            // isEnabled afterwards are passed to the callback.
                            paymentInfo.accept(visitor);
                            if (paymentInfo.isEnabled()) {
                                infos.add(paymentInfo);
                            }
                        }

                        if (callback != null) {
                            callback.onComplete(infos);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JSONException guard covers both the request body and the token wrapper; no request is
     * sent and the callback is silent when the user is not logged in or has no account.
     */
    public static void sendWithdrawalRequest(final String summa, final WithdrawalPaymentInfo paymentInfo,
                                             final LSAccountDocument document, final LSWithdrawalRequestCallback callback) {
        try {
            final LSAccount account = LSUser.getInstance().getBookmakerAccount();
            if (LSUser.getInstance().isLogged() && account != null) {
                JSONObject jsRequest = new JSONObject() {{
                    put("Account", new JSONObject() {{
                        put("Number", account.getAccountNumber());
                    }});
                    // A document reference is attached only when the payment system asks for one
                    // and a document was supplied; otherwise the field is omitted.
                    if (paymentInfo.getPaymentSystem().isNeedDocument() && document != null) {
                        put("Document", new JSONObject() {{
                                    put("ID", document.getId());
                                }}
                        );
                    }
                    // For INTERNAL the additional info is sent as a shop profile ID; for any other
                    // system it goes out as an external account number, and only when non-empty.
                    if (paymentInfo.getPaymentSystem() == WithdrawalPaymentSystem.INTERNAL) {
                        put("ShopProfile", new JSONObject() {{
                                    put("ID", paymentInfo.getAdditionalInfo());
                                }}
                        );
                    } else if (!TextUtils.isEmpty(paymentInfo.getAdditionalInfo())) {
                        put("ExternalAccountNumber", paymentInfo.getAdditionalInfo());
                    }
                    // The enum constant's name is the wire value for the payment system.
                    put("PaymentSystem", paymentInfo.getPaymentSystem().name());
                    put("Amount", summa);
                }};

                JSONObject jsParams = new JSONObject() {{
                    put("token", LSUser.getInstance().getAccessToken());
                    put("request", jsRequest);
                }};

                String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
                Api.getInstance().requestJson(baseUrl + "/PersonalFolder/AccountManagement.json/Withdraw", jsParams, new BaseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        handleErrorResponse(error, callback);
                    }

                    @Override
                    public void onComplete(JSONObject jsonObject) {
                        if (callback != null) {
                            // optString yields "" when the response has no PaymentID.
                            callback.onComplete(jsonObject.optString("PaymentID"));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces, rather than adds to, earlier extra parameters: setLineFilter("a=1") gives
     * "filter=0_1&a=1", and a later setLineFilter("b=2") gives "filter=0_1&b=2".
     */
    public static void setLineFilter(String aFilterParams) {
        mCurrentLineFilter = "filter=0_1&" + aFilterParams;
    }

    public static void resetLineFilter() {
        mCurrentLineFilter = "filter=0_1";
    }

    public static Line getCurrentLine() {
        return mCurrentLine;
    }

    public static Line getSearchLine() {
        return mSearchLine;
    }

    public static Line getCurrentLive() {
        return mCurrentLive;
    }

    /**
     * Same replace-not-accumulate rule as setLineFilter, with the virtual-league prefix.
     */
    public static void setVflLineFilter(String filterParams) {
        mVflLineFilter = "filter=0_2&" + filterParams;
        Log.e("setVflLineFilter", " = " + mVflLineFilter);
    }

    public static void resetVflLineFilter() {
        mVflLineFilter = "filter=0_2";
    }

    public static Line getVflLine() {
        return mVflLine;
    }

    /**
     * Проверяет наличие в кэше данных а так же его актуальность
     */
    public static boolean useTitleCache(String aFilter, boolean aUseCache) {
        // Returns true only when the caller allows the cache and the filter has had no uncached
        // lookup within the last 5 minutes (300,000 ms). A false result stamps the filter with the
        // current time, and a true result clears its entry. Trace: a call with aUseCache=false
        // records time T; a call 2 minutes later with true returns false and re-stamps; a call 6
        // minutes after that returns true and removes the entry.
        boolean useCache = aUseCache && (!mSearchRequest.containsKey(aFilter) || System.currentTimeMillis() - mSearchRequest.get(aFilter) > 1000 * 60 * 5);
        if (!useCache) {
            mSearchRequest.put(aFilter, System.currentTimeMillis());
        } else {
            mSearchRequest.remove(aFilter);
        }

        return useCache;
    }

    /**
     * Возвращает список найденных событий с соответствующим фильтром в поиске
     */
    public static List<Ttl> findTitles(String aFilter, LSEventType aEventType, boolean aUseCache) {
        // Picks the tree by event type: live uses the live line, Vfl uses the virtual-league line,
        // and Line uses the search line when aUseCache is set and the current prematch line
        // otherwise. Any other type leaves line null.
        List<Ttl> result;
        Line line = null;

        if (aEventType == LSEventType.Live) {
            line = mCurrentLive;
        } else if (aEventType == LSEventType.Line) {
            if (aUseCache) {
                line = mSearchLine;
            } else {
                line = mCurrentLine;
            }
        } else if (aEventType == LSEventType.Vfl) {
            line = mVflLine;
        }

        // A null tree or an empty filter gives Collections.emptyList(), which is immutable, so
        // callers must not add to it.
        if (line != null && !TextUtils.isEmpty(aFilter)) {
            // Matching is a case-insensitive substring test on lowercase text.
            String filter = aFilter.toLowerCase();
            result = new ArrayList<>();

            for (Ttl type : line.getChildren()) {
                for (Ttl topic : type.getChildren()) {
                    // A topic-title hit adds the whole topic's events for live and Vfl. For Line,
                    // a title hit adds nothing and also skips the team checks for that topic.
                    if (topic.getTitle().toLowerCase().contains(filter)) {
                        if (aEventType != LSEventType.Line) {
                            result.addAll(topic.getChildren());
                        }
                    } else {
                        for (Ttl event : topic.getChildren()) {
                            // Children of a topic are cast to Event, so the tree must hold only
                            // Event objects at that depth. Example: filter "ars" matches an event
                            // whose first or second team contains "Ars".
                            Event e = (Event) event;
                            if (e.getTeam1().toLowerCase().contains(filter) || e.getTeam2().toLowerCase().contains(filter)) {
                                result.add(event);
                            }
                        }
                    }
                }
            }
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Вспомогательный метод для получения последнего времени изменения файла
     */
    public static long lastModificationTime(String prefName) {
        // Returns 0 for a missing file, which makes age checks treat it as older than any
        // interval.
        File file = LSApplication.getInstance().getFileStreamPath(prefName);
        return file.exists() ? file.lastModified() : 0;
    }

    /**
     * Вспомогательный метод для сохранения объекта в файл
     */
    public static void saveToFile(String filePath, Object item) {
        // Writes item with Java serialization into an app-private file, replacing any earlier
        // content, so item and everything it references must be Serializable.
        ObjectOutputStream out = null;
        try {
            FileOutputStream fout = LSApplication.getInstance().openFileOutput(filePath, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fout);
            out.writeObject(item);
            // Syncs the file descriptor so the data reaches storage before close. Failures are
            // only logged; since opening truncates the file, a failed write can leave an empty or
            // partial file, which loadFromFile then returns as null.
            fout.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Вспомогательный метод для загрузки объекта из файла
     */
    public static Object loadFromFile(String filePath) {
        // Reads back an object written by saveToFile; the caller casts the result. null means the
        // file is missing, unreadable, or holds a class that can no longer be deserialized.
        ObjectInputStream in = null;
        InputStream fin = null;
        try {
            fin = LSApplication.getInstance().openFileInput(filePath);
            in = new ObjectInputStream(fin);
            try {
                // Any Throwable from readObject, such as a missing or changed class, is logged and
                // the method falls through to return null.
                return in.readObject();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // A missing file is the normal no-cache case, so it is not logged.
            if (!(e instanceof FileNotFoundException)) {
                e.printStackTrace();
            }
        } finally {
            // Closing the object stream also closes the file stream; the raw stream is closed
            // directly only when the object stream could not be created, for example on a bad
            // stream header.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Вспомогательный метод для загрузки ленты Live событий
     */
    public static void requestLive(final LineCallback callback) {
        // The first call downloads the full live feed. Once a live line exists, the request
        // becomes a delta: every "JSON" in the URL is removed, then "DJSON?docid=" plus the
        // current version is appended. Example: "host/JSON" becomes "host/DJSON?docid=" followed
        // by that version.
        GlobalConfiguration conf = LSApplication.getInstance().getConfiguration();
        String url = conf.getLiveUrl();
        if (mCurrentLive != null) {
            url = url.replace("JSON", "");
            url += String.format("DJSON?docid=%s", mCurrentLive.getDVer());
        }

        Api.getInstance().requestJson(url, null, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                // Clears change marks left by the previous update, then reports failure; callback
                // is used without a null check here, so it must not be null.
                if (mCurrentLive != null && mCurrentLive.hasChildren()) {
                    resetStateOutcome(mCurrentLive.getChildren());
                }
                callback.onError(null);
            }

            @Override
            public void onComplete(final JSONObject jsonObject) {
                // Parsing and merging run on mExecutor, so the callback is not called on the
                // thread that delivered the response.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A response without an "update" key, or the very first one, rebuilds the
                        // whole tree. Otherwise outcome marks are reset, the root is updated, and
                        // each update entry is applied to the node with the same nid; entries with
                        // an unknown nid are ignored.
                        if (mCurrentLive == null || !jsonObject.has("update")) {
                            mCurrentLive = new Line(jsonObject, true, true);
                        } else if (jsonObject.has("update")) {
                            if (mCurrentLive.hasChildren()) {
                                resetStateOutcome(mCurrentLive.getChildren());
                            }

                            mCurrentLive.updateWithJSON(jsonObject);

                            JSONArray jsonArray = jsonObject.optJSONArray("update");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonItem = jsonArray.optJSONObject(i);

                                    if (jsonItem != null && jsonItem.has("nid")) {
                                        Ttl item = mCurrentLive.getItemByNid(jsonItem.optString("nid"));
                                        if (item != null) {
                                            item.updateWithJSON(jsonItem);
                                        }
                                    }
                                }
                            }
                        }

                        // Completion waits for the video stream request, and both its success and
                        // its failure deliver the same live line, so a stream error never blocks
                        // the update.
                        LSApplication.getInstance().getAppComponent()
                                .getStatistics()
                                .requestVideoStreams(new LSSrVideoStreamsRequestCallback() {
                                            @Override
                                            public void onComplete() {
                                                if (callback != null) {
                                                    callback.onComplete(mCurrentLive);
                                                }
                                            }

                                            @Override
                                            public void onError(String err) {
                                                if (callback != null) {
                                                    callback.onComplete(mCurrentLive);
                                                }
                                            }
                                        }
                                );

                        // On the first load favorites are loaded; every later run refreshes them
                        // against the new live data.
                        if (!mIsInitialized) {
                            mIsInitialized = mCurrentLive != null;
                            LSFavoritesHelper.loadFavorites();
                        } else {
                            LSFavoritesHelper.refreshFavorites();
                        }
                    }
                });
            }
        });
    }

    /**
     * Вспомогательное метод для перевода коэфициентов в стандартное состояние
     */
    private static void resetStateOutcome(Collection<? extends Ttl> children) {
        // Walks the tree depth-first and sets every Outcome to Unchanged. It does not descend into
        // Score nodes or below Outcome nodes, and leaf nodes of other types are left as they are.
        for (Ttl child : children) {
            if (!(child instanceof Score) && !(child instanceof Outcome) && child.hasChildren()) {
                resetStateOutcome(child.getChildren());
            } else if (child instanceof Outcome) {
                ((Outcome) child).setState(Outcome.UpdateState.Unchanged);
            }
        }
    }

    /**
     * ЛЕНТА
     */
    public static void requestLine(final LineCallback callback) {
        // URL shaping: a URL ending in "JSON" has every "JSON" replaced by "JSONF?", then a "?" is
        // appended if still missing. Example: "host/JSON" becomes "host/JSONF?". The filter string
        // travels as a form body.
        String baseUrl = LSApplication.getInstance().getConfiguration().getPrematchUrl();
        if (baseUrl.endsWith("JSON")) {
            baseUrl = baseUrl.replace("JSON", "JSONF?");
        }

        if (!baseUrl.endsWith("?")) {
            baseUrl += "?";
        }

        Log.d("requestLine", "Filter : " + mCurrentLineFilter);
        Api.getInstance().requestJsonWithForm(baseUrl, mCurrentLineFilter, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                // Resetting marks on failure keeps stale change highlights from showing after a
                // failed refresh; callback must be non-null.
                if (mCurrentLine != null && mCurrentLine.hasChildren()) {
                    resetStateOutcome(mCurrentLine.getChildren());
                }
                callback.onError(null);
            }

            @Override
            public void onComplete(final JSONObject jsonObject) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Builds a parent-id map whose key -1 holds the root. This get(0) needs
                        // the response root to have ttl "Line"; otherwise key -1 is absent and the
                        // lookup throws.
                        Map<Long, List<Ttl>> map = parseLineItems(jsonObject, -1, new HashMap<Long, List<Ttl>>(), false);

                        Line line = (Line) map.get(-1L).get(0);
                        line.setChildrenWithId(map);

                        // The first response is stored as is; later ones reset outcome marks and
                        // merge children into the same Line object, with mIsUpdateOnly passed
                        // through.
                        if (mCurrentLine == null) {
                            mCurrentLine = line;
                        } else {
                            if (mCurrentLine.hasChildren()) {
                                resetStateOutcome(mCurrentLine.getChildren());
                            }
                            mCurrentLine.updateChildren(line.getChildren(), mIsUpdateOnly);
                        }
                        LSFavoritesHelper.refreshFavorites();

                        if (!LSCalendarHelper.getInstance().isInitialized())
                            LSCalendarHelper.getInstance().init();

                        // Called on the executor thread after favorites refresh and calendar
                        // setup; callback must be non-null.
                        callback.onComplete(mCurrentLine);
                    }
                });
            }
        });
    }

    /**
     * ЛЕНТА ВФЛ
     */
    public static void requestVflLine(final LineCallback callback) {
        // Unlike requestLine, parsing and merging happen directly on the response callback thread
        // and outcome marks are not reset before the merge.
        Log.e("requestVflLine", "url = " + Api.URL_VFL + mVflLineFilter);
        Api.getInstance().requestJsonWithForm(Api.URL_VFL, mVflLineFilter, new BaseCallback() {
            @Override
            public void onError(VolleyError error) {
                callback.onError(null);
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                Map<Long, List<Ttl>> map = parseLineItems(jsonObject, -1, new HashMap<Long, List<Ttl>>(), false);

                Line line = (Line) map.get(-1L).get(0);
                line.setChildrenWithId(map);

                if (mVflLine == null) {
                    mVflLine = line;
                } else {
                    mVflLine.updateChildren(line.getChildren(), mIsUpdateOnly);
                }

                callback.onComplete(mVflLine);
            }
        });
    }

    /**
     * Проверка необходимости переполучения список для поиска
     */
    public static boolean needLoadSearchCache() {
        // True when never fetched or fetched more than four hours ago. Example: fetched at T, now
        // T+5h; T+5h-4h = T+1h > T, so a reload is needed.
        return mLastDayRequest == 0 || System.currentTimeMillis() - CACHE_REQUEST_INTERVAL > mLastDayRequest;
    }

    /**
     * ЛЕНТА для Поиска
     */
    public static void requestSearchLine(final LineCallback callback) {
        // The preference key string doubles as the file name for the serialized search line,
        // restored here on the first call after a restart.
        if (mSearchLine == null) {
            mSearchLine = (Line) loadFromFile(PREF_LAST_REQUEST);
        }

        if (mSearchLine == null || needLoadSearchCache()) {
            String baseUrl = LSApplication.getInstance().getConfiguration().getPrematchUrl();
            if (baseUrl.endsWith("JSON")) {
                baseUrl = baseUrl.replace("JSON", "JSONF?");
            }

            if (!baseUrl.endsWith("?")) {
                baseUrl = baseUrl + "?";
            }

            // The search tree is always requested with the default filter "filter=0_2", ignoring
            // mCurrentLineFilter.
            Api.getInstance().requestJsonWithForm(baseUrl, "filter=0_2", new BaseCallback() {
                @Override
                public void onError(VolleyError error) {
                    if (callback != null) {
                        callback.onError(null);
                    }
                }


                @Override
                public void onComplete(JSONObject jsonObject) {
                    Map<Long, List<Ttl>> map = parseLineItems(jsonObject, -1, new HashMap<Long, List<Ttl>>(), false);

                    Line line = (Line) map.get(-1L).get(0);
                    line.setChildrenWithId(map);
                    mSearchLine = line;

                    // The fetch time is saved in memory and in preferences before the tree is
                    // serialized, so needLoadSearchCache is correct after a restart.
                    mLastDayRequest = System.currentTimeMillis();
                    getPreference().edit().putLong(PREF_LAST_REQUEST, mLastDayRequest).commit();
                    saveToFile(PREF_LAST_REQUEST, mSearchLine);

                    if (callback != null) {
                        callback.onComplete(mSearchLine);
                    }
                }
            });
        }

        // With a stale cached tree the callback fires now with the old line and fires again when
        // the fresh one arrives. Without any cache it fires only from the response, since
        // mSearchLine is still null at this point.
        if (mSearchLine != null && callback != null) {
            callback.onComplete(mSearchLine);
        }
    }

    /**
     * Запрос списка стран ЦПУ
     */
    public static void requestCscCountries(final LSCscCountriesCallback callback) {
        // Failures pass a null message instead of going through handleErrorResponse; each array
        // element becomes a CscCountry in server order.
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        Api.getInstance().requestJsonArray(baseUrl + "/Shops/Shops.json/GetCountries", null, new BaseArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onComplete(JSONArray jsonArray) {
                List<CscCountry> countries = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    countries.add(new CscCountry(jsonArray.optJSONObject(i)));
                }

                if (callback != null) {
                    callback.onComplete(countries);
                }
            }
        });
    }

    /**
     * Запрос списка городов ЦПУ
     */
    public static void requestCscCities(final LSCscCitiesCallback callback, final CscCountry country) {
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        // country must be non-null; its id is appended raw as the last path segment, and the same
        // country is passed back with the cities.
        Api.getInstance().requestJsonArray(baseUrl + "/Shops/Shops.json/GetCities/" + country.getId(), null, new BaseArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onComplete(JSONArray jsonArray) {
                List<CscCity> cities = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    cities.add(new CscCity(jsonArray.optJSONObject(i)));
                }

                if (callback != null) {
                    callback.onComplete(cities, country);
                }
            }
        });
    }

    /**
     * Запрос списка ЦПУ
     */
    public static void requestCscItems(final LSCscItemsCallback callback, final String cityId) {
        // The full request URL is the cache key in mCSCRequest.
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        final String requestString = baseUrl + "/Shops/Shops.json/GetShops/" + cityId;
        final Pair<Long, String> value = mCSCRequest.get(requestString);
        // A fresh entry (under 24 hours) is served from its file synchronously, so the callback
        // runs before this method returns. A JSONException there is only logged and the callback
        // is never called.
        if (value != null && System.currentTimeMillis() - value.getFirst() < CSC_REQUEST_INTERVAL) {
            try {
                JSONArray jsonArray = new JSONArray((String) loadFromFile(value.getSecond()));
                List<CscItem> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    items.add(new CscItem(jsonArray.optJSONObject(i)));
                }

                if (callback != null) {
                    callback.onComplete(items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Api.getInstance().requestJsonArray(requestString, null, new BaseArrayCallback() {
                @Override
                public void onError(VolleyError error) {
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onComplete(JSONArray jsonArray) {
                    // An existing entry keeps its file name; a new URL gets the SHA-256 hex of the
                    // URL. The raw JSON text is saved before the index, and the index is rewritten
                    // in full each time.
                    String fileName = value != null ? value.getSecond() : generateKeyFromUrl(requestString);
                    mCSCRequest.put(requestString, Pair.create(System.currentTimeMillis(), fileName));
                    saveToFile(fileName, jsonArray.toString());
                    saveToFile(FILE_CSC_INFO, mCSCRequest);

                    List<CscItem> items = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        items.add(new CscItem(jsonArray.optJSONObject(i)));
                    }

                    if (callback != null) {
                        callback.onComplete(items);
                    }
                }
            });

        }
    }

    /**
     * Countries with an empty name are dropped before onSuccess.
     */
    public static void requestCountries(final LSCountriesCallback aCallback) {
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        Api.getInstance().requestJsonArray(baseUrl + "/Info/Countries.json/GetSupportedCountries", null, new BaseArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                if (aCallback != null) {
                    aCallback.onError(null);
                }
            }

            @Override
            public void onComplete(JSONArray jsonArray) {
                List<InfoCountry> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    InfoCountry infoCountry = new InfoCountry(jsonArray.optJSONObject(i));
                    if (!TextUtils.isEmpty(infoCountry.getName())) {
                        items.add(infoCountry);
                    }
                }

                if (aCallback != null) {
                    aCallback.onSuccess(items);
                }
            }
        });
    }

    /**
     * Every currency is kept, with no filtering, and failures report a null message.
     */
    public static void requestCurrencies(final LSCurrenciesCallback aCallback) {
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        Api.getInstance().requestJsonArray(baseUrl + "/Info/Currencies.json/GetSupportedCurrencies", null, new BaseArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                if (aCallback != null) {
                    aCallback.onError(null);
                }
            }

            @Override
            public void onComplete(JSONArray jsonArray) {
                List<InfoCurrency> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    items.add(new InfoCurrency(jsonArray.optJSONObject(i)));
                }

                if (aCallback != null) {
                    aCallback.onSuccess(items);
                }
            }
        });
    }

    /**
     * Uses the OAuth variant of the array request, passing the access token separately instead of
     * in the URL.
     */
    public static void requestLottery(final LSLotteryCallback aCallback) {
        String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
        Api.getInstance().requestJsonArrayOAuth(baseUrl + "/ExternalBet/Lottery.json/Get", null, LSUser.getInstance().getAccessToken(), new BaseArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                if (aCallback != null) {
                    aCallback.onError(null);
                }
            }

            @Override
            public void onComplete(JSONArray jsonArray) {
                List<LotteryTicket> lotteries = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Lotteries that fail to parse or carry no tickets are skipped; tickets of the
                    // rest are flattened into one list.
                    Lottery lottery = Lottery.fromJson(jsonArray.optJSONObject(i));
                    if (lottery != null && lottery.getTickets() != null) {
                        lotteries.addAll(lottery.getTickets());
                    }
                }

                mLotteries.clear();
                mLotteries.addAll(lotteries);

                if (aCallback != null) {
                    // onSuccess gets null; the tickets are read through getLotteries, which now
                    // holds the new set.
                    aCallback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Регистрации нового пользователя
     */
    @Deprecated
    public static void register(JSONObject aJsAccount, final LSRequestCallback aCallback) {
        // Registration follows the same rule as changePassword: a ParseError counts as success and
        // other errors go through handleErrorResponse.
        try {
            JSONObject jsParams = new JSONObject() {{
                put("userAccount", aJsAccount);
            }};

            String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJson(baseUrl + "/PersonalFolder/Registration.json/RegisterNewClient", jsParams, new BaseCallback() {
                @Override
                public void onError(VolleyError error) {
                    if (error instanceof ParseError) {
                        if (aCallback != null) {
                            aCallback.onComplete();
                        }
                    } else {
                        handleErrorResponse(error, aCallback);
                    }
                }

                @Override
                public void onComplete(JSONObject jsonObject) {
                    if (aCallback != null) {
                        aCallback.onComplete();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored JSON text and returns this login's templates. A missing file or login gives
     * an empty list; a JSON error mid-array returns the entries parsed before it.
     */
    public static List<BankingInfo> getBankingTemplates(String aLogin) {
        List<BankingInfo> templates = new ArrayList<>();

        try {
            Object fileContent = loadFromFile(ADD_MONEY_TEMPLATES_FILE);
            if (fileContent != null) {
                JSONObject jsonObject = new JSONObject((String) fileContent);

                if (jsonObject.has(aLogin)) {
                    JSONArray jsonTemplates = jsonObject.getJSONArray(aLogin);

                    for (int i = 0; i < jsonTemplates.length(); i++) {
                        templates.add(new BankingInfo(jsonTemplates.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return templates;
    }

    /**
     * Keeps at most one template per banking type. The first stored template whose getBanking()
     * equals the new one (compared with ==) is removed; when adding, the new template goes first
     * and the remaining ones follow. Example: [A(card), B(qiwi)] plus C(card) gives [C, B].
     */
    public static void changeBankingTemplate(String aLogin, BankingInfo aInfo, boolean aRemove) {
        try {
            List<BankingInfo> userTemplates = getBankingTemplates(aLogin);

            if (!userTemplates.isEmpty()) {
                Iterator<BankingInfo> iterator = userTemplates.iterator();
                while (iterator.hasNext()) {
                    BankingInfo info = iterator.next();
                    if (info.getBanking() == aInfo.getBanking()) {
                        iterator.remove();
                        break;
                    }
                }
            }

            JSONArray updatedTemplates = new JSONArray();

            if (!aRemove) {
                updatedTemplates.put(aInfo.toJson());
            } else {
                // The remove by equals runs after the iterator pass, so a template of the same
                // banking type has already been dropped by then.
                userTemplates.remove(aInfo);
            }

            for (BankingInfo info : userTemplates) {
                updatedTemplates.put(info.toJson());
            }

            // The file is read again and only this login's array is replaced, so other logins'
            // templates are kept.
            Object fileContent = loadFromFile(ADD_MONEY_TEMPLATES_FILE);
            JSONObject jsonTemplates = new JSONObject();
            if (fileContent != null) {
                jsonTemplates = new JSONObject((String) fileContent);
            }

            jsonTemplates.put(aLogin, updatedTemplates);

            saveToFile(ADD_MONEY_TEMPLATES_FILE, jsonTemplates.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same storage format and failure behaviour as getBankingTemplates, for withdrawal templates.
     */
    public static List<WithdrawalPaymentInfo> getPaymentTemplates(String aLogin) {
        List<WithdrawalPaymentInfo> templates = new ArrayList<>();

        try {
            Object fileContent = loadFromFile(WITHDRAW_MONEY_TEMPLATES_FILE);
            if (fileContent != null) {
                JSONObject jsonObject = new JSONObject((String) fileContent);

                if (jsonObject.has(aLogin)) {
                    JSONArray jsonTemplates = jsonObject.getJSONArray(aLogin);

                    for (int i = 0; i < jsonTemplates.length(); i++) {
                        templates.add(new WithdrawalPaymentInfo(jsonTemplates.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return templates;
    }

    /**
     * Same rules as changeBankingTemplate, with templates matched by payment system instead of
     * banking type: one per system, newest first, other logins kept.
     */
    public static void changePaymentTemplate(String aLogin, WithdrawalPaymentInfo aInfo, boolean aRemove) {
        try {
            List<WithdrawalPaymentInfo> userTemplates = getPaymentTemplates(aLogin);

            if (!userTemplates.isEmpty()) {
                Iterator<WithdrawalPaymentInfo> iterator = userTemplates.iterator();
                while (iterator.hasNext()) {
                    WithdrawalPaymentInfo info = iterator.next();
                    if (info.getPaymentSystem() == aInfo.getPaymentSystem()) {
                        iterator.remove();
                        break;
                    }
                }
            }

            JSONArray updatedTemplates = new JSONArray();

            if (!aRemove) {
                updatedTemplates.put(aInfo.toJson());
            } else {
                userTemplates.remove(aInfo);
            }

            for (WithdrawalPaymentInfo info : userTemplates) {
                updatedTemplates.put(info.toJson());
            }

            Object fileContent = loadFromFile(WITHDRAW_MONEY_TEMPLATES_FILE);
            JSONObject jsonTemplates = new JSONObject();
            if (fileContent != null) {
                jsonTemplates = new JSONObject((String) fileContent);
            }

            jsonTemplates.put(aLogin, updatedTemplates);

            saveToFile(WITHDRAW_MONEY_TEMPLATES_FILE, jsonTemplates.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Обработчик ошибки
     */
    private static void handleErrorResponse(VolleyError error, LSErrorRequestCallback callback) {
        // Order of checks: a StatusDescription response header wins and is URL-decoded as UTF-8;
        // otherwise a NoConnectionError maps to the no-internet string; anything else, null
        // included, maps to the unknown-error string. If decoding fails the callback is never
        // called.
        if (callback != null) {
            String errorString = null;
            if (error != null && error.networkResponse != null && error.networkResponse.headers.containsKey("StatusDescription")) {
                try {
                    errorString = URLDecoder.decode(error.networkResponse.headers.get("StatusDescription"), "UTF-8");
                    callback.onError(errorString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (error instanceof NoConnectionError){
                callback.onError(LSApplication.getInstance().getString(R.string.err_no_internet));
            } else {
                callback.onError(LSApplication.getInstance().getString(R.string.err_unknown));
            }
        }
    }

    /**
     * Recursively flattens a line JSON tree into a map from parent id to children. A node keeps
     * its own parent id unless it reports -1, in which case the caller's id is used. Only Line,
     * SType and Topic nodes recurse into "nsub"; from SEvent down, the model class parses its own
     * subtree and those children are not added to the map. An unknown ttl adds nothing and skips
     * its subtree. Example: Line L > SType T > Topic P > SEvent E gives {-1:[L], L:[T], T:[P],
     * P:[E]}.
     */
    private static Map<Long, List<Ttl>> parseLineItems(JSONObject jsonObject, long id, Map<Long, List<Ttl>> items, boolean parseChild) {
        Ttl item = null;
        boolean parseSub = false;
        switch (jsonObject.optString("ttl")) {
            case "Line":
                item = new Line(jsonObject, parseChild, false);
                break;
            case "SType":
                item = new Type(jsonObject, parseChild, false);
                break;
            case "Topic":
                item = new Topic(jsonObject, parseChild, false);
                break;
            case "SEvent":
                parseSub = true;
                item = new Event(jsonObject, true);
                break;
            case "Block":
                parseSub = true;
                item = new Block(jsonObject, true);
                break;
            case "Score":
                parseSub = true;
                item = new Score(jsonObject);
                break;
            case "Group":
                parseSub = true;
                item = new Group(jsonObject, true);
                break;
            case "Outcome":
                parseSub = true;
                item = new Outcome(jsonObject);
                break;
        }

        if (item != null) {
            if (item.getParentId() == -1) {
                item.setParentId(id);
            }

            if (!items.containsKey(item.getParentId())) {
                items.put(item.getParentId(), new ArrayList<Ttl>());
            }
            items.get(item.getParentId()).add(item);

            JSONArray children = jsonObject.optJSONArray("nsub");
            if (!parseSub && children != null) {
                for (int i = 0; i < children.length(); i++) {
                    parseLineItems(children.optJSONObject(i), item.getId(), items, parseChild);
                }
            }
        }

        return items;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, then parses the bytes as
     * UTF-8 JSON; any failure is logged and null returned.
     */
    private static JSONObject readFromAssetFile(String aPath) {
        JSONObject object = null;

        try {
            InputStream is = LSApplication.getInstance().getAssets().open(aPath);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            object = new JSONObject(new String(buffer, "UTF-8"));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Same reading steps as readFromAssetFile, but parses the content as a JSON array.
     */
    private static JSONArray readJAFromAssetFile(String aPath) {
        JSONArray object = null;

        try {
            InputStream is = LSApplication.getInstance().getAssets().open(aPath);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            object = new JSONArray(new String(buffer, "UTF-8"));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * SHA-256 of the URL bytes in the platform default charset, rendered as 64 lowercase hex
     * characters. Each byte is masked to 0..255 and values below 16 get a leading zero: 10 becomes
     * "0a" and -1 becomes 255, "ff". Returns "" only if SHA-256 is unavailable.
     */
    private static String generateKeyFromUrl(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(url.getBytes());
            byte[] hash = digest.digest();
            if (hash != null) {
                StringBuilder sb = new StringBuilder(hash.length * 2);
                for (int i = 0; i < hash.length; i++) {
                    int v = hash[i] & 0xFF;
                    if (v < 16) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(v));
                }
                return sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}

/*
 * Keeps a betting cart of Outcome items, saves it to two files, and submits the chosen outcomes to
 * the payment API as single, system, batch or lottery-ticket orders. Each add or remove updates
 * mInCart and the mInCartValue snapshot together, writes both files through saveCart, and then
 * calls the subclass's forceUpdate. requestMinMax fills mMinMax from the server. The stake-limit
 * helpers and send's error path read those limits back through getMinMax. send and sendBatchOdinar
 * take the stake as a string and round it to a whole amount before the balance check and the
 * request body, and every result goes back through a callback the caller supplies.
 */
package ru.talvinex.cart;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.Api;
import ru.talvinex.api.callback.BaseArrayCallback;
import ru.talvinex.api.callback.BaseCallback;
import ru.talvinex.api.callback.LSLotteryCallback;
import ru.talvinex.api.callback.LSOrderBatchCallback;
import ru.talvinex.api.callback.LSRequestCallback;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.bet.BetAmount;
import ru.talvinex.api.model.bet.BetTypes;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.lottery.Lottery;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.common.LSSystemBetEnumerator;
import ru.talvinex.controller.statistic.AppsFlyerStatistic;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.utils.Pair;
import ru.talvinex.utils.Triplet;

public abstract class LSCartManagerBase {

    /**
     * Prefixes of the server's StatusDescription header; when a failed send's message starts with
     * either one, send refreshes the limits and reports the allowed interval instead of the raw
     * message.
     */
    private static final String ERR_VAL_BIG = "На данное время превышена максимальная сумма";
    private static final String ERR_VAL_LOW = "Сумма ставки меньше минимальной";

    public static final float LS_WIN_SHOW_MSG = 1000000;
    /**
     * Cap on net winnings (payout minus stake), applied in getLimitWin.
     */
    private static final float LS_MAX_WIN = 5000000;
    /**
     * Window in milliseconds within which send drops a request whose JSON body is identical to the
     * previous one.
     */
    private static final int LS_MIN_TIME = 5000;// 5 секунд

    /**
     * Outcomes in the order they were added; saveCart persists only their nids, so addAllOnLogin
     * has to resolve them again against the live line.
     */
    protected final List<Outcome> mInCart = new ArrayList<>();
    /**
     * Keyed by outcome nid: the value and adValue at the time of adding, plus a display name built
     * by addToCart. alertIfSomethingWasChanged compares current values against this snapshot.
     */
    protected final Map<String, Triplet<String, String, String>> mInCartValue = new HashMap<>();
    /**
     * Server stake limits keyed by outcome id; cleared and refilled on each successful
     * requestMinMax response.
     */
    protected Map<Long, BetAmount> mMinMax = new HashMap<>();

    private final String mFileCart;
    private final String mFileCartValues;

    protected boolean mIsLoaded;

    protected String mLastOdinarValue;
    protected long mLastSendTime = 0;
    protected String mLastRequest;

    /**
     * The two names are the files holding the nid list and the nid-to-snapshot map;
     * removeAllOnLogout and addAllOnLogin prefix them to make per-login copies.
     */
    public LSCartManagerBase(String aFileCart, String aFileCartValues) {
        mFileCart = aFileCart;
        mFileCartValues = aFileCartValues;
    }

    public abstract void loadCartAndNotifyAboutRemovals(Context aContext);
    /**
     * addToCart and the removal methods call this after saving, with a null context and false.
     */
    public abstract void forceUpdate(Context aContext, Boolean isShowLoading);
    public abstract String getFilter();

    public boolean isCartEmpty(){
        return mInCart.isEmpty();
    }

    /**
     * Returns the live backing list, so changes made by the caller bypass saveCart and
     * mInCartValue.
     */
    public List<Outcome> getCartContent(){
        return mInCart;
    }

    public int getCartCount(){
        return mInCart.size();
    }

    /**
     * Builds a new list in cart order holding only outcomes whose isLiveEnabled is true; an empty
     * cart gives an empty list.
     */
    public List<Outcome> getOnlyEnabledCart() {
        List<Outcome> result = new ArrayList<>();
        for (Outcome outcome : mInCart) {
            if (outcome.isLiveEnabled())
                result.add(outcome);
        }
        return result;
    }

    /**
     * Matches by nid and returns the first hit, or null when nothing matches.
     */
    public Outcome getItemByNid(String aNid){
        for (Outcome outcome : mInCart) {
            if (aNid.equals(outcome.getNid()))
                return outcome;
        }
        return null;
    }

    public BetAmount getMinMax(Long aId) {
        return mMinMax.get(aId);
    }

    /**
     * Returns the tightest limits over all entries: first is the entry with the largest minimum,
     * second the one with the smallest maximum, which can be different entries. Example: A(min 20,
     * max 1000) and B(min 10, max 500) give first A, second B. Returns null when mMinMax is empty.
     */
    public Pair<BetAmount, BetAmount> getMinMax() {
        BetAmount min = null;
        BetAmount max = null;
        for (BetAmount item : mMinMax.values()) {
            // The first value seeds both ends so the comparisons below always have something to
            // compare against.
            if (min == null) {
                min = item;
                max = item;
                continue;
            }
            if (item.getMinAmount() > min.getMinAmount()) {
                min =item;
            }
            if (item.getMaxAmount() < max.getMaxAmount()) {
                max = item;
            }
        }
        if (min != null) {
            return Pair.create(min, max);
        }
        return null;
    }

    /**
     * A null item, or one already in the list by equals, is ignored, so no save or update happens
     * for it.
     */
    public void addToCart(Outcome aItem) {
        if (aItem != null && !mInCart.contains(aItem)) {
            mInCart.add(aItem);
            // Builds a display name such as "Event, Group (Block) — Title", skipping any parent
            // that is missing.
            String name = "";
            if (aItem.getParent(Event.class) != null) {
                name = name + aItem.getParent(Event.class).getTitle() + ", ";
            }
            if (aItem.getParent(Group.class) != null) {
                name = name + aItem.getParent(Group.class).getTitle() + " ";
            }
            if (aItem.getParent(Block.class) != null) {
                name = name + "(" + aItem.getParent(Block.class).getTitle() + ") — ";
            }
            name = name + aItem.getTitle();
            mInCartValue.put(aItem.getNid(), Triplet.create(aItem.getValue(), aItem.getAdValue(), name));
            saveCart();
            forceUpdate(null, false);
        }
    }

    /**
     * Writes the value map first and then the nid list; both files are fully overwritten on each
     * call.
     */
    protected void saveCart() {
        LSAppHelper.saveToFile(mFileCartValues, mInCartValue);
        List<String> nids = new ArrayList<String>();
        for (Outcome item : mInCart) {
            nids.add(item.getNid());
        }
        LSAppHelper.saveToFile(mFileCart, nids);
    }

    /**
     * Matches by nid rather than equals, so a different Outcome instance with the same nid still
     * removes the cart entry; with no match nothing is saved.
     */
    public void removeFromCart(Outcome aItem) {
        Outcome remove = null;
        for (Outcome item : mInCart) {
            if (item.getNid().equals(aItem.getNid())) {
                remove = item;
                break;
            }
        }
        if (remove != null) {
            mInCart.remove(remove);
            mInCartValue.remove(remove.getNid());
            saveCart();
            forceUpdate(null, false);
        }
    }

    /**
     * Removes every outcome whose nid is in aKeys, together with its snapshot, then saves and
     * updates even when nothing matched.
     */
    public void removeFromCart(List<String> aKeys) {
        // An explicit Iterator is needed because removing through the for-each loop would throw
        // ConcurrentModificationException.
        Iterator<Outcome> iterator = mInCart.iterator();
        while (iterator.hasNext()) {
            Outcome next = iterator.next();
            String nid = next.getNid();
            if (aKeys.contains(nid)) {
                mInCartValue.remove(nid);
                iterator.remove();
            }
        }
        saveCart();
        forceUpdate(null, false);
    }

    /**
     * Drops every outcome whose isLiveEnabled is true and keeps the disabled ones, then saves and
     * updates.
     */
    public void removeOnlyEnabled() {
        Iterator<Outcome> iterator = mInCart.iterator();
        while (iterator.hasNext()) {
            Outcome next = iterator.next();
            if (next.isLiveEnabled()) {
                iterator.remove();
            }
        }
        saveCart();
        forceUpdate(null, false);
    }

    public void removeAll() {
        mInCart.clear();
        mInCartValue.clear();
        saveCart();
        forceUpdate(null, false);
    }

    /**
     * Whatever its name, this keeps only the outcomes that are in aItems (compared by equals,
     * whether enabled or not) and removes every other one along with its snapshot.
     */
    public void removeEnabledButLeaveThese(List<Outcome> aItems) {
        Iterator<Outcome> iterator = mInCart.iterator();
        while (iterator.hasNext()) {
            Outcome next = iterator.next();
            if (-1 == aItems.indexOf(next)) {
                mInCartValue.remove(next.getNid());
                iterator.remove();
            }
        }
        saveCart();
        forceUpdate(null, false);
    }

    /**
     * Saves the current cart under a per-login prefix, then empties it and overwrites the default
     * files. Example: login "a.b@c" gives the prefix "a_b_c_". Unlike the other removals, it does
     * not call forceUpdate.
     */
    public void removeAllOnLogout(String aLogin) {
        // Each character other than a Latin letter, digit or hyphen becomes an underscore, so the
        // login is safe to use in a file name.
        String pref = aLogin.replaceAll("[^a-zA-Z0-9-]", "_") + "_";
        LSAppHelper.saveToFile(pref + mFileCartValues, mInCartValue);
        List<String> nids = new ArrayList<String>();
        for (Outcome item : mInCart) {
            nids.add(item.getNid());
        }
        LSAppHelper.saveToFile(pref + mFileCart, nids);
        mInCart.clear();
        mInCartValue.clear();
        saveCart();
    }

    /**
     * Restores a cart saved by removeAllOnLogout. It does nothing when there is no current live
     * line, no saved nid list, or the list is empty.
     */
    public void addAllOnLogin(String aLogin) {
        Line live = LSAppHelper.getCurrentLive();
        if (live != null) {
            String pref = aLogin.replaceAll("[^a-zA-Z0-9-]", "_") + "_";
            List<String> tmpCartKeys = (List<String>) LSAppHelper.loadFromFile(pref + mFileCart);
            if (tmpCartKeys != null && !tmpCartKeys.isEmpty()) {
                try {
                    Map<String, Triplet<String, String, String>> tmpCartVals = (Map<String, Triplet<String, String, String>>) LSAppHelper.loadFromFile(pref + mFileCartValues);
                    if (tmpCartVals != null) {
                        // Saved snapshots are merged into the existing map; entries already
                        // present with the same nid are replaced.
                        mInCartValue.putAll(tmpCartVals);
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
                // Only nids that still resolve to an Outcome in the current live line are
                // appended; unresolved ones are left out of the cart.
                Iterator<String> iterator = tmpCartKeys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Ttl item = live.getItemByNid(key);
                    if (item != null && item instanceof Outcome) {
                        mInCart.add((Outcome) item);
                        // This removes the key only from the list just loaded from disk, not from
                        // the saved file.
                        iterator.remove();
                    }
                }
                saveCart();
            }
        }
    }

    /**
     * Compares by nid, so it also recognizes a different instance of the same outcome.
     */
    public boolean isAddedToCart(Outcome aItem) {
        if (mInCart.isEmpty()) { return false; }
        for (Outcome item : mInCart) {
            if (aItem.getNid().equals(item.getNid()))
                return true;
        }
        return false;
    }

    /**
     * Asks the server for stake limits for every cart outcome in the account's currency. The call
     * is skipped when the user is not logged in, the cart is empty or there is no bookmaker
     * account, and in that case aCallback is never called.
     */
    public void requestMinMax(final LSSuccessRequestCallback aCallback) {
        if (LSUser.getInstance().isLogged() && !mInCart.isEmpty() && LSUser.getInstance().getBookmakerAccount() != null) {
            try {
                // The anonymous JSONObject subclasses with instance initializers are built right
                // away, so the put calls run here and any JSONException reaches the catch below.
                final JSONObject jsCurrency = new JSONObject() {
                    {
                        put("Alpha3EngName", LSUser.getInstance().getBookmakerAccount().getCurrency());
                    }
                };
                JSONArray betsJS = new JSONArray();
                for (final Outcome outcome : mInCart) {
                    JSONObject jsObject = new JSONObject() {
                        {
                            put("OutcomeID", outcome.getId());
                            put("Currency", jsCurrency);
                        }
                    };
                    betsJS.put(jsObject);
                }

                JSONObject json = new JSONObject() {
                    {
                        put("token", LSUser.getInstance().getAccessToken());
                        put("betsCollection", betsJS);
                    }
                };

                final String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
                // Network errors are swallowed: mMinMax keeps its old contents and aCallback is
                // not called.
                Api.getInstance().requestJsonArray(baseUrl + "/ExternalBet/BetsCheckout.json/GetBetMinMax", json, new BaseArrayCallback() {
                    @Override
                    public void onError(VolleyError error) { }

                    @Override
                    public void onComplete(JSONArray aJSONArray) {
                        mMinMax.clear();
                        for (int i = 0; i < aJSONArray.length(); i++) {
                            BetAmount amount = new BetAmount(aJSONArray.optJSONObject(i));
                            // A maximum of 0 means the outcome cannot be bet, so no limit is
                            // stored and its parent Block is marked as not live-enabled; every
                            // other entry is stored by its outcome id.
                            if (amount.getMaxAmount() != 0) {
                                mMinMax.put(amount.getOutcomeID(), amount);
                            } else {
                                for (Outcome outcome : mInCart) {
                                    if (outcome.getId() == amount.getOutcomeID()) {
                                        Ttl parent = outcome.getParent(Block.class);
                                        if (parent instanceof Block) {
                                            ((Block) parent).setIsLiveEnabled(false);
                                        }
                                    }
                                }
                            }
                        }
                        if (aCallback != null) {
                            aCallback.onComplete();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places one bet built from the cart outcomes whose ids are in aIds. DIM of -1 sets the system
     * dimension to the number of matched outcomes. Needs a bookmaker account and aValue to be a
     * number, and only JSONException is caught.
     */
    public void send(final BetTypes aBetType, final String aValue, final List<Long> aIds, final int DIM, final LSRequestCallback aCallback) {
        try {
            float balance = LSUser.getInstance().getBookmakerAccount().getBalance();
            // The stake is rounded to a whole amount before the balance check. Example: " 99.6 "
            // rounds to 100, so a balance of 99.9 is refused.
            int s = Math.round(Float.valueOf(aValue.trim()));
            if (balance < s) {
                if (aCallback != null) {
                    aCallback.onError(LSApplication.getInstance().getString(R.string.err_balance_small));
                }
                return;
            }

            final JSONObject jsAccount = new JSONObject() {
                {
                    put("Number", LSUser.getInstance().getBookmakerAccount().getAccountNumber());
                }
            };

            //create JSONArray of bet items
            final JSONArray jsOutcomes = new JSONArray();
            // Iterates the cart rather than aIds, so the item order follows the cart and ids not
            // in the cart are dropped.
            for (Outcome outcome : mInCart) {
                if (aIds.contains(outcome.getId())) {
                    final long IDi = outcome.getId();
                    final Long facti = Long.valueOf(outcome.getFacId());
                    JSONObject jsItem = new JSONObject() {
                        {
                            put("OutcomeID", IDi);
                            put("FactorID", facti);
                        }
                    };
                    jsOutcomes.put(jsItem);
                }
            }

            JSONObject jsBet = new JSONObject() {
                {
                    put("BetType", aBetType.getValue());
                    put("SystemDimension", (DIM == -1 ? jsOutcomes.length() : DIM));
                    put("BetAmount", Math.round(Float.valueOf(aValue.trim())));
                    put("Items", jsOutcomes);
                }
            };

            JSONObject json = new JSONObject() {
                {
                    put("token", LSUser.getInstance().getAccessToken());
                    put("account", jsAccount);
                    put("bet", jsBet);
                }
            };

            // An identical request body sent again within LS_MIN_TIME returns without calling
            // aCallback; any other request resets the timestamp and the stored body.
            if (System.currentTimeMillis() - mLastSendTime <= LS_MIN_TIME && json.toString().equals(mLastRequest)) {
                return;
            } else {
                mLastSendTime = System.currentTimeMillis();
                mLastRequest = json.toString();
            }

            final String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJson(baseUrl + "/ExternalBet/BetsCheckout.json/ProcessBet",
                    json, new BaseCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            // A missing networkResponse or header throws inside the try, which
                            // ends up as err_unknown through the catch below.
                            if (!(error instanceof NoConnectionError)) {
                                try {
                                    String msg = URLDecoder.decode(error.networkResponse.headers.get("StatusDescription"), "UTF-8");
                                    if (!TextUtils.isEmpty(msg) && (msg.startsWith(ERR_VAL_BIG) || msg.startsWith(ERR_VAL_LOW))) {
                                        // For limit errors the limits are fetched again first, so
                                        // the message shows current values; if that refresh does
                                        // not complete, aCallback is never called.
                                        requestMinMax(new LSSuccessRequestCallback() {
                                            @Override
                                            public void onComplete() {
                                                String currency = "";
                                                float min = 0;
                                                float max = 0;
                                                // A single bet uses the limits of its first id, and
                                                // if none are stored, min and max stay 0. Other bet
                                                // types use the system minimum for DIM and the
                                                // smallest cart maximum.
                                                if (aBetType == BetTypes.Odinar) {
                                                    BetAmount minMax = getMinMax(aIds.get(0));
                                                    if (minMax != null) {
                                                        min = minMax.getMinAmount();
                                                        max = minMax.getMaxAmount();
                                                        // The ruble resource is used only for the currency
                                                        // code RUR; any other code leaves the currency text
                                                        // empty.
                                                        if (minMax.getCurrency().equals("RUR"))
                                                            currency = LSApplication.getInstance().getString(R.string.ruble);
                                                    }
                                                } else {
                                                    min = getSystemMinAmountForDimension(DIM);
                                                    Pair<BetAmount, BetAmount> minMax = getMinMax();
                                                    if (minMax != null) {
                                                        max = minMax.getSecond().getMaxAmount();
                                                        if (minMax.getSecond().getCurrency().equals("RUR"))
                                                            currency = LSApplication.getInstance().getString(R.string.ruble);
                                                    }
                                                }
                                                String string = LSApplication.getInstance().getString(aBetType == BetTypes.System ? R.string.bet_cart_system_available_interval : R.string.bet_cart_available_interval, msg, min, max, currency);
                                                if (aCallback != null) {
                                                    aCallback.onError(string);
                                                }
                                            }
                                        });
                                    } else {
                                        if (aCallback != null) {
                                            aCallback.onError(msg);
                                        }
                                    }
                                } catch (Exception ignore) {
                                    ignore.printStackTrace();
                                    if (aCallback != null) {
                                        aCallback.onError(LSApplication.getInstance().getString(R.string.err_unknown));
                                    }
                                }
                            } else if (aCallback != null) {
                                aCallback.onError(LSApplication.getInstance().getString(R.string.err_no_internet_cart));
                            }
                        }

                        @Override
                        public void onComplete(JSONObject aJSONObject) {
                            // The Barcode from the response, or an empty string, is passed to
                            // AppsFlyerStatistic before the caller is told the bet succeeded.
                            AppsFlyerStatistic.trackBet(aBetType.getFlyerName(), aJSONObject.optString("Barcode", ""));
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
     * Sends a single order tied to a lottery ticket number, holding one bet with all of aOutcomes
     * as items. With no bookmaker account nothing is sent and aCallback is never called.
     */
    public void sendLottery(final BetTypes aBetType, final LotteryTicket aTicket, final List<Outcome> aOutcomes, final int DIM, final LSOrderBatchCallback aCallback) {
        LSAccount account = LSUser.getInstance().getBookmakerAccount();
        if (account != null) {
            try {
                final JSONArray jsBets = new JSONArray() {
                    {
                        put(new JSONObject() {
                            {
                                // DIM of -1 means the dimension equals the number of outcomes,
                                // which makes it an all-in-one bet.
                                put("SystemDimension", (DIM == -1 ? aOutcomes.size() : DIM));
                                put("Items", new JSONArray() {
                                                {
                                                    for (final Outcome outcome : aOutcomes) {
                                                        JSONObject jsItem = new JSONObject() {
                                                            {
                                                                put("Outcome", new JSONObject() {
                                                                    {
                                                                        put("ID", outcome.getId());
                                                                        put("FactorID", Long.valueOf(outcome.getFacId()));
                                                                    }
                                                                });
                                                            }
                                                        };
                                                        put(jsItem);
                                                    }
                                                }
                                            }
                               );
                            }
                        });
                    }
                };

                final JSONObject jsBookmaker = new JSONObject() {
                    {
                        put("Ticket", new JSONObject() {
                                {
                                    put("Number", aTicket.getNumber());
                                }
                            }
                       );

                        put("Order", new JSONObject() {
                                {
                                    put("Bets", jsBets);
                                }
                            }
                       );
                    }
                };

                JSONObject json = new JSONObject() {
                    {
                        put("request", jsBookmaker);
                    }
                };

                final String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
                Api.getInstance().requestJsonOAuth(baseUrl + "/ExternalBet/BetsCheckout.json/ProcessOrder",
                        json, LSUser.getInstance().getAccessToken(), new BaseCallback() {
                            @Override
                            public void onError(VolleyError error) {
                                String err = LSApplication.getInstance().getString(R.string.err_unknown);
                                if (!(error instanceof NoConnectionError)) {
                                    // A missing networkResponse maps to 0, which matches no case
                                    // and keeps the generic err_unknown text. Only 403, 409 and
                                    // 500 get specific messages.
                                    switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                                        case 403:
                                            err = LSApplication.getInstance().getString(R.string.err_forbidden);
                                            break;
                                        case 409:
                                            err = LSApplication.getInstance().getString(R.string.err_conflict);
                                            break;
                                        case 500:
                                            if (error.networkResponse.headers.containsKey("StatusDescription")) {
                                                try {
                                                    err = URLDecoder.decode(error.networkResponse.headers.get("StatusDescription"), "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                err = LSApplication.getInstance().getString(R.string.err_internal);
                                            }
                                            break;
                                    }
                                } else {
                                    err = LSApplication.getInstance().getString(R.string.err_no_internet_cart);
                                }

                                if (aCallback != null) { aCallback.onError(err); }
                            }

                            @Override
                            public void onComplete(JSONObject aJSONObject) {
                                if (aCallback != null) {
                                    List<Pair<Long, String>> list = new ArrayList<>();
                                    try {
                                        // Each bet in the response with a non-zero ErrorCode adds
                                        // an (outcome id, message) pair, using the first item's
                                        // outcome ID. A parsing error stops the loop and keeps the
                                        // pairs collected so far.
                                        JSONArray jsBets = aJSONObject.getJSONObject("Order").getJSONArray("Bets");
                                        for (int i = 0; i < jsBets.length(); i++) {
                                            JSONObject item = jsBets.getJSONObject(i);
                                            JSONObject jsResult = item.getJSONObject("ProcessingResult");
                                            int code = jsResult.getInt("ErrorCode");
                                            if (code != 0) {
                                                String err = jsResult.getString("ErrorMessage");
                                                long id = Long.parseLong(item.getJSONArray("Items").getJSONObject(0).getJSONObject("Outcome").getString("ID"));
                                                list.add(Pair.create(id, err));
                                            } else {
                                                AppsFlyerStatistic.trackBet(BetTypes.Odinar.getFlyerName(), jsResult.optString("BetID", ""));
                                            }
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }

                                    // When no bet failed, the lottery list is refreshed first, and
                                    // aCallback receives the empty list whether that refresh
                                    // succeeds or fails.
                                    if (list.isEmpty()) {
                                        LSAppHelper.requestLottery(new LSLotteryCallback() {
                                            @Override
                                            public void onSuccess(List<Lottery> aCurrencies) { aCallback.onComplete(list); }

                                            @Override
                                            public void onError(String aError) { aCallback.onComplete(list); }
                                        });
                                    } else {
                                        aCallback.onComplete(list);
                                    }
                                }
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places one single bet per outcome, each staked at the rounded aValue, in one ProcessOrder
     * request. With no bookmaker account it returns without calling aCallback.
     */
    public void sendBatchOdinar(String aValue, final List<Outcome> aOutcomes, final LSOrderBatchCallback aCallback) {
        LSAccount account = LSUser.getInstance().getBookmakerAccount();
        if (account == null) {
            return;
        }
        float balance = account.getBalance();
        final int s = Math.round(Float.valueOf(aValue.trim()));
        // The balance must cover the stake times the number of outcomes. Example: 3 outcomes at
        // "100" need at least 300.
        if (balance < aOutcomes.size() * s) {
            if (aCallback != null) {
                aCallback.onError(LSApplication.getInstance().getString(R.string.err_balance_small, s));
            }
            return;
        }

        try {

            JSONArray jsBets = new JSONArray();
            for (final Outcome outcome : aOutcomes) {
                jsBets.put(new JSONObject() {
                    {
                        put("BetAmount", new JSONObject() {
                            {
                                put("Amount", s);
                            }
                        }
                        );

                        // Each bet holds exactly one outcome, so the dimension is fixed at 1.
                        put("SystemDimension", 1);

                        put("Items", new JSONArray() {
                            {
                                put(new JSONObject() {
                                    {
                                        put("Outcome", new JSONObject() {
                                            {
                                                put("ID", outcome.getId());
                                                put("FactorID", Long.valueOf(outcome.getFacId()));
                                            }
                                        }
                                       );
                                    }
                                });
                            }
                        }
                       );
                    }
                });
            }

            final JSONObject jsBookmaker = new JSONObject() {
                {
                    put("Account", new JSONObject() {
                        {
                            put("Number", account.getAccountNumber());
                        }
                    }
                   );

                    put("Order", new JSONObject() {
                        {
                            put("Bets", jsBets);
                        }
                    }
                   );
                }
            };

            JSONObject json = new JSONObject() {
                {
                    put("request", jsBookmaker);
                }
            };

            final String baseUrl = LSApplication.getInstance().getConfiguration().getPaymentApi();
            Api.getInstance().requestJsonOAuth(baseUrl + "/ExternalBet/BetsCheckout.json/ProcessOrder",
                    json, LSUser.getInstance().getAccessToken(), new BaseCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            String err = LSApplication.getInstance().getString(R.string.err_unknown);
                            if (!(error instanceof NoConnectionError)) {
                                // Same status mapping as sendLottery: a missing response gives 0
                                // and stays err_unknown.
                                switch (error.networkResponse != null ? error.networkResponse.statusCode : 0) {
                                    case 403:
                                        err = LSApplication.getInstance().getString(R.string.err_forbidden);
                                        break;
                                    case 409:
                                        err = LSApplication.getInstance().getString(R.string.err_conflict);
                                        break;
                                    case 500:
                                        if (error.networkResponse.headers.containsKey("StatusDescription")) {
                                            try {
                                                err = URLDecoder.decode(error.networkResponse.headers.get("StatusDescription"), "UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            err = LSApplication.getInstance().getString(R.string.err_internal);
                                        }
                                        break;
                                }
                            } else {
                                err = LSApplication.getInstance().getString(R.string.err_no_internet_cart);
                            }

                            if (aCallback != null) {
                                aCallback.onError(err);
                            }
                        }

                        @Override
                        public void onComplete(JSONObject aJSONObject) {
                            if (aCallback != null) {
                                List<Pair<Long, String>> list = new ArrayList<>();
                                try {
                                    // Failed bets are collected as (outcome id, message) pairs,
                                    // and each successful bet's BetID is passed to
                                    // AppsFlyerStatistic. Unlike sendLottery, the list goes
                                    // straight to aCallback.
                                    JSONArray jsBets = aJSONObject.getJSONObject("Order").getJSONArray("Bets");
                                    for (int i = 0; i < jsBets.length(); i++) {
                                        JSONObject item = jsBets.getJSONObject(i);
                                        JSONObject jsResult = item.getJSONObject("ProcessingResult");
                                        int code = jsResult.getInt("ErrorCode");
                                        if (code != 0) {
                                            String err = jsResult.getString("ErrorMessage");
                                            long id = Long.parseLong(item.getJSONArray("Items").getJSONObject(0).getJSONObject("Outcome").getString("ID"));
                                            list.add(Pair.create(id, err));
                                        } else {
                                            AppsFlyerStatistic.trackBet(BetTypes.Odinar.getFlyerName(), jsResult.optString("BetID", ""));
                                        }
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                                aCallback.onComplete(list);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLastOdinarValue() {
        return mLastOdinarValue;
    }

    public void setLastOdinarValue(String aLastOdinarValue) {
        mLastOdinarValue = aLastOdinarValue;
    }

    /**
     * Total stake when the same amount is placed on every cart item, disabled ones included.
     */
    public float getOrdinaryTotalBetForMoney(float aMoney) {
        return mInCart.size() * aMoney;
    }

    /**
     * Sums the odds of every cart item, multiplies by the stake, then caps the result with
     * getLimitWin. Example: odds 1.5 and 2.0 at 100 give 350, a net of 250, which is under the
     * cap.
     */
    public float getOrdinaryTotalWinForMoney(float aMoney) {
        float value = 0;
        for (Outcome item : mInCart) {
            // Float.valueOf throws NumberFormatException when an outcome value is not numeric.
            value += Float.valueOf(item.getValue());
        }
        return getLimitWin(value * aMoney, aMoney);
    }

    /**
     * Product of the odds of the enabled outcomes only; an empty enabled set gives 1.
     */
    public double getExpressBonusCoeff() {
        List<Outcome> availableOutcome = getOnlyEnabledCart();
        double result = 1;
        for (Outcome item : availableOutcome) {
            double value = Double.valueOf(item.getValue());
            result = result * value;
        }
        return result;
    }

    /**
     * Number of combinations of size aDim over the enabled outcomes, as computed by
     * LSSystemBetEnumerator.
     */
    public long getSystemVariantForDimenstion(int aDim) {
        List<Outcome> availableOutcome = getOnlyEnabledCart();
        return LSSystemBetEnumerator.countOfCombinationN(availableOutcome.size(), aDim);
    }

    /**
     * Average payout per unit across all combinations, scaled by the stake: the summed combination
     * odds times aMoney divided by the variant count. It returns 0 when aDim is 1 or less, or when
     * aMoney is not positive.
     */
    public float getSystemPossibleWinForDimension(int aDim, float aMoney) {
        float result = 0;
        if (aDim > 1 && !(aMoney <= 0)) {
            LSSystemBetEnumerator enumerator = new LSSystemBetEnumerator(getOnlyEnabledCart(), aDim);
            enumerator.enumerate();
            result = enumerator.getSystemCoeffSum() * aMoney / getSystemVariantForDimenstion(aDim);
        }
        return result;
    }

    /**
     * Smallest total system stake. Each variant gets at least 5, unless the cart's largest minimum
     * spread across the variants is higher. Example: 6 variants with a minimum of 20 give 30 > 20,
     * so 5 × 6 = 30; 3 variants with a minimum of 50 give 15 ≤ 50, so 50 / 3 × 3 = 50. Returns -1
     * when aDim is not positive or no limits are loaded.
     */
    public float getSystemMinAmountForDimension(int aDim) {
        float result = -1;
        if (aDim > 0) {
            long countOfVariant = getSystemVariantForDimenstion(aDim);
            Pair<BetAmount, BetAmount> cartMinMax = getMinMax();
            if (cartMinMax != null) {
                float systemVariantMinAmount;
                float cartMinAmout = cartMinMax.getFirst().getMinAmount();
                if (5 * countOfVariant > cartMinAmout) {
                    systemVariantMinAmount = 5;
                } else {
                    systemVariantMinAmount = cartMinAmout / countOfVariant;
                }
                result = systemVariantMinAmount * countOfVariant;
            }
        }
        return result;
    }

    /**
     * Minimum stake per variant. When no limits are loaded it divides the -1 sentinel by the
     * variant count and returns a small negative number rather than -1.
     */
    public float getSystemVariantMinAmountForDimension(int aDim) {
        float result;

        if (aDim > 0) {
            long countOfVariant = getSystemVariantForDimenstion(aDim);
            result = getSystemMinAmountForDimension(aDim) / countOfVariant;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Smallest cart maximum, rounded up, divided by the variant count. Example: a maximum of
     * 1000.5 over 4 variants gives 1001 / 4 = 250.25. Returns -1 when aDim is not positive or no
     * limits are loaded.
     */
    public float getSystemVariantMaxAmountForDimension(int aDim) {
        float result;

        Pair<BetAmount, BetAmount> cartMinMax = getMinMax();

        if (aDim > 0 && cartMinMax != null) {
            long countOfVariant = getSystemVariantForDimenstion(aDim);
            result = (float) (Math.ceil(cartMinMax.getSecond().getMaxAmount()) / (float) countOfVariant);
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Caps net winnings, not the payout. Example: payout 6,000,000 on a stake of 100 gives a net
     * of 5,999,900 > 5,000,000, so it returns 5,000,100; anything at or under the cap is returned
     * unchanged.
     */
    public static Float getLimitWin(float aMult, float aValue) {
        float tmp = aMult - aValue;
        return tmp > LS_MAX_WIN ? LS_MAX_WIN + aValue : aMult;
    }

    /**
     * Builds one message from three parts: outcomes no longer enabled, enabled outcomes whose
     * value differs from the snapshot, and those whose adValue differs. If any part is non-empty,
     * it shows a yes/no dialog and returns false; otherwise it returns true without showing
     * anything.
     */
    public boolean alertIfSomethingWasChanged(Context aContext, DialogInterface.OnClickListener aOnOkListener) {
        String result = "";
        String removed = "";
        List<Outcome> tmp = new ArrayList<>();
        tmp.addAll(mInCart);
        // removeAll compares by equals, leaving only the disabled outcomes in tmp.
        tmp.removeAll(getOnlyEnabledCart());
        if (tmp.size() > 0) {
            for (Outcome outcome : tmp) {
                String res = getOutcomeTitle(outcome);
                if (!TextUtils.isEmpty(removed)) { removed = removed.concat(";\n"); }
                removed = removed.concat(res);
            }

            if (1 == tmp.size()) {
                removed = aContext.getString(R.string.basket_express_disabled_1, removed);
            } else {
                removed = aContext.getString(R.string.basket_express_disabled_many, removed);
            }
        }
        String valueChanged = "";
        String baseChanged = "";
        int countValue = 0;
        int countBase = 0;
        List<Outcome> availableOutcome = getOnlyEnabledCart();
        for (Outcome item : availableOutcome) {
            // The stored Triplet is read as a Pair: first is the value when added, second the
            // adValue. Outcomes with no snapshot are never reported as changed.
            Pair<String, String> vals = mInCartValue.get(item.getNid());
            if (vals != null) {
                String res = getOutcomeTitle(item);
                if (!item.getValue().equals(vals.getFirst())) {
                    countValue++;
                    if (!TextUtils.isEmpty(valueChanged)) { valueChanged = valueChanged.concat(";\n"); }
                    valueChanged = valueChanged.concat(res);
                }
                if (!item.getAdValue().equals(vals.getSecond())) {
                    countBase++;
                    if (!TextUtils.isEmpty(baseChanged)) { baseChanged = baseChanged.concat(";\n"); }
                    baseChanged = baseChanged.concat(res);
                }
            }
        }

        // The singular or plural string resource is picked from the count; with a count of 0 the
        // part stays empty.
        if (1 == countValue) {
            valueChanged = aContext.getString(R.string.basket_express_value_1_changed, valueChanged);
        } else if (1 < countValue) {
            valueChanged = aContext.getString(R.string.basket_express_value_many_changed, valueChanged);
        }
        if (1 == countBase) {
            baseChanged = aContext.getString(R.string.basket_express_base_1_changed, baseChanged);
        } else if (1 < countBase) {
            baseChanged = aContext.getString(R.string.basket_express_base_many_changed, baseChanged);
        }

        // The three parts are joined with no separator, so each resource string supplies its own
        // spacing.
        result = String.format("%s%s%s", removed, valueChanged, baseChanged);

        if (!TextUtils.isEmpty(result)) {
            LSDialogHelper.showAlertCenterText(aContext, null, result,
                    new String[]{aContext.getString(R.string.yes), aContext.getString(R.string.no)}, aOnOkListener, null);
            return false;
        }
        return true;
    }

    /**
     * Label for the alert, in the form "Event. Block (value)", with missing parents skipped; null
     * gives an empty string.
     */
    private static String getOutcomeTitle(Outcome aOutcome) {
        String result = "";
        if (aOutcome != null) {
            if (aOutcome.getParent(Event.class) != null) {
                result = result.concat(aOutcome.getParent(Event.class).getTitle() + ". ");
            }
            if (aOutcome.getParent(Block.class) != null) {
                result = result.concat(aOutcome.getParent(Block.class).getTitle() + " ");
            }
            result = result.concat("(" + aOutcome.getValue() + ")");
        }
        return result;
    }
}

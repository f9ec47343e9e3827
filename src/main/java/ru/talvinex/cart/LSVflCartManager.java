/*
 * Restores and prunes the cart the same way as the main cart manager, but against the VFL line
 * only and with its own pair of files. The first load always requests the VFL line filtered to all
 * saved nids and matches them in the callback, reporting and dropping any that are missing. Later
 * loads call forceUpdate, which also drops outcomes whose event has passed its final bet time.
 */
package ru.talvinex.cart;

import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.helper.LSDialogHelper;

public final class LSVflCartManager extends LSCartManagerBase {

    private final static String FILE_CART = "ls_vfl_cart";
    private final static String FILE_CART_VALUES = "ls_vfl_cart_values";

    private LSVflCartManager() {
        super(FILE_CART, FILE_CART_VALUES);
    }

    /**
     * Holder idiom: the instance is built once, on the first getInstance call.
     */
    private static class LazyHolder {
        private static final LSVflCartManager INSTANCE = new LSVflCartManager();
    }

    public static LSCartManagerBase getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public String getFilter(){
        // Uses the same format as the main cart filter, e.g. nids 7 and 9 give
        // "&filter=7&filter=9", but is empty when there is no VFL line.
        Line line = LSAppHelper.getVflLine();

        String filter = "";
        if (!mInCart.isEmpty() && line != null) {
            for (Outcome outcome : mInCart)
                filter += "&filter=" + outcome.getNid();
        }

        return filter;
    }

    /** загрузка корзины из файла */
    @Override
    public void loadCartAndNotifyAboutRemovals(final Context context) {
        // The flag is set before the request so a second call in the meantime runs forceUpdate;
        // onError clears it to allow a fresh read.
        if (!mIsLoaded) {
            mIsLoaded = true;

            final List<String> nids = (List<String>) LSAppHelper.loadFromFile(FILE_CART);
            if (nids != null) {
                mInCartValue.clear();
                try {
                    mInCartValue.putAll((Map) LSAppHelper.loadFromFile(FILE_CART_VALUES));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // There is no live pass here, so the request is made even for an empty nid list,
                // with an empty filter.
                LSAppHelper.resetVflLineFilter();
                StringBuilder filter = new StringBuilder();
                for (String nid : nids) {
                    filter.append("&filter=").append(nid);
                }
                LSAppHelper.setVflLineFilter(filter.toString());
                LSAppHelper.requestVflLine(new LineCallback() {
                    @Override
                    public void onComplete(Line line) {
                        // The filter is cleared before matching so later VFL requests are not
                        // limited to the cart nids.
                        LSAppHelper.resetVflLineFilter();
                        if (LSAppHelper.getVflLine() != null) {
                            Iterator<String> iterator = nids.iterator();
                            while (iterator.hasNext()) {
                                Ttl item = LSAppHelper.getVflLine().getItemByNid(iterator.next());
                                if (item != null && item instanceof Outcome) {
                                    if (!mInCart.contains(item)) {
                                        mInCart.add((Outcome) item);
                                    }
                                    iterator.remove();
                                }
                            }

                            // Nids left over were not in the VFL line; their stored titles are
                            // joined with "; " and their values dropped.
                            if (!nids.isEmpty()) {
                                final StringBuilder sbTitle = new StringBuilder();
                                for (String nid : nids) {
                                    if (sbTitle.length() > 0) {
                                        sbTitle.append("; ");
                                    }
                                    if (mInCartValue.containsKey(nid)) {
                                        sbTitle.append(mInCartValue.get(nid).getThird());
                                        mInCartValue.remove(nid);
                                    }
                                }
                                // Unlike the main cart, the dialog is shown directly from the
                                // callback, without runOnUiThread.
                                LSDialogHelper.showAlertCenterText(context,
                                        context.getResources().getString(R.string.bet_cart_removed,
                                                sbTitle));
                                requestMinMax(null);
                                saveCart();
                            }
                        }
                        // Broadcast on each successful response, even when the VFL line is null.
                        LSApplication.getInstance().sendBroadcast(
                                new Intent("ru.talvinex.mainactivity.menu.update").putExtra(
                                        "has_line_outcomes", true));
                    }

                    @Override
                    public void onError(String error) {
                        LSAppHelper.resetVflLineFilter();
                        mIsLoaded = false;
                    }
                });
                // Sent as soon as the request is issued, before its callback.
                LSApplication.getInstance().sendBroadcast(
                        new Intent("ru.talvinex.mainactivity.menu.update"));
            }
        } else {
            forceUpdate(context, true);
        }
    }

    @Override
    public void forceUpdate(Context context, Boolean showMessage) {
        // An outcome stays only if the VFL line still has its nid and passes the time test below;
        // anything else is removed with its stored value and its title added to the message.
        final StringBuilder sbTitle = new StringBuilder();
        Ttl betOutcome;
        Iterator<Outcome> iterator = mInCart.iterator();
        while (iterator.hasNext()) {
            Outcome outcome = iterator.next();
            if (outcome != null) {
                betOutcome = null;
                if (LSAppHelper.getVflLine() != null)
                    betOutcome = LSAppHelper.getVflLine().getItemByNid(outcome.getNid());
                // An outcome is kept when the item has no Event parent or the event's final bet
                // time is now or later; e.g. a time one minute ago fails this test, so the outcome
                // falls through and is removed.
                if (betOutcome != null
                        && (((Event)betOutcome.getParent(Event.class)) == null
                        || ((Event)betOutcome.getParent(
                                Event.class)).getFinBetDate().getTime() >= System.currentTimeMillis()))
                    continue;
                if (sbTitle.length() > 0) {
                    sbTitle.append("; ");
                }
                if (mInCartValue.containsKey(outcome.getNid())) {
                    sbTitle.append(mInCartValue.get(outcome.getNid()).getThird());
                    mInCartValue.remove(outcome.getNid());
                }
                iterator.remove();
            }
        }
        // Saving and refreshing limits happen only when a title was collected and showMessage is
        // true.
        if (sbTitle.length() > 0 && showMessage) {
            LSDialogHelper.showAlertCenterText(context, context.getResources().getString(
                    R.string.bet_cart_removed, sbTitle));
            requestMinMax(null);
            saveCart();
        }
    }
}

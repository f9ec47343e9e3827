/*
 * Keeps the main cart in step with live and line data by turning saved outcome nids back into
 * Outcome objects and dropping those that can no longer be found. The first call of
 * loadCartAndNotifyAboutRemovals reads the nid list and the nid-to-value map, matches nids against
 * live, then requests the line filtered to the rest and finishes the matching in the callback.
 * Later calls go to forceUpdate. Both paths share the inherited cart list, value map and loaded
 * flag, and after a removal they refresh limits, save and show the removed titles.
 */
package ru.talvinex.cart;

import android.app.Activity;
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
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.helper.LSDialogHelper;

public final class LSCartManager extends LSCartManagerBase {

    /**
     * The first file holds the saved list of nids, the second the map from nid to a stored value
     * whose third part is the title used in removal messages.
     */
    private final static String FILE_CART = "ls_cart";
    private final static String FILE_CART_VALUES = "ls_cart_values";

    private LSCartManager() {
        super(FILE_CART, FILE_CART_VALUES);
    }

    private static class LazyHolder {
        private static final LSCartManager INSTANCE = new LSCartManager();
    }

    public static LSCartManagerBase getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public String getFilter(){
        // Builds one "&filter=<nid>" pair per cart outcome, e.g. nids 12 and 40 give
        // "&filter=12&filter=40"; an empty cart or no current line gives the empty string.
        Line line = LSAppHelper.getCurrentLine();

        String filter, ids = "";
        if (mInCart.isEmpty() || line == null)
            filter = ids;
        else {
            for (Outcome outcome : mInCart)
                ids += "&filter=" + outcome.getNid();
            filter = ids;
        }

        return filter;
    }

    /** загрузка корзины из файла */
    @Override
    public void loadCartAndNotifyAboutRemovals(final Context context) {
        // The flag is set before the asynchronous request, so a call made meanwhile goes to
        // forceUpdate; onError clears it so the next call reads the files again.
        if (!mIsLoaded) {
            mIsLoaded = true;

            final List<String> nids = (List<String>) LSAppHelper.loadFromFile(FILE_CART);
            if (nids != null) {
                mInCartValue.clear();
                // If the values file yields null, putAll throws NullPointerException, which is
                // caught so the map stays empty.
                try {
                    mInCartValue.putAll((Map) LSAppHelper.loadFromFile(FILE_CART_VALUES));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Nids found in live are moved into the cart, once: an outcome added before this
                // first reading is already there. Whatever stays in nids is looked up in the line next.
                Iterator<String> iterator = nids.iterator();
                // Live is read on each pass, so the loop stops if it becomes null; only Outcome
                // items count as found.
                while (LSAppHelper.getCurrentLive() != null && iterator.hasNext()) {
                    Ttl item = LSAppHelper.getCurrentLive().getItemByNid(iterator.next());
                    if (item != null && item instanceof Outcome) {
                        if (!mInCart.contains(item)) {
                            mInCart.add((Outcome) item);
                        }
                        iterator.remove();
                    }
                }
                if (!nids.isEmpty()) {
                    LSAppHelper.resetLineFilter();
                    StringBuilder filter = new StringBuilder();
                    for (String nid : nids) {
                        filter.append("&filter=").append(nid);
                    }
                    LSAppHelper.setLineFilter(filter.toString());
                    LSAppHelper.requestLine(new LineCallback() {
                        @Override
                        public void onComplete(Line line) {
                            // The filter is reset first so later line requests are not limited to
                            // these nids.
                            LSAppHelper.resetLineFilter();
                            if (LSAppHelper.getCurrentLine() != null) {
                                Iterator<String> iterator = nids.iterator();
                                while (iterator.hasNext()) {
                                    Ttl item = LSAppHelper.getCurrentLine().getItemByNid(
                                            iterator.next());
                                    if (item != null && item instanceof Outcome) {
                                        if (!mInCart.contains(item)) {
                                            mInCart.add((Outcome) item);
                                        }
                                        iterator.remove();
                                    }
                                }

                                // Nids found in neither live nor line are reported by the title
                                // from their stored value, joined with "; ", and that value is
                                // dropped.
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
                                    // runOnUiThread puts the dialog on the UI thread whatever
                                    // thread runs this callback; a non-Activity context gets no
                                    // dialog, yet removal and saving still happen.
                                    if (context instanceof Activity) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LSDialogHelper.showAlertCenterText(context,
                                                        context.getResources().getString(
                                                                R.string.bet_cart_removed,
                                                                sbTitle));
                                            }
                                        });
                                    }
                                    requestMinMax(null);
                                    saveCart();
                                }
                            }
                            LSApplication.getInstance().sendBroadcast(
                                    new Intent("ru.talvinex.mainactivity.menu.update").putExtra(
                                            "has_line_outcomes", true));
                        }

                        @Override
                        public void onError(String error) {
                            LSAppHelper.resetLineFilter();
                            mIsLoaded = false;
                        }
                    });
                }
                // Sent before the line callback runs, so the menu reflects the live matches; when
                // live matched every nid no request is made and this is the only broadcast.
                LSApplication.getInstance().sendBroadcast(
                        new Intent("ru.talvinex.mainactivity.menu.update"));
            }
        } else {
            forceUpdate(context, true);
        }
    }

    @Override
    public void forceUpdate(Context context, Boolean showMessage) {
        // Each non-null outcome is looked up by nid in live, then in line; one found in neither
        // leaves the cart with its stored value, and its title joins the message.
        final StringBuilder sbTitle = new StringBuilder();
        Ttl betOutcome;
        Iterator<Outcome> iterator = mInCart.iterator();
        while (iterator.hasNext()) {
            Outcome outcome = iterator.next();
            if (outcome != null) {
                betOutcome = null;
                if (LSAppHelper.getCurrentLive() != null)
                    betOutcome = LSAppHelper.getCurrentLive().getItemByNid(outcome.getNid());
                if (betOutcome == null && LSAppHelper.getCurrentLine() != null)
                    betOutcome = LSAppHelper.getCurrentLine().getItemByNid(outcome.getNid());
                if (betOutcome == null) {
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
        }
        // Limits are refreshed and the cart saved only when a title was collected and showMessage
        // is true; otherwise removals stay in memory only.
        if (sbTitle.length() > 0 && showMessage) {
            LSDialogHelper.showAlertCenterText(context, context.getResources().getString(
                    R.string.bet_cart_removed, sbTitle));
            requestMinMax(null);
            saveCart();
        }
    }
}

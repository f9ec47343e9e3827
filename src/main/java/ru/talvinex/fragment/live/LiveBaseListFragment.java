/*
 * Shared base for the live lists. It keeps the list in step with the live line service, builds the
 * basket, favourites and search menu, and shows search results in place of the normal rows.
 * Between onResume and onPause it listens through the activity for the service's update
 * broadcasts, and each one makes the subclass rebuild its rows through updateLiveList on the UI
 * thread. Searches report back through the TabletSearchImpl listener: results replace the list
 * adapter, and an empty search drops the adapter so that updateLiveList builds a fresh one.
 */
package ru.talvinex.fragment.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.SearchAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.fragment.FavoriteFragment;
import ru.talvinex.fragment.SearchFragment;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.common.TabletSearchImpl;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.utils.MenuTintUtils;

/**
 * Subclasses supply updateLiveList, which this class calls on resume, after each line broadcast
 * and after an empty search.
 */
public abstract class LiveBaseListFragment extends ListFragment implements TabletSearchImpl.OnLSTabletSearchHelperListener {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            // The updated case falls through, so a successful update queues two runnables. The
            // first refreshes the menu, the list and both carts, and the second runs
            // updateLiveList again if an adapter is set. A failed update queues only the second.
            switch (intent.getAction()) {
                case "ru.talvinex.lsliveservice.line.updated":
                    // isAdded() is checked before getActivity() and again inside the runnable,
                    // because the fragment can be detached between posting and running.
                    if (isAdded()) {
                        final Activity activity = getActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    activity.invalidateOptionsMenu();
                                    updateLiveList();
                                    // A live update reloads the Vfl cart as well as the Live one.
                                    LSCartManagerHelper.getCart(LSEventType.Live).loadCartAndNotifyAboutRemovals(activity);
                                    LSCartManagerHelper.getCart(LSEventType.Vfl).loadCartAndNotifyAboutRemovals(activity);
                                }
                            }
                        });
                    }
                    // falls through
                case "ru.talvinex.lsliveservice.line.updated.failed":
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && getListAdapter() != null) {
                                    updateLiveList();
                                }
                            }
                        });
                    }
                    break;
                default:
                    // Nothing to do;
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
        intentFilter.addAction("ru.talvinex.lsliveservice.line.updated.failed");
        // Registered on the activity rather than on the local broadcast manager, and removed in
        // onPause.
        getActivity().registerReceiver(mReceiver, intentFilter);
        // Fills the list at once from data already held, without waiting for the next broadcast.
        updateLiveList();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
        if (itemBasket != null) {
            // This runs each time the menu is invalidated, so the enabled state and the count
            // follow the Live cart.
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            final TextView view = ((TextView) itemBasket.getActionView());
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            view.setText(String.format("%d", LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));
            // A custom action view takes the click itself, so the click is routed back to the menu
            // item and reaches onOptionsItemSelected.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View v) {
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops whatever was inflated before. On phones nothing is added back here, so
        // this method gives the menu items only on tablets.
        menu.clear();
        if (LSApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.menu_tablet_live_list, menu);
            final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
            if (itemBasket != null) {
                itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
                final TextView view = ((TextView) itemBasket.getActionView());
                view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
                view.setText(String.format("%d", LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull final View v) {
                        menu.performIdentifierAction(itemBasket.getItemId(), 0);
                    }
                });
            }
            final MenuItem searchItem = menu.findItem(R.id.menu_tablet_live_list_search);
            if (searchItem != null) {
                // Search is offered only once a live line has been loaded.
                searchItem.setEnabled(LSAppHelper.getCurrentLive() != null);
            }
        }
        // Tinting runs on both layouts and covers the icons of whatever items are present.
        MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_live_basket:
                if (LSApplication.getInstance().isTablet()) {
                    // Tablets show the basket as a dialog. Phones replace the main container and
                    // push onto the back stack, so Back returns to this list.
                    TabletBasketTabDialogFragment.showInstance(getActivity(), getFragmentManager());
                } else {
                    // commitAllowingStateLoss lets the transaction run even after the activity has
                    // saved its state, at the risk of it being lost on restore.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainContainer, CouponTabsFragment.newInstance(LSEventType.Live, true), "tag_baskettabsfragment")
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
                return true;
            case R.id.menu_live_favorites:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer, FavoriteFragment.newInstance(), "tag_favoritesfragment")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                return true;
            case R.id.menu_tablet_live_list_search:
                getFragmentManager().beginTransaction()
                        .replace(R.id.mainContainer, SearchFragment.newInstance(LSEventType.Live), "tag_searchfragment")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onEmptySearch() {
        // Dropping the search adapter first makes updateLiveList build a new list adapter instead
        // of updating the search one.
        setListAdapter(null);
        updateLiveList();
    }

    @Override
    public boolean onAfterSearch(@NonNull final List<Ttl> ttls, final boolean cacheUsed) {
        // Returns false only when the fragment is detached and the results are ignored; an empty
        // result clears the list.
        boolean result = false;
        if (isAdded()) {
            result = true;
            if (!ttls.isEmpty()) {
                final SearchAdapter adapter = new SearchAdapter(getActivity(), LSEventType.Live);
                adapter.setItems(ttls);
                setListAdapter(adapter);
            } else {
                setListAdapter(null);
            }
        }
        return result;
    }

    /**
     * Called from onResume, from the update runnables on the UI thread and after an empty search
     * has set the list adapter to null.
     */
    protected abstract void updateLiveList();
}

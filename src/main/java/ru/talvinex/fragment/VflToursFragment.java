/*
 * Shows the tours of the Vfl line as a list and opens the events of a tapped tour. The tours are
 * the sorted children of the first child of LSAppHelper.getVflLine(). They are loaded in
 * onViewCreated and then replaced whenever the line service broadcasts an update. onResume applies
 * the cart's filter, registers the receiver, asks the service for a fresh line and starts a
 * five-second refresh loop, and onPause undoes all of these. Both the receiver and the loop act
 * only while the fragment is visible, and both also reload the cart and rebuild the options menu.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.adapter.BasketBarAdapter;
import ru.talvinex.adapter.VflTourAdapter;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.utils.LSTimeZoneUtils;

public class VflToursFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Back stack entry name used for every events screen opened from this list.
     */
    public static final String BACK_STACK_VFL = "ls_vfl_back_stack";

    /**
     * Formats the time of a tour's first event as hours and minutes for the events screen title;
     * it is static, so one instance serves all fragments.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private VflTourAdapter mAdapter;

    /**
     * Runs mUpdateNotifier; any callbacks still queued on it are removed in onPause.
     */
    private final Handler mHandler = new Handler();

    /**
     * Listens on the local broadcast manager only between onResume and onPause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored while the fragment is not visible; the next onResume requests
            // a new line anyway.
            if (isVisible()) {
                LSCartManagerHelper.forceUpdate(getActivity());
                getActivity().invalidateOptionsMenu();
                if ("ru.talvinex.lsvflservice.line.updated".equals(intent.getAction())) {
                    final List<Type> items = LSAppHelper.getVflLine().getSortedChildren();
                    // Short-circuit order matters here: the first child is read only after
                    // hasChildren() passes, and the list stays empty unless that child has tours
                    // of its own.
                    if (LSAppHelper.getVflLine().hasChildren() && items.get(0).hasChildren()) {
                        if (mAdapter == null) {
                            mAdapter = new VflTourAdapter(getActivity(), items.get(0).getSortedChildren());
                            setListAdapter(mAdapter);
                        } else {
                            mAdapter.setItems(items.get(0).getSortedChildren());
                            mAdapter.notifyDataSetChanged();
                            // A failed or empty update sets the list adapter to null but keeps
                            // mAdapter, so the existing adapter is attached again here.
                            if (getListAdapter() != mAdapter) {
                                setListAdapter(mAdapter);
                            }
                        }
                    } else {
                        setListAdapter(null);
                    }
                } else if ("ru.talvinex.lsvflservice.line.updated.failed".equals(intent.getAction())) {
                    // On a failed update the rows are cleared, while mAdapter is kept for the next
                    // successful update.
                    setListAdapter(null);
                }
            }
        }
    };

    /**
     * Refresh loop: every 5000 ms while visible it redraws the rows, reloads the cart and rebuilds
     * the menu, then posts itself again. If a run finds the fragment not visible, it stops posting
     * until onResume starts it again.
     */
    private final Runnable mUpdateNotifier = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                LSCartManagerHelper.forceUpdate(getActivity());
                getActivity().invalidateOptionsMenu();
                mHandler.postDelayed(mUpdateNotifier, 5000);
            }
        }
    };

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Builds the list from a line that is already loaded, if there is one; otherwise the list
        // has no adapter until the receiver gets an update.
        if (LSAppHelper.getVflLine() != null && LSAppHelper.getVflLine().hasChildren() && LSAppHelper.getVflLine().getSortedChildren().get(0).hasChildren()) {
            mAdapter = new VflTourAdapter(getActivity(), LSAppHelper.getVflLine().getSortedChildren().get(0).getSortedChildren());
            setListAdapter(mAdapter);
            // Done only on this first build, so updates from the receiver do not move the user's
            // scroll position.
            scrollToFirstEnabledPosition();
        }
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first character of the cart filter is dropped before it becomes the line filter; a
        // null or empty filter leaves the line filter as it is.
        final String filterCart = LSCartManagerHelper.getCart(LSEventType.Vfl).getFilter();
        if (!TextUtils.isEmpty(filterCart)) {
            LSAppHelper.setVflLineFilter(filterCart.substring(1));
        }
        final IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsvflservice.line.updated");
        intentFilter.addAction("ru.talvinex.lsvflservice.line.updated.failed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
        // Sent after the receiver is registered, so the reply to this request cannot be missed.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.talvinex.lsvflservice.line.need.update"));
        // The first run of the loop comes five seconds after resume.
        mHandler.postDelayed(mUpdateNotifier, 5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        LSAppHelper.resetVflLineFilter();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(mUpdateNotifier);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_vfl, menu);
        // Basket
        final MenuItem itemBasket = menu.findItem(R.id.menu_vfl_basket);
        if (itemBasket != null) {
            // The basket action view is a Spinner, and its entries come from BasketBarAdapter.
            final Spinner view = (Spinner) itemBasket.getActionView();
            if (view != null) {
                view.setAdapter(new BasketBarAdapter(getActivity()));
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Topic topic = mAdapter.getItem(position);
        // Example: with VFL_TOUR_COUNT at 30 and 12 tours remaining, the row at position 0 is tour
        // 30 - 12 + 0 + 1 = 19, and the last row, at position 11, is tour 30.
        if (topic != null) {
            // Tour number is counted from the end of a 30-tour list
            final String title = LSTimeZoneUtils.format(FORMAT, topic.getSortedChildren().get(0).getFinBetDate()) + " " +
                    getString(R.string.vfl_tour_number_title, LSAppHelper.VFL_TOUR_COUNT - mAdapter.getCount() + position + 1);
            // Both branches open the same events screen for this topic id; only the broadcasting
            // flag passed to it differs.
            if (topic.isBroadcasting()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainContainer, VflEventsFragment.newInstance(title, topic.getNid(), true))
                        .addToBackStack(BACK_STACK_VFL)
                        .commit();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainContainer, VflEventsFragment.newInstance(title, topic.getNid(), false))
                        .addToBackStack(BACK_STACK_VFL)
                        .commit();
            }
        }
    }

    /**
     * Jumps the list to the first enabled row, so with rows 0 to 4 disabled, row 5 goes to the
     * top. If no row is enabled, or row 0 already is, firstEnabledPos stays 0 and the list is not
     * moved.
     */
    private void scrollToFirstEnabledPosition() {
        int firstEnabledPos = 0;
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            if (mAdapter.isEnabled(i)) {
                firstEnabledPos = i;
                break;
            }
        }
        if (firstEnabledPos != 0) {
            getListView().setSelectionFromTop(firstEnabledPos, 0);
        }
    }
}

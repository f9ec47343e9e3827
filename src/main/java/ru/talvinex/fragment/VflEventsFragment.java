/*
 * Lists the events of one virtual-football topic, chosen by the nid in its arguments, and keeps
 * that list up to date from the shared VFL line. onResume sends the topic's event filter plus the
 * cart's filter to the VFL line service. It also registers for the service's local update
 * broadcasts and starts a 5-second polling runnable; onPause undoes all three. Both an update
 * broadcast and each poll tick send MSG_UPDATE_LIST to the handler. The handler refreshes the cart
 * and menu, then rebuilds the adapter while keeping the scroll position. In non-broadcast mode,
 * tapping an event opens EventFragment for it.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.adapter.BasketBarAdapter;
import ru.talvinex.adapter.VflBroadcastAdapter;
import ru.talvinex.adapter.VflEventAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.event.EventFragment;

public class VflEventsFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_ID = "arg_nid";
    private static final String ARG_BROADCAST = "arg_broadcast";

    private static final int MSG_UPDATE_LIST = 0x1001;

    private String mNid;
    /**
     * Fixed from the arguments; it turns off item clicks and the event filter. Which adapter the
     * handler uses depends on the topic's own broadcasting state.
     */
    private boolean mIsBroadcast;
    /**
     * onViewCreated adds the topic's event filters here and onResume sends them with the cart's filter appended.
     */
    private String mFilter = "";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVisible()) {
                return;
            }
            // Work is sent through the handler so the broadcast and the poll share one update
            // path.
            mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
        }
    };

    /**
     * Reloads the topic by mNid from LSAppHelper.getVflLine on each update. If the VFL line has
     * not loaded, it resets the filter, asks the service for the line and hides the list until the
     * next update.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_UPDATE_LIST == msg.what) {
                LSCartManagerHelper.forceUpdate(getActivity());
                getActivity().invalidateOptionsMenu();

                if (LSAppHelper.getVflLine() != null) {
                    Ttl vflTopic = LSAppHelper.getVflLine().getItemByNid(mNid);
                    if (vflTopic instanceof Topic) {
                        Topic topic = (Topic) vflTopic;
                        // Stays at 0/0 when there is no adapter yet, so no scroll is restored on
                        // the first fill.
                        int position = 0;
                        int top = 0;
                        ListView listView = getListView();

                        if (getListAdapter() != null) {
                            position = listView.getFirstVisiblePosition();
                            View v = listView.getChildAt(0);
                            top = (v == null) ? 0 : v.getTop();
                        }

                        // The adapter follows the topic's current state, so a topic that starts
                        // broadcasting switches to the broadcast view.
                        if (topic.isBroadcasting()) {
                            setListAdapter(new VflBroadcastAdapter(getActivity(), topic.getSortedChildren()));
                        } else {
                            setListAdapter(new VflEventAdapter(getActivity(), topic.getSortedChildren()));
                        }

                        if (position != 0 || top != 0) {
                            listView.setSelectionFromTop(position, top);
                        }
                    } else {
                        setListAdapter(null);
                        setListShown(true);
                        setEmptyText(getString(R.string.events_deleted));
                    }
                } else {
                    LSAppHelper.resetVflLineFilter();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.talvinex.lsvflservice.line.need.update"));
                    setListAdapter(null);
                    setListShown(false);
                }
            }
        }
    };

    /**
     * Polls every 5 seconds while visible. When it finds the fragment hidden it returns without
     * posting itself again, which ends the chain until onResume posts it.
     */
    private Runnable mUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isVisible()) {
                return;
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
            mHandler.postDelayed(mUpdaterRunnable, 5000L);
        }
    };

    /**
     * setHasOptionsMenu is needed for the basket spinner in onCreateOptionsMenu.
     */
    public static Fragment newInstance(String aEventTitle, String aEventNid, boolean aIsBroadcast) {
        Fragment fragment = new VflEventsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, aEventTitle);
        args.putString(ARG_ID, aEventNid);
        args.putBoolean(ARG_BROADCAST, aIsBroadcast);

        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null && args != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(args.getString(ARG_TITLE));

            mNid = args.getString(ARG_ID);
            mIsBroadcast = args.getBoolean(ARG_BROADCAST, false);

            if (LSAppHelper.getVflLine() != null) {
                Ttl vflTopic = LSAppHelper.getVflLine().getItemByNid(mNid);
                // If the topic is not in the loaded line, nothing is shown here and the handler
                // fills the list on the first update.
                if (vflTopic != null && vflTopic instanceof Topic) {
                    Topic topic = (Topic) vflTopic;

                    if (mIsBroadcast && topic.hasChildren()) {
                        setListAdapter(new VflBroadcastAdapter(getActivity(), topic.getSortedChildren()));
                    } else if (topic.hasChildren()) {
                        mFilter = "";
                        for (Event event : topic.getChildren()) {
                            // Joins the topic's event nids into the filter, for example nids 11
                            // and 12 give "filter=11&filter=12". In broadcast mode this is skipped
                            // and mFilter stays empty.
                            mFilter += (TextUtils.isEmpty(mFilter) ? "" : "&") + "filter=" + event.getNid();
                        }
                        List<Event> events = topic.getSortedChildren();
                        // The adapter is set only if the first sorted event already has its
                        // markets; otherwise the list waits for the handler's update.
                        if (events.get(0).hasChildren()) {
                            setListAdapter(new VflEventAdapter(getActivity(), events));
                        }
                    }
                }
            }
        }
        // Broadcast rows are not clickable; onItemClick also checks the flag.
        if (!mIsBroadcast) {
            getListView().setOnItemClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart's filter is appended so its events stay loaded while this screen is open.
        String lineFilter = mFilter + LSCartManagerHelper.getCart(LSEventType.Vfl).getFilter();
        // When both parts are empty, no filter or update request is sent.
        if (!TextUtils.isEmpty(lineFilter)) {
            LSAppHelper.setVflLineFilter(lineFilter);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.talvinex.lsvflservice.line.need.update"));
        }
        IntentFilter filter = new IntentFilter("ru.talvinex.lsvflservice.line.updated");
        filter.addAction("ru.talvinex.lsvflservice.line.updated.failed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        // The first poll runs 5 seconds after resuming; until then only broadcasts trigger
        // updates.
        mHandler.postDelayed(mUpdaterRunnable, 5000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdaterRunnable);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        // Clears the filter set in onResume, so the service stops loading this topic's events
        // after leaving.
        LSAppHelper.resetVflLineFilter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_vfl, menu);

        MenuItem itemBasket = menu.findItem(R.id.menu_vfl_basket);
        if (itemBasket != null) {
            // The handler calls invalidateOptionsMenu after each cart update, which recreates this
            // spinner with current cart data.
            Spinner view = (Spinner) itemBasket.getActionView();
            view.setAdapter(new BasketBarAdapter(getActivity()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mIsBroadcast) {
            // In non-broadcast mode the adapter items are Events, so the cast matches the
            // VflEventAdapter the list uses.
            Event event = (Event) getListAdapter().getItem(position);
            // Replaces the main container and adds the transaction to the back stack, so Back
            // returns to this list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.mainContainer, EventFragment.newInstance(event, LSEventType.Vfl, true), EventFragment.FRAGMENT_TAG )
                    .addToBackStack(null)
                    .commit();
        }
    }
}

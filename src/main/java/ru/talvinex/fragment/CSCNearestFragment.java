/*
 * Shows the cached CSC items in a list through a CscNearestAdapter built with the current
 * location, and redraws that list whenever an ACTION_LOCATION_CHANGED broadcast arrives while the
 * fragment is resumed. A tap stores the picked item in LSAppHelper and then leaves the picker: on
 * phones by popping the back stack, on tablets by posting EventBus events.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.adapter.CscNearestAdapter;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.event.TabletDialogHideEvent;
import ru.talvinex.event.UpdateWithdrawalEvent;
import ru.talvinex.utils.Pair;

public class CSCNearestFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Exact action string the receiver filters on; a sender must use this same value or no refresh
     * happens.
     */
    public static final String ACTION_LOCATION_CHANGED = "ru.talvinex.fragment.cscfragment.location.changed";

    private BaseAdapter mAdapter;

    final private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // mAdapter stays null when onViewCreated bailed out early, so a broadcast then does
            // nothing instead of failing.
            if (ACTION_LOCATION_CHANGED.equals(action) && isAdded() && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Pair<Double, Double> location = LSAppHelper.getLocation();
        // With no item cache or no location, no adapter is set and mAdapter stays null;
        // setListShown(true) swaps the progress indicator for the empty list.
        if (LSAppHelper.getCscItems() == null || location == null) {
            setListShown(true);
            return;
        }
        mAdapter = new CscNearestAdapter(getActivity(), LSAppHelper.getCscItems(), location);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            // Registration and removal both depend on isAdded(), keeping them paired;
            // unregistering a receiver that was never registered throws IllegalArgumentException.
            getActivity().registerReceiver(mReceiver, new IntentFilter(ACTION_LOCATION_CHANGED));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded()) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() != null) {
            // var for the item and save in AppHelper
            CscItem item = (CscItem) parent.getAdapter().getItem(position);
            LSAppHelper.setSelectedCsc(item);
            // return to withdrawal screen
            if (LSApplication.getInstance().isTablet() == false) {
                // Pops every back-stack entry above and including the one with this name, so the
                // name must match the one used when that transaction was added.
                getFragmentManager().popBackStack("ru.talvinex.fragment.AccountWithdrawalMoneyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // Two events are posted in this order: first the withdrawal screen refreshes, then
                // the tablet dialog is hidden.
                EventBus.getDefault().post(new UpdateWithdrawalEvent());
                EventBus.getDefault().post(new TabletDialogHideEvent());
            }
        }
    }
}

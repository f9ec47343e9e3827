/*
 * Shows the line events the user added to the device calendar, through a LineCalendarAdapter set
 * on the group list base. Listening and filtering happen only while the fragment is resumed.
 * onResume registers for the line service's update broadcast, hands the calendar helper's filter
 * to the app-wide line filter and refreshes the list. onPause undoes both, so the
 * register/unregister pair and the set/reset pair must stay in these two callbacks.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LineCalendarAdapter;
import ru.talvinex.controller.updateservice.LSLineService;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.ui.common.view.LSGroupListFragment;

/**
 * The line events the user added to the device calendar, grouped by topic. Tapping an event's
 * calendar button removes its reminder from the list and the calendar.
 */
public class LineCalendarFragment extends LSGroupListFragment {

    private LineCalendarAdapter mAdapter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mAdapter is null until onViewCreated, and the isResumed check ignores a broadcast
            // that arrives outside the resumed window.
            if (LSLineService.LINE_UPDATED_ACTION.equals(intent.getAction()) && isResumed() && mAdapter != null) {
                mAdapter.refreshList();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header row takes its title and image from these view ids in item_topic_header.
        setHeaderView(R.layout.item_topic_header, R.id.headerTitle, R.id.headerImage);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.calendar_title);
            // Tablets get no up arrow.
            if (!LSApplication.getInstance().isTablet()) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        mAdapter = new LineCalendarAdapter(getActivity());
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.acc_calendar_empty));
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mReceiver, new IntentFilter(LSLineService.LINE_UPDATED_ACTION));

        // While this list is shown, line updates also load its events. The filter parts start
        // with "&", which setLineFilter does not take.
        String filter = LSCalendarHelper.getInstance().getCalendarFilter();
        if (!TextUtils.isEmpty(filter)) {
            // For example, a filter of "&x&y" is passed on as "x&y".
            LSAppHelper.setLineFilter(filter.substring(1));
        }

        if (mAdapter != null) {
            // Refreshed on each resume so that changes made while the list was hidden show up.
            mAdapter.refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        LSAppHelper.resetLineFilter();
    }
}

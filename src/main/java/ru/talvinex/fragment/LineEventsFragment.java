/*
 * Shows the events of one topic of the current line, chosen by a nid passed as an argument, and
 * keeps the line service's filter in step with that topic. onViewCreated finds the topic in
 * LSAppHelper's current line, builds or refills a LineEventAdapter, publishes a light filter
 * through LSAppHelper.setLineFilter and broadcasts a need-update intent. A receiver assigned there
 * handles later update broadcasts by posting to mHandler. mFilter is state shared by these steps
 * and by onResume, which appends cart, favorites and calendar parts before publishing it. On
 * tablets the options menu offers a day-range dialog and a search screen.
 */
package ru.talvinex.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LineEventAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.LSDialog;
import ru.talvinex.utils.LineFilterUtils;
import ru.talvinex.utils.MenuTintUtils;

public class LineEventsFragment extends LineBaseFragment {

    private final static String ARG_ID = "arg_nid";
    private final static String ARG_TITLE = "arg_title";

    public final static int MSG_UPDATE_FAVORITE_MENU = 0x101;

    /**
     * Bound to the thread that constructs the fragment; the receiver posts its work here so list
     * and filter changes run on that thread, not inside onReceive.
     */
    private final Handler mHandler = new Handler();

    private String mNid;
    /**
     * Nid of the topic's parent, the only input of getEventsFilter.
     */
    private String mSportNid;
    /**
     * Stays null until a non-empty light filter is found, or until the receiver assigns it.
     */
    private String mFilter;

    /**
     * Enables the options menu so onCreateOptionsMenu is called for this fragment.
     */
    public static LineEventsFragment newFragment(String id, String title) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_TITLE, title);
        LineEventsFragment f = new LineEventsFragment();
        f.setArguments(args);
        f.setHasOptionsMenu(true);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getString(R.string.filter_no_item));
        setHeaderView(R.layout.item_topic_header, R.id.headerTitle, 0);

        final Bundle args = getArguments();
        if (args != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                if (!LSApplication.getInstance().isTablet()) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setTitle(args.getString(ARG_TITLE));
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayUseLogoEnabled(false);
                }
            }

            mNid = args.getString(ARG_ID);

            if (LSAppHelper.getCurrentLine() != null) {
                Ttl type = LSAppHelper.getCurrentLine().getItemByNid(mNid);
                if (type != null && type.hasChildren()) {
                    // The cast assumes any item with children found under this nid is a Topic.
                    final Topic topic = (Topic) type;
                    mSportNid = topic.getParent().getNid();
                    String filter = LineFilterUtils.getLightFilter(topic);
                    // An empty light filter leaves mFilter at its earlier value, which is null on
                    // first creation.
                    if (!TextUtils.isEmpty(filter)) {
                        mFilter = filter;
                    }

                    // only the first event decides whether the adapter is rebuilt
                    if (((Event) topic.getSortedChildren().get(0)).isChildUpdated()) {
                        mAdapter = new LineEventAdapter(getActivity(), topic.getSortedChildren());
                        setListAdapter(mAdapter);

                    } else if (mAdapter != null && mAdapter instanceof LineEventAdapter) {
                        ((LineEventAdapter) mAdapter).setItems(topic.getSortedChildren());
                    }

                    // Publishes the bare topic filter, without the cart, favorites and calendar
                    // parts that onResume adds, then asks the line service to reload.
                    LSAppHelper.setLineFilter(mFilter);
                    getActivity().sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
                } else {
                    setEmptyContent();
                }
            } else  {
                // With no line loaded, every entry up to and including "ls_line_back_stack" is
                // popped, leaving this screen.
                getFragmentManager().popBackStack("ls_line_back_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(@NonNull Context context, @NonNull Intent intent) {

                // Reacts both to the line service's update and to a tablet dialog asking for fresh
                // content.
                if ("ru.talvinex.lslineservice.line.updated".equals(intent.getAction()) ||
                        "ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT".equals(intent.getAction())) {

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // A posted runnable can run after the fragment is detached; without
                            // this check getActivity and getString below would have no activity to
                            // work with.
                            if (!LineEventsFragment.this.isAdded()) {
                                return;
                            }

                            Topic topic =
                                    (Topic) LSAppHelper.getCurrentLine().getItemByNid(mNid);

                            // A topic that has vanished or lost its children shows the
                            // deleted-events message instead.
                            if (topic == null || !topic.hasChildren()) {
                                setEmptyContent();
                                return;
                            }

                            // Three cases follow. With mSportNid "12", if mFilter is "filter=12_1"
                            // it is swapped for the light filter and a reload is requested. A
                            // filter containing "_2" becomes the full filter, published with
                            // extras. Any other filter falls back to "filter=12_1" and the list is
                            // redrawn from the topic.
                            if (getEventsFilter().equals(mFilter)) {
                                mFilter = LineFilterUtils.getLightFilter(topic);
                                LSAppHelper.setLineFilter(mFilter);
                                getActivity().sendBroadcast(
                                        new Intent("ru.talvinex.lslineservice.line.need.update"));
                            } else {
                                if (mFilter != null && mFilter.contains("_2")) {
                                    mFilter = LineFilterUtils.getFullFilter(topic);
                                    // The extras are appended in the same order onResume uses:
                                    // cart, favorites, calendar.
                                    LSAppHelper.setLineFilter(mFilter +
                                            LSCartManagerHelper.getCart(LSEventType.Line)
                                                    .getFilter() +
                                            LSFavoritesHelper.getFavoriteFilter() +
                                            LSCalendarHelper.getInstance().getCalendarFilter());
                                    getActivity().sendBroadcast(
                                            new Intent("ru.talvinex.lslineservice.line.need.update"));
                                } else {
                                    // The cart is refreshed before the events filter is set and
                                    // the list is redrawn from the topic's sorted children; an
                                    // adapter is created only if none exists yet.
                                    LSCartManagerHelper.getCart(
                                            LSEventType.Line).forceUpdate(getActivity(), true);

                                    mFilter = getEventsFilter();
                                    LSAppHelper.setLineFilter(mFilter);

                                    if (mAdapter == null) {
                                        mAdapter = new LineEventAdapter(
                                                getActivity(), topic.getSortedChildren());
                                        setListAdapter(mAdapter);
                                    } else {
                                        ((LineEventAdapter) mAdapter).setItems(topic.getSortedChildren());
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on each resume so cart, favorite and calendar changes made elsewhere reach the
        // line service.
        String filter = mFilter + LSCartManagerHelper.getCart(LSEventType.Line).getFilter() +
                LSFavoritesHelper.getFavoriteFilter() +
                LSCalendarHelper.getInstance().getCalendarFilter();
        LSAppHelper.setLineFilter(filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items added by the activity or other fragments; on phones the menu stays empty,
        // on tablets only the tablet list menu is shown.
        menu.clear();
        if (LSApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.menu_tablet_line_list, menu);
        }

        MenuTintUtils.tintAllIcons(
                menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_tablet_line_list_filter:

                final String[] items = getResources().getStringArray(R.array.filter_days);
                // Position 4 is preselected when no choice has been saved yet.
                int checkedItem = LSAppHelper.getPreference().getInt(
                        "ls_pref_line_filter_position", 4);

                new LSDialog.Builder(getActivity())
                        .choice(items, checkedItem, null)
                        .buttons(new int[]{R.string.complete})
                        .positiveHandler(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(@NonNull DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();

                                // Reads the choice from the dialog's list view, so the cast relies
                                // on LSDialog producing an AlertDialog; ListView returns -1 when
                                // nothing is checked, and that value is stored as is.
                                int selectedItem = ((AlertDialog) dialogInterface)
                                        .getListView().getCheckedItemPosition();
                                LSAppHelper.getPreference().edit().putInt(
                                        "ls_pref_line_filter_position", selectedItem).apply();
                                ((MainActivity) getActivity()).refreshLinePanel();

                                // The adapter recalculates its date range from the newly saved
                                // position before redrawing.
                                if (mAdapter != null) {
                                    mAdapter.updateFilterRange();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }).show();

                return true;

            case R.id.menu_tablet_line_list_search:
                // Replaces the main container with a line search screen that Back can undo;
                // commitAllowingStateLoss avoids an exception if the activity state is already
                // saved.
                getFragmentManager().beginTransaction().replace(
                        R.id.mainContainer, SearchFragment.newInstance(LSEventType.Line),
                        "tag_searchfragment")
                        .addToBackStack(null).commitAllowingStateLoss();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: mSportNid "12" gives "filter=12_1"; a null mSportNid gives "filter=null_1".
     */
    private String getEventsFilter() {
        return "filter=" + mSportNid + "_1";
    }

    /**
     * Sends MSG_UPDATE_FAVORITE_MENU to mHandler, detaches the adapter and marks the list as shown
     * so the deleted-events text replaces any progress view.
     */
    private void setEmptyContent() {
        mHandler.sendEmptyMessage(MSG_UPDATE_FAVORITE_MENU);

        setListAdapter(null);
        setListShown(true);
        setEmptyText(getString(R.string.events_deleted));
    }
}

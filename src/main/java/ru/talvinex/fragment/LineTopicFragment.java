/*
 * Shows the children of one type of the current line as a category list under a banner header, and
 * points the line service's filter at that type. onViewCreated keeps the current line, adds the
 * banner once, builds mFilter from the type nid with cart, favorites and calendar parts, fills a
 * LineTopicAdapter and broadcasts a need-update intent. A receiver assigned there refreshes the
 * list on line-updated broadcasts. onResume republishes mFilter and starts the banner's checking,
 * which onPause stops.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LineTopicAdapter;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.controller.banner.BannerContentFactoryImpl;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBannerView;

public class LineTopicFragment extends LineBaseFragment {

    public final static String TAG = "ls_line_topic_fragment";

    private final static String ARG_ID = "arg_nid";
    private final static String ARG_TITLE = "arg_title";

    private String mNid;
    private String mFilter;

    /**
     * Kept across view recreation, so the fragment keeps the line it first showed until an update
     * broadcast replaces it.
     */
    private Line mCurrentLine;
    private LSBannerView mBannerView;

    public static LineTopicFragment newInstance(String id, String title) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_TITLE, title);
        LineTopicFragment f = new LineTopicFragment();
        f.setArguments(args);
        // Phones get an options menu; tablets get none.
        f.setHasOptionsMenu(!LSApplication.getInstance().isTablet());
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets turn the drawer toggle off on creation; phones do it later in onViewCreated once
        // the action bar is set up.
        if (LSApplication.getInstance().isTablet()) {
            ((MainActivity) getActivity()).setDrawerToggleEnabled(false);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getString(R.string.filter_no_item));

        if (mCurrentLine == null) {
            mCurrentLine = LSAppHelper.getCurrentLine();
        }

        Bundle args = getArguments();
        if (args != null) {
            if (!LSApplication.getInstance().isTablet()) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setTitle(args.getString(ARG_TITLE));
                }

                ((MainActivity) getActivity()).setDrawerToggleEnabled(false);
            }

            ListView listView = getListView();
            // The banner header is added only once per list. When an adapter already exists it is
            // detached first, because older ListView versions reject addHeaderView after
            // setAdapter.
            if (listView.getHeaderViewsCount() == 0) {
                mBannerView = new LSBannerView(getActivity());

                if (mAdapter != null) {
                    listView.setAdapter(null);
                    listView.addHeaderView(mBannerView);
                    listView.setAdapter(mAdapter);
                } else {
                    listView.addHeaderView(mBannerView);
                }

                mBannerView.initBanner(new BannerContentFactoryImpl());
            }

            mNid = args.getString(ARG_ID);
            // Example: nid "5" gives "filter=5_1" followed by the cart, favorites and calendar
            // parts; it is computed here only, so onResume republishes this stored value.
            mFilter = "filter=" + mNid +
                    "_1" + LSCartManagerHelper.getCart(LSEventType.Line).getFilter() +
                    LSFavoritesHelper.getFavoriteFilter() +
                    LSCalendarHelper.getInstance().getCalendarFilter();

            if (mCurrentLine != null) {
                // The cast assumes the nid names a Type in the line.
                Type type = (Type) mCurrentLine.getItemByNid(mNid);
                if (type != null) {
                    if (type.hasChildren()) {
                        // The adapter is created only when there are children; otherwise any
                        // earlier adapter is kept.
                        if (type.getAllChildrenCount() > 0) {
                            mAdapter = new LineTopicAdapter(
                                    getActivity(), R.layout.item_line_category, type.getSortedChildren());
                            setListAdapter(mAdapter);
                        }
                    }
                    // The filter is published and a reload requested even when the type has no
                    // children.
                    LSAppHelper.setLineFilter(mFilter);
                    getActivity().sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
                } else {
                    // events was deleted
                    setListAdapter(null);
                    setListShown(true);
                    setEmptyText(getString(R.string.events_deleted));
                }
            }
        }

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Handles only the line service's update, and only while attached to an activity,
                // moving the work onto the UI thread.
                if ("ru.talvinex.lslineservice.line.updated".equals(intent.getAction()) &&
                        getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // isVisible is false for hidden or stopped fragments, so those skip
                            // the refresh entirely.
                            if (!LineTopicFragment.this.isVisible()) {
                                return;
                            }

                            // The cart is refreshed before the line is read again.
                            LSCartManagerHelper.getCart(LSEventType.Line).forceUpdate(getActivity(), true);

                            mCurrentLine = LSAppHelper.getCurrentLine();

                            Type type = (Type) mCurrentLine.getItemByNid(mNid);

                            if (type != null) {
                                if (type.hasChildren()) {

                                    if (mAdapter == null) {
                                        mAdapter = new LineTopicAdapter(
                                                getActivity(), R.layout.item_line_category, type.getSortedChildren());
                                        setListAdapter(mAdapter);
                                    } else {
                                        //noinspection unchecked
                                        ((LineTopicAdapter) mAdapter).setItems(type.getSortedChildren());
                                        // The existing adapter gets the new children and redraws
                                        // instead of being replaced.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // A type missing from the updated line rebuilds the menu and shows
                                // the deleted-events text in place of the list.
                                getActivity().invalidateOptionsMenu();
                                setListAdapter(null);
                                setListShown(true);
                                setEmptyText(getString(R.string.events_deleted));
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

        LSAppHelper.setLineFilter(mFilter);
        if (mBannerView != null) {
            // Banner checking runs only while resumed; onPause stops it.
            mBannerView.startChecking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mBannerView != null) {
            mBannerView.stopChecking();
        }
    }
}

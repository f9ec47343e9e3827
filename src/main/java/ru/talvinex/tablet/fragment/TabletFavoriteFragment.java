/*
 * Shows the user's favorites of one FavoriteType on tablets. For Championat, a RecyclerView of
 * favorite topics sits beside a grouped list: picking a topic fills the list with that topic's
 * sorted children, and the favorite toggle removes the topic and reloads the panel. Other types
 * hide the panel and give the grouped list a TabletFavoriteAdapter. That adapter is refreshed on
 * resume and when a line broadcast arrives while resumed. Resume also pushes a combined line
 * filter to LSAppHelper, and pause unregisters the receiver and resets the filter.
 */
package ru.talvinex.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.adapter.LineEventAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.tablet.adapter.TabletFavoriteAdapter;
import ru.talvinex.tablet.adapter.TabletFavoriteTopicAdapter;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.event.srevent.SRDividerItemDecoration;

public class TabletFavoriteFragment extends Fragment implements TabletFavoriteTopicAdapter.OnItemClickListener {

    /**
     * The FavoriteType travels as its enum ordinal under this key.
     */
    private final static String ARG_PARAM1 = "ordinal";

    private LSFavoritesHelper.FavoriteType mType;
    private RecyclerView mRecyclePanel;
    private LSGroupListFragment mListFragment;
    private TabletFavoriteAdapter mContentAdapter;

    private String mLineFilter;
    /**
     * Registered only from onResume to onPause, and it refreshes only when a content adapter
     * exists, which is never the case for Championat.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            if (isResumed() && mContentAdapter != null) {
                mContentAdapter.refreshList();
            }
        }
    };

    public static TabletFavoriteFragment newInstance(LSFavoritesHelper.FavoriteType aType) {
        TabletFavoriteFragment fragment = new TabletFavoriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, aType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key falls back to the ordinal of All; mType stays null only when there are
            // no arguments at all.
            mType = LSFavoritesHelper.FavoriteType.fromOrdinal(getArguments()
                    .getInt(ARG_PARAM1, LSFavoritesHelper.FavoriteType.All.ordinal()));
        }

        // The fragment instance and its fields survive configuration changes, while its views are
        // still recreated each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tablet_fragment_favorite, container, false);
        if (v != null) {
            v.findViewById(R.id.favorite_panel_divider).setVisibility(mType == LSFavoritesHelper.FavoriteType.Championat
                    ? View.VISIBLE
                    : View.GONE);
            mRecyclePanel = (RecyclerView) v.findViewById(R.id.favorite_panel_1);
            mRecyclePanel.setVisibility(mType == LSFavoritesHelper.FavoriteType.Championat
                    ? View.VISIBLE
                    : View.GONE);
            // The grouped list is a child fragment declared in the layout, so it is looked up
            // through the child fragment manager.
            mListFragment = (LSGroupListFragment) getChildFragmentManager().findFragmentById(R.id.favorite_panel_2);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Exactly one of the two adapters is set up per type. mContentAdapter stays null for
        // Championat, and the null checks elsewhere rely on that.
        if (mType != LSFavoritesHelper.FavoriteType.Championat) {
            mContentAdapter = new TabletFavoriteAdapter(getActivity(), mType);
            mListFragment.setHeaderView(R.layout.item_topic_header, R.id.headerTitle, R.id.headerImage);
            mListFragment.setListAdapter(mContentAdapter);
        } else {
            mRecyclePanel.addItemDecoration(new SRDividerItemDecoration(getActivity()));
            mRecyclePanel.setHasFixedSize(true);
            mRecyclePanel.setLayoutManager(new LinearLayoutManager(getActivity()));

            TabletFavoriteTopicAdapter mFavoriteAdapter = new TabletFavoriteTopicAdapter(
                    LSFavoritesHelper.getFavoritesChampionat()
            );
            mFavoriteAdapter.setOnItemClickListener(this);
            mRecyclePanel.setAdapter(mFavoriteAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter also includes the need-update action that this method sends below, after
        // registering, so that broadcast triggers a refresh as well.
        IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
        intentFilter.addAction("ru.talvinex.lslineservice.line.need.update");
        getActivity().registerReceiver(mReceiver, intentFilter);

        if (mType != LSFavoritesHelper.FavoriteType.Live) {
            // The three parts are joined as they are, and the Live type skips filtering
            // altogether.
            mLineFilter = LSCartManagerHelper.getCart(LSEventType.Line).getFilter()
                    + LSFavoritesHelper.getFavoriteFilter()
                    + LSCalendarHelper.getInstance().getCalendarFilter();
            // The emptiness check keeps substring(1) from running on an empty string. Example: a
            // joined value of five characters is passed on as its last four.
            if (!TextUtils.isEmpty(mLineFilter)) {
                LSAppHelper.setLineFilter(mLineFilter.substring(1));
                getActivity().sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
            }
        }

        if (mContentAdapter != null) {
            mContentAdapter.refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mReceiver);
        // Runs on every pause, including for Live, which never set a filter.
        LSAppHelper.resetLineFilter();
    }

    @Override
    public void onItemClick(View aView, int aPosition) {
        // Casts the panel's adapter, so this handler and onFavoriteClick only work with the
        // Championat layout, where that adapter is set.
        Ttl item = ((TabletFavoriteTopicAdapter) mRecyclePanel.getAdapter()).getItem(aPosition);

        if (item instanceof Topic) {
            // Replaces whatever adapter the grouped list held, including a TabletFavoriteAdapter.
            mListFragment.setListAdapter(
                    new LineEventAdapter(getActivity(), ((Topic) item).getSortedChildren(), true)
            );
        }
    }

    @Override
    public void onFavoriteClick(int aPosition) {
        Ttl item = ((TabletFavoriteTopicAdapter) mRecyclePanel.getAdapter()).getItem(aPosition);

        if (item instanceof Topic) {
            // After removal, the whole topic list is reloaded from the helper rather than dropping
            // one row.
            LSFavoritesHelper.removeChampionatFromFavorite((Topic) item);

            ((TabletFavoriteTopicAdapter) mRecyclePanel.getAdapter()).setItems(
                    LSFavoritesHelper.getFavoritesChampionat()
            );
        }
    }
}

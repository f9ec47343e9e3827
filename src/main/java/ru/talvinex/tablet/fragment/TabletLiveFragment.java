/*
 * Lists the current live event groups on tablets under a banner header and opens the chosen entry
 * in the activity's content container. The adapter is built from LSAppHelper.getCurrentLive on the
 * first load and updated in place afterwards. While the fragment is resumed, a receiver handles
 * live-update, update-failed and dialog-content broadcasts by posting to the main thread. There it
 * refreshes the list, and on success it runs loadCartAndNotifyAboutRemovals for the Live and Vfl
 * carts. Resume starts the banner's checking and pause stops it.
 */
package ru.talvinex.tablet.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.controller.banner.BannerContentFactoryImpl;
import ru.talvinex.fragment.LiveListFragment;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.adapter.TabletLiveAdapter;
import ru.talvinex.tablet.common.TabletSearchImpl;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBannerView;

public class TabletLiveFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private LSBannerView mBannerView;
    private TabletLiveAdapter mAdapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; the receiver's work is
     * posted here.
     */
    private final Handler mHandler = new Handler();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            if ("ru.talvinex.lsliveservice.line.updated".equals(intent.getAction())
                    || "ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT".equals(intent.getAction())) {
                // isAdded is checked before posting and again inside the post, because the
                // fragment may be removed between the two.
                if (isAdded()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                updateLiveList();

                                Activity activity = getActivity();
                                LSCartManagerHelper.getCart(LSEventType.Live).loadCartAndNotifyAboutRemovals(activity);
                                LSCartManagerHelper.getCart(LSEventType.Vfl).loadCartAndNotifyAboutRemovals(activity);
                            }
                        }
                    });
                }

            } else if ("ru.talvinex.lsliveservice.line.updated.failed".equals(intent.getAction())) {
                if (isAdded()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // With no adapter yet, the list's adapter is cleared. Otherwise
                                // the list is refreshed from whatever live data is current.
                                if (mAdapter == null) {
                                    setListAdapter(null);
                                } else {
                                    updateLiveList();
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    public static TabletLiveFragment newInstance() {
        return new TabletLiveFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The banner is added only when the list has no header yet, so a list view carries at most
        // one banner.
        if (getListView().getHeaderViewsCount() == 0) {
            mBannerView = new LSBannerView(getActivity());
            getListView().addHeaderView(mBannerView);

            mBannerView.initBanner(new BannerContentFactoryImpl());
        }

        getListView().setOnItemClickListener(this);

        updateLiveList();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
        intentFilter.addAction("ru.talvinex.lsliveservice.line.updated.failed");
        intentFilter.addAction("ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT");
        getActivity().registerReceiver(mReceiver, intentFilter);

        // mBannerView is null until onActivityCreated has created it.
        if (mBannerView != null) mBannerView.startChecking();
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mReceiver);

        if (mBannerView != null) mBannerView.stopChecking();
    }

    /**
     * Before the first load there is no adapter, so the call does nothing. The starting pane state
     * comes from session settings in updateLiveList.
     */
    public void updateSlidingPane(boolean aIsOpened) {
        if (mAdapter != null) {
            mAdapter.setIsPaneOpened(aIsOpened);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the banner header row at list position 0 opens nothing
        if (position < 1) return;

        // The live search is reset and the keyboard hidden before navigating.
        TabletSearchImpl.resetLiveSearch();

        ((MainActivity) getActivity()).hideKeyboard();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // the banner header takes the first list position
        int adapterPos = position - 1;

        // Adapter positions 0 and 1 are fixed entries for the full list and for videos, and from 2
        // on the adapter item is passed as the topic. Example: list position 3 gives adapterPos 2,
        // which opens Topics for mAdapter.getItem(2).
        if (adapterPos == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.main_content_container, LiveListFragment.newInstance(LiveListFragment.ListType.List))
                    .commitAllowingStateLoss();
        } else if (adapterPos == 1) {
            fragmentManager.beginTransaction()
                    .replace(R.id.main_content_container, LiveListFragment.newInstance(LiveListFragment.ListType.Videos))
                    .commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.main_content_container, LiveListFragment.newInstance(LiveListFragment.ListType.Topics, mAdapter.getItem(adapterPos)))
                    .commitAllowingStateLoss();
        }
    }

    private void updateLiveList() {
        // Without current live data the list is left as it was.
        if (LSAppHelper.getCurrentLive() != null) {
            if (mAdapter == null) {
                mAdapter = new TabletLiveAdapter(
                        getActivity(),
                        LSAppHelper.getCurrentLive().getSortedChildren(),
                        LSApplication.getInstance().getSessionSettings().isLivePaneOpened()
                );
                setListAdapter(mAdapter);
            } else {
                // Later calls reuse the adapter and only swap its items. After creation, the pane
                // flag changes only through updateSlidingPane.
                mAdapter.updateItems(LSAppHelper.getCurrentLive().getSortedChildren());
            }
        }
    }
}

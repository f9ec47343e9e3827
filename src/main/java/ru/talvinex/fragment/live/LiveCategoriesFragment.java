/*
 * Shows the top-level categories of the current live line under a banner header and opens a
 * category's topic list on tap. The rows are built by updateLiveList, which the base class calls
 * on resume and after each live update. The first call creates a LiveCategoryAdapter, and later
 * calls update its items. The banner is added once, when the activity is created, and it checks
 * for content only between onResume and onPause.
 */
package ru.talvinex.fragment.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.WrapperListAdapter;

import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LiveCategoryAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.controller.banner.BannerContentFactoryImpl;
import ru.talvinex.fragment.LiveListFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBannerView;

public class LiveCategoriesFragment extends LiveBaseListFragment implements AdapterView.OnItemClickListener {

    private LSBannerView mBannerView;

    /**
     * The options menu is turned on at creation, so the base class menu methods run.
     */
    public static LiveCategoriesFragment newInstance() {
        final LiveCategoriesFragment result = new LiveCategoriesFragment();
        result.setHasOptionsMenu(true);
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Phones set the title and enable the drawer toggle; tablets leave the action bar alone.
        if (!LSApplication.getInstance().isTablet()) {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.live_title);
            }
            ((MainActivity) getActivity()).setDrawerToggleEnabled(true);
        }
        // The banner is added only if the list has no header yet, so it is never added twice to
        // the same list view.
        if (getListView().getHeaderViewsCount() == 0) {
            mBannerView = new LSBannerView(getActivity());
            getListView().addHeaderView(mBannerView);
            mBannerView.initBanner(new BannerContentFactoryImpl());
        }
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because the banner is created only in onActivityCreated, and only when the list
        // had no header.
        if (mBannerView != null) {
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

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // the banner header row at list position 0 opens nothing
        if (position < 1) return;

        // Tablets and phones put the topic list in different containers.
        final int containerId;
        if (LSApplication.getInstance().isTablet()) {
            containerId = R.id.main_content_container;
        } else {
            containerId = R.id.mainContainer;
        }
        // Position is shifted by the banner header
        final Ttl item = (Ttl) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter().getItem(position - 1);
        // Only the phone transaction joins the back stack, so on tablets Back does not undo the
        // selection.
        if (!LSApplication.getInstance().isTablet()) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(containerId, LiveListFragment.newInstance(LiveListFragment.ListType.Topics, item))
                    .addToBackStack("ls_live_back_stack")
                    .commitAllowingStateLoss();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(containerId, LiveListFragment.newInstance(LiveListFragment.ListType.Topics, item))
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void updateLiveList() {
        // Does nothing until the fragment is added and a live line exists.
        if (isAdded() && LSAppHelper.getCurrentLive() != null) {
            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
            final List<Type> items = LSAppHelper.getCurrentLive().getSortedChildren();
            // The adapter is null on the first call and after an empty search has cleared it;
            // otherwise it is cast to the LiveCategoryAdapter created here.
            if (adapter == null) {
                setListAdapter(new LiveCategoryAdapter(getActivity(), items));
            } else {
                ((LiveCategoryAdapter) adapter).updateItems(items);
            }
        }
    }
}

/*
 * Builds the phone live start screen. The action bar shows the live title, and MainActivity gets
 * its drawer toggle back. A ViewPager gets an adapter that creates the three pages by position,
 * and the TabLayout is bound to that pager. The tabs take their labels from the adapter's
 * getPageTitle.
 */
package ru.talvinex.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.talvinex.R;
import ru.talvinex.fragment.live.LiveCategoriesFragment;
import ru.talvinex.ui.MainActivity;

/**
 * Live start screen on phones: tabs over a pager with the live sports (categories with the
 * banner), all live events, and the events with a video stream. A tapped sport or event opens
 * in the main container, on top of this screen.
 */
public class LiveTabsFragment extends Fragment {

    /**
     * Page positions, shared by getItem and getPageTitle. TAB_COUNT must stay equal to the number
     * of pages those switches produce.
     */
    private static final int TAB_SPORTS = 0;
    private static final int TAB_ALL = 1;
    private static final int TAB_VIDEO = 2;
    private static final int TAB_COUNT = 3;

    public static LiveTabsFragment newInstance() {
        return new LiveTabsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.live_title);
        }
        // Other host activities are left as they are.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDrawerToggleEnabled(true);
        }

        final ViewPager pager = (ViewPager) view.findViewById(R.id.liveTabsPager);
        // The pages are children of this fragment, so they go away with it.
        pager.setAdapter(new LivePagerAdapter(getChildFragmentManager()));

        final TabLayout tabs = (TabLayout) view.findViewById(R.id.liveTabsLayout);
        // Binding after setAdapter lets the tabs be built from the adapter's count and titles.
        tabs.setupWithViewPager(pager);
    }

    private final class LivePagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter keeps each created page in the manager, so getItem runs only for a
         * position that has no page there yet.
         */
        LivePagerAdapter(FragmentManager aFragmentManager) {
            super(aFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_SPORTS:
                    return LiveCategoriesFragment.newInstance();
                case TAB_ALL:
                    return LiveListFragment.newInstance(LiveListFragment.ListType.List);
                // With getCount fixed at 3, only TAB_VIDEO (2) reaches the default branch.
                default:
                    return LiveListFragment.newInstance(LiveListFragment.ListType.Videos);
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_SPORTS:
                    return getString(R.string.live_tabs_sports);
                case TAB_ALL:
                    return getString(R.string.all_title);
                case TAB_VIDEO:
                // TAB_VIDEO falls through to default, so any other position also gets the video
                // title.
                default:
                    return getString(R.string.sr_tab_video);
            }
        }
    }
}

/*
 * Builds the tablet favorites screen in steps that must run in this order: onAttach clears the
 * content toolbar's menu and sets the panel title, onCreateView finds the pager, and
 * onActivityCreated gives the pager its adapter and links it to the activity's shared tab strip.
 * The strip is not owned by this fragment, so onDestroyView unlinks it again. A host that is not
 * MainActivity gets the pager with no tabs and no title.
 */
package ru.talvinex.tablet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.talvinex.R;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.MainActivity;

/**
 * Tablet favorites: a pager with one TabletFavoriteFragment per favorite type (All, Live, Line,
 * Championat), driven by the tab strip in the activity's content toolbar.
 */
public class TabletFavoriteTabFragment extends Fragment {

    /**
     * Set in onCreateView; onActivityCreated, which runs after it, gives it the adapter.
     */
    private ViewPager mPager;
    /**
     * Held only while linked, so onDestroyView knows there is a strip to unlink; it stays null
     * under any other host.
     */
    private TabLayout mTabLayout;

    public static TabletFavoriteTabFragment newInstance() {
        Bundle args = new Bundle();

        TabletFavoriteTabFragment fragment = new TabletFavoriteTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.getContentToolbar().getMenu().clear();
            activity.getPanelToolbar().setTitle(R.string.favorite_title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tablet_fragment_favorite_tab, container, false);
        if (v != null) {
            mPager = (ViewPager) v.findViewById(R.id.tablet_favorite_pager);
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child manager ties the pages to this fragment, so they go when it goes and never
        // land in the activity's manager next to the pane fragments.
        mPager.setAdapter(new TabletFavoritePagerAdapter(getChildFragmentManager()));

        if (getActivity() instanceof MainActivity) {
            mTabLayout = ((MainActivity) getActivity()).getTabLayout();
            mTabLayout.setVisibility(View.VISIBLE);
            // Linking replaces whatever tabs the strip held with one per page, titled by
            // getPageTitle, and keeps tab taps and swipes in step.
            mTabLayout.setupWithViewPager(mPager);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The strip belongs to the activity: unlinking the pager also removes these tabs.
        if (mTabLayout != null) {
            mTabLayout.setupWithViewPager(null);
            mTabLayout = null;
        }
    }

    private class TabletFavoritePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page i shows mTypes[i] under mTitles[i].
         */
        private final LSFavoritesHelper.FavoriteType[] mTypes = {
                LSFavoritesHelper.FavoriteType.All,
                LSFavoritesHelper.FavoriteType.Live,
                LSFavoritesHelper.FavoriteType.Line,
                LSFavoritesHelper.FavoriteType.Championat
        };

        /**
         * Built when the adapter is made in onActivityCreated, while the fragment is attached,
         * which getString needs.
         */
        private final String[] mTitles = {
                getString(R.string.tablet_favorite_tab_all),
                getString(R.string.live_title),
                getString(R.string.line_title),
                getString(R.string.tablet_favorite_tab_championat)
        };

        TabletFavoritePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the pager has no page for the position; a page dropped earlier
            // comes back as a new instance with its saved state.
            return TabletFavoriteFragment.newInstance(mTypes[position]);
        }

        @Override
        public int getCount() {
            // getPageTitle indexes mTitles with the same position, so both arrays must keep the
            // same length and order.
            return mTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }
}

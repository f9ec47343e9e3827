/*
 * Shows a three-page tabbed basket inside the tab strip of a parent dialog. When the activity is
 * created, onActivityCreated finds the parent fragment and makes its TabLayout visible. It then
 * binds that TabLayout to this fragment's ViewPager through a state pager adapter and picks the
 * starting page from the live cart's size. Each page is a BasketFragment keyed by a state string
 * that matches its tab title by index.
 */
package ru.talvinex.tablet.fragment;

import android.os.Build;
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
import ru.talvinex.fragment.BasketFragment;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;

public class TabletBasketFragment extends Fragment {

    /**
     * Set in onCreateView and read in onActivityCreated, so the view must exist before the adapter
     * is attached.
     */
    private ViewPager mPager;

    public static TabletBasketFragment newInstance() {
        Bundle args = new Bundle();

        TabletBasketFragment fragment = new TabletBasketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tablet_fragment_tab_bet, container, false);
        if (v != null) {
            mPager = (ViewPager) v.findViewById(R.id.bet_viewpager);
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment fragment = getParentFragmentSupport();
        // With no parent or no parent view, the whole setup is skipped, and the pager gets neither
        // an adapter nor tabs.
        if (fragment != null && fragment.getView() != null) {
            TabLayout mTabLayout = (TabLayout) fragment.getView().findViewById(R.id.dialog_tabs);
            mTabLayout.setVisibility(View.VISIBLE);

            // The child fragment manager keeps the page fragments owned by this fragment rather
            // than by the activity.
            mPager.setAdapter(new TabletBasketFragmentPagerAdapter(getChildFragmentManager()));
            mTabLayout.setupWithViewPager(mPager);

            // Example: a live cart count of 2 selects page 1, the second tab, while counts of 0 or
            // 1 keep page 0.
            mPager.setCurrentItem(LSCartManagerHelper.getCart(LSEventType.Live).getCartCount() > 1 ? 1 : 0);
        }
    }

    /**
     * Below API 17 the parent is looked up by the dialog's tag in the activity's support fragment
     * manager. From API 17 on, the direct parent fragment is returned. Either result may be null.
     */
    private Fragment getParentFragmentSupport() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                getActivity().getSupportFragmentManager().findFragmentByTag(TabletBasketTabDialogFragment.TAG) :
                getParentFragment();
    }

    private class TabletBasketFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tab titles; getCount uses this array's length, so its order must line up with mStates.
         */
        private final String[] mTabs = {
                getString(R.string.basket_odinar),
                getString(R.string.basket_express),
                getString(R.string.basket_system)
        };

        /**
         * Per-page state keys handed to BasketFragment.newInstance, in the same order as mTabs.
         */
        private final String[] mStates = {
                "arg_basket_odinar",
                "arg_basket_express",
                "arg_basket_system"
        };

        public TabletBasketFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return BasketFragment.newInstance(mStates[position]);
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position];
        }

        /**
         * POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so pages
         * are rebuilt rather than reused.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}

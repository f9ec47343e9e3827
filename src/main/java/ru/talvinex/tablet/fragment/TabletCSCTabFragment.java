/*
 * Loads CscItem records for a city on a background thread, then shows them in a three-tab pager
 * tied to a parent dialog's tab strip. onActivityCreated makes the parent's TabLayout visible,
 * reads the city id from the arguments and calls loadCscInformation. That method shows a progress
 * bar and calls requestCscItems on a new thread. Both callbacks hop back through mHandler before
 * touching views: success stores the items and builds the pager, while failure only hides the
 * progress bar. The items are stored on the callback's thread before the post, so they are in
 * place before any page is created.
 */
package ru.talvinex.tablet.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSCscItemsCallback;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.fragment.CSCInCityFragment;
import ru.talvinex.fragment.CSCMapFragment;
import ru.talvinex.fragment.CSCNearestFragment;
import ru.talvinex.tablet.dialog.TabletCscTabDialogFragment;

public class TabletCSCTabFragment extends Fragment {

    /**
     * Argument key for the city id; a missing key gives a null id, which is passed to the request
     * unchanged.
     */
    private static final String PARAM_CITY_ID = "ls_param_city_id";

    /**
     * Bound to the looper of the thread that constructs the fragment, and every callback result is
     * posted there.
     */
    private final Handler mHandler = new Handler();

    private String mCityId;
    /**
     * Belongs to the parent fragment's view, not this one, and stays null when no parent view was
     * found.
     */
    private TabLayout mTabLayout;
    private ViewPager mPager;
    private ProgressBar mProgress;

    public static TabletCSCTabFragment newInstance(String aCityId) {
        Bundle args = new Bundle();
        args.putString(PARAM_CITY_ID, aCityId);

        TabletCSCTabFragment fragment = new TabletCSCTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tablet_fragment_tab, container, false);
        if (v != null) {
            mPager = (ViewPager) v.findViewById(R.id.fragment_viewpager);
            mProgress = (ProgressBar) v.findViewById(R.id.fragment_progress);
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment fragment = getParentFragmentSupport();
        if (fragment != null && fragment.getView() != null) {
            mTabLayout = (TabLayout) fragment.getView().findViewById(R.id.dialog_tabs);
            mTabLayout.setVisibility(View.VISIBLE);
        }

        // With a null default, getString returns null when the key is absent.
        mCityId = getArguments() != null ? getArguments().getString(PARAM_CITY_ID, null) : null;

        loadCscInformation();
    }

    private Fragment getParentFragmentSupport() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                getActivity().getSupportFragmentManager().findFragmentByTag(TabletCscTabDialogFragment.TAG) :
                getParentFragment();
    }

    private void loadCscInformation() {
        mProgress.setVisibility(View.VISIBLE);

        // The request runs on a plain thread. Whichever thread LSAppHelper calls back on, view
        // work is posted to mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LSAppHelper.requestCscItems(new LSCscItemsCallback() {
                    @Override
                    public void onError(String error) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                failedToLoadCsc();
                            }
                        });
                    }

                    @Override
                    public void onComplete(List<CscItem> items) {
                        // Stored before posting, so the stored list is updated even if the
                        // fragment has gone by the time the post runs.
                        LSAppHelper.setCscItems(items);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleSuccessResult();
                            }
                        });
                    }
                }, mCityId);
            }
        }).start();
    }

    /**
     * The isAdded check means results that arrive after the fragment is removed change nothing.
     */
    private void handleSuccessResult() {
        if (isAdded()) {
            mProgress.setVisibility(View.GONE);

            mPager.setAdapter(new TabletCSCFragmentPagerAdapter(getChildFragmentManager()));
            // setupWithViewPager takes each tab's text from the adapter's getPageTitle.
            mTabLayout.setupWithViewPager(mPager);
        }
    }

    private void failedToLoadCsc() {
        if (isAdded()) {
            mProgress.setVisibility(View.GONE);
        }
    }

    private class TabletCSCFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page classes by position, instantiated by class name in getItem.
         */
        private final List<Class<? extends Fragment>> mSpecs = new ArrayList<>();
        private final String[] mTabs;

        public TabletCSCFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            // getCount uses this array's length while getItem indexes mSpecs, which has three
            // entries, so the array must hold at most three titles.
            mTabs = LSApplication.getInstance().getResources().getStringArray(R.array.account_payment_csc_tabs);

            mSpecs.add(CSCInCityFragment.class);
            mSpecs.add(CSCNearestFragment.class);
            mSpecs.add(CSCMapFragment.class);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragment.instantiate builds the page through its no-argument constructor and gives
            // it no arguments bundle.
            return Fragment.instantiate(getActivity(), mSpecs.get(position).getName());
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE forces every page to be recreated whenever the adapter is notified of
            // a change.
            return POSITION_NONE;
        }
    }
}

package ru.talvinex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

/**
 * Betting shops of one city on phones, in three tabs: the shops of the city, the nearest ones and
 * the map. The phone twin of TabletCSCTabFragment.
 */
public class CSCTabsFragment extends Fragment {

    private static final String PARAM_CITY_ID = "ls_param_city_id";

    private final Handler mHandler = new Handler();

    /**
     * Pages currently created by the pager. They are added to the fragment manager that holds this
     * fragment, the one with the withdrawal back stack, because a page pops that back stack by
     * name when a shop is picked. So they are removed by hand once this fragment's view is gone.
     */
    private final List<Fragment> mPages = new ArrayList<>();

    private String mCityId;
    private TabLayout mTabLayout;
    private ViewPager mPager;
    private ProgressBar mProgress;

    public static CSCTabsFragment newInstance(String aCityId) {
        Bundle args = new Bundle();
        args.putString(PARAM_CITY_ID, aCityId);

        CSCTabsFragment fragment = new CSCTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_csc_tabs, container, false);
        if (v != null) {
            mTabLayout = (TabLayout) v.findViewById(R.id.cscTabs);
            mPager = (ViewPager) v.findViewById(R.id.cscTabsPager);
            mProgress = (ProgressBar) v.findViewById(R.id.cscTabsProgress);
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.account_payment_csc_title));
        }

        mCityId = getArguments() != null ? getArguments().getString(PARAM_CITY_ID, null) : null;

        loadCscInformation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final FragmentManager manager = getFragmentManager();
        final List<Fragment> pages = new ArrayList<>(mPages);
        mPages.clear();
        // On a configuration change the pages are restored together with this fragment and found
        // again by the pager, so they stay.
        if (manager != null && !pages.isEmpty() && getActivity() != null && !getActivity().isChangingConfigurations()) {
            // Posted: the fragment manager is still busy with the transaction that removes this
            // fragment.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!manager.isDestroyed()) {
                        FragmentTransaction transaction = manager.beginTransaction();
                        for (Fragment page : pages) {
                            if (page.isAdded()) {
                                transaction.remove(page);
                            }
                        }
                        transaction.commitAllowingStateLoss();
                    }
                }
            });
        }
        mTabLayout = null;
        mPager = null;
        mProgress = null;
    }

    private void loadCscInformation() {
        mProgress.setVisibility(View.VISIBLE);

        // As in TabletCSCTabFragment, the request is started off the main thread and both results
        // are posted back through mHandler before any view is touched.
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
                        // Stored before the post, so the pages find the list when they are created.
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

    private void handleSuccessResult() {
        if (isAdded() && mPager != null) {
            mProgress.setVisibility(View.GONE);

            mPager.setAdapter(new CSCFragmentPagerAdapter(getFragmentManager()));
            mTabLayout.setupWithViewPager(mPager);
        }
    }

    /**
     * On error only the spinner is hidden.
     */
    private void failedToLoadCsc() {
        if (isAdded() && mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    private class CSCFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Class<? extends Fragment>> mSpecs = new ArrayList<>();
        private final String[] mTabs;

        CSCFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            // One title per page, in the order of mSpecs.
            mTabs = LSApplication.getInstance().getResources().getStringArray(R.array.account_payment_csc_tabs);

            mSpecs.add(CSCInCityFragment.class);
            mSpecs.add(CSCNearestFragment.class);
            mSpecs.add(CSCMapFragment.class);
        }

        @Override
        public Fragment getItem(int position) {
            return Fragment.instantiate(getActivity(), mSpecs.get(position).getName());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof Fragment && !mPages.contains(item)) {
                mPages.add((Fragment) item);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mPages.remove(object);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return Math.min(mTabs.length, mSpecs.size());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position];
        }
    }
}

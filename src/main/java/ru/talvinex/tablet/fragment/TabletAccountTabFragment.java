package ru.talvinex.tablet.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.R;
import ru.talvinex.fragment.AccountMyBetFragment;
import ru.talvinex.fragment.AccountMyBetsFragment;
import ru.talvinex.ui.MainActivity;

/**
 * Tablet "My bets": the history tabs All, Won, Lost and Pending in the activity's tab strip, each
 * an AccountMyBetsFragment. Opened by the drawer into mainContainer, or by the account list into
 * the content pane of TabletContainerAccountFragment.
 *
 * Like the phone AccountTabsFragment, the tab lists live in the activity's fragment manager, so a
 * tapped order (BetAdapter) opens AccountMyBetFragment with a back stack entry in
 * main_content_container. Inside the account screen that is the content pane, which the order
 * replaces; opened from the drawer, this fragment's own root is that pane and the order covers the
 * lists. BetAdapter clears the tab strip before it opens an order, so the tabs are set up again
 * when this fragment's view is rebuilt, or, in the drawer case, when the order is popped.
 */
public class TabletAccountTabFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private static final String TAG_PREFIX = "tablet_account_tab_";

    private static final AccountMyBetsFragment.CalculationState[] STATES = {
            AccountMyBetsFragment.CalculationState.Undefined,
            AccountMyBetsFragment.CalculationState.Winning,
            AccountMyBetsFragment.CalculationState.Losing,
            AccountMyBetsFragment.CalculationState.Waiting
    };

    /**
     * Kept in the instance, which survives on the back stack while an order is shown.
     */
    private int mSelectedTab;
    private TabLayout mTabLayout;

    /**
     * The tabs this fragment put into the activity's strip. Other screens put their own tabs
     * there after clearing it, and those must not reach this fragment.
     */
    private final List<TabLayout.Tab> mTabs = new ArrayList<>();

    private final FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // An order popped off this fragment's own pane leaves the strip empty. The checks skip
            // a fragment whose view is no longer on screen.
            if (mTabLayout != null && mTabLayout.getTabCount() == 0 && isResumed()
                    && getView() != null && ViewCompat.isAttachedToWindow(getView())
                    && !(getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content_container) instanceof AccountMyBetFragment)) {
                setupTabs(false);
            }
        }
    };

    /**
     * Public no-argument constructor: AccountPresenter creates this class by name.
     */
    public TabletAccountTabFragment() {
    }

    public static TabletAccountTabFragment newInstance() {
        return new TabletAccountTabFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tablet_fragment_account_tab, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        // Opened from the drawer this is the whole screen, so it names it and drops the menu of
        // the previous screen.
        if (getId() == R.id.mainContainer) {
            activity.getContentToolbar().getMenu().clear();
            activity.getPanelToolbar().setTitle(R.string.account_my_bet);
        }

        mTabLayout = activity.getTabLayout();
        mTabLayout.setVisibility(View.VISIBLE);

        // Lists kept from an earlier view may still hang in the old, removed layout, so the shown
        // one is rebuilt in the new tab content view.
        setupTabs(true);

        activity.getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        if (mTabLayout != null) {
            // The strip belongs to the activity, so the tabs go with this view.
            mTabLayout.removeOnTabSelectedListener(this);
            mTabLayout.removeAllTabs();
            mTabLayout = null;
        }
        mTabs.clear();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (mTabs.contains(tab)) {
            // A tap comes outside any transaction. Running the pending ones first makes the
            // detached state read in showTab current after quick taps.
            getActivity().getSupportFragmentManager().executePendingTransactions();
            showTab(mTabs.indexOf(tab), false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void setupTabs(boolean aRebuild) {
        mTabLayout.removeOnTabSelectedListener(this);
        mTabLayout.removeAllTabs();
        mTabs.clear();

        // The array holds one title per state, in the order of STATES. Only the remembered tab is
        // selected, so no listener call happens while adding.
        String[] titles = getResources().getStringArray(R.array.account_my_bet_tabs);
        for (int i = 0; i < STATES.length; i++) {
            TabLayout.Tab tab = mTabLayout.newTab().setText(titles[i]);
            mTabs.add(tab);
            mTabLayout.addTab(tab, i == mSelectedTab);
        }

        mTabLayout.addOnTabSelectedListener(this);
        showTab(mSelectedTab, aRebuild);
    }

    /**
     * Detaches the other lists and shows the picked one, creating it on its first use. A list that
     * is attached again keeps its loaded orders unless the filter changed. With aRebuild an
     * attached list is detached and attached in one transaction, which builds its view again in
     * the current tab content view.
     */
    private void showTab(int aPosition, boolean aRebuild) {
        mSelectedTab = aPosition;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < STATES.length; i++) {
            String tag = TAG_PREFIX + STATES[i].getId();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (i == aPosition) {
                if (fragment == null) {
                    transaction.add(R.id.tablet_account_tab_content,
                            AccountMyBetsFragment.newInstance(STATES[i].getId(), false), tag);
                } else if (fragment.isDetached()) {
                    transaction.attach(fragment);
                } else if (aRebuild) {
                    transaction.detach(fragment);
                    transaction.attach(fragment);
                }
            } else if (fragment != null && !fragment.isDetached()) {
                transaction.detach(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}

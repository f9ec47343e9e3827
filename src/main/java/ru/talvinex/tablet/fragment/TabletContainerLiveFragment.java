package ru.talvinex.tablet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.tablet.common.ExpandPaneListener;
import ru.talvinex.ui.MainActivity;

/**
 * Tablet Live screen: TabletLiveFragment (all, video and one row per sport) in a sliding left
 * pane, and the picked list in the content pane. Works like TabletContainerLineFragment; in
 * addition the left list is told whether the pane is open, since its rows lay out differently
 * when the pane is hidden.
 */
public class TabletContainerLiveFragment extends Fragment implements SlidingPaneLayout.PanelSlideListener,
        View.OnClickListener, ExpandPaneListener {

    private ExpandPaneListener mExpandListener;

    private View mExpandBtn;
    private SlidingPaneLayout mSlidingPaneLayout;
    /**
     * Starts from the session setting and then follows the pane, so the left list is only told
     * about real changes.
     */
    private boolean mIsPaneOpened;

    public static TabletContainerLiveFragment newInstance() {
        Bundle args = new Bundle();

        TabletContainerLiveFragment fragment = new TabletContainerLiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mIsPaneOpened = LSApplication.getInstance().getSessionSettings().isLivePaneOpened();

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.getContentToolbar().getMenu().clear();

            Toolbar toolbar = activity.getPanelToolbar();
            toolbar.setTitle(R.string.live_title);

            mExpandBtn = toolbar.findViewById(R.id.mainToolbarExpandBtn);
            // The expand button shows only while the pane is closed.
            mExpandBtn.setVisibility(mIsPaneOpened ? View.GONE : View.VISIBLE);
        }
        if (context instanceof ExpandPaneListener) {
            mExpandListener = (ExpandPaneListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mExpandListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSlidingPaneLayout = (SlidingPaneLayout) inflater.inflate(R.layout.tablet_fragment_container_live,
                container, false);

        mSlidingPaneLayout.findViewById(R.id.tablet_live_expand_btn).setOnClickListener(this);

        return mSlidingPaneLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // As in the Line container, both panes are replaced each time, so the content pane starts
        // again from the hint.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_panel_container, TabletLiveFragment.newInstance())
                .replace(R.id.main_content_container, TabletEmptySearchFragment.newInstance(false))
                .commitAllowingStateLoss();

        if (mIsPaneOpened) {
            mSlidingPaneLayout.openPane();
        }

        mSlidingPaneLayout.setPanelSlideListener(this);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Same thresholds as the Line container: below 0.1 the pane counts as closed, above 0.9 as
        // open, and offsets in between change nothing.
        if (slideOffset < 0.1f) {
            updatePaneState(false);
        } else if (slideOffset > 0.9f) {
            updatePaneState(true);
        }
    }

    @Override
    public void onPanelOpened(View panel) {
    }

    @Override
    public void onPanelClosed(View panel) {
    }

    @Override
    public void onPaneClick(View aView) {
        // Called by the activity's expand button to open the pane again.
        mSlidingPaneLayout.openPane();
    }

    @Override
    public void onClick(View v) {
        // The in-layout button hides the pane and tells the activity, which shows its expand
        // button.
        mSlidingPaneLayout.closePane();

        if (mExpandListener != null) {
            mExpandListener.onPaneClick(v);
        }
    }

    private void updatePaneState(boolean aIsOpened) {
        if (mIsPaneOpened == aIsOpened) {
            return;
        }
        mIsPaneOpened = aIsOpened;

        if (mExpandBtn != null) {
            mExpandBtn.setVisibility(aIsOpened ? View.GONE : View.VISIBLE);
        }

        Fragment panel = getFragmentManager().findFragmentById(R.id.main_panel_container);
        if (panel instanceof TabletLiveFragment) {
            ((TabletLiveFragment) panel).updateSlidingPane(aIsOpened);
        }
    }
}

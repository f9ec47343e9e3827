/*
 * Hosts the line screen on tablets as a sliding pane whose open state is remembered in session
 * settings. onAttach clears the activity's content toolbar menu, titles the panel toolbar and
 * shows its expand button only when the pane is remembered as closed. onActivityCreated puts the
 * categories list and an empty search page into the activity's containers, reopens the pane if it
 * was open, and then listens for slides. Each slide records the state and toggles the button. The
 * in-layout button closes the pane and forwards the click to a host that implements
 * ExpandPaneListener, while onPaneClick reopens the pane.
 */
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
import ru.talvinex.fragment.LineCategoriesFragment;
import ru.talvinex.tablet.common.ExpandPaneListener;
import ru.talvinex.ui.MainActivity;

public class TabletContainerLineFragment extends Fragment implements SlidingPaneLayout.PanelSlideListener,
        View.OnClickListener, ExpandPaneListener {

    /**
     * Held from onAttach to onDetach; it is null when the host does not implement the interface.
     */
    private ExpandPaneListener mExpandListener;

    /**
     * Found in onAttach and set only when the host is MainActivity.
     */
    private View mExpandBtn;
    private SlidingPaneLayout mSlidingPaneLayout;

    public static TabletContainerLineFragment newInstance() {
        Bundle args = new Bundle();

        TabletContainerLineFragment fragment = new TabletContainerLineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.getContentToolbar().getMenu().clear();

            Toolbar toolbar = activity.getPanelToolbar();
            toolbar.setTitle(R.string.line_title);

            mExpandBtn = toolbar.findViewById(R.id.mainToolbarExpandBtn);
            mExpandBtn.setVisibility(LSApplication.getInstance().getSessionSettings().isLinePaneOpened()
                    ? View.GONE
                    : View.VISIBLE);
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
        mSlidingPaneLayout = (SlidingPaneLayout) inflater.inflate(R.layout.tablet_fragment_container_line,
                container, false);

        mSlidingPaneLayout.findViewById(R.id.tablet_line_expand_btn).setOnClickListener(this);

        return mSlidingPaneLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getFragmentManager is the manager holding this fragment, so both replacements target
        // containers in the activity's layout. commitAllowingStateLoss lets them run even after
        // state was saved, though they can then be lost on restore.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_panel_container, LineCategoriesFragment.newInstance())
                .replace(R.id.main_content_container, TabletEmptySearchFragment.newInstance(true))
                .commitAllowingStateLoss();

        if (LSApplication.getInstance().getSessionSettings().isLinePaneOpened()) {
            mSlidingPaneLayout.openPane();
        }

        mSlidingPaneLayout.setPanelSlideListener(this);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Offsets from 0.1 to 0.9 change nothing, so a half-dragged pane keeps the last recorded
        // state. Example: 0.05 records closed and shows the button, while 0.95 records open and
        // hides it.
        if (slideOffset < 0.1f) {
            LSApplication.getInstance().getSessionSettings().setIsLinePaneOpened(false);
            mExpandBtn.setVisibility(View.VISIBLE);
        } else if (slideOffset > 0.9) {
            LSApplication.getInstance().getSessionSettings().setIsLinePaneOpened(true);
            mExpandBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelOpened(View panel) {
    }

    @Override
    public void onPanelClosed(View panel) {
    }

    /**
     * Reopens the pane; the recorded state and the button's visibility then follow from
     * onPanelSlide.
     */
    @Override
    public void onPaneClick(View aView) {
        mSlidingPaneLayout.openPane();
    }

    /**
     * Only the in-layout expand button registers this listener. Closing happens first, then the
     * host is told.
     */
    @Override
    public void onClick(View v) {
        mSlidingPaneLayout.closePane();

        if (mExpandListener != null) {
            mExpandListener.onPaneClick(v);
        }
    }
}

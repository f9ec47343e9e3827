package ru.talvinex.ui.common.view;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvinex.R;

/**
 * List of rows split into groups (sport topics, dates...). While the list scrolls, a pinned
 * header at the top shows the title and image of the group the first visible row belongs to, and
 * the next group's header row pushes it up as it reaches the top.
 * <p>
 * The content of the standard ListFragment (list, empty text, progress) is kept, so setListShown
 * and setEmptyText work as usual. The pinned header appears only once setHeaderView has been
 * called and only while the adapter implements {@link LSGroupListAdapter}.
 */
public class LSGroupListFragment extends ListFragment {

    /**
     * Implemented by the adapters of group lists; positions are adapter positions (list header
     * views not counted).
     */
    public interface LSGroupListAdapter {

        /**
         * Whether the row at this position is the header row of a group.
         */
        boolean isHeaderItemViewType(int position);

        /**
         * Title of the group the row belongs to, or null when the row has no group.
         */
        String getHeaderTitle(int position);

        /**
         * Image resource of the group the row belongs to, or 0 for none.
         */
        int getHeaderImage(int position);

        /**
         * Tells the adapter that the pinned header view now shows (VISIBLE) or no longer shows
         * the group whose header row is at this position.
         */
        void setContentVisibility(View view, int position, int visibility);
    }

    /**
     * Layout of the pinned header, 0 while none was set.
     */
    @LayoutRes
    private int mHeaderLayout;
    @IdRes
    private int mHeaderTitleId;
    @IdRes
    private int mHeaderImageId;

    private FrameLayout mHeaderContainer;
    private View mHeaderView;

    /**
     * Adapter position of the group header row last reported to the adapter, -1 for none.
     */
    private int mHeaderPosition = -1;
    /**
     * The adapter last told that the pinned header is shown, null when it is hidden.
     */
    private ListAdapter mReportedAdapter;

    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Also called by the list after every layout, so data changes refresh the header too.
            updateHeader();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_ls_group_list, container, false);
        final FrameLayout content = (FrameLayout) root.findViewById(R.id.groupListContent);
        // The standard list content goes under the pinned header.
        content.addView(super.onCreateView(inflater, content, savedInstanceState));

        mHeaderContainer = (FrameLayout) root.findViewById(R.id.groupListHeader);
        if (mHeaderLayout != 0) {
            inflateHeader(inflater);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(mScrollListener);
    }

    @Override
    public void onDestroyView() {
        mHeaderContainer = null;
        mHeaderView = null;
        mHeaderPosition = -1;
        mReportedAdapter = null;
        super.onDestroyView();
    }

    /**
     * Sets the pinned header of the list.
     *
     * @param layout  layout of the header.
     * @param titleId id of the TextView for the group title in that layout.
     * @param imageId id of the view for the group image in that layout, 0 for none.
     */
    public void setHeaderView(@LayoutRes int layout, @IdRes int titleId, @IdRes int imageId) {
        mHeaderLayout = layout;
        mHeaderTitleId = titleId;
        mHeaderImageId = imageId;
        // Before the view exists the header is inflated in onCreateView.
        if (mHeaderContainer != null) {
            inflateHeader(LayoutInflater.from(mHeaderContainer.getContext()));
            updateHeader();
        }
    }

    /**
     * Hides the pinned header. It comes back when the list shows a group again.
     */
    public void hideHeader() {
        hidePinnedHeader();
    }

    private void inflateHeader(LayoutInflater inflater) {
        hidePinnedHeader();
        mHeaderContainer.removeAllViews();
        mHeaderView = inflater.inflate(mHeaderLayout, mHeaderContainer, false);
        mHeaderContainer.addView(mHeaderView);
        mHeaderContainer.setVisibility(View.GONE);
    }

    private void updateHeader() {
        if (mHeaderContainer == null || mHeaderView == null || getView() == null) {
            return;
        }

        final ListView listView = getListView();
        final ListAdapter adapter = getListAdapter();
        if (!(adapter instanceof LSGroupListAdapter) || adapter.isEmpty()) {
            hidePinnedHeader();
            return;
        }

        final LSGroupListAdapter groupAdapter = (LSGroupListAdapter) adapter;
        // Header views of the list (banners) come before the adapter rows.
        final int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        if (first < 0 || first >= adapter.getCount()) {
            hidePinnedHeader();
            return;
        }

        final String title = groupAdapter.getHeaderTitle(first);
        if (title == null) {
            hidePinnedHeader();
            return;
        }

        // The group is identified by its header row: the nearest one at or above the first row.
        int groupPosition = first;
        while (groupPosition >= 0 && !groupAdapter.isHeaderItemViewType(groupPosition)) {
            groupPosition--;
        }
        if (groupPosition < 0) {
            groupPosition = first;
        }

        if (mHeaderTitleId != 0) {
            final View titleView = mHeaderView.findViewById(mHeaderTitleId);
            // Set only on change: this runs on every scroll step.
            if (titleView instanceof TextView && !TextUtils.equals(((TextView) titleView).getText(), title)) {
                ((TextView) titleView).setText(title);
            }
        }
        if (mHeaderImageId != 0) {
            final View imageView = mHeaderView.findViewById(mHeaderImageId);
            if (imageView != null) {
                final int image = groupAdapter.getHeaderImage(first);
                if (image != 0) {
                    if (imageView instanceof ImageView) {
                        ((ImageView) imageView).setImageResource(image);
                    } else {
                        imageView.setBackgroundResource(image);
                    }
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        // The first header row below the first visible row pushes the pinned header up once it
        // reaches it. Child i of the list shows adapter position first + i.
        int translation = 0;
        final int headerHeight = mHeaderContainer.getHeight();
        for (int i = 1; i < listView.getChildCount() && first + i < adapter.getCount(); i++) {
            if (groupAdapter.isHeaderItemViewType(first + i)) {
                final int top = listView.getChildAt(i).getTop();
                if (headerHeight > 0 && top < headerHeight) {
                    translation = top - headerHeight;
                }
                break;
            }
        }
        mHeaderContainer.setTranslationY(translation);
        mHeaderContainer.setVisibility(View.VISIBLE);

        // Reported once per group and adapter, not on every scroll step.
        if (mReportedAdapter != adapter || mHeaderPosition != groupPosition) {
            if (mReportedAdapter instanceof LSGroupListAdapter) {
                ((LSGroupListAdapter) mReportedAdapter).setContentVisibility(mHeaderView, mHeaderPosition, View.GONE);
            }
            mHeaderPosition = groupPosition;
            mReportedAdapter = adapter;
            groupAdapter.setContentVisibility(mHeaderView, groupPosition, View.VISIBLE);
        }
    }

    private void hidePinnedHeader() {
        if (mHeaderContainer != null) {
            mHeaderContainer.setVisibility(View.GONE);
        }
        // The adapter that was told the header is shown is told it is gone, even if the list has
        // another adapter by now.
        if (mReportedAdapter instanceof LSGroupListAdapter && mHeaderView != null) {
            ((LSGroupListAdapter) mReportedAdapter).setContentVisibility(mHeaderView, mHeaderPosition, View.GONE);
        }
        mReportedAdapter = null;
        mHeaderPosition = -1;
    }
}

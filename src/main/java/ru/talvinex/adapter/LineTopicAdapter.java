/*
 * Shows sporting topics as list rows, each with a count of matching child events, a favourite
 * toggle on tablets, and a tap that opens that topic's events in a fragment. setItems fills both
 * the shown list mItems and the unfiltered source mOriginalItems. TopicFilter rebuilds mItems from
 * mOriginalItems and records per-topic event counts in mFilteredChildren, which getView reads for
 * the count badge. The badges therefore reflect the last completed filter pass, because setItems
 * does not touch mFilteredChildren.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.fragment.LineEventsFragment;
import ru.talvinex.helper.LSFavoritesHelper;

public final class LineTopicAdapter
        extends LineBaseAdapter<Topic> {
    private final Activity mActivity;
    /**
     * Read once at construction. The row click listener asks the application again instead of
     * using this field.
     */
    private final boolean mIsTablet;

    /**
     * Created lazily by getFilter and then reused, so every caller gets the same TopicFilter
     * instance.
     */
    private TopicFilter mFilter;

    public LineTopicAdapter(Activity aContext,
                            int aTextViewResourceId,
                            List<Topic> aItems) {
        super(aContext, aTextViewResourceId, aItems);
        mActivity = aContext;
        mIsTablet = LSApplication.getInstance().isTablet();
    }



    /**
     * Both lists are cleared and refilled with the same topics, so the shown list and the filter's
     * source stay equal until the next filter pass. No notifyDataSetChanged is issued here.
     */
    public void setItems(List<Topic> aItems) {
        mItems.clear();
        mOriginalItems.clear();
        mItems.addAll(aItems);
        mOriginalItems.addAll(aItems);

        updateFilterRange();
    }

    @Override
    public View getView(final int aPosition,
                        View aConvertView,
                        @NonNull
                        ViewGroup aParent) {
        // Row views are recycled. A newly inflated row stores its PlaceHolder as the view tag, and
        // a recycled row reads it back, so findViewById runs once per inflated view.
        PlaceHolder placeHolder;

        if (aConvertView == null) {
            aConvertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.item_line_category, aParent, false);

            placeHolder = new PlaceHolder(aConvertView);

            aConvertView.setTag(placeHolder);
        } else {
            placeHolder = (PlaceHolder) aConvertView.getTag();
        }

        final Topic categoryItem = getItem(aPosition);


        if (categoryItem != null
                &&
                placeHolder != null) {
            // Topic rows never show the icon, and it is hidden on each bind in case a recycled row
            // had it visible.
            placeHolder.iconView.setVisibility(View.GONE);

            try {
                // The badge is hidden when the topic has no children or no count map exists. A
                // topic missing from mFilteredChildren shows 0, for example one whose three events
                // all failed the date check.
                if (categoryItem.hasChildren() && mFilteredChildren != null) {
                    placeHolder.countContainer.setVisibility(View.VISIBLE);
                    placeHolder.countView.setText(
                            new StringBuilder()
                                    .append("")
                                    .append(
                                            mFilteredChildren.containsKey(categoryItem) ? mFilteredChildren.get(categoryItem) : 0
                                    )
                                    .toString()
                    );
                } else {
                    placeHolder.countContainer.setVisibility(View.GONE);
                }
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }

            placeHolder.titleView.setText(categoryItem.getTitle());

            // On phones the favourite button keeps whatever visibility the layout or a recycled
            // row left it with.
            if (mIsTablet) {
                placeHolder.favoriteView.setVisibility(View.VISIBLE);
                // The selected state is set from the stored favourite status on each bind, so a
                // recycled row does not show the previous topic's star.
                placeHolder.favoriteView.setSelected(LSFavoritesHelper.isChampionatFavorite(categoryItem));
                placeHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View aView) {
                        LSFavoritesHelper.addChampionatToFavorite(categoryItem);

                        // The selection is flipped first, so the new state decides whether the
                        // topic is added to or removed from favourites.
                        aView.setSelected(!aView.isSelected());

                        if (aView.isSelected()) {
                            LSFavoritesHelper.addChampionatToFavorite(categoryItem);
                        } else {
                            LSFavoritesHelper.removeChampionatFromFavorite(categoryItem);
                        }
                    }
                });
            }

            // Tapping the row shows LineEventsFragment for this topic's nid and title.
            aConvertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View aView) {

                    FragmentTransaction fragmentTransaction = ((AppCompatActivity)mActivity)
                            .getSupportFragmentManager()
                            .beginTransaction();

                    // On phones the fragment replaces the main container and is added to the back
                    // stack, so Back returns to this list. On tablets it replaces the content pane
                    // with no back-stack entry.
                    if (!LSApplication.getInstance().isTablet()) {
                        fragmentTransaction.replace(R.id.mainContainer, LineEventsFragment.newFragment(
                                categoryItem.getNid(),
                                categoryItem.getTitle()
                        )).addToBackStack(null);
                    } else {
                        fragmentTransaction.replace(R.id.main_content_container, LineEventsFragment.newFragment(
                                categoryItem.getNid(),
                                categoryItem.getTitle()
                        ));
                    }

                    // The commit still goes through after the activity has saved its state. The
                    // cost is that this change may be lost on restore.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            });
        }

        return aConvertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new TopicFilter();
        }
        return mFilter;
    }

    private static class PlaceHolder {
        final ImageButton favoriteView;
        final ImageView iconView;
        final TextView titleView;
        final TextView countView;
        final View countContainer;

        PlaceHolder(View aRootView) {
            favoriteView = (ImageButton) aRootView.findViewById(R.id.btnLineCategoryItem);
            iconView     = (ImageView)   aRootView.findViewById(R.id.imageLineCategoryItem);
            titleView    = (TextView)    aRootView.findViewById(R.id.titleLineCategoryItem);
            countView     = (TextView) aRootView.findViewById(R.id.titleLineCategoryNumber);
            countContainer     = aRootView.findViewById(R.id.containerLineCategoryNumber);
        }
    }

    /**
     * The constraint is ignored. Topics are filtered only by their events' finish-bet dates,
     * checked through isFilteredDate.
     */
    private class TopicFilter
            extends Filter {

        @NonNull
        @Override
        protected FilterResults performFiltering(CharSequence aConstraint) {
            final FilterResults results = new FilterResults();
            final List<Topic> filteredTopics = new ArrayList<>();
            final List<Event> filtredEvents = new ArrayList<>();

            // The map is cleared at the start of each pass so counts from an earlier pass do not
            // carry over.
            mFilteredChildren.clear();

            for (Topic topic : mOriginalItems) {
                if (topic.hasChildren()) {
                    for (Event event : topic.getChildren()) {
                        if (isFilteredDate(event.getFinBetDate())) {
                            filtredEvents.add(event);
                            // Example: a topic whose events pass, fail and then pass the date
                            // check ends with a count of 2, and the topic is kept.
                            if (!mFilteredChildren.containsKey(topic)) {
                                mFilteredChildren.put(topic, 0);
                            }

                            mFilteredChildren.put(topic, mFilteredChildren.get(topic) + 1);
                        }
                    }
                }

                if (!filtredEvents.isEmpty()) {
                    filteredTopics.add(topic);
                }

                // The list is reused for each topic. Only whether it is empty decides if the topic
                // is kept.
                filtredEvents.clear();
            }

            results.values = filteredTopics;
            results.count = filteredTopics.size();


            return results;
        }


        @Override
        protected void publishResults(CharSequence aConstraint,
                                      @NonNull
                                      FilterResults aFilterResults) {

            // The filtered list replaces mItems while mOriginalItems is left alone, so the next
            // pass again starts from the full set.
            mItems = (List<Topic>) aFilterResults.values;

            notifyDataSetChanged();
        }
    }
}

/*
 * Renders flattened VFL search results as header rows for topics and odds rows for events. A topic
 * header shows a tour number taken from the global VFL line, and shows the parent's title only on
 * the first topic of each parent group. An event row gets a background that alternates by its
 * index among its siblings, the team names, and up to three win outcome views from a live
 * full-time block. Tapping an event row opens EventFragment in the activity's main container and
 * adds it to the back stack.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.common.view.LSOutcomeView;
import ru.talvinex.ui.event.EventFragment;

/**
 * Адаптер для событий ВФЛ
 */
public class SearchVflAdapter extends SearchBaseAdapter {

    /**
     * Used to inflate rows, read strings and open fragments; it is cast to AppCompatActivity when
     * a row is tapped.
     */
    private final Activity mActivity;

    public SearchVflAdapter(Activity activity) {
        this.mActivity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled topic header is reused, but event rows are inflated fresh on every call.
        if (getItemViewType(position) == TYPE_TOPIC && view == null) {
            view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_live_header, parent, false);
        } else if (getItemViewType(position) == TYPE_EVENT) {
            view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event_vfl, parent, false);
        }

        // The view stays null only for a position past the end of the list when no view was passed
        // in.
        if (view == null) {
            return null;
        }

        if (mItems.get(position) instanceof Topic) {
            Topic topic = (Topic) mItems.get(position);

            int pos = 0;
            // Tours come from the first type of the VFL line, whatever type this topic belongs to.
            // The list holds the remaining tours of 30. With 5 tours left and the topic at index
            // 0, pos is 25 and the title shows 26. With no line, or a topic not found (index -1),
            // the title shows 1 or 30 - size.
            if (LSAppHelper.getVflLine() != null && LSAppHelper.getVflLine().hasChildren()) {
                final List<Topic> tours = ((Type) LSAppHelper.getVflLine().getSortedChildren().get(0)).getSortedChildren();
                if (tours != null) {
                    // 30 - число туров
                    pos = (LSAppHelper.VFL_TOUR_COUNT - tours.size()) + tours.indexOf(topic);
                }
            }

            final String title = mActivity.getString(R.string.vfl_tour_number_title, pos + 1);
            ((TextView) view.findViewById(R.id.liveHeaderTitle)).setText(title);

            TextView textView = (TextView) view.findViewById(R.id.liveHeaderTypeTitle);
            if (textView != null) {
                // The parent title appears only on the list's first row or when no earlier topic
                // has the same parent, so each parent group gets one labelled header.
                if ((position == 0) || isFirstTopic(topic, position - 1)) {
                    textView.setText(topic.getParent().getTitle());
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (mItems.get(position) instanceof Event) {
            final Event event = (Event) mItems.get(position);

            final int pos;
            // Striping uses the event's index among its parent's sorted children, not its list
            // position. An event missing from that list gives -1, and -1 % 2 is -1, so it gets the
            // odd background.
            if (event.getParent() != null && event.getParent().hasChildren()) {
                pos = event.getParent().getSortedChildren().indexOf(event);
            } else {
                pos = 0;
            }
            view.setBackgroundResource(((pos % 2) == 0) ? R.drawable.list_selector : R.drawable.list_selector_odd);

            // Every odds slot starts hidden and is shown only when a matching outcome is found
            // below.
            view.findViewById(R.id.eventRateContainer).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.eventOutcome0).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.eventOutcome1).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.eventOutcome2).setVisibility(View.INVISIBLE);

            ((TextView) view.findViewById(R.id.eventTeam1)).setText(event.getTeam1());
            ((TextView) view.findViewById(R.id.eventTeam2)).setText(event.getTeam2());

            if (event.getBlocks() != null) {
                view.findViewById(R.id.eventRateContainer).setVisibility(View.INVISIBLE);
                for (Block block : event.getBlocks()) {
                    // Only blocks that are live-enabled and full-time show odds. Each such block
                    // makes the container visible, and a later block can overwrite the same three
                    // slots.
                    if (block.isLiveEnabled() && block.isFullTime() && block.getChildren() != null) {
                        view.findViewById(R.id.eventRateContainer).setVisibility(View.VISIBLE);

                        // Исходы
                        for (Group group : block.getChildren()) {
                            // Win groups fill the outcome slots. A handicap group with children
                            // ends the scan of this block's groups, so no win group after it is
                            // shown.
                            if (group.isWin() && group.hasChildren()) {
                                // Победители
                                for (Outcome outcome : group.getChildren()) {

                                    LSOutcomeView outcomeView = null;
                                    // Team 1 goes to slot 0, a draw to slot 1 and team 2 to slot
                                    // 2; outcomes of any other kind are skipped.
                                    if (outcome.isTeam1()) {
                                        outcomeView = (LSOutcomeView) view.findViewById(R.id.eventOutcome0);
                                        outcomeView.setVisibility(View.VISIBLE);
                                    } else if (outcome.isTeam2()) {
                                        outcomeView = (LSOutcomeView) view.findViewById(R.id.eventOutcome2);
                                        outcomeView.setVisibility(View.VISIBLE);
                                    } else if (outcome.isNoWinner()) {
                                        outcomeView = (LSOutcomeView) view.findViewById(R.id.eventOutcome1);
                                        outcomeView.setVisibility(View.VISIBLE);
                                    }

                                    if (outcomeView != null) {
                                        outcomeView.setBasketType(LSEventType.Vfl);
                                        outcomeView.setVisibility(View.VISIBLE);
                                        outcomeView.setEnabled(block.isLiveEnabled());
                                        outcomeView.setOutcome(outcome);
                                    }
                                }
                            } else if (group.isFora() && group.hasChildren()) {
                                // Фора
                                break;
                            }
                        }

                    }
                }

            }

            // The listener captures this row's event. The fragment replaces the main container, is
            // tagged with FRAGMENT_TAG and can be popped with Back.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActivity != null) {
                        ((AppCompatActivity) mActivity).getSupportFragmentManager()
                                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .replace(R.id.mainContainer, EventFragment.newInstance(event, LSEventType.Vfl, true), EventFragment.FRAGMENT_TAG)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });
        }
        return view;
    }
}

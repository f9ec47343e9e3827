/*
 * Shows VFL events with team names, alternating backgrounds and odds: win outcomes in three slots
 * and, in landscape, up to three total outcomes. The row layout differs by orientation, told apart
 * by whether an eventTotal1 view exists, so a recycled row from the other orientation is inflated
 * again. Odds come from each event's live-enabled, full-time blocks.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.common.view.LSOutcomeView;

/**
 * Адаптер для событий ВФЛ
 */
public final class VflEventAdapter extends ArrayAdapter<Event> {

    /**
     * Supplies the resources that give the current orientation, and the inflater.
     */
    private final Context mCtx;

    /**
     * Конструктор.
     *
     * @param context контекст приложения
     * @param objects список событий
     */
    public VflEventAdapter(Context context, List<Event> objects) {
        super(context, R.layout.item_event_vfl, objects);
        mCtx = context;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int orientation = mCtx.getResources().getConfiguration().orientation;

        // && binds tighter than ||, so a new row is inflated when there is no view, when in
        // landscape the reused row lacks eventTotal1, or when in portrait it has one.
        if (view == null || orientation == Configuration.ORIENTATION_LANDSCAPE
                && view.findViewById(R.id.eventTotal1) == null
                || orientation == Configuration.ORIENTATION_PORTRAIT
                && view.findViewById(R.id.eventTotal1) != null) {
            view = ((LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event_vfl, parent, false);
        }

        final Event event = getItem(position);
        if (event == null || view == null) {
            return view;
        }

        // The stripe comes from the event's index among its parent's sorted children, so the event
        // needs a parent. Example: index 3 gives the odd background.
        final int pos = event.getParent().getSortedChildren().indexOf(event);
        view.setBackgroundResource(((pos % 2) == 0) ? R.drawable.list_selector : R.drawable.list_selector_odd);

        view.findViewById(R.id.eventRateContainer).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.eventOutcome0).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.eventOutcome1).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.eventOutcome2).setVisibility(View.INVISIBLE);
        // The total slots are hidden only in landscape; in portrait these lookups are skipped.
        if (mCtx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.findViewById(R.id.eventTtl1).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.eventTtl2).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.eventTtl3).setVisibility(View.INVISIBLE);
        }

        ((TextView) view.findViewById(R.id.eventTeam1)).setText(event.getTeam1());
        ((TextView) view.findViewById(R.id.eventTeam2)).setText(event.getTeam2());

        if (event.getBlocks() != null) {
            view.findViewById(R.id.eventRateContainer).setVisibility(View.INVISIBLE);
            for (Block block : event.getBlocks()) {
                if (block.isLiveEnabled() && block.isFullTime() && block.getChildren() != null) {
                    view.findViewById(R.id.eventRateContainer).setVisibility(View.VISIBLE);

                    // Исходы
                    for (Group group : block.getChildren()) {
                        // Win outcomes go to slot 0 for team 1, slot 1 for a draw and slot 2 for
                        // team 2; other outcomes are ignored.
                        if (group.isWin() && group.hasChildren()) {
                            // Победители
                            for (Outcome outcome : group.getChildren()) {

                                LSOutcomeView outcomeView = null;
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
                        } else if (group.isTotal() && group.hasChildren()) {
                            // Тоталы
                            boolean isFirst = true;
                            // Goes up before each slot is filled: 2 for the first outcome, then 3
                            // and beyond, and any value other than 2 selects eventTtl3.
                            int posTtl = 1; // позиция тотала
                            for (Outcome outcome : group.getChildren()) {
                                LSOutcomeView view1;

                                // The first outcome fills eventTtl1 through setAdOutcome and then
                                // also eventTtl2 through setOutcome. Example with outcomes A, B
                                // and C: A fills eventTtl1 and eventTtl2, B fills eventTtl3, then
                                // C overwrites eventTtl3. If the group is an extra-time total and
                                // its first outcome has isAdZero, no total is shown.
                                if (isFirst) {
                                    // основной тотал, идет отдельно
                                    if (group.isExTotal() && outcome.isAdZero()) {
                                        //допвремя, 0 голов
                                        break;
                                    }

                                    isFirst = false;
                                    view1 = (LSOutcomeView) view.findViewById(R.id.eventTtl1);
                                    // Each total slot is null-checked because the inflated layout
                                    // may not contain it.
                                    if (view1 != null) {
                                        view1.setAdOutcome(outcome);
                                        view1.setVisibility(View.VISIBLE);
                                        view1.setBasketType(LSEventType.Vfl);
                                    }
                                }

                                posTtl++;
                                view1 = (LSOutcomeView) view.findViewById(posTtl == 2 ? R.id.eventTtl2 : R.id.eventTtl3);
                                if (view1 != null) {
                                    view1.setOutcome(outcome);
                                    view1.setVisibility(View.VISIBLE);
                                    view1.setBasketType(LSEventType.Vfl);
                                }
                            }
                            // Only the first total group with children is shown; this ends the
                            // scan of the block's groups.
                            break;
                        }
                    }

                }
            }

        }
        return view;
    }
}

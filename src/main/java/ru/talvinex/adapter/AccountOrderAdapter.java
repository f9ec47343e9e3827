/*
 * Renders a bet history list with one row per BetType, reading only the first topic, event, block,
 * group and outcome of each bet. Each bind fills in the date, type image, teams, score, a
 * description line, and the outcome value and state. The colors for the state are read from
 * resources once in the constructor. The score shows only when it is non-empty and the outcome is
 * settled as Won or Lose.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import ru.talvinex.R;
import ru.talvinex.api.model.history.BetEvent;
import ru.talvinex.api.model.history.BetGroup;
import ru.talvinex.api.model.history.BetOutcome;
import ru.talvinex.api.model.history.BetType;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.utils.LSTimeZoneUtils;

public final class AccountOrderAdapter extends ArrayAdapter<BetType> {
	/**
	 * Supplied by the caller and passed to LSTimeZoneUtils to render the event date.
	 */
	private final SimpleDateFormat mFormatter;
    private final int mWaitingColor;
    private final int mWinColor;
    private final int mLoseColor;

	public AccountOrderAdapter(Context context, BetType[] objects, SimpleDateFormat formatter) {
		super(context, R.layout.item_my_bet_info, objects);
		mFormatter = formatter;
        mWaitingColor = context.getResources().getColor(R.color.my_bet_title_grey);
        mWinColor = context.getResources().getColor(R.color.my_bet_title_green);
        mLoseColor = context.getResources().getColor(R.color.my_bet_title_red);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Rows are inflated only when no recycled view is supplied; each field below is set again
		// on every bind, so reuse leaves no stale values.
		if (null == convertView) {
			v = ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_my_bet_info, parent, false);
		} else {
			v = convertView;
		}

		BetType item = getItem(position);
		if (null != item) {
			// Expects each nested array to hold at least one element, since only index 0 is read
			// at every level.
			BetEvent event = item.getTopics()[0].getEvents()[0];
			BetOutcome outcome = event.getBlocks()[0].getGroups()[0].getOutcomes()[0];

			TextView tv = (TextView) v.findViewById(R.id.itemBetInfoTimeView);
			tv.setText(LSTimeZoneUtils.format(mFormatter, event.getFindBetDate()));

			v.findViewById(R.id.itemBetInfoImage).setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(item.getName()));

			tv = (TextView) v.findViewById(R.id.itemBetInfoTeam1View);
			tv.setText(event.getTeam1());

			tv = (TextView) v.findViewById(R.id.itemBetInfoTeam2View);
			tv.setText(event.getTeam2());

			tv = (TextView) v.findViewById(R.id.itemBetInfoScoreView);
			// INVISIBLE rather than GONE keeps the score's space in the row; for example, a Won
			// outcome with a score shows it on green, while a pending one hides it.
			tv.setVisibility((!TextUtils.isEmpty(event.getScore())
					&& ((BetOutcome.CalcState.Won == outcome.getState()) || (BetOutcome.CalcState.Lose == outcome.getState())))
					? View.VISIBLE : View.INVISIBLE);
			tv.setText(event.getScore());
            /* set background for the score */
            tv.setBackgroundResource(outcome.getState() == BetOutcome.CalcState.Won ? R.drawable.bet_status_green : R.drawable.bet_status_red);

			BetGroup group = event.getBlocks()[0].getGroups()[0];
			String comment;
			// The description format depends on the group kind; a total group named Total with ad
			// value 2.5, block Match and title Over gives "Total 2.5 (Match) - Over", while a fora
			// group puts the ad value last.
			if (group.isTotal()) {
				comment = String.format("%s %s (%s) - %s", group.getName(), outcome.getAdValue(), event.getBlocks()[0].getName(), outcome.getTitle());
			}
			else if (group.isFora()) {
				comment = String.format("%s (%s) %s %s", group.getName(), event.getBlocks()[0].getName(), outcome.getTitle(), outcome.getAdValue());
			}
			else {
				comment = String.format("%s (%s) - %s", group.getName(), event.getBlocks()[0].getName(), outcome.getTitle());
			}
			tv = (TextView) v.findViewById(R.id.itemBetInfoCommentView);
			tv.setText(comment);

			tv = (TextView) v.findViewById(R.id.itemBetInfoBetView);
			tv.setText(outcome.getValue());

			tv = (TextView) v.findViewById(R.id.itemBetInfoStatusView);
			tv.setText(outcome.getState().toString());
            // Won maps to green, Lose to red, and any other state to grey.
            tv.setTextColor(outcome.getState() == BetOutcome.CalcState.Won ? mWinColor : outcome.getState() == BetOutcome.CalcState.Lose ? mLoseColor : mWaitingColor);
		}

		return v;
	}
}

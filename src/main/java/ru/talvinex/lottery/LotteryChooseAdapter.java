/*
 * Adapter that draws each lottery ticket as a row showing its amount, its expiry date and a check
 * mark on at most one selected row. Rows reuse inflated views through a holder kept in the view
 * tag, and the date text comes from an array of format strings, one per month.
 */
package ru.talvinex.lottery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.lottery.LotteryTicket;

public class LotteryChooseAdapter extends ArrayAdapter<LotteryTicket> {
	/**
	 * Index of the checked row; the starting value of -1 checks no row.
	 */
	private int mPosition = -1;
	private final String[] mFreeBetMonth;

	public LotteryChooseAdapter(Context aContext, List<LotteryTicket> aObjects) {
		super(aContext, R.layout.item_lottery_ticket, aObjects);
		mFreeBetMonth = aContext.getResources().getStringArray(R.array.free_bet_month);
	}

	public void setSelectedPosition(int aPosition) {
		mPosition = aPosition;
		// Redraws the visible rows so the mark moves at once.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaceHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lottery_ticket, parent, false);
			holder = new PlaceHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (PlaceHolder) convertView.getTag();
		}
		LotteryTicket item = getItem(position);
		if (item != null && holder != null) {
			holder.mAmountView.setText(item.getLocalizedAmount());
			// INVISIBLE rather than GONE keeps the mark's space reserved, so the row layout does
			// not shift when the selection changes.
			holder.mCheckerView.setVisibility(position == mPosition ? View.VISIBLE : View.INVISIBLE);
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			cal.setTime(item.getExpiredDate());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so the array needs one entry per month, and each entry
			// takes the day and then the year; for example, day 5 of the third month picks
			// mFreeBetMonth[2] and formats it with 5 and the year.
			holder.mDateView.setText(String.format(mFreeBetMonth[month], day, year));
		}
		return convertView;
	}

	private static class PlaceHolder {
		public final TextView mAmountView;
		public final TextView mDateView;
		public final View mCheckerView;

		public PlaceHolder(View aRootView) {
			mAmountView = (TextView) aRootView.findViewById(R.id.item_ticket_title);
			mDateView = (TextView) aRootView.findViewById(R.id.item_ticket_time);
			mCheckerView = aRootView.findViewById(R.id.item_ticket_check);
		}
	}

}

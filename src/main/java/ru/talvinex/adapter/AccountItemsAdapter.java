/*
 * Renders account menu rows from triplets of title, row type and an extra object, and draws
 * divider rows from a separate layout. The row kind comes from comparing the triplet's second
 * value against the TYPE_ constants. Freebet rows show a counter read from LSAppHelper on each
 * bind. Calendar rows show the count given to the constructor and hide it when that count is zero.
 */
package ru.talvinex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.utils.Triplet;

public class AccountItemsAdapter extends ArrayAdapter<Triplet<String, Integer, Object>> {

	public static final int TYPE_FRAGMENT = 0;
	public static final int TYPE_DIVIDER = 1;
	public static final int TYPE_WEB = 2;
	public static final int TYPE_EMAIL = 3;
	public static final int TYPE_FREEBET = 4;
	public static final int TYPE_CALENDAR = 5;
    public static final int TYPE_PDF = 6;
    public static final int TYPE_CALL = 7;

	/**
	 * Fixed at construction, so showing a new calendar count needs a new adapter.
	 */
	private final int mCalendarCount;

	public AccountItemsAdapter(Context context, List<Triplet<String, Integer, Object>> items, int aCalendarCount) {
		super(context, R.layout.item_account, items);
		mCalendarCount = aCalendarCount;
	}

	@Override
	public int getViewTypeCount() {
		// Only two recycling pools exist: divider rows and every other row, which all share the
		// item_account layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions past the end fall back to the regular row type instead of reading a missing
		// item.
		if (position < getCount())
			return (TYPE_DIVIDER != getItem(position).getSecond()) ? TYPE_FRAGMENT : TYPE_DIVIDER;
		return TYPE_FRAGMENT;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		final int type = getItemViewType(position);
		View v = null;

		if (type == TYPE_FRAGMENT) {
			final ViewHolder viewHolder;

			// A recycled view is only ever handed back within the same type pool, so here its tag
			// holds a ViewHolder and not a divider.
			if (convertView == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.item_account, parent, false);
				viewHolder = new ViewHolder(v);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			Triplet<String, Integer, Object> titleId = getItem(position);
			if (null != titleId) {
				viewHolder.mTitleView.setText(titleId.getFirst());
				if (TYPE_FREEBET == titleId.getSecond()) {
					viewHolder.mCounterContainer.setVisibility(View.VISIBLE);
					viewHolder.mCounterView.setText(String.format("%d", LSAppHelper.getLotteriesCount()));
				} else if (TYPE_CALENDAR == titleId.getSecond()) {
					// For example, a count of 0 hides the badge, while 3 shows it with the text 3.
					viewHolder.mCounterContainer.setVisibility(mCalendarCount > 0 ? View.VISIBLE : View.GONE);
					viewHolder.mCounterView.setText(String.format("%d", mCalendarCount));
				} else {
					viewHolder.mCounterContainer.setVisibility(View.GONE);
				}
			}
		} else {
			// Dividers are inflated fresh on each call and disabled, with no holder or reuse.
			v = LayoutInflater.from(getContext()).inflate(R.layout.item_account_divider, parent, false);
			v.setEnabled(false);
		}

		return v;
	}


	private static class ViewHolder {
		final TextView mTitleView;
		final View mCounterContainer;
		final TextView mCounterView;


		public ViewHolder(View aRootView) {
			mTitleView = (TextView) aRootView.findViewById(android.R.id.text1);
			mCounterContainer = (View) aRootView.findViewById(R.id.accountItemContainer);
			mCounterView = (TextView) aRootView.findViewById(R.id.accountItemNumber);
		}
	}

}

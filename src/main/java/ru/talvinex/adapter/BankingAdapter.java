/*
 * Lists banking options and marks a single selected entry with a check image. Null list entries
 * act as header rows with a separate layout. Non-null entries show an image and the localized
 * name, plus the amount and the ruble string when an amount is present. Calling setSelectedInfo
 * replaces the selection and refreshes the list.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.banking.BankingInfo;

public final class BankingAdapter extends BaseAdapter {
	private final List<BankingInfo> mItems;
	private final Context mCtx;
	/**
	 * Compared by reference in getView, so the selection must be the same object held in the list
	 * to be marked.
	 */
	private BankingInfo mSelectedInfo;

	public BankingAdapter(Context aCtx, List<BankingInfo> objects, BankingInfo aSelectedInfo) {
		mCtx = aCtx;
		mItems = objects;
		mSelectedInfo = aSelectedInfo;
	}

	public void setSelectedInfo(BankingInfo aInfo) {
		mSelectedInfo = aInfo;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position)	{
		// Returns null for out-of-range positions rather than throwing.
		return (position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position)	{
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header (a null entry or an out-of-range position) and type 1 is a banking
		// row, which keeps header views out of the PlaceHolder path.
		return (position < mItems.size() && null != mItems.get(position)) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Stays null for header rows, which skips the binding block below.
		PlaceHolder placeHolder = null;
		final int type = getItemViewType(position);

		if (type == 0) {
			if (convertView == null) {
				v = (LayoutInflater.from(mCtx).inflate(R.layout.item_banking_header, parent, false));
			} else {
				v = convertView;
			}
		} else if (convertView == null) {
			v = LayoutInflater.from(mCtx).inflate(R.layout.item_banking, parent, false);
			placeHolder = new PlaceHolder(v);
			v.setTag(placeHolder);
		} else {
			v = convertView;
			placeHolder = (PlaceHolder) v.getTag();
		}

		BankingInfo info = (BankingInfo) getItem(position);
		if (null != info && null != placeHolder) {
			v.setBackgroundColor(0xFFFFFFFF);
			placeHolder.imageBanking.setVisibility(View.VISIBLE);
			placeHolder.imageBanking.setBackgroundResource(info.getImageResource());
			placeHolder.textBanking.setVisibility(View.VISIBLE);
			// With an amount, the text reads name, amount and ruble string separated by spaces;
			// otherwise only the name is shown.
			if(!TextUtils.isEmpty(info.getAmount())){
				placeHolder.textBanking.setText(info.getLocalizedName() + " " + info.getAmount() + " " + mCtx.getString(R.string.ruble));
			}
			else {
				placeHolder.textBanking.setText(info.getLocalizedName());
			}
			// Only the entry identical to mSelectedInfo shows the checker; the rest stay INVISIBLE
			// and keep its space.
			placeHolder.imageChecker.setVisibility(mSelectedInfo != info ? View.INVISIBLE : View.VISIBLE);
		}

		return v;
	}

	private static class PlaceHolder {
		private final ImageView imageBanking;
		private final TextView textBanking;
		private final ImageView imageChecker;

		public PlaceHolder(View aRootView) {
			imageBanking = (ImageView) aRootView.findViewById(R.id.imageBanking);
			textBanking = (TextView) aRootView.findViewById(R.id.textBanking);
			imageChecker = (ImageView) aRootView.findViewById(R.id.imageChecker);
		}
	}
}

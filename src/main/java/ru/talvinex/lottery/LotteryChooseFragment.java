/*
 * Tablet version of the ticket chooser, shown inside a dialog fragment whose toolbar holds the
 * done item. View setup reads the stored ticket and list from LSAppHelper and marks the current
 * row, and taps change only the local selection. A call to onApply through the close-dialog
 * listener stores the choice and broadcasts FREE_BET_UPDATE_ACTION so receivers can refresh.
 * onCancel leaves the stored ticket as it was.
 */
package ru.talvinex.lottery;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.tablet.dialog.TabletBaseDialogFragment;
import ru.talvinex.tablet.dialog.TabletFreebetDialogFragment;

public class LotteryChooseFragment extends ListFragment
		implements TabletBaseDialogFragment.OnCloseDialogListener {
	private LotteryTicket mSelectedTicket;
	private LotteryChooseAdapter mAdapter;
	/**
	 * Stays null when the parent fragment or its view is missing, which is why the click handler
	 * checks it first.
	 */
	private MenuItem menuItemApply;
	/**
	 * Intent action sent after a ticket is applied; receivers must register for this exact string.
	 */
	public static final String FREE_BET_UPDATE_ACTION = "ru.talvinex.lottery.FREE_BET_UPDATE_ACTION";

	public static LotteryChooseFragment newInstance() {
		return new LotteryChooseFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSelectedTicket = LSAppHelper.getTicket();
		final Fragment parent = getParentFragmentSupport();
		if (parent != null && parent.getView() != null) {
			final Toolbar toolbar = (Toolbar) parent.getView().findViewById(R.id.dialog_toolbar);
			menuItemApply = toolbar.getMenu().findItem(R.id.menu_lottery_ticket_done);
			menuItemApply.setVisible(mSelectedTicket != null);
		}
		mAdapter = new LotteryChooseAdapter(getActivity(), LSAppHelper.getLotteries());
		setListAdapter(mAdapter);
		// When no ticket is stored, indexOf gives -1, so no row is marked.
		mAdapter.setSelectedPosition(LSAppHelper.getLotteries().indexOf(mSelectedTicket));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mSelectedTicket = (LotteryTicket) l.getAdapter().getItem(position);
		mAdapter.setSelectedPosition(position);
		if (menuItemApply != null) {
			menuItemApply.setVisible(mSelectedTicket != null);
		}
	}

	@Override
	public void onApply() {
		LSAppHelper.setTicket(mSelectedTicket);
		getContext().sendBroadcast(new Intent(FREE_BET_UPDATE_ACTION));
	}

	@Override
	public void onCancel() {
	}

	private Fragment getParentFragmentSupport() {
		// Below API 17 the dialog is found in the activity's fragment manager by its tag; from API
		// 17 on, getParentFragment is used.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
				getActivity().getSupportFragmentManager()
						.findFragmentByTag(TabletFreebetDialogFragment.TAG) :
				getParentFragment();
	}
}

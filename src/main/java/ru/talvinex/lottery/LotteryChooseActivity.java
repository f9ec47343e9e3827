/*
 * Lets the user pick one free-bet lottery ticket from a list on a phone screen and save it as the
 * app-wide choice. onCreate reads the stored ticket and the ticket list from LSAppHelper, builds
 * the toolbar and marks the stored ticket in LotteryChooseAdapter. Row taps change only the local
 * selection. The stored ticket is written back only when the done item is pressed, so leaving
 * through the navigation icon discards the pick.
 */
package ru.talvinex.lottery;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.utils.MenuTintUtils;

public class LotteryChooseActivity extends ListActivity
		implements Toolbar.OnMenuItemClickListener {

	/**
	 * Pending choice that stays local until the done item is pressed; null means nothing is picked
	 * yet.
	 */
	private LotteryTicket mSelectedTicket;
	private LotteryChooseAdapter mAdapter;
	private MenuItem menuItemApply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery_choose);
		mSelectedTicket = LSAppHelper.getTicket();

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(this.getString(R.string.free_bet_count,
				LSAppHelper.getLotteriesCount()));
		toolbar.inflateMenu(R.menu.menu_lottery_ticket);
		menuItemApply = toolbar.getMenu().findItem(R.id.menu_lottery_ticket_done);
		// The done item stays hidden until a ticket is selected, so a screen opened with no stored
		// ticket cannot apply a null one.
		menuItemApply.setVisible(mSelectedTicket != null);
		int color = ContextCompat.getColor(this, R.color.color_primaryText);
		Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_back_light);
		toolbar.setNavigationIcon(MenuTintUtils.tintDrawable(icon, color));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.setOnMenuItemClickListener(this);
		mAdapter = new LotteryChooseAdapter(this, LSAppHelper.getLotteries());
		setListAdapter(mAdapter);
		// indexOf gives -1 when no ticket is stored or it is not in the list, and -1 matches no
		// row, so no check mark is shown.
		mAdapter.setSelectedPosition(LSAppHelper.getLotteries().indexOf(mSelectedTicket));
		MenuTintUtils.tintAllIcons(toolbar.getMenu(), color);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mSelectedTicket = (LotteryTicket) l.getAdapter().getItem(position);
		mAdapter.setSelectedPosition(position);
		menuItemApply.setVisible(mSelectedTicket != null);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Stays false for any other item id, so the toolbar treats that click as not handled.
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				result = true;
				finish();
				break;
			case R.id.menu_lottery_ticket_done:
				result = true;
				LSAppHelper.setTicket(mSelectedTicket);
				finish();
				break;
		}
		return result;
	}
}

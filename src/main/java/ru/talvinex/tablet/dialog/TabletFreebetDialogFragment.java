/*
 * Tablet dialog that hosts the lottery selection fragment, with a back arrow, a title showing the
 * free-bet count and a done item. Done lets the hosted content apply its choice through
 * OnCloseDialogListener, if it implements it, then closes the dialog.
 */
package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.lottery.LotteryChooseFragment;

public class TabletFreebetDialogFragment extends TabletBaseDialogFragment implements Toolbar.OnMenuItemClickListener {

	public static final String TAG = TabletFreebetDialogFragment.class.getSimpleName();

	public static void showInstance(final FragmentManager aFragmentManager) {
		final TabletFreebetDialogFragment fragment = new TabletFreebetDialogFragment();
		fragment.show(aFragmentManager, TAG);
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShowBack = true;
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mToolbar.inflateMenu(R.menu.menu_lottery_ticket);
		// The count comes from LSAppHelper.getLotteriesCount when the view is created and is not
		// refreshed afterward.
		mTitleView.setText(getString(R.string.free_bet_count, LSAppHelper.getLotteriesCount()));
		getChildFragmentManager().beginTransaction().replace(R.id.dialog_content, LotteryChooseFragment.newInstance()).commitAllowingStateLoss();
		mToolbar.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.menu_lottery_ticket_done: {
				// The child is looked up by container id. If it does not implement the listener,
				// the dialog closes without applying anything. Other items return false.
				final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.dialog_content);
				if (fragment instanceof OnCloseDialogListener) {
					((OnCloseDialogListener) fragment).onApply();
				}
				dismissAllowingStateLoss();
				result = true;
			}
			break;
		}
		return result;
	}
}

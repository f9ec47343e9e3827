/*
 * Shows the live-event basket in a tablet dialog, or first asks the user to finish an account step
 * in a web dialog. In the ru.com app with an account, showInstance checks email confirmation, then
 * mobile confirmation, then the confirm status. The first unmet check picks a message and URL, and
 * a yes/no prompt replaces the basket. Inside the dialog the menu toggles an edit mode. Edit,
 * delete and finish are sent as UPDATE_CONTENT broadcasts carrying an EditCommand name, and while
 * editing the back arrow becomes a confirm icon that ends edit mode.
 */
package ru.talvinex.tablet.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserAccount;
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactory;
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactoryImpl;
import ru.talvinex.controller.rucomurl.urlfactory.RuComLoginData;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.fragment.TabletBasketFragment;
import ru.talvinex.utils.LSDialog;

public class TabletBasketTabDialogFragment extends TabletBaseDialogFragment implements Toolbar.OnMenuItemClickListener {

	public static final String TAG = TabletBasketTabDialogFragment.class.getSimpleName();
	/**
	 * Extra key whose value is the name of an EditCommand constant.
	 */
	public static final String EDIT_MODE = "ru.talvinex.tablet.dialog.TabletBaseDialogFragment.EDIT_MODE";

	private MenuItem mEditItem;
	private MenuItem mDeleteItem;
	private MenuItem mClearItem;
	/**
	 * True from the edit item until completeEditMode; decides whether the navigation icon ends
	 * editing or closes the dialog.
	 */
	private boolean mIsEditMode;

	public static void showInstance(@NonNull final Context context, @NonNull final FragmentManager aFragmentManager) {
		final LSUser user = LSUser.getInstance();
		final LSUserAccount userAccount = user.getUserAccount();
		String title = null;
		RuComLoginData loginData = null;
		// Only the first unmet check sets the title and the login data. For example, email
		// confirmed but mobile not gives the cupis message and the accounts URL, and a confirm
		// status other than 1 gives the shops URL.
		if (LSApplication.getInstance().isRuComApp() && userAccount != null) {
			RuComAccountUrlsFactory urlsFactory = new RuComAccountUrlsFactoryImpl(LSApplication.getInstance().getConfiguration(), LSUser.getInstance());
			if (!userAccount.getEmailConfirmed()) {
				title = Html.fromHtml(context.getString(R.string.ru_com_coupon_email)).toString();
				loginData = urlsFactory.createPersonalUrl();
			} else if (!userAccount.getMobileConfirmed()) {
				title = Html.fromHtml(context.getString(R.string.ru_com_coupon_cupis)).toString();
				loginData = urlsFactory.createAccountsUrl();
			} else if (userAccount.getConfirmStatus() != 1) {
				title = Html.fromHtml(context.getString(R.string.ru_com_coupon_csc)).toString();
				loginData = urlsFactory.createShopsUrl();
			}
		}

		final RuComLoginData loginDataFinal = loginData;
		final String titleFinal = title;
		// When no check matched, title stays null and the basket opens directly. Otherwise the
		// basket is not shown, and only the yes button opens the web dialog.
		if (!TextUtils.isEmpty(title)) {
			new LSDialog.Builder(context)
						.message(title)
						.buttons(new int[]{R.string.yes, R.string.no})
						.positiveHandler(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TabletWebDialogFragment.showInstance(aFragmentManager, titleFinal, loginDataFinal.getUrl(), loginDataFinal.getPostData(), loginDataFinal.getHeaders());
							}
						})
						.negativeHandler(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
		} else {
			final TabletBasketTabDialogFragment fragment = new TabletBasketTabDialogFragment();
			fragment.show(aFragmentManager, TAG);
		}
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShowBack = true;
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mToolbar.inflateMenu(R.menu.menu_basket);
		final Menu menu = mToolbar.getMenu();
		// Edit shows only when the live cart has items; delete and clear stay hidden until edit
		// mode.
		mEditItem = menu.findItem(R.id.menu_basket_edit).setVisible(LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty() == false);
		mDeleteItem = menu.findItem(R.id.menu_basket_delete).setVisible(false);
		mClearItem = menu.findItem(R.id.menu_basket_clear).setVisible(false);
		getChildFragmentManager().beginTransaction().replace(R.id.dialog_content, TabletBasketFragment.newInstance()).commitAllowingStateLoss();
		mToolbar.setOnMenuItemClickListener(this);
		// Replaces the back handler set by the base class, so that while editing the icon ends
		// edit mode instead of closing.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mIsEditMode) {
					completeEditMode();
				} else {
					dismissAllowingStateLoss();
				}
			}
		});
		tintMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.menu_basket_edit: {
				mIsEditMode = true;
				setNavigationIcon(R.drawable.ab_icon_ok);
				// Sent with the activity's sendBroadcast, not through the LocalBroadcastManager
				// the base receiver uses.
				getActivity().sendBroadcast(new Intent(UPDATE_CONTENT).putExtra(EDIT_MODE, EditCommand.StartEdit.name()));
				updateItems(true);
				result = true;
			}
			break;

			case R.id.menu_basket_delete: {
				// Stays in edit mode; the hosted content decides what to delete.
				getActivity().sendBroadcast(new Intent(UPDATE_CONTENT).putExtra(EDIT_MODE, EditCommand.Delete.name()));
				result = true;
			}
			break;

			case R.id.menu_basket_clear: {
				// Empties the whole live cart at once, then leaves edit mode, which also sends
				// CompleteEdit to the content.
				LSCartManagerHelper.getCart(LSEventType.Live).removeAll();
				completeEditMode();
				result = true;
			}
			break;
		}
		return result;
	}

	private void updateItems(final boolean isEditMode) {
		// The edit item is visible exactly when delete and clear are hidden.
		mEditItem.setVisible(isEditMode == false);
		mDeleteItem.setVisible(isEditMode);
		mClearItem.setVisible(isEditMode);
	}

	private void completeEditMode() {
		// Restores the back arrow and notifies the content before clearing the flag and resetting
		// the items.
		setNavigationIcon(R.drawable.ic_arrow_back);
		getActivity().sendBroadcast(new Intent(UPDATE_CONTENT).putExtra(EDIT_MODE, EditCommand.CompleteEdit.name()));
		mIsEditMode = false;
		updateItems(false);
	}

	/**
	 * Sent by name in the EDIT_MODE extra, so renaming a constant changes what receivers see.
	 */
	public enum EditCommand {
		StartEdit, Delete, CompleteEdit
	}
}

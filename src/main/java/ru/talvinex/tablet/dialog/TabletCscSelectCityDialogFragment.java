package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.talvinex.R;
import ru.talvinex.fragment.CSCAllFragment;

/**
 * Popup with the countries and cities that have betting shops. A tapped city opens
 * TabletCscTabDialogFragment on top; picking a shop there closes both popups through
 * TabletDialogHideEvent.
 */
public class TabletCscSelectCityDialogFragment extends TabletBaseDialogFragment {

	public static final String TAG = TabletCscSelectCityDialogFragment.class.getSimpleName();

	public static void showInstance(final FragmentManager aFragmentManager) {
		final TabletCscSelectCityDialogFragment fragment = new TabletCscSelectCityDialogFragment();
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

		mTitleView.setText(R.string.account_payment_csc_title);
		getChildFragmentManager().beginTransaction().replace(R.id.dialog_content, CSCAllFragment.newInstance()).commitAllowingStateLoss();
	}
}

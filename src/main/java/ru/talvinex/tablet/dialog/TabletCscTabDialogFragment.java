package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.talvinex.R;
import ru.talvinex.tablet.fragment.TabletCSCTabFragment;

/**
 * Popup with the betting shops of one city: in the city, nearest and map pages. TabletCSCTabFragment
 * finds this popup as its parent (by TAG below API 17) and shows its page tabs in dialog_tabs.
 */
public class TabletCscTabDialogFragment extends TabletBaseDialogFragment {

	public static final String TAG = TabletCscTabDialogFragment.class.getSimpleName();

	private static final String PARAM_CITY_ID = "param_city_id";

	public static void showInstance(final FragmentManager aFragmentManager, final String aCityId) {
		final TabletCscTabDialogFragment fragment = new TabletCscTabDialogFragment();

		final Bundle args = new Bundle();
		args.putString(PARAM_CITY_ID, aCityId);

		fragment.setArguments(args);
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
		getChildFragmentManager().beginTransaction()
				.replace(R.id.dialog_content, TabletCSCTabFragment.newInstance(getArguments().getString(PARAM_CITY_ID)))
				.commitAllowingStateLoss();
	}
}

package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.talvinex.R;
import ru.talvinex.fragment.AccountMyBetFragment;

/**
 * Popup with one order of the bet history, looked up by its bar code. Opened from the bet lists
 * that are themselves shown in a tablet popup.
 */
public class TabletBetDialogFragment extends TabletBaseDialogFragment {

	public static final String TAG = TabletBetDialogFragment.class.getSimpleName();

	private static final String PARAM_BARCODE = "param_barcode";
	private static final String PARAM_FREEBET = "param_freebet";

	/**
	 * aIsFreebet is the flag the history list already knows, so the order screen does not look it
	 * up again.
	 */
	public static void showInstance(final FragmentManager aFragmentManager, final String aBarcode, final boolean aIsFreebet) {
		final TabletBetDialogFragment fragment = new TabletBetDialogFragment();

		final Bundle args = new Bundle();
		args.putString(PARAM_BARCODE, aBarcode);
		args.putBoolean(PARAM_FREEBET, aIsFreebet);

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

		final Bundle args = getArguments();
		final String barcode = args.getString(PARAM_BARCODE);

		mTitleView.setText(getString(R.string.order_num, barcode));

		// Shown as a dialog, so the order screen leaves the activity's action bar alone.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.dialog_content, AccountMyBetFragment.newFragment(barcode, true, false, args.getBoolean(PARAM_FREEBET)))
				.commitAllowingStateLoss();
	}
}

package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.talvinex.R;
import ru.talvinex.fragment.LoginFragment;

/**
 * Tablet twin of LoginActivity: LoginFragment in a popup. After a login the fragment posts
 * UpdateAccountEvent and TabletDialogHideEvent, and the latter closes this popup.
 */
public class TabletLoginDialog extends TabletBaseDialogFragment {

	public static final String TAG = TabletLoginDialog.class.getSimpleName();

	public static void showInstance(final FragmentManager aFragmentManager) {
		final TabletLoginDialog fragment = new TabletLoginDialog();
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

		mTitleView.setText(R.string.tablet_login_title);
		// A restored popup keeps the typed login and password, so the form is added only once.
		if (getChildFragmentManager().findFragmentById(R.id.dialog_content) == null) {
			getChildFragmentManager().beginTransaction().replace(R.id.dialog_content, LoginFragment.newInstance(true)).commitAllowingStateLoss();
		}
	}
}

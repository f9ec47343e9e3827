/*
 * Tablet dialog that shows a WebViewFragment under a titled toolbar with a back arrow. The two
 * showInstance methods pack the title, the URL and, optionally, POST data and headers into the
 * arguments; onViewCreated reads them back, sets the title and hands them to the web fragment.
 */
package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.HashMap;

import ru.talvinex.R;
import ru.talvinex.ui.webview.WebViewFragment;

public class TabletWebDialogFragment extends TabletBaseDialogFragment {

	public static final String TAG = TabletWebDialogFragment.class.getSimpleName();

	private static final String PARAM_URL = "param_url";
	private static final String PARAM_TITLE = "param_title";
	private static final String PARAM_DATA = "param_data";
	private static final String PARAM_HEADERS = "param_headers";

	public static void showInstance(final FragmentManager aFragmentManager, final String aTitle, final String aUrl) {
		final TabletWebDialogFragment fragment = new TabletWebDialogFragment();

		final Bundle args = new Bundle();
		args.putString(PARAM_TITLE, aTitle);
		args.putString(PARAM_URL, aUrl);

		fragment.setArguments(args);
		fragment.show(aFragmentManager, TAG);
	}

	/**
	 * Variant for a POST request. Headers may be null and are stored as a Serializable HashMap.
	 */
	public static void showInstance(@NonNull final FragmentManager aFragmentManager,
									@NonNull final String aTitle,
									@NonNull final String aUrl,
									@NonNull final String postData,
									@Nullable final HashMap<String, String> headers) {
		final TabletWebDialogFragment fragment = new TabletWebDialogFragment();

		final Bundle args = new Bundle();
		args.putString(PARAM_TITLE, aTitle);
		args.putString(PARAM_URL, aUrl);
		args.putString(PARAM_DATA, postData);
		args.putSerializable(PARAM_HEADERS, headers);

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

		final String title = args.getString(PARAM_TITLE);
		// A missing URL falls back to an empty string and missing data to null, so the first
		// showInstance gives a request with no data.
		final String url = args.getString(PARAM_URL, "");
		final String data = args.getString(PARAM_DATA, null);
		HashMap<String, String> headers = null;
		// The first showInstance never stores the headers key, so headers stays null. The cast is
		// unchecked and relies on a HashMap having been stored.
		if (args.containsKey(PARAM_HEADERS)) {
			headers = (HashMap<String, String>) args.getSerializable(PARAM_HEADERS);
		}

		mTitleView.setText(title);

		getChildFragmentManager().beginTransaction()
				.replace(R.id.dialog_content, WebViewFragment.newInstance(url, data, title, true, headers))
				.commitAllowingStateLoss();
	}

}

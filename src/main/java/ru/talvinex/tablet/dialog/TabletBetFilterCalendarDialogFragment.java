package ru.talvinex.tablet.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.talvinex.R;
import ru.talvinex.fragment.CalendarFragment;

/**
 * Popup that picks the begin or the end date of the bet history filter with CalendarFragment.
 * CalendarFragment finds this popup as its parent (by TAG below API 17) and puts its month
 * controls into the popup's dialog_calendar_toolbar. The chosen date is stored when the calendar
 * pauses, that is when the popup closes, and an ACTION_UPDATE broadcast tells the other popups.
 */
public class TabletBetFilterCalendarDialogFragment extends TabletBaseDialogFragment {

	public static final String TAG = TabletBetFilterCalendarDialogFragment.class.getSimpleName();

	private static final String PARAM_IS_START = "param_is_start";
	private static final String PARAM_DATE = "param_date";

	/**
	 * aDate is the preselected day in milliseconds, 0 for none.
	 */
	public static void showInstance(final FragmentManager aFragmentManager, final boolean aIsStartInterval, final long aDate) {
		final TabletBetFilterCalendarDialogFragment fragment = new TabletBetFilterCalendarDialogFragment();

		final Bundle args = new Bundle();
		args.putBoolean(PARAM_IS_START, aIsStartInterval);
		args.putLong(PARAM_DATE, aDate);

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
		final boolean isStart = args.getBoolean(PARAM_IS_START, true);

		mTitleView.setText(isStart ? R.string.tablet_calendar_begin_title : R.string.tablet_calendar_end_title);

		// The calendar keeps the user's latest date itself once created, so it is added only once.
		if (getChildFragmentManager().findFragmentById(R.id.dialog_content) == null) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.dialog_content, CalendarFragment.newFragment(isStart, args.getLong(PARAM_DATE), true))
					.commitAllowingStateLoss();
		}
	}
}

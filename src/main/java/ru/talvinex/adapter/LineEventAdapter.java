/*
 * Builds a list row for each dated event, grouped under day headers, and binds each row's teams,
 * time, score, favourite and calendar toggles, and betting outcomes. EventFilter walks
 * mOriginalItems and produces a mixed list of header Strings and Event objects, which
 * publishResults stores in mCustomItems. getCount, getItemViewType, getView and getHeaderTitle all
 * read only that list, not mItems. Each getView recomputes from screen width how many outcome
 * column groups fit, then hides header columns and outcome views beyond that count. It then fills
 * the remaining views from the event's blocks through buildBaseBlock or buildSpecialBlock.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.common.view.LSOutcomeView;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.utils.LSTimeZoneUtils;

public final class LineEventAdapter extends LineBaseAdapter<Event>
		implements LSGroupListFragment.LSGroupListAdapter {

	/**
	 * Shared by every instance and built when the class is first loaded, so the application
	 * instance must already exist; its pattern comes from a string resource.
	 */
	@NonNull
	private final static SimpleDateFormat sFormat = new SimpleDateFormat(LSApplication.getInstance().getString(R.string.event_line_format), Locale.getDefault());

	/**
	 * TYPE_UNDEF is returned for positions outside mCustomItems; getViewTypeCount reports only the
	 * two real types.
	 */
	private static final int TYPE_UNDEF = -1;
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_EVENT = 1;

	private final Activity mActivity;
	private EventFilter mFilter;
	/**
	 * Holds header Strings and Event objects in display order; it stays empty until EventFilter
	 * publishes results, so the list shows no rows before the first filtering.
	 */
	private List<Object> mCustomItems = new ArrayList<>();

	/**
	 * When true, fora outcomes are hidden in every orientation, and double-chance outcomes are
	 * hidden in portrait.
	 */
	private final boolean mHideLastGroup;
	private final boolean mIsTablet;

	/**
	 * Width in dp kept for the team and title column before any outcome groups are counted.
	 */
	private static final int TITLE_WIDTH = 150;
	private int mOutcomesCount;
	/**
	 * Widths in dp of the four column groups, in the same order as the rows in
	 * hideNotVisibleHeader and hideNotVisibleOutcome: win, total, double, fora.
	 */
	private final int[] mOutcomesWidthDp = {145, 155, 155, 195};

	public LineEventAdapter(@NonNull Activity context, @NonNull List<Event> objects) {
		this(context, objects, false);
	}

	/**
	 * The all-special flags are computed from the initial list here and again in setItems, because
	 * getView and the ViewHolder choose layouts and optional views from them.
	 */
	public LineEventAdapter(@NonNull Activity context, @NonNull List<Event> objects, boolean aHideLastGroup) {
		super(context, R.layout.item_event_base, objects);
		mHideLastGroup = aHideLastGroup;
		mIsTablet = LSApplication.getInstance().isTablet();
		checkIfAllSpecial(objects);
		checkIfAllSpecialOneOutcome(objects);
		mActivity = context;
	}

	/**
	 * Refills both backing lists and refreshes the all-special flags, but the rows shown change
	 * only once EventFilter publishes a new mCustomItems.
	 */
	public void setItems(@NonNull List<Event> items) {
		mItems.clear();
		mOriginalItems.clear();
		mItems.addAll(items);
		mOriginalItems.addAll(items);
		checkIfAllSpecial(mOriginalItems);
		checkIfAllSpecialOneOutcome(mOriginalItems);
		updateFilterRange();
	}

	@Override
	public int getCount() {
		return mCustomItems != null ? mCustomItems.size() : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Strings map to TYPE_HEADER and Events to TYPE_EVENT; for example, with three items,
		// position 3 gives TYPE_UNDEF.
		return (mCustomItems != null && position < mCustomItems.size()) ? ((mCustomItems.get(position) instanceof Event) ? TYPE_EVENT : TYPE_HEADER) : TYPE_UNDEF;
	}

	@Override
	public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
		// The orientation is read on each bind so that a recycled row inflated for the other
		// orientation can be detected and replaced.
		final int orientation = mActivity.getResources().getConfiguration().orientation;
		ViewHolder holder = null;
		final int itemType = getItemViewType(position);

		if (itemType == TYPE_HEADER) {
			// Header rows keep no holder; their views are looked up directly below.
			if (convertView == null || isNeedReLayout(orientation, convertView)) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.item_live_topic_header, parent, false);
			}
		} else if (itemType == TYPE_EVENT) {
			if (convertView == null || isNeedReLayout(orientation, convertView)) {
				// The special layout is used only when every event is special and the screen is in
				// landscape; otherwise the base layout is inflated.
				final boolean isSpec = mIsAllSpecial && (orientation == Configuration.ORIENTATION_LANDSCAPE);
				convertView = mActivity.getLayoutInflater().inflate(isSpec ?
						R.layout.item_event_special :
						R.layout.item_event_base,
						parent, false);
				// The holder records which optional outcome views exist for this orientation and
				// flag set, so later binding can skip the null ones.
				holder = new ViewHolder(convertView, orientation, mIsAllSpecial, mIsTablet);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		}

		// Done on every bind because the available width changes with orientation.
		calculateVisibleOutcomes();
		if (itemType == TYPE_HEADER) {
			hideNotVisibleHeader(convertView, View.GONE);
			final TextView title = convertView.findViewById(R.id.liveHeaderTitle);
			title.setText(((String) mCustomItems.get(position)));
			final ImageView image = convertView.findViewById(R.id.liveHeaderImage);
			image.setVisibility(View.INVISIBLE);
		} else if (itemType == TYPE_EVENT) {
			final Event event = (Event) mCustomItems.get(position);
			if (event != null && holder != null) {
				// A recycled row keeps the previous event's state, so all outcome views are hidden
				// first and shown again only if this event fills them.
				holder.eventRateContainer.setVisibility(View.INVISIBLE);
				holder.eventOutcome0.setVisibility(View.INVISIBLE);
				holder.eventOutcome1.setVisibility(View.INVISIBLE);
				holder.eventOutcome2.setVisibility(View.INVISIBLE);
				// buildSpecialBlock widens outcomes 0 and 2, so the widths saved in the holder are
				// restored before binding a possibly non-special event.
				SearchAdapter.restoreOutcomeWidth(holder.eventOutcome0, holder.eventOutcome0Width);
				SearchAdapter.restoreOutcomeWidth(holder.eventOutcome2, holder.eventOutcome2Width);
				// The total views exist only on landscape phones or on tablets, and only in
				// non-special layouts, which matches the holder's lookup.
				if (!mIsTablet) {
					if (orientation == Configuration.ORIENTATION_LANDSCAPE && !mIsAllSpecial) {
						holder.eventTotalAd.setVisibility(View.INVISIBLE);
						holder.eventTotal1.setVisibility(View.INVISIBLE);
						holder.eventTotal2.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!mIsAllSpecial) {
						holder.eventTotalAd.setVisibility(View.INVISIBLE);
						holder.eventTotal1.setVisibility(View.INVISIBLE);
						holder.eventTotal2.setVisibility(View.INVISIBLE);
					}
				}
				// Special and single-team events show one wrapping line, with the sub-topic in
				// brackets when present, and hide the second team.
				if (event.hasSpecialBlock() || event.hasSingleTeam()) {
					holder.eventTeam1View.setSingleLine(false);
					holder.eventTeam1View.setEllipsize(null);
					final String subTopic = event.getSubTopic();
					if (!TextUtils.isEmpty(subTopic)) {
						holder.eventTeam1View.setText(String.format("%1$s (%2$s)", event.getTeam1(), event.getSubTopic()));
					} else {
						holder.eventTeam1View.setText(event.getTeam1());
					}
					holder.eventTeam2View.setVisibility(View.GONE);
				} else {
					// Restores the single-line settings that the special branch may have removed
					// on a recycled row.
					holder.eventTeam1View.setSingleLine(true);
					holder.eventTeam1View.setLines(1);
					holder.eventTeam1View.setMaxLines(1);
					holder.eventTeam1View.setText(event.getTeam1());
					holder.eventTeam2View.setText(event.getTeam2());
					holder.eventTeam2View.setVisibility(View.VISIBLE);
				}
				enabled(holder.rootView, event.isLiveEnabled());
				final String time = LSTimeZoneUtils.format(sFormat, event.getFinBetDate());
                // Drops one leading zero from the formatted time, so text such as "09:30" shows as
                // "9:30".
                holder.eventTimeView.setText(time.startsWith("0") ? time.substring(1) : time);
				// The status label is shown only for events whose live flag is off.
				holder.statusView.setVisibility(event.isLiveEnabled() ? View.GONE : View.VISIBLE);
				holder.btnFavorite.setSelected(LSFavoritesHelper.isFavorite(event));
				// The selection is flipped first, and the new state then decides whether the event
				// is added to or removed from favourites. A new listener is set on each bind so it
				// captures this row's event.
				holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(@NonNull final View view) {
						view.setSelected(!view.isSelected());
						if (view.isSelected()) {
							LSFavoritesHelper.addToFavorites(event, false);
						} else {
							LSFavoritesHelper.removeFromFavorites(event);
						}
					}
				});
				holder.btnCalendar.setVisibility(View.VISIBLE);
				// The calendar button follows the same toggle pattern, with its initial state read
				// from the calendar helper.
				holder.btnCalendar.setSelected(LSCalendarHelper.getInstance().isCalendarEvent(event));
				holder.btnCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(@NonNull final View v) {
						v.setSelected(!v.isSelected());
						if (v.isSelected()) {
							LSCalendarHelper.getInstance().addToCalendar(event, mActivity);
						} else {
							LSCalendarHelper.getInstance().removeFromCalendar(event);
						}
					}
				});
				// With no full-time score, both score fields are cleared so text from a recycled
				// row is not shown.
				Score score = event.getFullTimeScore();
				if (score != null) {
					holder.eventScoreTeam1View.setText(score.getScoreTeam1());
					holder.eventScoreTeam2View.setText(score.getScoreTeam2());
				} else {
					holder.eventScoreTeam1View.setText("");
					holder.eventScoreTeam2View.setText("");
				}
				if (event.getBlocks() != null) {
					holder.eventRateContainer.setVisibility(View.INVISIBLE);
					// Blocks are taken in sorted order; live full-time blocks with children go to
					// the base layout and special-case blocks to the special one, and a later
					// block can overwrite views filled by an earlier one.
					for (final Block block : event.getSortedBlocks()) {
						if (block.isLiveEnabled() && block.isFullTime() && block.getChildren() != null) {
							buildBaseBlock(orientation, holder, block);
						} else if (block.isSpecialCase()) {
							buildSpecialBlock(holder, block);
						}
					}
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NonNull final View view) {
							// On phones the event screen replaces the current fragment and is
							// added to the back stack; on tablets it opens in its own activity.
							if (!LSApplication.getInstance().isTablet()) {
								((AppCompatActivity) mActivity).getSupportFragmentManager()
										.beginTransaction()
										.replace(mIsTablet ? R.id.main_content_container : R.id.mainContainer, EventFragment.newInstance(event, LSEventType.Line, true), EventFragment.FRAGMENT_TAG)
										.addToBackStack(null)
										.commitAllowingStateLoss();
							} else {
								TabletEventActivity.startEventActivity(mActivity, event, LSEventType.Line);
							}
						}
					});
				}
			}
		}
		return convertView;
	}

	/**
	 * Places the first two sorted outcomes of the special group into the outer slots 0 and 2,
	 * widened to the special width, and hides the middle slot. Outcomes beyond the second are
	 * ignored. If there is no special group, the row is left as getView reset it.
	 */
	private void buildSpecialBlock(@NonNull final ViewHolder holder, @NonNull final Block block) {
		final Group specialGroup = block.getSpecialGroup();
		if (specialGroup != null) {
			holder.eventRateContainer.setVisibility(View.VISIBLE);
			holder.eventOutcome1.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.eventOutcome0.getLayoutParams();
			if (lp != null) {
				lp.width = (int) getContext().getResources().getDimension(R.dimen.outcome_special_width);
				holder.eventOutcome0.setLayoutParams(lp);
			}
			lp = (LinearLayout.LayoutParams) holder.eventOutcome2.getLayoutParams();
			if (lp != null) {
				lp.width = (int) getContext().getResources().getDimension(R.dimen.outcome_special_width);
				holder.eventOutcome2.setLayoutParams(lp);
			}
			int idx = 0;
			for (final Outcome outcome : specialGroup.getSortedChildren()) {
				LSOutcomeView outcomeView = null;
				if (idx == 0) {
					outcomeView = holder.eventOutcome0;
					outcomeView.setVisibility(View.VISIBLE);
					// With one-outcome specials the right slot is hidden, but a second outcome at
					// index 1 still makes it visible again.
					if (mIsAllSpecialOneOutcome) {
						holder.eventOutcome2.setVisibility(View.GONE);
					}
				} else if (idx == 1) {
					outcomeView = holder.eventOutcome2;
					outcomeView.setVisibility(View.VISIBLE);
				}
				if (outcomeView != null) {
					outcomeView.setVisibility(View.VISIBLE);
					outcomeView.setEnabled(block.isLiveEnabled());
					outcomeView.setOutcome(outcome);
				}
				idx++;
			}
		}
	}

	/**
	 * Fills at most one group of each kind: win, total, and, on tablets only, double and fora.
	 * Each flag stops a later group of the same kind from overwriting the first one.
	 */
	private void buildBaseBlock(final int orientation, @NonNull final ViewHolder holder, @NonNull final Block block) {
		holder.eventRateContainer.setVisibility(View.VISIBLE);
		// Column groups within mOutcomesCount become INVISIBLE so they keep their space; the rest
		// become GONE until a group below fills them.
		hideNotVisibleOutcome(holder);
		boolean isWinFilled = false;
		boolean isTotalFilled = false;
		boolean isDblFilled = false;
		boolean isForaFilled = false;
		for (final Group group : block.getSortedChildren()) {
			if (group.isWin() && group.hasChildren() && !isWinFilled) {
				isWinFilled = true;
				for (final Outcome outcome : group.getSortedChildren()) {
					LSOutcomeView outcomeView = null;
					// Win outcomes map by role: team 1 to the left slot, no-winner to the middle,
					// team 2 to the right; outcomes with none of these roles are skipped.
					if (outcome.isTeam1()) {
						outcomeView = holder.eventOutcome0;
						outcomeView.setVisibility(View.VISIBLE);
					} else if (outcome.isTeam2()) {
						outcomeView = holder.eventOutcome2;
						outcomeView.setVisibility(View.VISIBLE);
					} else if (outcome.isNoWinner()) {
						outcomeView = holder.eventOutcome1;
						outcomeView.setVisibility(View.VISIBLE);
					}
					if (outcomeView != null) {
						outcomeView.setVisibility(View.VISIBLE);
						outcomeView.setEnabled(block.isLiveEnabled());
						outcomeView.setOutcome(outcome);
					}
				}
			} else if (group.isTotal() && group.hasChildren() && !isTotalFilled) {
				isTotalFilled = true;
				boolean isFirst = true;
				for (final Outcome outcome : group.getSortedChildren()) {
					// The first total outcome fills both eventTotal1 and the ad view. Every later
					// outcome is written to eventTotal2, so with three outcomes the third one
					// stays.
					if (isFirst) {
						isFirst = false;
						final LSOutcomeView foraView = holder.eventTotal1;
						if (foraView != null) {
							foraView.setOutcome(outcome);
							foraView.setVisibility(View.VISIBLE);
						}
						final LSOutcomeView foraAdView = holder.eventTotalAd;
						if (foraAdView != null) {
							foraAdView.setAdOutcome(outcome);
							foraAdView.setVisibility(View.VISIBLE);
						}
					} else {
						final LSOutcomeView foraView = holder.eventTotal2;
						if (foraView != null) {
							foraView.setOutcome(outcome);
							foraView.setVisibility(View.VISIBLE);
						}
					}
				}
			} else if (mIsTablet && group.isDouble() && group.hasChildren() && !isDblFilled) {
				isDblFilled = true;
				for (final Outcome outcome : group.getSortedChildren()) {
					LSOutcomeView outcomeView = null;
					if (outcome.isTeam1()) {
						outcomeView = holder.eventDbl0;
						outcomeView.setVisibility(View.VISIBLE);
					} else if (outcome.isTeam2()) {
						outcomeView = holder.eventDbl2;
						outcomeView.setVisibility(View.VISIBLE);
					} else if (outcome.isNoWinner()) {
						outcomeView = holder.eventDbl1;
						outcomeView.setVisibility(View.VISIBLE);
					}
					if (outcomeView != null) {
						// The double-chance views are hidden in portrait when mHideLastGroup is
						// set; otherwise they are shown.
						outcomeView.setVisibility(mHideLastGroup && orientation != Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
						outcomeView.setEnabled(block.isLiveEnabled());
						outcomeView.setOutcome(outcome);
					}
				}
			} else if (mIsTablet && group.isFora() && group.hasChildren() && !isForaFilled) {
				isForaFilled = true;
				final List<Outcome> sortedList = group.getSortedChildren();
				for (final Outcome outcome : sortedList) {
					// Index 0 goes to the first fora pair and every other index to the second, so
					// with more than two outcomes the last one fills the second pair.
					final int idx = sortedList.indexOf(outcome);
					LSOutcomeView foraView;
					if (idx == 0) {
						foraView = holder.eventFora1;
					} else {
						foraView = holder.eventFora2;
					}
					if (foraView != null) {
						foraView.setOutcome(outcome);
						foraView.setVisibility(mHideLastGroup ? View.GONE : View.VISIBLE);
					}
					LSOutcomeView foraAdView;
					if (idx == 0) {
						foraAdView = holder.eventForaAd1;
					} else {
						foraAdView = holder.eventForaAd2;
					}
					if (foraAdView != null) {
						foraAdView.setAdOutcome(outcome);
						foraAdView.setVisibility(mHideLastGroup ? View.GONE : View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Recurses through nested layouts and sets the enabled state on leaf views, skipping
	 * ImageButtons so the favourite and calendar buttons keep working for disabled events.
	 */
	private static void enabled(@NonNull ViewGroup layout, boolean aEnabled) {
		layout.setEnabled(false);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				enabled((ViewGroup) child, aEnabled);
			} else if (!(child instanceof ImageButton)) {
				child.setEnabled(aEnabled);
			}
		}
	}

	/**
	 * Each inner array is one column group; group n gets the given visibility when n is at most
	 * mOutcomesCount, otherwise GONE. For example, a count of 2 leaves groups 3 and 4 gone.
	 */
	private void hideNotVisibleHeader(View view, int visibility) {
		final int[][] views = {
				{R.id.headerVal1, R.id.headerVal2, R.id.headerVal3},
				{R.id.headerVal4, R.id.headerVal5, R.id.headerVal6},
				{R.id.headerVal7, R.id.headerVal8, R.id.headerVal9},
				{R.id.headerVal10, R.id.headerVal11, R.id.headerVal12, R.id.headerVal13},
		};
		int offset = 0;
		for (final int[] outcomeViews : views) {
			++offset;
			for (int outcomeView : outcomeViews) {
				final View view1 = view.findViewById(outcomeView);
				if (view1 != null) {
					view1.setVisibility(offset <= mOutcomesCount ? visibility : View.GONE);
				}
			}
		}
	}

	/**
	 * Uses the same grouping as the header so row columns line up with header columns; views
	 * missing from this layout are null and are skipped.
	 */
	private void hideNotVisibleOutcome(@NonNull ViewHolder aHolder) {
		final LSOutcomeView[][] outcomeViews = {
				{aHolder.eventOutcome0, aHolder.eventOutcome1, aHolder.eventOutcome2},
				{aHolder.eventTotalAd, aHolder.eventTotal1, aHolder.eventTotal2},
				{aHolder.eventDbl0, aHolder.eventDbl1, aHolder.eventDbl2},
				{aHolder.eventFora1, aHolder.eventForaAd1, aHolder.eventFora2, aHolder.eventForaAd2},
		};
		int offset = 0;
		for (final LSOutcomeView[] outcomes : outcomeViews) {
			++offset;
			for (final LSOutcomeView outcome : outcomes) {
				if (outcome != null) {
					outcome.setVisibility(offset <= mOutcomesCount ? View.INVISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * Converts the screen width to dp, subtracts TITLE_WIDTH, and counts each column group whose
	 * width still leaves a positive remainder. For 800 dp: 650 left, then 505, 350 and 195 give a
	 * count of 3, and 195 minus 195 is not positive, so the fora group is not counted. For 411 dp
	 * only the first group fits.
	 */
	private void calculateVisibleOutcomes() {
		final Resources resources = LSApplication.getInstance().getResources();
		final int realWidth = resources.getDisplayMetrics().widthPixels;
		final float density = resources.getDisplayMetrics().density;
		int width = (int) (realWidth / density) - TITLE_WIDTH;
		mOutcomesCount = 0;
		for (final int anOutcomesWidthDp : mOutcomesWidthDp) {
			if (width - anOutcomesWidthDp > 0) {
				width -= anOutcomesWidthDp;
				++mOutcomesCount;
			}
		}
	}

	/**
	 * The presence of eventTotalAd marks the phone landscape layout and eventFora1 marks the
	 * tablet landscape layout. A view whose marker does not match the current orientation must be
	 * inflated again.
	 */
	private boolean isNeedReLayout(int aOrientation, View aView) {
		boolean retVal;
		if (!mIsTablet) {
			retVal = (aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventTotalAd) == null) ||
					(aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventTotalAd) != null);
		} else {
			retVal = (aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventFora1) == null) ||
					(aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventFora1) != null);
		}
		return retVal;
	}

	@Override
	public Filter getFilter() {
		// Created lazily, and the same instance is reused on every call.
		if (mFilter == null) {
			mFilter = new EventFilter();
		}
		return mFilter;
	}

	@Override
	public boolean isHeaderItemViewType(int aPosition) {
		return getItemViewType(aPosition) == TYPE_HEADER;
	}

	@Override
	public void setContentVisibility(@NonNull View aView, int aPosition, int aVisibility) {
	}

	@Nullable
	@Override
	public String getHeaderTitle(int aPosition) {
		switch (getItemViewType(aPosition)) {
			case TYPE_HEADER:
				return (String) mCustomItems.get(aPosition);
			case TYPE_EVENT:
				for (int i = aPosition; 0 <= i; i--) {
					if (getItemViewType(i) == TYPE_HEADER) {
						return (String) mCustomItems.get(i);
					}
				}
				break;
		}
		return null;
	}

	@Override
	public int getHeaderImage(int aPosition) {
		return 0;
	}

	/**
	 * Optional views are left null when the chosen layout variant does not contain them, so every
	 * use of them must handle null.
	 */
	private static class ViewHolder {
		@NonNull
		final LinearLayout rootView;
		final View eventDividerView;
		final View eventRateContainer;
		final LSOutcomeView eventOutcome0;
		final LSOutcomeView eventOutcome1;
		final LSOutcomeView eventOutcome2;
		final int eventOutcome0Width;
		final int eventOutcome2Width;
		final TextView eventTeam1View;
		final TextView eventTeam2View;
		final ImageView eventTeam1Emblem;
		final ImageView eventTeam2Emblem;
		final TextView eventTimeView;
		final TextView eventLiveView;
		final ImageButton btnFavorite;
		final ImageButton btnCalendar;

		final TextView eventScoreTeam1View;
		final TextView eventScoreTeam2View;
		final TextView statusView;

		final LSOutcomeView eventTotalAd;
		final LSOutcomeView eventTotal1;
		final LSOutcomeView eventTotal2;

		final LSOutcomeView eventDbl0;
		final LSOutcomeView eventDbl1;
		final LSOutcomeView eventDbl2;

		final LSOutcomeView eventFora1;
		final LSOutcomeView eventForaAd1;
		final LSOutcomeView eventFora2;
		final LSOutcomeView eventForaAd2;

		public ViewHolder(View aRootView, int aOrientation, boolean aSpecial, boolean aTablet) {
			rootView = aRootView.findViewById(R.id.event_layout_container);
			eventDividerView = aRootView.findViewById(R.id.eventDividerView);
			eventRateContainer = aRootView.findViewById(R.id.eventRateContainer);
			eventOutcome0 = aRootView.findViewById(R.id.eventOutcome0);
			eventOutcome1 = aRootView.findViewById(R.id.eventOutcome1);
			eventOutcome2 = aRootView.findViewById(R.id.eventOutcome2);
			// The inflated widths are saved so that rows widened for special blocks can be
			// restored when the view is reused.
			eventOutcome0Width = eventOutcome0.getLayoutParams() != null ? eventOutcome0.getLayoutParams().width : 0;
			eventOutcome2Width = eventOutcome2.getLayoutParams() != null ? eventOutcome2.getLayoutParams().width : 0;
			eventTeam1View = aRootView.findViewById(R.id.eventTeam1View);
			eventTeam2View = aRootView.findViewById(R.id.eventTeam2View);
			eventTeam1Emblem = aRootView.findViewById(R.id.eventTeam1Emblem);
			eventTeam2Emblem = aRootView.findViewById(R.id.eventTeam2Emblem);
			eventTimeView = aRootView.findViewById(R.id.eventTimeView);
			eventLiveView = aRootView.findViewById(R.id.eventLiveView);
			// Cleared once when the holder is created; this adapter does not set it anywhere else.
			eventLiveView.setText("");
			btnFavorite = aRootView.findViewById(R.id.eventFavoriteBtn);
			btnCalendar = aRootView.findViewById(R.id.eventCalendarBtn);
			eventScoreTeam1View = aRootView.findViewById(R.id.eventScoreTeam1View);
			eventScoreTeam2View = aRootView.findViewById(R.id.eventScoreTeam2View);
			statusView = aRootView.findViewById(R.id.eventStatusView);
			// Totals exist in non-special layouts in landscape or on any tablet.
			if ((aOrientation == Configuration.ORIENTATION_LANDSCAPE || aTablet) && !aSpecial) {
				eventTotalAd = aRootView.findViewById(R.id.eventTotalAd);
				eventTotal1 = aRootView.findViewById(R.id.eventTotal1);
				eventTotal2 = aRootView.findViewById(R.id.eventTotal2);
			} else {
				eventTotalAd = null;
				eventTotal1 = null;
				eventTotal2 = null;
			}
			// Double-chance views are fetched only on tablets with a non-special layout.
			if (aTablet && !aSpecial) {
				eventDbl0 = aRootView.findViewById(R.id.eventDbl0);
				eventDbl1 = aRootView.findViewById(R.id.eventDbl1);
				eventDbl2 = aRootView.findViewById(R.id.eventDbl2);
			} else {
				eventDbl0 = null;
				eventDbl1 = null;
				eventDbl2 = null;
			}
			// Fora views are fetched only in the tablet landscape non-special layout, the same
			// case isNeedReLayout checks with eventFora1.
			if (aTablet && aOrientation == Configuration.ORIENTATION_LANDSCAPE && !aSpecial) {
				eventFora1 = aRootView.findViewById(R.id.eventFora1);
				eventForaAd1 = aRootView.findViewById(R.id.eventForaAd1);
				eventFora2 = aRootView.findViewById(R.id.eventFora2);
				eventForaAd2 = aRootView.findViewById(R.id.eventForaAd2);
			} else {
				eventFora1 = null;
				eventForaAd1 = null;
				eventFora2 = null;
				eventForaAd2 = null;
			}
		}
	}

	private class EventFilter extends Filter {
		@NonNull
		private final SimpleDateFormat HEADER_FORMAT = new SimpleDateFormat("dd MMMM", Locale.getDefault());

		@Override
		@NonNull
		protected FilterResults performFiltering(CharSequence charSequence) {
			final FilterResults results = new FilterResults();
			final List<Object> items = new ArrayList<>();
			for (final Event event : mOriginalItems) {
				final Date date = event.getFinBetDate();
				if (isFilteredDate(date)) {
					try {
						final String header = HEADER_FORMAT.format(date);
						if (!items.contains(header)) {
							items.add(header);
						}
						items.add(event);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			results.values = items;
			results.count = items.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence charSequence, @NonNull FilterResults o) {
			// The whole list is replaced before notifying, so getCount and getView see the new
			// rows together.
			mCustomItems = (List) o.values;
			notifyDataSetChanged();
		}
	}
}

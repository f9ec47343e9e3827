/*
 * Binds a list that mixes topic headers and events into rows for search results, and supplies
 * header titles, images and visibility to LSGroupListFragment. getView picks a layout from the
 * view type, orientation, tablet flag and mIsAllSpecial, and caches child views in a PlaceHolder.
 * It then resets and refills each recycled row: team names, emblems, time, calendar, favorite and
 * video state, score, and the outcomes from the event's blocks. On every getView call the number
 * of outcome column groups that fit the screen is recomputed into mOutcomesCount, which header and
 * row binding both read. setContentVisibility records the pinned header position in
 * mVisibleContentHeaderIdx, and later header binding reads it.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.common.view.LSOutcomeView;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.utils.LSTimeZoneUtils;

public final class SearchAdapter extends SearchBaseAdapter implements LSGroupListFragment.LSGroupListAdapter
{
	/**
	 * Width in dp reserved for the title column before outcome groups are fitted in
	 * calculateVisibleOutcomes.
	 */
	private static final int TITLE_WIDTH = 150;

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * The pattern is read from a string resource when the class loads, so
	 * LSApplication.getInstance() must already return the application at that point.
	 */
	private static final SimpleDateFormat FORMAT_NOT_LIVE = new SimpleDateFormat(LSApplication.getInstance().getString(R.string.event_line_format), Locale.getDefault());

	private final Activity mActivity;
	private final LSEventType mEventType;

	/**
	 * Number of outcome column groups (0 to 4) that fit the current screen width, recomputed by
	 * calculateVisibleOutcomes on every getView call.
	 */
	private int mOutcomesCount;
	/**
	 * Position of the header whose content is shown through setContentVisibility, or -1 when none
	 * is shown.
	 */
	private int mVisibleContentHeaderIdx = -1;
	private final boolean mIsTablet;

	public SearchAdapter(final Activity aActivity, final LSEventType aEventType)
	{
		mActivity = aActivity;
		mEventType = aEventType;
		mIsTablet = LSApplication.getInstance().isTablet();
	}

	/**
	 * Rows are recycled, so every field an event row can show is reset or set again here; a value
	 * left from a previously bound event would otherwise show through.
	 */
	@Override public View getView(final int aPosition, final View aConvertView, @NonNull final ViewGroup aParent)
	{
		View resultView = aConvertView;
		PlaceHolder holder = null;
		// The orientation decides which layout is inflated and which PlaceHolder fields exist, so
		// it is read on each call rather than cached.
		final int orientation = mActivity.getResources().getConfiguration().orientation;

		// view type 0 is a topic header, 1 is an event row
		final int type = getItemViewType(aPosition);
		if (type == 0)
		{
			// A recycled header view is replaced when its layout no longer matches the
			// orientation, as judged by isNeedReLayout; header rows keep no tag and no holder.
			if (null == resultView || isNeedReLayout(orientation, resultView))
			{
				resultView = mActivity.getLayoutInflater().inflate(R.layout.item_live_topic_header, aParent, false);
			}
		}
		else if (type == 1)
		{
			if (null == resultView || isNeedReLayout(orientation, resultView))
			{
				// The special layout is used only when mIsAllSpecial is set and the screen is
				// landscape; in every other case the base layout is inflated.
				final boolean isSpecial = mIsAllSpecial && orientation == Configuration.ORIENTATION_LANDSCAPE;
				resultView = mActivity.getLayoutInflater().inflate(isSpecial ? R.layout.item_event_special : R.layout.item_event_base, aParent, false);
				holder = new PlaceHolder(resultView, orientation, mIsAllSpecial, mIsTablet);
				resultView.setTag(holder);
			}
			else
			{
				holder = (PlaceHolder) resultView.getTag();
			}
		}

		// This must run before the binding below, because hideNotVisibleHeader and
		// hideNotVisibleOutcome decide visible versus GONE from mOutcomesCount.
		calculateVisibleOutcomes();

		if (resultView != null)
		{
			if (type == 0)
			{
				// Header value columns within the fitted count are set INVISIBLE, so they keep
				// their space; columns beyond the count are set GONE.
				hideNotVisibleHeader(resultView, View.INVISIBLE);

				final Topic topic = (Topic) mItems.get(aPosition);
				((TextView) resultView.findViewById(R.id.liveHeaderTitle)).setText(topic.getTitle());
				((ImageView) resultView.findViewById(R.id.liveHeaderImage)).setImageResource(TypeImageHelper.getResourceIdByTypeName(topic.getParent().getName()));
				// Only the header at the position recorded by setContentVisibility shows its
				// container; every other header keeps the space but draws nothing.
				resultView.findViewById(R.id.liveHeaderContainer).setVisibility(mVisibleContentHeaderIdx == aPosition ? View.VISIBLE : View.INVISIBLE);
			}
			else if (type == 1 && holder != null)
			{
				final Event event = (Event) mItems.get(aPosition);

				// Outcome slots start hidden and are made visible only by a block that fills them
				// below.
				holder.eventRateContainer.setVisibility(View.INVISIBLE);
				holder.eventOutcome0.setVisibility(View.INVISIBLE);
				holder.eventOutcome1.setVisibility(View.INVISIBLE);
				holder.eventOutcome2.setVisibility(View.INVISIBLE);
				// The special-case branch widens slots 0 and 2, so the widths captured in the
				// PlaceHolder are restored first; otherwise a recycled row would keep the widened
				// slots for a normal event.
				restoreOutcomeWidth(holder.eventOutcome0, holder.eventOutcome0Width);
				restoreOutcomeWidth(holder.eventOutcome2, holder.eventOutcome2Width);

				// The total views exist only in the landscape, non-special layout, and PlaceHolder
				// leaves them null in every other case.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE && !mIsAllSpecial)
				{
					holder.eventTotalAd.setVisibility(View.INVISIBLE);
					holder.eventTotal1.setVisibility(View.INVISIBLE);
					holder.eventTotal2.setVisibility(View.INVISIBLE);
				}

				// Emblem rule: if only one team has a cached image, the other emblem is INVISIBLE
				// so both names stay aligned; if neither has one, both are GONE.
				if (event.isLive())
				{
					boolean team1HasImage = false;
					if (LSEmblemCache.getInstance().containsImage(event.getTeam1(), false))
					{
						team1HasImage = true;
						holder.mEventTeam1Emblem.setVisibility(View.VISIBLE);
						LSEmblemCache.getInstance().loadImageForTeam(event.getTeam1(), false, holder.mEventTeam1Emblem);
					}
					else
					{
						holder.mEventTeam1Emblem.setImageBitmap(null);
						holder.mEventTeam1Emblem.setVisibility(View.GONE);
					}

					if (LSEmblemCache.getInstance().containsImage(event.getTeam2(), false))
					{
						if (!team1HasImage)
						{
							holder.mEventTeam1Emblem.setImageBitmap(null);
							holder.mEventTeam1Emblem.setVisibility(View.INVISIBLE);
						}

						holder.mEventTeam2Emblem.setVisibility(View.VISIBLE);
						LSEmblemCache.getInstance().loadImageForTeam(event.getTeam2(), false, holder.mEventTeam2Emblem);
					}
					else
					{
						holder.mEventTeam2Emblem.setImageBitmap(null);
						if (team1HasImage)
						{
							holder.mEventTeam2Emblem.setVisibility(View.INVISIBLE);
						}
						else
						{
							holder.mEventTeam2Emblem.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					holder.mEventTeam1Emblem.setImageBitmap(null);
					holder.mEventTeam1Emblem.setVisibility(View.GONE);
					holder.mEventTeam2Emblem.setImageBitmap(null);
					holder.mEventTeam2Emblem.setVisibility(View.GONE);
				}

				// For an event with a special block or a single team, team1View wraps to exactly
				// two lines with 2 dip of extra spacing and team2View is removed.
				if (event.hasSpecialBlock() || event.hasSingleTeam())
				{
					holder.team1View.setSingleLine(false);
					holder.team1View.setLines(2);
					holder.team1View.setMaxLines(2);
					holder.team1View.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mActivity.getResources().getDisplayMetrics()), 1);
					holder.team1View.setText(event.getTeam1());
					holder.team2View.setVisibility(View.GONE);
				}
				else
				{
					holder.team1View.setSingleLine(true);
					holder.team1View.setLines(1);
					holder.team1View.setMaxLines(1);
					holder.team1View.setText(event.getTeam1());
					holder.team2View.setText(event.getTeam2());
					holder.team2View.setVisibility(View.VISIBLE);
				}

				// For the Live type, the time column shows the match time of a live event when it
				// is non-empty, and otherwise the HH:mm of getFinBetDate.
				if (mEventType == LSEventType.Live)
				{
					holder.calendarBtn.setVisibility(View.GONE);
					holder.eventTimeView.setVisibility(View.VISIBLE);

					holder.eventTimeView.setText(event.isLive() && !TextUtils.isEmpty(event.getMatchTime()) ? event.getMatchTime() : LSTimeZoneUtils.format(FORMAT, event.getFinBetDate()));
				}
				else
				{
					String eventTime = LSTimeZoneUtils.format(FORMAT_NOT_LIVE, event.getFinBetDate());
					// A single leading zero is dropped from the formatted text, e.g. a result
					// starting "05" is shown starting "5".
					holder.eventTimeView.setText(eventTime.startsWith("0") ? eventTime.substring(1) : eventTime);
					holder.calendarBtn.setVisibility(View.VISIBLE);
					holder.calendarBtn.setSelected(LSCalendarHelper.getInstance().isCalendarEvent(event));
					// The listener is set on every bind so that it captures the event now bound to
					// this recycled row.
					holder.calendarBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override public void onClick(@NonNull final View aView)
						{
							// The selected state is flipped first, and the new state decides
							// whether the event is added to the calendar or removed from it.
							aView.setSelected(!aView.isSelected());
							if (aView.isSelected())
							{
								LSCalendarHelper.getInstance().addToCalendar(event, mActivity);
							}
							else
							{
								LSCalendarHelper.getInstance().removeFromCalendar(event);
							}
						}
					});
				}

				if (event.isLive() && mEventType == LSEventType.Live)
				{
					// The video marker shows only for a live event in the Live list that has a
					// stream registered under its id, passed as a string.
					holder.mVideoView.setVisibility(LSApplication.getInstance().getAppComponent().getStatistics().hasVideoStream("" + event.getId()) ? View.VISIBLE : View.GONE);
				}
				else if (holder.mVideoView != null)
				{
					holder.mVideoView.setVisibility(View.GONE);
				}

				if (event.isLive() && mEventType == LSEventType.Live)
				{
					holder.eventLiveView.setText(R.string.event_live);
				}
				else
				{
					holder.eventLiveView.setText("");
				}

				// The status view is visible exactly when the event is not live-enabled.
				holder.statusView.setVisibility(event.isLiveEnabled() ? View.GONE : View.VISIBLE);

				holder.favoritesBtn.setSelected(LSFavoritesHelper.isFavorite(event));
				holder.favoritesBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(@NonNull final View v)
					{
						// As with the calendar button, the toggled state picks the action; the add
						// call also receives whether this list is the Live type.
						v.setSelected(!v.isSelected());
						if (v.isSelected())
						{
							LSFavoritesHelper.addToFavorites(event, mEventType == LSEventType.Live);
						}
						else
						{
							LSFavoritesHelper.removeFromFavorites(event);
						}
					}
				});

				final Score score = event.getFullTimeScore();
				if (score != null)
				{
					holder.eventScoreTeam1View.setText(score.getScoreTeam1());
					holder.eventScoreTeam2View.setText(score.getScoreTeam2());
				}
				else
				{
					holder.eventScoreTeam1View.setText("");
					holder.eventScoreTeam2View.setText("");
				}

				// Each block that qualifies refills the slots, so when several blocks qualify the
				// later one overwrites the earlier one.
				if (event.getBlocks() != null)
				{
					holder.eventRateContainer.setVisibility(View.INVISIBLE);
					for (final Block block : event.getBlocks())
					{
						// Only a live-enabled, full-time block with children fills the regular
						// slots; the flags below let only the first group of each kind fill its
						// slots.
						if (block.isLiveEnabled() && block.isFullTime() && block.getChildren() != null)
						{
							// Resets the slot groups that fit the screen to INVISIBLE and the rest
							// to GONE, before the groups below make their own slots visible.
							hideNotVisibleOutcome(holder);

							holder.eventRateContainer.setVisibility(View.VISIBLE);
							boolean filledWin = false;
							boolean filledTotal = false;
							boolean filledDbl = false;
							boolean filledFora = false;
							for (final Group group : block.getSortedChildren())
							{
								if (group.isWin() && group.hasChildren() && !filledWin)
								{
									filledWin = true;
									// Outcomes map to the three win slots by side: team1 to slot
									// 0, no winner to slot 1, team2 to slot 2; an outcome of any
									// other kind is skipped.
									for (final Outcome outcome : group.getSortedChildren())
									{
										LSOutcomeView outcomeView = null;
										if (outcome.isTeam1())
										{
											outcomeView = holder.eventOutcome0;
											outcomeView.setVisibility(View.VISIBLE);
										}
										else if (outcome.isTeam2())
										{
											outcomeView = holder.eventOutcome2;
											outcomeView.setVisibility(View.VISIBLE);
										}
										else if (outcome.isNoWinner())
										{
											outcomeView = holder.eventOutcome1;
											outcomeView.setVisibility(View.VISIBLE);
										}

										if (outcomeView != null)
										{
											outcomeView.setVisibility(View.VISIBLE);
											outcomeView.setEnabled(block.isLiveEnabled());
											outcomeView.setOutcome(outcome);
										}
									}
								}
								else if (group.isTotal() && group.hasChildren() && !filledTotal)
								{
									filledTotal = true;
									boolean isFirst = true;
									// The first total outcome fills eventTotal1 and the Ad view;
									// every later outcome is written to eventTotal2, so the last
									// one remains.
									for (final Outcome outcome : group.getSortedChildren())
									{
										if (isFirst)
										{
											isFirst = false;
											if (holder.eventTotal1 != null)
											{
												holder.eventTotal1.setOutcome(outcome);
												holder.eventTotal1.setVisibility(View.VISIBLE);
											}
											if (holder.eventTotalAd != null)
											{
												holder.eventTotalAd.setAdOutcome(outcome);
												holder.eventTotalAd.setVisibility(View.VISIBLE);
											}
										}
										else
										{
											if (holder.eventTotal2 != null)
											{
												holder.eventTotal2.setOutcome(outcome);
												holder.eventTotal2.setVisibility(View.VISIBLE);
											}
										}
									}
								}
								else if (mIsTablet && group.isDouble() && group.hasChildren() && !filledDbl)
								{
									filledDbl = true;

									for (final Outcome outcome : group.getSortedChildren())
									{
										LSOutcomeView outcomeView = null;
										if (outcome.isTeam1())
										{
											outcomeView = holder.eventDbl0;
										}
										else if (outcome.isTeam2())
										{
											outcomeView = holder.eventDbl2;
										}
										else if (outcome.isNoWinner())
										{
											outcomeView = holder.eventDbl1;
										}

										if (outcomeView != null)
										{
											outcomeView.setVisibility(View.VISIBLE);
											outcomeView.setEnabled(block.isLiveEnabled());
											outcomeView.setOutcome(outcome);
										}
									}
								}
								else if (mIsTablet && group.isFora() && group.hasChildren() && !filledFora)
								{
									filledFora = true;

									final List<Outcome> outcomes = group.getSortedChildren();
									for (final Outcome outcome : outcomes)
									{
										// Index 0 goes to the first fora pair, and every later
										// index to the second pair, so the last outcome remains
										// there.
										final int idx = outcomes.indexOf(outcome);
										final LSOutcomeView foraView = idx == 0 ? holder.eventFora1 : holder.eventFora2;
										if (foraView != null)
										{
											foraView.setOutcome(outcome);
											foraView.setVisibility(View.VISIBLE);
										}

										if ((idx == 0 ? holder.eventForaAd1 : holder.eventForaAd2) != null)
										{
											final LSOutcomeView outcomeView = idx == 0 ? holder.eventForaAd1 : holder.eventForaAd2;
											outcomeView.setAdOutcome(outcome);
											outcomeView.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						}
						else if (block.isSpecialCase())
						{
							final Group specialGroup = block.getSpecialGroup();
							if (specialGroup != null)
							{
								holder.eventRateContainer.setVisibility(View.VISIBLE);
								holder.eventOutcome1.setVisibility(View.GONE);
								LSOutcomeView outcomeView;
								LinearLayout.LayoutParams params;

								if ((params = (LinearLayout.LayoutParams) holder.eventOutcome0.getLayoutParams()) != null)
								{
									// This width change lasts on the recycled view until
									// restoreOutcomeWidth sets the captured width back on the next
									// bind.
									params.width = (int) mActivity.getResources().getDimension(R.dimen.outcome_special_width);
									holder.eventOutcome0.setLayoutParams(params);
								}

								if ((params = (LinearLayout.LayoutParams) holder.eventOutcome2.getLayoutParams()) != null)
								{
									params.width = (int) mActivity.getResources().getDimension(R.dimen.outcome_special_width);
									holder.eventOutcome2.setLayoutParams(params);
								}

								// Outcomes after the second one are counted but not shown.
								int idx = 0;
								for (final Outcome outcome : specialGroup.getSortedChildren())
								{
									outcomeView = null;
									if (idx == 0)
									{
										outcomeView = holder.eventOutcome0;
										outcomeView.setVisibility(View.VISIBLE);
									}
									else if (idx == 1)
									{
										outcomeView = holder.eventOutcome2;
										outcomeView.setVisibility(View.VISIBLE);
									}

									if (outcomeView != null)
									{
										outcomeView.setVisibility(View.VISIBLE);
										outcomeView.setEnabled(block.isLiveEnabled());
										outcomeView.setOutcome(outcome);
									}

									idx++;
								}
							}
						}
					}
				}

				// A tap hides the soft keyboard and opens the event: on phones as an EventFragment
				// put into mainContainer and added to the back stack, on tablets as a separate
				// activity.
				resultView.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(@NonNull final View v)
					{
						final InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (manager != null)
						{
							manager.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
						}

						if (!mIsTablet)
						{
							// On phones the activity must be an AppCompatActivity, or this cast
							// throws.
							final AppCompatActivity appCompatActivity = (AppCompatActivity) mActivity;

							// commitAllowingStateLoss lets the transaction go through even after
							// the activity state has been saved, instead of throwing.
							appCompatActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, EventFragment.newInstance(event, mEventType, true), EventFragment.FRAGMENT_TAG)
									.addToBackStack("tag_searchfragment").commitAllowingStateLoss();
						}
						else
						{
							TabletEventActivity.startEventActivity(mActivity, event, mEventType);
						}
					}
				});
			}
		}

		return resultView;
	}

	/**
	 * Writes back aWidth only when it differs, so an unchanged view does not request a new layout.
	 */
	static void restoreOutcomeWidth(final View aView, final int aWidth)
	{
		final ViewGroup.LayoutParams params = aView.getLayoutParams();
		if (params != null && params.width != aWidth)
		{
			params.width = aWidth;
			aView.setLayoutParams(params);
		}
	}

	/**
	 * Column groups are numbered 1 to 4; a group whose number is at most mOutcomesCount gets
	 * aVisibility and the rest become GONE, e.g. with a count of 3 headerVal10 to headerVal13 are
	 * GONE.
	 */
	private void hideNotVisibleHeader(final View aView, final int aVisibility)
	{
		final int[][] sArrays = new int[][]{{R.id.headerVal1, R.id.headerVal2, R.id.headerVal3}, {R.id.headerVal4, R.id.headerVal5, R.id.headerVal6}, {R.id.headerVal7, R.id.headerVal8, R.id.headerVal9},
				{R.id.headerVal10, R.id.headerVal11, R.id.headerVal12, R.id.headerVal13}};

		int idx = 0;
		for (int[] array : sArrays)
		{
			idx++;
			for (int id : array)
			{
				final View view = aView.findViewById(id);
				if (view != null)
				{
					view.setVisibility(idx <= mOutcomesCount ? aVisibility : View.GONE);
				}
			}
		}
	}

	/**
	 * Same grouping as the header columns: win, total, double, fora; groups up to mOutcomesCount
	 * become INVISIBLE and the rest GONE, and null views from PlaceHolder are skipped.
	 */
	private void hideNotVisibleOutcome(final PlaceHolder aHolder)
	{
		final LSOutcomeView[][] sArrays = new LSOutcomeView[][]{{aHolder.eventOutcome0, aHolder.eventOutcome1, aHolder.eventOutcome2}, {aHolder.eventTotalAd, aHolder.eventTotal1, aHolder.eventTotal2},
				{aHolder.eventDbl0, aHolder.eventDbl1, aHolder.eventDbl2}, {aHolder.eventFora1, aHolder.eventForaAd1, aHolder.eventFora2, aHolder.eventForaAd2}};

		int idx = 0;
		for (LSOutcomeView[] array : sArrays)
		{
			idx++;
			for (final LSOutcomeView view : array)
			{
				if (view != null)
				{
					view.setVisibility(idx <= mOutcomesCount ? View.INVISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * Starts from the screen width in dp minus TITLE_WIDTH and subtracts each group width that
	 * leaves strictly positive room; e.g. 1920 px at density 2.625 is 731 dp, and 731−150=581 fits
	 * 145, 155 and 155 (126 left) but not 195, giving 3.
	 */
	private void calculateVisibleOutcomes()
	{
		final Resources resources = LSApplication.getInstance().getResources();
		final int width = resources.getDisplayMetrics().widthPixels;
		final float scale = resources.getDisplayMetrics().density;

		final int[] mOutcomesWidthDp = new int[]{145, 155, 155, 195};

		int initWidth = (int) (width / scale) - TITLE_WIDTH;
		mOutcomesCount = 0;
		for (int outcomeWidth : mOutcomesWidthDp)
		{
			int availableWidth = initWidth - outcomeWidth;
			if (availableWidth > 0)
			{
				initWidth -= outcomeWidth;
				mOutcomesCount++;
			}
		}
	}

	/**
	 * The phone layouts are told apart by whether eventTotalAd is present and the tablet layouts
	 * by eventFora1; a view is re-inflated when landscape lacks the marker view or portrait has
	 * it.
	 */
	private boolean isNeedReLayout(final int aOrientation, final View aView)
	{
		boolean needReLayout = true;

		if (!mIsTablet)
		{
			needReLayout = (aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventTotalAd) == null) || (aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventTotalAd) != null);
		}
		else
		{
			needReLayout = (aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventFora1) == null) || (aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventFora1) != null);
		}

		return needReLayout;
	}

	@Override public boolean isHeaderItemViewType(final int aPosition)
	{
		return getItemViewType(aPosition) == 0;
	}

	/**
	 * For a header the title is its own; for an event it is the title of its parent Topic; null is
	 * returned for an out-of-range position or when no title is found.
	 */
	@Override public String getHeaderTitle(final int aPosition)
	{
		if (aPosition < mItems.size())
		{
			switch (getItemViewType(aPosition))
			{
				case 0:
					return mItems.get(aPosition).getTitle();

				case 1:
					final Ttl parent = mItems.get(aPosition).getParent(Topic.class);
					if (parent != null)
					{
						return parent.getTitle();
					}
					break;
			}
		}

		return null;
	}

	/**
	 * Returns the image resource for the name of the item's parent Type, or 0 when the position is
	 * out of range or has no Type parent.
	 */
	@Override public int getHeaderImage(final int aPosition)
	{
		if (aPosition < mItems.size())
		{
			final Ttl parent = mItems.get(aPosition).getParent(Type.class);
			if (parent != null)
			{
				return TypeImageHelper.getResourceIdByTypeName(parent.getName());
			}
		}

		return 0;
	}

	@Override public void setContentVisibility(@NonNull final View aContentView, final int aPosition, final int aExistingVisibility)
	{
		// Any visibility other than VISIBLE clears the recorded position to -1, so getView then
		// hides the container of every header.
		mVisibleContentHeaderIdx = aExistingVisibility == View.VISIBLE ? aPosition : -1;
		final View view = aContentView.findViewById(R.id.liveHeaderContainer);
		if (view != null)
		{
			view.setVisibility(mVisibleContentHeaderIdx != -1 ? View.VISIBLE : View.INVISIBLE);
		}
		// Here the fitted columns are made VISIBLE, whereas list rows get INVISIBLE for them in
		// getView.
		hideNotVisibleHeader(aContentView, View.VISIBLE);
	}

	/**
	 * Caches the child views of one event row, set as the row's tag; fields stay null for views
	 * that the inflated layout variant does not have.
	 */
	private static class PlaceHolder
	{
		final ImageView favoritesBtn;
		final ImageView calendarBtn;

		final TextView eventTimeView;
		final TextView statusView;

		final TextView team1View;
		final TextView team2View;

		final ImageView mEventTeam1Emblem;
		final ImageView mEventTeam2Emblem;

		final TextView eventLiveView;
		final View mVideoView;
		final View eventScoreContainer;
		final TextView eventScoreTeam1View;
		final TextView eventScoreTeam2View;

		final View eventRateContainer;
		final LSOutcomeView eventOutcome0;
		final LSOutcomeView eventOutcome1;
		final LSOutcomeView eventOutcome2;
		final int eventOutcome0Width;
		final int eventOutcome2Width;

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

		public PlaceHolder(final View aRootView, final int aOrientation, final boolean aSpecial, final boolean aIsTablet)
		{
			favoritesBtn = (ImageView) aRootView.findViewById(R.id.eventFavoriteBtn);
			calendarBtn = (ImageView) aRootView.findViewById(R.id.eventCalendarBtn);

			eventTimeView = (TextView) aRootView.findViewById(R.id.eventTimeView);
			statusView = (TextView) aRootView.findViewById(R.id.eventStatusView);

			team1View = (TextView) aRootView.findViewById(R.id.eventTeam1View);
			team2View = (TextView) aRootView.findViewById(R.id.eventTeam2View);

			mEventTeam1Emblem = (ImageView) aRootView.findViewById(R.id.eventTeam1Emblem);
			mEventTeam2Emblem = (ImageView) aRootView.findViewById(R.id.eventTeam2Emblem);

			eventLiveView = (TextView) aRootView.findViewById(R.id.eventLiveView);
			mVideoView = aRootView.findViewById(R.id.eventVideoView);
			eventScoreContainer = aRootView.findViewById(R.id.eventScoreContainer);
			eventScoreTeam1View = (TextView) aRootView.findViewById(R.id.eventScoreTeam1View);
			eventScoreTeam2View = (TextView) aRootView.findViewById(R.id.eventScoreTeam2View);

			eventRateContainer = aRootView.findViewById(R.id.eventRateContainer);
			eventOutcome0 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome0);
			eventOutcome1 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome1);
			eventOutcome2 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome2);
			// The original outcome widths are captured once at inflation, or 0 when there are no
			// layout params, so restoreOutcomeWidth can undo the special-case widening.
			eventOutcome0Width = eventOutcome0.getLayoutParams() != null ? eventOutcome0.getLayoutParams().width : 0;
			eventOutcome2Width = eventOutcome2.getLayoutParams() != null ? eventOutcome2.getLayoutParams().width : 0;

			// Totals are looked up only for the landscape, non-special layout; null tells the
			// binding code to skip them.
			if (aOrientation == Configuration.ORIENTATION_LANDSCAPE && !aSpecial)
			{
				eventTotalAd = (LSOutcomeView) aRootView.findViewById(R.id.eventTotalAd);
				eventTotal1 = (LSOutcomeView) aRootView.findViewById(R.id.eventTotal1);
				eventTotal2 = (LSOutcomeView) aRootView.findViewById(R.id.eventTotal2);
			}
			else
			{
				eventTotalAd = null;
				eventTotal1 = null;
				eventTotal2 = null;
			}

			// Double views need a tablet and a non-special layout, and fora views need landscape
			// as well.
			if (aIsTablet && !aSpecial)
			{
				eventDbl0 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl0);
				eventDbl1 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl1);
				eventDbl2 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl2);

				if (aOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					eventFora1 = (LSOutcomeView) aRootView.findViewById(R.id.eventFora1);
					eventForaAd1 = (LSOutcomeView) aRootView.findViewById(R.id.eventForaAd1);
					eventFora2 = (LSOutcomeView) aRootView.findViewById(R.id.eventFora2);
					eventForaAd2 = (LSOutcomeView) aRootView.findViewById(R.id.eventForaAd2);
				}
				else
				{
					eventFora1 = null;
					eventForaAd1 = null;
					eventFora2 = null;
					eventForaAd2 = null;
				}
			}
			else
			{
				eventDbl0 = null;
				eventDbl1 = null;
				eventDbl2 = null;
				eventFora1 = null;
				eventForaAd1 = null;
				eventFora2 = null;
				eventForaAd2 = null;
			}
		}
	}

}

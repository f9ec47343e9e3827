/*
 * Builds list rows that each show a block's title above its groups, with each group's outcomes
 * laid out in horizontal rows of equal-width views. The adapter keeps its own list of blocks that
 * have children, filled by the constructor and updateItems, and getCount and getView read only
 * that list. getView packs a block's groups into lines by their outcome counts and passes each
 * line to addLineGroup, which places the groups side by side and calls addGroup to build each
 * group's outcome views. Callers can request a redraw by sending MSG_UPDATE_BLOCK to the adapter's
 * Handler, and setExpanded changes how many outcomes getView allows in a landscape line.
 */
package ru.talvinex.ui.event;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.helper.LSEventFilterHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.common.view.LSOutcomeView;

public final class EventBlockAdapter extends ArrayAdapter<Block> {

	public static final int MSG_UPDATE_BLOCK = 0x101;

	/**
	 * Outcomes allowed per line. The expanded landscape value only affects how getView packs
	 * groups, while addGroup wraps outcome rows at 4 or 8.
	 */
	private static final int PORTRAIT_COUNT = 4;
	private static final int LANDSCAPE_COUNT = 8;
	private static final int LANDSCAPE_COUNT_EXPANDED = 3;

	/**
	 * Used both as the gap between outcome views and as group padding. mHeight is the fixed height
	 * of every outcome view.
	 */
	private static final int mPairPadding;
	private static final int mHeight;
	private static final int VERTICAL_DIVIDER_COLOR;

	private boolean isExpanded;

	static {
		// Read once when the class loads, so the LSApplication instance must already exist before
		// this adapter is first used. getDimension returns pixels as a float, and the int cast
		// truncates them.
		Resources resources = LSApplication.getInstance().getResources();
		mPairPadding = (int) resources.getDimension(R.dimen.outcome_pair_margin);
		mHeight = (int) resources.getDimension(R.dimen.outcome_height);
		VERTICAL_DIVIDER_COLOR = resources.getColor(R.color.event_divider);
	}

	private final List<Block> mBlocks = new ArrayList<Block>();
	/**
	 * A Handler built without a Looper binds to the thread that creates the adapter, so
	 * MSG_UPDATE_BLOCK sent from any thread triggers notifyDataSetChanged on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_UPDATE_BLOCK) {
				notifyDataSetChanged();
			}
		}
	};

	private final LayoutInflater mInflater;
	private final LSEventType mEventType;

	/**
	 * Blocks without children are dropped here, so positions in getView index mBlocks, not the
	 * list given to the superclass.
	 */
	public EventBlockAdapter(final Context context, final int textViewResourceId, final List<Block> objects, final LSEventType eventType) {
		super(context, textViewResourceId, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEventType = eventType;

		for (final Block block : objects) {
			if (block.hasChildren()) {
				mBlocks.add(block);
			}
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Only mBlocks is replaced, which is enough because getCount and getView never read the
	 * superclass list.
	 */
	public void updateItems(final List<Block> objects) {
		mBlocks.clear();

		for (final Block block : objects) {
			if (block.hasChildren()) {
				mBlocks.add(block);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		// Both lists are emptied because getCount reads mBlocks, not the superclass list.
		super.clear();
		mBlocks.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBlocks.size();
	}

	/**
	 * Takes effect on the next getView, and only in landscape.
	 */
	public void setExpanded(final boolean expanded) {
		isExpanded = expanded;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
		// A recycled convertView already carries its ViewHolder, so the lookups run once per
		// inflated row.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_event_block, parent, false);

			final ViewHolder holder = new ViewHolder();
			holder.eventBlockTitleView = (TextView) convertView.findViewById(R.id.eventBlockTitleView);
			holder.eventBlockContainer = (ViewGroup) convertView.findViewById(R.id.eventBlockContainer);
			convertView.setTag(holder);
		}

		// Portrait always uses 4. Landscape uses 3 when expanded and 8 otherwise.
		final int expandedCount = isExpanded ? LANDSCAPE_COUNT_EXPANDED : LANDSCAPE_COUNT;
		final int countOrientation = getContext().getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_COUNT : expandedCount;

		final Block block = mBlocks.get(position);
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		int prevChildCount = 0;

		if (holder != null) {
			// A recycled row still holds the previous block's views, so they are removed and the
			// title is hidden before rebuilding. A block that fails the check below therefore
			// shows an empty row.
			holder.eventBlockContainer.removeAllViews();
			holder.eventBlockTitleView.setVisibility(View.GONE);

			if (block.isLiveEnabled() && block.hasChildren() && LSEventFilterHelper.hasPartFilter(block.getPart())) {
				holder.eventBlockTitleView.setText(block.getTitle());

				final List<Group> lineGroup = new ArrayList<Group>();
				final List<Group> sortedGroup = block.getSortedChildren();

				// Packs groups into rows so that each row holds at most countOrientation outcomes
				for (final Group group : sortedGroup) {
					if (!group.hasChildren()) {
						continue;
					}

					final int currentChildCount = group.getChildrenCount();

					// A line is flushed when the group exactly fills it, or when a group has at
					// least a full line of outcomes and starts an empty line. With 4 per line,
					// groups of 2 then 2 give one line holding both groups.
					if (prevChildCount + currentChildCount == countOrientation || prevChildCount == 0 &&
							currentChildCount >= countOrientation) {
						if (LSEventFilterHelper.hasBetFilter(group.getType())) {
							lineGroup.add(group);
						}
						addLineGroup(lineGroup, holder.eventBlockContainer);
						lineGroup.clear();
						prevChildCount = 0;
					} else if (prevChildCount + currentChildCount > countOrientation) {
						addLineGroup(lineGroup, holder.eventBlockContainer);
						lineGroup.clear();

						// A large group, or the last one, is drawn alone at full width because
						// nothing could follow it on its line.
						if (currentChildCount < countOrientation && sortedGroup.indexOf(group) != sortedGroup.size() -
								1) {
							if (LSEventFilterHelper.hasBetFilter(group.getType())) {
								lineGroup.add(group);
							}
						} else if (LSEventFilterHelper.hasBetFilter(group.getType())) {
							addGroup(group, holder.eventBlockContainer, null, GroupPosition.Unused);
						}

						// The count restarts at 0 when the bet filter kept the group out of the
						// new line.
						if (lineGroup.isEmpty()) {
							prevChildCount = 0;
						} else {
							prevChildCount = currentChildCount;
						}
					} else {
						if (LSEventFilterHelper.hasBetFilter(group.getType())) {
							lineGroup.add(group);
						}

						// The last group flushes its own line here, so the flush after the loop
						// then sees an empty list and does nothing.
						if (sortedGroup.indexOf(group) == sortedGroup.size() - 1) {
							addLineGroup(lineGroup, holder.eventBlockContainer);
							lineGroup.clear();
						}

						prevChildCount += currentChildCount;
					}
				}

				// Emits any line still pending, for example when the last groups were skipped for
				// having no children.
				addLineGroup(lineGroup, holder.eventBlockContainer);

				// The title is shown only if at least one group view was added.
				final boolean bVisible = holder.eventBlockContainer.getChildCount() > 0;
				holder.eventBlockTitleView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
			}
		}

		return convertView;
	}

	private void addLineGroup(final List<Group> groups, final ViewGroup container) {
		if (!groups.isEmpty()) {
			// A single group is added straight to the container with no layout params and Unused
			// padding, so it spans the full width.
			if (groups.size() != 1) {
				final LinearLayout linearLayout = new LinearLayout(getContext());
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
						.LayoutParams.WRAP_CONTENT));
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(linearLayout);

				for (int position = 0; position < groups.size(); position++) {
					final View verticalDivider = new View(getContext());
					// Each 2-pixel divider is created on every pass but added only between groups,
					// never after the last one.
					verticalDivider.setLayoutParams(new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
					verticalDivider.setBackgroundColor(VERTICAL_DIVIDER_COLOR);

					final Group group = groups.get(position);
					// Width 0 with weight equal to the outcome count splits the line in
					// proportion, so groups of 3 and 2 get three fifths and two fifths of the
					// width.
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams
							.WRAP_CONTENT, group.getChildrenCount());

					addGroup(group, linearLayout, params, position == 0 ? GroupPosition.First : position == groups.size() -
							1 ? GroupPosition.Last : GroupPosition.Middle);

					if (position != groups.size() - 1) {
						linearLayout.addView(verticalDivider);
					}
				}
			} else {
				addGroup(groups.get(0), container, null, GroupPosition.Unused);
			}
		}
	}

	private void addGroup(final Group group, final ViewGroup container, final LinearLayout.LayoutParams layoutParams,
	                      final GroupPosition position) {
		final Context context = getContext();
		// Inflating with a null root applies no layout params from the XML root, so they are set
		// explicitly when the caller passes them.
		final View groupLayout = mInflater.inflate(R.layout.item_event_group, null);

		if (layoutParams != null) {
			groupLayout.setLayoutParams(layoutParams);
		}

		container.addView(groupLayout);

		((TextView) groupLayout.findViewById(R.id.eventGroupTitleView)).setText(group.isTotal() && !group.isExTotal
				() ? group.getITLTitle() : group.getTitle());

		final LinearLayout itemsContainer = (LinearLayout) groupLayout.findViewById(R.id.eventGroupContainer);
		// Unlike getView, this ignores isExpanded, so outcome rows in landscape wrap after 8
		// views.
		final int countOrientation = context.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_COUNT : LANDSCAPE_COUNT;

		LinearLayout groupItemLayout = new LinearLayout(context);
		groupItemLayout.setPadding(mPairPadding, mPairPadding, mPairPadding, 0);

		// Halving the inner padding makes neighbouring groups together leave one full padding gap
		// between them. Rows created later in the loop always get full padding.
		if (position == GroupPosition.First) {
			groupItemLayout.setPadding(mPairPadding, mPairPadding, mPairPadding / 2, 0);
		} else if (position == GroupPosition.Middle) {
			groupItemLayout.setPadding(mPairPadding / 2, mPairPadding, mPairPadding / 2, 0);
		} else if (position == GroupPosition.Last) {
			groupItemLayout.setPadding(mPairPadding / 2, mPairPadding, mPairPadding, 0);
		}

		groupItemLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemsContainer.addView(groupItemLayout);
		int currentChild = 0;

		final List<Outcome> sorted = group.getSortedChildren();

		for (final Outcome outcome : sorted) {
			// currentChild counts outcome views in the current row, and a new row starts once it
			// reaches the limit.
			if (currentChild == countOrientation) {
				groupItemLayout = new LinearLayout(context);
				groupItemLayout.setPadding(mPairPadding, mPairPadding, mPairPadding, 0);
				groupItemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemsContainer.addView(groupItemLayout);
				currentChild = 0;
			}

			if (group.isWin() || group.isDouble()) {
				// Win/double groups use three fixed slots: team 1, no winner, team 2
				if (groupItemLayout.getChildCount() == 0) {
					// The slots start invisible, so a slot with no matching outcome still keeps
					// its share of the width. currentChild is not incremented in this branch, so
					// these outcomes never wrap to a new row.
					for (int i = 0; i < 3; i++) {
						final LSOutcomeView outcomeView = new LSOutcomeView(context);
						outcomeView.setHasTitle(true);
						outcomeView.setBasketType(mEventType);
						outcomeView.setVisibility(View.INVISIBLE);
						groupItemLayout.addView(outcomeView);
						final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) outcomeView.getLayoutParams();

						if (lp != null) {
							lp.width = 0;
							lp.weight = 1.0f;
							lp.height = mHeight;
							lp.leftMargin = i > 0 ? mPairPadding : 0;
						}
					}
				}

				// Outcomes with team sides go to slot 0, 1 or 2. Others use their index in the
				// sorted list, so an index of 3 or more gets a null slot and is skipped.
				final int childrenIndex = outcome.hasTeam1Team2() ? outcome.isTeam1() ? 0 : outcome.isNoWinner() ? 1 :
						2 : sorted.indexOf(outcome);
				final LSOutcomeView outcomeView = (LSOutcomeView) groupItemLayout.getChildAt(childrenIndex);

				if (outcomeView != null) {
					outcomeView.setBasketType(mEventType);
					outcomeView.setOutcome(outcome);
					outcomeView.setVisibility(View.VISIBLE);
				}
			} else if (group.isFora()) {
				// Each outcome here takes two views, its ad value followed by the outcome itself,
				// so currentChild grows by 2. In portrait this gives two outcomes per row.
				final LSOutcomeView outcomeAdView = new LSOutcomeView(context);
				outcomeAdView.setHasTitle(true);
				groupItemLayout.addView(outcomeAdView);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) outcomeAdView.getLayoutParams();

				if (lp != null) {
					lp.width = 0;
					lp.weight = 1.0f;
					lp.height = mHeight;
					lp.leftMargin = groupItemLayout.getChildCount() == 1 ? 0 : mPairPadding;
				}

				outcomeAdView.setBasketType(mEventType);
				outcomeAdView.setAdOutcome(outcome);
				currentChild++;

				final LSOutcomeView outcomeView = new LSOutcomeView(context);
				outcomeView.setHasTitle(true);
				groupItemLayout.addView(outcomeView);
				lp = (LinearLayout.LayoutParams) outcomeView.getLayoutParams();

				if (lp != null) {
					lp.width = 0;
					lp.weight = 1.0f;
					lp.height = mHeight;
					lp.leftMargin = mPairPadding;
				}

				outcomeView.setBasketType(mEventType);
				outcomeView.setOutcome(outcome);
				currentChild++;
			} else {
				// The first view in a row gets no left margin, and each later one is spaced by
				// mPairPadding. Every view gets equal weight and the fixed height.
				final LSOutcomeView outcomeView = new LSOutcomeView(context);
				outcomeView.setHasTitle(true);
				groupItemLayout.addView(outcomeView);
				final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) outcomeView.getLayoutParams();

				if (lp != null) {
					lp.width = 0;
					lp.weight = 1.0f;
					lp.height = mHeight;
					lp.leftMargin = groupItemLayout.getChildCount() == 1 ? 0 : mPairPadding;
				}

				outcomeView.setBasketType(mEventType);
				outcomeView.setOutcome(outcome);
				currentChild++;
			}
		}
	}

	/**
	 * Chooses addGroup's padding. Unused keeps the full padding on all sides.
	 */
	private enum GroupPosition {
		Unused,
		First,
		Middle,
		Last
	}

	/**
	 * Attached as the tag of each inflated block row so getView can rebuild it without repeated
	 * view lookups.
	 */
	private static class ViewHolder {

		TextView eventBlockTitleView;
		ViewGroup eventBlockContainer;
	}
}

/*
 * Binds basket outcomes to rows of item_basket: the sport icon, the teams or a single title, the
 * match clock or start time, the price coloured by its last change, and a comment line built from
 * the group and block titles. setItems refills the adapter and records which outcome ids the
 * current line from LSAppHelper can resolve, and getView uses that set to show a day.month date
 * instead of the live mark. In edit mode each row shows a checkbox, and its ticks collect outcome
 * ids in a list that callers read through getRemovingOutcome. When the adapter is clickable and a
 * row's block is live-enabled, a tap either asks the handler to log in first or opens the
 * single-bet screen.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserAccount;
import ru.talvinex.fragment.BasketFragment;
import ru.talvinex.fragment.OdinarFragment;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.tablet.dialog.TabletBasketDialogFragment;
import ru.talvinex.utils.LSTimeZoneUtils;

public class BasketAdapter extends ArrayAdapter<Outcome> {

    /**
     * Shared static formatters for the time column (HH:mm) and the line date (dd.MM);
     * SimpleDateFormat keeps mutable state, so sharing them relies on all formatting happening on
     * one thread.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private static final SimpleDateFormat FORMAT_LINE = new SimpleDateFormat("dd.MM", Locale.getDefault());

    /**
     * Ids ticked for removal in edit mode, filled by the checkbox listeners set in getView and
     * handed out by reference from getRemovingOutcome.
     */
    private final List<String> mSelectedForRemove = new ArrayList<>();

    /**
     * Ids of the listed outcomes that the current line resolves by nid; rebuilt by setItems and
     * read in getView to choose between the date and the live mark.
     */
    private final Set<String> mLineOutcomes = new HashSet<>();

    private final LSEventType mEventType;

    /**
     * Selector colour lists tint the comment text of clickable rows so it follows the row state;
     * the plain ints below are used when rows are not clickable.
     */
    private final ColorStateList colorStateDisableBet;
    private final ColorStateList colorStateEnableBet;

    private final int colorDisableBet;
    private final int colorEnableBet;

    private final boolean mIsClickable;
    private final Activity mActivity;
    private final FragmentManager mFragmentManager;
    private final Handler mActivityHandler;

    /**
     * Pixel sizes read once from dimens: row margin and padding, the starting size of the time
     * text, and the width the time text must fit into.
     */
    private final int mMargin;
    private final float mTextSize;
    private final float mTextWidth;

    private boolean mIsEditable;

    /**
     * Constructor
     *
     * @param context activity context
     */
    public BasketAdapter(Activity context, FragmentManager aFragmentManager, boolean isClickable, List<Outcome> items,
                         Handler handler, LSEventType eventType) {
        // The super list is a fresh ArrayList, so the caller's list is never the backing store;
        // setItems copies its items into it.
        super(context, R.layout.item_basket, new ArrayList<Outcome>());

        mActivity = context;
        mFragmentManager = aFragmentManager;
        mActivityHandler = handler;
        mIsClickable = isClickable;
        Resources resources = context.getResources();
        mMargin = (int) resources.getDimension(R.dimen.basket_item_margin);
        mTextSize = resources.getDimension(R.dimen.basket_time_text_size);
        mTextWidth = resources.getDimension(R.dimen.basket_time_text_width);
        colorStateDisableBet = ContextCompat.getColorStateList(context, R.drawable.text_grey_selector);
        colorStateEnableBet = ContextCompat.getColorStateList(context, R.drawable.text_green_1_selector);

        colorDisableBet = ContextCompat.getColor(context, R.color.basket_outcome_title_disable);
        colorEnableBet = ContextCompat.getColor(context, R.color.basket_outcome_title);
        mEventType = eventType;
        //Set items
        setItems(items);
    }

    /**
     * Set items to container
     *
     * @param items list of Outcome items
     */
    public void setItems(List<Outcome> items) {
        // With ArrayAdapter's default notify-on-change, clear and addAll each notify observers, so
        // a bound list redraws without an explicit call.
        clear();
        addAll(items);

        // Rebuilt from scratch so ids from a previous list do not remain; with no current line the
        // set stays empty and every row takes the non-line branch in getView.
        mLineOutcomes.clear();
        for (Outcome outcome : items) {
            if (LSAppHelper.getCurrentLine() != null && LSAppHelper.getCurrentLine().getItemByNid(outcome.getNid()) != null) {
                mLineOutcomes.add(outcome.getNid());
            }
        }
    }

    /**
     * Set edit mode for adapter
     *
     * @param isEditable is edit mode
     */
    public void setEditMode(boolean isEditable) {
        // Switching mode in either direction drops all ticks, so callers must read
        // getRemovingOutcome before switching; observers are not notified, so checkbox visibility
        // changes on the next redraw.
        mIsEditable = isEditable;
        mSelectedForRemove.clear();
    }

    /**
     * Check is adapter in edit mode
     *
     * @return if adapter in edit mode
     */
    public boolean isEditMode() {
        return mIsEditable;
    }

    /**
     * Get list of removing outcome
     *
     * @return list of removing outcome ids
     */
    public List<String> getRemovingOutcome() {
        // Returns the internal list itself, so later ticks and clearRemovingOutcome show up in
        // what the caller holds.
        return mSelectedForRemove;
    }

    /**
     * Remove selection for outcome(s)
     */
    public void clearRemovingOutcome() {
        // Drops ticks without leaving edit mode; visible checkboxes show the change when the rows
        // are next bound.
        mSelectedForRemove.clear();
    }

    /**
     * Recycles convertView through the ViewHolder tag; colours set at inflate time stay with the
     * view, while every other property is set again on each bind because a recycled row may still
     * show another outcome.
     */
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        final Context context = getContext();
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_basket, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
            if (!mIsClickable) {
                holder.mLiveView.setTextColor(ContextCompat.getColor(context, R.color.outcome_dec));
                holder.mTimeView.setTextColor(Color.BLACK);
                holder.mTeam1View.setTextColor(Color.BLACK);
                holder.mTeam2View.setTextColor(Color.BLACK);
                holder.mBetView.setTextColor(Color.BLACK);
                holder.mCommentView.setTextColor(ContextCompat.getColor(context, R.color.basket_outcome_title));
            } else {
                holder.mLiveView.setTextColor(ContextCompat.getColor(context, R.color.outcome_dec));
                holder.mTimeView.setTextColor(Color.BLACK);
                holder.mTeam1View.setTextColor(Color.BLACK);
                holder.mTeam2View.setTextColor(Color.BLACK);
                holder.mBetView.setTextColor(Color.BLACK);
                holder.mBetView.setTextColor(Color.BLACK);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Outcome outcome = getItem(position);
        if (outcome != null && holder != null) {
            boolean isLineOutcome = mLineOutcomes.contains(outcome.getNid());

            // Full-width params with side margins on every row and a top margin only on the first,
            // so the list gets an outer inset at its top only.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            //Margin from top if item has first
            layoutParams.setMargins(mMargin, (position == 0) ? mMargin : 0, mMargin, 0);

            final int count = getCount();
            // Picks the rounded background by position: count 1 gives the plain background; count
            // 2 gives top then plain, since bottom needs count above 2; count 3 gives top, plain,
            // bottom.
            if (position == 0 && count > 1) {
                holder.mRootView.setBackgroundResource(R.drawable.list_selector_basket_top);
            } else if (position == count - 1 && count > 2) {
                holder.mRootView.setBackgroundResource(R.drawable.list_selector_basket_bottom);
            } else {
                holder.mRootView.setBackgroundResource(R.drawable.list_selector_basket);
            }

            // Enabled follows mIsClickable; selected marks a live-enabled block, and that selected
            // flag later decides whether a click listener is attached.
            holder.mRootView.setEnabled(mIsClickable);
            boolean isLive = outcome.getParent(Block.class) != null && outcome.getParent(Block.class).isLiveEnabled();
            holder.mRootView.setSelected(isLive);

            holder.mRootView.setLayoutParams(layoutParams);
            holder.mRootView.setPadding(mMargin, mMargin, mMargin, mMargin);

            // The listener is replaced before setChecked below, so a change event raised while
            // restoring the tick updates this row's outcome id rather than the one previously
            // bound to the recycled view.
            holder.mCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        mSelectedForRemove.add(outcome.getNid());
                    } else {
                        mSelectedForRemove.remove(outcome.getNid());
                    }
                }
            });

            holder.mCheckView.setChecked(mSelectedForRemove.contains(outcome.getNid()));
            holder.mCheckView.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);

            // Sport type
            if (mEventType != LSEventType.Vfl) {
                // Without a Type parent no icon is set and the line service is asked by broadcast
                // to refresh its data.
                Ttl type = outcome.getParent(Type.class);

                if (type != null) {
                    holder.mSportImage.setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(type.getName()));
                } else {
                    mActivity.sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
                }
            } else {
                // Vfl rows always show the football icon.
                holder.mSportImage.setBackgroundResource(R.drawable.icon_football);
            }

            Event event = outcome.getParent(Event.class);
            // A null event skips all text binding and instead sends the same refresh broadcast as
            // a missing type.
            if (event != null) {
                // Teams
                if (event.hasSpecialBlock() || event.hasSingleTeam()) {
                    // Special-block and single-team events collapse to one multi-line title with
                    // both emblems and team 2 hidden; team "A" with sub-topic "B" shows as "A
                    // (B)".
                    holder.mTeam1Emblem.setVisibility(View.GONE);
                    holder.mTeam2Emblem.setVisibility(View.GONE);

                    holder.mTeam2View.setVisibility(View.GONE);

                    holder.mTeam1View.setSingleLine(false);

                    if (!TextUtils.isEmpty(event.getSubTopic())) {
                        holder.mTeam1View.setText(String.format("%1$s (%2$s)", event.getTeam1(), event.getSubTopic()));
                    } else {
                        holder.mTeam1View.setText(event.getTeam1());
                    }
                } else {
                    // team 1
                    if (LSEmblemCache.getInstance().containsImage(event.getTeam1(), false)) {
                        // An emblem is shown only when the cache already holds it for the team and
                        // hidden otherwise, so a recycled row never keeps another team's image.
                        holder.mTeam1Emblem.setVisibility(View.VISIBLE);
                        LSEmblemCache.getInstance().loadImageForTeam(event.getTeam1(), false, holder.mTeam1Emblem);
                    } else {
                        holder.mTeam1Emblem.setVisibility(View.GONE);
                    }

                    // team 2
                    if (LSEmblemCache.getInstance().containsImage(event.getTeam2(), false)) {
                        holder.mTeam2Emblem.setVisibility(View.VISIBLE);
                        LSEmblemCache.getInstance().loadImageForTeam(event.getTeam2(), false, holder.mTeam2Emblem);
                    } else {
                        holder.mTeam2Emblem.setVisibility(View.GONE);
                    }

                    // team view
                    holder.mTeam1View.setText(event.getTeam1());
                    // Made visible again because a single-team bind may have hidden it on this
                    // recycled view.
                    holder.mTeam2View.setVisibility(View.VISIBLE);
                    holder.mTeam2View.setText(event.getTeam2());
                }

                //Time view
                final String time =
                        event.isLive() && !TextUtils.isEmpty(event.getMatchTime()) ?
                                event.getMatchTime()
                                : LSTimeZoneUtils.format(FORMAT, event.getFinBetDate());
                // time is the match clock when the event is live and reports one, otherwise the
                // getFinBetDate value formatted as HH:mm through LSTimeZoneUtils.
                holder.mTimeView.setText(time);

                // The size is reset to mTextSize on each bind because the view may have been
                // shrunk for another row, then lowered one pixel at a time until the measured
                // width fits; for example, text 66px wide at 14px against a 60px column is tried
                // at 13px, 12px and so on.
                float size = mTextSize;
                holder.mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                // Shrink the text until it fits the time column
                while (mTextWidth < holder.mTimeView.getPaint().measureText(time)) {
                    holder.mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, --size);
                }

                // Vfl rows show the Vfl title in the live view; line outcomes hide the live mark
                // and show their day.month date; all others show the live mark only for live
                // events and hide the date.
                if (mEventType == LSEventType.Vfl) {
                    holder.mLiveView.setText(getContext().getString(R.string.title_vfl));
                } else if (isLineOutcome) {
                    holder.mLiveView.setVisibility(View.INVISIBLE);
                    holder.mMonthView.setVisibility(View.VISIBLE);
                    holder.mMonthView.setText(LSTimeZoneUtils.format(FORMAT_LINE, event.getFinBetDate()));
                } else {
                    holder.mLiveView.setVisibility(event.isLive() ? View.VISIBLE : View.INVISIBLE);
                    holder.mMonthView.setVisibility(View.INVISIBLE);
                }

                //Outcome title view
                holder.mBetView.setText(outcome.getTitleValue());

                //Color of title view
                int resource;
                // Price colour: black when unchanged, the increment colour when it went up, and
                // the decrement colour for any other state.
                if (outcome.getState() == Outcome.UpdateState.Unchanged) {
                    resource = android.R.color.black;
                } else if (outcome.getState() == Outcome.UpdateState.Incremented) {
                    resource = R.color.outcome_inc;
                } else {
                    resource = R.color.outcome_dec;
                }
                holder.mBetView.setTextColor(ContextCompat.getColor(context, resource));

                // A live-enabled event gets a comment built from group, block and outcome titles;
                // with group "Total", total value "2.5", block "Match" and outcome "Over" it reads
                // "Total - 2.5 (Match) - Over", and a fora group with value "-1.5" gives "...
                // (Match) Team1 - -1.5".
                if (event.isLiveEnabled()) {

                    Group group = outcome.getParent(Group.class);
                    StringBuilder comment = new StringBuilder();
                    comment.append(group.getTitle());

                    if (group.isTotal()) {
                        comment.append(" - ").append(outcome.getAdValue());
                    }
                    comment.append(" (").append(outcome.getParent(Block.class).getTitle()).append(")");

                    if (group.isFora()) {
                        comment.append(" ").append(outcome.getTitle()).append(" - ").append(outcome.getAdValue());
                    } else {
                        comment.append(" - ").append(outcome.getTitle());
                    }
                    holder.mCommentView.setText(comment);

                    // Clickable rows use the selector colour so the text reacts to the row state;
                    // other rows use a fixed colour.
                    if (mIsClickable) {
                        holder.mCommentView.setTextColor(colorStateEnableBet);
                    } else {
                        holder.mCommentView.setTextColor(colorEnableBet);
                    }
                } else {
                    // A suspended event replaces the comment with the suspended message in the
                    // disabled colours.
                    holder.mCommentView.setText(getContext().getString(R.string.event_bet_suspended));
                    if (mIsClickable) {
                        holder.mCommentView.setTextColor(colorStateDisableBet);
                    } else {
                        holder.mCommentView.setTextColor(colorDisableBet);
                    }
                }

                // Any listener from a previous bind is cleared first, and a new one is attached
                // only to clickable rows whose block is live-enabled.
                view.setOnClickListener(null);
                if (mIsClickable && holder.mRootView.isSelected()) {

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View view) {
                            // Edit mode is checked at tap time, so taps do nothing while editing
                            // even on rows bound before the switch.
                            if (!mIsEditable) {
                                if (!LSUser.getInstance().isLogged()) {
                                    // A logged-out user triggers a message carrying the outcome id
                                    // so the fragment can log in and then open the single bet;
                                    // with no handler the tap does nothing.
                                    if (mActivityHandler != null) {
                                        final Message m = new Message();
                                        final Bundle b = new Bundle();
                                        b.putString(BasketFragment.PARAM_LOGIN_AND_OPEN_ODINAR, outcome.getNid());
                                        m.setData(b);
                                        m.what = BasketFragment.MSG_LOGIN_AND_OPEN_ODINAR;
                                        mActivityHandler.sendMessage(m);
                                    }
                                } else {
                                    final LSUserAccount userAccount = LSUser.getInstance().getUserAccount();
                                    boolean canOpen = true;
                                    // In the RuCom build the single bet opens only when an account
                                    // exists and is filled.
                                    if (LSApplication.getInstance().isRuComApp() && (userAccount == null || !userAccount.isFilled())) {
                                        canOpen = false;
                                    }

                                    if (canOpen) {
                                        // Tablets show the bet as a dialog; phones replace the
                                        // main container with OdinarFragment and add a back-stack
                                        // entry so Back returns to the basket.
                                        if (LSApplication.getInstance().isTablet()) {
                                            TabletBasketDialogFragment
                                                    .showInstance(mFragmentManager, "arg_basket_odinar", mEventType, outcome.getNid());
                                        } else {
                                            // The cast requires the adapter's activity to be an
                                            // AppCompatActivity.
                                            if (mActivity != null) {
                                                ((AppCompatActivity) mActivity).getSupportFragmentManager().beginTransaction()
                                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                        .replace(R.id.mainContainer,
                                                                OdinarFragment.newFragment(outcome.getNid(), mEventType))
                                                        .addToBackStack("ls_back_stack_basket").commit();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                //Notify activity
                mActivity.sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
            }
        }

        return view;
    }

    /**
     * Holds the row's child views, looked up once per inflated row and reached again through the
     * view tag.
     */
    private static class ViewHolder {
        final View mRootView;
        final TextView mLiveView;
        final TextView mTimeView;
        final TextView mMonthView;
        final TextView mTeam1View;
        final ImageView mTeam1Emblem;
        final TextView mTeam2View;
        final ImageView mTeam2Emblem;
        final TextView mBetView;
        final TextView mCommentView;
        final ImageView mSportImage;
        final CheckBox mCheckView;

        /**
         * Constructor
         *
         * @param aRootView parent view
         */
        public ViewHolder(@NonNull View aRootView) {
            // The root here is the inner container, not the inflated view: background, padding,
            // params and enabled/selected state go to it, while the click listener is set on the
            // outer view.
            mRootView = aRootView.findViewById(R.id.itemBasketContainer);
            mLiveView = (TextView) aRootView.findViewById(R.id.itemBasketLiveView);
            mTimeView = (TextView) aRootView.findViewById(R.id.itemBasketTimeView);
            mMonthView = (TextView) aRootView.findViewById(R.id.itemBasketMonthView);
            mTeam1View = (TextView) aRootView.findViewById(R.id.itemBasketTeam1View);
            mTeam1Emblem = (ImageView) aRootView.findViewById(R.id.itemBasketTeam1Emblem);
            mTeam2View = (TextView) aRootView.findViewById(R.id.itemBasketTeam2View);
            mTeam2Emblem = (ImageView) aRootView.findViewById(R.id.itemBasketTeam2Emblem);
            mBetView = (TextView) aRootView.findViewById(R.id.itemBasketBetView);
            mCommentView = (TextView) aRootView.findViewById(R.id.itemBasketCommentView);
            mSportImage = (ImageView) aRootView.findViewById(R.id.itemBasketImage);
            mCheckView = (CheckBox) aRootView.findViewById(R.id.itemBasketCheckView);
        }
    }
}

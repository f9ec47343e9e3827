/*
 * Lays out a user's bet orders as a list whose rows are either a day header (a Date) or a bet row
 * (a BetOrder). The constructor and addItems flatten incoming orders into one mixed list,
 * inserting a Date whenever the calendar day changes. getItemViewType and getViewTypeCount tell
 * the list which of two layouts each row uses. getView fills the bet row from the order's first
 * event, or blanks it when that path is missing, and sets a click listener that opens the order's
 * detail screen or dialog. getView also reports screen rotations to an optional Handler.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.history.BetEvent;
import ru.talvinex.api.model.history.BetOrder;
import ru.talvinex.fragment.AccountMyBetFragment;
import ru.talvinex.tablet.dialog.TabletBetDialogFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.LSTimeZoneUtils;

public final class BetAdapter extends BaseAdapter {

    /**
     * Sent to the handler from getView each time the configuration orientation differs from the
     * last one recorded.
     */
    public static final int MSG_UPDATE_ORIENTATION = 0x00010202;
    /**
     * Row time as hours and minutes on a 24-hour clock, formatted through LSTimeZoneUtils.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Day header text: short weekday, day, full month name and year, in the default locale.
     */
    private static final SimpleDateFormat HEADER_FORMAT = new SimpleDateFormat("EE dd MMMM yyyy", Locale.getDefault());
    private final boolean mIsDialog;
    private final boolean mShowHeader;
    private final ColorStateList mWaitingColor;
    private final ColorStateList mWinColor;
    private final ColorStateList mLoseColor;
    /**
     * Mixed row list in which Date objects are day headers and BetOrder objects are bet rows; the
     * element's class alone decides the view type and layout.
     */
    private final List<Object> mItems;
    private final FragmentManager mFragmentManager;
    private final Activity mActivity;
    private final Handler mHandler;
    /**
     * Last orientation seen, compared on each getView call to detect a rotation.
     */
    private int mCurrentOrientation;

    /**
     * Expects the orders of one day to be adjacent; a header goes in whenever year or day-of-year
     * differs from the previous order, so orders on day one, day one, day two give header, order,
     * order, header, order.
     */
    public BetAdapter(Activity aActivity, FragmentManager aFragmentManager, BetOrder[] items, boolean showHeader, Handler handler, boolean aIsDialog) {
        mFragmentManager = aFragmentManager;
        mIsDialog = aIsDialog;
        mShowHeader = showHeader;
        mActivity = aActivity;
        mHandler = handler;
        Resources mResources = aActivity.getResources();
        mWaitingColor = mResources.getColorStateList(R.drawable.text_grey_selector);
        mWinColor = mResources.getColorStateList(R.drawable.text_green_2_selector);
        mLoseColor = mResources.getColorStateList(R.color.text_live_selector);
        mItems = new ArrayList<>();
        Calendar last = Calendar.getInstance();
        // Starts from a far-past day so the first order's day differs from it and opens a header.
        last.set(1970, 1, 1);
        Calendar current = Calendar.getInstance();
        for (BetOrder order : items) {
            current.setTime(order.getCreatedDate());
            if (last.get(Calendar.YEAR) != current.get(Calendar.YEAR) ||
                    last.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR)) {
                if (showHeader) {
                    mItems.add(order.getCreatedDate());
                }
                // last advances even when headers are off, so the grouping steps are the same in
                // both modes.
                last.setTime(order.getCreatedDate());
            }
            mItems.add(order);
        }
        mCurrentOrientation = mResources.getConfiguration().orientation;
    }

    /**
     * Appends another batch of orders and continues the day grouping from the latest header
     * already in the list, so an appended order on the same day as that header gets no second
     * header.
     */
    public void addItems(BetOrder[] items) {
        Calendar last = Calendar.getInstance();
        last.set(1970, 1, 1);
        // The loop keeps the last Date it meets, the latest header in list order; with headers off
        // none exists and last stays at the far-past day.
        for (Object item : mItems) {
            if (item instanceof Date) {
                last.setTime((Date ) item);
            }
        }
        Calendar current = Calendar.getInstance();
        for (BetOrder order : items) {
            current.setTime(order.getCreatedDate());
            if (last.get(Calendar.YEAR) != current.get(Calendar.YEAR) ||
                    last.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR)) {
                // As in the constructor, new day headers are added only when showHeader was set.
                if (mShowHeader) {
                    mItems.add(order.getCreatedDate());
                }
                last.setTime(order.getCreatedDate());
            }
            mItems.add(order);
        }
        // Observers must be told after mItems grows, or the list keeps its old count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for day headers and 1 for bet rows; ListView recycles views per type, so a passed-in
        // view already matches the row's layout.
        return !(mItems.get(position) instanceof BetOrder) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns.
        return 2;
    }

    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup viewGroup) {
        // A rotation is noticed on the next bind; the stored orientation is updated before
        // sending, so one message goes out per change.
        if(mHandler != null && mCurrentOrientation != mActivity.getResources().getConfiguration().orientation){
            mCurrentOrientation = mActivity.getResources().getConfiguration().orientation;
            mHandler.sendEmptyMessage(MSG_UPDATE_ORIENTATION);
        }
        if (view == null && getItemViewType(position) == 0) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_my_bet_header, viewGroup, false);
        } else if (view == null && getItemViewType(position) == 1) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_my_bet, viewGroup, false);
        }
        if (view != null) {
            if (mItems.get(position) instanceof BetOrder) {

                final BetOrder order = (BetOrder) mItems.get(position);
                // The fog overlay belongs to the bet row layout and is hidden on each bound bet
                // row.
                view.findViewById(R.id.myBetHeaderFogView).setVisibility(View.GONE);
                try {
                    // Only the first event of the first topic of the first item of the first bet
                    // is shown; an empty array or null on that path jumps to the catch, which
                    // blanks the row's fields.
                    final BetEvent event = order.getBets()[0].getItems()[0].getTopics()[0].getEvents()[0];
                    ((TextView) view.findViewById(R.id.myBetTeam1View)).setText(event.getTeam1());
                    ((TextView) view.findViewById(R.id.myBetTeam2View)).setText(event.getTeam2());
                    ((TextView) view.findViewById(R.id.myBetTypeView)).setText(order.getBets()[0].getTitle());
                    ((TextView) view.findViewById(R.id.myBetAmountView)).setText(order.getOrderAmount());
                    ((TextView) view.findViewById(R.id.myBetOrderView)).setText(mActivity.getString(R.string.order_num, order.getBarCode()));
                    ((TextView) view.findViewById(R.id.myBetTimeView)).setText(LSTimeZoneUtils.format(FORMAT, order.getCreatedDate()));
                    // Null-checked because the inflated row may lack this view. Not calculated
                    // shows the waiting text, a win shows the win label plus the amount (label and
                    // 150 give "label +150"), otherwise the lose text, each with its own colour.
                    TextView tvWinnig = ((TextView) view.findViewById(R.id.myBetWinningAmountView));
                    if(tvWinnig != null) {
                        if (!order.isCalculated()) {
                            tvWinnig.setText(R.string.order_waiting);
                            tvWinnig.setTextColor(mWaitingColor);
                        } else if (order.isWinned()) {
                            tvWinnig.setText(String.format("%s +%s", mActivity.getString(R.string.order_win), order.getWinningAmount()));
                            tvWinnig.setTextColor(mWinColor);
                        } else {
                            tvWinnig.setText(mActivity.getString(R.string.order_lose));
                            tvWinnig.setTextColor(mLoseColor);
                        }
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                    // Blanks every text field so a recycled view keeps no data from the row it
                    // last showed.
                    for (int id : new int[]{R.id.myBetTeam1View, R.id.myBetTeam2View, R.id.myBetTypeView,
                            R.id.myBetAmountView, R.id.myBetOrderView, R.id.myBetTimeView}) {
                        ((TextView) view.findViewById(id)).setText("");
                    }
                    TextView tvWinnigEmpty = ((TextView) view.findViewById(R.id.myBetWinningAmountView));
                    if (tvWinnigEmpty != null) {
                        tvWinnigEmpty.setText("");
                    }
                    e.printStackTrace();
                }

                // A fresh listener is set on each bind, replacing the previous row's one and
                // capturing this row's order.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View view) {
                        // Outside dialog mode on tablets the main activity's tabs are cleared
                        // first; the cast requires the activity to be a MainActivity.
                        if(!mIsDialog && LSApplication.getInstance().isTablet()){
                            ((MainActivity)mActivity).getTabLayout().removeAllTabs();
                        }
                        if(!mIsDialog) {
                            // Phones and tablets put the same detail fragment into different
                            // containers, each added to the back stack so Back returns to the
                            // list; commitAllowingStateLoss lets the commit run even after the
                            // activity state was saved.
                            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                            if(!LSApplication.getInstance().isTablet()){
                                fragmentTransaction
                                        .replace(R.id.mainContainer,
                                                AccountMyBetFragment.newFragment(order.getBarCode(),
                                                        mIsDialog, false, order.isFreebet()))
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }else{
                                fragmentTransaction
                                        .replace(R.id.main_content_container,
                                                AccountMyBetFragment.newFragment(order.getBarCode(),
                                                        mIsDialog, false, order.isFreebet()))
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }
                        }else {
                            // In dialog mode the detail opens as a dialog fragment instead of
                            // replacing a container.
                            TabletBetDialogFragment.showInstance(mFragmentManager, order.getBarCode(), order.isFreebet());
                        }
                    }
                });
            } else {
                ((TextView) view).setText(LSTimeZoneUtils.format(HEADER_FORMAT, (Date) mItems.get(position)));
            }
        }
        return view;
    }
}

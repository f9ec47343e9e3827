/*
 * Basket container with two modes picked through a radio group: a score panel and a freebet panel.
 * The chosen freebet ticket lives in shared state on LSAppHelper. The constructor clears it, the
 * freebet button opens a lottery chooser, and updateFreebet reads the ticket back to relabel the
 * button. Each tab change is reported to an optional OnTabClickListener with the current mode.
 */
package ru.talvinex.ui.common.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.lottery.LotteryChooseActivity;
import ru.talvinex.tablet.dialog.TabletFreebetDialogFragment;

public class LSBasketView extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public interface OnTabClickListener {
        void onTabClick(boolean aIsFreebet);
    }

    private final TextView mTitleView;
    private final Button mFreebetBtn;
    private final TextView mFreebetDescriptionView;
    private final View mFreebetContainer;
    private final View mScoreContainer;
    /**
     * True while the freebet tab is selected. It starts false, so updateFreebet does nothing until
     * the freebet radio has been checked.
     */
    private boolean mIsFreebet;
    private OnTabClickListener mListener;

    public LSBasketView(Context context) {
        this(context, null);
    }

    public LSBasketView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LSBasketView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View.inflate(context, R.layout.view_basket_container, this);

        mTitleView = (TextView) findViewById(R.id.betTitleView);

        TextView freebetCountView = (TextView) findViewById(R.id.betFreebetCount);
        // The count is shown with a leading plus sign; a count of 3 displays as "+3".
        freebetCountView.setText("+" + LSAppHelper.getLotteriesCount());

        mFreebetContainer = findViewById(R.id.betFreebetContainer);
        mScoreContainer = findViewById(R.id.betScoreContainer);

        mFreebetBtn = (Button) findViewById(R.id.betFreebetSelectBtn);
        // The font is loaded from assets on every construction, and only this button uses it.
        mFreebetBtn.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        mFreebetBtn.setText(Html.fromHtml(context.getString(R.string.freebet_select)));
        mFreebetBtn.setOnClickListener(this);

        mFreebetDescriptionView = (TextView) findViewById(R.id.betFreebetSummaDescView);

        RadioGroup radioContainer = (RadioGroup) findViewById(R.id.betRadioContainer);
        radioContainer.setOnCheckedChangeListener(this);

        // Clears any ticket left by an earlier basket, so updateFreebet returns false until a new
        // ticket is chosen.
        LSAppHelper.setTicket(null);
    }

    public void setOnTabClickListener(OnTabClickListener aListener) {
        mListener = aListener;
    }

    public void setTabVisibility(boolean aIsVisible) {
        // The tab bar and the plain title are mutually exclusive; showing one hides the other.
        findViewById(R.id.betTabContainer).setVisibility(aIsVisible ? VISIBLE : GONE);
        mTitleView.setVisibility(aIsVisible ? GONE : VISIBLE);
    }

    public void setScoreContent(int aLayoutId) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.betScoreContainer);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is attached to the score container, so calling this again appends a second
        // copy rather than replacing the first.
        inflater.inflate(aLayoutId, layout, true);
    }

    @Override
    public void onClick(View v) {
        if (!LSApplication.getInstance().isTablet()) {
            getContext().startActivity(new Intent(getContext(), LotteryChooseActivity.class));
        } else {
            // On tablets the chooser opens as a dialog, which requires this view's context to be
            // an AppCompatActivity.
            TabletFreebetDialogFragment.showInstance(((AppCompatActivity) getContext()).getSupportFragmentManager());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves the mode unchanged, but the listener below is still called with the
        // previous value.
        switch (checkedId) {
            case R.id.betScore:
                mScoreContainer.setVisibility(VISIBLE);
                mFreebetContainer.setVisibility(GONE);
                mIsFreebet = false;
                break;
            case R.id.betFreebet:
                mScoreContainer.setVisibility(GONE);
                mFreebetContainer.setVisibility(VISIBLE);
                mIsFreebet = true;
                break;
        }

        if (mListener != null) {
            mListener.onTabClick(mIsFreebet);
        }
    }

    public void setMinMax(String aText) {
        mFreebetDescriptionView.setText(aText);
    }

    /**
     * Returns true only when the freebet tab is active and a ticket is set. The button then shows
     * the ticket's localized amount in the freebet_other string.
     */
    public boolean updateFreebet() {
        boolean updated = false;
        LotteryTicket ticket = LSAppHelper.getTicket();
        if (mIsFreebet && ticket != null) {
            mFreebetBtn.setText(Html.fromHtml(getContext().getString(R.string.freebet_other, ticket.getLocalizedAmount())));
            updated = true;
        }
        return updated;
    }
}

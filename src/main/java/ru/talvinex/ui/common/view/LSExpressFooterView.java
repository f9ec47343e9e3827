/*
 * Footer for the express bet, showing the cart's express bonus coefficient and a button that
 * starts placing the express. A click checks login first, then requires between 2 and 20 enabled
 * bets. It then opens the express flow as a dialog on tablets or as a back-stacked fragment on
 * phones; otherwise it shows the matching count error.
 */
package ru.talvinex.ui.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.fragment.BasketFragment;
import ru.talvinex.fragment.ExpressFragment;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFormatterHelper;
import ru.talvinex.tablet.dialog.TabletBasketDialogFragment;

/**
 * Футер для Экспресса
 */
public class LSExpressFooterView extends LSFooterView implements View.OnClickListener {

    private TextView mCoeffView;
    private Button mExpressBtn;

    public LSExpressFooterView(Context context, LSEventType eventType) {
        this(context, null, eventType);
    }

    public LSExpressFooterView(Context context, AttributeSet attrs, LSEventType eventType) {
        this(context, attrs, 0, eventType);
    }

    public LSExpressFooterView(Context context, AttributeSet attrs, int defStyle, LSEventType eventType) {
        super(context, attrs, defStyle, eventType);
        View.inflate(context, R.layout.footer_express, this);

        mCoeffView = (TextView) findViewById(R.id.coeffView);
        mExpressBtn = (Button) findViewById(R.id.expressBtn);
        mExpressBtn.setOnClickListener(this);

        // mCart is already set by the superclass constructor, so the coefficient can be shown
        // immediately.
        notifyUpdateFooter();
    }

    @Override
    public void notifyUpdateFooter() {
        // The text is recomputed from the cart on each call, so callers must invoke this after the
        // cart changes.
        mCoeffView.setText(LSFormatterHelper.formatValue(mCart.getExpressBonusCoeff()));
    }

    @Override
    public void setControlEnabled(boolean aIsEnabled) {
        mExpressBtn.setEnabled(aIsEnabled);
    }

    @Override
    public void setEditMode(boolean editing) {
        // This writes the same enabled flag as setControlEnabled, so whichever of the two is
        // called last decides the button's state.
        mExpressBtn.setEnabled(!editing);
    }

    @Override
    public void onClick(@NonNull View v) {
        if (LSUser.getInstance().isLogged()) {
            int betCount = mCart.getOnlyEnabledCart().size();
            // The range is inclusive: 2 and 20 bets proceed, while 1 bet shows the count error and
            // 21 shows the max error.
            if (betCount >= 2 && betCount <= 20) {
                if (LSApplication.getInstance().isTablet()) {
                    TabletBasketDialogFragment.showInstance(((AppCompatActivity) getContext()).getSupportFragmentManager(), "arg_basket_express", mEventType, null);
                } else {
                    ((AppCompatActivity) getContext()).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.mainContainer, ExpressFragment.newFragment(mEventType))
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                // The error is picked by which bound failed, which also covers an empty cart (0 <
                // 2).
                LSDialogHelper.showAlertCenterText(getContext(), null, getResources().getString(betCount < 2 ? R.string.basket_express_bet_count_error : R.string.basket_express_bet_max_error));
            }
        } else if (mFragmentHandler != null) {
            // ask the owning screen to show the login
            mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_LOGIN);
        }
    }
}

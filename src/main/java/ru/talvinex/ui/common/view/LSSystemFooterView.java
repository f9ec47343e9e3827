/*
 * Footer with one button that opens the system screen for the cart of the current event type. A
 * click checks login first, then requires 3 to 16 enabled cart entries, and shows either a dialog
 * fragment on tablets or a back-stacked SystemFragment on phones. A logged-out user instead
 * triggers a login message to the owning fragment's handler. mCart, mEventType and
 * mFragmentHandler come from the superclass.
 */
package ru.talvinex.ui.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.fragment.BasketFragment;
import ru.talvinex.fragment.SystemFragment;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.dialog.TabletBasketDialogFragment;

public class LSSystemFooterView extends LSFooterView implements View.OnClickListener {

    private Button mSystemBtn;

    public LSSystemFooterView(Context context, LSEventType eventType) {
        this(context, null, eventType);
    }

    public LSSystemFooterView(Context context, AttributeSet attrs, LSEventType eventType) {
        this(context, attrs, 0, eventType);
    }

    public LSSystemFooterView(Context context, AttributeSet attrs, int defStyle, LSEventType eventType) {
        super(context, attrs, defStyle, eventType);

        // Inflates the layout into this view, so footer_system must contain systemBtn.
        inflate(context, R.layout.footer_system, this);

        mSystemBtn = (Button) findViewById(R.id.systemBtn);
        mSystemBtn.setOnClickListener(this);
    }

    @Override
    public void notifyUpdateFooter() {}

    @Override
    public void setControlEnabled(boolean isEnabled) {
        mSystemBtn.setEnabled(isEnabled);
    }

    @Override
    public void setEditMode(boolean isEditing) {
        // The button stays disabled while edit mode is on.
        mSystemBtn.setEnabled(!isEditing);
    }

    @Override
    public void onClick(@NonNull View view) {
        if (LSUser.getInstance().isLogged()) {
            // Both limits are inclusive: 2 enabled entries show the count error, 17 show the
            // maximum error, and 3 through 16 go ahead.
            if (mCart.getOnlyEnabledCart().size() < 3) {
                LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.basket_system_count_error));
            } else if (mCart.getOnlyEnabledCart().size() > 16) {
                LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.basket_system_max_error));
            } else {
                if (LSApplication.getInstance().isTablet()) {
                    // The context is cast to AppCompatActivity, so the footer must be hosted in
                    // one.
                    TabletBasketDialogFragment.showInstance(((AppCompatActivity) getContext()).getSupportFragmentManager(), "arg_basket_system", mEventType, null);
                } else {
                    ((AppCompatActivity) getContext()).getSupportFragmentManager().
                            beginTransaction().
                            replace(R.id.mainContainer, SystemFragment.newFragment(mEventType)).
                            addToBackStack(null).
                            commit();
                }
            }
        } else if (mFragmentHandler != null) {
            // Without a login, a click asks the fragment handler to start login; nothing happens
            // if no handler is set.
            mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_LOGIN);
        }
    }
}

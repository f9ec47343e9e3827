/*
 * Base for basket fragments that resolves the cart for the event type in their arguments once the
 * view exists, and holds a tablet flag and a dismiss listener for subclasses.
 */
package ru.talvinex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.talvinex.LSApplication;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.dialog.TabletDismissListener;

public class BasketTypeFragmentBase extends Fragment {

    protected static final String ARG_BASKET_TYPE = "arg_basket_type";
    protected final boolean mIsTablet = LSApplication.getInstance().isTablet();
    protected LSCartManagerBase mCart;
    protected TabletDismissListener mListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments mCart stays null; a missing key reads as ordinal 0.
        if (getArguments() != null) {
            LSEventType initTab = LSEventType.fromOrdinal(getArguments().getInt(ARG_BASKET_TYPE));
            mCart = LSCartManagerHelper.getCart(initTab);
        }
    }

    public void setOnDismissListener(TabletDismissListener listener) {
        mListener = listener;
    }
}

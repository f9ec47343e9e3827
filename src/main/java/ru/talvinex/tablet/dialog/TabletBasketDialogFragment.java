package ru.talvinex.tablet.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.talvinex.R;
import ru.talvinex.fragment.BasketFragment;
import ru.talvinex.fragment.BasketTypeFragmentBase;
import ru.talvinex.fragment.ExpressFragment;
import ru.talvinex.fragment.OdinarFragment;
import ru.talvinex.fragment.SystemFragment;
import ru.talvinex.helper.LSEventType;

/**
 * Popup with the bet screen of one coupon kind: a single bet on one outcome, an express or a
 * system bet over the cart of the given event type. The bet screen closes the popup through
 * TabletDismissListener once the bet is placed.
 */
public class TabletBasketDialogFragment extends TabletBaseDialogFragment implements TabletDismissListener {

	public static final String TAG = TabletBasketDialogFragment.class.getSimpleName();

	private static final String PARAM_BASKET = "param_basket";
	private static final String PARAM_EVENT_TYPE = "param_event_type";
	private static final String PARAM_NID = "param_nid";

	/**
	 * aBasket is one of BasketFragment.ARG_VAL_ODINAR, ARG_VAL_EXPRESS or ARG_VAL_SYSTEM. The
	 * outcome nid is read only for a single bet; the other kinds take the whole cart.
	 */
	public static void showInstance(final FragmentManager aFragmentManager,
									@NonNull final String aBasket,
									@NonNull final LSEventType aEventType,
									@Nullable final String aNid) {
		final TabletBasketDialogFragment fragment = new TabletBasketDialogFragment();

		final Bundle args = new Bundle();
		args.putString(PARAM_BASKET, aBasket);
		// Stored as the ordinal, the same way the bet screens keep their cart type.
		args.putInt(PARAM_EVENT_TYPE, aEventType.ordinal());
		args.putString(PARAM_NID, aNid);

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
		final String basket = args.getString(PARAM_BASKET);
		final LSEventType eventType = LSEventType.fromOrdinal(args.getInt(PARAM_EVENT_TYPE));

		final int title;
		if (BasketFragment.ARG_VAL_EXPRESS.equals(basket)) {
			title = R.string.basket_express;
		} else if (BasketFragment.ARG_VAL_SYSTEM.equals(basket)) {
			title = R.string.basket_system;
		} else {
			title = R.string.basket_odinar;
		}
		mTitleView.setText(title);

		// A bet screen restored with the dialog keeps its entered stake, so it is only added the
		// first time.
		if (getChildFragmentManager().findFragmentById(R.id.dialog_content) == null) {
			final Fragment content;
			if (BasketFragment.ARG_VAL_EXPRESS.equals(basket)) {
				content = ExpressFragment.newFragment(eventType);
			} else if (BasketFragment.ARG_VAL_SYSTEM.equals(basket)) {
				content = SystemFragment.newFragment(eventType);
			} else {
				content = OdinarFragment.newFragment(args.getString(PARAM_NID), eventType);
			}
			getChildFragmentManager().beginTransaction().replace(R.id.dialog_content, content).commitAllowingStateLoss();
		}
	}

	/**
	 * The listener is set here rather than where the screen is created, so a bet screen restored
	 * after a configuration change is connected again.
	 */
	@Override
	public void onAttachFragment(final Fragment childFragment) {
		super.onAttachFragment(childFragment);
		if (childFragment instanceof BasketTypeFragmentBase) {
			((BasketTypeFragmentBase) childFragment).setOnDismissListener(this);
		}
	}

	@Override
	public void onDismiss() {
		// The placed outcomes have left the cart. The coupon lists under this popup refresh on
		// this broadcast, the same one the coupon popup sends for its edit commands (without an
		// edit command here).
		if (getActivity() != null) {
			getActivity().sendBroadcast(new Intent(UPDATE_CONTENT));
		}
		dismissAllowingStateLoss();
	}
}

/*
 * Base class for tablet popup dialogs. It inflates a shared layout with a toolbar, a title and a
 * content container, and in portrait makes the window a centered square as wide as its laid-out
 * width. While started, it listens for ACTION_UPDATE local broadcasts, which call the overridable
 * updateContent hook, and for TabletDialogHideEvent on the EventBus, which dismisses it.
 * Subclasses set mShowBack in onCreate, before onViewCreated reads it, to get a tinted back arrow
 * that closes the dialog.
 */
package ru.talvinex.tablet.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.talvinex.R;
import ru.talvinex.event.TabletDialogHideEvent;
import ru.talvinex.utils.MenuTintUtils;

public class TabletBaseDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Local broadcast action that makes every started dialog of this family call updateContent.
	 */
	public static final String ACTION_UPDATE = "ru.talvinex.tablet.dialog.ACTION_UPDATE";
	public static final String UPDATE_CONTENT = "ru.talvinex.tablet.dialog.TabletBaseDialogFragment.UPDATE_CONTENT";

	/**
	 * Read in onViewCreated, so subclasses must set it earlier, for example in onCreate.
	 */
	protected boolean mShowBack = false;
	protected TextView mTitleView;
	protected Toolbar mToolbar;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			switch (intent.getAction()) {
				case ACTION_UPDATE: {
					updateContent();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.LSPopupFragment);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Applied only in portrait. The listener removes itself on the first layout pass, so the
		// resize runs once: a decor width of 800 px gives an 800 x 800 centered window.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// removeOnGlobalLayoutListener exists only from API 16; older versions need
					// the deprecated removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						dialog.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						dialog.getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					int width = dialog.getWindow().getDecorView().getWidth();
					dialog.getWindow().setLayout(width, width);
					dialog.getWindow().setGravity(Gravity.CENTER);
				}
			});
		}
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.tablet_popup_fragment, container, false);
		if (v != null) {
			mToolbar = (Toolbar) v.findViewById(R.id.dialog_toolbar);
			mTitleView = (TextView) v.findViewById(R.id.dialog_title);
		}
		return v;
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mShowBack) {
			setNavigationIcon(R.drawable.ic_arrow_back);
			// The base handler closes the dialog; subclasses may replace it after calling super.
			mToolbar.setNavigationOnClickListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter(ACTION_UPDATE);
		filter.addAction(ACTION_UPDATE);
		// The receiver and the EventBus subscription are registered here and removed in onStop, so
		// updates and hide events reach only a started dialog.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(final View v) {
		// dismissAllowingStateLoss does not throw if the host's state has already been saved.
		dismissAllowingStateLoss();
	}

	@Subscribe
	public void handleHideEvent(final TabletDialogHideEvent event) {
		dismissAllowingStateLoss();
	}

	/**
	 * Implemented by hosted content so a dialog can tell it to apply or discard its choices.
	 */
	public interface OnCloseDialogListener {
		void onApply();

		void onCancel();
	}

	/**
	 * Empty by default; subclasses override it to refresh their content when ACTION_UPDATE
	 * arrives.
	 */
	protected void updateContent() {
	}

	protected void tintMenu(@NonNull final Menu menu) {
		final int color = ContextCompat.getColor(getContext(), R.color.color_primaryText);
		MenuTintUtils.tintAllIcons(menu, color);
	}

	protected void setNavigationIcon(@DrawableRes final int id) {
		// Does nothing when the layout had no toolbar. Otherwise the icon is tinted with the
		// primary text color, like menu icons in tintMenu.
		if (mToolbar != null) {
			final int color = ContextCompat.getColor(getContext(), R.color.color_primaryText);
			final Drawable drawable = ContextCompat.getDrawable(getContext(), id);
			mToolbar.setNavigationIcon(MenuTintUtils.tintDrawable(drawable, color));
		}
	}
}

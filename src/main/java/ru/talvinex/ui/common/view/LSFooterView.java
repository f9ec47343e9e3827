/*
 * Abstract base for basket footers that binds each footer to the cart chosen by its event type.
 * Subclasses implement the refresh, enable and edit-mode hooks. The base holds an optional Handler
 * for messages to the owning screen and a non-cancelable progress dialog, which is dismissed on
 * pause.
 */
package ru.talvinex.ui.common.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;

/**
 * Базовый класс для футеров
 */
public abstract class LSFooterView extends RelativeLayout {

    protected LSCartManagerBase mCart;
    protected LSEventType mEventType;
    private ProgressDialog mProgress;
    protected Handler mFragmentHandler;

    public LSFooterView(Context context, LSEventType eventType) {
        this(context, null, eventType);
    }

    public LSFooterView(Context context, AttributeSet attrs, LSEventType eventType) {
        this(context, attrs, 0, eventType);
    }

    public LSFooterView(Context context, AttributeSet attrs, int defStyle, LSEventType eventType) {
        super(context, attrs, defStyle);
        mEventType = eventType;
        // The cart is resolved once, here, before any subclass constructor body runs, so
        // subclasses can use mCart right away.
        mCart = LSCartManagerHelper.getCart(mEventType);
    }

    public abstract void notifyUpdateFooter();

    public abstract void setControlEnabled(boolean aIsEnabled);

    public abstract void setEditMode(boolean editing);

    public void setFragmentHandler(Handler aHandler) {
        mFragmentHandler = aHandler;
    }

    /**
     * These keyboard hooks do nothing by default, and subclasses may override them.
     */
    public void saveKeyboardState(boolean aShown) {
    }

    public void restoreKeyboardState() {
    }

    public void onPause() {
        // Dismisses any visible progress dialog so it does not stay up while the screen is paused.
        hideProgress();
    }

    protected void showProgress(String aMessage) {
        // Each call creates a new dialog and replaces the reference, so hideProgress can dismiss
        // only the most recent one.
        mProgress = new ProgressDialog(getContext());
        mProgress.setMessage(aMessage);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    protected void hideProgress() {
        // The reference is cleared only if the dialog was still showing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}

/* Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served): only what this app calls. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout that holds the activity's content and, over it, a menu panel that toggle() shows
 * or hides (no swipe gestures, no animation). The panel covers the content from the side given by
 * the mode, leaving the behind offset of content visible; that strip is dimmed by the fade degree
 * and a tap on it closes the menu.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    /** Only one menu is supported here, so it is shown as LEFT. */
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout mContent;
    private final View mScrim;
    private final View mShadow;
    private final FrameLayout mMenuFrame;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mShadowWidth;
    private int mBehindOffset;
    private float mFadeDegree;
    private boolean mMenuShowing;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        mScrim = new View(context);
        mShadow = new View(context);
        mMenuFrame = new FrameLayout(context);

        mScrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // Taps on the panel must not reach the content below it.
        mMenuFrame.setClickable(true);

        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mScrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFadeDegree(0f);
        updatePanel();
    }

    public int getShadowWidth() {
        return mShadowWidth;
    }

    public void setShadowWidth(int pixels) {
        mShadowWidth = pixels;
        updatePanel();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
        updatePanel();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = Math.max(0f, Math.min(1f, degree));
        mScrim.setBackgroundColor(Color.argb(Math.round(255 * mFadeDegree), 0, 0, 0));
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalArgumentException("mode must be LEFT, RIGHT or LEFT_RIGHT");
        }
        mMode = mode;
        updatePanel();
    }

    /** Kept for callers; this stand-in has no swipe gesture, so it changes nothing. */
    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /** Replaces the menu panel's view with the inflated layout. */
    public void setMenu(int layoutRes) {
        mMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mMenuFrame, true);
    }

    /**
     * Moves the activity's content (SLIDING_CONTENT: the children of android.R.id.content;
     * SLIDING_WINDOW: the children of the decor view) under this view and puts this view in
     * their place, so views in the menu are found by activity.findViewById.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW && slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_WINDOW or SLIDING_CONTENT");
        }
        if (getParent() != null) {
            throw new IllegalStateException("SlidingMenu is already attached");
        }
        final ViewGroup host = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        while (host.getChildCount() > 0) {
            final View child = host.getChildAt(0);
            host.removeViewAt(0);
            mContent.addView(child);
        }
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows the menu when the content is showing, and the content when the menu is. */
    public void toggle() {
        mMenuShowing = !mMenuShowing;
        updatePanel();
    }

    private void updatePanel() {
        final boolean menuOnRight = mMode == RIGHT;

        final LayoutParams menuParams = (LayoutParams) mMenuFrame.getLayoutParams();
        menuParams.gravity = (menuOnRight ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        menuParams.leftMargin = menuOnRight ? mBehindOffset : 0;
        menuParams.rightMargin = menuOnRight ? 0 : mBehindOffset;
        mMenuFrame.setLayoutParams(menuParams);

        // The shadow lies on the content side of the panel's edge.
        final LayoutParams shadowParams = (LayoutParams) mShadow.getLayoutParams();
        shadowParams.width = mShadowWidth;
        shadowParams.gravity = (menuOnRight ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        shadowParams.leftMargin = menuOnRight ? Math.max(0, mBehindOffset - mShadowWidth) : 0;
        shadowParams.rightMargin = menuOnRight ? 0 : Math.max(0, mBehindOffset - mShadowWidth);
        mShadow.setLayoutParams(shadowParams);

        final int visibility = mMenuShowing ? VISIBLE : GONE;
        mScrim.setVisibility(visibility);
        mShadow.setVisibility(mShadowWidth > 0 ? visibility : GONE);
        mMenuFrame.setVisibility(visibility);
    }
}

/*
 * Shows up to three "added to basket" cards in a LinearLayout and removes them after a timeout, on
 * a tap, or when hideAddToCart asks. showAddToCart fills a card, animates it in and records it in
 * mQueue (display order) and mItems (nid to view and fire time), then starts a background worker
 * if none is running. The worker, holding sLocker, takes a view from mNowQueue or else peeks at
 * the head of mQueue, and once its fire time has passed or is 0 it posts a hide or cancel
 * animation to the main-thread Handler. It then waits until that animation's end callback calls
 * notifyAll, so cards leave one at a time.
 */
package ru.talvinex.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.talvinex.R;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.utils.Pair;

public class LSBasketDialogManager {
    /**
     * How long a card stays before the worker removes it; cards added within a second of the
     * previous one get half this added to the previous fire time instead.
     */
    private static final long SHOW_INTERVAL = 3000L;
    private static final long ANIMATION_INTERVAL = 300L;
    private static final long ANIMATION_DOWN_INTERVAL = 200L;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper; the
     * worker posts view animations through it to run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * True while a worker is meant to run; showAndStartIfNeed starts a new thread only while this
     * is false.
     */
    private final AtomicBoolean mIsResumed = new AtomicBoolean(false);
    private final LinearLayout mContainerView;
    private final LayoutInflater mLayoutInflater;
    private final float mHeight;
    /**
     * A worker whose thread no longer equals this field leaves its loop, so nulling or replacing
     * it retires the old worker.
     */
    private Thread mThread;
    /**
     * mLastAdded is the time of the last showAddToCart and mLastFired its computed fire time; both
     * stagger removal of cards added in quick succession.
     */
    private long mLastAdded = 0;
    private long mLastFired = 0;

    /**
     * Guards the worker's queue inspection and is the monitor it waits on; animation end callbacks
     * call notifyAll on it to wake the worker.
     */
    private final Object sLocker = new Object();

    /**
     * Cards in display order, oldest first; the worker only inspects the head.
     */
    private final LinkedBlockingDeque<View> mQueue = new LinkedBlockingDeque<>();
    /**
     * Cards that hideAddToCart wants gone at once; the worker serves these before mQueue.
     */
    private final LinkedBlockingDeque<View> mNowQueue = new LinkedBlockingDeque<>();
    /**
     * Keyed by outcome nid, which is also each view's tag; a fire time of 0 means cancel at once,
     * and a view with no entry is skipped.
     */
    private final ConcurrentHashMap<String, Pair<View, Long>> mItems = new ConcurrentHashMap<>();

    public LSBasketDialogManager(Context aContext, View aContainer) {
        mContainerView = (LinearLayout)aContainer;
        mLayoutInflater = LayoutInflater.from(aContext);
        // 78 dp in pixels, the full card height; at density 2.0 this is 156 px.
        mHeight = 78 * aContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Nulling mThread makes a running worker fail its identity check at the next loop test, and
     * clearing mIsResumed lets the next showAddToCart start a fresh worker; views are removed
     * without animation.
     */
    public void hideAll() {
        mThread = null;
        mIsResumed.set(false);
        mItems.clear();
        mQueue.clear();
        mNowQueue.clear();
        mContainerView.removeAllViews();
    }

    public void showAddToCart(Outcome aOutcome) {
        final View view = mLayoutInflater.inflate(R.layout.item_card_basket, mContainerView, false);
        final Event event = (Event) aOutcome.getParent(Event.class);
        final Group group = (Group) aOutcome.getParent(Group.class);
        final Block block = (Block) aOutcome.getParent(Block.class);
        // The card is filled and shown only when both an Event and a Group ancestor are found;
        // otherwise the inflated view is dropped.
        if (event != null && group != null) {
            ((TextView) view.findViewById(R.id.itemCardBasketTeam1)).setText(event.getTeam1());
            ((TextView) view.findViewById(R.id.itemCardBasketTeam2)).setText(event.getTeam2());
            final String info;
            // Fora groups and totals that are not ex-totals also show getAdValue in parentheses;
            // the no-break spaces keep "@" joined to the odds text.
            if (group.isFora() || (group.isTotal() && !group.isExTotal())) {
                info = String.format("%1$s %2$s (%3$s) - %4$s\u00a0@\u00a0%5$s", block.getTitle(), group.getTitle(),
                        aOutcome.getAdValue(), aOutcome.getTitle(), aOutcome.getTitleValue());
            } else {
                info = String.format("%1$s %2$s - %3$s\u00a0@\u00a0%4$s", block.getTitle(), group.getTitle(),
                        aOutcome.getTitle(), aOutcome.getTitleValue());
            }
            ((TextView) view.findViewById(R.id.itemCardBasketInfo)).setText(info);
            // The nid tag lets the worker and the click listener map the view back to its mItems
            // entry.
            view.setTag(aOutcome.getNid());
            // Caps the stack at three: when a fourth card arrives, the oldest child leaves both
            // collections and fades in 10 ms without notifying, since the worker is not waiting on
            // it.
            if (mContainerView.getChildCount() >= 3) {
                View hideView = mContainerView.getChildAt(0);
                mQueue.remove(hideView);
                mItems.remove(hideView.getTag());
                animateHide(hideView, false);
            }
            mContainerView.addView(view);
            mQueue.add(view);
            long currentTime = System.currentTimeMillis();
            long fireTime = currentTime + SHOW_INTERVAL;
            // Example: a card at t=10000 fires at 13000; a second at t=10400 fires at
            // 13000+1500=14500 rather than 13400; a third at t=10800 fires at 16000.
            if (mLastAdded != 0 && currentTime - mLastAdded < 1000L) {
                fireTime = mLastFired + SHOW_INTERVAL / 2;
            }
            mLastAdded = currentTime;
            mLastFired = fireTime;
            mItems.put(aOutcome.getNid(), Pair.create(view, fireTime));
            animateShow(view);
            // Acts only while the card is still in mQueue, so a card already taken by the worker
            // or evicted is not cancelled twice; no notify because the worker is not waiting for
            // this animation.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mQueue.contains(view)) {
                        mQueue.remove(view);
                        mItems.remove(view.getTag());
                        animateCancel(view, false);
                    }
                }
            });
            showAndStartIfNeed();
        }
    }

    /**
     * Only tracked nids count: the view is pushed to the front of mNowQueue and its fire time set
     * to 0, so the worker cancels it on its next pass regardless of timer; the worker is not woken
     * here and finds it after its current wait ends.
     */
    public void hideAddToCart(String aNid) {
        if (mItems.containsKey(aNid)) {
            Pair<View, Long> item = mItems.get(aNid);
            mNowQueue.addFirst(item.getFirst());
            mItems.put(aNid, Pair.create(item.getFirst(), 0L));
        }
    }

    /**
     * Starts the worker only when none is marked running; each new card otherwise relies on the
     * running worker.
     */
    private void showAndStartIfNeed() {
        if (!mIsResumed.get()) {
            Log.d(LSBasketDialogManager.class.getSimpleName(), "Start thread -->");
            mIsResumed.set(true);
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // With both queues empty the worker waits 500 ms twice and stops on the third
                    // empty check, so it exits after about a second idle; any work resets the
                    // count.
                    int tryWaitCount = 3;
                    while (mIsResumed.get() && mThread == Thread.currentThread()) {
                        synchronized (sLocker) {
                            // Views in mNowQueue take priority over the head of mQueue.
                            final boolean isNow = !mNowQueue.isEmpty();
                            if (mQueue.isEmpty() && !isNow) {
                                if (--tryWaitCount == 0) {
                                    mIsResumed.set(false);
                                } else {
                                    try {
                                        sLocker.wait(500L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                tryWaitCount = 3;
                                View view = null;
                                try {
                                    if (isNow) {
                                        view = mNowQueue.pollFirst();
                                    } else {
                                        // Peeks without removing, so the head stays queued until
                                        // its time comes and it is actually animated out.
                                        view = mQueue.getFirst();
                                    }
                                } catch (NoSuchElementException e) {
                                    e.printStackTrace();
                                }
                                if (view != null) {
                                    Pair<View, Long> item = mItems.get(view.getTag());
                                    // A 0 fire time means an explicit removal and uses the cancel
                                    // animation; an elapsed timer uses the fade.
                                    if (item != null && (item.getSecond() < System.currentTimeMillis()
                                            || item.getSecond() == 0)) {
                                        if (item.getSecond() == 0) {
                                            animateCancel(view, true);
                                        } else {
                                            animateHide(view, true);
                                        }
                                        mItems.remove(view.getTag());
                                        // A view from mNowQueue may sit anywhere in mQueue, so it
                                        // is removed by identity; the head of mQueue is just
                                        // polled.
                                        if (isNow) {
                                            mQueue.remove(view);
                                        } else {
                                            mQueue.pollFirst();
                                        }
                                        try {
                                            // Waits with no timeout until the posted animation's
                                            // end callback calls notifyAll; wait releases sLocker
                                            // so that callback can acquire it.
                                            sLocker.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (item == null && !isNow){
                                        mQueue.pollFirst();
                                    }
                                }
                            }
                        }
                    }
                    Log.d(LSBasketDialogManager.class.getSimpleName(), "Stop thread <--");
                }
            });
            mThread.start();
        }
    }

    /**
     * Touches views directly, so it must run on the UI thread; height grows from 0 to mHeight
     * while the text container fades in, both linear over 300 ms.
     */
    private void animateShow(final View aView) {
        // The hardware layer lasts only for the animation and is cleared in onAnimationEnd.
        aView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The view was inflated with the container as root, so its layout params are
        // LinearLayout.LayoutParams.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aView.getLayoutParams();
        params.height = 0;
        ValueAnimator heightAnimator = ValueAnimator.ofInt(params.height, (int) mHeight);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (int) animation.getAnimatedValue();
                aView.requestLayout();
            }
        });
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                aView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATION_INTERVAL);
        animatorSet.setInterpolator(new LinearInterpolator());
        // An anonymous ArrayList with an instance initializer builds the animator list inline.
        animatorSet.playTogether(new ArrayList<Animator>() {
            {
                add(heightAnimator);
                add(ObjectAnimator.ofFloat(
                        aView.findViewById(R.id.itemCardTextContainer), "alpha", 0f, 1f));
            }
        });
        animatorSet.start();
    }

    /**
     * Posted to the Handler because the worker thread calls it; fades the whole view, 300 ms when
     * the worker waits on it and 10 ms for an eviction, then removes it and notifies only if
     * asked.
     */
    private void animateHide(final View aView, final boolean aNeedNotify) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                aView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                aView.animate().alpha(0f).setDuration(aNeedNotify ? ANIMATION_INTERVAL : 10).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        aView.setLayerType(View.LAYER_TYPE_NONE, null);
                        mContainerView.removeView(aView);
                        if (aNeedNotify) {
                            synchronized (sLocker) {
                                sLocker.notifyAll();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted to the Handler for the same reason as animateHide; when removal finishes the view
     * leaves the container and, if asked, the worker is notified.
     */
    private void animateCancel(final View aView, final boolean aNeedNotify) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                aView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // When this is the only card, the height shrinks to 0 and the text fades together
                // in 200 ms.
                if (mContainerView.getChildCount() == 1) {
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aView.getLayoutParams();
                    ValueAnimator heightAnimator = ValueAnimator.ofInt(params.height, 0);
                    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            params.height = (int) animation.getAnimatedValue();
                            aView.requestLayout();
                        }
                    });
                    heightAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            aView.setLayerType(View.LAYER_TYPE_NONE, null);
                            mContainerView.removeView(aView);
                            if (aNeedNotify) {
                                synchronized (sLocker) {
                                    sLocker.notifyAll();
                                }
                            }
                        }
                    });
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(ANIMATION_DOWN_INTERVAL);
                    animatorSet.setInterpolator(new LinearInterpolator());
                    animatorSet.playTogether(new ArrayList<Animator>() {
                        {
                            add(heightAnimator);
                            add(ObjectAnimator.ofFloat(aView.findViewById(R.id.itemCardTextContainer), "alpha", 1f, 0f));
                        }
                    });
                    animatorSet.start();
                } else {
                    // With other cards present, the text first fades and slides left over 300 ms,
                    // and only then does the height shrink in 200 ms, so the cards below close the
                    // gap after the text has left.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(aView.findViewById(R.id.itemCardTextContainer),
                            "alpha", 1f, 0f);
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aView.getLayoutParams();
                            ValueAnimator heightAnimator = ValueAnimator.ofInt(params.height, 0);
                            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    params.height = (int) animation.getAnimatedValue();
                                    aView.requestLayout();
                                }
                            });
                            heightAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    aView.setLayerType(View.LAYER_TYPE_NONE, null);
                                    mContainerView.removeView(aView);
                                    if (aNeedNotify) {
                                        synchronized (sLocker) {
                                            sLocker.notifyAll();
                                        }
                                    }
                                }
                            });
                            heightAnimator.setDuration(ANIMATION_DOWN_INTERVAL).start();
                        }
                    });
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(ANIMATION_INTERVAL);
                    animatorSet.setInterpolator(new LinearInterpolator());
                    animatorSet.playTogether(new ArrayList<Animator>() {
                        {
                            add(objectAnimator);
                            // Moves the text container from x 0 to minus the view's width, fully
                            // off the left edge; the width is read when this runnable runs, after
                            // layout.
                            add(ObjectAnimator.ofFloat(aView.findViewById(R.id.itemCardTextContainer), "x", 0f, -aView.getWidth()));
                        }
                    });
                    animatorSet.start();
                }
            }
        });
    }
}

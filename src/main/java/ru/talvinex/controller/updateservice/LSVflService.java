/*
 * Periodically requests VFL line data on the IntentService worker thread. Each pass calls
 * LSAppHelper.requestVflLine with this service as the callback, then waits on mLocker for up to
 * four minutes. Unlike the line and live services, both the control receiver and the result
 * broadcasts go through LocalBroadcastManager. Senders and listeners must therefore use that
 * manager in the same process. VFL_NEED_UPDATE_ACTION wakes the loop for an immediate request, and
 * SERVICE_FINISH_ACTION also sets mIsExit to end it.
 */
package ru.talvinex.controller.updateservice;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.talvinex.LSAppHelper;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.line.Line;

public class LSVflService extends IntentService implements LineCallback {
    // ---------------------------------------------------------------- Constants

    public static final String SERVICE_FINISH_ACTION = "ru.talvinex.lsvflservice.service.finish";
    public static final String VFL_NEED_UPDATE_ACTION = "ru.talvinex.lsvflservice.line.need.update";
    public static final String VFL_UPDATED_ACTION = "ru.talvinex.lsvflservice.line.updated";
    public static final String VFL_UPDATED_FAILED_ACTION = "ru.talvinex.lsvflservice.line.updated.failed";
    /**
     * 4 * 60 * 1000 = 240000 ms, the longest pause between two requests when no broadcast arrives.
     */
    public static final int UPDATE_INTERVAL = 4 * 60 * 1000;

    // ---------------------------------------------------------------- Inner types

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SERVICE_FINISH_ACTION.equals(intent.getAction())) {
                // The flag is set before notifying, so the loop exits on its next check.
                mIsExit.set(true);
            }

            // Both actions notify the lock, so either one ends the current wait early.
            synchronized (mLocker) {
                mLocker.notifyAll();
            }
        }
    };

    // ---------------------------------------------------------------- Fields

    private final Object mLocker = new Object();
    /**
     * Written by the receiver on the main thread and read by the worker loop, so it is atomic.
     */
    private final AtomicBoolean mIsExit = new AtomicBoolean(false);

    // ---------------------------------------------------------------- Constructors

    public LSVflService() {
        this(null);
    }

    public LSVflService(String name) {
        super(name);
    }

    // ---------------------------------------------------------------- Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICE_FINISH_ACTION);
        filter.addAction(VFL_NEED_UPDATE_ACTION);
        // The receiver is registered with LocalBroadcastManager, so an intent sent with
        // Context.sendBroadcast never reaches it. Finish and update requests must be sent through
        // LocalBroadcastManager.getInstance(...).sendBroadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering goes through the same LocalBroadcastManager instance that registered the
        // receiver in onCreate.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The loop occupies the worker thread until a finish broadcast, so queued start intents
        // are not handled while it runs.
        while (!mIsExit.get()) {
            synchronized (mLocker) {
                LSAppHelper.requestVflLine(this);

                // Sleep until the interval passes or the receiver wakes us up
                try {
                    // wait releases mLocker, letting the receiver on the main thread acquire it
                    // and call notifyAll.
                    mLocker.wait(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt only shortens the wait; the next pass requests again.
                    e.printStackTrace();
                }
            }
        }
    }

    // ---------------------------------------------------------------- LineCallback

    @Override
    public void onComplete(Line line) {
        // Results are broadcast locally as well, so only receivers registered with
        // LocalBroadcastManager in this app see them; the Line itself is not attached.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(VFL_UPDATED_ACTION));
    }

    @Override
    public void onError(String message) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(VFL_UPDATED_FAILED_ACTION));
    }
}

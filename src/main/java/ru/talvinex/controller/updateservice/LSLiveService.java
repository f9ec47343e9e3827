/*
 * Requests live data in a loop on the IntentService worker thread. Each pass calls
 * LSAppHelper.requestLive with this service as its callback, then waits up to 7000 ms on mLocker.
 * A receiver registered with the Context wakes the wait early on LIVE_NEED_UPDATE_ACTION.
 * SERVICE_FINISH_ACTION wakes it too and sets mIsExit, which ends the loop. The result callbacks
 * turn each response into a LIVE_UPDATED_ACTION or LIVE_UPDATED_FAILED_ACTION broadcast with no
 * data attached.
 */
package ru.talvinex.controller.updateservice;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.talvinex.LSAppHelper;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.line.Line;

public class LSLiveService extends IntentService implements LineCallback {
    // ---------------------------------------------------------------- Constants

    public static final String SERVICE_FINISH_ACTION = "ru.talvinex.lsliveservice.service.finish";
    public static final String LIVE_NEED_UPDATE_ACTION = "ru.talvinex.lsliveservice.line.need.update";
    public static final String LIVE_UPDATED_ACTION = "ru.talvinex.lsliveservice.line.updated";
    public static final String LIVE_UPDATED_FAILED_ACTION = "ru.talvinex.lsliveservice.line.updated.failed";
    /**
     * 7000 ms of waiting between requests, far shorter than the five- and four-minute intervals of
     * the line and VFL services.
     */
    private static final int UPDATE_INTERVAL = 7000;

    // ---------------------------------------------------------------- Inner types

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SERVICE_FINISH_ACTION.equals(intent.getAction())) {
                // This flag is set before the notify, so after waking the loop exits rather than
                // issuing one more request.
                mIsExit.set(true);
            }

            // Any matching intent notifies, so a need-update broadcast triggers an immediate
            // request without ending the loop.
            synchronized (mLocker) {
                mLocker.notifyAll();
            }
        }
    };

    // ---------------------------------------------------------------- Fields

    private final Object mLocker = new Object();
    /**
     * Written by the receiver on the main thread and read by the worker loop, hence atomic.
     */
    private final AtomicBoolean mIsExit = new AtomicBoolean(false);

    // ---------------------------------------------------------------- Constructors

    public LSLiveService() {
        this(null);
    }

    public LSLiveService(String name) {
        super(name);
    }

    // ---------------------------------------------------------------- Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICE_FINISH_ACTION);
        filter.addAction(LIVE_NEED_UPDATE_ACTION);
        // This registration is paired with the unregister in onDestroy; both go through the same
        // Context.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs until a finish broadcast, holding the worker thread the whole time, so later start
        // intents wait in the IntentService queue.
        while (!mIsExit.get()) {
            synchronized (mLocker) {
                LSAppHelper.requestLive(this);

                // Sleep until the interval passes or the receiver wakes us up
                try {
                    // Waiting releases mLocker, which is what lets the receiver enter its
                    // synchronized block and call notifyAll.
                    mLocker.wait(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---------------------------------------------------------------- LineCallback

    @Override
    public void onComplete(Line line) {
        sendBroadcast(new Intent(LIVE_UPDATED_ACTION));
    }

    @Override
    public void onError(String error) {
        // The error text is dropped; listeners only learn that the update failed.
        sendBroadcast(new Intent(LIVE_UPDATED_FAILED_ACTION));
    }
}

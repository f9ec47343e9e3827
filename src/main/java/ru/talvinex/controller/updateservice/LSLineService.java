/*
 * Polls line data in an endless loop on the IntentService worker thread. Each pass calls
 * LSAppHelper.requestLine with this service as the callback, then waits on mLocker for up to five
 * minutes. A receiver registered with the Context in onCreate cuts that wait short.
 * LINE_NEED_UPDATE_ACTION makes the next request go out at once, and SERVICE_FINISH_ACTION also
 * sets mIsExit so the loop ends. Results come back through onComplete and onError, which broadcast
 * only success or failure.
 */
package ru.talvinex.controller.updateservice;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.talvinex.LSAppHelper;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.line.Line;

public class LSLineService extends IntentService implements LineCallback {
    // ---------------------------------------------------------------- Constants

    public static final String SERVICE_FINISH_ACTION = "ru.talvinex.lslineservice.service.finish";
    public static final String LINE_NEED_UPDATE_ACTION = "ru.talvinex.lslineservice.line.need.update";
    public static final String LINE_UPDATED_ACTION = "ru.talvinex.lslineservice.line.updated";
    public static final String LINE_UPDATED_FAILED_ACTION = "ru.talvinex.lslineservice.line.updated.failed";
    /**
     * 5 * 60 * 1000 = 300000 ms, the longest pause between two requests when no broadcast arrives.
     */
    public static final int UPDATE_INTERVAL = 5 * 60 * 1000;

    // ---------------------------------------------------------------- Inner types

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            if (SERVICE_FINISH_ACTION.equals(intent.getAction())) {
                // The flag is set before the notify, so the woken loop sees it on its next check
                // and exits instead of requesting again.
                mIsExit.set(true);
            }

            // Every intent that matches the filter notifies the lock, so both actions wake the
            // waiting loop and only the finish action stops it.
            synchronized (mLocker) {
                mLocker.notifyAll();
            }
        }
    };

    // ---------------------------------------------------------------- Fields

    private final Object mLocker = new Object();
    /**
     * Atomic because the receiver writes it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private final AtomicBoolean mIsExit = new AtomicBoolean(false);

    // ---------------------------------------------------------------- Constructors

    public LSLineService() {
        this(null);
    }

    public LSLineService(String name) {
        super(name);
    }

    // ---------------------------------------------------------------- Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICE_FINISH_ACTION);
        filter.addAction(LINE_NEED_UPDATE_ACTION);
        // The receiver is registered here and removed in onDestroy, so it only receives broadcasts
        // while this service instance exists.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The loop keeps the single worker thread busy until a finish broadcast arrives, so any
        // further start intents queue behind it and are not handled meanwhile.
        while (!mIsExit.get()) {
            synchronized (mLocker) {
                LSAppHelper.requestLine(this);

                // Sleep until the interval passes or the receiver wakes us up
                try {
                    // wait releases mLocker. A receiver that fires while requestLine is still
                    // running blocks on the lock and delivers its notify once the wait begins.
                    mLocker.wait(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt only ends the wait early, and the loop then issues the next
                    // request.
                    e.printStackTrace();
                }
            }
        }
    }

    // ---------------------------------------------------------------- LineCallback

    @Override
    public void onComplete(Line line) {
        // The intent carries only the action; the Line object is not attached.
        sendBroadcast(new Intent(LINE_UPDATED_ACTION));
    }

    @Override
    public void onError(String message) {
        sendBroadcast(new Intent(LINE_UPDATED_FAILED_ACTION));
    }
}

/* Stand-in for DPanda (com.devpocket.dpanda, not served): only what this app calls. */
package com.devpocket.dpanda.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Makes main-looper Handlers that forward to a DPStaticHandler held through a WeakReference. */
public final class DPStaticHandlerFactory {

    private DPStaticHandlerFactory() {
    }

    public static Handler create(DPStaticHandler target) {
        return new ForwardingHandler(target);
    }

    /** Static, so a queued message keeps neither the target nor its owner alive. */
    private static final class ForwardingHandler extends Handler {
        private final WeakReference<DPStaticHandler> mTarget;

        ForwardingHandler(DPStaticHandler target) {
            super(Looper.getMainLooper());
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final DPStaticHandler target = mTarget.get();
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }
}

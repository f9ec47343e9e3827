/* Stand-in for DPanda (com.devpocket.dpanda, not served): only what this app calls. */
package com.devpocket.dpanda.handler;

import android.os.Message;

/**
 * Message callback behind a Handler made by DPStaticHandlerFactory. The Handler holds it only
 * weakly, so the owner must keep a strong reference (callers keep it in a field).
 */
public class DPStaticHandler {

    public DPStaticHandler() {
    }

    public void handleMessage(Message msg) {
    }
}

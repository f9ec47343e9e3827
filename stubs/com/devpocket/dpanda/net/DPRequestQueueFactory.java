/* Stand-in for DPanda (com.devpocket.dpanda, not served): only what this app calls; the work is done by Volley. */
package com.devpocket.dpanda.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;

/** Builds started Volley request queues. */
public final class DPRequestQueueFactory {

    private DPRequestQueueFactory() {
    }

    /** A started queue with Volley's disk cache in the app's cache directory. */
    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context.getApplicationContext());
    }

    /** A started queue that caches no response. */
    public static RequestQueue newRequestQueueNoCache(Context context) {
        final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}

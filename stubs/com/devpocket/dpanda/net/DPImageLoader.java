/* Stand-in for DPanda (com.devpocket.dpanda, not served): only what this app calls; the work is done by Volley. */
package com.devpocket.dpanda.net;

import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.devpocket.dpanda.cache.DPDiskImageCache;

/** Volley's ImageLoader backed by a DPDiskImageCache. get() must be called on the main thread. */
public class DPImageLoader extends ImageLoader {

    public DPImageLoader(RequestQueue queue, DPDiskImageCache cache) {
        super(queue, cache);
    }

    /**
     * Listener that shows the loaded bitmap in the view; a resource id of 0 leaves the view as it
     * is while loading or on error.
     */
    public static ImageListener getImageListener(ImageView view, int defaultRes, int errorRes) {
        return ImageLoader.getImageListener(view, defaultRes, errorRes);
    }
}

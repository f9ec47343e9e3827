/* Stand-in for Google Play services Maps (com.google.android.gms.maps, the support-library build is not served): only what this app calls; no map tiles are drawn. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** The visible region of a GoogleMap at the time getProjection() was called. */
public final class Projection {
    private final VisibleRegion mVisibleRegion;

    Projection(VisibleRegion visibleRegion) {
        mVisibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}

/* Stand-in for Google Play services Maps (com.google.android.gms.maps, the support-library build is not served): only what this app calls; no map tiles are drawn. */
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A marker drawn by GoogleMap as a small TextView: a pin, or the title and snippet while its info
 * window is shown. Only one info window is shown at a time on a map.
 */
public final class Marker {
    private static final String PIN = "\u25CF";

    private final String mTitle;
    private final String mSnippet;
    private final TextView mView;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker; view is the marker's view on the map. */
    public Marker(MarkerOptions options, TextView view) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mView = view;
        mView.setTag(this);
        showPin();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** Shows the title and snippet (no window without a title), hiding any other marker's window. */
    public void showInfoWindow() {
        if (mTitle == null) {
            return;
        }
        final ViewGroup map = (ViewGroup) mView.getParent();
        if (map != null) {
            for (int i = 0; i < map.getChildCount(); i++) {
                final Object tag = map.getChildAt(i).getTag();
                if (tag instanceof Marker && tag != this) {
                    ((Marker) tag).hideInfoWindow();
                }
            }
        }
        mInfoWindowShown = true;
        mView.setText(mSnippet != null ? mTitle + "\n" + mSnippet : mTitle);
        mView.setTextColor(0xFF202124);
        mView.setBackgroundColor(0xFFFFFFFF);
        mView.bringToFront();
    }

    public void hideInfoWindow() {
        if (mInfoWindowShown) {
            mInfoWindowShown = false;
            showPin();
        }
    }

    private void showPin() {
        mView.setText(PIN);
        mView.setTextColor(0xFFD93025);
        mView.setBackgroundColor(0x00000000);
    }
}

/* Stand-in for Google Play services Maps (com.google.android.gms.maps, the support-library build is not served): only what this app calls; no map tiles are drawn. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles on a plain view. It keeps the camera and the markers, works out the visible
 * region with the Web Mercator projection (256 dp world at zoom 0), draws each marker as a small
 * view at its place, and calls the listeners: the camera-change one after each camera move or view
 * resize, the marker-click one when a marker is tapped, the info-window one when a shown info
 * window is tapped. Use it on the main thread.
 */
public class GoogleMap {
    private static final double TILE_DP = 256.0;
    private static final double MAX_LONGITUDE = 180.0 - 1e-9;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed; otherwise the marker's info window is shown. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Entry> mEntries = new ArrayList<>();
    private final Runnable mDispatchCameraChange = new Runnable() {
        @Override
        public void run() {
            mCameraChangePending = false;
            dispatchCameraChange();
        }
    };
    private final View.OnLayoutChangeListener mResizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                scheduleCameraChange();
            }
        }
    };

    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean mCameraChangePending;
    private boolean mMyLocationEnabled;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(FrameLayout mapView) {
        mMapView = mapView;
        mMapView.addOnLayoutChangeListener(mResizeListener);
        // A tap on the map itself closes the info window.
        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Entry entry : mEntries) {
                    entry.marker.hideInfoWindow();
                }
            }
        });
    }

    /** Stops the callbacks; called when the fragment's view goes away. */
    void release() {
        mHandler.removeCallbacks(mDispatchCameraChange);
        mMapView.removeOnLayoutChangeListener(mResizeListener);
    }

    public Marker addMarker(MarkerOptions options) {
        final TextView view = new TextView(mMapView.getContext());
        final int padding = dp(4);
        view.setPadding(padding, padding, padding, padding);
        view.setMaxWidth(dp(240));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        final Entry entry = new Entry(new Marker(options, view), view, options.getPosition(),
                options.getAnchorU(), options.getAnchorV());
        // Placed again whenever its size changes, e.g. when the info window opens.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                place(entry);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerTapped(entry.marker);
            }
        });
        mMapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        mEntries.add(entry);
        place(entry);
        return entry.marker;
    }

    /** Removes every marker. */
    public void clear() {
        for (Entry entry : mEntries) {
            mMapView.removeView(entry.view);
        }
        mEntries.clear();
    }

    public Projection getProjection() {
        final double worldSize = worldSize();
        final double centerX = worldX(mCamera.target.longitude, worldSize);
        final double centerY = worldY(mCamera.target.latitude, worldSize);
        final double halfWidth = viewWidthDp() / 2;
        final double halfHeight = viewHeightDp() / 2;

        final double north = latitude(Math.max(0, centerY - halfHeight), worldSize);
        final double south = latitude(Math.min(worldSize, centerY + halfHeight), worldSize);
        final double west;
        final double east;
        if (2 * halfWidth >= worldSize) {
            west = -180.0;
            east = MAX_LONGITUDE;
        } else {
            west = (centerX - halfWidth) / worldSize * 360.0 - 180.0;
            east = (centerX + halfWidth) / worldSize * 360.0 - 180.0;
        }
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.mTarget, Math.max(0f, Math.min(21f, update.mZoom)));
        scheduleCameraChange();
    }

    /** Kept for callers; no location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** The change is reported later, as the real map does once the move is drawn. */
    private void scheduleCameraChange() {
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(mDispatchCameraChange);
        }
    }

    private void dispatchCameraChange() {
        if (mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
            // Not laid out yet: the resize listener schedules the change again.
            return;
        }
        for (Entry entry : mEntries) {
            place(entry);
        }
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    private void onMarkerTapped(Marker marker) {
        if (marker.isInfoWindowShown()) {
            if (mOnInfoWindowClickListener != null) {
                mOnInfoWindowClickListener.onInfoWindowClick(marker);
            }
        } else if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** Moves the marker's view so that its anchor point lies on the marker's position. */
    private void place(Entry entry) {
        final LatLng position = entry.position;
        final double worldSize = worldSize();
        double dx = worldX(position.longitude, worldSize) - worldX(mCamera.target.longitude, worldSize);
        // The nearest copy of the world.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        final double dy = worldY(position.latitude, worldSize) - worldY(mCamera.target.latitude, worldSize);
        final float density = density();
        final float x = (float) ((dx + viewWidthDp() / 2) * density);
        final float y = (float) ((dy + viewHeightDp() / 2) * density);
        entry.view.setTranslationX(x - entry.anchorU * entry.view.getWidth());
        entry.view.setTranslationY(y - entry.anchorV * entry.view.getHeight());
    }

    private double worldSize() {
        return TILE_DP * Math.pow(2, mCamera.zoom);
    }

    private static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(double latitude, double worldSize) {
        final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private static double latitude(double worldY, double worldSize) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * worldY / worldSize)));
    }

    /** The view's size, or the screen's before the view is laid out. */
    private double viewWidthDp() {
        final int width = mMapView.getWidth();
        return (width > 0 ? width : displayMetrics().widthPixels) / density();
    }

    private double viewHeightDp() {
        final int height = mMapView.getHeight();
        return (height > 0 ? height : displayMetrics().heightPixels) / density();
    }

    private float density() {
        return displayMetrics().density;
    }

    private DisplayMetrics displayMetrics() {
        return mMapView.getResources().getDisplayMetrics();
    }

    private int dp(int value) {
        return Math.round(value * density());
    }

    private static final class Entry {
        final Marker marker;
        final View view;
        final LatLng position;
        final float anchorU;
        final float anchorV;

        Entry(Marker marker, View view, LatLng position, float anchorU, float anchorV) {
            this.marker = marker;
            this.view = view;
            this.position = position;
            this.anchorU = anchorU;
            this.anchorV = anchorV;
        }
    }
}

/*
 * Shows cached CscItem points as map markers around the stored location and lets the user pick
 * one. Once the map is ready it centres on the location and listens for camera, marker and
 * info-window events. Each camera change rebuilds markers for the items inside the visible region.
 * mVisibleItems maps each marker back to its item, so an info-window tap can store the selection.
 */
package ru.talvinex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.api.model.csc.CscItem;
import ru.talvinex.event.TabletDialogHideEvent;
import ru.talvinex.event.UpdateWithdrawalEvent;
import ru.talvinex.utils.Pair;

public class CSCMapFragment extends SupportMapFragment implements
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Holds only the markers from the latest buildMarkers call.
	 */
	private final Map<Marker, CscItem> mVisibleItems = new LinkedHashMap<>();
	@Nullable
    private GoogleMap mGoogleMap;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without a stored location the map is never requested, so mGoogleMap stays null and no
		// markers are built.
		if (LSAppHelper.hasLocation()) {
			getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mGoogleMap = googleMap;
					if (mGoogleMap != null) {
						Pair<Double, Double> myLocation = LSAppHelper.getLocation();
						mGoogleMap.setMyLocationEnabled(true);
						// The first value is the latitude and the second the longitude, shown at
						// zoom 10.
						mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getFirst(), myLocation.getSecond()), 10));
						mGoogleMap.setOnCameraChangeListener(CSCMapFragment.this);
						mGoogleMap.setOnMarkerClickListener(CSCMapFragment.this);
						mGoogleMap.setOnInfoWindowClickListener(CSCMapFragment.this);
					}
				}
			});
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		buildMarkers();
	}

	private void buildMarkers() {
		if (mGoogleMap != null) {
			// Both are cleared together, so no map entry outlives its marker.
			mGoogleMap.clear();
			mVisibleItems.clear();
			final LatLngBounds curScreen = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
			if (LSAppHelper.getCscItems() != null) {
				for (CscItem item : LSAppHelper.getCscItems()) {
					LatLng latLng = new LatLng(item.getLat(), item.getLon());
					// Only items inside the current bounds get markers, which limits the count to
					// the visible area.
					if (curScreen.contains(latLng)) {
						// anchor(0, 1) pins the icon's bottom-left corner to the position.
						Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                .title(item.getName())
                                .snippet(item.getStreet())
                                .anchor(0.0f, 1.0f)
                                .position(latLng));
						mVisibleItems.put(marker, item);
					}
				}
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		// Returning true skips the map's default reaction, including its camera move, which would
		// fire onCameraChange and clear the markers.
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// A marker missing from mVisibleItems stores null.
		LSAppHelper.setSelectedCsc(mVisibleItems.get(marker));
		if (!LSApplication.getInstance().isTablet()) {
			getFragmentManager().popBackStack("ru.talvinex.fragment.AccountWithdrawalMoneyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			View view = getView();
			if (view != null) {
				// The events go to the view's queue, so they are sent after this click callback
				// returns.
				view.post(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new UpdateWithdrawalEvent());
						EventBus.getDefault().post(new TabletDialogHideEvent());
					}
				});
			}
		}
	}
}

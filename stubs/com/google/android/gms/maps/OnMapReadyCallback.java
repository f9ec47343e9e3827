/* Stand-in for Google Play services Maps (com.google.android.gms.maps, the support-library build is not served): only what this app calls; no map tiles are drawn. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

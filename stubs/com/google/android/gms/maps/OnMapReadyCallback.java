// Stand-in for Google Play services (not on this machine): only the members Stash calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

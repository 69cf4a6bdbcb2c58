// Stand-in for Google Play services (not on this machine): only the members Stash calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(cp -> new CameraPosition(latLng, cp.zoom, cp.tilt));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(cp -> new CameraPosition(latLng, zoom, cp.tilt));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cp -> cameraPosition);
    }
}

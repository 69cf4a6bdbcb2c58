// Stand-in for Google Play services (not on this machine): only the members Stash calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float rotation, zIndex;
    boolean flat;
    String title, snippet;
    BitmapDescriptor icon;

    /**
     * This stub accepts null, while the real MarkerOptions throws IllegalArgumentException for a
     * null position.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}

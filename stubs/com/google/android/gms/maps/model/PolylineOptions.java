// Stand-in for Google Play services (not on this machine): only the members Stash calls.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    float width;
    int color;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}

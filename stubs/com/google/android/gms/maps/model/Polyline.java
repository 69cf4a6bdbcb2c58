// Stand-in for Google Play services (not on this machine): only the members Stash calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private List<LatLng> points = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public int getColor() {
        return options.color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}

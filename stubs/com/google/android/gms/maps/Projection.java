// Stand-in for Google Play services (not on this machine): only the members Stash calls.
// Web Mercator: 256 px for the world at zoom 0, the camera target at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = 256 * Math.pow(2, camera.zoom);
        double x = (worldX(location) - worldX(camera.target)) * scale + width / 2.0;
        double y = (worldY(location) - worldY(camera.target)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private static double worldX(LatLng ll) {
        return (ll.longitude + 180) / 360;
    }

    private static double worldY(LatLng ll) {
        double sin = Math.sin(Math.toRadians(ll.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}

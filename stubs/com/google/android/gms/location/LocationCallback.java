// Stand-in for Google Play services (not on this machine): only the members Stash calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

// Stand-in for Google Play services (not on this machine): only the members Stash calls.
// No map controls are drawn here, so there is no location button to hide.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}

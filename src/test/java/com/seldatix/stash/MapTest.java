/*
 * Drives the map screen under Robolectric through the shared Host rule and checks what the
 * GoogleMap receives: markers, the route polyline, map type and style. The tests feed fixes and
 * plant stashes through Host, open the map from the main screen, then read the map's contents. One
 * test sends a stash list that was captured before the map activity existed, so the route reaches
 * the map only after it is resumed. Another stores the "theme" preference before opening the map.
 * The last one expects a tap on the map button to start nothing and to show a toast naming
 * SERVICE_MISSING.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule public final Host host = new Host();

    @Test
    public void mapShowsArrowStashesAndRoute() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.fix(40.0009, -74.0, 1f, 5);
        host.plant("Oak", 40.0, -74.0);
        host.plant("Elm", 40.003, -74.0);
        MapActivity map = host.openMap(main);
        GoogleMap googleMap = host.googleMap(map);
        // Three markers are expected: the first has no tag and sits at the second fix's position,
        // and the next two carry the planted stashes in planting order.
        assertEquals(3, googleMap.getMarkers().size());
        assertNull(googleMap.getMarkers().get(0).getTag());
        assertEquals(new LatLng(40.0009, -74.0), googleMap.getMarkers().get(0).getPosition());
        assertEquals("Oak", ((Stash) googleMap.getMarkers().get(1).getTag()).getName());
        assertEquals("Elm", googleMap.getMarkers().get(2).getTitle());
        // The first polyline is the route: red, with one point per fix call, so two here.
        assertEquals(Color.RED, googleMap.getPolylines().get(0).getColor());
        assertEquals(2, googleMap.getPolylines().get(0).getPoints().size());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, googleMap.getMapType());

        // After reset, the stash list is requested again so the map receives a fresh list; the
        // route polyline must then hold no points.
        main.findViewById(R.id.reset).performClick();
        host.request(new Intent("Get_stashes"), "Stashes_list");
        assertTrue(googleMap.getPolylines().get(0).getPoints().isEmpty());
    }

    @Test
    public void aRouteThatComesBeforeTheMapIsReadyIsDrawnOnceItIs() {
        host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.fix(40.0009, -74.0, 1f, 5);
        // The list reply is captured before any map activity exists, and it is resent below only
        // once the map is resumed.
        Intent list = host.request(new Intent("Get_stashes"), "Stashes_list");
        ActivityController<MapActivity> loading = Robolectric.buildActivity(MapActivity.class).create().start().resume();
        // sendBroadcastSync delivers at once to every registered receiver, including the map
        // activity that was just resumed.
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(list);
        host.settle();
        assertEquals(2, host.googleMap(loading.get()).getPolylines().get(0).getPoints().size());
        // This activity was built here rather than through Host, so the test moves it through
        // pause, stop and destroy itself.
        loading.pause().stop().destroy();
    }

    @Test
    public void theNightMapTakesTheRawStyle() {
        // commit writes synchronously, so the value is stored before the map activity is created
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("theme", "false").commit();
        MapActivity map = host.openMap(host.startGame());
        // Only checks that the style JSON contains "geometry", not the whole style.
        assertTrue(host.googleMap(map).getMapStyle().getJson().contains("geometry"));
    }

    @Test
    public void withoutPlayServicesTheMapDoesNotOpen() {
        MainActivity main = host.startGame();
        main.findViewById(R.id.map).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SERVICE_MISSING"));
    }
}

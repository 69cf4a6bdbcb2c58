/*
 * Follows planting a stash from the map screen. The create screen shows 8 seeds, and an empty name
 * gives the stash_need_name toast. Naming the stash "Oak" finishes the screen, stores Oak with a
 * positive ID, leaves 7 seeds and schedules exactly two alarms. A second stash, "Elm", planted at
 * the same fix is refused with too_close and spends no seed.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlantTest {
    @Rule public final Host host = new Host();

    @Test
    public void plantUsesASeedAndSetsWarnings() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        MapActivity map = host.openMap(main);

        map.findViewById(R.id.create).performClick();
        CreateStashActivity create = (CreateStashActivity) host.follow(map);
        assertEquals("8", ((TextView) create.findViewById(R.id.seed_available)).getText().toString());
        // The click handler is called directly with no view; with the name still empty, only the
        // toast follows.
        create.onCreateStash(null);
        assertEquals(create.getString(R.string.stash_need_name), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.csa_stash_name)).setText("Oak");
        create.onCreateStash(null);
        // settle lets the creation work queued on the main looper finish before isFinishing and
        // the stored stashes are checked.
        host.settle();
        assertTrue(create.isFinishing());
        host.back(create, map);

        ArrayList<Stash> stashes = host.stashes();
        assertEquals("Oak", stashes.get(0).getName());
        assertTrue(stashes.get(0).getID() > 0);
        assertEquals(7L, host.quantity(Item.Kind.SEED));
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // After one planting, two alarms are scheduled in the AlarmManager.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        map.findViewById(R.id.create).performClick();
        CreateStashActivity second = (CreateStashActivity) host.follow(map);
        ((EditText) second.findViewById(R.id.csa_stash_name)).setText("Elm");
        // Elm uses the same fix as Oak, so it is refused as too close.
        second.onCreateStash(null);
        host.settle();
        assertEquals(create.getString(R.string.too_close), ShadowToast.getTextOfLatestToast());
        // A refused planting leaves the seed count at 7.
        assertEquals(7L, host.quantity(Item.Kind.SEED));
    }
}

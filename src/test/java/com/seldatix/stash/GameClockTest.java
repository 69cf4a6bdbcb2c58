/*
 * Checks the service's timed behaviour: a stash's amount grows as GPS fixes show the player
 * moving, three idle minutes make a wandering stash appear within 5 km with a dialog, and a stash
 * saved already expired is removed from memory and database on start, its amount taken from
 * wealth.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class GameClockTest {
    @Rule public final Host host = new Host();

    @Test
    public void stashesGrowWhileWalkingAndAWanderingOneAppears() {
        host.startGame();
        host.fix(40.0, -74.0, 1.5f, 5);
        host.plant("Oak", 40.0, -74.0);
        double planted = host.stashes().get(0).getAmount();
        // 0.0001 degrees of latitude is about 11 m of walking, enough to grow the planted amount.
        host.fix(40.0001, -74.0, 1.5f, 5);
        assertTrue(host.stashes().get(0).getAmount() > planted);

        host.idleFor(180);
        // Oak stays first, so the new stash is at index 1.
        Stash wandering = host.stashes().get(1);
        assertEquals(WanderingStash.TYPE, wandering.getType());
        assertEquals("Unknown", wandering.getName());
        Location here = new Location("here");
        here.setLatitude(40.0001);
        here.setLongitude(-74.0);
        assertTrue(wandering.getLocation().distanceTo(here) <= 5000);
        assertTrue(Host.dialogMessages().contains(host.app.getString(R.string.wandering_stash)));
    }

    @Test
    public void anExpiredStashIsRemovedAndFined() {
        DbHelper db = new DbHelper(host.app);
        Location spot = new Location("saved");
        spot.setLatitude(40.0);
        spot.setLongitude(-74.0);
        Stash old = new Stash(spot, "Old");
        old.amount = 30;
        // It expired a second before the clock Host sets, so the first check after start removes
        // it.
        old.time_to_gone = Host.NOW - 1000;
        old.insertToDB(db);
        Items.saveValue(db, Items.VAL_WEALTH, 100);

        MainActivity main = host.startGame();
        host.idleFor(10);
        assertTrue(host.stashes().isEmpty());
        Cursor rows = db.getReadableDatabase().rawQuery("select count(*) from stashes", null);
        rows.moveToFirst();
        assertEquals(0, rows.getInt(0));
        rows.close();
        // The saved wealth of 100 loses the stash's 30, leaving 70.
        assertEquals("70", ((TextView) main.findViewById(R.id.wealth)).getText().toString());
        assertEquals(main.getString(R.string.stash_expired, "Old", 30), Host.dialogMessage());
    }
}

/*
 * Exercises Stash and Stashes directly, without screens: boosting hot and plain stashes, freezing
 * and flame clocks with growth, moving a new item kind into new_item2 when new_items is full, the
 * red marking in the HTML description, and a database round trip. Expected times are computed from
 * Host.NOW, which the tests treat as the current time. In the round trip, stashes at latitude 0 or
 * longitude 0 are inserted but not restored.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StashRulesTest {
    @Rule public final Host host = new Host();

    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Builds a bare Location with provider "test"; the messenger and screen tests reuse it.
     */
    static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void boostMultipliesAHotStashAndAddsToOthers() {
        Stash hot = new Stash(at(40, -74), "hot");
        hot.amount = 9;
        hot.setHot(true);
        // A hot stash multiplies its amount by 2, 3 or 4 and loses its hot flag.
        float factor = hot.boost(hot.getStatus(), 0, 1);
        assertTrue(factor == 2 || factor == 3 || factor == 4);
        assertEquals(9 * factor, hot.getAmount(), 1e-9);
        assertFalse(hot.isHot());

        Stash plain = new Stash(at(40, -74), "plain");
        plain.amount = 9;
        long expiry = plain.timeOfExpiration();
        plain.boost(plain.getStatus(), 10, 2);
        // With boost(…, 10, 2): 0.5 × (12/22) × (2/12) × 7 ≈ 0.3182, so the amount goes from 9 to
        // about 9.3182.
        double added = (1 - 2.0 / 4) * (1 - 10.0 / 22) * (1 - 10.0 / 12) * (3 + 4);
        assertEquals(9 + added, plain.getAmount(), 1e-6);
        // A plain boost also pushes the expiry back by one day.
        assertEquals(expiry + DAY, plain.timeOfExpiration());
        assertFalse(plain.isBoostEnabled());
        // Boosting is enabled again once last_boosted is more than two days before Host.NOW; 1 ms
        // past that is enough.
        plain.last_boosted = Host.NOW - 2 * DAY - 1;
        assertTrue(plain.isBoostEnabled());

        Stash empty = new Stash(at(40, -74), "empty");
        // boost(0, 0, 0) on a fresh stash returns a factor of 1 and leaves an amount of 1.
        assertEquals(1f, empty.boost(0, 0, 0), 1e-6);
        assertEquals(1, empty.getAmount(), 1e-9);
    }

    @Test
    public void flameClocksAndGrowth() {
        Stash stash = new Stash(at(40, -74), "s");
        stash.setNearestDistance(50);
        // After freeze the stash never expires, and prolong reports -1 instead of a time.
        stash.freeze();
        assertTrue(stash.isNeverExpired());
        assertEquals(-1, stash.prolong(DAY));
        // Growing at 0.001 degrees north, about 111 m away, raises the amount but keeps the stash
        // never-expiring.
        stash.grow(at(40.001, -74), 1);
        assertTrue(stash.getAmount() > 0);
        assertTrue(stash.isNeverExpired());
        // The first setHot(true, true) returns true and sets the expiry to seven days after
        // Host.NOW; a second call returns false.
        assertTrue(stash.setHot(true, true));
        assertEquals(Host.NOW + 7 * DAY, stash.timeOfExpiration());
        assertFalse(stash.setHot(true, true));
        // prolong returns the new expiry: one day added gives eight days.
        assertEquals(Host.NOW + 8 * DAY, stash.prolong(DAY));
        long before = stash.timeOfExpiration();
        double amount = stash.getAmount();
        stash.grow(at(40.001, -74), 1);
        assertTrue(stash.getAmount() > amount && stash.timeOfExpiration() > before);

        stash.amount = 24;
        // With amount 24, the stash counts as flamed while last_flamed is less than four days
        // before Host.NOW; 1 s past that, it no longer does.
        stash.last_flamed = Host.NOW - 4 * DAY + 1000;
        assertTrue(stash.isFlamed());
        stash.last_flamed = Host.NOW - 4 * DAY - 1000;
        assertFalse(stash.isFlamed());
        // Asked a second time, the answer stays false.
        assertFalse(stash.isFlamed());
    }

    @Test
    public void aNewItemKindMovesToTheSecondWord() {
        Stash stash = new Stash(at(40, -74), "s");
        stash.new_items = Item.Kind.MASK_ALL;
        // With new_items full, adding a new kind leaves exactly one bit in new_item2; the words
        // still cover MASK_ALL and share no bit, so the bit moved rather than being copied.
        stash.addNewItemEx(true, 0);
        assertEquals(1, Long.bitCount(stash.new_item2));
        assertEquals(Item.Kind.MASK_ALL, stash.new_items | stash.new_item2);
        assertEquals(0, stash.new_items & stash.new_item2);
    }

    @Test
    public void onlyTheHtmlDescriptionMarksASoonExpiryInRed() {
        Stash soon = new Stash(at(40, -74), "soon");
        soon.setClock(HOUR);
        // One hour left: red font in the HTML form, none in the plain form.
        assertTrue(soon.getDescription(true).contains("<font color='red'>"));
        assertFalse(soon.getDescription(false).contains("<font"));
        soon.setClock(2 * DAY);
        assertFalse(soon.getDescription(true).contains("<font"));
        // A wandering stash is never marked red, even with one hour left.
        WanderingStash wandering = new WanderingStash(at(40, -74), "w");
        wandering.setClock(HOUR);
        assertFalse(wandering.getDescription(true).contains("<font"));
    }

    @Test
    public void databaseRoundTripAndRowsAtZeroAreRejected() {
        DbHelper db = new DbHelper(host.app);
        Stash stash = new Stash(at(40, -74), "kept");
        stash.amount = 12.5;
        long id = stash.insertToDB(db);
        assertTrue(id > 0);
        stash.addAmount(1);
        assertTrue(stash.updateInDB(db));
        new WanderingStash(at(40.01, -74), "wanderer").insertToDB(db);
        // Rows at latitude 0 and at longitude 0 are inserted, yet only 2 of the 4 rows come back
        // on restore.
        new Stash(at(0, -74), "equator").insertToDB(db);
        new Stash(at(40, 0), "greenwich").insertToDB(db);

        Stashes restored = new Stashes();
        restored.restoreFromDB(db);
        assertEquals(2, restored.size());
        // The restored amount includes the addAmount(1) written by updateInDB: 12.5 + 1.
        assertEquals(13.5, restored.getByID(id).getAmount(), 1e-6);
        assertEquals(WanderingStash.TYPE, restored.get(1).getType());
        assertTrue(restored.getByID(id).deleteFromDB(db));
        // Once the row is gone, a second delete and an update both return false.
        assertFalse(restored.getByID(id).deleteFromDB(db));
        assertFalse(restored.getByID(id).updateInDB(db));
        restored.restoreFromDB(db);
        assertEquals(1, restored.size());
        // After restoring again, the deleted id is no longer found.
        assertNull(restored.getByID(id));
    }
}

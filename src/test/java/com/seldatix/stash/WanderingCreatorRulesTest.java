/*
 * Tests where WanderingCreator.create places a wandering stash, using a Robolectric shadow of
 * Geocoder that answers with an address the test sets. Each create call is followed by
 * host.settle(), and only then are the stashes read. A spot about 5.5 km away yields no stash. A
 * spot about 222 m away yields a stash named after the street. Its amount is checked against the
 * square of its distance share, and it holds 3 items. With the last argument true and one saved
 * magnet, the next stash holds 4 items and the magnet count drops to 0.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WanderingCreatorRulesTest.AnsweringGeocoder.class)
public class WanderingCreatorRulesTest {
    @Rule public final Host host = new Host();

    /** The device's geocoder, answering with the address the test gives. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * This value is static, so it is shared by every shadowed Geocoder and carries over
         * between calls. answer() must set it before create runs.
         */
        static Address answer;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return List.of(answer);
        }
    }

    private static void answer(double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setThoroughfare("Main St");
        AnsweringGeocoder.answer = address;
    }

    /**
     * Sums the quantities, so one item of quantity 3 counts as 3.
     */
    private static int itemCount(Stash stash) {
        int count = 0;
        for (Item item : Items.bitsToItems(stash.getNewItems())) count += item.getQuantity();
        return count;
    }

    @Test
    public void farSpotsAreDroppedAmountsGrowWithTheSquareAndMagnetsAddAnItem() {
        host.savedItems(new Item(Item.Kind.MAGNET.id, 1));
        host.startGame();
        host.fix(40.0, -74.0, 0f, 5);
        LocWatcher watcher = host.service.get();

        answer(40.05, -74.0);
        // 40.05 is about 5.5 km north of the 40.0 fix, and no stash is added.
        WanderingCreator.create(watcher, 0, 100, -1000, false);
        host.settle();
        assertEquals(0, host.stashes().size());

        answer(40.002, -74.0);
        WanderingCreator.create(watcher, 0, 100, -1000, false);
        host.settle();
        Stash near = host.stashes().get(0);
        assertEquals("Main St", near.getName());
        Location center = StashRulesTest.at(40.0, -74.0);
        // share is the spot's distance divided by the distance to (40.005, -73.995), which is
        // about 0.70 km (0.555 km north, 0.426 km east). For 0.222 km, share is about 0.317, so
        // the expected amount is about 100 × 0.1 ≈ 10.1, where 100 is the create argument.
        double share = center.distanceTo(near.getLocation()) / center.distanceTo(StashRulesTest.at(40.005, -73.995));
        assertEquals(100 * share * share, near.getAmount(), 1e-3);
        assertEquals(3, itemCount(near));

        // The only change from the call above is the last argument, true.
        WanderingCreator.create(watcher, 0, 100, -1000, true);
        host.settle();
        assertEquals(4, itemCount(host.stashes().get(1)));
        // The one saved magnet is used up by that call.
        assertEquals(0L, host.quantity(Item.Kind.MAGNET));
    }
}

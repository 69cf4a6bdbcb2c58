/*
 * Sends raw intents through LocalBroadcastManager and checks how the game handles bad input and
 * edge cases. Requests with missing or out-of-range extras must leave the stash, its amount, its
 * last-touched value and the item counts unchanged. A stash written to the database already past
 * its time_to_gone before the game starts must produce a dialog holding the first line of the
 * stash_expired text. Applying a MAGNET with no active network must show the network toast, yet
 * still add a WanderingStash and use up the magnet.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MessengerRulesTest {
    @Rule public final Host host = new Host();

    /**
     * sendBroadcast only queues the intent; settle then lets the receivers run before the next
     * assertion.
     */
    private void send(Intent request) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(request);
        host.settle();
    }

    @Test
    public void malformedRequestsAreDroppedWithoutEffect() {
        host.startGame();
        host.fix(40.0, -74.0, 0f, 5);
        host.plant("Oak", 40.0, -74.0);
        Stash oak = host.stashes().get(0);
        double amount = oak.getAmount();
        // Boost_stash with no Stash_ID at all.
        send(new Intent("Boost_stash"));
        // A negative Stash_ID that no stash can have.
        send(new Intent("Open_stash").putExtra("Stash_ID", -5L));
        send(new Intent("Dismiss"));
        // Apply_item with a stash but no Item_ID, then with Item_ID 0x400, for which the last
        // assertion expects no Item_Qty reply.
        send(new Intent("Apply_item").putExtra("Stash_ID", oak.getID()));
        send(new Intent("Apply_item").putExtra("Stash_ID", oak.getID()).putExtra("Item_ID", 0x400L));
        // Apply_item with an item but no Stash_ID.
        send(new Intent("Apply_item").putExtra("Item_ID", Item.Kind.LOOK.id));
        // An Answer with Message_ID 2 that follows no question.
        send(new Intent("Answer").putExtra("Message_ID", 2).putExtra("Stash_ID", oak.getID()));
        assertEquals(1, host.stashes().size());
        assertEquals(amount, host.stashes().get(0).getAmount(), 0);
        // The stash keeps its last-touched value of -1 after every one of these requests.
        assertEquals(-1, host.stashes().get(0).getLastTouched());
        // The LOOK count stays at 20, so none of the Apply_item requests spent an item.
        assertEquals(20, host.quantity(Item.Kind.LOOK));
        assertNull(host.request(new Intent("Get_Qty").putExtra("Item_ID", 0x400L), "Item_Qty"));
    }

    @Test
    public void anUnfinedExpiryNoticeKeepsOnlyItsFirstLine() {
        Location spot = StashRulesTest.at(40.0, -74.0);
        Stash old = new Stash(spot, "Old");
        // The expiry is set 1000 ms before Host.NOW, so the stash has already expired when the
        // game starts.
        old.time_to_gone = Host.NOW - 1000;
        old.insertToDB(new DbHelper(host.app));
        host.startGame();
        host.idleFor(10);
        // The text is formatted with 0 and cut at its first newline; the dialog only has to
        // contain that first line.
        String firstLine = host.app.getString(R.string.stash_expired, "Old", 0).split("\n")[0];
        assertTrue(Host.dialogMessages().contains(firstLine));
    }

    @Test
    public void aMagnetWithoutNetworkWarnsAndStillBringsAStash() {
        host.savedItems(new Item(Item.Kind.SEED.id, 1), new Item(Item.Kind.MAGNET.id, 1));
        host.startGame();
        host.fix(40.0, -74.0, 0f, 5);
        host.plant("Oak", 40.0, -74.0);
        // A null active network makes the ConnectivityManager report no connection when the magnet
        // is applied.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(new Intent("Apply_item").putExtra("Stash_ID", host.stashes().get(0).getID()).putExtra("Item_ID", Item.Kind.MAGNET.id));
        assertEquals("Network access is required but not available!", ShadowToast.getTextOfLatestToast());
        // The wandering stash comes second in the list, after Oak.
        assertEquals(WanderingStash.TYPE, host.stashes().get(1).getType());
        assertEquals(0, host.quantity(Item.Kind.MAGNET));
    }
}

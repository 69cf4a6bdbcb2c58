/*
 * Checks where a notice goes, depending on which screen is in front. When the main screen is
 * paused, the no_gps notice becomes a notification on "Stash_event_channel", and tapping it opens
 * the map, which shows the notice as a dialog. When the map is resumed, the same notice is an
 * alert dialog. When the main screen is resumed, applying FLAME twice raises the overheated
 * question, and answering it yes gives one of two outcome dialogs.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    @Rule public final Host host = new Host();

    @Test
    public void withNoScreenANoticeIsANotificationThatLeadsToTheMap() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        // With main paused no screen is in front; the 60 seconds of idle time give the notice time
        // to arrive.
        host.controller(main).pause();
        host.idleFor(60);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = null;
        // Looks for the notification whose text is no_gps; if none matches, notice stays null and
        // the next line throws NullPointerException.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (main.getString(R.string.no_gps).equals(n.extras.getString(Notification.EXTRA_TEXT))) notice = n;
        assertEquals("Stash_event_channel", notice.getChannelId());

        // getSavedIntent reads the Intent wrapped by the notification's PendingIntent, which is
        // what a tap would deliver.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // The tap intent is handed to the resumed main activity through newIntent, and main is
        // expected to start the map from it.
        host.controller(main).resume().newIntent(tap);
        MapActivity map = (MapActivity) host.follow(main);
        assertEquals(map.getString(R.string.no_gps), Host.dialogMessage());
    }

    @Test
    public void withTheMapInFrontANoticeIsAnAlert() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        MapActivity map = host.openMap(main);
        host.idleFor(60);
        assertTrue(Host.dialogMessages().contains(map.getString(R.string.no_gps)));
    }

    @Test
    public void withTheMainScreenInFrontAQuestionIsAskedAndAnswered() {
        host.savedItems(new Item(Item.Kind.SEED.id, 8), new Item(Item.Kind.FLAME.id, 2));
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.plant("Oak", 40.0, -74.0);
        Intent flame = new Intent("Apply_item").putExtra("Stash_ID", host.stashes().get(0).getID()).putExtra("Item_ID", Item.Kind.FLAME.id);
        // FLAME is applied twice, with a settle after each, and the overheated question is
        // expected after the second.
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(flame);
            host.settle();
        }
        assertEquals(main.getString(R.string.stash_overheated, "Oak"), Host.dialogMessage());
        host.answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer has two possible outcomes, so either text is accepted.
        assertTrue(List.of(main.getString(R.string.lucky), main.getString(R.string.stash_destroyed, "Oak")).contains(Host.dialogMessage()));
    }
}

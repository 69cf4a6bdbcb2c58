package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    @Rule public final Host host = new Host();

    @Test
    public void withNoScreenANoticeIsANotificationThatLeadsToTheMap() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.controller(main).pause();
        host.idleFor(60);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = null;
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (main.getString(R.string.no_gps).equals(n.extras.getString(Notification.EXTRA_TEXT))) notice = n;
        assertEquals("Stash_event_channel", notice.getChannelId());

        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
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
}

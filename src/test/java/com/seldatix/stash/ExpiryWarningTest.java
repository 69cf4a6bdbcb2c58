/*
 * Checks the two expiry warnings for a planted stash: alarms set a day and two hours before it
 * expires, a notification on the alarm channel when one fires, and both alarms set again after a
 * boot-completed broadcast.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpiryWarningTest {
    @Rule public final Host host = new Host();

    @Test
    public void warningsADayAndTwoHoursAheadAndAgainAfterReboot() throws Exception {
        host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.plant("Oak", 40.0, -74.0);
        ArrayList<Stash> stashes = host.stashes();
        long expires = stashes.get(0).timeOfExpiration();
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // 86400000 ms is 24 hours and 7200000 ms is 2 hours before the expiration time.
        assertEquals(expires - 86400000L, alarms.get(0).getTriggerAtMs());
        assertEquals(expires - 7200000L, alarms.get(1).getTriggerAtMs());

        // Sending the pending intent delivers what the alarm would deliver when it goes off.
        alarms.get(0).operation.send();
        host.settle();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification warning = null;
        // The last notification on the alarm channel is kept; notifications on other channels are
        // skipped.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("Stash_alarm_channel".equals(n.getChannelId())) warning = n;
        assertEquals("Stash Oak expires tomorrow", warning.extras.getString(Notification.EXTRA_TITLE));

        // Cancelling every alarm mimics a reboot clearing them, so the boot broadcast has to
        // schedule both again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms)) alarmManager.cancel(alarm.operation);
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}

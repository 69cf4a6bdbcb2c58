/*
 * Tests Scheduler timing and its alarms. After a fix, turning GPS off makes "Update" broadcasts
 * arrive at intervals of 120 s, growing by 60 s each time up to a ceiling of 360 s. A new fix
 * starts the series over. createAlarm splits its text at the first newline into the Title and
 * Message extras, and cancelAlarm removes only the alarm with the matching id.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulerRulesTest {
    @Rule public final Host host = new Host();

    @Test
    public void gpsSilenceBacksOffTo180SecondsAndAFixResetsIt() {
        host.startGame();
        List<Long> updates = new ArrayList<>();
        // Records the uptime of every Update broadcast; Robolectric's clock moves with idleFor, so
        // the differences measure the scheduled delays.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(SystemClock.uptimeMillis());
            }
        }, new IntentFilter("Update"));
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Two rounds: the second shows that a new fix brings the delay back to 120 s.
        for (int round = 0; round < 2; round++) {
            // GPS is turned back on before each round's fix.
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            host.fix(40.0, -74.0, 1f, 5);
            // Cleared so that only the updates that follow the GPS going silent count.
            updates.clear();
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            // 200 steps of 10 s make 2000 s; the six expected gaps add up to 1560 s, so at least
            // seven updates fall in that time.
            for (int i = 0; i < 200; i++) host.idleFor(10);
            List<Long> gaps = new ArrayList<>();
            for (int i = 1; i < 7; i++) gaps.add(updates.get(i) - updates.get(i - 1));
            // In ms: 120, 180, 240, 300 and 360 s, then 360 s again, so the delay stops growing at
            // six minutes.
            assertEquals(List.of(120000L, 180000L, 240000L, 300000L, 360000L, 360000L), gaps);
        }
    }

    @Test
    public void alarmTextSplitsAtTheFirstLineAndCancelFindsIt() {
        Scheduler scheduler = new Scheduler(host.app);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // With a newline, the text before it becomes the Title and the rest, including later
        // newlines, becomes the Message.
        scheduler.createAlarm(Host.NOW + 1000, 7, "Title\nfirst\nsecond");
        scheduler.createAlarm(Host.NOW + 2000, 8, "no title");
        Intent split = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("Title", split.getStringExtra("Title"));
        assertEquals("first\nsecond", split.getStringExtra("Message"));
        Intent whole = shadowOf(shadowOf(alarms).getScheduledAlarms().get(1).operation).getSavedIntent();
        // Without a newline, the Title is empty and the whole text becomes the Message.
        assertEquals("", whole.getStringExtra("Title"));
        assertEquals("no title", whole.getStringExtra("Message"));

        // Id 9 matches no alarm, so nothing changes; id 7 removes the first alarm and leaves the
        // one due at NOW + 2000.
        scheduler.cancelAlarm(9);
        scheduler.cancelAlarm(7);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(Host.NOW + 2000, shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs());
    }
}

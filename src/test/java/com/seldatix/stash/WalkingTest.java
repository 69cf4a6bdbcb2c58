/*
 * Drives the started game through Host with position fixes and checks the captions that
 * MainActivity shows. Four fixes 0.0009° of latitude apart give three steps of about 100 m each.
 * That yields 0.3 km, along with the speed and bonus line. A fifth fix whose last argument is 50
 * instead of 5 leaves the distance unchanged. Sixty idle units later, a dialog with the no-GPS
 * message appears.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkingTest {
    @Rule public final Host host = new Host();

    @Test
    public void walkCountsDistanceSpeedAndBonusButNotCoarseFixes() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.fix(40.0009, -74.0, 1f, 5);
        host.fix(40.0018, -74.0, 2f, 5);
        host.fix(40.0027, -74.0, 3f, 5);
        TextView distance = main.findViewById(R.id.distance);
        TextView bonus = main.findViewById(R.id.bonus);
        // Three steps of about 100 m each make roughly 300 m, shown as 0.3 km.
        assertEquals(main.getString(R.string.distance_caption) + " 0.3 km", distance.getText().toString());
        assertEquals(main.getString(R.string.speed_caption) + " 7.2 km/h  " + main.getString(R.string.bonus_caption) + " 9",
                bonus.getText().toString());

        // This step is the same 100 m as before, but the last argument is 50, and the distance
        // caption stays at 0.3 km.
        host.fix(40.0036, -74.0, 3f, 50);
        assertEquals(main.getString(R.string.distance_caption) + " 0.3 km", distance.getText().toString());

        host.idleFor(60);
        assertTrue(Host.dialogMessages().contains(main.getString(R.string.no_gps)));
    }
}

/*
 * Checks Stalker's arithmetic: the average speed, the bonus earned by moving 600 m at a slow and a
 * fast speed, how resting lowers the bonus, and how getBonus(true) spends it.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StalkerRulesTest {
    @Test
    public void speedBonusRestAndSpending() {
        Stalker stalker = new Stalker();
        stalker.adjustAverageSpeed(1);
        stalker.adjustAverageSpeed(2);
        stalker.adjustAverageSpeed(3);
        // The average of speeds 1, 2 and 3 is 2.
        assertEquals(2f, stalker.getAverageSpeed(), 1e-6);
        stalker.addDistance(600);
        stalker.forBeingMoved();
        // At an average speed of 2 over 600 m, moving gives a bonus of 17.
        assertEquals(17, stalker.getBonus(false));
        stalker.forBeingRested();
        // Resting lowers the bonus to 5 but leaves the distance at 600.
        assertEquals(5, stalker.getBonus(false));
        assertEquals(600f, stalker.getDistance(), 0);

        Stalker rider = new Stalker();
        rider.adjustAverageSpeed(6);
        rider.addDistance(600);
        rider.forBeingMoved();
        // At speed 6, the same 600 m gives a bonus of only 10.
        assertEquals(10, rider.getBonus(false));
        // getBonus(true) returns the 10 and spends it, so the next read is 0.
        assertEquals(10, rider.getBonus(true));
        assertEquals(0, rider.getBonus(false));
        rider.forBeingMoved();
        // Moving again without adding distance adds no bonus.
        assertEquals(0, rider.getBonus(false));
    }
}

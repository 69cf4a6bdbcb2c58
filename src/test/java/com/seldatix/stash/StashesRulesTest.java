/*
 * Tests the rules of the Stashes collection: which stashes expire and get purged from the list and
 * the database, which stash may be chosen as hot, and how nearby stashes affect growth, spacing
 * checks and the wandering count. The first test shares a DbHelper between two Stashes instances,
 * so it shows what purgeExpired writes back. The other two tests run in memory only.
 */
package com.seldatix.stash;

import static com.seldatix.stash.StashRulesTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StashesRulesTest {
    @Rule public final Host host = new Host();

    @Test
    public void expirationsReturnPlainStashesAndPurgeAll() {
        DbHelper db = new DbHelper(host.app);
        Stashes stashes = new Stashes();
        stashes.restoreFromDB(db);
        Stash live = new Stash(at(40, -74), "live");
        Stash gone = new Stash(at(40.01, -74), "gone");
        Stash frozen = new Stash(at(40.02, -74), "frozen");
        WanderingStash wandered = new WanderingStash(at(40.03, -74), "wandered");
        for (Stash s : new Stash[] {live, gone, frozen, wandered}) {
            s.insertToDB(db);
            stashes.add(s);
        }
        // Nothing has expired yet, and the result is null rather than an empty list.
        assertNull(stashes.checkExpirations());
        assertEquals(1, stashes.getWanderingCount());
        gone.setClock(-1);
        frozen.freeze();
        wandered.setClock(-1);
        // Only gone and wandered had their clock set to -1; frozen was just frozen.
        List<Stash> expired = stashes.checkExpirations();
        // wandered expired as well, but it is not in the returned list.
        assertEquals(List.of(gone), expired);
        stashes.purgeExpired(db);
        // The purge still drops wandered, as the wandering count of 0 below shows. Comparing with
        // List.of works because Stashes equals a plain list of the same stashes.
        assertEquals(List.of(live, frozen), stashes);
        assertEquals(0, stashes.getWanderingCount());
        Stashes restored = new Stashes();
        restored.restoreFromDB(db);
        // Only live and frozen come back from the database, so the purge also deleted both expired
        // rows.
        assertEquals(2, restored.size());
        assertEquals(0, Host.openCursors());
    }

    @Test
    public void hotElectionSkipsWanderingAndRichStashes() {
        Stashes stashes = new Stashes();
        Stash rich = new Stash(at(40, -74), "rich");
        rich.amount = 150;
        stashes.add(rich);
        stashes.add(new WanderingStash(at(40.01, -74), "w"));
        Stash small = new Stash(at(40.02, -74), "small");
        stashes.add(small);
        boolean smallWasHot = false;
        for (int i = 0; i < 200; i++) {
            long chosen = stashes.electNewHot();
            // After the adds, rich is at index 0, the wandering stash at 1 and small at 2. An
            // election may pick no stash (-1) or small. The 200 rounds cover the random choice.
            assertTrue(chosen == -1 || chosen == 2);
            assertFalse(rich.isHot());
            smallWasHot |= small.isHot();
        }
        assertTrue(smallWasHot);
    }

    @Test
    public void nearestNeighboursTooCloseAndTheWanderingCount() {
        Stashes stashes = new Stashes();
        Stash alone = new Stash(at(40, -74), "a");
        stashes.add(alone);
        WanderingStash near = new WanderingStash(at(40.0015, -74), "w");
        stashes.add(near);
        Stash lone = new Stash(at(40, -74), "lone");
        lone.setNearestDistance(50);
        alone.grow(at(40.001, -74), 1);
        lone.grow(at(40.001, -74), 1);
        // alone's growth equals that of lone, whose nearest distance is set to 50, while alone's
        // only neighbour is the wandering stash.
        assertEquals(lone.getAmount(), alone.getAmount(), 1e-12);

        stashes.add(new Stash(at(40.00018, -74), "n"));
        double before = alone.getAmount();
        alone.grow(at(40.001, -74), 1);
        // n is about 20 m from alone (0.00018° of latitude), and alone now grows less than lone
        // did.
        assertTrue(alone.getAmount() - before < lone.getAmount());
        // The point at 40.0010 is about 91 m from n and 56 m from the wandering stash. The point
        // at 40.0012 is only 33 m from the wandering stash, yet it is not too close. So the check
        // skips the wandering stash, and its limit lies between about 91 m and 113 m.
        assertTrue(stashes.isTooClose(at(40.0010, -74)));
        assertFalse(stashes.isTooClose(at(40.0012, -74)));

        assertEquals(1, stashes.getWanderingCount());
        stashes.add(new WanderingStash(at(40.02, -74), "w2"));
        assertEquals(2, stashes.getWanderingCount());
        stashes.remove(near);
        assertEquals(1, stashes.getWanderingCount());
    }
}

/*
 * Checks Items on two levels: decoding item bit words into counts and merging them into an
 * inventory, with masks for applicable items; and the database round trip of item rows and of
 * stored values such as wealth and distance, leaving no cursor open.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ItemsRulesTest {
    @Rule public final Host host = new Host();

    @Test
    public void bitsCountAcrossBothWordsAndAddToTheInventory() {
        // The first word adds 1 and the second adds 2 for the same bit position: a bit only in 0x5
        // gives 1, one only in 0x6 gives 2, one in both gives 3.
        Items decoded = Items.bitsToItems(new long[] {0x5, 0x6});
        assertEquals(3, decoded.size());
        assertEquals(1, decoded.getItem(Item.Kind.SEED.id).getQuantity());
        assertEquals(2, decoded.getItem(Item.Kind.FLAME.id).getQuantity());
        assertEquals(3, decoded.getItem(Item.Kind.LOOK.id).getQuantity());

        Items inventory = new Items();
        inventory.initialize();
        inventory.add(new Item(Item.Kind.ICE.id, 0));
        // Adding 0x4 and 0x6 gives LOOK 3 over its starting 20, kept as its last increase, and
        // FLAME 2; gained holds just those two kinds.
        Items gained = inventory.addNewItems(new long[] {0x4, 0x6});
        assertEquals(2, gained.size());
        assertEquals(23, inventory.getItem(Item.Kind.LOOK.id).getQuantity());
        assertEquals(3, inventory.getItem(Item.Kind.LOOK.id).getLastInc());
        assertEquals(2, inventory.getItem(Item.Kind.FLAME.id).getQuantity());

        // The apply mask drops seeds and kinds with zero quantity, such as the added ICE.
        ArrayList<Item> applicable = inventory.getItems(Item.Kind.MASK_APPLY);
        assertEquals(3, applicable.size());
        for (Item item : applicable) assertTrue(item.getID() != Item.Kind.SEED.id && item.getQuantity() > 0);
        assertEquals(inventory.size(), inventory.getItems(Item.Kind.MASK_ALL).size());
    }

    @Test
    public void databaseRestoreSaveAndValues() {
        DbHelper db = new DbHelper(host.app);
        // A fresh database reads a missing value as 0; restoring with the apply mask finds
        // nothing, with the full mask three items.
        assertEquals(0, Items.restoreValue(db, Items.VAL_WEALTH));
        Items.restoreValues(db, new long[] {Items.VAL_WEALTH, Items.VAL_DISTANCE});
        Items partial = new Items();
        partial.restoreFromDB(db, Item.Kind.MASK_APPLY);
        assertTrue(partial.isEmpty());
        Items all = new Items();
        all.restoreFromDB(db, Item.Kind.MASK_ALL);
        assertEquals(3, all.size());

        all.saveToDB(db);
        all.getItem(Item.Kind.SEED.id).decrease();
        // Saving again updates rows instead of adding them: still three, seeds read back as 7.
        all.saveToDB(db);
        Cursor rows = db.getReadableDatabase().rawQuery("select count(*) from Items", null);
        rows.moveToFirst();
        assertEquals(3, rows.getInt(0));
        rows.close();
        Items again = new Items();
        again.restoreFromDB(db, Item.Kind.MASK_ALL);
        assertEquals(7, again.getItem(Item.Kind.SEED.id).getQuantity());

        Items.saveValue(db, Items.VAL_WEALTH, 120);
        Items.saveValue(db, Items.VAL_DISTANCE, 3400);
        Items.saveValue(db, Items.VAL_WEALTH, 150);
        assertArrayEquals(new long[] {150, 3400}, Items.restoreValues(db, new long[] {Items.VAL_WEALTH, Items.VAL_DISTANCE}));
        assertEquals(3400, Items.restoreValue(db, Items.VAL_DISTANCE));
        assertEquals(7, again.getItem(Item.Kind.SEED.id).getQuantity());
        // Every cursor opened along the way must have been closed.
        assertEquals(0, Host.openCursors());
    }
}

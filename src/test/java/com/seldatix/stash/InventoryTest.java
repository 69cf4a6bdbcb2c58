/*
 * Checks the items screen opened from the main screen: three rows with name, count and description
 * from the starting inventory, and a row click showing a usage toast, a seed hint for seeds and
 * the shared items hint for LOOK.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    @Rule public final Host host = new Host();

    @Test
    public void itemsListedWithCountsAndUsageHints() {
        MainActivity main = host.startGame();
        main.findViewById(R.id.items).performClick();
        ItemsActivity items = (ItemsActivity) host.follow(main);
        ListView list = items.findViewById(R.id.items_list);
        // A new game starts with three kinds, seeds first with 8 and LOOK second with 20.
        assertEquals(3, list.getAdapter().getCount());
        View seeds = list.getAdapter().getView(0, null, list);
        assertEquals(items.getString(R.string.item_seed), ((TextView) seeds.findViewById(R.id.item_name)).getText().toString());
        assertEquals("8", ((TextView) seeds.findViewById(R.id.item_qty)).getText().toString());
        assertEquals(items.getString(R.string.desc_seed), ((TextView) seeds.findViewById(R.id.item_desc)).getText().toString());
        View look = list.getAdapter().getView(1, null, list);
        assertEquals("20", ((TextView) look.findViewById(R.id.item_qty)).getText().toString());

        // Seeds get their own hint, while the LOOK row gets the shared hint about applying items.
        list.performItemClick(seeds, 0, list.getAdapter().getItemId(0));
        assertEquals(items.getString(R.string.seed_usage), ShadowToast.getTextOfLatestToast());
        list.performItemClick(look, 1, list.getAdapter().getItemId(1));
        assertEquals(items.getString(R.string.items_usage), ShadowToast.getTextOfLatestToast());
    }
}

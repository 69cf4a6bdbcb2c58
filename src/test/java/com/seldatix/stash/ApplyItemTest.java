package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApplyItemTest {
    @Rule public final Host host = new Host();

    private MapActivity map;

    /** Preview, Apply, then the item chosen from the list; returns the list's item ids. */
    private ArrayList<Long> apply(String stash, Item.Kind kind) {
        PreviewStashActivity preview = (PreviewStashActivity) host.tap(map, stash);
        preview.findViewById(R.id.apply).performClick();
        host.back(preview, map);
        ApplyItemActivity chooser = (ApplyItemActivity) host.follow(map);
        ListView list = chooser.findViewById(R.id.items_list);
        ListAdapter adapter = list.getAdapter();
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItemId(i));
        int position = ids.indexOf(kind.id);
        list.performItemClick(adapter.getView(position, null, list), position, kind.id);
        host.back(chooser, map);
        return ids;
    }

    @Test
    public void itemsActOnTheStash() {
        host.savedItems(new Item(Item.Kind.SEED.id, 8), new Item(Item.Kind.LOOK.id, 20), new Item(Item.Kind.FLAME.id, 2), new Item(Item.Kind.ICE.id, 1));
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.plant("Oak", 40.0, -74.0);
        host.plant("Elm", 40.01, -74.0);
        map = host.openMap(main);

        apply("Elm", Item.Kind.LOOK);
        assertEquals(map.getString(R.string.too_far), ShadowToast.getTextOfLatestToast());
        assertEquals(20, host.quantity(Item.Kind.LOOK));

        ArrayList<Long> offered = apply("Oak", Item.Kind.LOOK);
        assertTrue(!offered.contains(Item.Kind.SEED.id) && offered.contains(Item.Kind.FLAME.id));
        ShowStashActivity shown = (ShowStashActivity) host.follow(map);
        assertEquals("Oak", ((TextView) shown.findViewById(R.id.name)).getText().toString());
        assertEquals(19, host.quantity(Item.Kind.LOOK));

        apply("Oak", Item.Kind.ICE);
        assertTrue(host.stashes().get(0).isNeverExpired());
        assertEquals(0, host.quantity(Item.Kind.ICE));

        apply("Oak", Item.Kind.FLAME);
        Stash flamed = host.stashes().get(0);
        assertTrue(flamed.isHot() && !flamed.isNeverExpired());
        assertEquals(1, host.quantity(Item.Kind.FLAME));
        apply("Oak", Item.Kind.FLAME);
        assertEquals(map.getString(R.string.stash_overheated, "Oak"), Host.dialogMessage());
        host.answer(DialogInterface.BUTTON_POSITIVE);
        String outcome = Host.dialogMessage();
        assertTrue(outcome, outcome.equals(map.getString(R.string.lucky)) || outcome.equals(map.getString(R.string.stash_destroyed, "Oak")));
    }
}

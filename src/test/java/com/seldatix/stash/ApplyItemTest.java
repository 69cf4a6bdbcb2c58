/*
 * Exercises applying inventory items to planted stashes from the map: apply walks marker tap,
 * preview, Apply and the chooser list, and warnings reads back the expiry alarms. One test covers
 * the distance refusal, LOOK opening a stash, ICE making it never expire, FLAME heating it and
 * moving both warnings to the new date, and repeated FLAME until the stash is destroyed and its
 * alarms are gone.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApplyItemTest {
    @Rule public final Host host = new Host();

    /**
     * Opened by the test before apply is called; apply and the helpers it uses need it.
     */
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
        // The adapter's item ids are the item kind ids, so the wanted kind's position is found by
        // its id.
        int position = ids.indexOf(kind.id);
        list.performItemClick(adapter.getView(position, null, list), position, kind.id);
        host.back(chooser, map);
        return ids;
    }

    /** The texts of the expiry warnings that are set. */
    private ArrayList<String> warnings() {
        ArrayList<String> texts = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent warning = shadowOf(alarm.operation).getSavedIntent();
            // Title and message are joined so callers can match the stash name and the expiry date
            // in one string.
            texts.add(warning.getStringExtra("Title") + "\n" + warning.getStringExtra("Message"));
        }
        return texts;
    }

    @Test
    public void itemsActOnTheStash() {
        host.savedItems(new Item(Item.Kind.SEED.id, 8), new Item(Item.Kind.LOOK.id, 20), new Item(Item.Kind.FLAME.id, 30), new Item(Item.Kind.ICE.id, 1));
        MainActivity main = host.startGame();
        // The player stands at Oak; Elm is 0.01 degrees of latitude north, about 1.1 km away.
        host.fix(40.0, -74.0, 1f, 5);
        host.plant("Oak", 40.0, -74.0);
        host.idleFor(60);
        host.plant("Elm", 40.01, -74.0);
        map = host.openMap(main);

        apply("Elm", Item.Kind.LOOK);
        // Elm is out of reach, so LOOK is refused and its count stays at 20.
        assertEquals(map.getString(R.string.too_far), ShadowToast.getTextOfLatestToast());
        assertEquals(20, host.quantity(Item.Kind.LOOK));

        ArrayList<Long> offered = apply("Oak", Item.Kind.LOOK);
        // Seeds are not offered for applying, while FLAME is.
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
        assertEquals(29, host.quantity(Item.Kind.FLAME));
        String newDate = Consts.df.format(flamed.timeOfExpiration());
        // Both of Oak's expiry warnings now carry the new expiration date.
        assertEquals(2, warnings().stream().filter(text -> text.startsWith("Stash Oak") && text.contains(newDate)).count());

        String outcome;
        // FLAME on a hot stash first asks to confirm overheating; the next dialog is either a
        // lucky escape, which repeats the loop, or the stash's destruction.
        do {
            apply("Oak", Item.Kind.FLAME);
            assertEquals(map.getString(R.string.stash_overheated, "Oak"), Host.dialogMessage());
            host.answer(DialogInterface.BUTTON_POSITIVE);
            outcome = Host.dialogMessage();
            host.answer(DialogInterface.BUTTON_POSITIVE);
        } while (outcome.equals(map.getString(R.string.lucky)));
        assertEquals(map.getString(R.string.stash_destroyed, "Oak"), outcome);
        // Elm's two warnings remain, and none are left for Oak.
        assertEquals(2, warnings().size());
        assertTrue(warnings().stream().noneMatch(text -> text.startsWith("Stash Oak")));
    }
}

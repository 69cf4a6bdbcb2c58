/*
 * Drives the stash preview screen from markers on the map. Elm is planted 0.01 degrees north of
 * the fix, about 1.1 km away, so boosting it gives too_far. Oak sits at the fix: it boosts with
 * one of four messages, cannot be opened straight afterwards (too_soon), and after six minutes of
 * idle time opens through a confirmation dialog into the opened screen, which removes it from the
 * list. The second test waits three minutes for a stash titled "Unknown" and dismisses it, which
 * leaves no stashes.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule public final Host host = new Host();

    @Test
    public void boostOpenAndTooFar() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        host.plant("Oak", 40.0, -74.0);
        host.plant("Elm", 40.01, -74.0);
        MapActivity map = host.openMap(main);

        PreviewStashActivity far = (PreviewStashActivity) host.tap(map, "Elm");
        far.findViewById(R.id.boost).performClick();
        assertEquals(map.getString(R.string.too_far), ShadowToast.getTextOfLatestToast());
        // The refused boost leaves the preview open, so it is finished here before going back to
        // the map.
        far.finish();
        host.back(far, map);

        PreviewStashActivity preview = (PreviewStashActivity) host.tap(map, "Oak");
        assertEquals("Oak", ((TextView) preview.findViewById(R.id.name)).getText().toString());
        preview.findViewById(R.id.boost).performClick();
        host.back(preview, map);
        // The boost message varies between a percentage and three multipliers, so it is matched
        // against a pattern.
        assertTrue(Host.dialogMessage().matches("Boosted by \\d+%|Doubled!|Tripled!|Quadrupled!"));

        preview = (PreviewStashActivity) host.tap(map, "Oak");
        preview.findViewById(R.id.open).performClick();
        // Opening right after a boost is refused with too_soon.
        assertEquals(map.getString(R.string.too_soon), ShadowToast.getTextOfLatestToast());
        preview.finish();
        host.back(preview, map);

        // Six minutes of idle time, after which opening Oak asks for confirmation instead of
        // refusing.
        host.idleFor(6 * 60);
        preview = (PreviewStashActivity) host.tap(map, "Oak");
        preview.findViewById(R.id.open).performClick();
        host.back(preview, map);
        assertEquals(map.getString(R.string.open_conf, "Oak"), Host.dialogMessage());
        // A positive answer opens the stash, and the map starts OpenedStashActivity.
        host.answer(DialogInterface.BUTTON_POSITIVE);
        OpenedStashActivity opened = (OpenedStashActivity) host.follow(map);
        assertEquals("Oak", ((TextView) opened.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) opened.findViewById(R.id.desc)).getText().toString().startsWith("Amount: "));
        ArrayList<Stash> left = host.stashes();
        // Oak is gone from the stored list, and Elm is now first.
        for (Stash stash : left) assertTrue(!"Oak".equals(stash.getName()));
        assertEquals("Elm", left.get(0).getName());
    }

    @Test
    public void dismissAWanderingStash() {
        MainActivity main = host.startGame();
        host.fix(40.0, -74.0, 1f, 5);
        MapActivity map = host.openMap(main);
        // Three minutes of idle time, after which the map shows a marker titled "Unknown".
        host.idleFor(180);
        PreviewStashActivity preview = (PreviewStashActivity) host.tap(map, "Unknown");
        // For this stash the apply button is labelled with the dismiss text.
        Button dismiss = preview.findViewById(R.id.apply);
        assertEquals(map.getString(R.string.dismiss), dismiss.getText().toString());
        dismiss.performClick();
        host.back(preview, map);
        ArrayList<Stash> left = host.stashes();
        // Dismissing removes the only stash.
        assertTrue(left.isEmpty());
    }
}

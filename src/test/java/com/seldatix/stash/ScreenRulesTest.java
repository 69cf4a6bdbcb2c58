/*
 * Checks rules kept by three screens. showAlert does not stack an identical alert while one is
 * showing, but shows it again once that alert has been answered. ApplyItemActivity finishes with a
 * result only when it was started with the Apply_item action and a nonzero item id is clicked.
 * CreateStashActivity refuses to plant without seeds, giving the need_seeds toast, and plants
 * nothing when there is no Location extra.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    @Rule public final Host host = new Host();

    @Test
    public void theSameAlertIsNotStacked() {
        MainActivity main = host.agreedMain();
        Intent alert = new Intent("Alert").putExtra("Title", "T").putExtra("Message", "Same");
        MainActivity.showAlert(alert, main);
        // The same intent is shown twice, yet only one dialog with "Same" is counted.
        MainActivity.showAlert(alert, main);
        assertEquals(1, Collections.frequency(Host.dialogMessages(), "Same"));
        // Answering closes the dialog, so the identical alert may be shown again.
        host.answer(DialogInterface.BUTTON_POSITIVE);
        MainActivity.showAlert(alert, main);
        assertEquals(2, Collections.frequency(Host.dialogMessages(), "Same"));
    }

    @Test
    public void itemChoiceNeedsAnIdAndTheApplyAction() {
        ApplyItemActivity plain = host.launch(ApplyItemActivity.class, new Intent());
        // Started with no action, a click with a valid item id does not finish the screen.
        plain.onItemClick(null, null, 0, Item.Kind.LOOK.id);
        assertFalse(plain.isFinishing());
        ApplyItemActivity applying = host.launch(ApplyItemActivity.class, new Intent("Apply_item").putExtra("Stash_ID", 3L));
        // Item id 0 is ignored even under Apply_item.
        applying.onItemClick(null, null, 0, 0);
        assertFalse(applying.isFinishing());
        applying.onItemClick(null, null, 0, Item.Kind.LOOK.id);
        assertTrue(applying.isFinishing());
        // The result code is R.id.broadcast_the_result, and the chosen id travels in the Item_ID
        // extra.
        assertEquals(R.id.broadcast_the_result, shadowOf(applying).getResultCode());
        assertEquals(Item.Kind.LOOK.id, shadowOf(applying).getResultIntent().getLongExtra("Item_ID", 0));
    }

    @Test
    public void plantingChecksNameThenSeedsThenLocation() {
        Intent withLocation = new Intent().putExtra("Location", StashRulesTest.at(40, -74));
        // Launched before startGame, so the player has no seeds yet.
        CreateStashActivity noSeeds = host.launch(CreateStashActivity.class, withLocation);
        ((EditText) noSeeds.findViewById(R.id.csa_stash_name)).setText("Oak");
        noSeeds.onCreateStash(null);
        assertEquals(noSeeds.getString(R.string.need_seeds), ShadowToast.getTextOfLatestToast());
        assertFalse(noSeeds.isFinishing());

        host.startGame();
        // The game has started, so seeds are there, but the intent carries no Location extra.
        CreateStashActivity noLocation = host.launch(CreateStashActivity.class, new Intent());
        ((EditText) noLocation.findViewById(R.id.csa_stash_name)).setText("Oak");
        noLocation.onCreateStash(null);
        host.settle();
        assertFalse(noLocation.isFinishing());
        // Nothing is planted and the screen stays open.
        assertTrue(host.stashes().isEmpty());
    }
}

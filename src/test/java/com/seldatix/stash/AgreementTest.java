/*
 * Checks the agreement gate in front of the main screen: a first launch of MainActivity finishes
 * at once and hands over to DisclaimerActivity, which refuses Back with a toast, remembers OK and
 * forwards to the main screen, and closes on Cancel without starting anything.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    @Rule public final Host host = new Host();

    @Test
    public void disclaimerFirstThenOkIsRemembered() {
        MainActivity first = host.launch(MainActivity.class, null);
        // With no agreement stored yet, the main screen finishes instead of showing.
        assertTrue(first.isFinishing());
        DisclaimerActivity disclaimer = (DisclaimerActivity) host.follow(first);
        String text = ((TextView) disclaimer.findViewById(R.id.disclaimer_text)).getText().toString();
        // Only the rationale's first 30 characters must appear, so the disclaimer can add its own
        // text around it.
        assertTrue(text.contains(disclaimer.getString(R.string.location_service_rationale).substring(0, 30)));
        disclaimer.onBackPressed();
        assertEquals(disclaimer.getString(R.string.need_agree), ShadowToast.getTextOfLatestToast());
        assertFalse(disclaimer.isFinishing());

        disclaimer.findViewById(R.id.ok).performClick();
        assertTrue(disclaimer.isFinishing());
        MainActivity main = (MainActivity) host.follow(disclaimer);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.wealth));

        // A second launch with no agreement extra neither finishes nor starts another activity,
        // which shows the OK was persisted.
        MainActivity again = host.launch(MainActivity.class, null);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cancelCloses() {
        DisclaimerActivity disclaimer = host.launch(DisclaimerActivity.class, null);
        disclaimer.findViewById(R.id.cancel).performClick();
        assertTrue(disclaimer.isFinishing());
        assertNull(shadowOf(disclaimer).getNextStartedActivity());
    }
}

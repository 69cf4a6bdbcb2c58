package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    @Test
    public void disclaimerFirstThenOkIsRemembered() {
        MainActivity first = Host.launch(MainActivity.class, null);
        Intent toDisclaimer = shadowOf(first).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), toDisclaimer.getComponent().getClassName());
        assertTrue(first.isFinishing());

        DisclaimerActivity disclaimer = Host.launch(DisclaimerActivity.class, toDisclaimer);
        String text = ((TextView) disclaimer.findViewById(R.id.disclaimer_text)).getText().toString();
        assertTrue(text.contains(disclaimer.getString(R.string.location_service_rationale).substring(0, 30)));
        disclaimer.onBackPressed();
        assertEquals(disclaimer.getString(R.string.need_agree), ShadowToast.getTextOfLatestToast());
        assertFalse(disclaimer.isFinishing());

        disclaimer.findViewById(R.id.ok).performClick();
        assertTrue(disclaimer.isFinishing());
        MainActivity main = Host.launch(MainActivity.class, shadowOf(disclaimer).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.wealth));

        MainActivity again = Host.launch(MainActivity.class, null);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cancelCloses() {
        DisclaimerActivity disclaimer = Host.launch(DisclaimerActivity.class, null);
        disclaimer.findViewById(R.id.cancel).performClick();
        assertTrue(disclaimer.isFinishing());
        assertNull(shadowOf(disclaimer).getNextStartedActivity());
    }
}

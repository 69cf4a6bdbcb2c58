/*
 * Opens the settings screen from the main screen and changes two preferences. Setting "theme" to
 * "false" recreates the settings activity with a theme that is not light. Setting "units" to "mi"
 * makes the main screen finish on resume and start again, and the new screen shows the distance as
 * "0.0 mi".
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final Host host = new Host();

    /**
     * Resolves the isLightTheme attribute of the activity's theme; nonzero data means a light
     * theme.
     */
    private static boolean light(SettingsActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    /**
     * The preferences live in the fragment held by the R.id.settings container and are looked up
     * by key.
     */
    private static ListPreference preference(SettingsActivity settings, String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    @Test
    public void nightThemeAndMiles() {
        MainActivity main = host.startGame();
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = (SettingsActivity) host.follow(main);
        assertTrue(light(settings));

        // The controller is kept because after recreation get() returns the new instance, not the
        // one held in settings.
        var controller = host.controller(settings);
        preference(settings, "theme").setValue("false");
        host.settle();
        SettingsActivity recreated = (SettingsActivity) controller.get();
        // A different instance shows that the theme change recreated the activity.
        assertTrue(recreated != settings);
        assertFalse(light(recreated));
        preference(recreated, "units").setValue("mi");

        host.controller(main).resume();
        // On resume, the main screen finishes and starts a new main activity, which follow picks
        // up.
        assertTrue(main.isFinishing());
        MainActivity renewed = (MainActivity) host.follow(main);
        TextView distance = renewed.findViewById(R.id.distance);
        assertEquals(renewed.getString(R.string.distance_caption) + " 0.0 mi", distance.getText().toString());
    }
}

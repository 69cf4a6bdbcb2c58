/*
 * Shows the app's preference screen and decides between day and dark themes. The choice is kept as
 * the string "true" or "false" under "theme" in the default preferences. When that key is absent,
 * it falls back to a boolean "theme" in the IDs.SHARED_PREFS file, then to the system night mode.
 * onCreate seeds the string before picking a style, and the embedded fragment recreates the
 * activity whenever "theme" changes so the new style is applied.
 */
package com.seldatix.stash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Seeding the key once means later isDay calls read the stored string instead of deriving
        // the default again; commit writes synchronously, so the value is in place before isDay
        // runs below.
        if(!prefs.contains("theme")) {
            SharedPreferences.Editor editor = prefs.edit();
            boolean day_theme = getDefaultTheme(this);
            editor.putString("theme", day_theme ? "true" : "false");
            editor.commit();
        }
        // Window features must be requested before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setTheme(isDay(this) ? R.style.AppTheme : R.style.AppThemeDark);
        setContentView(R.layout.settings_activity);
        // A non-null bundle means the fragment manager already restored the fragment, so adding
        // another would stack a duplicate.
        if (bundle == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    static public boolean isDay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // parseBoolean yields false for anything other than a case-insensitive "true".
        if( !prefs.contains("theme")) {
            return getDefaultTheme(context);
        }
        boolean day_theme = Boolean.parseBoolean(prefs.getString("theme", "true"));
        Log.d(TAG, "day theme? " + day_theme);
        return day_theme;
    }

    /**
     * Reads a boolean from a separate preferences file, not the string key kept in the default
     * preferences.
     */
    static public boolean getDefaultTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(IDs.SHARED_PREFS, MODE_PRIVATE);
        boolean theme;
        if( prefs.contains("theme") ) {
            theme = prefs.getBoolean("theme", true);
        } else {
            theme = getSystemTheme(context);
        }
        return theme;
    }

    static public boolean getSystemTheme(Context context) {
        // On API 28 and below, day is returned without consulting the configuration, unless the
        // build host name contains "lineageos".
        if( Build.VERSION.SDK_INT <= 28 && ( Build.HOST == null || !Build.HOST.contains("lineageos"))) {
            return true;
        }
        // Masking isolates the night bits; only an explicit UI_MODE_NIGHT_NO counts as day, so an
        // undefined night mode yields dark.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_NO;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            setPreferencesFromResource(R.xml.root_preferences, s);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while resumed and removed in onPause, so a paused
            // fragment never triggers recreate.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("theme".equals(key)) {
                requireActivity().recreate();
            }
        }
    }
}

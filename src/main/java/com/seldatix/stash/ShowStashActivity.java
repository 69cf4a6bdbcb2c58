/*
 * Shows one stash, passed in the launching intent, on a dialog-styled screen. It displays an icon
 * that differs for hot stashes, the stash's name and amount, and a list of its new items, or a
 * placeholder when there are none.
 */
package com.seldatix.stash;

import android.content.Intent;
import android.os.Bundle;
import android.transition.Explode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ShowStashActivity extends AppCompatActivity {
    private static final String TAG = "ShowStashActivity";

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate so the dialog style applies to the window being
        // created.
        setTheme(SettingsActivity.isDay(this) ? R.style.AsDialog : R.style.AsDialogDark);
        super.onCreate(icicle);
        Window win = getWindow();
        win.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        win.setExitTransition(new Explode());
        setContentView(R.layout.activity_opened_stash);
        Intent intent = getIntent();
        Stash os = intent.getParcelableExtra(IDs.STASH);
        // Without a stash, the layout stays as inflated and no fields are filled.
        if( os == null ) {
            Log.e(TAG, "No stash object");
            return;
        }
        String label = os.getName();

        Items items = Items.bitsToItems( os.getNewItems() );
        boolean hot = os.isHot();
        int icon = hot ? R.drawable.hot_stash_marker : R.drawable.stash_icon;
        ( (ImageView)findViewById(R.id.stash_icon) ).setImageResource(icon);
        ( (TextView)findViewById(R.id.name) ).setText(label);
        ( (TextView)findViewById(R.id.desc) ).setText(getString(R.string.amount, os.getAmount()));
        ((TextView)findViewById(R.id.new_items)).setText(getString(R.string.items));
        // Non-empty items show the list and hide the placeholder; null or empty items show the
        // placeholder and leave the list as the layout declares it.
        if (items != null && items.size() != 0) {
            ListView lv = findViewById(R.id.items_list);
            if( lv == null ) {
                Log.e(TAG, "ListView not found!");
                return;
            }
            lv.setVisibility(View.VISIBLE);
            findViewById(R.id.no_items).setVisibility(View.INVISIBLE);
            lv.setAdapter(new ItemsListAdapter(items, this, false));
        } else {
            findViewById(R.id.no_items).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute requires; it
     * closes the activity.
     */
    public void onOK(View v) {
        finish();
    }
}

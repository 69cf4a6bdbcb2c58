/*
 * Shows a just-opened stash from its launching intent: the name, an HTML line with the stash
 * amount and the player's wealth, and the items found, listed or replaced by a no-items label; OK
 * closes the screen without a result.
 */
package com.seldatix.stash;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class OpenedStashActivity extends AppCompatActivity {

    private final static String  TAG = "OpenedStashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so inflated views take the day or dark
        // style.
        setTheme(SettingsActivity.isDay(this) ? R.style.AppTheme : R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView(R.layout.activity_opened_stash);
        Intent intent = getIntent();
        
        Stash stash = intent.getParcelableExtra(IDs.STASH);
        Bundle bStalker = intent.getBundleExtra(IDs.STALKER);
        
        Stalker stalker = null; 
        if(bStalker != null) {
            // The Stalker was wrapped in a Bundle, so its class must be loadable before
            // getParcelable can rebuild it.
            bStalker.setClassLoader(Stalker.class.getClassLoader());
            stalker = bStalker.getParcelable(IDs.STALKER); 
        }
        ArrayList<Item> aItems = intent.getParcelableArrayListExtra(IDs.ITEMS);
        
        // With no Stalker the wealth shows as 0.
        final String stash_desc = getString(R.string.amount_and_wealth, stash.getAmount(), (stalker != null ? stalker.getWealth() : 0L));
        
        ((TextView)findViewById(R.id.name)).setText(stash.getName());
        ((TextView)findViewById(R.id.desc)).setText(Html.fromHtml(stash_desc));
        
        // A null list and an empty list both show the no-items label.
        if(aItems == null || aItems.size() == 0) {
            findViewById(R.id.no_items).setVisibility(View.VISIBLE);
        } else {
            ListView lv = findViewById(R.id.items_list);
            
            if(lv == null) {
                Log.e(TAG, "ListView not found!");
                return;
            }
            lv.setVisibility(View.VISIBLE);
            findViewById(R.id.no_items).setVisibility(View.INVISIBLE);

            lv.setAdapter(new ItemsListAdapter(aItems, this, false));
        }
    }

    public void onOK(View view) {
        finish();
    }

}

/*
 * Creates a named stash at a location passed in by the launching intent. On resume it registers
 * for item-quantity replies and asks for the seed count; the reply sets the seeds field and its
 * label. The create button checks name, seeds and location in that order. It then broadcasts the
 * new Stash and closes without changing the seed count itself.
 */
package com.seldatix.stash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CreateStashActivity extends AppCompatActivity {

    public final static String TRANSITION_TARGET = "CreateStash";
    private static final String TAG = "CreateStashActivity";
    private EditText name_editor;
    /**
     * Seeds on hand as last reported; this stays 0 until the first reply arrives, so a create
     * press before then is refused.
     */
    private long seeds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme( SettingsActivity.isDay(this) ? R.style.AppTheme : R.style.AppThemeDark );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stash_create);
        // Tags the root view with TRANSITION_TARGET so a shared-element transition can target it.
        findViewById(R.id.create_activity).setTransitionName(TRANSITION_TARGET);
        name_editor = findViewById(R.id.csa_stash_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming\n");
        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(this);
        LBM.registerReceiver(messageReceiver,
                  new IntentFilter(IDs.ITEM_QTY)
        );
        Intent gsi = new Intent(IDs.GET_QTY);
        gsi.putExtra(IDs.ITEM_ID, Item.Kind.SEED.id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(gsi);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing\n");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( IDs.ITEM_QTY.equals(action) ) {
                long id = intent.getLongExtra(IDs.ITEM_ID, 0);
                // ITEM_QTY replies may be for any item, so only the seed count is taken; a reply
                // without an ID reads as 0.
                if( id == Item.Kind.SEED.id ) {
                    long qty = intent.getLongExtra(IDs.QTY, 0);
                    setSeedsQty( qty );
                }
            }
        }
    };

    public void onCreateStash(View btn) {
        String stash_name = name_editor.getText().toString();
        if( stash_name != null && !stash_name.isEmpty() ) {
            if( seeds == 0 ) {
                Toast.makeText(this, R.string.need_seeds, Toast.LENGTH_LONG ).show();
                return;
            }
            // A launch without a LOCATION extra yields null here, and the press only logs an
            // error.
            Location loc = getIntent().getParcelableExtra( IDs.LOCATION );
            if( loc == null ) {
                Log.e(TAG, "Location is unknown!");
                return;
            }
            Log.d(TAG, "Creating a new stash " + stash_name + " at " + loc.toString());
            Stash s = new Stash(loc, stash_name);
            Intent gsi = new Intent(IDs.NEW_STASH);
            gsi.putExtra(IDs.STASH, s);
            LocalBroadcastManager.getInstance(this).sendBroadcast(gsi);
            finish();
        } else {
            Toast.makeText(this, R.string.stash_need_name, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * This also refreshes the label, so it must run after setContentView; replies can only arrive
     * from onResume on, which follows onCreate.
     */
    public final void setSeedsQty(long s) {
        seeds = s;
        TextView tv_seeds = findViewById(R.id.seed_available);
        tv_seeds.setText( String.valueOf(seeds) );
    }
}

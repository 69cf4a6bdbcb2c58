/*
 * Lets the user pick one item to apply, shown as a dialog-themed list. On every resume it
 * registers for the items-list reply and then broadcasts a request carrying the apply mask. The
 * reply's parcelable items fill a ListView through ItemsListAdapter. Clicking a row sends back the
 * activity's own starting intent, with the chosen item ID added, as the result and closes the
 * activity. The receiver is unregistered on pause, so replies that arrive while paused are
 * dropped.
 */
package com.seldatix.stash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class ApplyItemActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "ApplyItemActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with it.
        setTheme( SettingsActivity.isDay(this) ? R.style.AsDialog : R.style.AsDialogDark );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming\n");
        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(this);
        // Registering before sending the request ensures the reply broadcast has a receiver to
        // reach.
        LBM.registerReceiver(messageReceiver,
                new IntentFilter(IDs.ITEMS_LIST)
        );
        Intent ril = new Intent(IDs.GET_ITEMS);
        ril.putExtra(IDs.ITEM_MASK, Item.Kind.MASK_APPLY );
        LBM.sendBroadcast( ril );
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
            if( IDs.ITEMS_LIST.equals(action) ) {
                final ArrayList<Item>   items = intent.getParcelableArrayListExtra(IDs.ITEMS);
                if( items != null )
                    displayItems(items);
                else
                    Log.e(TAG, "No items in '" + action + "' message!");
            }
        }
    };
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Only positive IDs are accepted; a zero or negative adapter ID is logged and the click
        // does nothing.
        if(id > 0) {
            Intent i0 = getIntent();
            if(i0 == null) {
                Log.e( TAG, "No starting intent!" );
                return;
            }
            String i0a = i0.getAction();
            // A result is sent only when the activity was started for the apply action, so the
            // caller gets back its own action and extras plus the item ID.
            if( IDs.APPLY_ITEM.equals(i0a) ) {
                i0.putExtra(IDs.ITEM_ID, id);
                // The result code is the resource ID R.id.broadcast_the_result rather than
                // RESULT_OK, so the caller must compare against that value.
                setResult(R.id.broadcast_the_result, i0);
                finish();
            } else {
                Log.e( TAG, "Wrong intent action " + i0.getAction() );
            }
        } else
        Log.e( TAG, "Invalid item ID " + id );
    }
    private void displayItems( ArrayList<Item> items ) {
        ListView items_list = findViewById(R.id.items_list);
        if(items_list == null) {
            Log.e(TAG, "ListView not found!");
            return;
        }
        items_list.setAdapter(new ItemsListAdapter(items,this));
        items_list.setOnItemClickListener(this);

    }
}

/*
 * Screen that lists the whole inventory. While resumed it listens for ITEMS_LIST broadcasts and
 * asks for the items by sending GET_ITEMS with the full mask; each reply's parcelled list becomes
 * a new ListView adapter, and tapping a row shows usage help.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seldatix.stash.Item.Kind;

import java.util.ArrayList;

public class ItemsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = "ItemsActivity";
    /**
     * Other actions are ignored; a reply without the item list is logged and leaves the shown list
     * as it was.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String a = intent.getAction();
            if( IDs.ITEMS_LIST.equals( a ) ) {
                ArrayList<Item> ial = intent.getParcelableArrayListExtra( IDs.ITEMS );
                if( ial != null )
                    displayItems( ial );
                else
                    Log.e( TAG, "No items in '" + a + "' message!" );
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme( SettingsActivity.isDay( this ) ? R.style.AppTheme : R.style.AppThemeDark );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_items );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d( TAG, "Resuming\n" );
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( this );
        // Registered before the request goes out so that the reply finds the receiver in place.
        lbm.registerReceiver( messageReceiver, new IntentFilter( IDs.ITEMS_LIST ) );
        Intent i = new Intent( IDs.GET_ITEMS );
        i.putExtra( IDs.ITEM_MASK, Kind.MASK_ALL );
        lbm.sendBroadcast( i );
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d( TAG, "Pausing\n" );
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( this );
        // Pairs with the registration in onResume, so replies are handled only while the screen is
        // in the foreground.
        lbm.unregisterReceiver( messageReceiver );
    }

    private void displayItems( ArrayList<Item> ial ) {
        ListView lv = findViewById( R.id.items_list );
        if( lv == null ) {
            Log.e( TAG, "ListView not found!" );
            return;
        }
        lv.setAdapter( new ItemsListAdapter( ial, this ) );
        lv.setOnItemClickListener( this );
    }
    
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // id comes from ItemsListAdapter.getItemId and is the Item's kind bit, so a SEED row gets
        // its own hint and every other row the general one.
        Toast.makeText( this, id == Kind.SEED.id ? R.string.seed_usage : R.string.items_usage, Toast.LENGTH_LONG ).show();
    }
}

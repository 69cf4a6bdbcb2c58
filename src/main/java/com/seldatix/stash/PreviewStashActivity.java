/*
 * Shows a dialog-styled preview of one stash and turns a button press into a result for the
 * caller. onResume reads the stash and the current location from the launching intent and sets up
 * the icon, the text and the buttons. onClick maps the pressed button to a request action, checks
 * distance and cooldown for boost and open, then returns the action with the stash id and status
 * through setResult and closes. Help opens a help screen and leaves the preview open.
 */
package com.seldatix.stash;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PreviewStashActivity extends AppCompatActivity implements View.OnClickListener {

    private static final boolean DBG = false;
    private static final String  TAG = "PreviewStashActivity";
    
    /**
     * Current location from the intent, used only for the distance check; null counts as too far.
     */
    private Location    cur_loc;
    private Stash       stash;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SettingsActivity.isDay(this) ? R.style.AsDialog : R.style.AsDialogDark);
        if(DBG)Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView(R.layout.activity_stash_preview);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        stash = intent.getParcelableExtra(IDs.STASH);
        if(DBG)Log.v(TAG, "onResume(): " + (stash == null ? "no stash" : stash.toString()));
        if(stash == null) {
            stash = new Stash(new Location("TEST"), "TEST");    // for test
        }
        cur_loc = intent.getParcelableExtra(IDs.LOCATION);
        // 0 means no override, so a plain stash keeps the layout's default icon; the wandering
        // check comes before the hot one.
        int stash_icon_id = 0;
        if(stash.getType() == WanderingStash.TYPE)    // wandering stash
            stash_icon_id = R.drawable.wan_stash_icon;
        else
            if(stash.isHot())
                stash_icon_id = R.drawable.hot_stash_icon;
        
        if(stash_icon_id > 0)
            ((ImageView)findViewById(R.id.stash_icon)).setImageResource(stash_icon_id);
        
        ((TextView)findViewById(R.id.name)).setText(stash.getName());
        ((TextView)findViewById(R.id.desc)).setText(Html.fromHtml(stash.getDescription(true)));

        boolean is_wandering = stash.getType() == WanderingStash.TYPE;
        
        if(is_wandering) {
            Button bApply = findViewById(R.id.apply);
            bApply.setText(R.string.dismiss);
            // Read before the drawable is added so the button keeps its height; before the first
            // layout this is 0 and the height is left alone.
            int pref_height = bApply.getHeight();
            bApply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stash_notif, 0, 0, 0);
            if(pref_height > 0)
                bApply.setHeight(pref_height);
            
            findViewById(R.id.boost).setVisibility(View.INVISIBLE); // remove the boost button for the wandering stashes - doesn't make any sense
        }
        else
            findViewById(R.id.boost).setOnClickListener(this);
            
        findViewById(R.id.apply).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.open).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String act = "";
        boolean need_check = false;
        // The result code is broadcast_the_result for every action except apply on a non-wandering
        // stash, which returns R.id.apply instead.
        int code = R.id.broadcast_the_result;
        
        switch(v.getId()) {
            case R.id.boost:
                need_check = true;
                act = IDs.BOOST_STASH;
                break;
            case R.id.open:
                need_check = true;
                act = IDs.OPEN_STASH; break;
            case R.id.apply:
                // On a wandering stash the apply button was relabeled Dismiss in onResume, so it
                // sends DISMISS.
                act = (stash.getType() == WanderingStash.TYPE) ?  IDs.DISMISS : IDs.APPLY_ITEM;
                code = (stash.getType() == WanderingStash.TYPE) ? R.id.broadcast_the_result : R.id.apply;
                break;
            case R.id.help: 
                MainActivity.showHelp(this, stash.getType() == WanderingStash.TYPE ? R.string.wandering_stash_help : R.string.preview_stash_help);
                return;
            default:
                Log.e(TAG, "Unknown view "+v.getId());
                return;
        }
            
        // Only boost and open require the player near the stash; a failed check shows a toast and
        // keeps the preview open with no result set.
        if(need_check) {
            Location stash_loc = stash.getLocation();
            if(stash_loc == null) {
                Log.e(TAG, "Location is null!");
                return;
            }
            if( cur_loc == null || stash_loc.distanceTo(cur_loc) > 
                Consts.MAX_DISTANCE_TO_STASH * (stash.getType() == WanderingStash.TYPE ? 2 : 1) // allowed distance to the wandering stash is twice bigger
            ) {
                Toast.makeText(this, R.string.too_far, Toast.LENGTH_LONG).show();
                return;
            }
            // 5 minutes since the stash was last touched.
            if(System.currentTimeMillis() - stash.getLastTouched() < Consts.MIN_STASH_TOUCH_TIME) {
                Toast.makeText(this, R.string.too_soon, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent data = new Intent(act);
        // Only OPEN_STASH carries the whole stash. Every action carries STASH_ID and STASH_STATUS,
        // the keys Messenger's request handlers read.
        if(IDs.OPEN_STASH.equals(act))
            data.putExtra(IDs.STASH, stash);
        data.putExtra(IDs.STASH_ID, stash.getID());
        data.putExtra(IDs.STASH_STATUS, stash.getStatus());
        if(DBG)Log.v(TAG, "setting result as "+act);
        setResult(code, data);
        finish();
    }
}

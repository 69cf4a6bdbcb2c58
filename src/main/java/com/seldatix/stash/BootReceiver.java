package com.seldatix.stash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private Stashes stashes;

    /**
     * Reloads every stash from the database and schedules an expiration warning alarm for each
     * one. Stashes that never expire and wandering stashes are skipped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "on reboot");
        stashes = new Stashes();
        DbHelper db = new DbHelper( context );
        stashes.restoreFromDB( db );
        Scheduler s = new Scheduler(context);
        for( Stash st : stashes ) {
            if( !st.isNeverExpired() && st.getType() != WanderingStash.TYPE ) {
                s.createExpirationWarningAlarm(st);
            }
        }
    }
}

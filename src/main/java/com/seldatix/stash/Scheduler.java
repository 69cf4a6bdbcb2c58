/*
 * Runs the service's timed work as Runnables posted on this Handler, so they run on the looper of
 * the thread that built it. The owner constructor starts four self-rescheduling tasks: a GPS
 * silence check with a growing timeout, stash growth every 10 s, a hot stash at random times, and
 * a save every 10 min. delayWandering adds a one-shot wandering stash. Expiry warnings go through
 * AlarmManager as ALARM broadcasts aimed at Messenger. Alarms need only a Context, so the
 * Context-only constructor serves alarms but must not start the tasks, because they call owner.
 */
package com.seldatix.stash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class Scheduler extends Handler {

    private static final boolean DBG = false;
    private static final String  TAG = "Scheduler";

    /**
     * Times are in milliseconds. The GPS timeout starts at 30 s and grows in 30 s steps to 3 min;
     * saves run every 10 min, and hot stashes follow random delays below 30 min.
     */
    private static final int GPS_TIMEOUT_MIN = 30000;
    private static final int GPS_TIMEOUT_MAX = 180000;
    private static final int SAVE_INTERVAL   = 600000;
    private static final int HOT_INTERVAL    = 1800000;
    
    /**
     * Growth tick of 10 s; growStashes receives elapsed time measured in these intervals.
     */
    public  static final int GROW_INTERVAL   = 10000;
    
    private Context             ctx;
    private LocWatcher          owner;
    private AlarmManager alarmManager;
    
    TimeToCheckGPS          toCheckGPS    = new TimeToCheckGPS();
    TimeToCreateWanderingStash toCreateWndStash;

    /**
     * Each task posts itself through schedule, and its run calls schedule again to repeat, except
     * the one-shot wandering task.
     */
    interface Schedulable extends Runnable {
        public void schedule();
    }
    
    public Scheduler(Context _ctx) { ctx = _ctx; }  // for alarms  
    
    public Scheduler(LocWatcher _owner) {
        owner = _owner;
        ctx = owner;
        start();
    }
    
    public void touchLocTime() {
        toCheckGPS.touchLocTime();
    }
    
    /**
     * Synchronized with the wandering task's run so that only one wandering stash is ever pending;
     * a call made while one is waiting is ignored, and its delay is not merged.
     */
    public synchronized void delayWandering(long delay) {
        if(toCreateWndStash != null) {
            if(DBG)Log.e(TAG, "delayWandering() is called during the delay period");
            return;
        }
        toCreateWndStash = new TimeToCreateWanderingStash(delay);
        toCreateWndStash.schedule();
    }
    
    public void start() {
        toCheckGPS.schedule();      
        toGrow.schedule();
        toSetHotStash.schedule();
        toSave.schedule();
    }
    
    public void stop() {
        removeCallbacks(toCheckGPS);
        removeCallbacks(toGrow);
        removeCallbacks(toSave);
        removeCallbacks(toSetHotStash);
        removeCallbacks(toCreateWndStash);
    }
    
    /**
     * Builds an explicit ALARM intent for Messenger and splits msg at the first newline: Stash,
     * newline, Expires soon gives TITLE Stash and MESSAGE Expires soon. Without a newline the
     * title is empty, and a null msg adds no extras.
     */
    private final Intent createCastIntent(int code, String msg) {
        Intent intent = new Intent(IDs.ALARM, null, ctx, Messenger.class);
        if(msg != null) {
            int divider = msg.indexOf('\n');
            if(divider >= 0) {
                intent.putExtra(IDs.TITLE,  msg.substring(0, divider));
                intent.putExtra(IDs.MESSAGE,msg.substring(divider+1));
            }
            else {
                intent.putExtra(IDs.TITLE, "");
                intent.putExtra(IDs.MESSAGE, msg);
            }
        }
        return intent;
    }
    
    public final void createAlarm(long time, int code, String msg) {
        // The code identifies the alarm. Setting it again with the same code replaces the earlier
        // alarm.
        PendingIntent alarm_intent = PendingIntent.getBroadcast(ctx, code, createCastIntent(code, msg), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(alarmManager == null) {
            alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        }
        if(DBG)Log.v(TAG, "create alarm id="+code + " type="+AlarmManager.RTC_WAKEUP + " time="+time);
        // Wall-clock time that wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time,  alarm_intent);
    }
    
    public final void cancelAlarm(int code) {
        // PendingIntent matching ignores extras, so this message-less intent finds the one
        // createAlarm built for the same code; FLAG_NO_CREATE returns null instead of creating one
        // when none exists.
        PendingIntent alarm_intent = PendingIntent.getBroadcast(ctx, code, createCastIntent(code, null), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(alarm_intent == null) {
            if(DBG)Log.v(TAG, "no alarms found for the id " + code);
            return;
        }
        if(alarmManager == null) {
            alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        }
        if(DBG)Log.v(TAG, "cancel all alarms id="+code);
        alarmManager.cancel(alarm_intent);
    }
    
    public final void cancelAlarm(Stash st) {
        // Cancels both warning codes, matching the ids createExpirationWarningAlarm uses.
        cancelAlarm((int) st.getUniqueID(1));
        cancelAlarm((int) st.getUniqueID(2));
    }
    
    public final void createExpirationWarningAlarm(Stash st) {
        // Stashes that never expire get no warnings.
        if(st.isNeverExpired())
            return;
        long time_of_end  = st.timeOfExpiration();
        if(DBG)Log.v(TAG, "time_of_end "+Consts.df.format(new java.util.Date(time_of_end)));
        String n_text1 = ctx.getString(R.string.expiration_warn,   st.getName(), ctx.getString(R.string.tomorrow),Consts.df.format(time_of_end));
        String n_text2 = ctx.getString(R.string.expiration_warn,   st.getName(), ctx.getString(R.string.in2hours),Consts.df.format(time_of_end));
        // The day-before warning is set only while that time is ahead. A time already in the past
        // makes AlarmManager fire the two-hour alarm right away.
        if(time_of_end - Consts.EXPIRATION_WARNING1 > System.currentTimeMillis())
            createAlarm(time_of_end - Consts.EXPIRATION_WARNING1, (int) st.getUniqueID(1),  n_text1);   // a day before
        createAlarm(time_of_end - Consts.EXPIRATION_WARNING2,  (int) st.getUniqueID(2), n_text2);    // two hours before
    }

    class TimeToCreateWanderingStash implements Schedulable {
        public long delay;
        TimeToCreateWanderingStash(long _delay) { delay = _delay; }
        
        @Override
        public void schedule() {
            postDelayed(this, delay);
        }
        @Override
        public void run() {
            if(DBG)Log.d(TAG, "time to create a wandering stash");
            owner.addWanderingStash();
            // Clearing the field under the lock lets the next delayWandering call schedule again;
            // removeCallbacks drops any duplicate post still queued.
            synchronized (Scheduler.this) {
                removeCallbacks(this);
                toCreateWndStash = null;
            }
        }
    } 

    class TimeToCheckGPS implements Schedulable {
        /**
         * Time of the last location fix, or of the last missing-updates report.
         */
        private long last_time_loc = System.currentTimeMillis();
        private int  gps_timeout = GPS_TIMEOUT_MIN;
        @Override
        public void schedule() {
            postDelayed(this, gps_timeout);
        }
        public void touchLocTime() {
            last_time_loc = System.currentTimeMillis();
            gps_timeout   = GPS_TIMEOUT_MIN;
        }
        
        @Override
        public void run() {
            if(DBG)Log.d(TAG, "time to check GPS");
            long cur_time = System.currentTimeMillis();
            // Each silent stretch longer than the timeout reports once and raises the timeout by
            // 30 s: 30, 60, 90, 120, 150, then 180 s, where it stops. Resetting last_time_loc
            // makes the next report measure from now, and touchLocTime puts the timeout back to 30
            // s.
            if(cur_time - last_time_loc > gps_timeout) {
                if(DBG)Log.d(TAG, "No updates since "+last_time_loc);
                owner.noUpdatesSince(last_time_loc);
                if(gps_timeout < GPS_TIMEOUT_MAX)
                    gps_timeout += GPS_TIMEOUT_MIN;
                last_time_loc = cur_time;
            }
            schedule();
        }
    }  
    
    Schedulable toGrow = new Schedulable() { // anonymous class
        private long last_grow_time = System.currentTimeMillis();
        @Override
        public void schedule() {
            postDelayed(this, GROW_INTERVAL);
        }
        @Override
        public void run() {
            long cur_time = System.currentTimeMillis();
            // Passes elapsed time as a fraction of intervals, so 25 s gives 2.5. If less than one
            // interval has passed, last_grow_time stays put and the time carries over to the next
            // run.
            long time_span = cur_time - last_grow_time;
            if(time_span >= GROW_INTERVAL) {
                last_grow_time = cur_time;
                owner.growStashes(time_span / (double) GROW_INTERVAL );
            }
            schedule();
        }
    };
    
    Schedulable toSetHotStash = new Schedulable() {
        @Override
        public void schedule() {
            // Uniform random delay from 0 up to just under 30 min, drawn again for each run.
            long tm = (long)(Math.random()*HOT_INTERVAL);
            postDelayed(this, tm);
        }
        @Override
        public void run() {
            owner.setHotStash();
            schedule();
        }
    };
    
    Schedulable toSave = new Schedulable() {
        @Override
        public void schedule() {
            postDelayed(this, SAVE_INTERVAL);
        }
        @Override
        public void run() {
            if(DBG)Log.d(TAG, "time to save");
            owner.save(false);
            schedule();
        }
    };
    
}

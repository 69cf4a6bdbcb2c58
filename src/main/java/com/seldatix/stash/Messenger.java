/*
 * Connects the owning LocWatcher service with the app's screens over LocalBroadcastManager. enable
 * registers eleven request actions. onReceive either hands each request to an owner method or
 * answers it through one of the send methods, which build the reply intents whose extras the
 * screens unpack. notifyUserEx shows an in-app alert when an owner exists and
 * LocWatcher.isInteractive() is true, and otherwise posts a system notification that reopens
 * MainActivity. An instance without an owner can only turn ALARM broadcasts into notifications.
 * The one-argument constructor starts listening at once.
 */
package com.seldatix.stash;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the screens' local requests and passes them to owner, and sends replies, alerts and
 * notifications back. It also gets the system alarm broadcast that Scheduler aims explicitly at
 * this class.
 */
public final class Messenger extends BroadcastReceiver {

    /**
     * When false, every log call guarded by it is skipped; error logs and the first log in
     * notifyUserEx are written regardless.
     */
    private static final boolean DBG = false;
    private static final String  TAG = "Messenger";

    /**
     * Serves the requests and is the context for local registration; it stays null for an instance
     * made by the no-argument constructor, which onReceive and notifyUserEx both check.
     */
    private LocWatcher      owner;

    /**
     * Channel ids. notifyUserEx picks the alarm or in-game channel by is_sticky, and the active
     * channel backs the ongoing notification built in getRunningNotification.
     */
    private static final String NOTIF_ALARM     = "Stash_alarm_channel";
    private static final String NOTIF_INGAME    = "Stash_event_channel";
    private static final String NOTIF_ACTIVE    = "Stash_is_active_channel";
    
    /**
     * With this constructor owner stays null, so only the ALARM branch of onReceive does any work.
     */
    public Messenger() {}

    /**
     * Registers right away, so requests sent after construction reach this instance; _owner must
     * not be null because enable uses it as the context.
     */
    public Messenger(LocWatcher _owner) {
        owner = _owner;
        enable();
    }
    
    /**
     * Each action listed here needs a matching branch in onReceive: an action left out is never
     * delivered, and one without a branch is ignored. ALARM is not listed because it arrives as a
     * system broadcast rather than a local one.
     */
    public final void enable() {
        IntentFilter inf = new IntentFilter();
        inf.addAction(IDs.GET_LOCATION);
        inf.addAction(IDs.GET_STASHES);
        inf.addAction(IDs.GET_ITEMS);
        inf.addAction(IDs.NEW_STASH);
        inf.addAction(IDs.GET_QTY);
        inf.addAction(IDs.BOOST_STASH);
        inf.addAction(IDs.OPEN_STASH);
        inf.addAction(IDs.RESET_DIST);
        inf.addAction(IDs.APPLY_ITEM);
        inf.addAction(IDs.DISMISS);
        inf.addAction(IDs.ANSWER);

        if (DBG)Log.v(TAG, "Registering a receiver in enable()");
        LocalBroadcastManager.getInstance(owner).registerReceiver(this, inf);
    }
    
    /**
     * Pairs with enable; call it before the owner goes away so the LocalBroadcastManager singleton
     * no longer holds this receiver.
     */
    public final void disable() {
        if (DBG)Log.v(TAG, "Unregistering the local receiver in disable()");
        LocalBroadcastManager.getInstance(owner).unregisterReceiver(this);
    }
    
    /**
     * Local broadcasts stay inside the app process and reach only receivers registered with
     * LocalBroadcastManager.
     */
    public final void sendLocal(Intent iTo_Screen) {
        LocalBroadcastManager.getInstance(owner).sendBroadcast(iTo_Screen);
    }

    @Override
    public void onReceive(Context context, Intent iIn_from_Screen) {
        String intent_act = iIn_from_Screen.getAction();
        
        // Handled before the owner check because it needs no owner. Every alarm uses the action's
        // hash as its notification id, so a newer alarm notification replaces one still shown;
        // is_sticky true sends it to the alarm channel.
        if(IDs.ALARM.equals(intent_act)) {    // alarm received
            notifyUserEx(context, iIn_from_Screen.getStringExtra(IDs.TITLE), iIn_from_Screen.getStringExtra(IDs.MESSAGE), R.drawable.stash_icon, intent_act.hashCode(), true, null);
            return;
        }

        if(DBG)Log.v(TAG, "received " + intent_act);
        // Every branch below calls owner, so without one the request is dropped after logging.
        if(owner == null) {
            Log.e(TAG, "owner is null");
            return;
        }
        if(IDs.GET_LOCATION.equals(intent_act)) {
            if(DBG)Log.v(TAG, "location request received => sendLastKnown");
            owner.sendLastKnown();
            return;
        }
        if(IDs.NEW_STASH.equals(intent_act)) {
            if(DBG)Log.v(TAG, "new stash received in Background");
            Stash stash = iIn_from_Screen.getParcelableExtra(IDs.STASH);
            
            if (stash == null) {
                Log.e(TAG, "Stash is null!");
                return;
            }
            owner.addNewStash(stash);
            return;
        }
        if(IDs.GET_STASHES.equals(intent_act)) {
            if(DBG)Log.v(TAG, "stashes request received => sendAllStashes");
            sendAllStashes();
            return;
        }
        if(IDs.GET_ITEMS.equals(intent_act)) {
            // A missing mask arrives as 0 and is passed unchanged to owner.getItems.
            long itemMask = iIn_from_Screen.getLongExtra(IDs.ITEM_MASK, 0);
            if(DBG)Log.v(TAG, "items request received => sendItems mask "+itemMask);
            sendItems(itemMask);
            return;
        }
        if(IDs.GET_QTY.equals(intent_act)) {
            // A missing ITEM_ID reads as 0. When owner returns a negative quantity no ITEM_QTY
            // reply is sent, so the screen hears nothing back for that item.
            long itemID = iIn_from_Screen.getLongExtra(IDs.ITEM_ID, 0);        
            long qty = owner.getItemQty(itemID);
            if(DBG)Log.v(TAG, "request received for item "+itemID+" qty is "+qty);
            if(qty >= 0) {
                Intent iTo_Screen = new Intent(IDs.ITEM_QTY);
                iTo_Screen.putExtra(IDs.ITEM_ID, itemID);        
                iTo_Screen.putExtra(IDs.QTY, qty);        
                LocalBroadcastManager.getInstance(owner).sendBroadcast(iTo_Screen);
            }
            return;
        }
        if(IDs.BOOST_STASH.equals(intent_act)) {
            // checkStashID returns -1 for a missing id and logs any negative one; each stash
            // branch acts only on an id of 0 or more.
            long stashID = checkStashID(iIn_from_Screen);
            
            if (stashID >= 0) {
                // A missing status reaches owner as 0.
                int stashStatus = iIn_from_Screen.getIntExtra(IDs.STASH_STATUS, 0);        
                if(DBG)Log.v(TAG, "boost request received => boostStash("+stashID+","+stashStatus+")");
                owner.boostStash(stashID, stashStatus);    
            }    
            return;
        }
        if(IDs.APPLY_ITEM.equals(intent_act)) {
            long stashID = checkStashID(iIn_from_Screen);
            
            if (stashID >= 0) {
                // Here a missing item id defaults to -1 and is rejected, unlike GET_QTY where it
                // becomes 0.
                long itemID = iIn_from_Screen.getLongExtra(IDs.ITEM_ID, -1);
                
                if (itemID >= 0) {
                    int stashStatus = iIn_from_Screen.getIntExtra(IDs.STASH_STATUS, 0);        
                    if(DBG)Log.v(TAG, "apply request received => applyItem("+itemID+","+stashID+","+stashStatus+")");
                    owner.applyItem(itemID, stashID, stashStatus);    
                }
                else {
                    Log.e(TAG, "Invalid item ID " + itemID);
                }
            } 
            return;
        }
        if(IDs.DISMISS.equals(intent_act)) {
            long stashID = checkStashID(iIn_from_Screen);
            
            if (stashID >= 0) {
                if(DBG)Log.v(TAG, "dismiss request received => dismissStash("+stashID+")");
                owner.dismissStash(stashID);    
            }
            return;
        }
        if(IDs.OPEN_STASH.equals(intent_act)) {
            long stashID = checkStashID(iIn_from_Screen);
            
            if (stashID >= 0) {
                if(DBG)Log.v(TAG, "open request received => openStash("+stashID+")");
                owner.openStash(stashID);    
            }
            return;
        }
        if(IDs.RESET_DIST.equals(intent_act)) {
            owner.resetDistance();
            return;
        }
        if(IDs.ANSWER.equals(intent_act)) {
            int msg_id = iIn_from_Screen.getIntExtra(IDs.MESSAGE_ID, 0);
            if(DBG)Log.v(TAG, "Answer is "+msg_id);
            // Only the OVERHEATED answer leads to an action. Any other answer is read and ignored.
            if(msg_id == IDs.OVERHEATED) {
                // Unlike the other stash branches, this id is not checked, so -1 reaches
                // owner.overheat when the extra is absent.
                long stashID = iIn_from_Screen.getLongExtra(IDs.STASH_ID, -1);
                owner.overheat(stashID);
            }
            return;
        }
    }

    private long checkStashID(Intent intent) {
        long stashID = intent.getLongExtra(IDs.STASH_ID, -1);
        
        if(stashID < 0) {
            Log.e(TAG, "Invalid stash ID " + stashID);
        }
        return stashID;
    }
    
    /**
     * Sends a NOTE intent with only MESSAGE set.
     */
    public final void sendNote(String mes) {
        if(DBG)Log.v(TAG, "sending local note: "+mes);
        Intent iTo_Screen = new Intent(IDs.NOTE);
        iTo_Screen.putExtra(IDs.MESSAGE, mes);
        sendLocal(iTo_Screen);
    }

    /**
     * The int goes out as ICON_ID; notifyUserEx passes its small icon resource here.
     */
    public final void sendAlert(String tit, String mes, int id) {
        if(DBG)Log.v(TAG, "sending alert: "+tit+" : "+mes);
        Intent iTo_Screen = new Intent(IDs.ALERT);
        iTo_Screen.putExtra(IDs.TITLE, tit);
        iTo_Screen.putExtra(IDs.MESSAGE, mes);
        iTo_Screen.putExtra(IDs.ICON_ID, id);
        sendLocal(iTo_Screen);
    }

    /**
     * The ANSWER branch of onReceive reads MESSAGE_ID and STASH_ID, the same keys set here, and
     * acts only when the id equals OVERHEATED.
     */
    public final void askQuestion(String msg_txt, int msg_id, int id, long stashID) {
        if(DBG)Log.v(TAG, "sending question: " + msg_txt);
        Intent iTo_Screen = new Intent(IDs.QUESTION);
        iTo_Screen.putExtra(IDs.MESSAGE, msg_txt);
        iTo_Screen.putExtra(IDs.MESSAGE_ID, msg_id);
        iTo_Screen.putExtra(IDs.ICON_ID, id);
        iTo_Screen.putExtra(IDs.STASH_ID, stashID);
        sendLocal(iTo_Screen);
    }

    /**
     * Location and Stalker are optional. The count goes out under "Count".
     */
    public final void sendUpdate(Location loc, int count, Stalker st) {
        if(DBG)Log.v(TAG, "sending local update");
        Intent iTo_Screen = new Intent(IDs.UPDATE);
        if(loc != null) iTo_Screen.putExtra(IDs.LOCATION, loc); 
        iTo_Screen.putExtra(IDs.COUNTER, count);
        if(st != null) {
            // The Stalker goes into its own Bundle instead of straight into the intent, so a
            // reader must set that Bundle's class loader before getParcelable, as
            // OpenedStashActivity does.
            Bundle bStalker = new Bundle();
            bStalker.putParcelable(IDs.STALKER, st);
            iTo_Screen.putExtra(IDs.STALKER, bStalker);
        }
        sendLocal(iTo_Screen);
    }
    
    public final void sendAllStashes() {
        // Can be null, which the log allows for; the list is sent as it is. owner.locations goes
        // under the literal key LOCATIONS rather than an IDs constant, so readers must use that
        // same string.
        Stashes aStashes = owner.getStashes();
        if(DBG)Log.v(TAG, "sending local intent with the list of stashes, size = " + (aStashes == null ? "null" : aStashes.size()));
        Intent iTo_Screen = new Intent(IDs.CUR_STASHES);
        iTo_Screen.putParcelableArrayListExtra(IDs.STASHES, aStashes);
        iTo_Screen.putParcelableArrayListExtra("LOCATIONS", owner.locations);
        sendLocal(iTo_Screen);
    }

    public final void sendStashToShow(Stash stash) {
        if(DBG)Log.v(TAG, "sending local intent with stash to show ("+stash.getID()+")");
        Intent iTo_Screen = new Intent(IDs.SHOW_STASH);
        iTo_Screen.putExtra(IDs.STASH, stash);
        sendLocal(iTo_Screen);
    }

    /**
     * Builds the extras that OpenedStashActivity reads: STASH, a Bundle holding the Stalker under
     * STALKER, and the ITEMS list.
     */
    public final void sendStashWasOpened(Stash stash, Stalker st, Items aItems) {
        if(DBG)Log.v(TAG, "sending local intent with just opened stash ("+stash.getID()+")");
        Intent iTo_Screen = new Intent(IDs.OPENED_STASH);
        iTo_Screen.putExtra(IDs.STASH, stash);
        Bundle bStalker = new Bundle();bStalker.putParcelable(IDs.STALKER, st);
        iTo_Screen.putExtra(IDs.STALKER, bStalker);
        iTo_Screen.putParcelableArrayListExtra(IDs.ITEMS, aItems);
        sendLocal(iTo_Screen);
    }
    
    /**
     * mask is passed untouched to owner.getItems, which decides what it selects.
     */
    public final void sendItems(long mask) {
        if(DBG)Log.v(TAG, "sending local items");
        Intent iTo_Screen = new Intent(IDs.ITEMS_LIST);
        iTo_Screen.putParcelableArrayListExtra(IDs.ITEMS, owner.getItems(mask));
        sendLocal(iTo_Screen);
    }

    public final void notifyUser(Context ctx, String tit, String mes, int smallIconId, int n_num) {
        notifyUserEx(ctx, tit, mes, smallIconId, n_num, false, null);
    }

    /**
     * Logs every call at verbose level, even with DBG off.
     */
    public final void notifyUserEx(Context ctx, String tit, String mes, int smallIconId, int n_num, boolean is_sticky, Uri n_sound) {
        Log.v(TAG, tit + " " + mes);

        // While the app is interactive the message goes to the screens as an ALERT instead of the
        // tray. With no owner, as for alarms, the system notification is always used.
        if(owner != null && LocWatcher.isInteractive()) {
            if(DBG)Log.d(TAG, "Activity is running");
            sendAlert(tit, mes, smallIconId);
        }
        else {// not active - notify the user
            if(DBG)Log.d(TAG, "Activity is not running");
            
            Intent iToMain = new Intent(ctx, MainActivity.class);
            // These flags bring an existing MainActivity forward and hand it the ALERT instead of
            // stacking a new copy on top.
            iToMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            iToMain.setAction(IDs.ALERT);
            iToMain.putExtra(IDs.TITLE, tit);
            iToMain.putExtra(IDs.MESSAGE, mes);
            // The message hash is the request code, so notifications with different messages keep
            // separate PendingIntents with their own extras; two identical messages share one.
            PendingIntent pI = PendingIntent.getActivity(ctx, mes.hashCode(), iToMain, PendingIntent.FLAG_IMMUTABLE);
            // A null n_sound falls back to the default notification sound; on API 26 and above the
            // channel's own sound setting decides instead.
            final Uri sound = n_sound != null ?  n_sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // smallIconId is decoded here as the large picture, while the status-bar icon is
            // always stash_notif.
            Bitmap lIcon = BitmapFactory.decodeResource(ctx.getResources(), smallIconId);
            
            String channel_id = null;
            
            // Channels exist only from API 26; below that channel_id stays null, which the compat
            // builder accepts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel_id = is_sticky ? NOTIF_ALARM : NOTIF_INGAME;
                if(DBG)Log.d(TAG, "using channel " + channel_id);
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx, channel_id)
                    .setSmallIcon(R.drawable.stash_notif)
                    .setLargeIcon(lIcon)
                    .setContentTitle(tit)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mes))
                    .setContentText(mes)
                    .setContentIntent(pI)
                    .setSound(sound)
                    .setAutoCancel(true);

            ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(n_num, mBuilder.build());
        }
    }

    /**
     * Removes the notification posted under the same n_num by notifyUserEx.
     */
    public final void cancelNotification(Context ctx, int n_num) {
        NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(n_num);
    }

    public final Notification getRunningNotification(Context ctx) {
        // False is passed here where createNotificationChannels passes true, and the channel is
        // created with low importance so the ongoing notice stays quiet.
        final boolean is_showed = false;
        // Builds with the id Compatability returns, so the notification uses whatever channel it
        // set up.
        String ch_id = Compatability.createNotificationChannel(
                ctx, NOTIF_ACTIVE, ctx.getString(R.string.active_channel), is_showed, NotificationManager.IMPORTANCE_LOW);
       
        PendingIntent main_pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(ctx, ch_id)
                .setSmallIcon(R.drawable.stash_notif)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.is_active))
                .setSound(null)
                .setContentIntent(main_pi)
                .build();
        // Clears the default sound, vibration and lights flags, in line with setSound(null), so
        // the notification makes no noise.
        notification.defaults = 0;      
        return notification;
    }   

    /**
     * Must run before notifyUserEx posts on API 26 and above, or the in-game and alarm
     * notifications have no channel; alarms get high importance and in-game events default
     * importance.
     */
    public final void createNotificationChannels(Context ctx) {
        Compatability.createNotificationChannel(ctx, Messenger.NOTIF_INGAME, 
                ctx.getString(R.string.event_channel), true, NotificationManager.IMPORTANCE_DEFAULT);
        Compatability.createNotificationChannel(ctx, Messenger.NOTIF_ALARM,  
                ctx.getString(R.string.alarm_channel), true, NotificationManager.IMPORTANCE_HIGH);
    }
    
}

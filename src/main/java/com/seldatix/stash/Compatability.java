/*
 * Wraps two platform calls: starting a service in the foreground and registering a notification
 * channel. The channel ID is returned so a caller can create the channel and use its ID in one
 * expression.
 */
package com.seldatix.stash;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class Compatability {

    public static void startService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
    public static String createNotificationChannel(Context context, String id, String name, boolean sound, int priority ) {
        NotificationChannel nc = new NotificationChannel(
                id, name, priority );
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if( !sound ) nc.setSound(null, null );
        nm.createNotificationChannel( nc );
        return id;
    }
}

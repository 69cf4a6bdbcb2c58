/*
 * Runs as a started Android service that turns GPS fixes into the state of a walking game: each
 * accepted fix is counted, sorted into a jump, movement or rest, fed to the Stalker as distance
 * and average speed, and can randomly schedule a wandering stash. Items, Stalker and Stashes are
 * held in memory, loaded from DbHelper on the first start command and written back on short-lived
 * threads that each lock dbh. Public methods such as boostStash, applyItem, openStash and
 * growStashes change stashes and items, then report through Messenger. a_scheduler is created only
 * in the first onStartCommand, and the methods that use it need that start to have happened.
 */
package com.seldatix.stash;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementing LocationListener lets LocationManager deliver fixes straight to onLocationChanged
 * on the looper of ht.
 */
public final class LocWatcher extends Service implements LocationListener {
    private final static String TAG           = "LocWatcher";
    private final static boolean DBG          = false;
    private final static boolean USE_FUSION_CLIENT  = false; 
    
    /**
     * Supplies the looper passed to requestLocationUpdates, so location callbacks run off the main
     * thread. It is started in onCreate, quit in onDestroy and then set to null.
     */
    private HandlerThread ht                  = new HandlerThread( "LocationThread" );
    private LocationManager locationManager;
    /**
     * Counts every non-mock fix, coarse ones included, and is sent with each update.
     */
    private int number_of_locs_obtained       = 0;
    /**
     * Counts dismissals since the last stash was added, boosted or opened. Once it reaches 2, the
     * wandering delay becomes dismiss_counter*2 minutes.
     */
    private int dismiss_counter               = 0;
    /**
     * Also serves as the lock for every background database job, so saves, restores, inserts and
     * deletes never overlap.
     */
    public  final DbHelper dbh                = new DbHelper( this );

    /**
     * Holds the last fix with accuracy of 30 m or better, or a last-known position seeded by
     * sendLastKnown. It is the baseline for the next distance.
     */
    private Location  prev_loc               = null;

    private Messenger   messenger = null;
    private Items       items;
    private Stalker     stalker;
    public ArrayList<LatLng> locations;
    private Stashes     stashes;
    private Scheduler   a_scheduler;
    
    /**
     * Holds the speed of the latest fix and is zeroed when the provider is disabled or updates
     * stall. growStashes grows stashes only while it lies strictly between MIN_SPEED and
     * MAX_SPEED.
     */
    private float       last_registered_speed = 0;
    /**
     * Both flags are static, so they can be read without a service instance. service_on becomes
     * true at the end of the first full start command and false in onDestroy.
     */
    private static boolean  service_on;
    private static boolean  interactive;
    /**
     * start_moving_location is the first moving fix since the last rest and is null while resting.
     * last_move_time is the wall-clock ms of the last fix above MIN_SPEED.
     */
    private Location    start_moving_location;
    private long        last_move_time          = 0;
    

    public static void setInteractive( boolean on ) {
        interactive = on;
    }
    public static boolean isInteractive() { return interactive; }
    
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
        messenger = new Messenger( this );
        // On API 26 and later the service runs in the foreground with notification id 1.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            Notification note = messenger.getRunningNotification( this );
            super.startForeground( 1, note );
            messenger.createNotificationChannels( this );
        }
        items    = new Items();
        stalker  = new Stalker( );
        stashes  = new Stashes();
        // The thread must be running before locStartStop calls ht.getLooper().
        ht.start();
        locations = new ArrayList<>();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        super.onStartCommand( intent, flags, startId );
        // Expirations are checked on every start command, including the repeated ones that return
        // early below.
        checkStashesExpiration();

        if( locationManager.getProvider( LocationManager.GPS_PROVIDER ) == null ) {
            messenger.sendNote( "No GPS ???" );
        }
        sendLastKnown();
        // A non-null scheduler marks a start command that already ran, so repeats only check
        // expirations and resend the last known position.
        if( a_scheduler != null ) return START_STICKY;

        // restore returns before its background database load completes.
        restore();
        messenger.sendUpdate( null, number_of_locs_obtained, stalker );

        // The scheduler must exist before locStartStop, which calls touchLocTime on it.
        a_scheduler = new Scheduler( this ); 

        // With GPS disabled no updates are requested here and only a warning is logged, yet
        // service_on is still set.
        if( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            Log.w( TAG, "GPS is not enabled!" );
        }
        else {
            locStartStop( LocationManager.GPS_PROVIDER );
        }
        service_on = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        service_on = false;
        super.onDestroy();
        // Passing true makes the background save close dbh after writing. Because messenger is
        // nulled afterwards, sendUpdate becomes a no-op.
        save( true );
        messenger.disable();
        messenger = null;
        // A null provider makes locStartStop remove this listener's updates.
        locStartStop( null );
        if( a_scheduler != null ) {
            a_scheduler.stop();
            a_scheduler = null;
        }
        prev_loc = null;
        ht.quit();
        ht = null;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    public static boolean isServiceOn() {
        return service_on;
    }
    
    @Override
    public void onLocationChanged( Location location ) {
        // Null and mock fixes are dropped before anything is counted or the scheduler is touched.
        if( location == null ) return;
        if( location.isFromMockProvider() ) {
            Log.w(TAG, "Mocking is cheating!");
            return;            
        }
        a_scheduler.touchLocTime();
    	number_of_locs_obtained++;
        float speed = location.getSpeed();
        // Coarse fixes are still counted and reported, but they change neither prev_loc, the path
        // list nor the stalker.
        if( location.getAccuracy() > 30 ) {
            // we have a cruse location
            Log.w( TAG, "Accuracy is too coarse: " + location.getAccuracy() );
        }
        else {
        	if( prev_loc != null ) {
        		float dist = location.distanceTo( prev_loc );
        		long ctm = System.currentTimeMillis();
        		
        		// && binds tighter than ||, so this is a jump when dist exceeds 500 m, or when
        		// speed exceeds both MAX_SPEED and 1.2 times the average. For example, with an
        		// average of 2 m/s the second test needs a speed above 2.4 m/s as well as above
        		// MAX_SPEED.
        		if( dist > 500.f 
        		    ||
        		    speed > Consts.MAX_SPEED && speed > stalker.getAverageSpeed()*1.2
                ) {
        			// that was not a trip on foot. we lost some points
        			resetStartingPoint();
        			stalker.forBeingRested();
        		}
        		else if( speed > Consts.MIN_SPEED ) {
        		    stalker.adjustAverageSpeed( speed );
        		    if( start_moving_location == null ) {
        		        start_moving_location = location;
        		    }
        		    else {
        		        if( last_move_time > 0 ) {
            		        stalker.forBeingMoved();
            		        stalker.setLinearDistanceSinceRest( location.distanceTo( start_moving_location ) );
        		        }
        		    }
    		        last_move_time = ctm;
        		    stalker.addDistance( dist );
        		}
        		else if( ctm - last_move_time > Consts.MAX_ALLOWED_REST ) {   // 30 minutes without moving
        			resetStartingPoint();
        			stalker.forBeingRested();
        		}
        	}    		
    		// prev_loc advances even after a jump, so the next distance is measured from this fix
    		// and not from the point before the jump.
    		prev_loc = location;
    		locations.add( new LatLng( location.getLatitude(), location.getLongitude() ) );
        }
        int stashes_count = stashes.getWanderingCount();
        // The 0.03125 keeps the divisor non-zero. With 0 wandering stashes the probability is
        // 1/0.03125/32 = 1.0, with 1 it is about 0.030, and with 3 about 0.010.
        double modifier = 1.0/(stashes_count+0.03125)/32;
        if( 
            stashes_count < 4 && stashes_count < Math.sqrt( stashes.size() + 1 ) 
            && 
            Math.random() < modifier 
          )
        {
            // With fewer than 2 dismissals the delay is WANDERING_DELAY*(1+count) times a random
            // factor in [1,2); for count 1 that gives 2 to 4 times WANDERING_DELAY. Otherwise it
            // grows linearly, so 3 dismissals give 6 minutes.
            long interval = dismiss_counter < 2 ?
                            (long) ( Consts.WANDERING_DELAY*(1 + stashes_count)*( 1 + Math.random() ) ) :
                            dismiss_counter*2*Consts.MINUTE;
            a_scheduler.delayWandering( interval );
        }
        // The update goes out for every non-mock fix, coarse ones included.
        sendUpdate( location );
        // The speed is stored even from coarse fixes.
        last_registered_speed = speed;
    }

    /**
     * Clears both the local starting point and the stalker's, so the next moving fix starts a new
     * leg.
     */
    private void resetStartingPoint() {
        start_moving_location = null;
        stalker.resetStartingPoint();
    }
    
    @Override
    public void onStatusChanged( String provider, int status, Bundle extras ) {
        String s = "Provider '" + provider + "' claims that it is ";
        switch( status ) {
            case LocationProvider.OUT_OF_SERVICE:       s += "out of service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE: s += "temporary unavailable";
                break;
            case LocationProvider.AVAILABLE:            s += "now available";
                break;
        }
        Log.i( TAG, s );
    }

    @Override
    public void onProviderEnabled( String provider ) {
        Log.d( TAG, "onProviderEnabled() " + provider );
        // A newly enabled provider counts as location activity for the scheduler's stall tracking.
        a_scheduler.touchLocTime();
    }

    @Override
    public void onProviderDisabled( String provider ) {
        Log.d( TAG, "onProviderDisabled() " + provider );
        // Zeroing the speed stops growStashes until a new fix arrives.
        last_registered_speed = 0;
    }

    public final Location getLastLocation() {
        return prev_loc;
    }

    /**
     * When GPS is enabled, the user is notified and updates are requested again on the same
     * listener. In every case the last known position is sent, the speed is zeroed and the stalker
     * records a failed fix.
     */
    public void noUpdatesSince( long last_update ) {
        if( locationManager.isProviderEnabled( LocationManager. GPS_PROVIDER ) ) {
            messenger.notifyUser( this, getString( R.string.attention ), getString( R.string.no_gps ), R.drawable.map, this.hashCode() );
            Log.w( TAG, "No updates from GPS since " + new Date( last_update ) );
            locStartStop( LocationManager. GPS_PROVIDER );
        }
        sendLastKnown();
        last_registered_speed = 0;
        stalker.forFailedLocation();
        // 30 minutes without updates before the starting point is dropped.
        if( System.currentTimeMillis() - last_update > Consts.MAX_ALLOWED_REST ) {
            resetStartingPoint();
        }
    }

    /**
     * A non-null provider requests updates on ht's looper, and null removes them. Without
     * fine-location permission the method returns at once, so even removal is skipped. Exceptions
     * from the location calls are logged, not thrown.
     */
    private void locStartStop( final String provider ) {
        try {
            int perm = ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION );
            if( perm != PackageManager.PERMISSION_GRANTED ) {
                Log.e( TAG, "Permission was not granted! " + perm );
                return;
            }
            new LocationCallback() {
                @Override
                public void onLocationResult( LocationResult result ) {
                    super.onLocationResult( result );
                    Location last_loc = result.getLastLocation();
                    if( last_loc == null ) return;
                    onLocationChanged( last_loc );
                }
            };
            if( provider != null ) {
                // A disabled provider is only logged; the request is still made.
                if( !locationManager.isProviderEnabled( provider ) ) {
                    Log.e( TAG, "Provider " + provider + " is not enabled");
                }

                // Asks for a fix at most every 8000 ms and only after at least 2 m of movement.
                locationManager.requestLocationUpdates(provider, //
                        8000, 2, this, ht.getLooper());
                a_scheduler.touchLocTime();  // it's not a FST but this is better than nothing 
            }
            else {
                locationManager.removeUpdates( this );
            }
        }
        catch( Exception e ) {
            Log.e( TAG, "Requested provider: " + provider, e );
        }
    }

    private FusedLocationProviderClient flpc;
    /**
     * Tries the GPS last-known position first, then the network one, and sends whatever it finds,
     * even null. prev_loc is seeded only when empty, so a network position can become the first
     * distance baseline.
     */
    public void sendLastKnown() {
        if( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        Location location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        if( location == null ) {
            Log.w( TAG, "GPS does not know the last position" );
            location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
        }
        if( location == null ) {
            Log.w( TAG, "Network does not know the last position neither!" );
        }
        if( prev_loc == null ) prev_loc = location;
        sendUpdate(location);
    }

    /**
     * Guarded because onDestroy sets messenger to null.
     */
    private void sendUpdate( Location location ) {
        if( messenger != null ) messenger.sendUpdate( location, number_of_locs_obtained, stalker );
    }

    /**
     * The database load runs on its own thread under the dbh lock, while the preferences are read
     * on the calling thread.
     */
    private void restore() {
        new Thread( new Runnable() {
            public void run() 
            {
                synchronized( dbh ) {
                    items.restoreFromDB( dbh, Item.Kind.MASK_ALL );
                    stalker.restoreFromDB( dbh );
                    stashes.restoreFromDB( dbh );
                    stashes.calcDistances();
                }
            }
        } ).start();
        
        if( start_moving_location == null ) {
            SharedPreferences prefs = getSharedPreferences( LocWatcher.TAG, Context.MODE_PRIVATE );
            float sml_lat = prefs.getFloat( "SML_Lat", 0 );
            float sml_lon = prefs.getFloat( "SML_Lon", 0 );
            last_move_time = prefs.getLong( "last_move_time", 0 );
            // The point is restored only when both coordinates are non-zero, and its keys are
            // removed at once, so a saved point is used by one restore only. last_move_time is
            // read regardless and is not removed.
            if( sml_lat != 0 && sml_lon != 0 ) {
                start_moving_location = new Location( "restored" );
                start_moving_location.setLatitude( sml_lat );
                start_moving_location.setLongitude( sml_lon );
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove( "SML_Lat" ).remove( "SML_Lon" );
                ed.apply();
            }
        }
    }
    
    /**
     * The database write runs asynchronously under dbh. With and_close set, dbh is closed inside
     * the same lock after the writes.
     */
    public void save( final boolean and_close ) {
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    items.saveToDB( dbh );
                    stalker.saveToDB( dbh );
                    stashes.saveToDB( dbh );
                    if( and_close ) dbh.close();
                }
            }
        } ).start();
        // The start point and last_move_time are written only while a point exists. Storing as
        // float keeps about 3.8e-6 degrees of precision near latitude 51, roughly 0.4 m.
        if( start_moving_location != null ) {
            SharedPreferences prefs = getSharedPreferences( LocWatcher.TAG, Context.MODE_PRIVATE );
            SharedPreferences.Editor ed = prefs.edit();
            ed.putFloat( "SML_Lat", (float)start_moving_location.getLatitude()  );
            ed.putFloat( "SML_Lon", (float)start_moving_location.getLongitude() );
            ed.putLong(  "last_move_time", last_move_time );
            ed.apply();
        }
    }

    /**
     * A stash too close to an existing one, or one with no seed in stock, is rejected before
     * anything changes.
     */
    public void addNewStash( final Stash stash ) {
        Location location = stash.getLocation();
        if( stashes.isTooClose( location ) ) {
            Toast.makeText( this, R.string.too_close, Toast.LENGTH_LONG ).show();
            return;
        }
        Item seeds = items.getItem( Item.Kind.SEED.id );
        if( seeds == null || seeds.getQuantity() == 0 ) {
            messenger.sendNote( getString( R.string.need_seeds ) );
            return;
        }
        // One seed is consumed first. The amount then comes from the straight-line distance since
        // the last rest and the average speed, and an amount above 10 triggers a bonus
        // notification.
        seeds.decrease();
        float linear_distance = stalker.getLinearDistanceSinceRest();
        float avg_speed = stalker.getAverageSpeed();
        stash.initAmount( linear_distance, avg_speed );
        double amount = stash.getAmount();
        if( amount > 10 ) {
            messenger.notifyUser( this, getString( R.string.bonus_alert ), getString( R.string.new_stash_bonus ) + amount, R.drawable.stash_icon, (int)stash.getUniqueID( 0 ) );
        }
        dismiss_counter = 0;
        stashes.add( stash );
        // Passing -1 excludes no stash id from re-enabling the boost.
        stashes.enableBoostExcept( -1 );
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stash.insertToDB( dbh );
                    items.saveToDB( dbh );
                }
            }
        } ).start();
        a_scheduler.createExpirationWarningAlarm( stash );
    }

    /**
     * Locks the service instance, which is a different lock from dbh.
     */
    public synchronized Stashes getStashes() {
        return stashes;
    }

    /**
     * A null list returns early and skips the purge thread. Otherwise the expired amounts are
     * summed, reported in one notification keyed by the first stash, and charged to the stalker.
     */
    private void checkStashesExpiration() {
        List<Stash> outdated_stashes = stashes.checkExpirations();
        if( outdated_stashes == null ) return;  
        int s = outdated_stashes.size();
        if( s > 0 ) {
            double ta = 0;
            for( Stash outdated: outdated_stashes ) {
                ta += outdated.getAmount();
            }
            String message = s > 1 ?
                             getString( R.string.stashes_expired, s, (int)ta ) :
                             getString( R.string.stash_expired, outdated_stashes.get( 0 ).getName(), (int)ta ); 
            // When the truncated total is 0, only the text before the first newline of the message
            // is kept.
            if( (int)ta == 0 ) {
                int end = message.indexOf( '\n' );
                message = message.substring( 0, end );
            }
            messenger.sendUpdate( null, number_of_locs_obtained, stalker );
            Uri alarmSound = Uri.parse( "android.resource://" + getPackageName() + "/" + R.raw.bell );
            messenger.notifyUserEx( this, getString( R.string.sorry ), message, R.drawable.stash_notif, (int)outdated_stashes.get( 0 ).getUniqueID( 0 ), false, alarmSound );
            stalker.lostStashFine( ta );
        }
        // The purge and stalker save run in the background even when nothing expired.
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stashes.purgeExpired( dbh );
                    stalker.saveToDB(     dbh );
                    messenger.sendAllStashes();
                }
            }
        } ).start();
    }

    public void setHotStash() {
        stashes.electNewHot();
        messenger.sendAllStashes();
    }


    /**
     * Checks expirations first, then grows stashes by the given distance only at walking-range
     * speed and with a known position.
     */
    public void growStashes( double distance ) {
        checkStashesExpiration();
        if( last_registered_speed > Consts.MIN_SPEED &&
            last_registered_speed < Consts.MAX_SPEED
        ) {
            if( prev_loc != null ) {
                stashes.grow( prev_loc, distance );
            }
        }
    }
    
    public final void boostStash( long stash_id, int item_qty ) {
        boostStash( stash_id, item_qty, false );
    }

    /**
     * by_item skips the boost-enabled check, which is how the BOOST item bypasses the one-boost
     * rule.
     */
    public final void boostStash( long stash_id, int item_qty, boolean by_item ) {
        final Stash stash = stashes.getByID( stash_id );
        if( stash == null ) return; // not found
        if( !by_item && !stash.isBoostEnabled() ) {
            messenger.notifyUser( this, getString( R.string.sorry ), getString( R.string.not_again ), R.drawable.stash_icon, (int)stash.getUniqueID( 0 ) );
            return; 
        }
        boolean is_hot = stash.isHot();
        int stealth_lev = stalker.getBonus( false );
        // The returned factor is truncated for the message. 2, 3 and 4 get named texts, and
        // anything else gets a percentage: 1.75 shows 75 and 5.0 shows 400, while 2.6 shows as
        // doubled.
        float fa = stash.boost( item_qty, stealth_lev, stashes.size() );
        // Cancelling and recreating the alarm re-arms it for the stash's new state.
        a_scheduler.cancelAlarm( stash );
        a_scheduler.createExpirationWarningAlarm( stash );
        dismiss_counter = 0;
        stashes.enableBoostExcept( stash_id );
        int i = (int)fa;
        String info = null;
        int str_id = 0;
        switch( i ) {
            case 4:  str_id = R.string.quadrupled; break;
            case 3:  str_id = R.string.tripled;    break;
            case 2:  str_id = R.string.doubled;    break;
            default: info = getString( R.string.boosted, (int)( 100*( fa - 1 ) ) );   
        }
        if( info == null ) info = getString( str_id );
        
        int type_of_message   = R.string.note;
        // The non-short-circuit | evaluates both sides. The bonus text and alert title appear only
        // when either bonus exceeds 10 and the factor exceeds STEALTH_BONUS_FACTOR.
        boolean stealth_bonus = stealth_lev > 10 | stash.getBonus() > 10;
        if( stealth_bonus && fa > STEALTH_BONUS_FACTOR ) {
            info = getString( R.string.boost_bonus ) + info;
            type_of_message   = R.string.bonus_alert;
        }
        messenger.notifyUser( this, getString( type_of_message ), info, is_hot ? R.drawable.hot_stash_icon : R.drawable.stash_icon, (int)stash.getUniqueID( 0 ) );
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stash.updateInDB( dbh );
                }
            }
        } ).start();
    }
   

    /**
     * Reports the rise as a percentage of the old amount. For example, 40 growing to 50 gives
     * 100*10/40 = 25.
     */
    public final void bonusToStashAmount( long stash_id, int bonus ) {
        final Stash stash = stashes.getByID( stash_id );
        double old_amount = stash.getAmount();
        stash.addAmount( bonus );
        double delta = stash.getAmount() - old_amount; 
        String info = getString( R.string.increased, (int)(100*delta/old_amount) );
        messenger.notifyUser( this, getString( R.string.note ), info, R.drawable.stash_icon, (int)stash.getUniqueID( 0 ) );
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stash.updateInDB( dbh );
                }
            }
        } ).start();
    }

    public final void applyItem( long item_id, long stash_id, int bonus ) {
        Stash stash = stashes.getByID( stash_id );
        if( stash == null ) return; // not found
        // Every item except binoculars needs the player within MAX_DISTANCE_TO_STASH, and an
        // unknown position counts as too far.
        if( item_id != Item.Kind.BINOCL.id && // this allows to control a far stash 
            ( prev_loc == null || stash.getLocation().distanceTo( prev_loc ) > Consts.MAX_DISTANCE_TO_STASH )
        ) {
            messenger.sendNote( getString( R.string.too_far ) );
            return;
        }
        Item item = items.getItem( item_id );
        if( item == null ) return; // not found
        String info;
        Item.Kind what = Item.Kind.getInstance( item_id );
        switch( what ) {  
            case BINOCL:
            case LOOK:
                messenger.sendStashToShow( stash );
                break;
            case ADDTTL:
            case ADDTTL2:
                // ADDTTL calls setClock and ADDTTL2 calls prolong, both with EXPIRATION_INTERVAL.
                // The returned time in ms is shown formatted, and the alarm is re-armed.
                long set_to_ms = what == Item.Kind.ADDTTL ? stash.setClock( Consts.EXPIRATION_INTERVAL ) : stash.prolong( Consts.EXPIRATION_INTERVAL );
                a_scheduler.cancelAlarm( stash );
                a_scheduler.createExpirationWarningAlarm( stash );
                info = getString( R.string.stash_prolonged, Consts.df.format( new Date( set_to_ms ) ) );
                messenger.notifyUser( this, getString( R.string.note ), info, R.drawable.stash_icon, (int)stash.getUniqueID( 0 ) );
                break;
            case FLAME:
                // An already flamed stash triggers a question and returns, so no flamer is
                // consumed here; overheat consumes one only on its successful branch.
                if( stash.isFlamed() ) {
                    info = getString( R.string.stash_overheated, stash.getName() );
                    messenger.askQuestion( info, IDs.OVERHEATED, R.drawable.hot_stash_icon, stash_id );
                    return;
                }
                // The flamer is consumed even when setHot returns false; only the alarm and
                // message depend on it.
                if( stash.setHot( true, true ) ) {
                    a_scheduler.createExpirationWarningAlarm( stash );
                    info = getString( R.string.stash_prolonged, Consts.df.format( new Date( stash.timeOfExpiration() ) ) );
                    messenger.notifyUser( this, getString( R.string.note ), info, R.drawable.stash_icon, (int)stash.getUniqueID( 0 ) );
                }
                break;
            case ICE:
                stash.freeze();
                a_scheduler.cancelAlarm( stash );
                break;
            case BOOST:
                boostStash( stash_id, bonus, true );
                break;
            case MAGNET:
                // Missing network only triggers a note, and creation still proceeds.
                if( !isNetworkAvailable() ) {
                    messenger.sendNote( "Network access is required but not available!" );
                }
                WanderingCreator.create( this, -0.5, Consts.AMT_NEARBY_WANDERING, 0, true );
                // Returns without consuming the magnet; onWanderingStashDone decreases it when
                // by_magnet is true.
                return;
            case STAR:
                bonusToStashAmount( stash_id, stalker.getBonus( true ) );
                break;
        }
        // Every other case falls through to here and consumes one unit.
        item.decrease();
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The stash's amount is moved into the stalker's wealth, the stash is removed, boosts are
     * re-enabled everywhere, its alarm is cancelled and its new items are merged. The database
     * work runs in the background.
     */
    public final void openStash( long stash_id ) {
        final Stash stash = stashes.getByID( stash_id );
        if( stash == null ) return; // not found
        stalker.addWealth( stash.getAmount() );
        stashes.remove( stash );
        stashes.enableBoostExcept( -1 );
        a_scheduler.cancelAlarm( stash );
        Items new_items = items.addNewItems( stash.getNewItems() );
        messenger.cancelNotification( this, (int)stash.getUniqueID( 1 ) );
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stash.deleteFromDB( dbh );
                    stalker.saveToDB( dbh );
                    items.saveToDB( dbh );
                }
            }
        } ).start();
        messenger.sendStashWasOpened( stash, stalker, new_items );
        dismiss_counter = 0;
    }

    public final void overheat( long stash_id ) {
        final Stash stash = stashes.getByID( stash_id );
        if( stash == null ) return; // not found
        String stash_str = getString( R.string.stash );  
        // This is a coin flip. On heads the stash turns hot and one flamer is spent; on tails the
        // stash is deleted and the flamer is kept.
        if( Math.random() < 0.5 ) {
            stash.setHot( true, true );
            Item flamer = items.getItem( Item.Kind.FLAME.id );
            flamer.decrease();
            messenger.sendAllStashes();
            messenger.sendAlert( stash_str, getString( R.string.lucky ), R.drawable.hot_stash_icon );
            return;
        }

        stashes.remove( stash );
        a_scheduler.cancelAlarm( stash );
        messenger.sendAllStashes();
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stash.deleteFromDB( dbh );
                }
            }
        } ).start();
        // The destruction notice uses fixed id 1.
        messenger.notifyUser( this, stash_str, getString( R.string.stash_destroyed, stash.getName() ), R.drawable.stash_notif, 1 );
    }
    
    public final void addWanderingStash() {
        double max_amt, max_range;
        float  speed = stalker.getAverageSpeed();
        // calculate maximal stash amount - depending on stealth and wealth (account balance)
        int st = stalker.getBonus( false );
        // The amount is the square root of wealth, capped at 200 and floored at 5 plus the stealth
        // bonus. Wealth 900 gives 30; wealth 50000 gives 223.6, which is capped to 200.
        max_amt = Math.sqrt( stalker.getWealth() );
        max_amt = Math.min( max_amt, 200 );
        max_amt = Math.max( max_amt, 5+st );
        // maximal stash distance depends on speed
        max_range = max_amt*( 1+speed )*( speed > 12.f/3.6f ? 2 : 1 )/Consts.WANDERING_DENOMINATOR;
        Log.d( TAG, "Max amt:" + max_amt + " max range: " + max_range );
        WanderingCreator.create( this, max_range, max_amt, (int)items.getTotalQuantity(), false );
    }
    
    /**
     * Locks both the service and dbh, and inserts on the calling thread. The stash is added only
     * when the insert returns a non-negative id.
     */
    public synchronized final void onWanderingStashDone( Stash ws, boolean by_magnet ) {
    	synchronized( dbh ) {
            long sid = ws.insertToDB( dbh );
            if( sid >= 0 ) stashes.add( ws );
    	}
        // Checked because this can be called after onDestroy has nulled messenger.
        if( messenger != null ) {
            messenger.sendAllStashes();
            messenger.notifyUser( this, getString( R.string.attention ), getString( R.string.wandering_stash ), R.drawable.wan_stash_icon, (int)ws.getUniqueID( 1 ) );
        }
        // The magnet is consumed whether or not the insert succeeded.
        if( by_magnet ) {
            Item magnet_item = items.getItem( Item.Kind.MAGNET.id );
            magnet_item.decrease();
        }
    }

    public final void dismissStash( long stash_id ) {
        final Stash stash = stashes.getByID( stash_id );
        if( stash == null ) return; // not found. shouldn't occur, but...
        stashes.remove( stash );
        messenger.cancelNotification( this, (int)stash.getUniqueID( 1 ) );
        new Thread( new Runnable() {
            public void run() {
                synchronized( dbh ) {
                    stash.deleteFromDB( dbh );
                }
            }
        } ).start();
        messenger.sendAllStashes();
        // Increasing the count lengthens later wandering delays once it reaches 2, as computed in
        // onLocationChanged.
        dismiss_counter++;
    }

    
    private static final double STEALTH_BONUS_FACTOR = 1.5;  // reveal the stealth bonus above this boost factor

    public synchronized ArrayList<Item> getItems( long item_mode ) {
        return items.getItems( item_mode );
    }

    /**
     * Returns -1 for an unknown item, so it can be told apart from a known item with quantity 0.
     */
    public long getItemQty( long item_id ) {
        Item item = items.getItem( item_id );
        return item == null ? -1 : item.getQuantity(); 
    }
    
    public void resetDistance() {
        stalker.setDistance( 0 );
        messenger.sendUpdate( null, number_of_locs_obtained, stalker );
        // A new list replaces the path rather than clearing it, so code still holding the old list
        // keeps its points.
        locations = new ArrayList<>();
    }
}

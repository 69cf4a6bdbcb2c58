/*
 * Builds a randomly placed wandering stash near the owner's last known location on a background
 * thread and hands it back to the owner. The static create entry point admits one worker at a time
 * through a shared instance field, which run clears when it finishes. The worker picks a point
 * around the location and snaps it to a geocoded address when it can. It drops points beyond 5 km,
 * scales the reward by distance, and scatters three or four items whose blank value grows as the
 * stash gets closer.
 */
package com.seldatix.stash;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class WanderingCreator extends Thread {
    private final static String TAG = "WanderingCreator";
    private final static boolean DBG = true;
    private long starting_time = System.currentTimeMillis();
    private LocWatcher owner;
    private double max_dist, max_amount;
    private boolean magnet_was_used;
    private int increase_blank_by;
    
    /**
     * Holds the running worker, or null; it is read and written only inside the synchronized
     * static methods, so at most one worker is started at a time.
     */
    private static WanderingCreator instance;

    public static synchronized void create( LocWatcher _owner, double _max_dist, double _max_amount, int increase_blank_by, boolean magnet_was_used ) {
        // Without a last location there is nothing to wander around, so no worker starts.
        if( _owner.getLastLocation() == null ) return;
        if( instance != null ) {
            long alr_running = instance.howLong();
            Log.w( TAG, "Wandering creating thread still running "+alr_running+"ms" );
            // A worker older than 10 s is interrupted, but this call still returns without
            // starting another; a new worker can start only after the old thread clears the
            // instance.
            if( alr_running > 10000 )
                instance.interrupt();
            return;
        }
        instance = new WanderingCreator( _owner, _max_dist, _max_amount, increase_blank_by, magnet_was_used );
        instance.start();
    }
    
    private static synchronized void end() {
        instance = null;
    }
    
    public WanderingCreator( LocWatcher _owner, double _max_dist, double _max_amount, int _increase_blank_by, boolean _magnet_was_used ) {
        super("WanderingCreator");
        owner                = _owner;
        max_dist             = _max_dist;
        max_amount           = _max_amount;
        increase_blank_by    = _increase_blank_by;
        magnet_was_used      = _magnet_was_used;
    }
    @Override
    public void run() {
        try {
            Location our_loc = owner.getLastLocation();
            // The owner also serves as the Context for the geocoder; a null result (too distant or
            // failed) means the owner is not called back.
            WanderingStash newstash = create( owner, our_loc );
            if( newstash != null )
                owner.onWanderingStashDone( newstash, magnet_was_used );
        } catch( Exception e ) {
            Log.w( TAG, "Exception: "+e.getMessage() );            
        }
        // Reached after success or any caught exception, which frees the slot for the next create
        // call.
        end();
    }  
    private final long howLong() {
        return System.currentTimeMillis() - starting_time;
    } 
    private final  WanderingStash create( Context ctx, Location center_loc ) {
        try {
            // With max_dist 0 the spread is one WANDERING_RADIUS, and with max_dist 1 it is two.
            final double appearance_diameter = Consts.WANDERING_RADIUS + max_dist * Consts.WANDERING_RADIUS; // this value is in degrees
            if( DBG ) Log.d( TAG, "Max dist:"+max_dist+" Appearance diameter: "+appearance_diameter );
            Location stash_loc = wander(  center_loc, appearance_diameter );
            Address addr = snapToAddress( ctx, stash_loc );
            if( addr != null ) {
                stash_loc.setLatitude(  addr.getLatitude() );
                stash_loc.setLongitude( addr.getLongitude() );
            }
            // Measured after snapping, so an address far from the random point can push the
            // distance past the 5000 m limit.
            float dist = center_loc.distanceTo( stash_loc );
            if( dist > 5000 ) {
                Log.w( TAG, "Too distant, discarding" );
                return null;
            }
            WanderingStash wstash = new WanderingStash( stash_loc, addr != null ? addr.getThoroughfare() : "Unknown" );
            // the farther from the center, the bigger the amount
            Location std_loc = new Location( "tmp_loc" );
            // A point offset by the spread in both latitude and longitude gives the reference
            // distance that counts as full range.
            std_loc.setLatitude( center_loc.getLatitude() + appearance_diameter );
            std_loc.setLongitude( center_loc.getLongitude() + appearance_diameter );
            float floor_dist = center_loc.distanceTo( std_loc );
            // k is the distance as a fraction of that reference, capped at 1; for example, half
            // the reference gives k 0.5 and opt 0.25, which is a quarter of max_amount.
            double k =  Math.min( dist, floor_dist ) / floor_dist;
            double opt = Math.pow( k, 2 );
            wstash.amount = max_amount * opt;
            if( DBG ) Log.d( TAG, "blank before: "+increase_blank_by );
            // Closer stashes get a bigger boost: k 0 adds (int)(50/0.05) = 1000, k 0.5 adds
            // (int)(50/25.05) = 1, and k 1 adds 0.
            increase_blank_by += (int)(50 / (50 * k + 0.05));
            if( DBG ) Log.d( TAG, "blank after: "+increase_blank_by+", k: "+k+", dist: "+dist+", max dist: "+floor_dist );
            // Three items, or four after a magnet was used, each with a blank value one higher
            // than the one before.
            int to_scatter = 3;
            if( magnet_was_used )
                to_scatter++;
            for( int i = 0; i < to_scatter; i++ ) {
                wstash.addNewItemEx( false, increase_blank_by+i );
            }
            return wstash;
        } catch( Exception e ) {
            // Any failure is logged with the centre location, and the method returns null.
            Log.e( TAG, center_loc.toString(), e );
        }
        return null;
    }
    private final Location wander( Location center_loc, final double appearance_diameter ) {
        double lat = center_loc.getLatitude();
        double lng = center_loc.getLongitude();
        double bear = center_loc.getBearing();
        // A bearing of exactly 0 is treated as having no heading, and the point lands uniformly in
        // a square of side appearance_diameter centred on the location.
        if( bear == 0 ) {
            lat = lat + ( Math.random() - .5 ) * appearance_diameter;
            lng = lng + ( Math.random() - .5 ) * appearance_diameter;
        }
        else {
            double bearing_in_rads = Math.PI * bear / 180;
            double y = Math.sin( bearing_in_rads );
            double x = Math.cos( bearing_in_rads );
            // With a heading the square is shifted half the spread forward: the cosine of the
            // bearing moves latitude (north) and the sine moves longitude (east).
            lat = lat + (x * .5 + Math.random() - .5) * appearance_diameter;
            lng = lng + (y * .5 + Math.random() - .5) * appearance_diameter;
        }
        Location stash_loc = new Location("calculated");
        stash_loc.setLatitude(  lat );
        stash_loc.setLongitude( lng );
        return stash_loc;
    }
    
    
    private final Address snapToAddress( Context ctx, Location loc ) {
        try {
            Geocoder geocoder = new Geocoder(ctx);
            // Reverse lookup of one address; an IOException from the geocoder is caught below and
            // yields null.
            List<Address> list = geocoder.getFromLocation( loc.getLatitude(), loc.getLongitude(), 1 );
            if( list != null && list.size() > 0 ) {
                Address addr = list.get(0);
                if( addr != null ) {
                    if( DBG ) Log.d( TAG, "Got address: "+addr.toString() );
                    String fn = addr.getFeatureName();
                    // With probability PROB_FEATURELESS a named feature is dropped: an address
                    // string is rebuilt from the street, the second address line or locality,
                    // region and postcode, and the country, then geocoded forward; if that finds
                    // nothing, the original address is kept.
                    if( fn != null && fn.length() > 0 && Math.random() < Consts.PROB_FEATURELESS ) {
                        StringBuilder sb = new StringBuilder(200);
                        sb.append( addr.getThoroughfare() );
                        sb.append( ", " );
                        if( addr.getMaxAddressLineIndex() > 0 ) {
                            sb.append( addr.getAddressLine( 1 ) );
                            sb.append( ", " );
                        } else {
                            if( addr.getLocality() != null )
                                sb.append( addr.getLocality() );
                            sb.append( ", " );
                            sb.append( addr.getAdminArea() );
                            sb.append( " " );
                            sb.append( addr.getPostalCode() );
                            sb.append( ", " );
                        }
                        sb.append( addr.getCountryName() );
                        String featureless = sb.toString();
                        if( DBG ) Log.d( TAG, "Featureless: "+featureless );
                        List<Address> list1 = geocoder.getFromLocationName( featureless, 1 );
                        if( list1 != null && list1.size() > 0 ) {
                            addr = list1.get(0);
                            if( DBG ) Log.d( TAG, "Featureless address: "+addr.toString() );
                        }
                    }
                    double lat = addr.getLatitude(), lng = addr.getLongitude();
                    // A zero latitude or longitude is treated as a missing position, and the
                    // address is discarded.
                    if( lat != 0 && lng != 0 )
                        return addr;
                }
                else {
                    Log.e( TAG, "No address in the list" );
                }
            }
            else {
                Log.e( TAG, "Failed to get address list" );
            }
        } catch( IOException ex ) {
            Log.e( TAG, "", ex );
        }
        return null;
    }
}

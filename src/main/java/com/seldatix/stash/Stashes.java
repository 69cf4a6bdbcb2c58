/*
 * Holds all stashes in memory as a list, loads them from and saves them to the stashes table, and
 * runs game-wide steps such as growth, hot-stash election and expiry. checkExpirations queues
 * expired stashes in expired, and purgeExpired later removes them from the list and the database,
 * so the two are meant to be called in that order. add and remove recompute every stash's nearest
 * distance, which Stash.grow reads. The wandering-stash count is cached in wandering_count, with
 * -1 meaning it must be recounted.
 */
package com.seldatix.stash;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Stashes extends ArrayList< Stash > {
    private static final String  TAG = Stashes.class.getSimpleName();
    /**
     * -1 means unknown. add increments it only while it is known, while remove, restoreFromDB and
     * checkExpirations reset it, and getWanderingCount rebuilds it.
     */
    private int wandering_count = -1;
    /**
     * Stashes found expired by checkExpirations that are waiting for purgeExpired. It is null when
     * none are pending.
     */
    private ArrayList< Stash > expired;

    /**
     * Replaces the list contents with the table rows. super.add is used, so loading does not run
     * calcDistances or touch the count for each row.
     */
    public synchronized void restoreFromDB( final DbHelper db_helper ) {
        synchronized ( DbContract.Stashes.class ) {
            wandering_count = -1;
            removeAll( this );
            SQLiteDatabase db = db_helper.getReadableDatabase();
            final String[] fields = {
                    DbContract.Stashes._ID,
                    DbContract.Stashes.COLUMN_NAME_NAME,
                    DbContract.Stashes.COLUMN_NAME_LAT,
                    DbContract.Stashes.COLUMN_NAME_LNG,
                    DbContract.Stashes.COLUMN_NAME_AMOUNT,
                    DbContract.Stashes.COLUMN_NAME_STATUS,
                    DbContract.Stashes.COLUMN_NAME_CTIME,
                    DbContract.Stashes.COLUMN_NAME_LTIME,
                    DbContract.Stashes.COLUMN_NAME_GTIME,
                    DbContract.Stashes.COLUMN_NAME_FTIME,
                    DbContract.Stashes.COLUMN_NAME_ITEMS,
                    DbContract.Stashes.COLUMN_NAME_ITEM2,
                    DbContract.Stashes.COLUMN_NAME_BONUS,
                    DbContract.Stashes.COLUMN_NAME_MESSG,
            };
            Cursor cursor = null;
            try {
                cursor = db.query( DbContract.Stashes.TABLE_NAME, fields, null, null, null, null, null );
            } catch( SQLiteException e ) {
                Log.e( TAG, " SQL exception! ", e );
            }
            if( cursor == null || cursor.getCount() == 0 ) {
                Log.w( TAG, "No stashes in the DB" );
                if( cursor != null ) cursor.close();
                return;
            }
            for( boolean cont = cursor.moveToFirst(); cont; cont = cursor.moveToNext() ) {
                Stash s = Stash.createInstance( cursor );
                if( s != null ) // null if validation failed
                    super.add( s );
            }
            cursor.close();
        }
    }
    /**
     * A stash with no id, or whose update matched no row or failed, is inserted as a new row and
     * gets a new id.
     */
    public void saveToDB( final DbHelper db_helper ) {
        synchronized ( DbContract.Stashes.class ) {
            for( int i = 0; i < size(); i++ ) {
                Stash s = get( i );
                if( s.getID() < 0 || !s.updateInDB( db_helper ) )
                    s.insertToDB( db_helper );
            }
        }
    }
    /**
     * Uses super.remove, so wandering_count is not reset here; checkExpirations already did that
     * for expired wandering stashes. Distances are recomputed once after all removals.
     */
    public synchronized void purgeExpired( final DbHelper db_helper )  {
        if( expired == null ) return;

        synchronized ( DbContract.Stashes.class ) {
            for( Stash s : expired ) {
                super.remove( s );
                s.deleteFromDB( db_helper );
            }
            expired = null;
            calcDistances();
        }
    }

    @Override
    public synchronized boolean add( Stash s ) {
        if( s == null ) return false;
        if( s.getType() == WanderingStash.TYPE && wandering_count >= 0 )   // wandering stash
            wandering_count++;
        boolean added = super.add( s );
        calcDistances();
        return added;
    }
    @Override
    public synchronized boolean remove( Object o ) {
        wandering_count = -1;
        boolean removed = super.remove( o );
        calcDistances();
        return removed;
    }

    /**
     * Only base-type stashes block a new location. Wandering stashes are ignored.
     */
    public boolean isTooClose( Location loc ) {
        for( int i = 0; i < size(); i++ ) {
            Stash s = get( i );
            if( s.getType() != Stash.TYPE ) continue;
            float dist = loc.distanceTo( s.getLocation() );
            if( dist < Consts.MIN_DISTANCE_TO_STASH ) return true;
        }
        return false;
    }
    /**
     * Linear search by database id. It returns null and logs when no stash has that id, for
     * example before it has been inserted.
     */
    public Stash getByID( long id ) {
        for( int i = 0; i < size(); i++ ) {
            Stash s = get( i );
            if( s.getID() == id ) return s;
        }
        Log.e( TAG, "Can't get a Stash with ID=" + id );
        return null;
    }
    public void grow( Location me_loc, double dup_f ) {
        for( int i = 0; i < size(); i++ ) {
            Stash s = get( i );
            s.grow( me_loc, dup_f );
        }
    }
    /**
     * Returns only expired base-type stashes, or null if none expired, while every expired stash
     * of any type is queued for purgeExpired. A frozen stash is never reported.
     */
    public synchronized List< Stash > checkExpirations() {
        List< Stash > exps = null;
        for( Stash s : this ) {
            if( s.isNeverExpired() )
                continue;
            long ttl = s.timeToExpiration();
            if( ttl >= 0 ) continue;

            if( exps == null )
                exps = new ArrayList< Stash >();

            if( s.getType() == Stash.TYPE )
                exps.add( s );
            if( s.getType() == WanderingStash.TYPE )
                wandering_count = -1;

            if( expired == null )
                expired = new ArrayList< Stash >();
            expired.add( s );
        }
        return exps;
    }
    public void enableBoostExcept( long exception ) {
        for( int i = 0; i < size(); i++ ) {
            Stash s = get( i );
            if( s.getID() != exception )
                s.setBoostEnabled();
        }
    }
    /**
     * Clears hot on every stash, then elects one with probability 1 - 5/(5+n). Example: 5 stashes
     * give 0.5 and 15 give 0.75. It makes up to n random picks, skipping non-base stashes and
     * those with amount above 100. The result is a list index, not an id, or -1 when nothing was
     * elected.
     */
    public synchronized long electNewHot() {
        int cnt = size();
        if( cnt == 0 ) return -1;
        for( Stash s : this )
            s.setHot( false );
        double p = probFunc( cnt );
        if( Math.random() > p ) return -1;
        for( int tries = 0; tries < cnt; tries++ ) {
            int next = (int)( Math.random()*cnt );
            if( next >= size() ) continue;
            Stash s = get( next );
            if( s.getType() != Stash.TYPE )
                continue;
            if( s.getAmount() > 100 )
                continue;
            s.setHot( true );
            return next;
        }
        return -1;
    }
    private final double probFunc( int n ) {
        return 1 - 5.0/( 5 + n );
    }
    /**
     * Each stash gets the distance to its closest other non-wandering stash. Wandering stashes get
     * a distance too but are never used as neighbours. A lone stash, or one with no valid
     * neighbour, gets 50. This costs n² distance calls.
     */
    public void calcDistances() {
        int sz = this.size();
        if( sz == 0 )
            return;
        if( sz == 1 ) {
            get( 0 ).setNearestDistance( 50 );
            return;
        }
        for( int i = 0; i < sz; i++ ) {
            Stash si = get( i );
            Location li = si.getLocation();
            if( li == null )
                continue;
            float dist = Float.MAX_VALUE;
            for( int j = 0; j < sz; j++ ) {
                Stash sj = get( j );
                if( si == sj ) continue;
                if( sj.getType() == WanderingStash.TYPE ) continue;
                float dij = li.distanceTo( sj.getLocation() );
                dist = Math.min( dij, dist );
            }
            if( dist == Float.MAX_VALUE ) dist = 50;
            si.setNearestDistance( dist );
        }
    }

    /**
     * Recounts only when the cache is -1, then keeps the count until add, remove or expiry changes
     * it.
     */
    public synchronized int getWanderingCount() {
        if( wandering_count >= 0 )
            return wandering_count;
        wandering_count = 0;
        int sz = this.size();
        for( int i = 0; i < sz; i++ ) {
            Stash si = get( i );
            if( si.getType() == WanderingStash.TYPE ) wandering_count++;
        }
        return wandering_count;
    }
}

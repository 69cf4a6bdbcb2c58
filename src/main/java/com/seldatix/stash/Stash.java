/*
 * Models one stash: a location with an amount, a bonus, timestamps, two item bitmasks and a status
 * bitmask, copied to and from a Parcel and a database row. Growth, boosting and item rolls change
 * the amount, the items and the expiry time, and the status flags decay on their own as time
 * passes. A new stash gets its starting amount from initAmount. grow needs the nearest-stash
 * distance that Stashes.calcDistances sets first. All database methods lock on
 * DbContract.Stashes.class, the same lock Stashes uses, so list and row changes do not interleave.
 */
package com.seldatix.stash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

/**
 * createInstance(int) and createInstance(Cursor) pick this class or WanderingStash from the
 * STATUS_WANDERING bit of the status.
 */
public class Stash implements Parcelable {
    private   final static boolean DBG  = false;
    private   final static String TAG   = Stash.class.getSimpleName();
    public    final static int TYPE = 0;
    /**
     * Bits of status. HOT is cleared on every boost, NO_BOOST is cleared after two days by
     * isBoostEnabled, and FLAMED expires by time in boost and isFlamed.
     */
    protected final static int
        STATUS_HOT       = 1 << 0,
        STATUS_NO_BOOST  = 1 << 1,
        STATUS_WANDERING = 1 << 2,
        STATUS_FLAMED    = 1 << 3;

    /**
     * Stays -1 until insertToDB stores the row id; updateInDB and deleteFromDB match rows by it.
     */
    private long id = -1;
    private Location location;
    private String   name, message;
    protected int    status, bonus;
    protected double amount;
    /**
     * time_to_gone is an absolute time in milliseconds, or -1 for a stash that never expires.
     * last_boosted is -1 until the first boost, and both grow and getDescription treat values of 0
     * or less as "never".
     */
    protected long   new_items, new_item2, time_created, last_boosted, time_to_gone, last_flamed;
    /**
     * Set by Stashes.calcDistances and read only by grow, where 0 means no growth. It is not
     * parcelled or stored.
     */
    private float nearest;

    public Stash() {
    }
    public Stash( Location _l, String _n ) {
        location     = _l;
        name         = _n;
        time_created = System.currentTimeMillis();
        last_boosted = -1;
        // Default lifetime is 7 days.
        time_to_gone = time_created + Consts.EXPIRATION_INTERVAL;
    }
    /**
     * Must read fields in exactly the order writeToParcel writes them. bonus comes last there too,
     * and nearest is not parcelled.
     */
    protected Stash( Parcel in ) {
        id           = in.readLong();
        location     = in.readParcelable(Location.class.getClassLoader());
        name         = in.readString();
        message      = in.readString();
        status       = in.readInt();
        amount       = in.readDouble();
        new_items    = in.readLong();
        new_item2    = in.readLong();
        time_created = in.readLong();
        last_boosted = in.readLong();
        time_to_gone = in.readLong();
        last_flamed  = in.readLong();
        bonus        = in.readInt();
    }

    /**
     * type is a status bitmask, not a TYPE constant: any value with the STATUS_WANDERING bit set
     * gives a WanderingStash.
     */
    public static Stash createInstance( int type ) {
        if( (type & STATUS_WANDERING) != 0 )
            return new WanderingStash();
        else
            return new Stash();
    }
    public void setMessage( String msg ) {
        message = msg;
    }
    public void setNearestDistance( float d ) {
        nearest = d;
    }
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append( " Stash ID=" ).append( id ).append( " name='" ).append( name ).append( "' loc=" );
        if( location == null ) s.append( "null" );
        else                   s.append( location.toString() );
        s.append( getDescription(false) );
        return s.toString();
    }
    /**
     * Builds the "Created", optional "Expires on", optional "Last visited" and optional "Bonus"
     * lines. Each line is preceded by a separator, so the result always starts with a line break.
     */
    public String getDescription( boolean html ) {
        StringBuilder sb = new StringBuilder( 100 );
        String l = ( html ? "<br/>" : "\n" );
        sb.append( l );
        sb.append( "Created: " ).append( Consts.df.format( new Date( time_created ) ) );
        if( !isNeverExpired() ) {
            sb.append( l );
            // Highlighted in red only for HTML output, for non-wandering stashes with under 24
            // hours left.
            boolean close = html && (status & STATUS_WANDERING) == 0 && timeToExpiration() < Consts.DAY;
            if( close ) sb.append( "<font color='red'>" );
            sb.append( "Expires on: " ).append( Consts.df.format( new Date( time_to_gone ) ) );
            if( close ) sb.append( "</font>" );
        }
        if( last_boosted > 0 ) {
            sb.append( html ? "<br/>" : "\n" );
            sb.append( "Last visited: " ).append( Consts.df.format( new Date( last_boosted ) ) );
        }
        // getType is overridable, so a subclass that reports another type gets no Bonus line.
        if( getType() == TYPE ) {
            sb.append( l ).append( "Bonus: ").append(bonus);
        }
        return sb.toString();
    }
    public long getID() {
        return id;
    }
    /**
     * Derived only from the creation time, so two stashes created in the same millisecond with the
     * same extra give the same value.
     */
    public long getUniqueID( int extra ) {
        return time_created + extra;
    }
    public Location getLocation() { return location; }
    public String getName() { return name; }
    public double getAmount() {
        return amount;
    }
    public int getBonus() { return bonus; }
    public long getLastTouched() {
        return last_boosted;
    }
    public int  getStatus() { return status; }
    public int  getType()   { return TYPE;   }
    public long[] getNewItems() {
        return new long[] { new_items, new_item2 };
    }
    public boolean isNeverExpired() {
        return time_to_gone == -1;
    }
    public long timeOfExpiration() {
        return time_to_gone;
    }
    /**
     * Negative once the expiry time has passed, which is how Stashes.checkExpirations detects it.
     * It returns Long.MAX_VALUE for a frozen stash.
     */
    public long timeToExpiration() {
        return isNeverExpired()? Long.MAX_VALUE : time_to_gone - System.currentTimeMillis();
    }
    public int describeContents() {
        return 0;
    }
    /**
     * The field order here is the wire format that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeParcelable(location, flags);
        out.writeString(name);
        out.writeString(message);
        out.writeInt(status);
        out.writeDouble(amount);
        out.writeLong(new_items);
        out.writeLong(new_item2);
        out.writeLong(time_created);
        out.writeLong(last_boosted);
        out.writeLong(time_to_gone);
        out.writeLong(last_flamed);
        out.writeInt(bonus);
    }
    public static final Parcelable.Creator<Stash> CREATOR = new Parcelable.Creator<Stash>() {
        public Stash createFromParcel(Parcel in) {
            return new Stash(in);
        }

        public Stash[] newArray(int size) {
            return new Stash[size];
        }
    };
    /**
     * Reads the status column first to choose the class. If that column is missing, t stays 0 and
     * a base Stash is built. A row with latitude or longitude exactly 0.0 counts as invalid and
     * yields null, which Stashes.restoreFromDB skips.
     */
    public static Stash createInstance( Cursor cursor ) {
        int t = 0;
        try {
            t = cursor.getInt( cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_STATUS ) );
        } catch( IllegalArgumentException e ) {
            Log.e( TAG, "", e );
        }
        Stash s = Stash.createInstance( t );
        s.readFromDB( cursor );
        if( s.location.getLongitude() == 0.0 || s.location.getLatitude() == 0.0 ) {
            Log.e( TAG, "Invalid stash location " + s );
            return null;
        }
        return s;
    }

    // Database
    public void readFromDB( Cursor cursor ) {
        try {
            id           = cursor.getLong( cursor.getColumnIndexOrThrow( DbContract.Stashes._ID ) );
            name         = cursor.getString( cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_NAME ) );
            location     = new Location( "from_db" );
            location.setLatitude( cursor.getDouble( cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_LAT ) ) );
            location.setLongitude( cursor.getDouble( cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_LNG ) ) );
            amount       = cursor.getDouble( cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_AMOUNT ) );
            status       = cursor.getInt(    cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_STATUS ) );
            time_created = cursor.getLong(   cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_CTIME ) );
            last_boosted = cursor.getLong(   cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_LTIME ));
            time_to_gone = cursor.getLong(   cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_GTIME ) );
            last_flamed  = cursor.getLong(   cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_FTIME ) );
            new_items    = cursor.getLong(   cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_ITEMS ));
            new_item2    = cursor.getLong(   cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_ITEM2 ));
            bonus        = cursor.getInt(    cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_BONUS ));
            message      = cursor.getString( cursor.getColumnIndexOrThrow( DbContract.Stashes.COLUMN_NAME_MESSG ));
        } catch( IllegalArgumentException e ) {
            Log.e( TAG, "read from DB has failed", e );
        }
        if( DBG )
            Log.d( TAG, "Read from DB: " + this );
    }
    private ContentValues getValues() {
        ContentValues vals = new ContentValues();
        vals.put( DbContract.Stashes.COLUMN_NAME_NAME, name );
        vals.put( DbContract.Stashes.COLUMN_NAME_LAT, location.getLatitude() );
        vals.put( DbContract.Stashes.COLUMN_NAME_LNG, location.getLongitude() );
        vals.put( DbContract.Stashes.COLUMN_NAME_AMOUNT, amount );
        vals.put( DbContract.Stashes.COLUMN_NAME_STATUS, status );
        vals.put( DbContract.Stashes.COLUMN_NAME_CTIME, time_created );
        vals.put( DbContract.Stashes.COLUMN_NAME_LTIME, last_boosted );
        vals.put( DbContract.Stashes.COLUMN_NAME_GTIME, time_to_gone );
        vals.put( DbContract.Stashes.COLUMN_NAME_FTIME, last_flamed );
        vals.put( DbContract.Stashes.COLUMN_NAME_ITEMS, new_items );
        vals.put( DbContract.Stashes.COLUMN_NAME_ITEM2, new_item2 );
        vals.put( DbContract.Stashes.COLUMN_NAME_BONUS, bonus );
        vals.put( DbContract.Stashes.COLUMN_NAME_MESSG, message );
        return vals;
    }
    /**
     * On failure id keeps the value it had before, -1 for a stash never stored, and that value is
     * also returned.
     */
    public long insertToDB( final DbHelper dbHelper ) {
        synchronized ( DbContract.Stashes.class ) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            final ContentValues contentValues = getValues();
            try {
                id = db.insertOrThrow( DbContract.Stashes.TABLE_NAME, null, contentValues );
            } catch( SQLiteException e ) {
                Log.e( TAG, " insert exception!", e );
            }
            if( id == -1 ) {
                Log.e( TAG, "Can't insert a record. Values: " + contentValues.toString() );
            } else {
                if( DBG ) Log.d( TAG, "New ID=" + id );
            }
            return id;
        }
    }
    /**
     * Returns false when no row has this id or when any exception occurs. Stashes.saveToDB then
     * falls back to insertToDB.
     */
    public boolean updateInDB( final DbHelper dbHelper ) {
        synchronized ( DbContract.Stashes.class ) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                int rows = db.update(
                        DbContract.Stashes.TABLE_NAME,
                        getValues(),
                        "_id=?",
                        new String[] { "" + id } );
                if( rows > 0 ) {
                    if( DBG ) Log.d( TAG, "Updated " + rows + " record(s)" );
                    return true;
                } else {
                    Log.e( TAG, "Can't update record with ID " + id );
                    return false;
                }
            } catch( Exception e ) {
                Log.e( TAG, "Probably, not compatible version of DB", e );
                return false;
            }
        }
    }
    /**
     * Returns false when no row matched the id, for example when it is still -1.
     */
    public boolean deleteFromDB( final DbHelper dbHelper ) {
        synchronized ( DbContract.Stashes.class ) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rows = db.delete(
                    DbContract.Stashes.TABLE_NAME,
                    "_id=?",
                    new String[] { "" + id } );
            if( rows > 0 ) {
                if( DBG ) Log.d( TAG, "Deleted " + rows + " record" + (rows==1? "" : "s") );
            } else {
                Log.e( TAG, "Can't delete a record with ID " + id );
                return false;
            }
            return true;
        }
    }
    //
    // power
    //
    public void initAmount( float distance, float speed ) {
        float amt = distance*speed/100/(speed > Consts.RIDE_SPEED? 12 : 1);
        // normalize
        amount = amt/10.0;
        // An amount above the cap is replaced by a random value in (MAX/2, MAX], because
        // Math.random() is in [0, 1). bonus still uses the unnormalized amt.
        if( amount > Consts.MAX_INITIAL_AMOUNT ) amount = Consts.MAX_INITIAL_AMOUNT - Math.random()*Consts.MAX_INITIAL_AMOUNT/2;
        bonus = (int)amt;
    }
    /**
     * Each call adds to amount a product of four factors scaled by dup_f. Speed gives 0.9 +
     * 0.02*speed. Spacing gives 1 - M/(nearest+M): it is 0 when nearest is 0 and nears 1 for
     * isolated stashes. Distance from the player gives H/(dist+H), which is 0.5 at dist == H. Age
     * gives 300000/(ltt/(bonus+32)+300000).
     */
    public void grow( Location me_loc, double dup_f ) {
        float dist = location.distanceTo( me_loc );
        // Time since the last boost, or since creation if the stash was never boosted.
        long ltt = System.currentTimeMillis() - ( last_boosted > 0 ? last_boosted : time_created );

        double dlt = dup_f * ( 0.9 + 0.02 * me_loc.getSpeed()  )*
                             ( 1.0f - Consts.MIN_DIST_TO_GROW / ( nearest+Consts.MIN_DIST_TO_GROW ) )*
                             ( Consts.DIST_FROM_CUR_TO_HALF_GROW / ( dist + Consts.DIST_FROM_CUR_TO_HALF_GROW ) )*
                             ( 300000.0 / ( ltt/(bonus+32.0) + 300000.0 ) );
        amount += dlt/Consts.STASH_GAIN_RATIO;
        // A timed stash also gains dlt seconds of lifetime. A frozen stash (-1) is left unchanged.
        if( time_to_gone > 0 )
            time_to_gone += dlt*1000.0;

        if( DBG ) Log.d( TAG, "Added " + dlt + " amount:" + amount );
    }
    public void addAmount( double a ) {
        amount += a;
    }
    // returns coefficient
    public float boost( int owner_level, int max_ratio, int boost_ratio ) {
        boolean isYours = ( owner_level & 1 ) != 0;
        // Keeps old_amount at 1 or more, so the returned ratio is never a division by zero.
        if( amount < 1 ) amount += 1;
        final double old_amount = amount;
        if( isYours ) {
            double happy = Math.random();
            double mult = 4.0;
            // The multiplier starts at 4. It drops to 2 above 100 or when happy <
            // PROB_BOOST_TRIPLE, else to 3 when happy < 0.94. So 4 remains only when amount is at
            // most 100 and happy is at least both thresholds.
            if( amount > 100 || happy < Consts.PROB_BOOST_TRIPLE ) {
                // big chunks less frequent
                mult = 2;
            } else
            if( happy < 0.94f ) {
                mult = 3;
            }
            amount *= mult;
            if( DBG ) Log.d( TAG, "Boosted by " + amount/old_amount + " times. " + message );
        } else {
            // For someone else's stash each factor is 1 - top/(top+initial+x), rising toward 1.
            // Example: boost_ratio 2 gives 0.5, max_ratio 8 gives 1-10/20 = 0.5, and bonus 8 gives
            // 0.5. At amount 16, dlt = 0.125*(4+4) = 1.
            final double f_of_ratio = asymptote( 2f, 0, boost_ratio );
            final double f_of_items = asymptote( 10f, 2, max_ratio );
            final double f_of_level = asymptote( 10f, 2, bonus );
            double dlt = f_of_ratio * f_of_items * f_of_level * ( Math.sqrt( amount ) + 4 );
            amount += dlt;
            if( DBG ) Log.d( TAG, "Added " + dlt + " r:" + boost_ratio + " lev:" + bonus + " am:" + amount + " " + message );
        }
        long curr_time = System.currentTimeMillis();
        // The flame flag is dropped after MIN_OVERHEAT_TIME since last_flamed. Unlike isFlamed,
        // this check adds no amount-based extension.
        if( ( status & STATUS_FLAMED ) != 0 )
            if( curr_time - last_flamed > Consts.MIN_OVERHEAT_TIME ) {
                status &= ~STATUS_FLAMED;
                if( DBG ) Log.d( TAG, "Flame is not expired" );
            }
        last_boosted = curr_time;
        setHot( false );
        // A larger max_ratio lowers the no-item weight in the roll, making an item more likely.
        addNewItemEx( isYours, -max_ratio );

        // Blocks further boosts until setBoostEnabled is called or isBoostEnabled sees two days
        // pass. A timed stash also gets one extra day.
        status |= STATUS_NO_BOOST;
        if( time_to_gone > 0 )
            time_to_gone += Consts.DAY;
        return (float)(amount/old_amount);
    }
    protected void addNewItem( boolean yours ) {
        addNewItemEx( yours, 0 );
    }
    /**
     * new_items and new_item2 hold one bit per Item.Kind flag. A roll on a kind sets its new_items
     * bit if clear, or moves a set bit from new_items to new_item2. Weights are
     * birth_probability/prob_sum, and the corr share of prob_sum is the chance that nothing is
     * added. Example: weights 30 and 20 with corr 50 give the first kind for rand < 0.3, the
     * second for 0.3 to 0.5, and no item otherwise.
     */
    protected void addNewItemEx( boolean yours, int rand_cor ) {
        int corr = yours ? 0 : Item.Kind.NO_ITEM_PROB;
        corr += rand_cor;
        if( corr < 0 ) corr = 0;
        int prob_sum = corr + Item.Kind.getTotalBirthProbability();
        int flags_cnt = 0;
        long flag = 1;
        // The loop ends when the shift reaches the sign bit, so bits 0 to 62 are counted.
        while( flag > 0 ) {
            if( ( new_items & flag ) != 0 || ( new_item2 & flag ) != 0 ) flags_cnt++;
            flag <<= 1;
        }
        // Once more than three kinds are held, only those kinds can be rolled. Weights of skipped
        // kinds are not added, so the no-item chance grows.
        boolean corner = flags_cnt > 3;
        double rand_prob = Math.random();
        double sub_prob = 0;
        flag = 1;
        while( flag > 0 ) {
            if( corner ) {
                if( ( new_items & flag ) == 0 && ( new_item2 & flag ) == 0 ) {
                    flag <<= 1;
                    continue;
                }
            }
            Item.Kind ik = Item.Kind.getInstance( flag );
            // Outside corner mode, the first flag without an Item.Kind ends the scan, and no item
            // is added.
            if( ik == null ) break;
            sub_prob += (double)ik.birth_probability / prob_sum;
            if( rand_prob < sub_prob ) {
                if( ( new_items & flag ) != 0 ) {
                    new_items &= ~flag;
                    new_item2 |= flag;
                } else
                    new_items |= flag;
                break;
            }
            flag <<= 1;
        }
    }
    public void setHot( boolean hot ) {
        setHot( hot, false );
    }
    /**
     * Returns true only when a forced flame on a never-expiring stash starts a new
     * EXPIRATION_INTERVAL lifetime.
     */
    public boolean setHot( boolean hot, boolean force ) {
        if( hot ) {
            status |= STATUS_HOT;
            if( force ) {
                status |= STATUS_FLAMED;
                last_flamed = System.currentTimeMillis();
                if( isNeverExpired() ) {
                    setClock( Consts.EXPIRATION_INTERVAL );
                    return true;
                }
            }
        } else
            status &= ~STATUS_HOT;
        return false;
    }
    public boolean isHot() { return ( status & STATUS_HOT ) != 0; }
    /**
     * The flame lasts MIN_OVERHEAT_TIME plus one hour per unit of amount. Example: amount 2 adds
     * 7,200,000 ms. After that the flag is cleared here as a side effect.
     */
    public final boolean isFlamed() {
        long now =  System.currentTimeMillis();
        long fd = now - last_flamed;
        double extension = amount * 1000 * 60*60;
        if( fd > Consts.MIN_OVERHEAT_TIME + extension ) {
            if( DBG ) Log.d( TAG, "The flame has gone out! " + extension );
            status &= ~STATUS_FLAMED;
        }
        return ( status & STATUS_FLAMED ) != 0;
    }
    public void setBoostEnabled() {
        status &= ~STATUS_NO_BOOST; // lower the flag
    }
    public boolean isBoostEnabled() {
        boolean boost_disabled = ( status & STATUS_NO_BOOST ) != 0;
        if( !boost_disabled )
            return true;
        long cur_time = System.currentTimeMillis();
        // A NO_BOOST flag older than two days since the last boost clears itself, so the stash can
        // be boosted again without an explicit reset.
        if( cur_time - last_boosted > 2*Consts.DAY ) {
            setBoostEnabled(); // lower an expired flag
            if( DBG ) Log.d( TAG, "Setting boost enabled on time" );
            return true;
        }
        return false;
    }
    /**
     * Replaces the expiry time, and also turns a frozen stash back into a timed one.
     */
    public long setClock( long time_to_live ) {
        long cur_time = System.currentTimeMillis();
        time_to_gone = cur_time + time_to_live;
        return time_to_gone;
    }
    /**
     * Frozen (-1) or other negative times are returned unchanged and are not extended.
     */
    public long prolong( long _period ) {
        if( time_to_gone < 0 )
            return time_to_gone;
        time_to_gone += _period;
        return time_to_gone;
    }
    public void freeze() {
        time_to_gone = -1;
    }
    /**
     * Equals 0 at passed = -initial_level and rises toward 1 as passed grows. top sets how fast it
     * rises, and initial_level shifts the start.
     */
    private double asymptote( float top, float initial_level, double passed ) {
        //            top
        //  y = 1 - --------
        //          top+x+il
        return 1 - top/( top+initial_level+passed );
    }
}

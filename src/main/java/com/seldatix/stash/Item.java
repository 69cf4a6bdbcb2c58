/*
 * Models one stored entry: a kind identified by a single bit id, a count, and the signed size of
 * its last change, plus a row type that separates inventory items from plain stored values. The
 * nested Kind table maps each bit to a spawn weight, a starting count and name, description and
 * icon resources, and an Item finds its kind through Kind.getInstance by id. Items cross component
 * boundaries as Parcelables and persist as table rows keyed by type and id, with every database
 * method locked on DbContract.Items.class.
 */
package com.seldatix.stash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Item implements Parcelable {
    final private static String TAG = "Item";
    /**
     * Row type written to the type column; stays 0 unless a constructor sets it, and it is not
     * carried through a Parcel.
     */
    private int    type;
    private long   id;
    private long   quantity;
    /**
     * Positive after increase and negative after decrease; it travels in Parcels but is not
     * written to the database.
     */
    private int    incby; // how much the record was last increased by

    /**
     * Each constant's id is a distinct single bit, so sets of kinds can be combined and tested as
     * masks.
     */
    public enum Kind {
        SEED  ( 0x00001, 4, 8, new int[] { R.string.item_seed,      R.string.desc_seed,      R.drawable.seed          } ),
        FLAME ( 0x00002, 2, 0, new int[] { R.string.item_flame,     R.string.desc_flame,     R.drawable.flame         } ),
        LOOK  ( 0x00004, 16,20,new int[] { R.string.item_look,      R.string.desc_look,      R.drawable.look          } ),
        MAGNET( 0x00008, 6, 0, new int[] { R.string.item_magnet,    R.string.desc_magnet,    R.drawable.magnet        } ),
        ADDTTL( 0x00010, 6, 1, new int[] { R.string.item_addttl,    R.string.desc_addttl,    R.drawable.hour_glass    } ),
        BINOCL( 0x00020, 6, 0, new int[] { R.string.item_binocular, R.string.desc_binocular, R.drawable.binoculars     } ),
        ICE   ( 0x00040, 2, 0, new int[] { R.string.item_ice,       R.string.desc_ice,       R.drawable.ice           } ),
        BOOST ( 0x00080, 2, 0, new int[] { R.string.item_boost,     R.string.desc_boost,     R.drawable.boost         } ),
        STAR  ( 0x00100, 8, 0, new int[] { R.string.item_star,      R.string.desc_star,      R.drawable.star          } ),
        ADDTTL2(0x00200, 4, 0, new int[] { R.string.item_addttl2,   R.string.desc_addttl2,   R.drawable.hour_glass2    } ),
        ;
        public long id;
        public int birth_probability;
        public int initial_qty;
        /**
         * Ten bits, 0x001 through 0x200, one per constant.
         */
        public static final long MASK_ALL = 0x3FF;
        public static final long MASK_APPLY = 0x3FE;  // everything but the SEED
        public static final int NO_ITEM_PROB = 50;
        private int    res_ids[];
        public static final int RES_NAME = 0; // name resource index in the res_ids array
        public static final int RES_DESC = 1; // description resource index in the res_ids array
        public static final int RES_ICON = 2; // icon (drawable) resource index in the res_ids array
        Kind( long id, int birth_prob ) {
            this( id ,birth_prob, 0, null );
        }
        Kind( long id, int birth_prob, int initial_qty, int[] res_ids ) {
            this.id = id;
            this.birth_probability = birth_prob;
            this.initial_qty = initial_qty;
            this.res_ids = res_ids;
        }
        /**
         * Linear scan over the constants; returns null when id is not exactly one kind's bit, for
         * example a combined value like 0x3.
         */
        public static Kind getInstance( long id ) {
            for( Kind k : Kind.values() ) if( k.id == id ) return k;
            return null;
        }
        /**
         * what is one of RES_NAME, RES_DESC or RES_ICON.
         */
        public int getResId( int what ) {
            return res_ids[what];
        }
        /**
         * Sum of all weights, which is 4+2+16+6+6+6+2+2+8+4 = 56 with the current table.
         */
        public static int getTotalBirthProbability() {
            int sum = 0;
            for( Kind k : Kind.values() ) sum += k.birth_probability;
            return sum;
        }
    }
    
    public Item() {}
    public Item( int type_ ) { type = type_; }
    /**
     * Uses type 0, which Items names ITEM_TYPE_ITEM.
     */
    public Item( long id_, long qty ) {
        this( 0, id_, qty );
    }
    public Item( int type_, long id_, long qty ) {
        type = type_;
        id = id_;
        quantity = qty;
    }
    /**
     * Records by as the last change so that getLastInc can report it.
     */
    public final void increase( int by ) {
        Log.d( TAG, "Item " + id + " increasing by " + by );
        incby = by;
        quantity += by;
    }
    public final boolean decrease() {
        return decrease( 1 );
    }
    /**
     * Only an exact zero count is refused; any other count goes down by the full amount, so a
     * count of 1 decreased by 3 becomes -2. Returns true when the change was applied.
     */
    public final boolean decrease( int by ) {
        if( quantity == 0 ) return false;  // nothing to decrease
        incby = -by;
        quantity -= by;
        return true;
    }
    public String toString() {
        return " Item Type=" + type + " ID=" + id + " quantity=" + quantity;
    }
    public final  long getID() {
        return id;
    }
    /**
     * Null when the id matches no kind, because getResId then gives -1.
     */
    public final String getName( Context ctx ) {
        int name_id = getResId( Kind.RES_NAME );
        return name_id > 0 ? ctx.getString( name_id ) : null;
    }
    public final String getDescription( Context ctx ) {
        int desc_id = getResId( Kind.RES_DESC );
        return desc_id > 0 ? ctx.getString( desc_id ) : null;
    }
    public final  int getIconResId() {
        return getResId( Kind.RES_ICON );
    }
    /**
     * Returns -1 for ids that match no Kind, otherwise the resource from that kind's table.
     */
    public final  int getResId( int what ) {
        Kind k = Kind.getInstance( id );
        if( k == null ) return -1;
        return k.getResId( what );
    }
    public final long getQuantity() {
        return quantity;
    }
    public final int getLastInc() {
        return incby;
    }
    /**
     * Reads in the same order writeToParcel writes: id, quantity, incby; type is not in the Parcel
     * and stays 0.
     */
    protected Item( Parcel in ) {
        id       = in.readLong();
        quantity = in.readLong();
        incby    = in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeLong( id );
        dest.writeLong( quantity );
        dest.writeInt( incby );
    }
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel( Parcel in ) {
            return new Item( in );
        }
        @Override
        public Item[] newArray( int size ) {
            return new Item[size];
        }
    };
    /**
     * Expects a cursor positioned on a row that has the item id and value columns; a missing
     * column is logged and the fields not yet read keep their old values.
     */
    public void readFromDB( final Cursor c ) {
        try {
            id = c.getLong( c.getColumnIndexOrThrow( DbContract.Items.COLUMN_NAME_ITEMID ) );
            quantity = c.getLong( c.getColumnIndexOrThrow( DbContract.Items.COLUMN_NAME_VALUE ) );
        }
        catch( IllegalArgumentException e ) {
            Log.e( TAG, "read from DB has failed", e );
        }
    }
    /**
     * Columns for the three persisted fields; incby is not stored.
     */
    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put( DbContract.Items.COLUMN_NAME_TYPE, type );
        values.put( DbContract.Items.COLUMN_NAME_ITEMID, id );
        values.put( DbContract.Items.COLUMN_NAME_VALUE, quantity );
        return values;
    }
    /**
     * Adds a new row and returns its row id without checking for an existing row with the same
     * type and id, which is why callers try updateInDB first.
     */
    public long insertToDB( DbHelper hs ) {
        synchronized( DbContract.Items.class ) {
            SQLiteDatabase db = hs.getWritableDatabase();
            ContentValues values = getValues();
            long rid = db.insertOrThrow( DbContract.Items.TABLE_NAME, null, values );

            if( rid == -1L ) {
                Log.e( TAG, "Can't insert a record. Values: " + values.toString() );
            }
            Log.d( TAG, "Item " + this.toString() + " saved to the DB record " + id );
            return rid;
        }
    }
    /**
     * Matches on both type and id, so an item row and a value row with the same id stay separate.
     * True when at least one row changed; false when nothing matched or on any exception, which is
     * logged.
     */
    public boolean updateInDB( DbHelper hs ) {
        synchronized( DbContract.Items.class ) {
            try {
                SQLiteDatabase db = hs.getReadableDatabase();
                ContentValues values = getValues();
                int nur = db.update( DbContract.Items.TABLE_NAME, values,
                    "type=? and id=?",
                    new String[] { String.valueOf( type ), String.valueOf( id ) }
                );
                if( nur <= 0 ) {
                    Log.d( TAG, "No record with ID " + id );
                }
                else {
                    return true;
                }
            }
            catch( Exception e ) {
                Log.e( TAG, "Probably, not compatible version of DB", e );
            }
            return false;
        }
    }
    /**
     * True when at least one row with this type and id was removed.
     */
    public boolean deleteFromDB( DbHelper hs ) {
        synchronized( DbContract.Items.class ) {
            SQLiteDatabase db = hs.getWritableDatabase();
            int nur = db.delete( DbContract.Items.TABLE_NAME,
                "type=? and id=?",
                new String[] { String.valueOf( type ), String.valueOf( id ) }
            );
            if( nur <= 0 ) {
                Log.e( TAG, "Can't delete a record with ID " + id );
                return false;
            }
            return true;
        }
    }

}

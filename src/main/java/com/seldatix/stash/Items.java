/*
 * Keeps the inventory as a list of Items and moves it to and from the items table, where rows of
 * type ITEM_TYPE_ITEM hold inventory counts and rows of type ITEM_TYPE_VALUE hold single numbers
 * such as wealth and distance. Loading selects kinds by bit mask, saving tries an update and falls
 * back to an insert, and new items arrive as two bit words that are decoded and merged into the
 * list. All database access holds the DbContract.Items.class lock that Item also takes; Java
 * monitors are reentrant, so nested calls from here into Item do not block.
 */
package com.seldatix.stash;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.seldatix.stash.Item.Kind;

import java.util.ArrayList;

public class Items extends ArrayList<Item> {
	private static final String TAG = "Items";
    public final static int ITEM_TYPE_ITEM = 0;
    public final static int ITEM_TYPE_VALUE = 1;
    public final static long VAL_WEALTH = 1L;
    public final static long VAL_DISTANCE = 2L;
    private static String[] projection = new String[] {
        DbContract.Items.COLUMN_NAME_ITEMID,
        DbContract.Items.COLUMN_NAME_VALUE
    };
	/**
	 * Starting inventory used when nothing is stored: 8 SEED, 20 LOOK and 1 ADDTTL.
	 */
	public void initialize() {
        add( new Item( Kind.SEED.id, Kind.SEED.initial_qty ) );
        add( new Item( Kind.LOOK.id, Kind.LOOK.initial_qty ) );
        add( new Item( Kind.ADDTTL.id, Kind.ADDTTL.initial_qty ) );
    }
	public void restoreFromDB( DbHelper hs, long mask ) {
        synchronized( DbContract.Items.class ) {
            // Empties the list first so restored rows replace its contents instead of adding to
            // them.
            removeAll( this );
            SQLiteDatabase db = hs.getReadableDatabase();

            ArrayList<Long> lma = new ArrayList<Long>();
            // Splits the mask into single-bit ids; the loop ends when the shift reaches the sign
            // bit, so bits 0 to 62 are checked. Mask 0x005 gives ids {1, 4}.
            for ( long  m = 1; m > 0; m <<= 1 )
                if( ( mask & m ) != 0 ) lma.add( m );
            long ids[] = new long[lma.size()];
            for( int i = 0; i < lma.size(); i++ )
                ids[i] = lma.get( i );

            Cursor cursor = query( db, ITEM_TYPE_ITEM, ids );
            if( cursor == null || cursor.getCount() == 0 ) {
                Log.w( TAG, "No Items in the DB" );
                if( cursor != null ) cursor.close();
                // Defaults are added only for a full load, so a partial mask never fills in kinds
                // outside it.
                if( mask == Kind.MASK_ALL )
                    initialize();
                return;
            }
            cursor.moveToFirst();
            boolean frst = true;
            // The flag lets the first row be read before moveToNext is ever called.
            while( frst || cursor.moveToNext() ) {
                frst = false;
                Item i = new Item( ITEM_TYPE_ITEM );
                i.readFromDB( cursor );
                // Rows with zero or negative counts are not loaded.
                if( i.getQuantity() > 0 ) add( i );
            }
            cursor.close();
        }
    }
    public void saveToDB( DbHelper hs ) {
        synchronized( DbContract.Items.class ) {
            for( int i=0; i < size(); i++ ) {
                Item ai = get( i );
                // Update first and insert only when no row matched, so each item keeps one row per
                // type and id.
                if( ai.getID() < 0 || ai.updateInDB( hs ) == false ) 
                    ai.insertToDB( hs );
            }
        }
    }
    /**
     * Builds "type = ? and id in ( ?, ?, ... ) order by id" with one placeholder per id; for type
     * 0 and ids {1, 4} the args are "0", "1", "4". Rows come back in ascending id order.
     */
    private static Cursor query( SQLiteDatabase db, int typ, long[] ids ) {
        StringBuilder sb = new StringBuilder( 5 + ids.length*2 );
        sb.append( "type = ? and id in ( " );

        String[] args = new String[1+ids.length];
        args[0] = "" + typ;
        for( int i=0; i < ids.length; i++ ) {
            if( 0 < i ) sb.append( ", " );
            sb.append( "?" );
            args[1+i] = "" + ids[i];
        }
        sb.append( " ) order by id" );
        return db.query( 
            DbContract.Items.TABLE_NAME,
            projection,
            sb.toString(),
            args,
            null,
            null,
            null
        );
    }
    public final Item getItem( long id ) {
        for( int i=0; i < size(); i++ ) {
            Item ai = get( i );
            if( ai.getID() == id ) return ai;
        }
        return null;
    }
    public final ArrayList<Item> getItems( long mask ) {
        // For the full mask the list itself is returned, zero counts included; any other mask
        // gives a new list of positive counts whose id bit is in the mask, so MASK_APPLY leaves
        // out SEED.
        if( mask == Kind.MASK_ALL ) return this;
        ArrayList<Item> al = new ArrayList<Item>();
        for( int i=0; i < size(); i++ ) {
            Item ai = get( i );
            if( ( ai.getID() & mask ) != 0 && ai.getQuantity() > 0 )
                al.add( ai );
        }
        return al;
    }
    /**
     * iids must hold at least two words; a bit set in the first adds 1 and in the second adds 2,
     * so each kind gets 1 to 3. {0x5, 0x4} gives id 1 with 1 and id 4 with 3.
     */
    public static final Items bitsToItems( long[] iids ) {
        Items ials = new Items();
        for ( long m = 1; m > 0; m <<= 1 ) {
            int rec = ( (iids[0] & m) != 0 ? 1 : 0 ) + ( (iids[1] & m) != 0 ? 2 : 0 );
            if ( rec != 0 )
                ials.add( new Item( m, rec ) );
        }
        return ials;
    }
    /**
     * Returns the decoded items; for a kind not already held, the returned object is the same one
     * now added to this list.
     */
    public Items addNewItems( long[] iids ) {
        Items ials = bitsToItems( iids );
        for( int iil=0; iil < ials.size(); iil++ ) {
            Item ii_new = ials.get( iil );
            Item in_list = getItem( ii_new.getID() );
            if( in_list == null )
                add( ii_new );
            else
                in_list.increase( (int)ii_new.getQuantity() );
        }
        return ials;
    }
    public final long getTotalQuantity() {
        long q = 0;
        for( int i=0; i < size(); i++ ) {
            q += get( i ).getQuantity();
        }
        return q;
    }
    /**
     * Reads the first value row for iid, or returns 0 when none is stored.
     */
    public static long restoreValue( DbHelper hs, long iid ) {
        synchronized( DbContract.Items.class ) {
            SQLiteDatabase db = hs.getReadableDatabase();
            Cursor cursor = db.query(
                     DbContract.Items.TABLE_NAME,
                     projection,
                     "id = ? and type = ?",
                     new String[] { String.valueOf( iid ), String.valueOf( ITEM_TYPE_VALUE ) },
                     null,
                     null,
                     null
            );
            if( cursor == null || cursor.getCount() == 0 ) {
                if( cursor != null ) cursor.close();
                return 0L;
            }
            cursor.moveToFirst();
            Item i = new Item( ITEM_TYPE_VALUE );
            i.readFromDB( cursor );
            cursor.close();
            return i.getQuantity();
        }
    }
    /**
     * Returns null when no row matches. Otherwise slots fill in ascending id order, not the order
     * of vids, and ids with no row are skipped, so trailing slots stay 0: vids {1, 2} with only id
     * 2 stored gives {value of 2, 0}.
     */
    public static long[] restoreValues( DbHelper hs, long[] vids ) {
        synchronized( DbContract.Items.class ) {
            SQLiteDatabase db = hs.getReadableDatabase();
            Cursor cursor = query( db, ITEM_TYPE_VALUE, vids );
            if( cursor == null || cursor.getCount() == 0 ) {
                if( cursor != null ) cursor.close();
                return null;
            }
            long iids[] = new long[vids.length]; 
            boolean more = cursor.moveToFirst();
            int i = 0;
            while( more ) {
                Item im = new Item( ITEM_TYPE_VALUE );
                im.readFromDB( cursor );
                iids[i++] = im.getQuantity();
                if( i > vids.length ) {
                    Log.e( TAG, "Too many records in cursor!" );
                    break;
                }
                more = cursor.moveToNext();
            }
            cursor.close();
            return iids;
        }
    }
    /**
     * Same update-then-insert pattern as saveToDB, applied to a value row.
     */
    public static void saveValue( DbHelper hs, long vid, long val ) {
        synchronized( DbContract.Items.class ) {
            Item i = new Item( ITEM_TYPE_VALUE, vid, val ); // TYPE is set here
            if( i.updateInDB( hs ) == false ) i.insertToDB( hs );
        }
    }
}

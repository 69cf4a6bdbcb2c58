/*
 * Opens Stash.db at schema version 7, creating both tables on first use and adding missing columns
 * to older stashes tables.
 */
package com.seldatix.stash;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "Stash.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the full current schema, so onUpgrade never runs for it.
        db.execSQL(DbContract.Stashes.getCreateSQL());
        db.execSQL(DbContract.Items.getCreateSQL());
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, so a version 5 database gets item2, then ftime and bonus,
        // and existing rows hold NULL in the added columns. A new column needs both a step here
        // and an entry in getCreateSQL.
        if( oldVersion < 6 ) {
            db.execSQL("ALTER TABLE " + DbContract.Stashes.TABLE_NAME +
                    " ADD COLUMN " + DbContract.Stashes.COLUMN_NAME_ITEM2 +
                    " " + " BIGINT; ");
        }
        if( oldVersion < 7 ) {
            db.execSQL("ALTER TABLE " + DbContract.Stashes.TABLE_NAME +
                    " ADD COLUMN " + DbContract.Stashes.COLUMN_NAME_FTIME +
                    " " + " BIGINT; ");
            db.execSQL("ALTER TABLE " + DbContract.Stashes.TABLE_NAME +
                    " ADD COLUMN " + DbContract.Stashes.COLUMN_NAME_BONUS +
                    " " + " INT; ");
        }
    }
}

/*
 * Checks that DbHelper upgrades stashes tables written at schema versions 5 and 6. Each round
 * builds the old table by hand with one row, stamps the version, then opens it through DbHelper
 * and Stashes; the row must survive and the item2, ftime and bonus columns must be queryable.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbHelperRulesTest {
    @Rule public final Host host = new Host();

    @Test
    public void olderDatabasesGetTheNewColumnsAndKeepTheirRows() {
        for (int version : new int[] {5, 6}) {
            // Each round starts from a fresh file, so nothing from the previous version carries
            // over.
            host.app.deleteDatabase(DbHelper.DATABASE_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath(DbHelper.DATABASE_NAME), null);
            old.execSQL("CREATE TABLE stashes (_id INTEGER PRIMARY KEY, name TEXT, lat DOUBLE, lng DOUBLE, amount FLOAT, "
                    + "status INT, ctime BIGINT, ltime BIGINT, gtime BIGINT, items BIGINT, messg TEXT"
                    + (version == 6 ? ", item2 BIGINT)" : ")"));
            old.execSQL(DbContract.Items.getCreateSQL());
            old.execSQL("INSERT INTO stashes (name, lat, lng, amount, status, ctime, ltime, gtime, items) "
                    + "VALUES ('Old oak', 40, -74, 7, 0, 1, -1, -1, 4)");
            // The stamped version makes DbHelper see an older schema and upgrade it when opened.
            old.setVersion(version);
            old.close();

            DbHelper db = new DbHelper(host.app);
            Stashes stashes = new Stashes();
            stashes.restoreFromDB(db);
            assertEquals("Old oak", stashes.get(0).getName());
            assertEquals(7, stashes.get(0).getAmount(), 1e-6);
            Cursor added = db.getReadableDatabase().rawQuery("SELECT item2, ftime, bonus FROM stashes", null);
            assertEquals(1, added.getCount());
            added.close();
            db.close();
        }
    }
}

/*
 * Holds the SQLite schema as string constants: column names, plus builders that concatenate CREATE
 * and DROP statements for the stashes and items tables. Each type fragment begins with a space and
 * C supplies the comma, so a column definition is just name + type + C.
 */
package com.seldatix.stash;

import android.provider.BaseColumns;

public final class DbContract {
    /**
     * Each type carries its leading space, e.g. COLUMN_NAME_LAT + DOUBLE_TYPE gives "lat DOUBLE".
     */
    public static final String INT_TYPE = " INT";
    public static final String BIGINT_TYPE = " BIGINT";
    public static final String TEXT_TYPE = " TEXT";
    public static final String FLOAT_TYPE = " FLOAT";
    public static final String DOUBLE_TYPE = " DOUBLE";
    public static final String C = ", ";

    /**
     * Private so the contract is only used through its static members.
     */
    private DbContract() {}

    /**
     * _ID from BaseColumns becomes the INTEGER PRIMARY KEY, which SQLite treats as an alias of the
     * row ID.
     */
    public static class Stashes implements BaseColumns {
        public static final String TABLE_NAME       = "stashes";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_CTIME= "ctime";
        public static final String COLUMN_NAME_LTIME= "ltime";
        public static final String COLUMN_NAME_GTIME= "gtime";
        public static final String COLUMN_NAME_FTIME= "ftime";
        public static final String COLUMN_NAME_LAT  = "lat";
        public static final String COLUMN_NAME_LNG  = "lng";
        public static final String COLUMN_NAME_AMOUNT = "amount";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_ITEMS  = "items";
        public static final String COLUMN_NAME_ITEM2  = "item2";
        public static final String COLUMN_NAME_BONUS  = "bonus";
        public static final String COLUMN_NAME_MESSG  = "messg";
        /**
         * The column order here differs from the constant order above, which does not affect
         * lookups by column name. The result starts "CREATE TABLE stashes (_id INTEGER PRIMARY
         * KEY,name TEXT, lat DOUBLE, " and ends with "messg TEXT )".
         */
        public static String getCreateSQL() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_NAME + TEXT_TYPE + C +
                    COLUMN_NAME_LAT + DOUBLE_TYPE + C +
                    COLUMN_NAME_LNG + DOUBLE_TYPE + C +
                    COLUMN_NAME_AMOUNT + FLOAT_TYPE + C +
                    COLUMN_NAME_STATUS + INT_TYPE + C +
                    COLUMN_NAME_CTIME + BIGINT_TYPE + C +
                    COLUMN_NAME_LTIME + BIGINT_TYPE + C +
                    COLUMN_NAME_GTIME + BIGINT_TYPE + C +
                    COLUMN_NAME_FTIME + BIGINT_TYPE + C +
                    COLUMN_NAME_ITEMS + BIGINT_TYPE + C +
                    COLUMN_NAME_ITEM2 + BIGINT_TYPE + C +
                    COLUMN_NAME_BONUS + INT_TYPE + C +
                    COLUMN_NAME_MESSG + TEXT_TYPE + " )";
        }
        /**
         * IF EXISTS makes the drop succeed even when the table was never created.
         */
        public static String getDropSQL() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }
    public static class Items implements BaseColumns {
        public static final String TABLE_NAME      = "Items";
        public static final String COLUMN_NAME_TYPE= "type";
        /**
         * The stored item ID lives in column "id", separate from the row key "_id".
         */
        public static final String COLUMN_NAME_ITEMID= "id";
        public static final String COLUMN_NAME_VALUE = "value";
        public static String getCreateSQL() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_TYPE + INT_TYPE + C +
                    COLUMN_NAME_ITEMID + BIGINT_TYPE + C +
                    COLUMN_NAME_VALUE + BIGINT_TYPE + " )";
        }
        public static String getDropSQL() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }
}

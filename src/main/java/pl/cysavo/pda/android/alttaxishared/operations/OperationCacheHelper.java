/*
 * Defines and creates the SQLite schema behind OperationCache and exposes the table and column
 * names as constants. Any change of DATABASE_VERSION, whether up or down, drops the table and
 * rebuilds it empty, so all cached operations are lost.
 */
package pl.cysavo.pda.android.alttaxishared.operations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OperationCacheHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME="cached_operation";
    public static final String COLUMN_NAME_OPERATION_TYPE = "operationType";
    public static final String COLUMN_NAME_OBJECT_ID = "objId";
    public static final String COLUMN_NAME_REQUEST_TIME = "requestTime";
    public static final String COLUMN_NAME_OBJECT_STATE = "objState";
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "CachedOperation.db";

    public OperationCacheHelper(Context context) {
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // operationType is the primary key, so the table holds at most one operation per type
        // across all objects.
        db.execSQL("CREATE TABLE "+TABLE_NAME+" ("+
                COLUMN_NAME_OPERATION_TYPE+ " INTEGER PRIMARY KEY,"+
                COLUMN_NAME_OBJECT_ID+" INTEGER," +
                COLUMN_NAME_REQUEST_TIME +" INTEGER, "+
                COLUMN_NAME_OBJECT_STATE+" TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: the old table and its rows are dropped, then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper downgrade throws, so a downgrade uses the same
        // drop-and-recreate path instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}

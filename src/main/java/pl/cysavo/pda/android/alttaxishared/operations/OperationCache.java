/*
 * Stores pending rent operations in a SQLite table that OperationCacheHelper manages, so they
 * outlive the process. Each operation is kept as its type, object id, request time and serialized
 * object state. The constructor opens a read handle and a write handle once, and close releases
 * them through the helper. Reads go through queryOperations, which filters on whichever of type
 * and object id is given, sorts by request time and rebuilds CachedOperation objects. Writes are
 * single inserts and deletes on the write handle.
 */
package pl.cysavo.pda.android.alttaxishared.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;

public class OperationCache {

    private OperationCacheHelper helper=null;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    public OperationCache(Context context){
        if(helper==null){
            helper = new OperationCacheHelper(context);
            readDb = helper.getReadableDatabase();
            writeDb = helper.getWritableDatabase();
        }
    }

    /**
     * A null filter is left out of the WHERE clause, and when both are null the selection stays
     * empty, so every row is returned. For example, type 1 and objId 7 give "operationType = ? and
     * objId = ?" with args ["1", "7"].
     */
    private ArrayList<CachedOperation> queryOperations(Integer operationType,Integer objId) {

        ArrayList<CachedOperation> operations = new ArrayList<>();

        String[] projection =
                {
                        OperationCacheHelper.COLUMN_NAME_OPERATION_TYPE,
                        OperationCacheHelper.COLUMN_NAME_OBJECT_ID,
                        OperationCacheHelper.COLUMN_NAME_REQUEST_TIME,
                        OperationCacheHelper.COLUMN_NAME_OBJECT_STATE
                };

        String selection = "";
        ArrayList<String> args = new ArrayList<>();
        if (operationType != null){
            // The literal column name has to stay equal to COLUMN_NAME_OPERATION_TYPE.
            selection+="operationType = ?";
            args.add(operationType.toString());
        }
        if(objId!=null){
            // The " and " joiner is added only when an earlier condition was added, which the args
            // count shows.
            selection+=(args.size() > 0 ? " and " : "")+OperationCacheHelper.COLUMN_NAME_OBJECT_ID+" = ?";
            args.add(objId.toString());
        }


        // Rows are sorted by request time ascending, so the oldest comes first; findOperation
        // depends on this order when it takes element 0.
        Cursor c = readDb.query(
                OperationCacheHelper.TABLE_NAME,  // The table to query
                projection,               // The columns to return
                selection,                                // The columns for the WHERE clause
                args.toArray(new String[]{}),                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                OperationCacheHelper.COLUMN_NAME_REQUEST_TIME                                 // The sort order
        );

        while(c.moveToNext()){
            int opType = c.getInt(c.getColumnIndexOrThrow(OperationCacheHelper.COLUMN_NAME_OPERATION_TYPE));
            int objId2 = c.getInt(c.getColumnIndexOrThrow(OperationCacheHelper.COLUMN_NAME_OBJECT_ID));
            long requestTime = c.getLong(c.getColumnIndexOrThrow(OperationCacheHelper.COLUMN_NAME_REQUEST_TIME));
            String objSer = c.getString(c.getColumnIndexOrThrow(OperationCacheHelper.COLUMN_NAME_OBJECT_STATE));
            // The request time is stored as epoch milliseconds and turned back into a Date; the
            // state text goes back through ObjStateData.deserialize.
            operations.add(new CachedOperation(objId2, opType, ObjStateData.deserialize(objSer), new Date(requestTime)));
        }
        // The cursor is closed once all rows are copied into the list, so the caller only gets
        // plain objects.
        c.close();
        return operations;
    }

    public void close(){
        helper.close();;
    }

    // Removes the cached operations of every object other than objId.
    public void deleteByObjId(int objId){
        // In SQL, != never matches a NULL objId, so rows without an object id survive this delete
        // too.
        String selection = OperationCacheHelper.COLUMN_NAME_OBJECT_ID + " != ?";
        String[] selectionArgs = {Integer.toString(objId)};
        writeDb.delete(OperationCacheHelper.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Both columns must match, so deleting type 1 for object 7 leaves type 2 for object 7 in
     * place.
     */
    public void deleteByTypeAndObjId(int operationType,int objId){
        String selection = OperationCacheHelper.COLUMN_NAME_OPERATION_TYPE + " = ?" + " and " + OperationCacheHelper.COLUMN_NAME_OBJECT_ID + " = ?";
        String[] selectionArgs = {Integer.toString(operationType),Integer.toString(objId)};
        writeDb.delete(OperationCacheHelper.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * operationType is the table's primary key, so at most one row per type can exist.
     * SQLiteDatabase.insert returns -1 without throwing when that type is already stored, and the
     * older row stays.
     */
    public void save(CachedOperation op){
        ContentValues values = new ContentValues();
        values.put(OperationCacheHelper.COLUMN_NAME_OPERATION_TYPE, op.operationType);
        values.put(OperationCacheHelper.COLUMN_NAME_OBJECT_ID, op.objId);
        values.put(OperationCacheHelper.COLUMN_NAME_REQUEST_TIME, op.requestTime.getTime());
        values.put(OperationCacheHelper.COLUMN_NAME_OBJECT_STATE, ObjStateData.serialize(op.objState));
        writeDb.insert(OperationCacheHelper.TABLE_NAME, null, values);
    }

    /**
     * All operations cached for one object, oldest request first.
     */
    public ArrayList<CachedOperation> getByObjId(int objId){
        return queryOperations(null,objId);
    }

    /**
     * Returns the oldest match, or null when nothing is cached for this type and object.
     */
    public CachedOperation findOperation(int operationType,int objId){
        ArrayList<CachedOperation> obs = queryOperations(operationType,objId);
        return obs.size()>0?obs.get(0):null;
    }
}

/*
 * Holds one operation request for an object in public, changeable fields: the object id, an
 * operation type code, an ObjStateData and the request time. The constructor only stores its
 * arguments.
 */
package pl.cysavo.pda.android.alttaxishared.operations;

import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;

public class CachedOperation {
    public int objId;
    public int operationType;
    public ObjStateData objState;
    public Date requestTime;

    public CachedOperation(int objId, int operationType, ObjStateData objState, Date requestTime) {
        this.objId = objId;
        this.operationType = operationType;
        this.objState = objState;
        this.requestTime = requestTime;
    }
}

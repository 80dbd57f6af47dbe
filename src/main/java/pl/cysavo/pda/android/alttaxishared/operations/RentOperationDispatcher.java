/*
 * Sends cached rent operations to AltTaxiApi and shares each in-flight request among everyone
 * waiting on it. enqueue only stores an operation in OperationCache; sendOperation or
 * sendAllForObject later loads it and passes it to send. pendingCallbacks, keyed by object id and
 * then operation type, marks which requests are in flight. The first send for a pair makes the API
 * call, and later sends only add their callback. RentOperationCallback fans each outcome out to
 * the stored callbacks and removes the cached row on success and on some errors.
 */
package pl.cysavo.pda.android.alttaxishared.operations;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class RentOperationDispatcher {

    private Context context;
    private OperationCache cache;

    /**
     * One instance is created per API call and holds the operation so it can find that pair's
     * callback list.
     */
    private class RentOperationCallback implements BaseEngine.ResultCallback<RentData>{

        private CachedOperation operation;

        public RentOperationCallback(CachedOperation operation) {
            this.operation = operation;
        }

        @Override
        public void onDone() {
            // Only onDone removes the pair's entry, so until it runs, further sends for this pair
            // just queue callbacks and no new request is made.
            for(BaseEngine.ResultCallback<OperationResult> cb : pendingCallbacks.get(operation.objId).get(operation.operationType))
                cb.onDone();
            pendingCallbacks.get(operation.objId).remove(operation.operationType);
        }

        /**
         * Worked cases for the condition below: error -200 or -100 deletes the cached row, while
         * -105, -99 and -2147483646 leave it in the cache for sendOperation to find again.
         */
        @Override
        public void onError(int error) {
            // Drop the cached operation unless the error is -105 or not a server error code
            if(error!=-105
                  && (error>-2147483646 && error<=-100))
                cache.deleteByTypeAndObjId(operation.operationType, operation.objId);
            for(BaseEngine.ResultCallback<OperationResult> cb : pendingCallbacks.get(operation.objId).get(operation.operationType))
                cb.onError(error);


            // These toasts appear only when isAnalyticsPending is true; type 2 is labelled as
            // ending a rent and any other type as starting one.
            if (AltTaxiApplication.getInstance().isAnalyticsPending()){
                Toast.makeText(context, "Błąd operacji "+ (operation.operationType == 2 ? "zakończenia" : "rozpoczęcia")+ " wynajmu: "+error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onResult(RentData data) {
            // The cached row is deleted before callbacks run, so a callback that looks up this
            // operation no longer finds it.
            cache.deleteByTypeAndObjId(operation.operationType, operation.objId);
            for(BaseEngine.ResultCallback<OperationResult> cb : pendingCallbacks.get(operation.objId).get(operation.operationType))
                cb.onResult(new OperationResult(operation,data));

            if (AltTaxiApplication.getInstance().isAnalyticsPending()){
                Toast.makeText(context, "Sukces operacji "+ (operation.operationType == 2 ? "zakończenia" : "rozpoczęcia")+ " wynajmu", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * objId to operationType to callbacks; a present inner key means a request for that pair has
     * been sent and its onDone has not yet run.
     */
    private HashMap<Integer,HashMap<Integer,ArrayList<BaseEngine.ResultCallback<OperationResult>>>> pendingCallbacks = new HashMap<>();

    public RentOperationDispatcher(Context ctx) {
        context = ctx;
        cache = new OperationCache(context);
    }

    private void endRent(CachedOperation operation) {
        // stopUsage is not given the request time, unlike startUsage.
        AltTaxiApi.stopUsage(operation.objState, false, new RentOperationCallback(operation));
    }

    private void startRent(CachedOperation operation) {
        AltTaxiApi.startUsage(operation.objState, false,operation.requestTime, new RentOperationCallback(operation));
    }


    /**
     * Closes the cache's database, so the dispatcher should not be used afterwards.
     */
    public void clear(){
        cache.close();;
    }

    // Removes the cached operations of every object other than objId.
    public void removeByObjId(int objId){
        cache.deleteByObjId(objId);
    }

    public void removeOperation(int operationType,int objId){
        cache.deleteByTypeAndObjId(operationType,objId);
    }

    /**
     * Only persists the operation; nothing is sent until sendOperation or sendAllForObject is
     * called.
     */
    public void enqueue(int objId,int operationType,ObjStateData objState,Date requestTime){
        cache.save(new CachedOperation(objId,operationType,objState,requestTime));
    }

    public void sendOperation(int operationType, int objId,BaseEngine.ResultCallback<OperationResult> cb) {
        CachedOperation op = cache.findOperation(operationType,objId);
        send(op, cb);
    }

    /**
     * The same callback is registered for every cached operation of the object, so it can receive
     * one outcome per operation.
     */
    public void sendAllForObject(int objId,BaseEngine.ResultCallback<OperationResult> cb) {
        ArrayList<CachedOperation> ops = cache.getByObjId(objId);
        for (CachedOperation op:ops)
            send(op, cb);
    }

    public void send(CachedOperation op,BaseEngine.ResultCallback<OperationResult> cb) {

        if (AltTaxiApplication.getInstance().isAnalyticsPending()){
            Toast.makeText(context, "Wysyłanie operacji "+ (op.operationType == 2 ? "zakończenia" : "rozpoczęcia")+ " wynajmu", Toast.LENGTH_SHORT).show();
        }
        // The inner map for an object is created lazily on its first send.
        if(!pendingCallbacks.containsKey(op.objId))
            pendingCallbacks.put(op.objId,new HashMap<Integer,ArrayList<BaseEngine.ResultCallback<OperationResult>>>());
        // No entry means nothing is in flight for this pair. A list is stored even when cb is
        // null, so a concurrent send still joins this request rather than making another.
        if(!pendingCallbacks.get(op.objId).containsKey(op.operationType)) {
            ArrayList<BaseEngine.ResultCallback<OperationResult>> cbs = new ArrayList<>();
            if (cb != null)
                cbs.add(cb);
            pendingCallbacks.get(op.objId).put(op.operationType,cbs);
            // Only type 1 (startUsage) and type 2 (stopUsage) make an API call.
            switch (op.operationType) {
                case 1:
                    startRent(op);
                    break;
                case 2:
                    endRent(op);
                    break;
            }
        }
        else if(cb!=null)
                pendingCallbacks.get(op.objId).get(op.operationType).add(cb);

    }

    public CachedOperation findOperation(int operationType,int objId){
        return cache.findOperation(operationType,objId);
    }

}

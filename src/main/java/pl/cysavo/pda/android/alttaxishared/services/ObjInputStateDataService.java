/*
 * Polls the user's object input state every three seconds while bound and logged in, and pushes it
 * to an ObjInputStateListener on the handler's thread. The latest result is kept in cachedState,
 * which both callback paths write and the posted tasks read. Error code -103 is the only error
 * that clears the cache and sends null to the listener. Any other error is only logged, and the
 * listener keeps its previous state.
 */
package pl.cysavo.pda.android.alttaxishared.services;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class ObjInputStateDataService extends DataLoopService {
    /**
     * Written by the fetch callbacks and read by tasks run through the handler, so it is shared
     * between them.
     */
    private ObjInputStateData cachedState = null;

    @Override
    protected long getLoopInterval() {
        return 3 * 1000;
    }

    @Override
    protected String getThreadName() {
        return "objInputDataLoopThread";
    }

    public void setListener(ObjInputStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void runLoopIteration() {
        long objInputStateLoaded = System.currentTimeMillis();
        AltTaxiApi.fetchMyObjInputState(new BaseEngine.ResultCallback<ObjInputStateData>() {
            @Override
            public void onResult(ObjInputStateData objInputState) {
                // The posted task reads this field when it runs instead of capturing the argument,
                // so if a newer value is stored first, the newer one is delivered.
                cachedState = objInputState;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            ((ObjInputStateListener)listener).onObjInputState(cachedState);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                logger.info("Error in objInputStateLoop, error code: "+errorCode);
                // Only this code resets the listener to null. Every other error code leaves the
                // last state in place.
                if (errorCode == -103) {
                    cachedState = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                ((ObjInputStateListener)listener).onObjInputState(cachedState);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDone() {

            }
        });
        // Loading time in seconds; for example, 250 ms is logged as 0.25s.
        long objInputLoadingTime = System.currentTimeMillis() - objInputStateLoaded;
        logger.info("objInputStateThread sleeping... Loading duration: " + objInputLoadingTime/1000f + "s");
    }

    public interface ObjInputStateListener {
        void onObjInputState(ObjInputStateData objInputState);
    }
}

/*
 * Polls the current rent every twenty seconds while bound and logged in, and passes it to a
 * RentDataListener on the handler's thread. Each value is stored in cachedRent before the task is
 * posted, and the posted task reads that field when it runs. Errors are only logged, so a failed
 * fetch neither clears the cache nor notifies the listener.
 */
package pl.cysavo.pda.android.alttaxishared.services;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class RentDataService extends DataLoopService {
    private RentData cachedRent = null;

    @Override
    protected long getLoopInterval() {
        // 20 * 1000 = 20000 ms between iterations.
        return 20 * 1000;
    }

    @Override
    protected String getThreadName() {
        return "rentDataLoopThread";
    }

    public void setListener(RentDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void runLoopIteration() {
        long startLoadingTime = System.currentTimeMillis();
        AltTaxiApi.fetchCurrentRent(new BaseEngine.ResultCallback<RentData>() {
            @Override
            public void onResult(RentData rentData) {
                cachedRent = rentData;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If onUnbind cleared the listener before this runs, the rent stays cached
                        // but is not delivered.
                        if (listener != null) {
                            ((RentDataListener)listener).onRent(cachedRent);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                logger.info("Error in rentDataLoop, error code: "+errorCode);
            }

            @Override
            public void onDone() {

            }
        });
        // For example, 800 ms is logged as 0.8s.
        long loadingTime = System.currentTimeMillis() - startLoadingTime;
        logger.info("rentDataLoop sleeping... Loading duration: " + loadingTime/1000f + "s");
    }

    public interface RentDataListener {
        void onRent(RentData rentData);
    }
}

/*
 * Polls for the next reservation once a minute while bound and logged in, and hands each result to
 * the registered ReservationDataListener on the handler's thread. Nothing is cached: each result
 * is forwarded as received. Errors are only logged, so the listener keeps its last value after a
 * failed fetch.
 */
package pl.cysavo.pda.android.alttaxishared.services;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class NextReservationService extends DataLoopService {
    @Override
    protected long getLoopInterval() {
        // 60 * 1000 = 60000 milliseconds between iterations.
        return 60 * 1000;
    }

    @Override
    protected String getThreadName() {
        return "reservationDataLoopThread";
    }

    /**
     * The listener is stored in the base class's untyped field and the posted task casts it back,
     * so it must be set through this setter.
     */
    public void setListener(ReservationDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void runLoopIteration() {
        long startLoadingTime = System.currentTimeMillis();
        AltTaxiApi.getNextReservation(new BaseEngine.ResultCallback<ReservationData>() {
            @Override
            public void onResult(final ReservationData reservation) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the task runs, not when it is posted, because onUnbind may
                        // have cleared the listener in between.
                        if (listener != null) {
                            ((ReservationDataListener)listener).onReservation(reservation);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                logger.info("Error in nextReservationDataLoopThread, error code: "+errorCode);
            }

            @Override
            public void onDone() {
            }
        });
        // Covers only the time spent inside the getNextReservation call; for example, 1500 ms is
        // logged as 1.5s.
        long loadingTime = System.currentTimeMillis() - startLoadingTime;
        logger.info("nextReservationDataLoopThread sleeping... Loading duration: " + loadingTime/1000f + "s");
    }

    public interface ReservationDataListener {
        void onReservation(ReservationData reservation);
    }
}

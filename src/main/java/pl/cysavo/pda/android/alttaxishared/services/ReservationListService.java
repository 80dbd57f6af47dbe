/*
 * Keeps a ReservationListListener supplied with reservations in the listener's date range, polling
 * every thirty seconds. An iteration does nothing when no listener is set. Otherwise it asks the
 * server through AltTaxiApi, or, when there is no cached list and no network, rebuilds the list
 * from persisted reservation and rent data. The offline path drops reservations already past their
 * stop time and sets each remaining item's type mask by whether it matches the persisted rent.
 * Both paths hand the list to the listener through the handler.
 */
package pl.cysavo.pda.android.alttaxishared.services;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationList;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.garbevio.m.comboclientmobile.model.DateRange;
import pl.garbevio.m.comboclientmobile.model.SimpleShipment;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;
import pl.garbevio.m.comboclientmobile.tools.PersistentDataHelper;

public class ReservationListService extends DataLoopService {
    /**
     * Null until the first load. While it is null and the network is down, the persisted copy is
     * used.
     */
    private ReservationList cachedReservations = null;

    @Override
    protected long getLoopInterval() {
        return 30 * 1000;
    }

    @Override
    protected String getThreadName() {
        return "reservationDataLoopThread";
    }

    public void setListener(ReservationListListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the base check instead of extending it, so login status alone decides whether the
     * loop runs.
     */
    @Override
    protected boolean shouldRunLoop() {
        return AltTaxiApi.isLoggedIn();
    }

    @Override
    protected void runLoopIteration() {
        long startLoadingTime = System.currentTimeMillis();
        if (listener != null) {
            // Query the server once a list is cached or the network is up; otherwise fall back to persisted data
            if (cachedReservations != null || NetworkMonitor.isNetworkConnected(this)) {
                // The date range is read from the listener during the iteration itself, not
                // through the handler.
                AltTaxiApi.getReservations(((ReservationListListener) listener).getDateRange(), new BaseEngine.ResultCallback<ReservationList>() {
                    @Override
                    public void onResult(final ReservationList reservations) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    // The cache is updated only when a listener is present at
                                    // delivery time, so a response that arrives after unbind
                                    // leaves it unchanged.
                                    cachedReservations = reservations;
                                    ((ReservationListListener) listener).onReservationList(cachedReservations);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        logger.info("Error in reservationListLoopThread, error code: " + errorCode);
                    }

                    @Override
                    public void onDone() {
                    }
                });
            }
            else {
                // Reloaded on each offline iteration, replacing whatever was cached. A null result
                // skips notification entirely.
                cachedReservations = PersistentDataHelper.loadData(this, PersistentDataHelper.DataType.ReservationData, ReservationList.class);
                if (cachedReservations != null) {
                    RentData rentData = PersistentDataHelper.loadData(this, PersistentDataHelper.DataType.RentData, RentData.class);
                    // Removing an item shifts the rest down, so i is stepped back to recheck the
                    // same index. For example, with [past, future], index 0 is removed, i goes to
                    // -1 and then 0, and the future item is checked next.
                    for (int i=0; i<cachedReservations.size(); ++i) {
                        ReservationData r = cachedReservations.get(i);
                        if (r.StopTime.getTime() < DateUtils.now().getTime()) {
                            cachedReservations.remove(i);
                            i--;
                            continue;
                        }
                        // A reservation matching the persisted rent keeps its other type bits,
                        // gains the rent bit and takes the rent's usage start time. Every other
                        // reservation has its mask replaced with the plain reservation value.
                        if (rentData != null && rentData.ShipmentId == r.ShipmentId) {
                            r.TypeMask |= SimpleShipment.ShipmentTypes.Rent.getValue();
                            r.UsageStartDateTime = rentData.UsageStartDateTime;
                        }
                        else {
                            r.TypeMask = SimpleShipment.ShipmentTypes.AltFleet_Reservation.getValue();
                        }
                    }
                    // Captured in a final local, so the posted task delivers this list even if
                    // cachedReservations is reassigned before it runs.
                    final ReservationList reservations = cachedReservations;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                ((ReservationListListener)listener).onReservationList(reservations);
                            }
                        }
                    });
                }
            }
        }
        // Covers the whole iteration, offline rebuild included; for example, 2000 ms is logged as
        // 2.0s.
        long loadingTime = System.currentTimeMillis() - startLoadingTime;
        logger.info("reservationDataLoopThread sleeping... Loading duration: " + loadingTime/1000f + "s");
    }

    public interface ReservationListListener {
        DateRange getDateRange();
        void onReservationList(ReservationList reservations);
    }
}

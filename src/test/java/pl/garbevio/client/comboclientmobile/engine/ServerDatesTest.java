package pl.garbevio.client.comboclientmobile.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationList;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.testing.ApiLogin;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.m.comboclientmobile.model.DateRange;

/** Dates as AltTaxiApi sends them (JSON body, query) and reads them back from the server's answer. */
public class ServerDatesTest extends ServerTest {

    /**
     * The time is in the local zone, and Calendar.add rolls over month and year ends. Seconds and
     * milliseconds are zeroed so the times have no sub-minute parts to compare.
     */
    private static Date tomorrowAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    public void reservationDatesSentAreTheDatesReadBack() throws Exception {
        ApiLogin.login("anna", "secret1");
        ReservationData reservation = new ReservationData(101, 1, 0);
        reservation.StartTime = tomorrowAt(10, 15);
        reservation.StopTime = tomorrowAt(12, 45);
        // A one-element array lets the anonymous callback write the result. It holds a Boolean on
        // success or the Integer error code, so a failure shows that code in the assertion below.
        final Object[] added = {null};
        AltTaxiApi.addReservation(reservation, new BaseEngine.ResultCallback<Boolean>() {
            public void onResult(Boolean value) { added[0] = value; }
            public void onError(int code) { added[0] = code; }
            public void onDone() { }
        });
        waitUntil("the reservation added", () -> added[0] != null);
        assertEquals(Boolean.TRUE, added[0]);

        final ReservationList[] found = {null};
        DateRange range = new DateRange();
        // The reservation starts before this range and ends inside it, so finding it relies on the
        // query matching by overlap.
        range.StartTime = tomorrowAt(12, 30);
        range.StopTime = tomorrowAt(23, 0);
        AltTaxiApi.getReservations(range, new BaseEngine.ResultCallback<ReservationList>() {
            public void onResult(ReservationList value) { found[0] = value; }
            public void onError(int code) { throw new AssertionError("error " + code); }
            public void onDone() { }
        });
        waitUntil("the reservations", () -> found[0] != null);
        assertEquals(1, found[0].size());
        assertEquals(reservation.StartTime, found[0].get(0).StartTime);
        assertEquals(reservation.StopTime, found[0].get(0).StopTime);
    }
}

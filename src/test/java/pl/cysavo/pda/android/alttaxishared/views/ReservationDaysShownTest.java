/*
 * Checks the date wording of two views. The next-reservation view must show today's reservation by
 * its time, tomorrow and the day after by word, and later days with a date. The reservation list's
 * adapter must format whole-day periods as dates and other periods with times. The list case binds
 * one row by hand through the adapter's view holder methods, with no activity involved.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.adapters.ReservationAdapter;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;

/** DateUtils' day and range rules as the next reservation view and the reservation list show them. */
@RunWith(RobolectricTestRunner.class)
public class ReservationDaysShownTest {

    private static ReservationData reservation(Date start, Date stop) {
        ReservationData reservation = new ReservationData();
        reservation.StartTime = start;
        reservation.StopTime = stop;
        return reservation;
    }

    /**
     * Noon on the day offset from today. Seconds and milliseconds are kept from the current time.
     */
    private static Date noonInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    private static String nextReservationText(NextReservationView view, Date start) {
        // A null start sets a null reservation, which the view shows as none.
        view.setReservation(start == null ? null : reservation(start, null));
        return ((TextView) view.findViewById(AppResources.IdRes.next_reservation_text)).getText().toString();
    }

    private static String listedTime(Context app, ReservationData reservation) {
        ReservationAdapter adapter = new ReservationAdapter(app, Arrays.asList(reservation), null, null);
        // The RecyclerView with a layout manager serves only as the parent that the row is created
        // in.
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.reserve_reservation_time)).getText().toString();
    }

    @Test
    public void nextReservationNamesTheDay() {
        NextReservationView view = new NextReservationView(RuntimeEnvironment.getApplication());
        assertTrue(nextReservationText(view, noonInDays(0)).contains("12:00"));
        assertEquals("tomorrow", nextReservationText(view, noonInDays(1)));
        assertEquals("day after tomorrow", nextReservationText(view, noonInDays(2)));
        // Five days out shows a date. Only a digit is required because the date's form depends on
        // locale.
        assertTrue(nextReservationText(view, noonInDays(5)).matches(".*\\d.*"));
        assertEquals("none", nextReservationText(view, null));
    }

    @Test
    public void reservationListShowsWholeDaysAsDatesAndOtherPeriodsWithTimes() {
        // The list lives in the app's themed screens.
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Midnight dates. March 5 to March 7 is shown ending March 6, so the stop is treated as
        // exclusive, and March 5 to March 6 is one whole day shown as a single date.
        Date march5 = new GregorianCalendar(2026, Calendar.MARCH, 5).getTime();
        Date march7 = new GregorianCalendar(2026, Calendar.MARCH, 7).getTime();
        Date march6 = new GregorianCalendar(2026, Calendar.MARCH, 6).getTime();
        assertEquals("March 5, 2026 - March 6, 2026", listedTime(app, reservation(march5, march7)));
        assertEquals("March 5, 2026", listedTime(app, reservation(march5, march6)));
        // Times that aren't midnight keep a short date with a time range. The end's date is left
        // out because it falls on the same day.
        assertEquals("3/5/26, 10:00 AM - 12:30 PM", listedTime(app, reservation(new GregorianCalendar(2026, Calendar.MARCH, 5, 10, 0).getTime(),
                new GregorianCalendar(2026, Calendar.MARCH, 5, 12, 30).getTime())));
    }
}

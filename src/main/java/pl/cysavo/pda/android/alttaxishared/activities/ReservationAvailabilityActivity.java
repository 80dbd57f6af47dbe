package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.widget.Toast;

import com.alamkanak.weekview.WeekViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.garbevio.m.comboclientmobile.model.DateRange;
import pl.garbevio.m.comboclientmobile.model.DateRangeList;

/**
 * Week calendar of the periods in which a reservation of the requested length is possible
 * (getAvailability), filtered by the base and object of AvailabilityActivity. When started for a
 * result, tapping a free period returns its start plus the requested length as
 * SELECTED_START_STOP_RESULT_KEY (request 106).
 */
public class ReservationAvailabilityActivity extends AvailabilityActivity {

    /** Free periods by month (year * 12 + zero-based month); a month is loaded once per search. */
    private final HashMap<Integer, List<WeekViewEvent>> eventsByMonth = new HashMap<>();
    /**
     * Months with a request in flight. A failed add skips a second request while WeekView asks
     * again before the reply.
     */
    private final HashSet<Integer> loadingMonths = new HashSet<>();
    /** The whole free period of each calendar event, by event id. */
    private final HashMap<Long, DateRange> periods = new HashMap<>();

    /**
     * objId may be null or -1 for any object; minutes is the reservation length asked for.
     */
    public static void start(Activity activity, BaseData base, Integer objId, int minutes, boolean forResult) {
        Intent intent = new Intent(activity, ReservationAvailabilityActivity.class);
        intent.putExtra("BASE_REQUEST_KEY", base);
        // Null is stored as -1, the same "any object" value.
        intent.putExtra("OBJ_ID_REQUEST_KEY", objId != null ? objId : -1);
        intent.putExtra("MINUTES_REQUEST_KEY", minutes);
        intent.putExtra("FOR_RESULT_REQUEST_KEY", forResult);
        if (forResult) {
            activity.startActivityForResult(intent, 106);
        } else {
            activity.startActivity(intent);
        }
    }

    private int getMinutes() {
        // 0 when absent; onEventClick then returns the whole period.
        return getIntent().getIntExtra("MINUTES_REQUEST_KEY", 0);
    }

    private boolean isForResult() {
        return getIntent().getBooleanExtra("FOR_RESULT_REQUEST_KEY", false);
    }

    @Override
    protected String onListExpanded() {
        return getString(R.string.reserve_availability);
    }

    @Override
    protected int startLocationUpdates() {
        // The tip under the calendar is shown only when a tap picks a period.
        return isForResult() ? R.string.reserve_availability_tip : 0;
    }

    @Override
    protected void onSearch() {
        setSearchLayoutVisible(false);
        setWeekViewVisible(true);
        eventsByMonth.clear();
        periods.clear();
        // Refreshing the calendar asks onMonthChange again, which reloads with the new filter.
        stopLocationUpdates();
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        // WeekView counts months from 1.
        int key = newYear * 12 + newMonth - 1;
        List<WeekViewEvent> events = eventsByMonth.get(key);
        if (events == null) {
            loadMonth(key);
            // The calendar stays empty here until the reply stores the month and refreshes it.
            return new ArrayList<>();
        }
        return events;
    }

    private void loadMonth(final int key) {
        if (!loadingMonths.add(key)) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // key / 12 and key % 12 undo the key from onMonthChange, giving the year and Calendar's
        // zero-based month. clear() drops the time of day, so monthStart is midnight of the 1st.
        calendar.set(key / 12, key % 12, 1);
        final Date monthStart = calendar.getTime();
        final Date monthEnd = DateUtils.addMonths(monthStart, 1);
        showProgress();
        AltTaxiApi.getAvailability(new DateRange(monthStart, monthEnd), baseData != null ? baseData.Id : null,
                objId, getMinutes(), new BaseEngine.ResultCallback<DateRangeList>() {
                    @Override
                    public void onResult(DateRangeList result) {
                        List<WeekViewEvent> events = new ArrayList<>();
                        if (result != null) {
                            for (DateRange range : result) {
                                // WeekView draws an event within one day, so a period is split at
                                // midnight (each piece ends a minute before it) and kept to this
                                // month, which the neighbouring months' replies overlap.
                                Date end = range.StopTime.before(monthEnd) ? range.StopTime : monthEnd;
                                for (Date from = range.StartTime.after(monthStart) ? range.StartTime : monthStart; from.before(end); ) {
                                    Date nextDay = DateUtils.addDays(DateUtils.startOfDay(from), 1);
                                    Date to = nextDay.before(range.StopTime) ? DateUtils.addMinutes(nextDay, -1) : range.StopTime;
                                    // Ids are key * 10000 + index within the month, so ids stay
                                    // unique across months only while a month yields fewer than
                                    // 10000 pieces. For example, key K and the fourth piece give K
                                    // * 10000 + 3. onEventClick finds the period through this id.
                                    long id = key * 10000L + events.size();
                                    // The whole range is stored, not the piece, so a tap can
                                    // extend past the piece's day.
                                    periods.put(id, range);
                                    events.add(new WeekViewEvent(id, getString(R.string.reserve_availability_free),
                                            toCalendar(from), toCalendar(to)));
                                    from = nextDay;
                                }
                            }
                        }
                        // An empty list is stored for a null reply too, so the month is not
                        // requested again until the next search.
                        eventsByMonth.put(key, events);
                        // Skips refreshing a calendar whose screen is closing.
                        if (!isFinishing()) {
                            stopLocationUpdates();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        ErrorCodeHelper.showError(ReservationAvailabilityActivity.this, errorCode);
                    }

                    @Override
                    public void onDone() {
                        // Once onDone runs, a month whose request failed has no entry in
                        // eventsByMonth and is free here, so the next onMonthChange requests it
                        // again.
                        loadingMonths.remove(key);
                        hideProgress();
                    }
                });
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        if (!isForResult()) {
            return;
        }
        Date start = event.getStartTime().getTime();
        Date stop = periods.get(event.getId()).StopTime;
        // The reservation keeps its length from the tapped day on; a shorter period is taken whole.
        if (getMinutes() > 0 && DateUtils.addMinutes(start, getMinutes()).before(stop)) {
            stop = DateUtils.addMinutes(start, getMinutes());
        }
        Intent intent = new Intent();
        intent.putExtra("SELECTED_START_STOP_RESULT_KEY", new DateRange(start, stop));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onEmptyViewClicked(Calendar time) {
        Toast.makeText(this, R.string.no_vehicle_available_modify_time, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows one object's history for a chosen month as an agenda, with calendar markers and a summary,
 * and lets the user open a day or share the view. start packs the object id and a first-of-month
 * date into the intent; initContent must run before onReadyAfterLogin, because the latter reads
 * the extras and title view it stores. onReadyAfterLogin resolves the object, computes the share
 * range and builds the month spinner. Selecting a month in the spinner goes through
 * onCalendarChanged to loadRange, which runs day and summary loads whose shared counters decide
 * when progress ends. Clicking a day marks it selected and opens HistoryActivity for that date.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.domain.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.StringSpinnerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.ExpandableCalendarFragment;
import pl.cysavo.pda.android.shared.fragments.HistoryAgendaFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.ShareImageHelper;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

public class HistoryAgendaActivity extends StartupActivity implements Toolbar.OnMenuItemClickListener, ExpandableCalendarFragment.CalendarListener
{
    /**
     * Intent extra keys; start writes them and onReadyAfterLogin reads them back with the same
     * types (int id, long millis).
     */
    private final static String VALUE_ARGS_OBJ = "OBJ_ID_BUNDLE_KEY";
    private final static String VALUE_ARGS_DATE = "START_DATE_BUNDLE_KEY";

    /**
     * rangeFrom and rangeTo are only read to build the share title, not to drive any load.
     */
    private Calendar rangeFrom;
    private Calendar rangeTo;
    /**
     * Accumulates every day delivered by any load in this activity and is never cleared, so
     * selectDay searches all of them.
     */
    private ArrayList<HistoryDayData> days;
    private ArrayList<Date> monthDates;
    private Bundle extras;
    private TextView titleView;
    private Toolbar toolbar;
    private HistoryAgendaFragment agendaFragment;
    private Date startDate;
    /**
     * Start of the object's own date (or of now), used as the one-day window for the extended
     * history load.
     */
    private Date anchorDate;

    private Spinner monthSpinner;

    private ProgressLayout progressLayout;
    private FrameLayout innerContainer;

    private ClientObjDataExtended clientObj;

    private ShareImageHelper shareSender;

    /**
     * Returns a new list holding the same HistoryDayData objects, so the list handed to setItems
     * is separate from historyData while the day objects stay shared.
     */
    private ArrayList<HistoryDayData> copyDays(ArrayList<HistoryDayData> days)
    {
        ArrayList<HistoryDayData> result = new ArrayList<>();

        for(HistoryDayData x : days)
        {
            result.add(x);
        }

        return result;
    }

    public static void start(Activity activity, int objId, Date date)
    {
        Intent startActivityIntent = new Intent(activity, HistoryAgendaActivity.class);

        startActivityIntent.putExtra(VALUE_ARGS_OBJ, objId);

        // A null date falls back to the current month; either way the date is cut to the first of
        // the month so the spinner can find it with an exact equals match.
        Date dd = date != null ? DateUtils.firstOfMonth(date) : DateUtils.firstDayOfCurrentMonth();
        startActivityIntent.putExtra(VALUE_ARGS_DATE, dd.getTime());

        // Scene transition options exist only from Lollipop on; older devices get a plain start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Bundle b = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle();
            activity.startActivity(startActivityIntent, b);
        }
        else
        {
            activity.startActivity(startActivityIntent);
        }
    }

    // progress ends once both the day loads and the summary loads are done
    int pendingDayLoads = 0;
    /**
     * Each loadRange adds one to both counters, so with overlapping loads progress ends only after
     * every pending day and summary load has called onDone.
     */
    int pendingSummaryLoads = 0;

    /**
     * Holds the exact `from` object of the latest loadRange; callbacks compare by reference, so a
     * slower earlier load can still add calendar events but cannot replace the shown items or
     * summary.
     */
    Date loadingDate = null;

    private void loadRange (final Date from, final Date to)
    {
        // Returns before touching the counters, so no progress is started when the object is
        // unknown.
        if(clientObj == null)
        {
            return;
        }

        startDefaultProgress();
        agendaFragment.hideRecycler();
        agendaFragment.hideSummary();

        pendingDayLoads++;
        pendingSummaryLoads++;

        loadingDate = from;

        ClientDataManager.getInstance().loadHistory(clientObj.ObjId, from, to, false,
                new ClientDataManager.HistoryCallback()
                {
                    @Override
                    public void onPeriodLoaded(Date startDate, Date endDate)
                    {

                    }

                    @Override
                    public void onDone()
                    {
                        pendingDayLoads--;

                        if(pendingDayLoads == 0 && pendingSummaryLoads == 0)
                        {
                            endDefaultProgress();
                        }
                    }

                    @Override
                    public void onError(int error, Exception e)
                    {

                    }

                    @Override
                    public void onHistoryDays(ArrayList<HistoryDayData> historyData)
                    {
                        if(isFinishing())
                        {
                            return;
                        }

                        // Appends rather than replaces, which keeps earlier months available for
                        // selectDay.
                        days.addAll(historyData);
                        agendaFragment.updateEvents(historyData);
                        ArrayList<HistoryDayData> cDays = copyDays(historyData);

                        // Reference comparison: only the load started most recently matches, even
                        // if an older one covers the same dates.
                        if(from == loadingDate)
                        {
                            agendaFragment.setItems(cDays);
                        }
                        agendaFragment.showRecycler();

                        // load last historyData
                        ClientDataManager.getInstance().loadHistoryExtended(
                                HistoryAgendaActivity.this, clientObj, anchorDate, DateUtils.addDays(anchorDate, 1), false, null);
                    }
                });

        // The summary end is pushed one day past `to`; if `to` is the first of the next month, the
        // summary runs to the second of that month.
        final Date lastDate = to;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(lastDate);
        calendar.add(Calendar.DATE, 1);
        final Date toDate = calendar.getTime();

        ClientDataManager.getInstance().loadSummary(clientObj.getObjId(), from, toDate, new ClientDataManager.SummaryCallback()
        {
            @Override
            public void onError(int error, Exception e)
            {
            }

            @Override
            public void onDone()
            {
                pendingSummaryLoads--;
                if(pendingDayLoads == 0 && pendingSummaryLoads == 0)
                {
                    endDefaultProgress();
                }

            }

            @Override
            public void onSummaryLoaded(SummaryRow data)
            {
                if(from == loadingDate)
                {
                    agendaFragment.updateSummary(data, clientObj);
                }
                agendaFragment.showSummary();
            }
        });

        // Only the month is moved back, so a range starting on the first of a month prefetches
        // from the first of the previous month up to this range's start.
        Calendar cFrom = new GregorianCalendar();
        cFrom.setTime(from);
        cFrom.add(Calendar.MONTH, -1);
        Date lastMonth = cFrom.getTime();

        Calendar cTo = new GregorianCalendar();
        cTo.setTime(from);
        Date thisMonth = cTo.getTime();

        // prefetch the previous month
        ClientDataManager.getInstance().loadHistory(clientObj.ObjId, DateUtils.startOfDay(lastMonth), DateUtils.startOfDay(thisMonth), false, null);
    }

    /**
     * Clears the first selected day found and re-adds it so the fragment refreshes it, then marks
     * and re-adds the new day; clicking the already selected day deselects and reselects it.
     */
    private void selectDay(HistoryDayData day)
    {
        for(HistoryDayData d : days)
        {
            if(d.isSelected())
            {
                d.setIsSelected(false);
                agendaFragment.addItem(d);
                break;
            }
        }

        day.setIsSelected(true);
        agendaFragment.addItem(day);
    }

    private void setupMonthSpinner()
    {
        monthSpinner = (Spinner) findViewById(AppResources.IdRes.spinner_month);

        String monthsArray = getResources().getString(AppResources.StringRes.months_names);
        // The resource is a semicolon-separated list that must have an entry for every index
        // DateUtils.getMonth can return.
        String months[] = monthsArray.split(";");
        ArrayList<String> monthsList = new ArrayList<>();

        Date currentMonth = DateUtils.firstOfMonth(new Date());
        monthDates = new ArrayList<>();
        // Builds twelve months newest first: index 0 is the current month, index 11 is eleven
        // months back, and monthDates stays aligned with the spinner positions.
        for (int i = 0; i < 12; i ++)
        {
            Date monthDate = DateUtils.addMonths(currentMonth, -i);
            monthDates.add(monthDate);

            String month = months[DateUtils.getMonth(monthDate)] + " " + DateUtils.getYear(monthDate);
            monthsList.add(month);
        }

        StringSpinnerAdapter adapter = new StringSpinnerAdapter(this, monthsList, AppResources.LayoutRes.rank_toolbar_spinner_item);
        monthSpinner.setAdapter(adapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Date month = monthDates.get(position);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(month);
                onCalendarChanged(calendar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Selecting the start month (or the current month when the start month is not listed)
        // triggers onItemSelected, which starts the first load through onCalendarChanged.
        int startIndex = monthDates.indexOf(startDate);
        monthSpinner.setSelection(startIndex >= 0 ? startIndex : monthDates.indexOf(currentMonth));
    }

    @Override
    protected void onReadyAfterLogin()
    {
        clientObj = ClientDataManager.getInstance().getObj(extras.getInt(VALUE_ARGS_OBJ));
        long dateLong = extras.getLong(VALUE_ARGS_DATE);
        startDate = new Date(dateLong);
        // Normalized to the start of the day so the extended load covers exactly one day.
        anchorDate = DateUtils.startOfDay(clientObj.getDate() != null ? clientObj.getDate() : DateUtils.now());

        int navIcon = AppResources.Drawable2.ic_arrow_back_white_24dp;
        setupToolbar(AppResources.IdRes.toolbar, clientObj.ObjName, clientObj.ObjName, navIcon, true, null, this, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        titleView.setText(clientObj.ObjName);

        rangeFrom = Calendar.getInstance();
        rangeFrom.setTime(startDate);

        rangeTo = Calendar.getInstance();
        rangeTo.setTime(startDate);
        rangeTo.add(Calendar.MONTH, 1);

        // Caps the share range at the start of tomorrow: for the current month, one month after
        // the first lies in the future, so rangeTo becomes tomorrow at midnight.
        Date now = DateUtils.addDays(DateUtils.startOfToday(), 1);
        if(rangeTo.getTime().getTime() > now.getTime())
        {
            rangeTo.setTime(now);
        }

        days = new ArrayList<>();

        // Runs last because the spinner selection starts a load that needs clientObj, anchorDate
        // and days already set.
        setupMonthSpinner();
    }

    @Override
    public Event toCalendarEvent(Object event)
    {
        // The calendar listener passes untyped events; every event here is built from a
        // HistoryDayData in toCalendarEvent.
        return toCalendarEvent((HistoryDayData)event);
    }

    @Override
    protected void initContent(Bundle savedInstanceState)
    {
        extras = getIntent().getExtras();
        setContentView(AppResources.LayoutRes.activity_history_agenda);

        agendaFragment = (HistoryAgendaFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_fragment);
        agendaFragment.setListener(this);
        agendaFragment.setAdapterEnabled(false);

        toolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar);
        titleView = (TextView) findViewById(AppResources.IdRes.toolbar_title_text_view);
        progressLayout = (ProgressLayout) findViewById(AppResources.IdRes.container);
        innerContainer = (FrameLayout) findViewById(AppResources.IdRes.innerContainer);
    }

    @Override
    public void onCalendarChanged(Calendar calendar)
    {
        // Works on a clone so the caller's Calendar is not changed, then moves to the first of the
        // month at midnight.
        Calendar temp = (Calendar) calendar.clone();
        DateUtils.clearTime(temp);
        temp.set(Calendar.DATE, 1);

        Calendar nextMonth = (Calendar) temp.clone();
        // For the current month the range ends at tomorrow midnight instead of the first of next
        // month, so today is included without reaching into future days; any other month, say one
        // whose 15th was passed in, runs from its first to the next month's first.
        if(nextMonth.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) &&
                nextMonth.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
        {
            nextMonth = Calendar.getInstance();
            nextMonth.add(Calendar.DATE, 1);
            DateUtils.clearTime(nextMonth);
        }
        else
        {
            nextMonth.add(Calendar.MONTH, 1);
        }
        loadRange(temp.getTime(), nextMonth.getTime());
    }

    @Override
    public void onDateSelected(Date date)
    {

    }

    @Override
    public void onDayClicked(Object event)
    {
        HistoryDayData day = (HistoryDayData)event;
        openDay(day);
    }

    public void openDay(HistoryDayData x)
    {
        // Days whose ObjId is 0 are ignored: they are neither selected nor opened.
        if(x.ObjId != 0)
        {
            selectDay(x);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(x.Date);

            // These named flags only label the positional arguments; the argument order in the
            // call must follow startForDay's parameters, not the order declared here.
            int valueForEntryModule = 2;
            boolean showFindFrame = true;
            boolean hideBars = true;
            boolean executeCurrentEntryByOneFrameShift = true;
            boolean currentExectuteOnLastFrame = true;
            boolean hideControlButtons = true;
            boolean isPlayingFrom24HoursAgo = false;

            // Calendar.MONTH is zero-based, so the month is passed in that form.
            HistoryActivity.startForDay(this, clientObj.ObjId,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    null, -1, valueForEntryModule, showFindFrame,
                    executeCurrentEntryByOneFrameShift, currentExectuteOnLastFrame, hideControlButtons, hideBars, isPlayingFrom24HoursAgo);
        }
    }

    @Override
    public void onListCollapsed()
    {
    }

    @Override
    public void onListExpanded()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.ResourceMenus.activity_history_agenda_menu, menu);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The share title joins the object name with the formatted range; permission handling
        // continues in onRequestPermissionsResult.
        if(item.getItemId() == AppResources.IdRes.send_menu_item)
        {
            String name = clientObj.getName();
            String date = DateUtils.formatRange(rangeFrom.getTime(), rangeTo.getTime());
            shareSender = new ShareImageHelper(this, null, progressLayout, name + " " + date);
            shareSender.requestPermissionAndShare();
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // shareSender is set only after the share item was used, so permission results arriving
        // earlier are dropped.
        if (shareSender != null)
        {
            shareSender.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A day gets a green marker only when its Distance is above zero, otherwise a transparent one;
     * the day itself rides along as the event data so onDayClicked can cast it back.
     */
    public Event toCalendarEvent(HistoryDayData day)
    {
        int color = Color.TRANSPARENT;
        boolean hasEvent = day.Distance > 0;

        if(hasEvent)
        {
            color = Color.GREEN;
        }

        return new Event(color, day.Date.getTime(), day);
    }

    @Override
    public void startDefaultProgress()
    {
        // Both progress overrides only delegate to the base class, widening access for callers
        // outside the activity.
        super.startDefaultProgress();
    }

    @Override
    public void endDefaultProgress()
    {
        super.endDefaultProgress();
    }

    @Override
    public ProgressLayout getProgressLayout()
    {
        // Returns the container found in initContent, which is also the layout ShareImageHelper is
        // given.
        return progressLayout;
    }
}

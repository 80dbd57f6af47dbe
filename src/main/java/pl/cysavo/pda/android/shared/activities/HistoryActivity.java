/*
 * Shows one object's recorded history for a date range as a map fragment, a pager of per-day
 * fragments and a sliding panel of track, alarm and signal detail fragments. initContent reads the
 * option extras and builds the views, and onReadyAfterLogin resolves the object, builds the day
 * pager and, 200 ms later, calls updateRange. updateRange clears the selection, passes the range
 * to the fragments and requests day and extended history for it and its neighbouring days. Loaded
 * data goes to each registered HistoryRangeListener whose dates match. Selecting a track, event or
 * rec through the bind methods drives setViewMode, which swaps fragments and maintains the mode
 * stack that onBackPressed unwinds.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.AlarmAdapter;
import pl.cysavo.pda.android.shared.adapters.DatePagerAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.TrackAdapter2;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.fragments.HistoryMultiAlarmDetailsFragment;
import pl.cysavo.pda.android.shared.fragments.HistoryMultiRecDetailsFragment;
import pl.cysavo.pda.android.shared.fragments.HistoryMultiTrackDetailsFragment;
import pl.cysavo.pda.android.shared.fragments.HistoryTrackFragment;
import pl.cysavo.pda.android.shared.fragments.ScreenshotProvider;
import pl.cysavo.pda.android.shared.fragments.TrackExtendedFragment;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.helpers.FragmentTransactions;
import pl.cysavo.pda.android.shared.helpers.HistoryCache;
import pl.cysavo.pda.android.shared.helpers.ScrollOffsetCalculator;
import pl.cysavo.pda.android.shared.helpers.ShareImageHelper;
import pl.cysavo.pda.android.shared.interfaces.EventPairListener;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.interfaces.HistoryRangeListener;
import pl.cysavo.pda.android.shared.interfaces.RecPairListener;
import pl.cysavo.pda.android.shared.interfaces.TrackPairListener;
import pl.cysavo.pda.android.shared.interfaces.ViewModeListener;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.cysavo.pda.android.shared.view.ToolTipView;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.Pair;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

/**
 * Serves as the DateRangeProvider the day pager's adapter asks for page dates, and as the
 * HistoryFragmentMediator through which child fragments register listeners, report selections and
 * fetch cached history.
 */
public class HistoryActivity extends StartupActivity implements
        Toolbar.OnMenuItemClickListener,
        DatePagerAdapter.DateRangeProvider,
        HistoryFragmentMediator {

    private FrameLayout mainLayout;

    private FrameLayout mapLayout;
    /**
     * Holds the map; it gets the current range on every updateRange and the padding computed by
     * updateMapPadding.
     */
    private ScreenshotProvider mapFragment;

    private FrameLayout trackLayout;
    /**
     * Null in layouts that have no sliding panel; the panel branches below check for that before
     * touching it.
     */
    private SlidingUpPanelLayout slidingPanel;
    private ToolTipView toolTip;
    /**
     * True when the inflated layout lacks the portrait container view; set in initContent before
     * the pager adapters and trackFragment read it.
     */
    boolean singlePane = false;

    /**
     * Holds an InfinitePagerAdapter when date changes are allowed and a plain DatePagerAdapter
     * otherwise, so casts of its adapter are only made under allowDateChange.
     */
    private InfiniteViewPager dayPager;
    private ImageButton routeTypeButton;

    private Toolbar toolbar;
    private Menu optionsMenu;

    /**
     * Updated only at the end of setViewMode, so the show*Mode methods still see the previous mode
     * here and switch on it to pick the transition.
     */
    private HistoryFragmentMediator.ViewMode viewMode = ViewMode.Day;
    /**
     * The last entry is the mode whose selection onBackPressed clears; when only one entry
     * remains, back leaves the activity.
     */
    private ArrayList<ViewMode> viewModeStack = new ArrayList<>(Arrays.asList(ViewMode.Day));
    /**
     * Read from the extras and consumed once by applyInitialSelection after the first history load
     * for the current range, then set to null.
     */
    private ViewMode startViewMode = null;


    private HistoryMultiTrackDetailsFragment trackFragment;
    private HistoryMultiAlarmDetailsFragment alarmFragment;
    private HistoryMultiRecDetailsFragment recFragment;

    private Bundle extras;

    private ClientObjDataExtended objData;
    /**
     * The item to preselect; applyInitialSelection searches only when it is above zero, and -1
     * means none.
     */
    private long showItemId = -1;
    /**
     * Number of days before and after the current range that loadRange also requests; 0 requests
     * only the current range.
     */
    private int maxDaysToLoad = 0;
    /**
     * When false the pager shows a single page and getStartDate and getEndDate return the range
     * without any day shift.
     */
    private boolean allowDateChange = true;
    private boolean showShipments = true;
    private boolean showDistanceChart = true;
    private boolean showTimeChart = true;
    private boolean showTooltip = true;
    private boolean addBeginningStop = false;

    private HashMap<Long, Integer> dayIndexByTime = new HashMap<>();

    /**
     * The current range; a one-day range runs from midnight to the next midnight, as startForDay
     * builds it, so stopDate is the first instant after the range.
     */
    private Date startDate, stopDate;

    /**
     * Listener lists are plain ArrayLists: adding the same listener twice delivers twice, and
     * remove drops one occurrence.
     */
    private ArrayList<ViewModeListener> viewModeListeners = new ArrayList<>();
    private ArrayList<HistoryRangeListener> dayListeners = new ArrayList<>();
    private ArrayList<TrackPairListener> trackListeners = new ArrayList<>();
    private ArrayList<EventPairListener> eventListeners = new ArrayList<>();
    private ArrayList<RecPairListener> recListeners = new ArrayList<>();
    /**
     * bindEventItem and bindRecItem each clear the other, so at most one of selectedEvent and
     * selectedRec is non-null after either call.
     */
    private ClientSimpleEventData selectedEvent;
    private ClientRecData selectedRec;
    private ClientTrackDataExtended selectedTrack;
    /**
     * Set only when the loaded extended data matches the current range exactly; neighbouring days
     * never replace historyData.
     */
    private boolean historyLoaded = false;
    private HistoryExtendedData historyData; // null if history is not loaded
    /**
     * Keyed by start time in milliseconds; each value holds the stop times of loads still in
     * flight for that start.
     */
    private HashMap<Long, HashSet<Long>> pendingRanges = new HashMap<>();

    // signed page distance from the current page to the given one on the circular pager
    private int dayOffset(int currentDay, int scrolledDay, int count) {
        // Grows the distance by one per round, testing the forward neighbour (wrapped with modulo)
        // before the backward one (wrapped by adding count), so the nearest match wins and forward
        // wins a tie. scrolledDay must lie in 0..count-1 or no round matches.
        int dayOffset = 0;

        do {
            // Example with count 5 and current 4: offset 1 gives (4 + 1) % 5 = 0, so scrolled page
            // 0 is one page forward across the wrap.
            int surrounding = (currentDay + dayOffset) % count;

            if(surrounding == scrolledDay) {
                break;
            } else {
                // Example with count 5, current 1 and scrolled 0: offset 1 gives forward 2 and
                // backward 0, so the result is -1.
                surrounding = currentDay - dayOffset;
                if (surrounding < 0)
                    surrounding += count;

                if (surrounding == scrolledDay) {
                    // Negated so a backward match reports a negative offset, which getStartDate
                    // and getEndDate add as days.
                    dayOffset = -dayOffset;
                    break;
                }

                dayOffset++;
            }
        } while(true);

        return dayOffset;
    }

    /**
     * Acts only while the tooltip is shown. When anchored, its bottom margin is set to the
     * anchored panel height minus 50 dp, e.g. 1200 px × 0.67 = 804, minus 100 px at density 2
     * gives 704. Any other settled state hides it and saves the closed flag that initContent
     * checks, so it stays hidden on later launches.
     */
    private void updateToolTip(SlidingUpPanelLayout.PanelState newState) {
        if (toolTip.getVisibility() == View.VISIBLE) {
            if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolTip.getLayoutParams();
                layoutParams.bottomMargin = (int) (slidingPanel.getHeight() * slidingPanel.getAnchorPoint() -
                        DisplayUtils.dpToPx(50, this));
                toolTip.setLayoutParams(layoutParams);
            } else {
                toolTip.setVisibility(View.GONE);

                ConfirmationDialogBuilder.from(this)
                        .setHistoryToolTipClosed(true)
                        .saveHistoryTipSettings(HistoryActivity.this);
            }
        }
    }

    /**
     * Converts a calendar day into a midnight-to-midnight range and defers to startForRange; month
     * is zero-based, as Calendar.set expects.
     */
    public static void startForDay(Activity activity, int objId, int year, int month, int day,
                                   ViewMode display, long showItemId, int maxDaysToLoad,
                                   boolean allowDateChange, boolean showShipments,
                                   boolean showDistanceChart, boolean showTimeChart,
                                   boolean showTooltip, boolean addBeginningStop) {
        Intent intent = new Intent(activity, HistoryActivity.class);
        intent.putExtra("OBJ_ID_BUNDLE_KEY", objId);

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        // Clearing milliseconds makes the start an exact midnight; listeners and callbacks compare
        // ranges by exact getTime equality.
        cal.set(Calendar.MILLISECOND, 0);

        Date startDate = cal.getTime();

        // Adding a calendar day instead of fixed milliseconds gives the real day length on
        // daylight-saving change days.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        Date stopDate = cal.getTime();

        startForRange(activity, objId, startDate, stopDate, display, showItemId, maxDaysToLoad,
                allowDateChange, showShipments, showDistanceChart, showTimeChart, showTooltip,
                addBeginningStop);
    }

    /**
     * Packs the object id, range and display options into extras; initContent reads the options
     * and onReadyAfterLogin reads the id and dates.
     */
    public static void startForRange(Activity activity, int objId, Date startDate, Date stopDate,
                                     ViewMode display, long showItemId, int maxDaysToLoad,
                                     boolean allowDateChange, boolean showShipments,
                                     boolean showDistanceChart, boolean showTimeChart,
                                     boolean showTooltip, boolean addBeginningStop) {
        Intent intent = new Intent(activity, HistoryActivity.class);
        intent.putExtra("OBJ_ID_BUNDLE_KEY", objId);
        intent.putExtra("START_HISTORY_BUNDLE_KEY", startDate);
        intent.putExtra("STOP_HISTORY_BUNDLE_KEY", stopDate);
        intent.putExtra("START_VIEW_MODE", display);
        intent.putExtra("SHOW_ITEM_ID", showItemId);
        intent.putExtra("MAX_DAYS_BEFORE_AND_AFTER_TO_LOAD", maxDaysToLoad);
        intent.putExtra("ALLOW_DATE_CHANGE", allowDateChange);
        intent.putExtra("SHOW_SHIPMENTS", showShipments);
        intent.putExtra("SHOW_DISTANCE_CHART", showDistanceChart);
        intent.putExtra("SHOW_TIME_CHART", showTimeChart);
        intent.putExtra("SHOW_TOOLTIP", showTooltip);
        intent.putExtra("ADD_BEGINNING_STOP_IF_REQUIRED_AFTER_GLUE", addBeginningStop);
        // From Lollipop on, the start uses a scene-transition options bundle; older versions start
        // without it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(activity)
                    .toBundle();
            activity.startActivity(intent, bundle);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Delivers extended data only to listeners whose start and end equal the data's times exactly,
     * so each pager page receives just its own range.
     */
    private void deliverHistory(HistoryExtendedData data) {
        for (HistoryRangeListener l : dayListeners) {
            if(l.getStartDate() != null &&
                    l.getEndDate() != null &&
                    data.getStartTime().getTime() == l.getStartDate().getTime() &&
                    data.getStopTime().getTime() == l.getEndDate().getTime()) {
                // With the panel already anchored no state change will arrive to pad the map, so a
                // collapsed-to-anchored change is simulated once to apply the anchored padding
                // before a map listener receives data.
                if (slidingPanel != null && l instanceof ScreenshotProvider && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    if(!((ScreenshotProvider) l).isPaddingApplied()) {
                        updateMapPadding(slidingPanel, SlidingUpPanelLayout.PanelState.COLLAPSED, SlidingUpPanelLayout.PanelState.ANCHORED, true);
                    }
                }
                l.showHistoryExtended(data);
            }
        }
    }

    /**
     * Matches on the start date alone because day data carries a single Date.
     */
    private void deliverDay(HistoryDayData data) {
        for (HistoryRangeListener l : dayListeners) {
            if(l.getStartDate() != null && data.Date.getTime() == l.getStartDate().getTime())
                l.showHistoryDay(data);
        }
    }

    /**
     * Returns cached day and extended data for the range, or a pair of nulls while objData is not
     * yet resolved.
     */
    @Override
    public Pair<HistoryDayData, HistoryExtendedData> loadHistory(Date s, Date e) {
        return objData != null ? new Pair<>(HistoryCache.findDayData(objData.ObjId, s, true), HistoryCache.findExtendedData(objData.ObjId, s, e, true)) : new Pair<>(null, null);
    }

    @Override
    protected void onReadyAfterLogin() {
        // The object id and dates come from the extras written by startForRange.
        extras = getIntent().getExtras();

        objData = ClientDataManager.getInstance().getObj(extras.getInt("OBJ_ID_BUNDLE_KEY"));

        toolbar = setupToolbar(AppResources.IdRes.mapToolbar,
                buildTitle(),
                null,
                AppResources.Drawable2.ic_close_white_24dp,
                true,
                null,
                this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );

        // A range already set, such as the one initContent restores from saved state, is kept; the
        // extras only fill dates that are still null.
        if (startDate == null)
            startDate = (Date) extras.getSerializable("START_HISTORY_BUNDLE_KEY");
        if (stopDate == null)
            stopDate = (Date) extras.getSerializable("STOP_HISTORY_BUNDLE_KEY");

        // Runs after the dates are known because setupFragments hands them to trackFragment.
        setupFragments();

        dayPager = (InfiniteViewPager) findViewById(AppResources.IdRes.history_day_view_pager);

        if(allowDateChange) {
            // The InfinitePagerAdapter wrapper lets paging wrap around the DatePagerAdapter's
            // pages, so the user can page through days in either direction.
            final InfinitePagerAdapter adapter = new InfinitePagerAdapter(new DatePagerAdapter(
                    getSupportFragmentManager(), this, 5, singlePane, showShipments,
                    showDistanceChart, showTimeChart));

            dayPager.setAdapter(adapter);

            dayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // -1 until the first onPageScrolled records the page the gesture began on;
                // onPageSelected shifts the range by the difference from it.
                private int scrollStartPage = -1;

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float page, int positionOffsetPixels) {
                    if(scrollStartPage < 0) {
                        scrollStartPage = position;
                        // setLastPosition is called only when the object has no date or the range
                        // starts on the day of objData.getDate().
                        if (objData.getDate() == null || startDate.getTime() == DateUtils.startOfDay(objData.getDate()).getTime()) {
                            adapter.setLastPosition(position);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Both ends move by the same number of days, keeping the range length.
                    // Example: started on page 7 and selected page 8 moves the range one day
                    // forward; page 6 moves it one day back.
                    updateRange(DateUtils.addDays(startDate, position - scrollStartPage), DateUtils.addDays(stopDate, position - scrollStartPage));

                    // Runs after updateRange, so this compares against the new start date.
                    if (objData.getDate() == null || startDate.getTime() == DateUtils.startOfDay(objData.getDate()).getTime()) {
                        adapter.setLastPosition(position);
                    }

                    // The selected page becomes the baseline, so the next selection is measured
                    // from here.
                    scrollStartPage = position;
                }
            });
        } else {
            // Date changes are off, so the adapter gets one page and no listener is attached.
            dayPager.setAdapter(new DatePagerAdapter(getSupportFragmentManager(), this, 1, singlePane, showShipments, showDistanceChart, showTimeChart));
        }

        // The first updateRange, which also starts loading, runs 200 ms later through
        // DelayedActions rather than inline.
        DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
            @Override
            public void call() {
                updateRange(startDate, stopDate);
            }
        }, 200);
    }

    @Override
    protected void initContent(final Bundle savedInstanceState) {
        if (DisplayUtils.isLargeScreen(this)) {
            // On large screens the layout extends behind the system bars while keeping stable
            // insets.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Missing extras keep the field defaults, or -1 for the item id and 0 for the neighbouring
        // day count.
        showItemId = getIntent().getLongExtra("SHOW_ITEM_ID", -1L);
        maxDaysToLoad = getIntent().getIntExtra("MAX_DAYS_BEFORE_AND_AFTER_TO_LOAD", 0);
        allowDateChange = getIntent().getBooleanExtra("ALLOW_DATE_CHANGE", allowDateChange);
        showShipments = getIntent().getBooleanExtra("SHOW_SHIPMENTS", showShipments);
        showDistanceChart = getIntent().getBooleanExtra("SHOW_DISTANCE_CHART", showDistanceChart);
        showTimeChart = getIntent().getBooleanExtra("SHOW_TIME_CHART", showTimeChart);
        showTooltip = getIntent().getBooleanExtra("SHOW_TOOLTIP", showTooltip);
        startViewMode = (ViewMode) getIntent().getSerializableExtra("START_VIEW_MODE");
        addBeginningStop = getIntent().getBooleanExtra("ADD_BEGINNING_STOP_IF_REQUIRED_AFTER_GLUE", addBeginningStop);

        setContentView(AppResources.LayoutRes.activity_history);

        mapLayout = (FrameLayout) findViewById(AppResources.IdRes.history_map_layout);
        trackLayout = (FrameLayout) findViewById(AppResources.IdRes.history_track_layout);
        mainLayout = (FrameLayout) findViewById(AppResources.IdRes.history_main_layout);
        singlePane = findViewById(AppResources.IdRes.history_portrait_layout) == null;

        routeTypeButton = (ImageButton) findViewById(AppResources.IdRes.map_route_type_button);
        routeTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context menu is registered on the first tap and opened straight away.
                registerForContextMenu(routeTypeButton);
                openContextMenu(routeTypeButton);
            }
        });

        // After a configuration change the fragment manager still holds the map fragment, so it is
        // reused instead of adding a second one.
        mapFragment = (ScreenshotProvider) getSupportFragmentManager().findFragmentById(AppResources.IdRes.history_map_layout);

        if (mapFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mapFragment = new ScreenshotProvider();
            transaction.add(AppResources.IdRes.history_map_layout, mapFragment);
            transaction.disallowAddToBackStack();
            transaction.commit();
            // Executing the pending transaction attaches the new fragment immediately, before
            // setDateRange is called on it below.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // In a two-pane layout one back stack entry left from before the recreation is popped.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0 && !singlePane) {
                getSupportFragmentManager().popBackStack();
            }
        }
        mapFragment.setDateRange(startDate, stopDate);

        slidingPanel = (SlidingUpPanelLayout) findViewById(AppResources.IdRes.history_sliding_up_panel);

        if (slidingPanel != null) {
            // ScrollOffsetCalculator tells the panel the scroll offset of the nested view it hands
            // scrolling to.
            slidingPanel.setScrollableViewHelper(new ScrollOffsetCalculator());

            slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                // Remembers the last settled state so repeated notifications for the same state
                // are ignored; DRAGGING is skipped, so only settled states act.
                SlidingUpPanelLayout.PanelState lastState = null;

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelStateChanged(View panel,
                              SlidingUpPanelLayout.PanelState previousState,
                              SlidingUpPanelLayout.PanelState newState) {
                    if (newState != SlidingUpPanelLayout.PanelState.DRAGGING &&
                            newState != lastState) {
                        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            switch (viewMode) {
                                case Trace:
                                    // Expanding is pointless when every row fits in the anchored
                                    // panel. Example: 5 events, giving 6 rows of 72 px = 432 px,
                                    // against 1200 × 0.67 = 804 px, so the panel snaps back to
                                    // ANCHORED.
                                    if (selectedTrack != null &&
                                            selectedTrack.eventsAndExceeds != null &&
                                            (selectedTrack.eventsAndExceeds.size() + 1) *
                                                    getResources().getDimension(AppResources.Dimen.car_item_height) <
                                                    slidingPanel.getHeight() * slidingPanel.getAnchorPoint()) {
                                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                                        // Returning skips the lastState update, so the ANCHORED
                                        // change that follows is handled normally.
                                        return;
                                    } else {
                                        // A longer list can scroll, and the panel hands its drag
                                        // to the track fragment's scrollable view.
                                        trackFragment.setScrollingEnabled(true);
                                        slidingPanel.setScrollableView(trackFragment.getScrollableView());
                                    }
                                    break;
                                // Event mode never stays expanded; it always drops back to the
                                // anchored height.
                                case Event:
                                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                                    return;
                                case Rec:
                                    break;
                                case Day:
                                    // In Day mode the current day fragment's scroll view takes
                                    // over the panel's nested scrolling.
                                    getDayFragment().setScrollingEnabled(true);
                                    slidingPanel.setScrollableView(getDayFragment().getScrollView());
                            }
                        } else {
                            // Every non-expanded settled state turns off inner scrolling, detaches
                            // the scrollable view, refits the map padding and updates the tooltip.
                            switch (viewMode) {
                                case Trace:
                                    trackFragment.setScrollingEnabled(false);
                                    break;
                                case Rec:
                                    break;
                                case Event:
                                    break;
                                case Day:
                                    if (getDayFragment() != null) {
                                        getDayFragment().setScrollingEnabled(false);
                                    }
                                    break;
                            }
                            slidingPanel.setScrollableView(null);
                            updateMapPadding(slidingPanel, previousState, newState, true);

                            updateToolTip(newState);
                        }

                        // reset scroll
                        if (viewMode == ViewMode.Day && getDayFragment() != null && getDayFragment().getScrollView() != null) {
                            getDayFragment().getScrollView().scrollTo(0, 0);
                        } else if (viewMode == ViewMode.Trace && trackFragment.getCurrentPage() != null && ((TrackExtendedFragment) trackFragment.getCurrentPage()).getScrollView() != null) {
                            ((TrackExtendedFragment) trackFragment.getCurrentPage()).getScrollView().scrollTo(0, 0);
                        }

                        lastState = newState;
                    }
                }
            });
        }

        // The tooltip is optional in the layout; everything below depends on it being present.
        toolTip = (ToolTipView) findViewById(AppResources.IdRes.tool_tip);
        if (toolTip != null) {
            toolTip.setLeftImage(AppResources.Drawable2.up_arrow);
            toolTip.setBottomImage(AppResources.Drawable2.left_right_arrow);
            toolTip.setTitle(AppResources.StringRes.expand_to_see_details);
            toolTip.setDetails(AppResources.StringRes.drag_left_right_to_change_day);
            // Hidden when the extras turn tooltips off or when the user has closed it before.
            toolTip.setVisibility(!showTooltip || ConfirmationDialogBuilder.from(this).isHistoryToolTipClosed() ? View.GONE : View.VISIBLE);
            toolTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmationDialogBuilder.from(HistoryActivity.this)
                            .setHistoryToolTipClosed(true)
                            .saveHistoryTipSettings(HistoryActivity.this);
                }
            });

            // Positioned again after 200 ms, reading whatever state the panel is in by then.
            DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
                @Override
                public void call() {
                    updateToolTip(slidingPanel.getPanelState());
                }
            }, 200);
        }

        // Restored last, so the saved range overrides the extras: onReadyAfterLogin only fills
        // dates that are still null.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_START_KEY")) {
            startDate = new Date(savedInstanceState.getLong("CURRENT_START_KEY"));
            stopDate = new Date(savedInstanceState.getLong("CURRENT_STOP_KEY"));
        }
    }

    /**
     * Looks up the three detail fragments by id and casts them, so the layout must contain all
     * three. Each click listener forwards to the matching bind method, which changes the selection
     * and the view mode; the other callbacks do nothing.
     */
    private void setupFragments() {
        trackFragment = (HistoryMultiTrackDetailsFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.history_multi_track_fragment);
        trackFragment.setSelectionDelay(200);
        trackFragment.setEventListener(new RecyclerAdapter.ItemListener() {
            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder holder, Object item, int position) {
                onEventRemoved(holder, (ClientSimpleEventData) item, position);
            }

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder holder, Object item, int position) {
                onEventBound(holder, (ClientSimpleEventData) item, position);
            }

            @Override
            public void onItemChanged(Object oldItem, Object newItem) {
                onEventPairChanged((ClientSimpleEventData) oldItem, (ClientSimpleEventData) newItem);
            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder holder, Object item) {
                onEventClicked(holder, (ClientSimpleEventData) item);
            }

            @Override
            public boolean isItemClickable() {
                return false;
            }

            public void onEventRemoved(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item, int position) {
            }

            public void onEventBound(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item, int position) {
            }

            public void onEventPairChanged(ClientSimpleEventData oldItem, ClientSimpleEventData newItem) {
            }

            // Clicking an event in the track list selects it and moves to Event mode.
            public void onEventClicked(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item) {
                bindEventItem(item, holder);
            }
        });
        trackFragment.setListener(new RecyclerAdapter.ItemListener() {
            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder holder, final Object item, final int position) {
                onTrackRemoved(holder, (ClientTrackDataExtended) item, position);
            }

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder holder, Object item, int position) {
                onTrackBound(holder, (ClientTrackDataExtended) item, position);
            }

            @Override
            public void onItemChanged(final Object oldItem, final Object newItem) {
                onTrackPairChanged((ClientTrackDataExtended) oldItem, (ClientTrackDataExtended) newItem);
            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder holder, Object item) {
                onTrackClicked(holder, (ClientTrackDataExtended) item);
            }

            @Override
            public boolean isItemClickable() {
                return false;
            }

            public void onTrackRemoved(RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> holder, ClientTrackDataExtended item, int position) {
            }

            public void onTrackBound(RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> holder, ClientTrackDataExtended item, int position) {
            }

            public void onTrackPairChanged(ClientTrackDataExtended oldItem, ClientTrackDataExtended newItem) {
            }

            public void onTrackClicked(RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> holder, ClientTrackDataExtended item) {
                // The track list supplies TrackAdapter2 holders, which is what the cast here
                // relies on.
                bindTrackItem(item, (TrackAdapter2.TrackViewHolder) holder);
            }
        });
        trackFragment.setDateRange(startDate, stopDate);

        alarmFragment = (HistoryMultiAlarmDetailsFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.history_multi_alarm_fragment);
        // The optimal-routes flag is copied once, when the fragments are set up.
        alarmFragment.setOptimalRoutesEnabled(ClientDataManager.getInstance().isOptimalRoutesEnabled());
        alarmFragment.setLayoutResId(AppResources.LayoutRes.alarm_layout_history);
        alarmFragment.setSelectionDelay(200);
        alarmFragment.setListener(new AlarmAdapter.AlarmViewHolder.AlarmActionListener() {
            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item, int position) {
                onAlarmRemoved(holder, item, position);
            }

            public void onAlarmRemoved(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item, int position) {
            }

            public void onAlarmBound(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item, int position) {

            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item) {
                bindEventItem(item, holder);
            }

            @Override
            public void onStreetViewClick(AlarmAdapter.AlarmViewHolder alarm, ClientSimpleEventData eventData) {
                // Lat and Lon are divided by 1E6 to get degrees, so they are stored scaled by one
                // million, e.g. 52229676 becomes 52.229676.
                StreetViewActivity.startStreetView(HistoryActivity.this, eventData.DisplayedEventName, DateUtils.formatRelativeLong(HistoryActivity.this, eventData.StartTime), eventData.Lat/1E6, eventData.Lon/1E6, 0, null, alarm.getBaseLayout(), alarm.getAdditionalLayout());
            }

            @Override
            public void onAreaClick(AlarmAdapter.AlarmViewHolder alarm, ClientSimpleEventData eventData) {}

            @Override
            public void onHistoryClick(AlarmAdapter.AlarmViewHolder alarm, ClientSimpleEventData eventData) {}

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> holder, ClientSimpleEventData item, int position) {
                onAlarmBound(holder, item, position);
            }
            @Override
            public void onItemChanged(ClientSimpleEventData oldItem, ClientSimpleEventData newItem) {}
            @Override
            public boolean isItemClickable() {
                return false;
            }
        });

        recFragment = (HistoryMultiRecDetailsFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.history_multi_rec_fragment);
        recFragment.setSelectionDelay(200);
        recFragment.setListener(new RecyclerAdapter.ItemListener() {
            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder holder, Object item, int position) {
                onRecRemoved(holder, (ClientRecData) item, position);
            }

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder holder, Object item, int position) {
                onRecBound(holder, (ClientRecData) item, position);
            }

            @Override
            public void onItemChanged(Object oldItem, Object newItem) {
                onRecPairChanged((ClientRecData) oldItem, (ClientRecData) newItem);
            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder holder, Object item) {
                onRecClicked(holder, (ClientRecData) item);
            }

            @Override
            public boolean isItemClickable() {
                return false;
            }

            public void onRecRemoved(RecyclerAdapter.UpdatableViewHolder<ClientRecData> holder, ClientRecData item, int position) {
            }

            public void onRecBound(RecyclerAdapter.UpdatableViewHolder<ClientRecData> holder, ClientRecData item, int position) {
            }

            public void onRecPairChanged(ClientRecData oldItem, ClientRecData newItem) {
            }

            public void onRecClicked(RecyclerAdapter.UpdatableViewHolder<ClientRecData> holder, ClientRecData item) {
                bindRecItem(item, holder);
            }
        });

        // All three fragments start in the state addFragment gives them, the same call showDayMode
        // makes for trackFragment on returning to Day.
        FragmentTransactions.addFragment(getSupportFragmentManager(), trackFragment, false);
        FragmentTransactions.addFragment(getSupportFragmentManager(), alarmFragment, false);
        FragmentTransactions.addFragment(getSupportFragmentManager(), recFragment, false);
    }

    /**
     * COLLAPSED clears the padding. ANCHORED from anything but EXPANDED fits the map above the
     * panel. EXPANDED, or ANCHORED coming back from EXPANDED, leaves the padding unchanged.
     */
    private void updateMapPadding(SlidingUpPanelLayout panel,
                                  SlidingUpPanelLayout.PanelState previousState,
                                  SlidingUpPanelLayout.PanelState newState, boolean animated) {
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mapFragment.setPaddingAndFit(0, 0, 0, 0, animated);
        } else if (newState == SlidingUpPanelLayout.PanelState.ANCHORED && previousState != SlidingUpPanelLayout.PanelState.EXPANDED) {
            int width = slidingPanel.getWidth();
            int height = (int) (panel.getAnchorPoint() * panel.getHeight());
            int heightMapHeight = panel.getHeight() - height;

            // Example: width 1080, panel 1800 × 0.67 = 1206, map strip 594; min(1080, 594) / 2 =
            // 297, and 24 dp at density 3 is 72, so the side padding is 72.
            int padding = (int) Math.min(DisplayUtils.dpToPx(24, this), Math.min(width, heightMapHeight) / 2);

            // The bottom padding clears the anchored panel minus its collapsed strip, plus 24 dp,
            // e.g. 1206 − 150 + 72 = 1128 px.
            mapFragment.setPaddingAndFit(padding, padding, padding, height - slidingPanel.getPanelHeight() + (int) DisplayUtils.dpToPx(24, this), animated);
        }
    }

    /**
     * Requests the current range first and then pairs of shifted ranges. Example: loadOfsets 2
     * fetches offsets 0, +1, −1, +2, −2, five requests in all.
     */
    private void loadRange(Date s, Date e, int loadOfsets) {
        for (int i = 0; i <= loadOfsets; i++) {
            fetchRange(DateUtils.addDays(s, i), DateUtils.addDays(e, i));

            if (i != 0) {
                fetchRange(DateUtils.addDays(s, -i), DateUtils.addDays(e, -i));
            }
        }
    }

    private void fetchRange(Date s, Date e) {
        // The progress indicator is shown only for the current range and only when the manager
        // does not already have its history.
        if (s.getTime() == startDate.getTime() &&
                !ClientDataManager.getInstance().hasHistory(objData.ObjId, s, e)) {
            startDefaultProgress();
        }

        // pendingRanges maps each start time to the stop times already requested, so repeated page
        // scrolls do not start duplicate loads. An entry is removed in onPeriodLoaded or in the
        // extended onError, so a failed range can be requested again.
        if (!pendingRanges.containsKey(s.getTime()) ||
                !pendingRanges.get(s.getTime()).contains(e.getTime())) {
            if (!pendingRanges.containsKey(s.getTime())) {
                pendingRanges.put(s.getTime(), new HashSet<Long>());
            }

            pendingRanges.get(s.getTime()).add(e.getTime());
            // Captured for the extended onError, which receives no dates but must clear the
            // pending entry.
            final long startTime = s.getTime();
            final long stopTime = e.getTime();

            // The day summaries load separately from the extended data, and their results reach
            // the pager pages through deliverDay.
            ClientDataManager.getInstance().loadHistory(objData.ObjId, s, e,
                    !allowDateChange,
                    new ClientDataManager.HistoryCallback() {
                        @Override
                        public void onError(int messageId, Exception e) {
                            // This error path only shows a toast; the pending entry is cleared by
                            // the extended callbacks.
                            Toast.makeText(HistoryActivity.this, getString(messageId), Toast.LENGTH_LONG).show();
                        }


                        @Override
                        public void onPeriodLoaded(Date startDate, Date stopDate) {}

                        @Override
                        public void onDone() {}

                        @Override
                        public void onHistoryDays(ArrayList<HistoryDayData> data) {
                            if(data != null) {
                                for (HistoryDayData d : data) {
                                    deliverDay(d);
                                }
                            }
                        }
                    });
            ClientDataManager.getInstance().loadHistoryExtended(this, objData, s, e, addBeginningStop, new ClientDataManager.HistoryExtendedCallback() {
                @Override
                public void onError(int messageId, Exception e) {
                    pendingRanges.get(startTime).remove(stopTime);
                    if (!isFinishing()) {
                        // Progress is ended only if the failed range is still the one on screen.
                        if (startDate.getTime() == startTime && stopDate.getTime() == stopTime) {
                            endDefaultProgress();
                        }
                        Toast.makeText(HistoryActivity.this,
                                getString(AppResources.StringRes.download_error),
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onPeriodLoaded(Date startDate, Date stopDate) {
                    // The loaded dates are the callback parameters, which shadow the fields; the
                    // fields are reached through HistoryActivity.this.
                    if (!isFinishing()) {
                        pendingRanges.get(startDate.getTime()).remove(stopDate.getTime());

                        if (HistoryActivity.this.startDate.getTime() == startDate.getTime() &&
                                HistoryActivity.this.stopDate.getTime() == stopDate.getTime()) {
                            endDefaultProgress();
                        }
                    }
                }

                @Override
                public void onHistoryLoaded(final HistoryExtendedData data) {
                    if (!isFinishing()) {
                        // Only data for the current range becomes historyData and triggers the
                        // initial selection; data for neighbouring days is only delivered to the
                        // pages that match it.
                        if (data != null &&
                                HistoryActivity.this.startDate.getTime() == data.getStartTime().getTime() &&
                                HistoryActivity.this.stopDate.getTime() == data.getStopTime().getTime()) {
                            historyData = data;
                            historyLoaded = true;
                            // the charts item is enabled by the loaded sections (the toolbar menu is prepared only on invalidation)
                            invalidateOptionsMenu();

                            deliverHistory(data);

                            applyInitialSelection();
                        } else if (data != null) {
                            deliverHistory(data);
                        }
                    }
                }

                @Override
                public void onDone() {
                }
            });
        }
    }

    /**
     * Sets the fields first, because buildTitle, fetchRange and the load callbacks compare against
     * them. It then clears the selections, passes the range to the map and track fragments, syncs
     * panel scrolling with the day fragment, and loads.
     */
    private void updateRange(Date s, Date e) {
        startDate = s;
        stopDate = e;

        if (toolbar != null) {
            toolbar.setTitle(buildTitle());

            // Subtracting one second maps an exclusive midnight stop back into the start day, e.g.
            // 00:00 to next 00:00 checks 23:59:59 of the same day, giving a single-day subtitle.
            if(DateUtils.isSameDay(startDate, DateUtils.addSeconds(stopDate, -1))) {
                toolbar.setSubtitle(DateUtils.formatDayName(s, false) + ", " + DateUtils.formatLongDate(s));
            } else {
                toolbar.setSubtitle(DateUtils.formatLongDate(s) + " - " + DateUtils.formatLongDate(e));
            }
        }

        // unselect
        bindTrackItem((ClientTrackDataExtended) null, (TrackAdapter2.TrackViewHolder) null);
        bindEventItem((ClientSimpleEventData) null, (RecyclerAdapter.UpdatableViewHolder) null);
        bindRecItem((ClientRecData) null, (RecyclerAdapter.UpdatableViewHolder) null);

        mapFragment.setDateRange(s, e);
        trackFragment.setDateRange(s, e);

        if (slidingPanel != null && getDayFragment() != null && getDayFragment().getScrollView() != null) {
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                getDayFragment().setScrollingEnabled(true);
                slidingPanel.setScrollableView(getDayFragment().getScrollView());
            } else {
                getDayFragment().setScrollingEnabled(false);
                slidingPanel.setScrollableView(null);
            }
        }

        loadRange(s, e, maxDaysToLoad);
    }

    /**
     * The show*Mode method runs while viewMode still holds the old mode; listeners hear only real
     * changes. Passing push as false is used when the target is already below on the stack, as
     * from onBackPressed or returning to Trace from Rec or Event.
     */
    private void setViewMode(ViewMode newViewMode, boolean push) {
        ViewMode oldViewMode = viewMode;

        switch (newViewMode) {
            case Trace:
                showTraceMode();
                break;
            case Rec:
                showRecMode();
                break;
            case Event:
                showEventMode();
                break;
            case Day:
                showDayMode();
                break;
        }

        viewMode = newViewMode;

        toolbar.setTitle(buildTitle());

        if (oldViewMode != viewMode) {
            for (ViewModeListener l : viewModeListeners) {
                l.onViewModeChanged(oldViewMode, newViewMode);
            }
        }

        // pop the entries superseded by the new mode, then push it if requested
        if(oldViewMode != viewMode) {
            // Works from the top of the stack down, removing entries until one should stay.
            int ix = viewModeStack.size() - 1;
            while (shouldPopMode(viewModeStack.get(ix), viewMode)) {
                viewModeStack.remove(ix);
                ix--;
            }

            if (push) {
                viewModeStack.add(newViewMode);
            }
        }
    }

    // return true if item should be deleted, passed item can be deleted, since it is on the end of array and having higher priority
    private boolean shouldPopMode(ViewMode item, ViewMode pushing) {
        // Uses ViewMode declaration order through compareTo: an entry declared after the pushed
        // mode is always popped, and one at or before it is kept unless Event and Rec are
        // replacing each other. Example: pushing Rec over Event pops Event whichever way they are
        // ordered.
        boolean result = true;

        if(pushing.compareTo(item) >= 0) {
            switch (pushing) {
                case Event:
                    result = item == ViewMode.Rec;
                    break;
                case Rec:
                    result = item == ViewMode.Event;
                    break;
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Only a transition from Trace does anything; from Event or Rec it throws, so Day must be
     * reached through Trace.
     */
    private void showDayMode() {
        switch (viewMode) {
            case Trace:
                toolbar.setNavigationIcon(AppResources.Drawable2.ic_close_white_24dp);
                FragmentTransactions.addFragment(getSupportFragmentManager(), trackFragment, false);
                dayPager.setVisibility(View.VISIBLE);
                if(getDayFragment() != null) {
                    getDayFragment().refresh();
                }
                if (slidingPanel != null) {
                    if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) {
                        // The state is read again after setAnchorPoint; if it now reports
                        // ANCHORED, only the map padding is refit, because no state change will
                        // arrive.
                        slidingPanel.setAnchorPoint(0.67f);
                        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) {
                            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                        } else {
                            updateMapPadding(slidingPanel, SlidingUpPanelLayout.PanelState.ANCHORED, SlidingUpPanelLayout.PanelState.ANCHORED, true);
                        }
                    } else {
                        // Already anchored, so the panel listener will not fire; the scroll reset
                        // it would have done is done here.
                        if(getDayFragment() != null && getDayFragment().getScrollView() != null) {
                            getDayFragment().getScrollView().scrollTo(0, 0);
                        }
                    }
                }
                break;
            case Event:
                throw new RuntimeException("It is not allowed to move directly from event view mode to day view mode");
            case Rec:
                throw new RuntimeException("It is not allowed to move directly from rec view mode to day view mode");
        }
    }

    /**
     * From Day: hides the pager and collapses the panel, and enables track scrolling only in
     * single-pane mode. From Event or Rec: restores the detail fragment and re-anchors the panel.
     */
    private void showTraceMode() {
        switch (viewMode) {
            case Day:
                FragmentTransactions.removeFragment(getSupportFragmentManager(), trackFragment, false);
                trackFragment.setScrollingEnabled(singlePane);
                toolbar.setNavigationIcon(AppResources.Drawable2.ic_arrow_back_white_24dp);
                dayPager.setVisibility(View.GONE);
                if (slidingPanel != null) {
                    slidingPanel.setAnchorPoint(0.67f);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case Event:
                toolbar.setNavigationIcon(AppResources.Drawable2.ic_arrow_back_white_24dp);
                FragmentTransactions.addFragment(getSupportFragmentManager(), alarmFragment, false);
                FragmentTransactions.removeFragment(getSupportFragmentManager(), trackFragment, false);
                if (slidingPanel != null) {
                    slidingPanel.setAnchorPoint(0.67f);
                    if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    } else {
                        // The panel is already anchored and will not report a change, so the
                        // scroll reset and padding refit are done here directly.
                        if (trackFragment.getScrollableView() != null) {
                            trackFragment.getScrollableView().scrollTo(0, 0);
                        }
                        updateMapPadding(slidingPanel, SlidingUpPanelLayout.PanelState.ANCHORED, SlidingUpPanelLayout.PanelState.ANCHORED, true);
                    }
                }
                break;
            case Rec:
                toolbar.setNavigationIcon(AppResources.Drawable2.ic_arrow_back_white_24dp);
                FragmentTransactions.addFragment(getSupportFragmentManager(), recFragment, false);
                FragmentTransactions.removeFragment(getSupportFragmentManager(), trackFragment, false);
                if (slidingPanel != null) {
                    slidingPanel.setAnchorPoint(0.67f);
                    if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    } else {
                        if (trackFragment.getScrollableView() != null) {
                            trackFragment.getScrollableView().scrollTo(0, 0);
                        }
                        updateMapPadding(slidingPanel, SlidingUpPanelLayout.PanelState.ANCHORED, SlidingUpPanelLayout.PanelState.ANCHORED, true);
                    }
                }
                break;
        }
    }

    /**
     * Fills the alarm fragment from selectedTrack, so a track must be selected first;
     * bindTrackItem runs before bindEventItem in applyInitialSelection.
     */
    private void showEventMode() {
        switch (viewMode) {
            case Event:
                break;
            default:
                alarmFragment.setItems(selectedTrack.eventsAndExceeds);
                alarmFragment.select(selectedEvent, true);

                if (viewMode == ViewMode.Trace) {
                    FragmentTransactions.addFragment(getSupportFragmentManager(), trackFragment, false);
                } else if(viewMode == ViewMode.Rec) {
                    FragmentTransactions.addFragment(getSupportFragmentManager(), recFragment, false);
                }

                FragmentTransactions.removeFragment(getSupportFragmentManager(), alarmFragment, false);
                toolbar.setNavigationIcon(AppResources.Drawable2.ic_close_white_24dp);
                if (slidingPanel != null) {
                    // Event mode uses a lower anchor point (0.2) than the track and day modes
                    // (0.67).
                    slidingPanel.setAnchorPoint(0.2f);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
        }
    }

    /**
     * Mirrors showEventMode for signals and needs selectedTrack for its recs; here the panel is
     * collapsed before the anchor point changes.
     */
    private void showRecMode() {
        switch (viewMode) {
            case Rec:
                break;
            default:
                recFragment.setItems(selectedTrack.recs);
                recFragment.select(selectedRec, true);

                if(viewMode == ViewMode.Trace) {
                    FragmentTransactions.addFragment(getSupportFragmentManager(), trackFragment, false);
                } else if(viewMode == ViewMode.Event) {
                    FragmentTransactions.addFragment(getSupportFragmentManager(), alarmFragment, false);
                }

                FragmentTransactions.removeFragment(getSupportFragmentManager(), recFragment, false);
                toolbar.setNavigationIcon(AppResources.Drawable2.ic_close_white_24dp);
                if (slidingPanel != null) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    slidingPanel.setAnchorPoint(0.2f);
                }
                break;
        }
    }

    /**
     * Only Event is supported as the starting mode; any other value throws. It binds the track
     * holding the event with id showItemId, then the event itself, and clears the request so later
     * loads do not select again.
     */
    private void applyInitialSelection() {
        if(startViewMode != null) {
            switch (startViewMode) {
                case Event:
                    if (showItemId > 0 && historyData != null) {
                        for (ClientTrackDataExtended t : historyData.getTracks()) {
                            for (ClientSimpleEventData e : t.eventsAndExceeds) {
                                if (e.getId() == showItemId) {
                                    bindTrackItem(t, null);
                                    bindEventItem(e, null);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("Only Event as startThread view mode is currently supported");
            }
        }

        startViewMode = null;
        showItemId = -1;
    }

    private HistoryTrackFragment getDayFragment() {
        // Relies on the FragmentPagerAdapter tag format "android:switcher:<viewId>:<position>" for
        // the pager's current item; returns null when that page has no fragment.
        return (HistoryTrackFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + AppResources.IdRes.history_day_view_pager + ":" + dayPager.getCurrentItem());
    }

    /**
     * Appends the lowercased mode label to the object's name; Day adds its label only for a range
     * of exactly 1440 minutes.
     */
    private String buildTitle() {
        String title = objData.ObjName;

        switch (viewMode) {
            case Trace:
                title += " - " + getString(AppResources.StringRes.track).toLowerCase();
                break;
            case Event:
                title += " - " + getString(AppResources.StringRes.alarm).toLowerCase();
                break;
            case Rec:
                title += " - " + getString(AppResources.StringRes.signal).toLowerCase();
                break;
            case Day:
                boolean isOneDayMode = startDate != null && stopDate != null && DateUtils.minutesBetweenExact(startDate, stopDate) == 24*60;

                if(isOneDayMode) {
                    title += " - " + getString(AppResources.StringRes.day).toLowerCase();
                }
                break;
        }

        return title;
    }

    @Override
    public void bindTrackItem(final ClientTrackDataExtended track, TrackAdapter2.TrackViewHolder viewHolder) {
        // Flags are flipped on the old and new tracks before the field changes, so at most one
        // track is marked selected.
        ClientTrackDataExtended old = selectedTrack;

        if(selectedTrack != null) {
            selectedTrack.isSelected = false;
        }

        if(track != null) {
            track.isSelected = true;
        }

        selectedTrack = track;

        if(selectedTrack != null) {
            // From Rec or Event, Trace is already below on the stack, so it is not pushed again.
            boolean addToStack = viewMode != ViewMode.Rec && viewMode != ViewMode.Event;
            setViewMode(ViewMode.Trace, addToStack);
        }

        // Listeners get the old and new track even when both are the same or both null.
        for (TrackPairListener l : trackListeners) {
            l.onTrackPairChanged(old, track);
        }
    }

    @Override
    public void unbindTrackItem(ClientTrackDataExtended trackData, TrackAdapter2.TrackViewHolder viewHolder) {
        // Unbinding and refreshing both redeliver the current history so matching listeners
        // redraw.
        deliverHistory(historyData);
    }

    @Override
    public void refreshTrackItem(ClientTrackDataExtended trackData, TrackAdapter2.TrackViewHolder viewHolder) {
        deliverHistory(historyData);
    }

    @Override
    public void addHistoryRangeListener(HistoryRangeListener listener) {
        dayListeners.add(listener);
    }

    @Override
    public void addEventPairListener(EventPairListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void addRecPairListener(RecPairListener listener) {
        recListeners.add(listener);
    }

    @Override
    public void addTrackPairListener(TrackPairListener listener) {
        trackListeners.add(listener);
    }

    @Override
    public void addViewModeListener(ViewModeListener listener) {
        viewModeListeners.add(listener);
    }

    @Override
    public void removeHistoryRangeListener(HistoryRangeListener listener) {
        dayListeners.remove(listener);
    }

    @Override
    public void removeEventPairListener(EventPairListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void removeRecPairListener(RecPairListener listener) {
        recListeners.remove(listener);
    }

    @Override
    public void removeTrackPairListener(TrackPairListener listener) {
        trackListeners.remove(listener);
    }

    @Override
    public void removeViewModeListener(ViewModeListener listener) {
        viewModeListeners.remove(listener);
    }

    @Override
    public void bindEventItem(ClientSimpleEventData event, RecyclerAdapter.UpdatableViewHolder viewHolder) {
        ClientSimpleEventData old = selectedEvent;

        if (selectedEvent != null) {
            selectedEvent.IsSelected = false;
        }
        if (event != null) {
            event.IsSelected = true;

            // unbind rec if not empty
            bindRecItem(null, null);
        }

        selectedEvent = event;

        // Event is always pushed; setViewMode first pops the entries the new mode supersedes.
        if(selectedEvent != null) {
            setViewMode(ViewMode.Event, true);
        }

        for (EventPairListener l : eventListeners) {
            l.onEventPairChanged(old, event);
        }
    }

    @Override
    public void bindRecItem(ClientRecData rec, RecyclerAdapter.UpdatableViewHolder viewHolder) {
        ClientRecData old = selectedRec;

        if(selectedRec != null) {
            selectedRec.IsSelected = false;
        }

        if(rec != null) {
            rec.IsSelected = true;
            // unbind event if not empty
            bindEventItem(null, null);
        }

        selectedRec = rec;

        if(selectedRec != null) {
            setViewMode(ViewMode.Rec, true);
        }

        for (RecPairListener l : recListeners) {
            l.onRecPairChanged(old, rec);
        }
    }

    /**
     * Shifts the current start by the signed page distance from the pager's current item. Example:
     * current 2, page 3, count 5 gives +1 day. Without date changes every page gets the current
     * range.
     */
    @Override
    public Date getStartDate(int pageIndex) {
        Date result = startDate;
        int dayOffset = 0;

        if(allowDateChange) {
            int index = dayPager.getCurrentItem();
            int itemCount = ((InfinitePagerAdapter) dayPager.getAdapter()).getRealCount();

            dayOffset = dayOffset(index, pageIndex, itemCount);
        }

        result = DateUtils.addDays(result, dayOffset);

        return result;
    }

    @Override
    public Date getEndDate(int pageIndex) {
        Date result = stopDate;
        int dayOffset = 0;

        if(allowDateChange) {
            int index = dayPager.getCurrentItem();
            int itemCount = ((InfinitePagerAdapter) dayPager.getAdapter()).getRealCount();

            dayOffset = dayOffset(index, pageIndex, itemCount);
        }

        result = DateUtils.addDays(result, dayOffset);

        return result;
    }

    @Override
    public void showHistoryDay(HistoryDayData data) {
        if(slidingPanel != null) {
            // Toggles the panel: collapsed becomes anchored, and any other state becomes
            // collapsed.
            slidingPanel.setPanelState(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED ? SlidingUpPanelLayout.PanelState.ANCHORED : SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public ClientTrackDataExtended onListCollapsed() {
        return selectedTrack;
    }

    @Override
    public ClientRecData onListExpanded() {
        return selectedRec;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        // The main layout view doubles as the progress layout, so the cast requires it to be a
        // ProgressLayout.
        return (ProgressLayout) findViewById(AppResources.IdRes.history_main_layout);
    }

    @Override
    public ViewMode getViewMode() {
        return viewMode;
    }

    @Override
    public ClientSimpleEventData getCurrentEvent() {
        return selectedEvent;
    }

    /**
     * Clears the selection of the top mode first, which notifies listeners without changing the
     * mode; then either finishes through super or switches to the entry below without pushing.
     */
    @Override
    public void onBackPressed() {
        ViewMode currentMode = viewModeStack.get(viewModeStack.size() - 1);

        switch (currentMode) {
            case Trace:
                bindTrackItem((ClientTrackDataExtended) null, (TrackAdapter2.TrackViewHolder) null);
                break;
            case Rec:
                bindRecItem(null, null);
                break;
            case Event:
                bindEventItem(null, null);
                break;
        }

        if(viewModeStack.size() == 1) {
            super.onBackPressed();
        } else {
            setViewMode(viewModeStack.get(viewModeStack.size() - 2), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.ResourceMenus.activity_history_menu, menu);

        optionsMenu = menu;

        return true;
    }

    @Override
    protected void onDestroy() {
        // Selection flags live on the loaded data objects, not in this activity, so they are reset
        // before it is destroyed.
        if(historyData != null) {
            if(historyData.getTracks() != null) {
                for (ClientTrackDataExtended t : historyData.getTracks()) {
                    t.isSelected = false;
                }
            }
            if(historyData.getSubTracks() != null) {
                for (ClientTrackDataExtended t : historyData.getSubTracks()) {
                    t.isSelected = false;
                }
            }

            if(historyData.getTrackSections() != null) {
                for (TrackSection s : historyData.getTrackSections()) {
                    for (ClientRecData r : s.recs) {
                        r.IsSelected = false;
                    }
                }
            }

            if(historyData.getEvents() != null) {
                for (ClientSimpleEventData e : historyData.getEvents()) {
                    e.IsSelected = false;
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            // The hardware menu key opens the toolbar's overflow menu and consumes the event.
            case KeyEvent.KEYCODE_MENU:
                toolbar.showOverflowMenu();
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home runs the same mode-aware back logic, and the item is still passed on to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each item opens another screen for the current object and range; month summary first
        // moves this task to the back.
        if (item.getItemId() == AppResources.IdRes.month_summary_menu_item) {
            ActivityHelper.moveToBack(HistoryActivity.this);
            HistoryAgendaActivity.start(this, objData.getObjId(), startDate);
        } else if (item.getItemId() == AppResources.IdRes.charts_menu_item) {
            ChartActivity.start(this, objData.ObjId, startDate, stopDate);
        } else if (item.getItemId() == AppResources.IdRes.summary_menu_item) {
            openSummary();
        } else if (item.getItemId() == AppResources.IdRes.report_menu_item) {
            ReportActivity.startReport(this, objData.ObjId, startDate, stopDate);
        } else if (item.getItemId() == AppResources.IdRes.driving_style_menu_item) {
            openDrivingStyle();
        } else if(item.getItemId() == AppResources.IdRes.send_menu_item) {
            // Kept in a field so onRequestPermissionsResult can pass the permission result back to
            // it.
            shareHelper = new ShareImageHelper(this, mapFragment, trackLayout, objData.getName() + " " + DateUtils.formatRange(startDate, stopDate));
            shareHelper.requestPermissionAndShare();
        }
        return true;
    }

    private ShareImageHelper shareHelper;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        (menu.findItem(AppResources.IdRes.charts_menu_item)).setEnabled(historyLoaded && historyData != null && historyData.getTrackSections() != null && historyData.getTrackSections().size() > 0);

        (menu.findItem(AppResources.IdRes.month_summary_menu_item)).setVisible(allowDateChange);

        if(!ClientDataManager.getInstance().isOptimalRoutesEnabled()) {
            (menu.findItem(AppResources.IdRes.show_optimal_routes_menu_item)).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are forwarded only after a share has created the helper.
        if(shareHelper != null) {
            shareHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openDrivingStyle() {
        // Driving style receives a single interval covering the current range.
        ArrayList<Pair<Date, Date>> intervals = new ArrayList<>();
        intervals.add(new Pair<>(startDate, stopDate));

        DrivingStyleActivity.start(this, objData.ObjId, intervals, null);
    }

    private void openSummary() {
        SummaryActivity.start(this, objData.ObjId, startDate, stopDate);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The range is saved as milliseconds and read back at the end of initContent.
        super.onSaveInstanceState(outState);
        if (startDate != null && stopDate != null) {
            outState.putLong("CURRENT_START_KEY", startDate.getTime());
            outState.putLong("CURRENT_STOP_KEY", stopDate.getTime());
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }
}

/*
 * Shows one time range of history on a scrollable page. The page holds a track list plus child
 * fragments for the day, driving style, distance, fuel, distance and time charts, and a histogram.
 * On resume loadData asks the mediator for the day and extended data from startTime to stopTime.
 * setDayData and updateData then push them into the list and the children, each first calling
 * refresh to find or create the children. stateSaved marks the fragment inactive between
 * onSaveInstanceState and onResume, so refresh does not commit fragment transactions then. The
 * enabled flags decide which optional charts are created and shown.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.TrackAdapter2;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.interfaces.TrackPairListener;
import pl.cysavo.pda.android.shared.view.LockableScrollView;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.Pair;

public class HistoryTrackFragment extends BaseHistoryFragment<ClientTrackDataExtended> implements TrackPairListener {
    /**
     * Receives the day item when it is clicked in the day fragment.
     */
    public interface DayDataCallback {
        public void showHistoryDay(HistoryDayData dayData);
    }

    private DayDataCallback dayListener;

    private HistoryDaySimpleFragment dayFragment;
    private DrivingStyleDetailsFragment drivingStyleFragment;
    private SummaryDistanceFragment distanceFragment;
    private SummaryFuelFragment fuelFragment;
    private SummaryDistanceChartFragment distanceChartFragment;
    private SummaryTimeChartFragment timeChartFragment;
    private SummaryHistogramFragment histogramFragment;

    private LinearLayout summaryContainer;

    private LinearLayout fuelLayout;
    private LinearLayout distanceChartLayout;
    private LinearLayout timeChartLayout;

    private HistoryDayData dayData = null;

    private LockableScrollView scrollView;

    /**
     * Remembered so that initRecycler can apply it to a scroll view created later.
     */
    private boolean scrollingEnabled = true;

    private boolean dayEnabled = true;
    private boolean distanceEnabled = true;
    private boolean timeEnabled = true;

    /**
     * True from onSaveInstanceState until onResume. isInactive reports it so refresh is skipped,
     * because committing a fragment transaction after state is saved throws.
     */
    private boolean stateSaved = false;

    private View fuelSeparator;
    private View distanceSeparator;
    private View timeSeparator;

    /**
     * Together with started, defers a progress request made before the view exists until
     * onViewCreated.
     */
    boolean pendingStart;

    private boolean started;

    @Override
    public void showDefaultProgress() {
        // Without a view, the request is only remembered; a hideDefaultProgress before the view
        // appears cancels it.
        started = true;
        if (getView() != null) {
            super.showDefaultProgress();
        } else {
            pendingStart = true;
        }
    }

    @Override
    public void hideDefaultProgress() {
        started = false;
        pendingStart = false;
        if (getView() != null) {
            super.hideDefaultProgress();
        }
    }

    @Override
    protected boolean isInactive() {
        return super.isInactive() || stateSaved;
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_track_history_recycler;
    }

    @Override
    protected RecyclerAdapter<ClientTrackDataExtended> createAdapter(android.support.v4.app.FragmentActivity activity, List<ClientTrackDataExtended> items, RecyclerAdapter.ItemListener<ClientTrackDataExtended> listener) {
        return new TrackAdapter2(activity, items, true, listener);
    }

    @Override
    protected void initRecycler(View view) {
        super.initRecycler(view);

        // The views are cached here. The separator and chart layouts take the current enabled
        // flags, while the fuel layout keeps its layout visibility until updateData sees a summary
        // row.
        scrollView = (LockableScrollView) view.findViewById(AppResources.IdRes.track_history_scroll_view);
        scrollView.setScrollingEnabled(scrollingEnabled);

        summaryContainer = (LinearLayout) view.findViewById(AppResources.IdRes.history_track_summary_container);

        fuelSeparator = view.findViewById(AppResources.IdRes.summary_fuel_fragment_separator);
        timeSeparator = view.findViewById(AppResources.IdRes.summary_time_fragment_separator);
        timeSeparator.setVisibility(timeEnabled ? View.VISIBLE : View.GONE);
        distanceSeparator = view.findViewById(AppResources.IdRes.summary_distance_fragment_separator);
        distanceSeparator.setVisibility(distanceEnabled ? View.VISIBLE : View.GONE);

        fuelLayout = (LinearLayout) view.findViewById(AppResources.IdRes.history_track_fuel_layout);
        distanceChartLayout = (LinearLayout) view.findViewById(AppResources.IdRes.history_track_distance_chart_layout);
        distanceChartLayout.setVisibility(distanceEnabled ? View.VISIBLE : View.GONE);
        timeChartLayout = (LinearLayout) view.findViewById(AppResources.IdRes.history_track_time_chart_layout);
        timeChartLayout.setVisibility(timeEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setItems(ArrayList<ClientTrackDataExtended> items) {
        super.setItems(items);
        // The summary container is touched only while active and when every summary child except
        // the day fragment exists. If the distance or time chart is disabled and so never created,
        // this always returns early. Otherwise a null list hides the container, and any list, even
        // an empty one, shows it.
        if (isInactive() || drivingStyleFragment == null || histogramFragment == null
                || distanceFragment == null || distanceChartFragment == null
                || timeChartFragment == null || fuelFragment == null) {
            return;
        }
        if (items == null) {
            summaryContainer.setVisibility(View.GONE);
        } else {
            summaryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the data and refreshes the children while active. It then flattens the tracks for the
     * list, hands the summary row to each existing child and sets the visibility of the fuel,
     * chart and summary sections. Null data clears the list and sends null to the children.
     */
    private void updateData(HistoryExtendedData data) {
        this.historyData = data;
        if (!isInactive()) {
            refresh();
        }

        // Flattening example: track A, expanded with sub-tracks A1 and A2, and collapsed track B
        // give the list A1, A2, B.
        if (data != null && data.getTracks() != null) {
            ArrayList<ClientTrackDataExtended> items = new ArrayList<>();
            for (ClientTrackDataExtended item : data.getTracks()) {
                if (item.isExpanded) {
                    items.addAll(item.subTracks);
                } else {
                    items.add(item);
                }
            }
            setItems(items);
        } else {
            setItems(null);
        }

        // Children that are still null, for example while inactive or when disabled, are skipped
        // and get data on a later call.
        if (drivingStyleFragment != null) {
            drivingStyleFragment.setItem(data != null ? data.getDrivingStyleData() : null);
        }
        if (distanceFragment != null) {
            distanceFragment.setSummaryRow(data != null ? data.getSummaryRow() : null);
        }
        if (histogramFragment != null) {
            histogramFragment.setSummaryRow(data != null ? data.getSummaryRow() : null);
        }
        if (fuelFragment != null) {
            fuelFragment.setSummaryRow(data != null ? data.getSummaryRow() : null);
        }
        if (distanceChartFragment != null) {
            distanceChartFragment.setSummaryRow(data != null ? data.getSummaryRow() : null);
        }
        if (timeChartFragment != null) {
            timeChartFragment.setSummaryRow(data != null ? data.getSummaryRow() : null);
        }

        // Sections change only when a summary row exists; with none they keep their previous
        // visibility. The fuel layout and separator follow IsFuelVehicle.
        if (data != null && data.getSummaryRow() != null) {
            if (data.getSummaryRow().clientObjData.IsFuelVehicle) {
                if (fuelLayout != null) {
                    fuelLayout.setVisibility(View.VISIBLE);
                }
                if (fuelSeparator != null) {
                    fuelSeparator.setVisibility(View.VISIBLE);
                }
            } else {
                if (fuelLayout != null) {
                    fuelLayout.setVisibility(View.GONE);
                }
                if (fuelSeparator != null) {
                    fuelSeparator.setVisibility(View.GONE);
                }
            }

            // A positive shipment realization distance shows only the enabled charts; zero or less
            // hides both charts and separators, whatever the flags say.
            if (data.getSummaryRow().ShipmentRealizationDistanceInMeters > 0) {
                if (distanceEnabled) {
                    if (distanceChartLayout != null) {
                        distanceChartLayout.setVisibility(View.VISIBLE);
                    }
                    if (distanceSeparator != null) {
                        distanceSeparator.setVisibility(View.VISIBLE);
                    }
                }

                if (timeEnabled) {
                    if (timeChartLayout != null) {
                        timeChartLayout.setVisibility(View.VISIBLE);
                    }
                    if (timeSeparator != null) {
                        timeSeparator.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (distanceChartLayout != null) {
                    distanceChartLayout.setVisibility(View.GONE);
                }
                if (timeChartLayout != null) {
                    timeChartLayout.setVisibility(View.GONE);
                }
                if (distanceSeparator != null) {
                    distanceSeparator.setVisibility(View.GONE);
                }
                if (timeSeparator != null) {
                    timeSeparator.setVisibility(View.GONE);
                }
            }
        }

        if (getView() != null) {
            // The recycler layout shows whenever a track list exists, even an empty one. The
            // summary container then shows only for a nonzero summary Distance, which overrides
            // what setItems set above.
            int visibility = data != null && data.getTracks() != null ? View.VISIBLE : View.GONE;
            if (getView().findViewById(AppResources.IdRes.history_track_recycler_layout).getVisibility() != visibility) {
                getView().findViewById(AppResources.IdRes.history_track_recycler_layout).setVisibility(visibility);
            }

            boolean visible = data != null && data.getSummaryRow() != null && data.getSummaryRow().Distance != 0;
            summaryContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds each child by its container id. If any required child is missing, all missing ones are
     * added in one transaction that is executed at once, so the fields are usable right after.
     * Disabled distance and time charts are neither required nor created. The callers in this
     * class run it only when isInactive is false. It ends by reattaching the day callback.
     */
    public void refresh() {
        dayFragment = (HistoryDaySimpleFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_track_day_layout);
        drivingStyleFragment = (DrivingStyleDetailsFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_track_driving_style_layout);
        distanceFragment = (SummaryDistanceFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_track_distance_layout);
        distanceChartFragment = (SummaryDistanceChartFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_track_distance_chart_layout);
        timeChartFragment = (SummaryTimeChartFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_track_time_chart_layout);
        fuelFragment = (SummaryFuelFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_track_fuel_layout);
        histogramFragment = (SummaryHistogramFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_histogram_chart_layout);

        if (drivingStyleFragment == null || distanceFragment == null || distanceEnabled && distanceChartFragment == null
                || timeEnabled && timeChartFragment == null || fuelFragment == null || dayFragment == null || histogramFragment == null) {
            android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // The transaction can never be added to the back stack, so these additions cannot be
            // popped.
            transaction.disallowAddToBackStack();

            if (drivingStyleFragment == null) {
                drivingStyleFragment = new DrivingStyleDetailsFragment();
                transaction.add(AppResources.IdRes.history_track_driving_style_layout, drivingStyleFragment);
            }

            // The histogram is looked up by id above, so it is only added while none is found.
            if (histogramFragment == null) {
                histogramFragment = new SummaryHistogramFragment();
                transaction.add(AppResources.IdRes.history_histogram_chart_layout, histogramFragment);

            }

            if (distanceFragment == null) {
                distanceFragment = new SummaryDistanceFragment();
                transaction.add(AppResources.IdRes.history_track_distance_layout, distanceFragment);
            }

            if (distanceEnabled && distanceChartFragment == null) {
                distanceChartFragment = new SummaryDistanceChartFragment();
                transaction.add(AppResources.IdRes.history_track_distance_chart_layout, distanceChartFragment);
            }

            if (timeEnabled && timeChartFragment == null) {
                timeChartFragment = new SummaryTimeChartFragment();
                transaction.add(AppResources.IdRes.history_track_time_chart_layout, timeChartFragment);
            }

            if (fuelFragment == null) {
                fuelFragment = new SummaryFuelFragment();
                transaction.add(AppResources.IdRes.history_track_fuel_layout, fuelFragment);
            }

            if (dayFragment == null) {
                dayFragment = new HistoryDaySimpleFragment();
                // dayEnabled is passed as the compact flag only when the day fragment is first
                // created, so later changes do not reach an existing one.
                dayFragment.setCompact(dayEnabled);
                transaction.add(AppResources.IdRes.history_track_day_layout, dayFragment);
            }

            transaction.commit();
            // Executing at once lets the caller push data into the new children in the same call.
            getChildFragmentManager().executePendingTransactions();
        }

        attachSwipeToDelete(dayListener);
    }

    // Forwards clicks on the day item to the given callback.
    private void attachSwipeToDelete(final DayDataCallback callback) {
        // Replaces any earlier listener on the day fragment. Only clicks do anything, and a null
        // callback makes them no-ops. With no day fragment yet, nothing is attached until a later
        // refresh.
        if (dayFragment != null) {
            dayFragment.setListener(new RecyclerAdapter.ItemListener<HistoryDayData>() {
                @Override
                public void onItemChanged(HistoryDayData first, HistoryDayData second) {
                }

                @Override
                public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<HistoryDayData> holder, HistoryDayData item) {
                    if (callback != null) {
                        callback.showHistoryDay(item);
                    }
                }

                @Override
                public void onItemBound(RecyclerAdapter.UpdatableViewHolder<HistoryDayData> holder, HistoryDayData item, int position) {
                }

                @Override
                public boolean isItemClickable() {
                    return true;
                }

                @Override
                public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<HistoryDayData> holder, HistoryDayData item, int position) {
                }
            });
        }
    }

    @Override
    protected boolean defaultStackFromEnd() {
        return false;
    }

    @Override
    public void showHistoryExtended(HistoryExtendedData data) {
        // Progress is hidden before the data is applied, so it also ends when the data is null.
        hideDefaultProgress();
        updateData(data);
    }

    public void setAdapterCallback(final DayDataCallback callback) {
        dayListener = callback;
        // The callback is stored so that a day fragment created later gets it through
        // refresh.
        attachSwipeToDelete(callback);
    }

    @Override
    protected void onItemClicked(HistoryFragmentMediator mediator, ClientTrackDataExtended item, RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> holder) {
        // The holder is cast, so this depends on createAdapter's TrackAdapter2 producing
        // TrackViewHolder instances.
        mediator.bindTrackItem(item, (TrackAdapter2.TrackViewHolder) holder);
    }

    @Override
    protected void onItemActionClicked(HistoryFragmentMediator mediator, ClientTrackDataExtended item, RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> holder, int action) {
        // Action 1 unbinds the track and action 2 refreshes it through the mediator; any other
        // action is ignored.
        if (action == 1) {
            mediator.unbindTrackItem(item, (TrackAdapter2.TrackViewHolder) holder);
        } else if (action == 2) {
            mediator.refreshTrackItem(item, (TrackAdapter2.TrackViewHolder) holder);
        }
    }

    @Override
    public void showHistoryDay(HistoryDayData data) {
        // This is an identity check: the same object is skipped, but an equal new object still
        // resets the day.
        if (dayData == data) {
            return;
        }
        setDayData(data);
    }

    private void setDayData(HistoryDayData data) {
        dayData = data;
        // refresh runs first so that a newly created day fragment receives the item.
        if (!isInactive()) {
            refresh();
        }

        if (dayFragment != null) {
            dayFragment.setItem(data);
        }
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        // Stored as well, so that a scroll view found later by initRecycler gets the same setting.
        this.scrollingEnabled = scrollingEnabled;
        if (scrollView != null) {
            scrollView.setScrollingEnabled(scrollingEnabled);
        }
    }

    @Override
    protected int getRecyclerViewId() {
        return AppResources.IdRes.history_recycler_view;
    }

    @Override
    protected ArrayList<ClientTrackDataExtended> extractItems(HistoryExtendedData data) {
        // Keeps tracks whose start lies from startTime inclusive to stopTime exclusive. For
        // example, with 08:00 to 16:00, a track starting at 16:00 is left out. A null track list
        // gives an empty result.
        ArrayList<ClientTrackDataExtended> source = data.getTracks();
        ArrayList<ClientTrackDataExtended> result = new ArrayList<>();

        if (source != null) {
            for (ClientTrackDataExtended item : source) {
                if (item.clientTrackData.StartTime.getTime() >= startTime.getTime()
                        && item.clientTrackData.StartTime.getTime() < stopTime.getTime()) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    public void setDayEnabled(boolean dayEnabled) {
        // Read only when refresh creates the day fragment.
        this.dayEnabled = dayEnabled;
    }

    @Override
    protected int getEmptyViewId() {
        return AppResources.IdRes.no_history_data_text_view;
    }

    @Override
    protected FrameLayout getProgressContainer() {
        return (FrameLayout) getView().findViewById(AppResources.IdRes.track_history_progress_layout);
    }

    public void setDistanceEnabled(boolean distanceEnabled) {
        // Views update at once if they exist. A chart created earlier stays, and a later
        // updateData with no positive shipment distance still hides the chart.
        this.distanceEnabled = distanceEnabled;
        if (distanceSeparator != null) {
            distanceSeparator.setVisibility(distanceEnabled ? View.VISIBLE : View.GONE);
        }
        if (distanceChartLayout != null) {
            distanceChartLayout.setVisibility(distanceEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setTimeEnabled(boolean timeEnabled) {
        this.timeEnabled = timeEnabled;
        if (timeSeparator != null) {
            timeSeparator.setVisibility(timeEnabled ? View.VISIBLE : View.GONE);
        }
        if (timeChartLayout != null) {
            timeChartLayout.setVisibility(timeEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public NestedScrollView getScrollView() {
        // Returns null when there is no view, and looks the view up instead of using the cached
        // scrollView.
        return getView() != null ? (NestedScrollView) getView().findViewById(AppResources.IdRes.track_history_scroll_view) : null;
    }

    @Override
    public void onDetach() {
        mediator.removeTrackPairListener(this);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing stateSaved before loadData lets refresh run again, so children missing since
        // the state save are created now.
        stateSaved = false;
        loadData();
    }

    private void loadData() {
        if (mediator != null) {
            // The day data is applied before the extended data, and both go through refresh.
            Pair<HistoryDayData, HistoryExtendedData> pair = mediator.loadHistory(startTime, stopTime);
            setDayData(pair.getL());
            updateData(pair.getR());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a progress request made before the view existed, unless hideDefaultProgress
        // cleared it in between.
        if (started && pendingStart) {
            showDefaultProgress();
        }
    }

    @Override
    public void onTrackPairChanged(ClientTrackDataExtended item1, ClientTrackDataExtended item2) {
        ArrayList<ClientTrackDataExtended> items = getItems();
        if (adapter == null || items == null) {
            return;
        }

        if (items.contains(item1)) {
            adapter.refreshItem(item1);
        }

        if (items.contains(item2)) {
            adapter.refreshItem(item2);
        }
    }
}

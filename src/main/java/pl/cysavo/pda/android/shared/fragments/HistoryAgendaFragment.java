/*
 * Shows one history day's summary: distance, chart, fuel, histogram and driving-style child
 * fragments, plus a collapsible date picker and a list of days. updateSummary passes the selected
 * SummaryRow to every child present and shows or hides the fuel and chart sections to match the
 * vehicle and the row. The list comes from a HistoryDayRecyclerFragment already declared in the
 * layout, not built here. rootView, listener and lastToggleTime are inherited from
 * ExpandableCalendarFragment.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Date;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.DrivingStyleData;
import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.helpers.TimestampedValue;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

public class HistoryAgendaFragment extends ExpandableCalendarFragment<HistoryDayData> {
    private DatePicker datePicker;
    private View fuelSeparator;
    private View distanceSeparator;
    private View timeSeparator;
    private LinearLayout recyclerContainer;
    private LinearLayout summaryContainer;

    TimestampedValue throttle = new TimestampedValue(500);

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_history_agenda;
    }

    @Override
    protected Date getItemDate(HistoryDayData item) {
        // A null item yields a null date and is not dereferenced.
        return item == null ? null : item.Date;
    }

    /**
     * Each child fragment is looked up again on every call and skipped if absent. The row, even a
     * null one, is passed to every child present; visibility changes only for a non-null row, so a
     * null row leaves the sections as they were.
     */
    public void updateSummary(SummaryRow row, ClientObjDataExtended clientObjData) {
        if (getDistanceFragment() != null) {
            getDistanceFragment().setSummaryRow(row);
        }

        if (getDistanceChartFragment() != null) {
            getDistanceChartFragment().setSummaryRow(row);
        }

        if (getTimeChartFragment() != null) {
            getTimeChartFragment().setSummaryRow(row);
        }

        if (getFuelFragment() != null) {
            getFuelFragment().setSummaryRow(row);
        }

        if (getHistogramFragment() != null) {
            getHistogramFragment().setSummaryRow(row);
        }

        if (row != null) {
            // The fuel flag comes from the row's own clientObjData, not from the clientObjData
            // parameter.
            if (row.clientObjData.IsFuelVehicle) {
                if (getFuelFragment() != null && getFuelFragment().getView() != null) {
                    getFuelFragment().getView().setVisibility(View.VISIBLE);
                }

                if (getFuelSeparator() != null) {
                    getFuelSeparator().setVisibility(View.VISIBLE);
                }
            }
            else {
                if (getFuelFragment() != null && getFuelFragment().getView() != null) {
                    getFuelFragment().getView().setVisibility(View.GONE);
                }

                if (getFuelSeparator() != null) {
                    getFuelSeparator().setVisibility(View.GONE);
                }
            }

            // Distance and time charts and their separators appear only for a positive shipment
            // distance; zero or negative hides all four.
            if (row.ShipmentRealizationDistanceInMeters > 0) {
                if (getDistanceChartFragment() != null && getDistanceChartFragment().getView() != null) {
                    getDistanceChartFragment().getView().setVisibility(View.VISIBLE);
                }

                if (getTimeChartFragment() != null && getTimeChartFragment().getView() != null) {
                    getTimeChartFragment().getView().setVisibility(View.VISIBLE);
                }

                if (getTimeSeparator() != null) {
                    getTimeSeparator().setVisibility(View.VISIBLE);
                }
                if (getDistanceSeparator() != null) {
                    getDistanceSeparator().setVisibility(View.VISIBLE);
                }
            }
            else {
                if (getDistanceChartFragment() != null && getDistanceChartFragment().getView() != null) {
                    getDistanceChartFragment().getView().setVisibility(View.GONE);
                }

                if (getTimeChartFragment() != null && getTimeChartFragment().getView() != null) {
                    getTimeChartFragment().getView().setVisibility(View.GONE);
                }

                if (getTimeSeparator() != null) {
                    getTimeSeparator().setVisibility(View.GONE);
                }
                if (getDistanceSeparator() != null) {
                    getDistanceSeparator().setVisibility(View.GONE);
                }
            }
        }

        // Built from the row when there is one, otherwise null is passed so the driving-style
        // fragment receives no data.
        if (getDrivingStyleFragment() != null) {
            DrivingStyleData drivingStyleData = null;
            if (row != null) {
                drivingStyleData = new DrivingStyleData(clientObjData, row.DrivingStyleRow, row.Distance, row.StartTime, row.StopTime);
            }

            getDrivingStyleFragment().setItem(drivingStyleData);
        }
    }

    @Override
    protected int getContainerId() {
        return -1;
    }

    @Override
    protected int getCalendarViewId() {
        return -1;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected RecyclerListFragment<HistoryDayData> createAdapter() {
        // Returns the recycler fragment found in the inflated layout instead of creating one;
        // findFragmentById gives null if it is not there.
        return (HistoryDayRecyclerFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.history_day_recycler);
    }

    @Override
    protected Boolean shouldSyncListToCalendar() {
        return false;
    }

    @Override
    protected Integer getExpandedHeightDp() {
        return 200;
    }

    @Override
    protected void collapseList() {
        // Ignores toggles less than 200 ms after the last one: with lastToggleTime at 1000 ms, a
        // call at 1150 ms is dropped and one at 1200 ms collapses. The picker collapses to zero
        // height.
        if (datePicker != null && !isLocked() && new Date().getTime() - lastToggleTime.getTime() >= 200) {
            lastToggleTime = new Date();
            ViewGroup.LayoutParams params = datePicker.getLayoutParams();
            params.height = 0;
            datePicker.setLayoutParams(params);
            listener.onListCollapsed();
        }
    }

    @Override
    protected void expandList() {
        if (datePicker != null && !isLocked() && new Date().getTime() - lastToggleTime.getTime() >= 200) {
            lastToggleTime = new Date();
            ViewGroup.LayoutParams params = datePicker.getLayoutParams();
            // The 200 dp from getExpandedHeightDp is converted to pixels for the current screen.
            params.height = (int)DisplayUtils.dpToPx(getExpandedHeightDp(), getActivity());
            datePicker.setLayoutParams(params);
            listener.onListExpanded();
        }
    }

    /**
     * This and the three methods below need onCreateView to have run, since the containers are
     * found there.
     */
    public void showSummary() {
        summaryContainer.setVisibility(View.VISIBLE);
    }

    public void hideSummary() {
        summaryContainer.setVisibility(View.GONE);
    }

    public void showRecycler() {
        recyclerContainer.setVisibility(View.VISIBLE);
    }

    public void hideRecycler() {
        recyclerContainer.setVisibility(View.GONE);
    }

    protected SummaryDistanceFragment getDistanceFragment() {
        return ((SummaryDistanceFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_distance_fragment));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass call must come first: it supplies rootView, which every lookup below
        // reads.
        super.onCreateView(inflater, container, savedInstanceState);
        fuelSeparator = rootView.findViewById(AppResources.IdRes.summary_fuel_fragment_separator);
        distanceSeparator = rootView.findViewById(AppResources.IdRes.summary_distance_fragment_separator);
        timeSeparator = rootView.findViewById(AppResources.IdRes.summary_time_fragment_separator);

        recyclerContainer = (LinearLayout)rootView.findViewById(AppResources.IdRes.recycler_container);
        summaryContainer = (LinearLayout)rootView.findViewById(AppResources.IdRes.summary_container);
        return rootView;
    }

    protected SummaryHistogramFragment getHistogramFragment() {
        return ((SummaryHistogramFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_month_distance_chart_fragment));
    }

    protected SummaryDistanceChartFragment getDistanceChartFragment() {
        return ((SummaryDistanceChartFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_distance_chart_fragment));
    }

    protected SummaryTimeChartFragment getTimeChartFragment() {
        return ((SummaryTimeChartFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_time_chart_fragment));
    }

    protected SummaryFuelFragment getFuelFragment() {
        return ((SummaryFuelFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_fuel_fragment));
    }

    protected View getFuelSeparator() {
        return fuelSeparator;
    }

    protected View getDistanceSeparator() {
        return distanceSeparator;
    }

    protected View getTimeSeparator() {
        return timeSeparator;
    }

    protected DrivingStyleDetailsFragment getDrivingStyleFragment() {
        return (DrivingStyleDetailsFragment)getChildFragmentManager().findFragmentById(AppResources.IdRes.history_agenda_driving_style);
    }
}

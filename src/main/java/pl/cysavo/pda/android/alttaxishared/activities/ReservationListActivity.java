/*
 * Loads the user's reservations from now to three months ahead, sorts them by start time and
 * rebuilds one ReservationDayView per calendar day. Data reach onReservationList in two ways: the
 * direct getReservations call made when the screen is ready or after a removal, and the
 * ReservationListService loop, which is bound only between onResume and onPause. Tapping a
 * reservation first fetches the cost of removing it and then asks for confirmation. Only after a
 * yes does removeReservation run, and when it answers the whole list is loaded again.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.CostData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationList;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.services.DataLoopConnection;
import pl.cysavo.pda.android.alttaxishared.services.ReservationListService;
import pl.cysavo.pda.android.alttaxishared.views.ReservationDayView;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.DateRange;

/**
 * The user's future reservations of the next three months, one ReservationDayView per day, kept
 * fresh by ReservationListService. Tapping a reservation offers its removal with the cost the
 * server names (getCostOfRemovingReservation).
 */
public class ReservationListActivity extends BaseClientListActivity implements ReservationListService.ReservationListListener,
        RecyclerAdapter.ItemListener<ReservationData> {
    /**
     * Number of months added to the start of today to get the end of the listed range.
     */
    private static final int LIST_MONTHS = 3;

    /**
     * Created with this activity as the ReservationListListener; bound in onResume and unbound in
     * onPause, so loop updates arrive only while the screen is in the foreground.
     */
    private final DataLoopConnection reservationLoop = new DataLoopConnection(ReservationListService.class, this);
    private LinearLayout daysLayout;
    private TextView emptyText;

    /**
     * The base setup runs before the layout is set; daysLayout and emptyText are cached here
     * because onReservationList uses them on every update.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.activity_reservation_list);
        daysLayout = (LinearLayout) findViewById(R.id.reservation_list_days_layout);
        emptyText = (TextView) findViewById(R.id.reservation_list_empty_text);
    }

    /**
     * The toolbar back arrow leaves through ActivityHelper instead of a plain finish; the first
     * load starts only once the base class reports it is ready.
     */
    @Override
    protected void onReadyToLoad() {
        setupToolbar(R.id.toolbar, getString(R.string.reserve_list), null, R.drawable.ic_arrow_back_white_24dp, true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.finishActivity(ReservationListActivity.this);
            }
        });
        loadReservations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding starts the periodic updates, which report through onReservationList, so a
        // visible screen keeps being refreshed.
        reservationLoop.bind(this);
    }

    @Override
    protected void onPause() {
        // Unbinds before the base pause runs, so no loop update reaches a paused screen.
        reservationLoop.unbind(this);
        super.onPause();
    }

    /**
     * Each start of the progress indicator is matched by onDone, which runs after either a result
     * or an error; a result that arrives after the activity started finishing is dropped.
     */
    private void loadReservations() {
        startDefaultProgress();
        AltTaxiApi.getReservations(getDateRange(), new BaseEngine.ResultCallback<ReservationList>() {
            @Override
            public void onResult(ReservationList reservations) {
                if (!isFinishing()) {
                    onReservationList(reservations);
                }
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(ReservationListActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    /**
     * Starts at the current moment, not at midnight, while the end falls on midnight: a call at
     * 15:00 on 10 March covers 15:00 on 10 March up to 00:00 on 10 June.
     */
    @Override
    public DateRange getDateRange() {
        return new DateRange(DateUtils.now(), DateUtils.addMonths(DateUtils.startOfToday(), LIST_MONTHS));
    }

    /**
     * Groups by the day of the start, which is also the day ReservationDayView shows.
     */
    @Override
    public void onReservationList(ReservationList reservations) {
        // Sorts a copy, so the list the caller passed keeps its order; a null list becomes an
        // empty one and ends with the empty text shown.
        ArrayList<ReservationData> sorted = reservations != null ? new ArrayList<>(reservations) : new ArrayList<ReservationData>();
        // Ascending start order is required by the grouping below, which only compares each
        // reservation with the first one of the current day.
        Collections.sort(sorted, new Comparator<ReservationData>() {
            @Override
            public int compare(ReservationData a, ReservationData b) {
                return a.StartTime.compareTo(b.StartTime);
            }
        });
        // Looks up objects by ObjId for the day views; if the client data holds no objects, the
        // map stays empty.
        HashMap<Integer, ClientObjDataExtended> objs = new HashMap<>();
        if (ClientDataManager.getInstance().getObjs() != null) {
            for (ClientObjDataExtended obj : ClientDataManager.getInstance().getObjs()) {
                objs.put(obj.ObjId, obj);
            }
        }
        // Every call rebuilds the list from scratch, so day views from an older update never stay
        // next to new ones.
        daysLayout.removeAllViews();
        ArrayList<ReservationData> day = new ArrayList<>();
        for (ReservationData reservation : sorted) {
            // A new day begins when the start date differs from the current group's first start.
            // For example, starts at 10:00 and 14:00 on Monday and 9:00 on Tuesday give two views,
            // holding two reservations and one.
            if (!day.isEmpty() && !DateUtils.isSameDay(day.get(0).StartTime, reservation.StartTime)) {
                addDay(day, objs);
                day = new ArrayList<>();
            }
            day.add(reservation);
        }
        // Adds the last group, which the loop leaves pending because no later reservation closes
        // it.
        if (!day.isEmpty()) {
            addDay(day, objs);
        }
        emptyText.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addDay(ArrayList<ReservationData> reservations, HashMap<Integer, ClientObjDataExtended> objs) {
        // This activity is both the context and the item listener, so taps inside a day view reach
        // onItemClicked.
        ReservationDayView dayView = new ReservationDayView(this, this);
        daysLayout.addView(dayView);
        dayView.setReservations(reservations, objs);
    }

    /**
     * Shows the removal cost before anything is deleted; the progress indicator covers only the
     * cost request and ends in onDone.
     */
    @Override
    public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<ReservationData> holder, final ReservationData item) {
        startDefaultProgress();
        AltTaxiApi.getCostOfRemovingReservation(item.ShipmentId, new BaseEngine.ResultCallback<CostData>() {
            @Override
            public void onResult(CostData cost) {
                if (isFinishing()) {
                    return;
                }
                // The cost is divided by 100 and shown with two decimals in the device locale,
                // followed by the currency label: 1250 becomes 12.50 (or 12,50). A null cost shows
                // 0.00.
                DialogHelper.showYesNoDialog(ReservationListActivity.this, getString(R.string.reserve_remove_question,
                        String.format(Locale.getDefault(), "%.2f", (cost != null ? cost.Cost : 0) / 100f) + " " + getString(R.string.pln)),
                        new DialogHelper.DialogCallback() {
                            @Override
                            public void onPositive() {
                                removeReservation(item);
                            }

                            // A no answer does nothing; the dialog just closes and the list stays
                            // as it is.
                            @Override
                            public void onNegative() {
                            }
                        });
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(ReservationListActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    /**
     * Any answer from the server reloads the whole list, whatever the Boolean says, so the screen
     * shows what the server now holds.
     */
    private void removeReservation(ReservationData reservation) {
        startDefaultProgress();
        AltTaxiApi.removeReservation(reservation.ShipmentId, new BaseEngine.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean removed) {
                if (!isFinishing()) {
                    loadReservations();
                }
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(ReservationListActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    /**
     * These callbacks are part of the ItemListener interface; day views need no work per row here.
     */
    @Override
    public void onItemBound(RecyclerAdapter.UpdatableViewHolder<ReservationData> view, ReservationData item, int position) {
    }

    @Override
    public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<ReservationData> view, ReservationData item, int position) {
    }

    @Override
    public void onItemChanged(ReservationData oldItem, ReservationData newItem) {
    }

    /**
     * Reservations are removed through the cost dialog in onItemClicked, not by a gesture on the
     * row.
     */
    @Override
    public boolean isItemClickable() {
        return false;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.main_layout);
    }

    /**
     * This screen asks for no extra Api entries, gives no overlay container and turns observing
     * off.
     */
    @Override
    protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
        return null;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }
}

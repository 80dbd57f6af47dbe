/*
 * Requests the rents from three months before the start of today up to now, sorts them by
 * reservation start with the newest first, and shows each run of rents from the same day in its
 * own RentHistoryDayView. The toolbar and the request are set up in onReadyToLoad; default
 * progress covers the request, and errors go to ErrorCodeHelper.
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

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.data.RentHistory;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.views.RentHistoryDayView;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

/**
 * Rents of the last three months, newest day first, one RentHistoryDayView per day.
 */
public class RentHistoryActivity extends BaseClientListActivity {
    /**
     * Months subtracted from the start of today, so the earliest day is included whole.
     */
    private static final int HISTORY_MONTHS = 3;

    private LinearLayout daysLayout;
    private TextView emptyText;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.activity_rent_history);
        daysLayout = (LinearLayout) findViewById(R.id.rent_history_days_layout);
        emptyText = (TextView) findViewById(R.id.rent_history_empty_text);
    }

    @Override
    protected void onReadyToLoad() {
        setupToolbar(R.id.toolbar, getString(R.string.rent_history), null, R.drawable.ic_arrow_back_white_24dp, true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.finishActivity(RentHistoryActivity.this);
            }
        });
        startDefaultProgress();
        AltTaxiApi.getRentHistory(DateUtils.addMonths(DateUtils.startOfToday(), -HISTORY_MONTHS), DateUtils.now(), new BaseEngine.ResultCallback<RentHistory>() {
            @Override
            public void onResult(RentHistory rents) {
                if (!isFinishing()) {
                    // A null reply becomes an empty history, which shows the empty-list text.
                    showRents(rents != null ? rents : new RentHistory());
                }
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(RentHistoryActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    /**
     * Groups by the day of the reservation start, which is also the date RentHistoryDayView shows.
     */
    private void showRents(RentHistory rents) {
        // Sorted in place, newest first; grouping below only merges neighbours, so the order is
        // required.
        Collections.sort(rents, new Comparator<RentData>() {
            @Override
            public int compare(RentData a, RentData b) {
                return b.ReservationStartDateTime.compareTo(a.ReservationStartDateTime);
            }
        });
        // Clears earlier day views so a repeated load doesn't duplicate them.
        daysLayout.removeAllViews();
        ArrayList<RentData> day = new ArrayList<>();
        for (RentData rent : rents) {
            // Each rent is compared with the first of the current group. For starts at 18:00 and
            // 09:00 on one day followed by 20:00 on the day before, the first two share a view and
            // the third starts a new one.
            if (!day.isEmpty() && !DateUtils.isSameDay(day.get(0).ReservationStartDateTime, rent.ReservationStartDateTime)) {
                addDay(day);
                day = new ArrayList<>();
            }
            day.add(rent);
        }
        // The loop only closes a group when the day changes, so the last group is added here.
        if (!day.isEmpty()) {
            addDay(day);
        }
        // Visible only when there are no rents at all, including after a null reply.
        emptyText.setVisibility(rents.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addDay(ArrayList<RentData> rents) {
        // Each day gets a new view, which is added to the layout and then filled with that day's
        // rents.
        RentHistoryDayView dayView = new RentHistoryDayView(this, null);
        daysLayout.addView(dayView);
        dayView.setRents(rents);
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.main_layout);
    }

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

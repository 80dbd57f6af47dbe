/*
 * Builds one day's block of a rent history: a date header above a RecyclerView of that day's
 * rents. The list is filled by a RentAdapter that gets the item listener given at construction.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.adapters.RentAdapter;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.tools.ScrollLinearLayoutManager;

public class RentHistoryDayView extends FrameLayout {

    private TextView dayText;
    private RecyclerView recyclerView;

    private RecyclerAdapter.ItemListener adapterListener;

    /**
     * The listener is kept and handed to every adapter that setRents creates.
     */
    public RentHistoryDayView(Context context, RecyclerAdapter.ItemListener adapterListener1) {
        super(context);
        init(adapterListener1);
    }

    private void init(RecyclerAdapter.ItemListener adapterListener1) {
        this.adapterListener = adapterListener1;
        addView(inflate(getContext(), AppResources.LayoutRes.view_rent_history_day, null));
        dayText = (TextView) findViewById(AppResources.IdRes.day_text_view);
        recyclerView = (RecyclerView) findViewById(AppResources.IdRes.recycler_view);
        ScrollLinearLayoutManager layoutManager = new ScrollLinearLayoutManager(getContext());
        // Turns off the list's own scrolling through the shared layout manager.
        layoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setRents(ArrayList<RentData> rentData) {
        // rentData must hold at least one rent, since get(0) on an empty list throws
        // IndexOutOfBoundsException; only the first rent's ReservationStartDateTime sets the
        // header.
        dayText.setText(DateUtils.formatDayWithWeekday(rentData.get(0).ReservationStartDateTime));
        // Each call replaces the previous adapter, so the list shows only the latest rents.
        RentAdapter adapter = new RentAdapter(getContext(), rentData, adapterListener);
        recyclerView.setAdapter(adapter);
    }
}

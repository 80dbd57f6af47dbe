/*
 * Builds one day's block of a reservation list: a day-of-month number and a day name, both taken
 * from the first reservation's StartTime. Below them, a non-scrolling RecyclerView is filled by a
 * ReservationAdapter with the reservations, the object map and the listener from the constructor.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.adapters.ReservationAdapter;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.tools.ScrollLinearLayoutManager;

public class ReservationDayView extends FrameLayout {
    /**
     * dayText1 gets the day-of-month number and dayText2 the day name.
     */
    private TextView dayText1;
    private TextView dayText2;
    private RecyclerView recyclerView;

    private RecyclerAdapter.ItemListener adapterListener;

    public ReservationDayView(Context context, RecyclerAdapter.ItemListener adapterListener1) {
        super(context);
        init(adapterListener1);
    }

    private void init(RecyclerAdapter.ItemListener adapterListener1) {
        adapterListener = adapterListener1;
        addView(inflate(getContext(), AppResources.LayoutRes.view_reservation_day, null));
        dayText1 = (TextView) findViewById(AppResources.IdRes.day_text_view1);
        dayText2 = (TextView) findViewById(AppResources.IdRes.day_text_view2);
        recyclerView = (RecyclerView) findViewById(AppResources.IdRes.recycler_view);
        ScrollLinearLayoutManager layoutManager = new ScrollLinearLayoutManager(getContext());
        // Turns off the list's own scrolling through the shared layout manager.
        layoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setReservations(ArrayList<ReservationData> reservationData, HashMap<Integer, ClientObjDataExtended> objectList) {
        // Calendar.getInstance() uses the default time zone, so the day number follows the device
        // zone; for example, a StartTime on the 7th shows "7".
        Calendar calendar= Calendar.getInstance();
        // reservationData must hold at least one entry, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        calendar.setTime(reservationData.get(0).StartTime);
        // Appending "" makes a String; setText with a bare int would treat the number as a
        // resource id.
        dayText1.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
        dayText2.setText(DateUtils.formatDayName(reservationData.get(0).StartTime, true));
        // objectList goes to the adapter unchanged, and each call replaces the previous adapter.
        ReservationAdapter adapter = new ReservationAdapter(getContext(), reservationData, objectList, adapterListener);
        recyclerView.setAdapter(adapter);
    }
}

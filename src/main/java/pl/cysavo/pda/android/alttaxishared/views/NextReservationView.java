/*
 * Shows when the next reservation starts, with a button that passes the shown reservation to a
 * ShowReservationListener. setReservation stores the reservation and picks the text by testing its
 * start time against now, now plus one day and now plus two days, in that order. If none match, it
 * shows a formatted date. With no reservation the button is gone and the text reads the lowercased
 * none string.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.shared.helpers.DateUtils;

public class NextReservationView extends FrameLayout {
    private ShowReservationListener listener;
    /**
     * Kept so that a button click reports the reservation currently displayed.
     */
    private ReservationData reservation;
    private TextView reservationText;
    private Button showButton;

    public NextReservationView(Context context) {
        super(context);
        initView();
    }

    public NextReservationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NextReservationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public NextReservationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        View inflated = inflate(getContext(), AppResources.LayoutRes.view_next_reservation, null);
        addView(inflated);
        reservationText = (TextView) inflated.findViewById(AppResources.IdRes.next_reservation_text);
        showButton = (Button) inflated.findViewById(AppResources.IdRes.show_reservation);
        showButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Passes the reservation stored at click time, which setReservation may have
                    // replaced since the view was built.
                    listener.onShowReservation(reservation);
                }
            }
        });
    }

    public void setButtonColor(int color) {
        // A single empty state set matches every state, so this one color tints the button
        // background in all states.
        showButton.setBackgroundTintList(new ColorStateList(new int[][] { new int[] {} }, new int[] { color }));
    }

    /**
     * Replaces any earlier listener. Null makes clicks do nothing.
     */
    public void setOnShowReservationListener(ShowReservationListener listener) {
        this.listener = listener;
    }

    public void setReservation(ReservationData reservation) {
        this.reservation = reservation;
        if (reservation == null) {
            // With no reservation the show button is hidden.
            showButton.setVisibility(View.GONE);
            reservationText.setText(getResources().getString(AppResources.StringRes.none).toLowerCase());
        }
        else {
            showButton.setVisibility(View.VISIBLE);
            // The tests run in order and the first match wins. DateUtils.isSameOrNextDay(now,
            // start) shows the start time. The same test against now plus one day shows the
            // tomorrow string, and against now plus two days the day-after-tomorrow string.
            if (DateUtils.isSameOrNextDay(DateUtils.now(), reservation.StartTime)) {
                reservationText.setText(DateUtils.formatTimeLocal(getContext(), reservation.StartTime));
            }
            else if (DateUtils.isSameOrNextDay(DateUtils.addDays(DateUtils.now(), 1), reservation.StartTime)) {
                reservationText.setText(getResources().getString(AppResources.StringRes.tomorrow).toLowerCase());
            }
            else if (DateUtils.isSameOrNextDay(DateUtils.addDays(DateUtils.now(), 2), reservation.StartTime)) {
                reservationText.setText(getResources().getString(AppResources.StringRes.day_after_tomorrow).toLowerCase());
            }
            else {
                // A start time that matches none of the three tests is shown with the local date
                // pattern.
                reservationText.setText(DateUtils.formatWithLocalPattern(getContext(), reservation.StartTime));
            }
        }
    }

    public interface ShowReservationListener {
        void onShowReservation(ReservationData reservation);
    }
}

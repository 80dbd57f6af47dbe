/*
 * Shows one line about the current rent's reservation. The text turns the alarm color when
 * minutesBetween of the reservation stop time and now is 30 or less. setRentData builds the text
 * and starts or stops a one-minute PeriodicTimer. Each tick only recomputes the color, so the text
 * changes only when setRentData is called again. The timer also follows the window: detaching
 * stops it, and attaching restarts it when the stored rent has a stop time.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.PeriodicTimer;

/**
 * Implements TimerListener so that the refresh timer can call back into onTick.
 */
public class CurrentReservationView extends FrameLayout implements PeriodicTimer.TimerListener {
    private TextView reservationText;
    private PeriodicTimer refreshTimer;
    /**
     * Taken from the inflated layout so that the text can return to it after the alarm color.
     */
    private int defaultTextColor;
    /**
     * The last rent passed to setRentData. The color check and onAttachedToWindow both read it.
     */
    private RentData rentData = null;

    public CurrentReservationView(Context context) {
        super(context);
        initView();
    }

    public CurrentReservationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CurrentReservationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public CurrentReservationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflated with no parent and then added, so the layout's root becomes this frame's only
        // child.
        View inflated = inflate(getContext(), AppResources.LayoutRes.view_current_reservation, null);
        addView(inflated);
        reservationText = (TextView) inflated.findViewById(AppResources.IdRes.current_reservation_text);
        defaultTextColor = reservationText.getCurrentTextColor();
    }

    private void startRefresh() {
        // Starting does nothing while a timer exists, so repeated setRentData calls never stack
        // timers.
        if (refreshTimer == null) {
            // 60000 ms, so the color is checked again once a minute.
            refreshTimer = PeriodicTimer.startNew(60000, this);
        }
    }
    private void stopRefresh() {
        if (refreshTimer != null) {
            // The timer field is cleared after stopping, so a later startRefresh starts a new one.
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    private void setProperColor(RentData rent) {
        // Uses the rentData field. A null rent or a difference above 30 falls back to the default
        // color.
        if (rentData != null && DateUtils.minutesBetween(rentData.ReservationStopDateTime, DateUtils.now()) <= 30) {
            reservationText.setTextColor(ResourceCache.getColor(getContext(), AppResources.ColorRes.alarm));
        }
        else {
            reservationText.setTextColor(defaultTextColor);
        }
    }

    @Override
    public void onTick(double relativeNow) {
        setProperColor(rentData);
    }

    @Override
    public void onStopped() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Repeats the timer condition from setRentData, because detaching stopped the timer.
        if (rentData != null && rentData.ReservationStopDateTime != null) {
            startRefresh();
            setProperColor(rentData);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRefresh();
        super.onDetachedFromWindow();
    }

    public void setRentData(RentData rent, boolean returnBefore) {
        rentData = rent;
        if (rent != null && rent.ReservationStopDateTime != null) {
            // With returnBefore false the text is the reservation label, " from " and the start
            // time, then " to ". With returnBefore true it is the label, " - " and the lowercased
            // return-before text. Either way the stop time follows: the time alone if
            // DateUtils.isSameOrNextDay(now, stop) holds, otherwise a short date-time.
            String reservationTextString = getContext().getText(AppResources.StringRes.reservation) +
                    (returnBefore ?
                            " - " + getContext().getText(AppResources.StringRes.return_vehicle_before).toString().toLowerCase()
                            :
                            " " + getContext().getString(AppResources.StringRes.from).toLowerCase() + " " + DateUtils.formatTimeLocal(getContext(), rent.ReservationStartDateTime) + " " + getContext().getString(AppResources.StringRes.to).toLowerCase()
                    ) + " " + (( DateUtils.isSameOrNextDay(DateUtils.now(), rent.ReservationStopDateTime) ?
                            DateUtils.formatTimeLocal(getContext(), rent.ReservationStopDateTime) : DateUtils.formatShortDateTime(rent.ReservationStopDateTime))
                    );
            reservationText.setText(reservationTextString);
            startRefresh();
        }
        else {
            // With no stop time the text is cleared and the timer stopped, but the rent is still
            // stored.
            reservationText.setText(null);
            stopRefresh();
        }
        setProperColor(rentData);
    }
}

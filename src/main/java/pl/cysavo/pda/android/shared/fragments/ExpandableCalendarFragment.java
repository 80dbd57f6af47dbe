/*
 * Pairs a compact month calendar view with a list fragment supplied by the subclass, keeps the two
 * in step, and lets vertical gestures on the calendar expand or collapse it. onCreateView inflates
 * the subclass layout, looks up the optional container and calendar by id, wires the calendar
 * listener, creates the list, hooks its item callback and builds the gesture detector. setListener
 * must be called before any callback fires, because the callbacks report through listener. A day
 * click scrolls the list to the first event on or after that day within its month, and a list item
 * change moves the calendar to that item's month.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.garbevio.m.comboclientmobile.base.Searchable;

public abstract class ExpandableCalendarFragment<T extends Searchable> extends Fragment {

    protected GestureDetector gestureDetector;
    /**
     * Starts at construction time, so a toggle within the first 200 ms after the fragment is
     * created is ignored.
     */
    protected Date lastToggleTime = new Date();
    protected View rootView;
    protected LinearLayout containerView;
    protected CalendarListener listener;
    protected com.github.sundeepk.compactcalendarview.CompactCalendarView calendarView;
    /**
     * Holds the list fragment returned by createAdapter; all scrolling, selection and item updates
     * go through it.
     */
    private RecyclerListFragment<T> adapter;

    abstract protected int getLayoutResId();

    /**
     * Unboxed in expandList and converted from dp to pixels for the calendar height.
     */
    abstract protected Integer getExpandedHeightDp();

    /**
     * Hook for vertical drags on the calendar; the value is the negated GestureDetector distance,
     * so a positive value means the finger moved down.
     */
    protected void onScrollBy(int scrollUp) {

    }

    /**
     * While locked, expandList and collapseList do nothing and scrollToNextEvent delays its list
     * scroll by 100 ms.
     */
    abstract protected boolean isLocked();

    /**
     * An id of zero or less makes onCreateView leave the matching view null.
     */
    abstract protected int getContainerId();

    abstract protected int getCalendarViewId();

    abstract protected Boolean shouldSyncListToCalendar();

    abstract protected RecyclerListFragment<T> createAdapter();

    abstract protected Date getItemDate(T item);

    /**
     * Works on a clone so the caller's date is not changed. For example, if the 28th is clicked
     * and the next event is on the 30th, the list scrolls to that event's item; if no day up to
     * the month's end has an event, nothing happens.
     */
    private void scrollToNextEvent(Date date) {

        List<com.github.sundeepk.compactcalendarview.domain.Event> events;
        Date tempDate = (Date) date.clone();

        // Walk forward day by day, staying within the month of the given date
        for (events = calendarView.getEvents(tempDate); events.isEmpty(); events = calendarView.getEvents(tempDate)) {
            // setDate rolls past the month end into the next month, which the month check below
            // detects.
            tempDate.setDate(tempDate.getDate() + 1);

            if (tempDate.getMonth() != date.getMonth()) {
                return;
            }
        }

        if (!events.isEmpty()) {
            // The event's data is cast back to T, and its id selects the list row.
            final T target = (T) events.get(0).getData();

            if (!isLocked()) {
                adapter.scrollToIdWithOffset(target.getId(), 0);
            } else {
                // The target is passed as callback data and cast back to T when the delayed action
                // runs.
                DelayedActions.runDelayed(new DelayedActions.ObjectCallback() {
                    @Override
                    public void call(Object data) {
                        adapter.scrollToIdWithOffset(((T)data).getId(), 0);
                    }
                }, 100L, target);
            }
        }
    }

    /**
     * Scrolls one month per call until the shown month matches. For example, with March shown and
     * a June target, scrollRight runs three times.
     */
    private void moveCalendarTo(Date date) {

        while (!isSameMonth(calendarView.getFirstDayOfCurrentMonth(), date)) {
            // If the first day of the shown month is earlier than the target, the target lies in a
            // later month.
            if (calendarView.getFirstDayOfCurrentMonth().getTime() < date.getTime()) {
                calendarView.scrollRight();
            } else {
                calendarView.scrollLeft();
            }
        }
    }

    private void initAdapterListener() {

        adapter.setAdapterCallback(new RecyclerAdapter.ItemListener<T>() {
            @Override
            public boolean isItemClickable() {
                return false;
            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<T> itemHolder, T item) {
                listener.onDayClicked(item);
            }

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder<T> itemHolder, T item, int position) {

            }

            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<T> itemHolder, T item, int position) {

            }

            @Override
            public void onItemChanged(T newItem, T oldItem) {

                // Runs only when syncing is on and there is a new item; a null newItem skips both
                // the listener and the move.
                if (shouldSyncListToCalendar() && newItem != null) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(getItemDate(newItem));
                    listener.onCalendarChanged(calendar);

                    // The calendar moves only when neither the new nor the old item falls in the
                    // shown month. For example, with March shown, old item in April and new item
                    // in May, it moves to May; with April shown it stays.
                    if (!isSameMonth(getItemDate(newItem), calendarView.getFirstDayOfCurrentMonth()) && !isSameMonth(getItemDate(oldItem), calendarView.getFirstDayOfCurrentMonth())) {
                        moveCalendarTo(getItemDate(newItem));
                    }
                }
            }
        });
    }

    protected boolean isSameMonth(Date date1, Date date2) {
        // Compares with the Date month and year getters in the default time zone; a null on either
        // side gives false.
        return date1 != null && date2 != null && date1.getMonth() == date2.getMonth() && date1.getYear() == date2.getYear();
    }

    private void initCalendarListener() {

        calendarView.setListener(new com.github.sundeepk.compactcalendarview.CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date date) {
                listener.onDateSelected(date);

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                listener.onCalendarChanged(calendar);

                // The list is scrolled only when the clicked month differs from the months of both
                // the first and the last visible item. While the visible rows still reach into the
                // clicked month, the list stays put.
                if (shouldSyncListToCalendar() && !isSameMonth(date, getItemDate(adapter.getFirstVisibleItem())) && !isSameMonth(date, getItemDate(adapter.getLastVisibleItem()))) {
                    scrollToNextEvent(date);
                }
            }

            @Override
            public void onMonthScroll(Date date) {
                // Nothing to do: moveCalendarTo scrolls months too, and only day clicks drive the list.
            }
        });
    }

    /**
     * Redraws the row of an item already in the list.
     */
    public final void addItem(T item) {
        adapter.selectItem(item);
    }

    public void setItems(ArrayList<T> items) {
        adapter.setItems(items);
    }

    public void setAdapterEnabled(boolean enabled) {
        // Forwards the flag straight to the list's stack-from-end setting.
        adapter.setStackFromEnd(enabled);
    }

    private void initGestureDetector() {

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on tracking the gesture, so scroll
                // and fling events are delivered.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onScrollBy((int) -distanceY);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // Velocity is in pixels per second, and negative values are upward. An upward
                // fling faster than 2000 collapses the calendar and a downward one expands it;
                // slower flings change nothing.
                if (velocityY < -2000) {
                    collapseList();
                } else if (velocityY > 2000) {
                    expandList();
                }

                return false;
            }
        });

        initTouchListener();

        if (containerView != null && containerView.getLayoutTransition() != null) {
            // Enables the CHANGING transition so that height changes inside the container are
            // animated.
            containerView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
    }

    protected void initTouchListener() {
        if (calendarView != null) {
            calendarView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    gestureDetector.onTouchEvent(event);
                    // Returning false leaves the calendar's own touch handling (day taps, month
                    // swipes) in effect while the detector only observes.
                    return false;
                }
            });
        }
    }

    protected void collapseList() {

        // Ignore toggles that follow the previous one within 200 ms
        if (calendarView != null && !isLocked() && (new Date()).getTime() - lastToggleTime.getTime() >= 200) {
            lastToggleTime = new Date();
            ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams();
            // A height of 0 hides the calendar while keeping it in the layout.
            layoutParams.height = 0;
            calendarView.setLayoutParams(layoutParams);

            listener.onListCollapsed();
        }
    }

    protected void expandList() {

        // Uses the same 200 ms spacing and lock check as collapseList.
        if (calendarView != null && !isLocked() && (new Date()).getTime() - lastToggleTime.getTime() >= 200) {
            lastToggleTime = new Date();
            ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams();
            layoutParams.height = (int) DisplayUtils.dpToPx(getExpandedHeightDp(), getActivity());
            calendarView.setLayoutParams(layoutParams);

            listener.onListExpanded();
        }
    }

    public void updateEvents(ArrayList<T> items) {

        for (T item : items) {
            if (calendarView != null) {
                // Existing markers on the item's date are removed before the new one is added, so
                // repeated calls replace markers rather than stacking them. Passing false defers
                // the redraw to the single invalidate after the loop.
                calendarView.removeEvents(getItemDate(item));
                calendarView.addEvent(listener.toCalendarEvent(item), false);
            }
        }

        if (calendarView != null) {
            calendarView.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);

        // The container is optional; when present, its layout transition is adjusted in
        // initGestureDetector.
        containerView = getContainerId() > 0 ? (LinearLayout) rootView.findViewById(getContainerId()) : null;
        calendarView = getCalendarViewId() > 0 ? (com.github.sundeepk.compactcalendarview.CompactCalendarView) rootView.findViewById(getCalendarViewId()) : null;

        if (calendarView != null) {
            initCalendarListener();
        }

        // The list must exist before initAdapterListener attaches its callback; the calendar
        // callbacks also read it, but only after creation.
        adapter = createAdapter();

        initAdapterListener();
        initGestureDetector();

        return rootView;
    }

    public void setListener(CalendarListener listener) {
        this.listener = listener;
    }

    /**
     * The listener's T is separate from the fragment's T; setListener accepts the raw type.
     */
    public interface CalendarListener<T> {
        void onDateSelected(Date date);

        void onListExpanded();

        void onListCollapsed();

        void onDayClicked(T item);

        void onCalendarChanged(Calendar date);

        com.github.sundeepk.compactcalendarview.domain.Event toCalendarEvent(T item);
    }
}

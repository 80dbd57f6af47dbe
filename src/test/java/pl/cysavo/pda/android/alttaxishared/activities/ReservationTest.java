/*
 * Drives the reservation screens under Robolectric against the test server. Each test logs in
 * through the login screen and opens a screen from the drawer. It then builds each child screen
 * from the next started activity and hands that screen's result back by hand. Reservations are
 * also placed and read directly through the API, using a callback and a flag that the test polls,
 * so the screens can be checked against what the server stores. The list helpers find the first
 * RecyclerView in a window, lay it out at a fixed size so rows get bound, and match rows by text
 * they contain.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationList;
import pl.cysavo.pda.android.alttaxishared.settings.DeviceSettings;
import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.m.comboclientmobile.model.DateRange;

/**
 * Future reservations as anna reaches them from the main screen's drawer: the reservation form
 * with its pickers and card payment, the availability calendar, and the reservation list.
 */
public class ReservationTest extends ServerTest {

    private MainActivity loginToMain() throws Exception {
        // the settings outlive a test in this process: no tutorial, and no auto-login before the click
        DeviceSettings.getInstance(RuntimeEnvironment.getApplication()).setTutorialPassed(true);
        ConfirmationDialogBuilder.getInstance(RuntimeEnvironment.getApplication()).setAutoLogin(false);
        // Both location permissions are granted on the application shadow before any screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(AppResources.IdRes.userEditText)).setText("anna");
        ((EditText) login.findViewById(AppResources.IdRes.passwordEditText)).setText("secret1");
        login.findViewById(AppResources.IdRes.btnLogin).performClick();
        // Login completes asynchronously. The wait ends once the login screen has started another
        // activity, which nextStarted then builds as MainActivity.
        waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return nextStarted(login, MainActivity.class);
    }

    /** Clicks the drawer entry showing the text and builds the screen it starts. */
    private static <T extends Activity> T openFromDrawer(MainActivity main, int text, Class<T> type) {
        // Rows are built from the adapter rather than read from the laid-out list, so entries
        // outside the visible area are matched too. The comparison is exact against the string
        // resource.
        ListView drawer = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (((TextView) row).getText().toString().equals(main.getString(text))) {
                drawer.performItemClick(row, i, i);
                return nextStarted(main, type);
            }
        }
        // Throwing instead of returning null makes a missing entry fail the test at the drawer
        // step.
        throw new AssertionError("no drawer entry " + main.getString(text));
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null if the tree has none.
     * On a screen with several lists only the first is ever used.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int rows(Activity activity) {
        RecyclerView list = recycler(activity.getWindow().getDecorView());
        // Counts adapter items, not bound child views. A missing list or an unset adapter counts
        // as zero, so this can be polled before data arrives.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Clicks the list row whose text contains the given text. */
    private static void clickRow(Activity activity, String text) throws Exception {
        // The list is looked up once, before waiting, so it must already exist when the screen has
        // been built.
        RecyclerView list = recycler(activity.getWindow().getDecorView());
        waitUntil("a row with " + text, () -> {
            // Measuring and laying out on every poll binds rows for whatever the adapter holds
            // now. rowWith sees only bound child views, never adapter items.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return rowWith(list, text) != null;
        });
        rowWith(list, text).performClick();
        waitUntil("the click handled", () -> true);
    }

    /**
     * Only direct children of the list count as rows. The first one in child order whose text
     * contains the string wins, so a substring shared by two rows picks the earlier one.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Substring match anywhere in the subtree, so a row is found by part of any one of its labels.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands the finished screen's result to the screen that started it for a result. */
    private static void returnResult(Activity parent, Activity child) throws Exception {
        // The child must already have called finish. receiveResult passes the child's own intent
        // to identify which start-for-result call this answers, and delivers the child's result
        // code and data to the parent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitUntil("the result handled", () -> true);
    }

    /**
     * Looks through every dialog shown so far and returns the first one still showing whose
     * standard message view contains the text. Dialogs without a message view are skipped, and
     * null means there is none yet, which suits polling.
     */
    private static Dialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** A reservation put on the server for anna as the form would send it. */
    private static void reserve(int objId, Date start, Date stop) throws Exception {
        ReservationData reservation = new ReservationData(objId, 1, 0);
        reservation.StartTime = start;
        reservation.StopTime = stop;
        // A one-element array lets the anonymous callback set a flag that the enclosing method
        // polls. onDone sets the flag, and a refusal throws from onError.
        final boolean[] done = {false};
        AltTaxiApi.addReservation(reservation, new BaseEngine.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean added) {
            }

            @Override
            public void onError(int errorCode) {
                throw new AssertionError("reservation refused: " + errorCode);
            }

            @Override
            public void onDone() {
                done[0] = true;
            }
        });
        waitUntil("the reservation", () -> done[0]);
    }

    /** The form with base Mokotow picked and its only car (102) taken over the form's default period. */
    private AddReservationExtendedActivity formWithTheCarTaken() throws Exception {
        // The reservation covers exactly the form's default start and end. When the car is then
        // picked, the test expects the slot dialog instead of the car list.
        MainActivity main = loginToMain();
        AddReservationExtendedActivity form = openFromDrawer(main, R.string.drawer_add_reservation, AddReservationExtendedActivity.class);
        reserve(102, form.getStartDate(), form.getEndDate());
        form.findViewById(R.id.base_edit_text).performClick();
        SelectLocationActivity bases = nextStarted(form, SelectLocationActivity.class);
        clickRow(bases, "Mokotow");
        returnResult(form, bases);
        form.findViewById(R.id.obj_edit_text).performClick();
        // Waits until the fragment tagged for available slots exists and its dialog is showing.
        waitUntil("the suggested slots", () -> slotDialog(form) != null && slotDialog(form).isShowing());
        return form;
    }

    private static AlertDialog slotDialog(Activity form) {
        // Looked up by tag in the framework fragment manager. The result is null until that
        // fragment is added.
        android.app.DialogFragment fragment = (android.app.DialogFragment) form.getFragmentManager().findFragmentByTag("AvailableSlotDialogFragment");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Reads the reservations from now to one month ahead. onError adds nothing, so after a failed
     * call the returned list stays empty.
     */
    private static List<ReservationData> reservationsOnServer() throws Exception {
        final List<ReservationData> found = new ArrayList<>();
        final boolean[] done = {false};
        AltTaxiApi.getReservations(new DateRange(DateUtils.now(), DateUtils.addMonths(DateUtils.now(), 1)), new BaseEngine.ResultCallback<ReservationList>() {
            @Override
            public void onResult(ReservationList reservations) {
                found.addAll(reservations);
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onDone() {
                done[0] = true;
            }
        });
        waitUntil("the reservations", () -> done[0]);
        return found;
    }

    @Test
    public void reservationPickedThroughTheFormIsPaidAndStored() throws Exception {
        // Full form path: the base is picked from the location list, the car from the list for
        // that base, and then payment runs on the card screen. Each child screen is built and its
        // result handed back by hand.
        MainActivity main = loginToMain();
        AddReservationExtendedActivity form = openFromDrawer(main, R.string.drawer_add_reservation, AddReservationExtendedActivity.class);

        form.findViewById(R.id.base_edit_text).performClick();
        SelectLocationActivity bases = nextStarted(form, SelectLocationActivity.class);
        clickRow(bases, "Mokotow");
        returnResult(form, bases);
        assertEquals("Mokotow", ((EditText) form.findViewById(R.id.base_edit_text)).getText().toString());

        form.findViewById(R.id.obj_edit_text).performClick();
        waitUntil("the car list", () -> shadowOf(form).peekNextStartedActivity() != null);
        ObjListForReservationActivity cars = nextStarted(form, ObjListForReservationActivity.class);
        // The car list loads asynchronously, and exactly one row is expected for the picked base.
        waitUntil("the base's car", () -> rows(cars) == 1);
        clickRow(cars, "WX 5678B");
        returnResult(form, cars);

        // Saving opens the payment screen instead of storing right away. Storage is checked only
        // after the card screen returns and the confirmation dialog appears.
        form.findViewById(R.id.save_button).performClick();
        CreditCardActivity payment = nextStarted(form, CreditCardActivity.class);
        // The test treats an enabled confirm button as the card data being ready.
        waitUntil("anna's card", () -> payment.findViewById(R.id.confirmation_save_button).isEnabled());
        payment.findViewById(R.id.confirmation_save_button).performClick();
        returnResult(form, payment);
        waitUntil("the confirmation", () -> dialogSaying(form.getString(R.string.reservation_added)) != null);

        // Checked on the server rather than in the screens, so the values the form actually sent
        // are compared with the form's own start date.
        List<ReservationData> stored = reservationsOnServer();
        assertEquals(1, stored.size());
        assertEquals(102, stored.get(0).ObjId);
        assertEquals(form.getStartDate(), stored.get(0).StartTime);
        assertEquals(1, stored.get(0).PaymentId);
    }

    @Test
    public void stopBeforeTheStartIsRefusedWithItsMessage() throws Exception {
        MainActivity main = loginToMain();
        AddReservationExtendedActivity form = openFromDrawer(main, R.string.drawer_add_reservation, AddReservationExtendedActivity.class);
        Date start = form.getStartDate();

        // Picks a stop date one day before the start. The assertion after the pick expects the
        // form to keep its end equal to its start rather than take the earlier day.
        form.findViewById(R.id.stop_date_edit_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.setTime(DateUtils.addDays(start, -1));
        picker.updateDate(dayBefore.get(Calendar.YEAR), dayBefore.get(Calendar.MONTH), dayBefore.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the picked date", () -> true);
        assertEquals(start, form.getEndDate());

        form.findViewById(R.id.save_button).performClick();
        // TextInputLayout wraps its EditText in an inner frame, so the layout that carries the
        // error is two parents above the stop time field. Because no activity was started, saving
        // went no further.
        assertEquals(form.getString(R.string.start_must_be_earlier_than_stop),
                ((TextInputLayout) form.findViewById(R.id.stop_time_edit_text).getParent().getParent()).getError().toString());
        assertEquals(null, shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void takenCarOffersSlotsAndTheChosenSlotListsItsCars() throws Exception {
        AddReservationExtendedActivity form = formWithTheCarTaken();
        Date defaultStop = form.getEndDate();
        AlertDialog slots = slotDialog(form);
        // Clicks the first offered slot's row and then confirms. The form then opens the car list
        // for that slot.
        slots.getListView().performItemClick(slots.getListView().getAdapter().getView(0, null, slots.getListView()), 0, 0);
        slots.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the car list", () -> shadowOf(form).peekNextStartedActivity() != null);

        ObjListForReservationActivity cars = nextStarted(form, ObjListForReservationActivity.class);
        DateRange asked = (DateRange) cars.getIntent().getSerializableExtra("DATE_RANGE_KEY");
        // The first slot starts no earlier than the default stop, where the blocking reservation
        // ends, and the form takes over the slot's start and stop as its own period.
        assertTrue(!asked.StartTime.before(defaultStop));
        assertEquals(asked.StartTime, form.getStartDate());
        assertEquals(asked.StopTime, form.getEndDate());
        // One free car is expected for the chosen slot.
        waitUntil("the free car", () -> rows(cars) == 1);
    }

    @Test
    public void availabilityCalendarShowsTheFreePeriodsAndATapSetsTheForm() throws Exception {
        AddReservationExtendedActivity form = formWithTheCarTaken();
        Date taken = form.getStartDate();
        // Lower bound, one second below now, for the check that no free period starts in the past.
        Date opened = new Date(System.currentTimeMillis() - 1000);
        slotDialog(form).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil("the calendar", () -> shadowOf(form).peekNextStartedActivity() != null);
        ReservationAvailabilityActivity calendar = nextStarted(form, ReservationAvailabilityActivity.class);
        WeekView week = calendar.findViewById(R.id.week_view);
        Calendar month = Calendar.getInstance();
        month.setTime(taken);
        int year = month.get(Calendar.YEAR);
        // Calendar months are zero-based but the week view's month callback takes 1 to 12. For
        // example, a start in March gives MONTH 2, so 3 is passed.
        int monthOfYear = month.get(Calendar.MONTH) + 1;

        // The first call asks for the month. The same call is then polled until it returns a
        // non-empty list, and its result is read once more for the checks.
        week.getMonthChangeListener().onMonthChange(year, monthOfYear);
        waitUntil("the free periods", () -> !week.getMonthChangeListener().onMonthChange(year, monthOfYear).isEmpty());
        List<? extends WeekViewEvent> free = week.getMonthChangeListener().onMonthChange(year, monthOfYear);
        WeekViewEvent after = null;
        for (WeekViewEvent event : free) {
            // Each free period must either end no later than the taken start or begin at or after
            // the taken end, so none overlaps the blocked interval.
            assertTrue(!event.getEndTime().getTime().after(taken) || !event.getStartTime().getTime().before(form.getEndDate()));
            // nothing before now is free
            assertTrue(!event.getStartTime().getTime().before(opened));
            // Keeps the first period, in the order returned, that begins at or after the blocked
            // interval's end.
            if (after == null && !event.getStartTime().getTime().before(form.getEndDate())) {
                after = event;
            }
        }
        assertNotNull(after);

        // Tapping the event makes the calendar finish with its result. The form must then start at
        // the period's start and end 8 hours later.
        week.getEventClickListener().onEventClick(after, new RectF());
        returnResult(form, calendar);
        assertEquals(after.getStartTime().getTime(), form.getStartDate());
        assertEquals(DateUtils.addHours(after.getStartTime().getTime(), 8), form.getEndDate());
    }

    @Test
    public void reservationListShowsTheReservationAndRemovesItAfterItsCost() throws Exception {
        MainActivity main = loginToMain();
        // A start thirty minutes ahead falls inside the hour before it, which is the case with a
        // removal charge.
        Date start = DateUtils.addMinutes(DateUtils.now(), 30);
        reserve(101, start, DateUtils.addHours(start, 2));
        ReservationListActivity list = openFromDrawer(main, R.string.reserve_list, ReservationListActivity.class);
        // Rows are matched by the car's name as the client data holds it.
        clickRow(list, ClientDataManager.getInstance().getObj(101).getName());

        // within the hour before its start removing it costs 30 minutes at 0.89 PLN
        String cost = String.format(Locale.getDefault(), "%.2f", 26.70);
        // Formatted with the default locale so the decimal separator matches the dialog's text.
        // Thirty minutes at 0.89 gives 26.70, shown as 26,70 in a comma locale.
        waitUntil("the cost", () -> dialogSaying(cost) != null);
        ((android.support.v7.app.AlertDialog) dialogSaying(cost)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-text view turning visible shows that the list reloaded without the row, and
        // the server read then confirms the removal.
        waitUntil("the emptied list", () -> list.findViewById(R.id.reservation_list_empty_text).getVisibility() == View.VISIBLE);
        assertTrue(reservationsOnServer().isEmpty());
    }
}

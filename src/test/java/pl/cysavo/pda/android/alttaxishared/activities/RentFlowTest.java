/*
 * Exercises the car-sharing flow on the main screen against the test server: cars on the list and
 * map, reserving with a card, cancelling, future reservations, starting a rent, opening and
 * closing the car, finishing it, damage photos and the parking surcharge. Map helpers read
 * GoogleMap's private shapes and markerClickListener fields by reflection to list markers and
 * simulate taps. Robolectric only records started child activities, so each test takes the child
 * with nextStarted, finishes it and hands its result back to the parent with receiveResult itself.
 * Changes made through server.store() (car state, company setting, driving the car) set up the
 * cases where the server refuses or reports something.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.services.NextReservationService;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.fragments.GoogleMapFragment;
import pl.cysavo.pda.android.testing.MainScreenTest;
import pl.garbevio.client.comboclientmobile.engine.PollingService;

public class RentFlowTest extends MainScreenTest {

    /**
     * The lambda can only write to an effectively final holder, so a one-element array carries the
     * map out of the ready callback; the wait ends once the callback has run.
     */
    private static GoogleMap map(MainActivity main) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_map_container);
        ((GoogleMapFragment) fragment).runWhenMapReady(googleMap -> map[0] = googleMap);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The markers the stand-in map keeps. */
    private static List<Marker> markers(GoogleMap map) throws Exception {
        // Reads GoogleMap's private shapes list and keeps only its Marker entries, in list order;
        // a renamed field fails with NoSuchFieldException.
        Field shapes = GoogleMap.class.getDeclaredField("shapes");
        shapes.setAccessible(true);
        List<Marker> markers = new ArrayList<>();
        for (Object shape : (List<?>) shapes.get(map)) {
            if (shape instanceof Marker) {
                markers.add((Marker) shape);
            }
        }
        return markers;
    }

    /** A tap on the car's marker, as the map would report it. */
    private static void tapMarker(GoogleMap map, String title) throws Exception {
        // Calls the listener the screen registered on the map with the first marker whose title
        // matches, just as a real tap would; with no match it fails with an AssertionError naming
        // the title.
        Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
        listener.setAccessible(true);
        for (Marker marker : markers(map)) {
            if (marker.getTitle().equals(title)) {
                ((GoogleMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(marker);
                return;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static RecyclerView list(MainActivity main) {
        // The cars list is the RecyclerView inside the fragment held in main_list_container; the
        // fragment must already have its view.
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.main_list_container).getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void availableCarsAreListedAndMarkedOnTheMap() throws Exception {
        MainActivity main = loginToMainScreen();
        // Cars arrive asynchronously, so the test waits for an adapter with at least one item
        // before comparing it to the map.
        waitUntil("the cars", () -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map(main))) {
            titles.add(marker.getTitle());
        }
        // One marker per listed car: the marker count must equal the adapter's item count.
        assertEquals(list(main).getAdapter().getItemCount(), titles.size());
        assertTrue(titles.toString(), titles.contains("Toyota Yaris"));

        // the electric car's range is the one without charging
        RecyclerView cars = list(main);
        // A RecyclerView creates no child views until measured and laid out; the 10000-pixel
        // height gives room for every row, so the Zoe row is bound.
        cars.measure(0, 0);
        cars.layout(0, 0, 1000, 10000);
        // Stays null if no row reads "Renault Zoe", and the assertion then fails on the null.
        String zoe = null;
        for (int i = 0; i < cars.getChildCount(); i++) {
            if (((TextView) cars.getChildAt(i).findViewById(R.id.rent_obj_name)).getText().toString().equals("Renault Zoe")) {
                zoe = ((TextView) cars.getChildAt(i).findViewById(R.id.rent_obj_details)).getText().toString();
            }
        }
        assertTrue(zoe, zoe.startsWith(main.getString(R.string.range_without_charging)));
    }

    /** Taps the car on the map and reserves it now, paying with anna's card and money box. */
    private void reserve(MainActivity main, String car) throws Exception {
        // Reserving goes map marker, selected car panel, then the CreditCardActivity it starts.
        tapMarker(map(main), car);
        main.findViewById(R.id.main_selected_obj).performClick();
        CreditCardActivity payment = nextStarted(main, CreditCardActivity.class);
        // The save button is enabled only once the card data has loaded, so clicking earlier would
        // be premature.
        waitUntil("the card", () -> payment.findViewById(R.id.confirmation_save_button).isEnabled());
        payment.findViewById(R.id.confirmation_private_card).performClick();
        payment.findViewById(R.id.confirmation_save_button).performClick();
        // Two confirmations follow saving, each answered YES.
        clickDialog(YES);
        clickDialog(YES);
        waitUntil("the payment screen to close", payment::isFinishing);
        // The payment screen's result code and intent are passed back by hand to the main screen
        // as the answer to its own start intent.
        shadowOf(main).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        waitUntil("the reservation on the main screen", () -> main.findViewById(R.id.main_reservation_buttons).getVisibility() == View.VISIBLE);
    }

    @Test
    public void reservingACarNowHoldsItOnTheServerAndShowsItsTimeUntilTheEnd() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        // 101 is the id the test server gives the Toyota Yaris, the same id later passed to
        // setCarState and drive.
        RentData rent = fromServer(AltTaxiApi::getCurrentRent);
        assertEquals(101, rent.ObjId);
        // A fresh reservation is neither in active usage nor cancelled.
        assertTrue(!rent.isActiveUsage() && !rent.isCancelledReservation());
        TextView reservation = main.findViewById(R.id.current_reservation_text);
        // The reservation text ends with the stop time, formatted by DateUtils.formatTimeLocal for
        // the main screen.
        assertTrue(reservation.getText().toString(), reservation.getText().toString().endsWith(DateUtils.formatTimeLocal(main, rent.ReservationStopDateTime)));
        // the company's reservations last 30 minutes, so the end is already near
        assertEquals(main.getColor(R.color.alarm), reservation.getCurrentTextColor());
    }

    @Test
    public void aReservationEndingLaterThanHalfAnHourShowsItsEndInTheUsualColour() throws Exception {
        // Raising the company's maximum reservation to 60 minutes moves the end far enough away
        // that the alarm colour is not used.
        server.store().setCompanySetting("demo", "MaxCarSharingReservationDuration", 60);
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        TextView reservation = main.findViewById(R.id.current_reservation_text);
        assertTrue(reservation.getCurrentTextColor() != main.getColor(R.color.alarm));
    }

    /** Starts the rent of the reserved car: the state confirmed, usage started, the starter unlocked. */
    private void startRent(MainActivity main) throws Exception {
        // Starting the rent asks for two confirmations; the usage buttons appearing show the rent
        // is under way.
        main.findViewById(R.id.main_start_button).performClick();
        clickDialog(YES);
        clickDialog(YES);
        waitUntil("the rent's buttons", () -> main.findViewById(R.id.main_usage_buttons).getVisibility() == View.VISIBLE);
    }

    private static ObjInputStateData car() throws Exception {
        // Fetches the car's input state (locks, starter) as the server holds it for the current
        // user.
        return fromServer(AltTaxiApi::getMyObjInputState);
    }

    @Test
    public void cancellingTheReservationEndsItOnTheServer() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        main.findViewById(R.id.main_cancel_button).performClick();
        // The reservation buttons going GONE is the sign on screen, and the server must then have
        // no current rent.
        waitUntil("the reservation to go", () -> main.findViewById(R.id.main_reservation_buttons).getVisibility() == View.GONE);
        assertNull(fromServer(AltTaxiApi::getCurrentRent));
    }

    @Test
    public void aReservationWhoseCarIsNotClosedIsNotCancelledButShowsTheCloseErrorScreen() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        // With the doors reported open, the cancel is refused and an error screen opens instead.
        server.store().setCarState(101, "DoorsClosed", false);
        main.findViewById(R.id.main_cancel_button).performClick();
        waitWithClock("the error screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        CloseObjErrorActivity error = nextStarted(main, CloseObjErrorActivity.class);
        // Exactly one item is listed, matching the one failing check.
        assertEquals(1, ((ViewGroup) error.findViewById(R.id.items_list_layout)).getChildCount());
        // the row's text stands beside its icon, in the row's width, not in a column as narrow as the icon
        View row = ((ViewGroup) error.findViewById(R.id.items_list_layout)).getChildAt(0);
        // Measures the row at an exact 720-pixel width and free height, then lays it out so the
        // text's left edge and width can be compared with the icon and the text's one-line width.
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 720, row.getMeasuredHeight());
        TextView text = row.findViewById(R.id.error_text);
        assertTrue(text.getLeft() >= row.findViewById(R.id.error_image_view).getRight());
        assertTrue(text.getWidth() >= android.text.Layout.getDesiredWidth(text.getText(), text.getPaint()));
        // The refused cancel leaves the reservation on the server.
        assertNotNull(fromServer(AltTaxiApi::getCurrentRent));

        // once the door is closed, Retry checks the car again and cancels
        server.store().setCarState(101, "DoorsClosed", true);
        // ok_button acts as Retry: with the doors now closed it finishes the error screen, whose
        // result the main screen then uses to cancel.
        error.findViewById(R.id.ok_button).performClick();
        assertTrue(error.isFinishing());
        shadowOf(main).receiveResult(error.getIntent(), shadowOf(error).getResultCode(), shadowOf(error).getResultIntent());
        waitUntil("the reservation to go", () -> main.findViewById(R.id.main_reservation_buttons).getVisibility() == View.GONE);
        assertNull(fromServer(AltTaxiApi::getCurrentRent));
    }

    /** Cuts the next reservation loop's wait short, as its requestStop does. */
    private static void wakeNextReservationLoop() throws Exception {
        // Binds to NextReservationService and, once connected, calls requestStop on the service
        // through its PollingService.LocalBinder.
        Context app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, NextReservationService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((PollingService.LocalBinder) binder).getService().requestStop();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The condition holds at once; the call only gives queued work, such as the bind callback,
        // a turn before returning.
        waitUntil("the loop woken", () -> true);
    }

    @Test
    public void aFutureReservationShowsOnTheMainScreenUntilItIsRemoved() throws Exception {
        MainActivity main = loginToMainScreen();
        View next = main.findViewById(R.id.main_next_reservation);
        // Builds a reservation for tomorrow from 10:00 to 12:00 local time; seconds and
        // milliseconds keep their current values.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        ReservationData reservation = new ReservationData(102, 1, 0);
        reservation.StartTime = start.getTime();
        start.add(Calendar.HOUR_OF_DAY, 2);
        reservation.StopTime = start.getTime();
        // The type witness is needed because the lambda alone does not fix fromServer's result
        // type.
        MainScreenTest.<Boolean>fromServer(callback -> AltTaxiApi.addReservation(reservation, callback));

        // Wakes the polling loop so the new reservation is fetched without waiting out its
        // interval; the screen then shows the lowercased "tomorrow" string.
        wakeNextReservationLoop();
        waitUntil("the next reservation", () -> next.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.tomorrow).toLowerCase(), ((TextView) next.findViewById(R.id.next_reservation_text)).getText().toString());

        // The reservation is removed by the ShipmentId the server assigned, read back from
        // getNextReservation.
        int shipmentId = MainScreenTest.<ReservationData>fromServer(AltTaxiApi::getNextReservation).ShipmentId;
        MainScreenTest.<Boolean>fromServer(callback -> AltTaxiApi.removeReservation(shipmentId, callback));
        wakeNextReservationLoop();
        waitUntil("the next reservation gone", () -> next.getVisibility() == View.GONE);
    }

    @Test
    public void startingTheRentUnlocksTheStarterAndTheCarOpensAndCloses() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        startRent(main);
        // Starting the rent both turns the rent into active usage and releases the starter lock.
        assertTrue(fromServer(AltTaxiApi::getCurrentRent).isActiveUsage());
        assertTrue(!car().StarterLock);

        main.findViewById(R.id.main_open_button).performClick();
        // Opening asks a yes/no question and then shows an acknowledgement, each answered through
        // its popup button.
        clickPopup(pl.cysavo.pda.android.shared.AppResources.IdRes.answerYesButton);
        clickPopup(pl.cysavo.pda.android.shared.AppResources.IdRes.okButton);
        assertTrue(car().LocksOpen);

        main.findViewById(R.id.main_close_button).performClick();
        clickPopup(pl.cysavo.pda.android.shared.AppResources.IdRes.answerYesButton);
        // Closing is waited for, as LocksOpen turns false on the server only after the close is
        // processed.
        waitUntil("the car closed", () -> !car().LocksOpen);
    }

    @Test
    public void aCloseWhoseCheckFailsWhileADoorIsOpenIsReportedAndLeavesTheCarOpen() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        startRent(main);
        main.findViewById(R.id.main_open_button).performClick();
        clickPopup(pl.cysavo.pda.android.shared.AppResources.IdRes.answerYesButton);
        clickPopup(pl.cysavo.pda.android.shared.AppResources.IdRes.okButton);
        // The door is set open after the car has been opened, so the following close fails its
        // check.
        server.store().setCarState(101, "DoorsClosed", false);

        main.findViewById(R.id.main_close_button).performClick();
        clickPopup(pl.cysavo.pda.android.shared.AppResources.IdRes.answerYesButton);
        // the server path reports a failed check as code 5, which the code shows in a dialog (not CloseObjErrorActivity)
        waitUntil("the close error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // No activity was started: the failure is shown in a dialog, and the locks stay open.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertTrue(car().LocksOpen);
    }

    /** Opens the finish screen from the main screen and fills its form: clean, undamaged, documents and keys in the car; no photos. */
    private static FinishRentActivity finishScreen(MainActivity main) throws Exception {
        // Each of the three clicks toggles its check box once from its starting state.
        main.findViewById(R.id.main_finish_button).performClick();
        FinishRentActivity finish = nextStarted(main, FinishRentActivity.class);
        finish.findViewById(R.id.obj_clean_check_box).performClick();
        finish.findViewById(R.id.obj_damaged_check_box).performClick();
        finish.findViewById(R.id.additional_check_box).performClick();
        return finish;
    }

    @Test
    public void finishingTheRentFromTheStateFormShowsItsTimeDistanceAndCost() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        startRent(main);
        FinishRentActivity finish = finishScreen(main);
        finish.findViewById(R.id.obj_state_action_button).performClick();
        clickDialog(YES);
        waitWithClock("the summary", () -> shadowOf(finish).peekNextStartedActivity() != null);
        RentSummaryActivity summary = nextStarted(finish, RentSummaryActivity.class);
        // Expects a cost of 5 with two decimals and the default locale's separator, e.g. "5,00
        // PLN" with a comma or "5.00 PLN" with a point.
        assertEquals("5" + new java.text.DecimalFormatSymbols().getDecimalSeparator() + "00 PLN",
                ((TextView) summary.findViewById(R.id.cost_text_view)).getText().toString());
        assertTrue(((TextView) summary.findViewById(R.id.time_text_view)).getText().length() > 0);
        assertTrue(((TextView) summary.findViewById(R.id.distance_text_view)).getText().length() > 0);
        // After a successful finish the server has no current rent.
        assertTrue(fromServer(AltTaxiApi::getCurrentRent) == null);

        summary.findViewById(R.id.rent_summary_ok_button).performClick();
        // Results travel back one level at a time: summary to finish screen, then finish screen to
        // main screen.
        shadowOf(finish).receiveResult(summary.getIntent(), shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        assertTrue(finish.isFinishing());
        shadowOf(main).receiveResult(finish.getIntent(), shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
        waitUntil("the main screen without the rent", () -> main.findViewById(R.id.main_usage_buttons).getVisibility() == View.GONE);
    }

    /** Takes a damage photo: the camera app writes a 64x48 JPEG where the intent says. */
    private static void takeDamagePhoto(FinishRentActivity finish) throws Exception {
        finish.findViewById(R.id.damage_photo_button).performClick();
        // Takes the recorded camera intent and writes into the pictures directory under the last
        // path segment of its EXTRA_OUTPUT URI, so the file lands where the finish screen asked.
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(finish).getNextStartedActivityForResult();
        android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(
                finish.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data: the finish screen must read the photo from the file it named.
        shadowOf(finish).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void aDamagePhotoFromTheCameraOpensLargeFromItsThumbnailAndIsDeletedThere() throws Exception {
        installCameraApp();
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        startRent(main);
        main.findViewById(R.id.main_finish_button).performClick();
        FinishRentActivity finish = nextStarted(main, FinishRentActivity.class);
        finish.findViewById(R.id.obj_damaged_check_box).performClick();
        takeDamagePhoto(finish);
        ViewGroup thumbnails = finish.findViewById(R.id.damage_images_container_layout);
        // One photo gives exactly one thumbnail.
        assertEquals(1, thumbnails.getChildCount());

        thumbnails.getChildAt(0).performClick();
        android.widget.ImageView large = finish.findViewById(R.id.obj_state_expanded_image).findViewById(R.id.image_view);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) large.getDrawable()).getBitmap();
        // Width 64 shows the expanded view holds the full 64x48 picture rather than a scaled-down
        // copy.
        assertEquals(64, shown.getWidth());
        finish.findViewById(R.id.obj_state_expanded_image).findViewById(R.id.delete_image_button).performClick();
        // Deleting from the expanded view also removes the thumbnail.
        assertEquals(0, thumbnails.getChildCount());
    }

    @Test
    public void markingTheCarUndamagedDropsItsDamagePhotosFromTheReport() throws Exception {
        installCameraApp();
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        startRent(main);
        main.findViewById(R.id.main_finish_button).performClick();
        FinishRentActivity finish = nextStarted(main, FinishRentActivity.class);
        // The photo is taken before the damaged box is touched; the later click toggles it, and
        // after the YES confirmation DamagePhotos is null rather than an empty list.
        takeDamagePhoto(finish);
        assertEquals(1, finish.getRentState().DamagePhotos.size());

        finish.findViewById(R.id.obj_damaged_check_box).performClick();
        clickDialog(YES);
        waitUntil("the thumbnail gone", () -> ((ViewGroup) finish.findViewById(R.id.damage_images_container_layout)).getChildCount() == 0);
        assertNull(finish.getRentState().DamagePhotos);
    }

    @Test
    public void aStopRefusedBecauseAWindowIsOpenShowsTheFinishErrorScreen() throws Exception {
        MainActivity main = loginToMainScreen();
        // Nothing in this test changes car state, so the refusal comes from how the test server
        // holds the Renault Zoe.
        reserve(main, "Renault Zoe");
        startRent(main);
        FinishRentActivity finish = finishScreen(main);
        finish.findViewById(R.id.obj_state_action_button).performClick();
        clickDialog(YES);
        waitWithClock("the error screen", () -> shadowOf(finish).peekNextStartedActivity() != null);
        FinishErrorActivity error = nextStarted(finish, FinishErrorActivity.class);
        assertEquals(1, ((ViewGroup) error.findViewById(R.id.items_list_layout)).getChildCount());
        // The refused stop leaves the rent in active usage on the server.
        assertTrue(fromServer(AltTaxiApi::getCurrentRent).isActiveUsage());
    }

    @Test
    public void theFinishScreenShowsTheSurchargeOfTheParkingWhereTheCarStands() throws Exception {
        MainActivity main = loginToMainScreen();
        reserve(main, "Toyota Yaris");
        startRent(main);
        // Moves car 101 on the test server before the finish screen opens, so the screen's area
        // info reports the parking where it stands, with its surcharge.
        server.store().drive(101, 52165700, 20967100, 10);
        FinishRentActivity finish = finishScreen(main);
        waitUntil("the parking", () -> ((TextView) finish.findViewById(R.id.area_info)).getText().toString().startsWith("Chopin Airport (+15"));
    }
}

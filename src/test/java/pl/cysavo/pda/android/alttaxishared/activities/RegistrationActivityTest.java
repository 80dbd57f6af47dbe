/*
 * Drives the whole registration wizard under Robolectric, from the login screen's register button
 * to a first login with the new account. The test registers a camera activity for
 * ACTION_IMAGE_CAPTURE so the wizard's capture intents resolve, and takePicture acts as that
 * camera app by writing a JPEG and delivering RESULT_OK. The wizard's pages are filled in a fixed
 * order (basic data, documents with two licence photos, invoice data, agreements), each ended by
 * the same next button fetched once at the start. After finishing, it checks the success dialog
 * and the profile the test server holds, then logs in with the new email and password.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.testing.ServerTest;

public class RegistrationActivityTest extends ServerTest {

    /**
     * Finds the TextInputLayout by id and sets the text of its inner EditText; an id of any other
     * view type fails with ClassCastException.
     */
    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** The phone's camera app: answers the capture intent by writing a picture where it was asked to. */
    private static void takePicture(Activity activity, int button, String fileName) throws Exception {
        // The click makes the activity start the capture intent, which Robolectric records instead
        // of launching, so it can be read back here.
        activity.findViewById(button).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The caller's base name gets ".jpg" appended, e.g. drivingLicensePhotoFileName1 becomes
        // drivingLicensePhotoFileName1.jpg, in the app's external pictures directory, which needs
        // the mounted state the test sets first.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x30 bitmap compressed at quality 90 is enough to give a small but
            // decodable JPEG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Passing the recorded intent back lets Robolectric match it to its request code; the data
        // is null, so the activity has to find the picture by its file rather than in the result.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void newAccountGoesThroughTheStepsToTheServerAndCanLogIn() throws Exception {
        // getExternalFilesDir in takePicture depends on external storage being reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Without an activity that answers ACTION_IMAGE_CAPTURE with the DEFAULT category, an
        // implicit capture intent would resolve to nothing in the shadow package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);

        // setup() takes the login activity through create, start and resume, so its views and
        // click handlers exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(AppResources.IdRes.login_register_button).performClick();
        // nextStarted takes the started intent from the login screen and yields the
        // RegistrationActivity it names.
        RegistrationActivity wizard = nextStarted(login, RegistrationActivity.class);
        View next = wizard.findViewById(AppResources.IdRes.navigation_next_button);

        type(wizard, R.id.registration_basic_name_input_layout, "Jan");
        type(wizard, R.id.registration_basic_surname_input_layout, "Nowy");
        type(wizard, R.id.registration_basic_phone_input_layout, "+48600300400");
        type(wizard, R.id.registration_basic_email_input_layout, "jan@example.com");
        type(wizard, R.id.registration_password1_input_layout, "Haslo2024x");
        type(wizard, R.id.registration_password2_input_layout, "Haslo2024x");
        // The first next click leaves the basic-data page; the password is typed identically into
        // both fields.
        next.performClick();

        takePicture(wizard, R.id.driver_license_button, "drivingLicensePhotoFileName1");
        takePicture(wizard, R.id.driver_license_button2, "drivingLicensePhotoFileName2");
        // The second licence image view becoming visible is the sign both results have been
        // handled, which must happen before the page can be advanced.
        waitUntil("both licence photos", () -> wizard.findViewById(R.id.registration_documents_driving_licence_image_view2).getVisibility() == View.VISIBLE);
        type(wizard, R.id.registration_documents_driving_licence_number_input_layout, "CD7654321");
        ((EditText) wizard.findViewById(R.id.registration_documents_driving_licence_issue_date_edit_text)).setText("01.02.2015");
        type(wizard, R.id.registration_documents_pesel_input_layout, "90010112345");
        next.performClick();

        type(wizard, R.id.registration_invoice_name_input_layout, "Jan Nowy");
        type(wizard, R.id.registration_invoice_city_input_layout, "Warszawa");
        type(wizard, R.id.registration_invoice_zip_input_layout, "00-950");
        type(wizard, R.id.registration_invoice_country_input_layout, "PL");
        type(wizard, R.id.registration_invoice_nip_input_layout, "1234567890");
        // Runs the tasks queued on the main looper so the invoice page's pending work is done
        // before next is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        next.performClick();

        ViewGroup agreements = wizard.findViewById(R.id.agreement_layout);
        // The agreements page fills its layout and the terms text after it opens, so the check
        // boxes only exist once both are present.
        waitUntil("the terms and agreements", () -> agreements.getChildCount() > 0
                && ((TextView) wizard.findViewById(R.id.terms_of_use_text_view)).getText().length() > 0);
        ((CheckBox) wizard.findViewById(R.id.terms_of_use_check_box)).setChecked(true);
        // Ticks every CheckBox under the agreements layout, whatever their number or nesting.
        checkAll(agreements);
        wizard.findViewById(AppResources.IdRes.navigation_finish_button).performClick();

        // The registration answer arrives asynchronously; its sign is the latest dialog being an
        // AlertDialog.
        waitUntil("the registration answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.registration_succeeded), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // Reads back the profile the test server stored under the email, checking fields from each
        // wizard page: surname, licence number, invoice zip code and a non-empty second licence
        // photo.
        JsonObject held = server.store().profile("jan@example.com");
        assertEquals("Nowy", held.get("Surname").getAsString());
        assertEquals("CD7654321", held.get("DrivingLicenseNumber").getAsString());
        assertEquals("00-950", held.get("InvoiceZipcode").getAsString());
        assertTrue(held.get("DrivingLicensePhoto2").getAsString().length() > 0);
        // Confirming the dialog and idling the looper is what lets the wizard finish itself.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());

        ((EditText) login.findViewById(AppResources.IdRes.userEditText)).setText("jan@example.com");
        ((EditText) login.findViewById(AppResources.IdRes.passwordEditText)).setText("Haslo2024x");
        // The login activity is still alive under the wizard, so the same instance is used; the
        // wait peeks rather than takes the started intent, so it stays queued.
        login.findViewById(AppResources.IdRes.btnLogin).performClick();
        waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null
                && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(MainActivity.class.getName()));
        // the agreements accepted in the wizard are not asked for again
        assertTrue(pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi.getUserData().isAgreementsDataAccepted());
    }

    /**
     * Depth-first walk: a CheckBox is checked, a ViewGroup has each child visited in order, any
     * other view is skipped; an empty group does nothing.
     */
    private static void checkAll(View view) {
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(true);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkAll(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

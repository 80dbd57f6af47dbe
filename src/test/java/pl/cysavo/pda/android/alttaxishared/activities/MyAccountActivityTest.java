/*
 * Robolectric tests for the account screen, opened from the drawer after logging in as the demo
 * user. Each test switches to a tab through the ViewPager, fills TextInputLayout fields and taps
 * the tab's save button. It then polls the test server through annaOnServer or call until the
 * change shows there, since saves run asynchronously. The helpers page, confirm and dialogSaying
 * are package-visible. Dialogs, card-form results and camera results are driven by hand through
 * Robolectric shadows.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.testing.LoggedInTest;

public class MyAccountActivityTest extends LoggedInTest {

    /**
     * Waits for the payments so every test starts once the activity's payment data has arrived.
     */
    private MyAccountActivity openAccount() throws Exception {
        MainActivity main = logInAsAnna();
        openFromDrawer(main, R.string.my_account);
        MyAccountActivity account = nextStarted(main, MyAccountActivity.class);
        waitUntil("payments", () -> account.getPayments() != null);
        return account;
    }

    /** The page of the tab at this position, shown. */
    static View page(MyAccountActivity account, int position) throws Exception {
        ((ViewPager) account.findViewById(R.id.container)).setCurrentItem(position);
        // The pager creates tab fragments lazily, so this waits until the fragment for the
        // position exists and has its view.
        waitUntil("tab " + position, () -> find(account, position) != null);
        return find(account, position).getView();
    }

    private static Fragment find(MyAccountActivity account, int position) {
        for (Fragment f : account.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by their POSITION argument, where -1 excludes those without
            // one. Requiring a view skips fragments whose view is not yet created.
            if (f.getArguments() != null && f.getArguments().getInt("POSITION", -1) == position && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Sets the text on the EditText inside the layout, which fires its text watchers as typing
     * would.
     */
    private static void type(View page, int layout, String text) {
        ((TextInputLayout) page.findViewById(layout)).getEditText().setText(text);
    }

    static void save(View page) {
        // Each tab page has its own save button under the id fab.
        page.findViewById(R.id.fab).performClick();
    }

    @Test
    public void eachTabSavesItsChange() throws Exception {
        MyAccountActivity account = openAccount();

        View basic = page(account, 0);
        // An empty name must be rejected: the field shows the error and the save button stays
        // visible.
        type(basic, R.id.registration_basic_name_input_layout, "");
        save(basic);
        assertEquals(account.getString(R.string.value_must_not_be_empty),
                String.valueOf(((TextInputLayout) basic.findViewById(R.id.registration_basic_name_input_layout)).getError()));
        assertEquals(View.VISIBLE, basic.findViewById(R.id.fab).getVisibility());
        type(basic, R.id.registration_basic_name_input_layout, "Anna");
        type(basic, R.id.registration_basic_surname_input_layout, "Kowalska");
        save(basic);
        // Server state is read with the current password, and polled because the save is
        // asynchronous.
        waitUntil("the surname saved", () -> annaOnServer("secret1").get("Surname").getAsString().equals("Kowalska"));

        View documents = page(account, 2);
        type(documents, R.id.registration_documents_driving_licence_number_input_layout, "CD7654321");
        save(documents);
        waitUntil("the licence number saved", () -> annaOnServer("secret1").get("DrivingLicenseNumber").getAsString().equals("CD7654321"));

        View address = page(account, 3);
        type(address, R.id.registration_street_input_layout, "Pulawska");
        save(address);
        waitUntil("the street saved", () -> annaOnServer("secret1").get("Street").getAsString().equals("Pulawska"));
        // The later tabs' saves must not have overwritten the surname saved from the basic tab.
        assertEquals("Kowalska", annaOnServer("secret1").get("Surname").getAsString());
    }

    @Test
    public void passwordChangeNeedsAStrongPasswordAndTheNewOneLogsIn() throws Exception {
        MyAccountActivity account = openAccount();
        // The password dialog is a framework DialogFragment, found by its tag in the framework
        // fragment manager.
        page(account, 0).findViewById(R.id.change_password_button).performClick();
        waitUntil("the password dialog", () -> account.getFragmentManager().findFragmentByTag("PasswordChangeFragment") != null);
        android.app.DialogFragment dialog = (android.app.DialogFragment) account.getFragmentManager().findFragmentByTag("PasswordChangeFragment");
        View form = dialog.getDialog().findViewById(R.id.scroll_view);
        type(form, R.id.old_password_input_layout, "secret1");
        type(form, R.id.new_password1_input_layout, "short1");
        type(form, R.id.new_password2_input_layout, "short1");
        android.widget.Button set = ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        set.performClick();
        // "short1" fails the length rule, so the error is password_too_short formatted with 8 and
        // the dialog stays open.
        assertEquals(account.getString(R.string.password_too_short, 8),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.new_password1_input_layout)).getError()));

        type(form, R.id.new_password1_input_layout, "Zielony77");
        type(form, R.id.new_password2_input_layout, "Zielony77");
        set.performClick();
        // Once the strong password is accepted the dialog goes away. Reading the server with the
        // new password proves it works.
        waitUntil("the dialog closed", () -> !dialog.isAdded());
        assertEquals("Anna", annaOnServer("Zielony77").get("Name").getAsString());
    }

    /** The showing dialog with this message, or null. */
    static android.support.v7.app.AlertDialog dialogSaying(android.content.Context context, int message) {
        // ShadowDialog remembers every dialog shown, so only those still showing with the given
        // message text count.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && text.getText().toString().equals(context.getString(message))) {
                return (android.support.v7.app.AlertDialog) d;
            }
        }
        return null;
    }

    static void confirm(android.content.Context context, int message) throws Exception {
        waitUntil("the dialog " + context.getString(message), () -> dialogSaying(context, message) != null);
        dialogSaying(context, message).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work posted by the click finish before the caller
        // continues.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void cardIsDeletedAndAddedThroughTheBillingForm() throws Exception {
        MyAccountActivity account = openAccount();
        View payment = page(account, 1);
        payment.findViewById(R.id.remove_private_credit_card_button).performClick();
        // Removing a card first needs the confirmation dialog. After confirming, the server's
        // payment list becomes "[]" and the add button shows again.
        confirm(account, R.string.remove_credit_card_confirmation);
        waitUntil("the card deleted", () -> call("anna", "secret1", "/payment/getPaymentData", "").equals("[]"));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.private_credit_card_button).getVisibility());

        payment.findViewById(R.id.private_credit_card_button).performClick();
        // Peeked before nextStarted consumes it, so the request intent is kept for returning the
        // result later.
        android.content.Intent form = org.robolectric.Shadows.shadowOf(account).peekNextStartedActivityForResult().intent;
        AddCreditCardActivity add = nextStarted(account, AddCreditCardActivity.class);
        android.webkit.WebView web = add.findViewById(R.id.web_view);
        waitUntil("the billing page", () -> org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        // The card form loads from the local billing server, with a token in the query.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/billing/cardForm?token="));
        // what the page's script does on submit: posts the form, then calls the app's bridge
        String token = android.net.Uri.parse(url).getQueryParameter("token");
        // The test does the page's part itself: it posts the card to the server with the page's
        // token.
        call("anna", "secret1", "/billing/addCard", "{\"token\":\"" + token + "\",\"number\":\"4111111111111111\",\"month\":\"11\",\"year\":\"2031\"}");
        Object bridge = org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("AndroidCardInterface");
        // The bridge is called off the main thread, as WebView JavaScript calls are, and join
        // waits for it.
        Thread page = new Thread(() -> ((pl.cysavo.pda.android.alttaxishared.javascript.AddCreditCardJavaScriptInterface) bridge)
                .onCardAdded("{\"value\":\"**** **** **** 1111\"}"));
        page.start();
        page.join();
        confirm(add, R.string.credit_card_added);
        assertTrue(add.isFinishing());
        // Robolectric does not pass results back on its own, so the add screen's result code goes
        // to the account screen with the original request.
        org.robolectric.Shadows.shadowOf(account).receiveResult(form, org.robolectric.Shadows.shadowOf(add).getResultCode(), null);
        waitUntil("the new card listed", () -> payment.findViewById(R.id.private_credit_card_view).getVisibility() == View.VISIBLE);
        assertTrue(call("anna", "secret1", "/payment/getPaymentData", "").contains("1111"));
    }

    private static String text(View page, int layout) {
        return ((TextInputLayout) page.findViewById(layout)).getEditText().getText().toString();
    }

    @Test
    public void invoiceDataIsFilledFromTheTaxNumberAndSaved() throws Exception {
        MyAccountActivity account = openAccount();
        View invoice = page(account, 4);
        // This dashed tax number matches two companies, so a choice dialog opens; picking the
        // second one fills the name and city.
        type(invoice, R.id.registration_invoice_nip_input_layout, "525-000-12-33");
        waitUntil("the company choice", () -> account.getFragmentManager().findFragmentByTag("SelectCompanyFragment") != null);
        android.app.AlertDialog choice = (android.app.AlertDialog) ((android.app.DialogFragment) account.getFragmentManager()
                .findFragmentByTag("SelectCompanyFragment")).getDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        // Position 1 is the second company, and idling runs the click handler.
        org.robolectric.Shadows.shadowOf(choice.getListView()).performItemClick(1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Demo Logistyka Sp. z o.o. Oddzial Krakow", text(invoice, R.id.registration_invoice_name_input_layout));
        assertEquals("Krakow", text(invoice, R.id.registration_invoice_city_input_layout));

        // A number with a single match fills the fields without asking.
        type(invoice, R.id.registration_invoice_nip_input_layout, "7771002236");
        waitUntil("the one company filled in", () -> text(invoice, R.id.registration_invoice_name_input_layout).equals("Anna Nowak Uslugi"));
        assertEquals("60-001", text(invoice, R.id.registration_invoice_zip_input_layout));
        type(invoice, R.id.registration_invoice_country_input_layout, "PL");
        save(invoice);
        // Waits until the server holds InvoiceNip, then checks that the looked-up city was saved
        // too.
        waitUntil("the invoice data saved", () -> annaOnServer("secret1").has("InvoiceNip"));
        com.google.gson.JsonObject held = annaOnServer("secret1");
        assertEquals("7771002236", held.get("InvoiceNip").getAsString());
        assertEquals("Anna Nowak Uslugi", held.get("InvoiceName").getAsString());
        assertEquals("Poznan", held.get("InvoiceCity").getAsString());
    }

    /** The camera app: writes a small JPEG where the intent says and answers OK. */
    private static void takePicture(MyAccountActivity account) throws Exception {
        // Consumes the next activity started for a result, which must be the image capture.
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = org.robolectric.Shadows.shadowOf(account).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // A 64x48 blue bitmap, compressed at quality 90, gives a real JPEG file.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.BLUE);
        // the file behind the app's FileProvider address (its "pictures" root)
        assertEquals(account.getString(R.string.file_provider_name), output.getAuthority());
        java.io.File file = new java.io.File(account.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the photo reaches the app only through the file written
        // above.
        org.robolectric.Shadows.shadowOf(account).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
    }

    @Test
    public void drivingLicencePhotosAreTakenAndSent() throws Exception {
        // Makes an activity available to answer the image capture intent.
        installCameraApp();
        MyAccountActivity account = openAccount();
        View documents = page(account, 2);

        // the first time the camera permission is asked for
        documents.findViewById(R.id.driver_license_button).performClick();
        // The first tap asks for the CAMERA permission instead of opening the camera.
        assertEquals(android.Manifest.permission.CAMERA, org.robolectric.Shadows.shadowOf(account).getLastRequestedPermission().requestedPermissions[0]);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Drops the permission screen so the next started activity is the camera.
        org.robolectric.Shadows.shadowOf(account).getNextStartedActivityForResult(); // the system's permission screen
        // The permission result is delivered by hand, after which the app starts the capture.
        account.onRequestPermissionsResult(org.robolectric.Shadows.shadowOf(account).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        takePicture(account);
        waitUntil("the first photo shown", () -> documents.findViewById(R.id.registration_documents_driving_licence_image_view).getVisibility() == View.VISIBLE);

        // The permission is already granted, so the second button opens the camera directly.
        documents.findViewById(R.id.driver_license_button2).performClick();
        takePicture(account);
        waitUntil("the second photo shown", () -> documents.findViewById(R.id.registration_documents_driving_licence_image_view2).getVisibility() == View.VISIBLE);

        save(documents);
        // Waits for the second photo on the server, then decodes the first from Base64.
        waitUntil("the photos sent", () -> annaOnServer("secret1").has("DrivingLicensePhoto2"));
        byte[] sent = android.util.Base64.decode(annaOnServer("secret1").get("DrivingLicensePhoto").getAsString(), android.util.Base64.NO_WRAP);
        // The bytes are masked to unsigned values; a JPEG starts with the 0xFF 0xD8 marker.
        assertTrue(sent.length > 2 && (sent[0] & 0xff) == 0xff && (sent[1] & 0xff) == 0xd8);
    }
}

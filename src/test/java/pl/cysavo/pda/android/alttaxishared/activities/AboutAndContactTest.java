/*
 * Robolectric tests that log in as a demo user and drive the About and Contact screens from the
 * navigation drawer. They check the screen contents and the intents the app starts for the terms
 * PDF, a phone call, an e-mail and the log attachment.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.shared.activities.ContactActivity;
import pl.cysavo.pda.android.testing.LoggedInTest;

public class AboutAndContactTest extends LoggedInTest {

    @Test
    public void aboutShowsTheVersionAndTheTermsLinkAndTheDrawerOpensTheTerms() throws Exception {
        MainActivity main = logInAsAnna();
        String terms = AltTaxiApi.getUserData().TermsOfUseData.PdfPaths.get(0);
        // The terms link comes from the logged-in user's data and points at the local test server.
        assertTrue(terms, terms.startsWith("http://127.0.0.1:8765/terms/demo/terms_v2_"));

        openFromDrawer(main, R.string.about_title);
        AboutActivity about = nextStarted(main, AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The app name label must end with a space and the installed version name.
        assertTrue(((TextView) about.findViewById(R.id.app_name_text_view)).getText().toString().endsWith(" " + version));
        // The span range 0..1000 covers the whole text, and the first link must be the terms URL.
        URLSpan[] links = ((Spanned) ((TextView) about.findViewById(R.id.terms_of_use_text_view)).getText()).getSpans(0, 1000, URLSpan.class);
        assertEquals(terms, links[0].getURL());

        openFromDrawer(main, R.string.terms_of_use);
        // Picking terms in the drawer starts ACTION_VIEW on the PDF address itself.
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(Uri.parse(terms), pdf.getData());
    }

    @Test
    public void contactCallsWritesAndSendsTheLog() throws Exception {
        MainActivity main = logInAsAnna();
        openFromDrawer(main, R.string.contact);
        ContactActivity contact = nextStarted(main, ContactActivity.class);
        // The contact screen gets the user's login in the USER_NAME_KEY extra.
        assertEquals("anna@example.com", contact.getIntent().getStringExtra("USER_NAME_KEY"));

        // CALL_PHONE is granted before the tap, so the tap starts ACTION_CALL rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        TextView phone = contact.findViewById(R.id.tel1);
        phone.performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+48000000000", call.getDataString());

        contact.findViewById(R.id.email).performClick();
        // E-mail goes through a chooser, so the real intent sits in the started intent's
        // EXTRA_INTENT.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mailto address must equal the address shown on screen.
        assertEquals(((TextView) contact.findViewById(R.id.email)).getText().toString(), mail.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.send_log_via_email).performClick();
        Intent log = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, log.getAction());
        Uri attachment = log.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is attached as a content URI whose FileProvider authority is the package name
        // plus ".fileprovider".
        assertEquals(contact.getPackageName() + ".fileprovider", attachment.getAuthority());
        assertTrue(attachment.getPath(), attachment.getPath().endsWith("/application.log"));
        // the file holds what the app logged
        assertTrue(new java.io.File(contact.getExternalFilesDir(null), "application.log").length() > 0);
        // The message text ends with ": " and the user's login.
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).endsWith(": anna@example.com"));
    }
}

/*
 * Logs a sample account into the main screen and works the acceptance dialog it shows. Ticking
 * both boxes and accepting must record the new versions on the server and in the app's cached user
 * data. Declining must log out and leave the server values as they were. Server state is read
 * through a raw user call and polled, because acceptance is sent asynchronously.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.testing.LoggedInTest;

/** tomek has accepted an older terms version and no agreements: the main screen asks for both. */
public class TermsOfUseTest extends LoggedInTest {

    /** The terms dialog, once shown (the host also shows Google Play services' own dialog). */
    private static AlertDialog termsDialog(MainActivity main) throws Exception {
        // The dialog is identified by its title among all shown dialogs. A one-element array
        // carries it out of the lambda, and if several match, the last showing one wins.
        AlertDialog[] shown = new AlertDialog[1];
        waitUntil("the terms dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && main.getString(R.string.new_agreements).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    shown[0] = (AlertDialog) d;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private JsonObject tomekOnServer() throws Exception {
        // Reads fresh server state on every call, parsed from the JSON that the user endpoint
        // returns.
        return new JsonParser().parse(call("tomek", "secret5", "/user/getMyUser", "")).getAsJsonObject();
    }

    @Test
    public void newTermsAndAgreementsAreAcceptedOnTheMainScreen() throws Exception {
        MainActivity main = logInToMain("tomek", "secret5");
        AlertDialog dialog = termsDialog(main);
        assertTrue(((TextView) dialog.findViewById(R.id.terms_of_use_text_view)).getText().toString().endsWith(main.getString(R.string.terms_of_use_acceptance_2)));
        assertEquals("I accept the rules of the car-sharing service.", ((TextView) dialog.findViewById(R.id.accept_text_view)).getText().toString());
        // Accept stays disabled at first, and also after only the terms box is ticked; it must
        // take both boxes.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ((CheckBox) dialog.findViewById(R.id.terms_of_use_check_box)).setChecked(true);
        assertFalse("the required agreement is not ticked yet", dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.accept_check_box)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polled until both versions have moved, agreements to 1 and terms to 2.
        waitUntil("the acceptance on the server", () -> tomekOnServer().get("AcceptedAgreementsVersion").getAsInt() == 1
                && tomekOnServer().get("AcceptedTermsOfUseVersion").getAsInt() == 2);
        assertEquals("[1]", tomekOnServer().get("AcceptedAgreements").toString());
        // The app's cached user data must reflect the acceptance too, including the first
        // agreement's flag.
        waitUntil("the app's own copy", () -> AltTaxiApi.getUserData().isTermsOfUseAccepted() && AltTaxiApi.getUserData().AgreementsData.Agreements.get(0).AgreedTo);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void decliningTheNewTermsLogsOut() throws Exception {
        MainActivity main = logInToMain("tomek", "secret5");
        termsDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Log-out shows as the screen finishing and the cached user data being cleared. The
        // server's versions stay at 1 and 0.
        waitUntil("the log-out", () -> main.isFinishing() && AltTaxiApi.getUserData() == null);
        assertEquals(1, tomekOnServer().get("AcceptedTermsOfUseVersion").getAsInt());
        assertEquals(0, tomekOnServer().get("AcceptedAgreementsVersion").getAsInt());
    }
}

/*
 * Base for tests that log in through the real login screen and carry on from the main screen. It
 * also has helpers that post to the test server over HTTP and click drawer entries. After each
 * test the session is reset and auto-login is turned off and saved, so no login carries over to
 * the next test. logInToMain fills and submits the login screen, waits for the MainActivity intent
 * it starts, and builds that activity from it.
 */
package pl.cysavo.pda.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;

import pl.cysavo.pda.android.alttaxishared.activities.LoginActivity;
import pl.cysavo.pda.android.alttaxishared.activities.MainActivity;
import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.shared.AppResources;

/** A test that starts where the user has logged in through the login screen and sees the main screen. */
public abstract class LoggedInTest extends ServerTest {

    /** Ends the session as the drawer's log-out does, so the app's singletons don't log the next test in. */
    @org.junit.After
    public void logOut() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Clears the manager's session state before the saved settings are changed.
        pl.cysavo.pda.android.shared.client.ClientDataManager.getInstance().reset();
        pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder.getInstance(app).setAutoLogin(false).save(app);
    }

    /**
     * The login runs on after the click, so the returned screen may still be waiting for the
     * server's answer.
     */
    protected LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(AppResources.IdRes.userEditText)).setText(user);
        ((EditText) login.findViewById(AppResources.IdRes.passwordEditText)).setText(password);
        login.findViewById(AppResources.IdRes.btnLogin).performClick();
        return login;
    }

    protected MainActivity logInAsAnna() throws Exception {
        return logInToMain("anna", "secret1");
    }

    protected MainActivity logInToMain(String user, String password) throws Exception {
        LoginActivity login = logIn(user, password);
        android.content.Intent[] started = new android.content.Intent[1];
        // Each poll takes one intent off the queue. Intents for other activities are dropped, and
        // the first MainActivity intent is kept in started, which ends the wait.
        waitUntil("the main screen", () -> {
            android.content.Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }

    /** Posts to the stand-in server as the app would, with this user's credentials; gives the answer's body. */
    protected String call(String user, String password, String path, String body) throws Exception {
        // The user is sent in Basic authentication as demo+user, e.g. user x with password y gives
        // the Base64 of "demo+x:y".
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(("demo+" + user + ":" + password).getBytes("UTF-8")));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        // Reading getInputStream below sends the body, and it throws IOException for an HTTP error
        // status, so only successful bodies are returned.
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token, and an empty body gives an empty string.
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** Anna's user data as the server now holds it. */
    protected com.google.gson.JsonObject annaOnServer(String password) throws Exception {
        // Posts an empty body to /user/getMyUser and parses the answer as a JSON object.
        return new com.google.gson.JsonParser().parse(call("anna", password, "/user/getMyUser", "")).getAsJsonObject();
    }

    /** Clicks the main screen's drawer entry with this text. */
    protected static void openFromDrawer(MainActivity main, int text) {
        ListView list = main.findViewById(R.id.drawer_list);
        String wanted = main.getString(text);
        // An entry matches when the adapter item's toString or the text of its row view equals the
        // wanted string, which covers adapters whose items are not plain strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(wanted)
                    || wanted.equals(((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                // The position is also passed as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // The test fails here when no entry matches.
        throw new AssertionError("no drawer entry " + wanted);
    }
}

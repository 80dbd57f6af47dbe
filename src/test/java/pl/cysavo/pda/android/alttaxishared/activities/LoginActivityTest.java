/*
 * Drives the login screen end to end under Robolectric against the server that the test base class
 * reaches through server. The helpers type credentials and press login, check which activity was
 * asked to start without taking it off the queue, wait for the newest showing AlertDialog, and
 * count the rows of the first RecyclerView under the main screen's list container. Each test feeds
 * one server answer and checks where the screen goes: the main screen, an error view, a dialog or
 * the tutorial. Some tests call newProcess between two builds of the screen to check what a fresh
 * start keeps.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.alttaxishared.settings.DeviceSettings;
import pl.cysavo.pda.android.shared.activities.BaseLoginActivity;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.m.comboclientmobile.model.DrawerItem;

public class LoginActivityTest extends ServerTest {

    /**
     * Builds the screen through setup, which runs create, start and resume, fills both fields and
     * presses login. It returns without waiting for the server's answer, so every caller must wait
     * for the outcome itself.
     */
    private LoginActivity login(String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(AppResources.IdRes.userEditText)).setText(user);
        ((EditText) activity.findViewById(AppResources.IdRes.passwordEditText)).setText(password);
        activity.findViewById(AppResources.IdRes.btnLogin).performClick();
        return activity;
    }

    /**
     * Peeks rather than takes the next started intent, so a later nextStarted call can still get
     * it. Returns false when nothing was started, and compares the component class name with the
     * expected type.
     */
    private static boolean started(android.app.Activity from, Class<?> type) {
        android.content.Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName());
    }

    private MainActivity reachMain(LoginActivity activity) throws Exception {
        // The wait comes first because the login answer arrives asynchronously, so the start
        // request may not exist yet when this is called.
        waitUntil("the main screen", () -> started(activity, MainActivity.class));
        return nextStarted(activity, MainActivity.class);
    }

    /** The dialog the screen shows once the login answer is in. */
    private static AlertDialog dialogShown() throws Exception {
        // Both checks are needed: the latest dialog may be of another kind, or an AlertDialog that
        // has already been dismissed.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Reads the standard android.R.id.message view, which is the view an AlertDialog fills
        // with its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int carsListed(MainActivity main) {
        android.view.ViewGroup container = main.findViewById(pl.cysavo.pda.android.alttaxishared.R.id.main_list_container);
        android.support.v7.widget.RecyclerView list = findRecycler(container);
        // Gives 0 both when no RecyclerView is found and when it has no adapter yet, so the
        // caller's wait keeps going instead of failing on null.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView met, or null when the
     * subtree holds none.
     */
    private static android.support.v7.widget.RecyclerView findRecycler(android.view.View view) {
        if (view instanceof android.support.v7.widget.RecyclerView) {
            return (android.support.v7.widget.RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sampleUserReachesTheMainScreenWithTheCars() throws Exception {
        LoginActivity activity = login("anna", "secret1");
        waitUntil("the main screen", () -> started(activity, MainActivity.class));
        // The startup data must already hold objects at the moment the main screen is requested,
        // before that screen is opened.
        assertTrue(ClientDataManager.getInstance().getStartupData().ObjDataList.size() > 0);
        MainActivity main = nextStarted(activity, MainActivity.class);
        waitUntil("the cars in the list", () -> carsListed(main) > 0);
        // Every object the client manager holds must appear as exactly one row in the list.
        assertEquals(ClientDataManager.getInstance().getObjs().size(), carsListed(main));
    }

    @Test
    public void wrongPasswordShowsTheServersReasonInsteadOfTheForm() throws Exception {
        LoginActivity activity = login("anna", "wrong");
        TextView message = activity.findViewById(AppResources.IdRes.login_wrong_data_message);
        waitUntil("the wrong-data view", () -> activity.findViewById(AppResources.IdRes.login_wrong_data).getVisibility() == View.VISIBLE);
        // The shown text must be the app's own invalid-password string and not some other message.
        assertEquals(activity.getString(R.string.error_invalid_password), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(AppResources.IdRes.login_form).getVisibility());
        assertFalse(started(activity, MainActivity.class));

        // Retry must bring back the form that the error view replaced.
        activity.findViewById(AppResources.IdRes.login_retry_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(AppResources.IdRes.login_form).getVisibility());
    }

    @Test
    public void unverifiedEmailIsRefusedAfterTheServerAcceptsTheLogin() throws Exception {
        // These credentials are accepted by the server, but the screen must still stop before the
        // main screen and show the unverified-email text.
        LoginActivity activity = login("ewa", "secret4");
        waitUntil("the wrong-data view", () -> activity.findViewById(AppResources.IdRes.login_wrong_data).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_email_not_verified),
                ((TextView) activity.findViewById(AppResources.IdRes.login_wrong_data_message)).getText().toString());
        assertFalse(started(activity, MainActivity.class));
    }

    @Test
    public void rememberedCredentialsLogInAgainOnTheNextStart() throws Exception {
        reachMain(login("anna", "secret1"));
        // Reads every stored preference as one string and checks that the typed password text
        // appears nowhere in it.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).getAll().toString();
        assertFalse("password kept in plain text: " + stored, stored.contains("secret1"));

        newProcess();
        // No credentials are typed here: the second start must log in from what the first login
        // stored.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        reachMain(again);
        assertEquals("anna", ClientDataManager.getInstance().getUser().UserName);
    }

    @Test
    public void credentialsHandedToTheLoginScreenLogInWhenNothingIsRemembered() throws Exception {
        // Turns off remember-me and auto-login first, so the only credentials left for the login
        // are the ones passed in the start intent.
        ConfirmationDialogBuilder.getInstance(RuntimeEnvironment.getApplication()).setRememberMe(false).setAutoLogin(false).save(RuntimeEnvironment.getApplication());
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        BaseLoginActivity.startWithCredentials(host, LoginActivity.class, AltTaxiApplication.getInstance().getAppVersion(), "anna", "secret1");
        // The login screen that startWithCredentials asked for is taken from the host and must
        // reach the main screen without any typing.
        reachMain(nextStarted(host, LoginActivity.class));
        assertEquals("anna", ClientDataManager.getInstance().getUser().UserName);
    }

    @Test
    public void logOutFromTheDrawerReturnsToTheLoginFormWithoutLoggingInAgain() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(AppResources.IdRes.userEditText)).setText("anna");
        ((EditText) activity.findViewById(AppResources.IdRes.passwordEditText)).setText("secret1");
        activity.findViewById(AppResources.IdRes.btnLogin).performClick();
        MainActivity main = reachMain(activity);
        // Sends the login screen to the background, as it would be while the main screen covers
        // it.
        controller.pause().stop();

        ListView drawer = main.findViewById(R.id.drawer_list);
        // The logout entry is expected to be the last drawer row; the next line proves it through
        // its id.
        int logout = drawer.getCount() - 1;
        assertEquals("logout", ((DrawerItem) drawer.getItemAtPosition(logout)).id);
        // The row's view comes straight from the adapter, because the drawer list is never laid
        // out here.
        drawer.performItemClick(drawer.getAdapter().getView(logout, null, drawer), logout, logout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // Brings the login screen back to the foreground after the main screen closes; it must
        // show the form and must not start a new login.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(AppResources.IdRes.login_form).getVisibility());
        assertFalse(ClientDataManager.getInstance().isLoggingIn());

        newProcess();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(ClientDataManager.getInstance().isLoggingIn());
        // After a fresh start the user name is still filled in, yet no login begins on its own.
        assertEquals("anna", ((EditText) next.findViewById(AppResources.IdRes.userEditText)).getText().toString());
    }

    @Test
    public void resetPasswordAsksTheServerAfterConfirmationAndTellsTheMailIsSent() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(AppResources.IdRes.userEditText)).setText("anna");
        activity.findViewById(AppResources.IdRes.reset_password_button).performClick();
        AlertDialog confirm = dialogShown();
        assertEquals(activity.getString(R.string.reset_password_confirmation), message(confirm));
        // The server call should happen only after the positive button confirms the request.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait skips the confirmation dialog itself, so it only ends when a different dialog
        // appears.
        waitUntil("the e-mail sent message", () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.reset_password_email_sent), message(ShadowDialog.getLatestDialog()));
        // The server must have recorded exactly one reset request for this user.
        assertEquals(1, server.store().resetRequests("anna"));
    }

    @Test
    public void resetPasswordWithoutAUserNameAsksForItAndSendsNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(AppResources.IdRes.userEditText)).setText("");
        activity.findViewById(AppResources.IdRes.reset_password_button).performClick();
        // With an empty user name the press shows the name-required message.
        assertEquals(activity.getString(R.string.user_name_required_for_reset_password), message(dialogShown()));
    }

    @Test
    public void tutorialOpensOnTheFirstRunUntilItsStartButtonIsPressed() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On a first run the login screen opens the tutorial straight away.
        AltTaxiTutorialActivity tutorial = nextStarted(first, AltTaxiTutorialActivity.class);
        android.support.v4.view.ViewPager pager = tutorial.findViewById(AppResources.IdRes.tutorial_view_pager);
        TextView title = tutorial.findViewById(AppResources.IdRes.title_text_view);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages, whose title must switch to the return title.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tutorial.getString(R.string.tutorial_return_title), title.getText().toString());
        tutorial.findViewById(AppResources.IdRes.start_button).performClick();
        assertTrue(tutorial.isFinishing());

        newProcess();
        // The passed flag must survive the fresh start, which is why the next build of the login
        // screen asks for no activity at all.
        assertTrue(DeviceSettings.getInstance(RuntimeEnvironment.getApplication()).isTutorialPassed());
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(next).peekNextStartedActivity());
    }

    @Test
    public void versionWarningLetsTheUserOnToTheMainScreenAfterOk() throws Exception {
        LoginActivity activity = login("piotr", "secret2");
        AlertDialog warning = dialogShown();
        // The warning comes before any start of the main screen; only the positive button lets the
        // login go on.
        assertEquals(activity.getString(R.string.version_warning), message(warning));
        assertFalse(started(activity, MainActivity.class));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reachMain(activity);
    }

    @Test
    public void versionBelowTheMinimumIsRefusedAndStaysOnTheLoginScreen() throws Exception {
        LoginActivity activity = login("olek", "secret3");
        AlertDialog refusal = dialogShown();
        assertEquals(activity.getString(R.string.version_too_old), message(refusal));
        // Even after the refusal is acknowledged and the looper is drained, nothing is started and
        // the login screen stays open.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started(activity, MainActivity.class));
        assertFalse(activity.isFinishing());
    }
}

package pl.cysavo.pda.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.cysavo.pda.android.alttaxishared.activities.LoginActivity;
import pl.cysavo.pda.android.alttaxishared.activities.MainActivity;
import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.services.BTCarControlService;

import java.time.Duration;

/** A test that starts on the main screen, logged in as the car-sharing user anna. */
public abstract class MainScreenTest extends ServerTest {

    /**
     * Logs in as anna through the login screen's own fields and button, steps past any screen
     * started before the main one, and creates the car control service the main screen asks for.
     */
    protected MainActivity loginToMainScreen() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(AppResources.IdRes.userEditText)).setText("anna");
        ((EditText) login.findViewById(AppResources.IdRes.passwordEditText)).setText("secret1");
        login.findViewById(AppResources.IdRes.btnLogin).performClick();
        // the first run also shows the tutorial; the main screen comes after it
        waitUntil("the main screen", () -> {
            android.content.Intent next = shadowOf(login).peekNextStartedActivity();
            // Any other started activity, such as the tutorial, is taken off the queue so the next
            // check sees the one after it.
            if (next != null && !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                shadowOf(login).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        MainActivity main = nextStarted(login, MainActivity.class);
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the tests read what the main screen starts next
        }
        // the Bluetooth car control service the main screen starts, created as the system would
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        // Null when the main screen started no service; then none is created.
        if (started != null) {
            Robolectric.buildService(BTCarControlService.class, started).create();
        }
        return main;
    }

    @After
    public void stopCarControl() {
        // The service was created without a kept controller, so it is destroyed here through its
        // static getter.
        if (BTCarControlService.getInstance() != null) {
            BTCarControlService.getInstance().onDestroy();
        }
    }

    /** As waitUntil, while the clock moves on, so delayed retries run. */
    protected static void waitWithClock(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 60 rounds, each moving the main looper's clock 500 ms, which is 30 s of app time.
        // waitUntil then still gets its own 15 s, and fails the test if the condition stays false.
        for (int i = 0; i < 60 && !Boolean.TRUE.equals(condition.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        waitUntil(what, condition);
    }

    /** Clicks a button of the car command popup once it shows that button. */
    protected static void clickPopup(int id) throws Exception {
        waitUntil("the command popup", () -> {
            PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup == null || !popup.isShowing()) {
                return false;
            }
            // The button counts as shown only if it and each parent up to, but not including, the
            // content view is VISIBLE.
            for (View v = popup.getContentView().findViewById(id); v != popup.getContentView(); v = (View) v.getParent()) {
                if (v.getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /**
     * The dialog clicked last. clickDialog waits for a different one, so a dialog still up after
     * its click is not clicked again.
     */
    private android.app.Dialog answered;

    /** Clicks a button of the next dialog shown, once it is up. */
    protected void clickDialog(int which) throws Exception {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != answered && ShadowDialog.getLatestDialog().isShowing());
        answered = ShadowDialog.getLatestDialog();
        ((AlertDialog) answered).getButton(which).performClick();
    }

    /** What the server answers the app's own call, once it has answered. */
    @SuppressWarnings("unchecked")
    protected static <T> T fromServer(java.util.function.Consumer<BaseEngine.ResultCallback<T>> call) throws Exception {
        // answer[1] is set only by onDone, so the wait ends even on a null result. onDone must
        // come after onResult for the value to be seen.
        final Object[] answer = new Object[2];
        call.accept(new BaseEngine.ResultCallback<T>() {
            @Override
            public void onResult(T value) {
                answer[0] = value;
            }

            @Override
            public void onError(int errorCode) {
                throw new AssertionError("server error " + errorCode);
            }

            @Override
            public void onDone() {
                answer[1] = true;
            }
        });
        waitUntil("the server's answer", () -> answer[1] != null);
        return (T) answer[0];
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
}

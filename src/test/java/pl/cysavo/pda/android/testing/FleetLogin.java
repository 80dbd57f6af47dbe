/*
 * Logs a user in through ClientDataManager alone, admitting any user type. It throws an
 * AssertionError if the manager is not logged in once it has stopped logging in. Unlike ApiLogin
 * it ignores the callbacks and judges the outcome only by the manager's state.
 */
package pl.cysavo.pda.android.testing;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.config.ToastExceptionHandler;
import pl.cysavo.pda.android.shared.data.ClientStartupDataExtended;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;

/** Logs a fleet user in as BaseLoginActivity.performLogin does (the car-sharing login screen admits only car-sharing users). */
public final class FleetLogin {
    private FleetLogin() {
    }

    public static void logIn(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientDataManager.getInstance().login(app, new LoginModel("", user, password), ToastExceptionHandler.getInstance(app),
                (ClientDataManager.ClientSettingsProvider) app, new ClientDataManager.LoginCallback() {
                    @Override
                    public boolean isUserAllowed(ClientUserData user) {
                        // Every user is admitted, so fleet users that an AltTaxi-only check would
                        // refuse can log in.
                        return true;
                    }

                    @Override
                    public void onStartupLoaded(ClientStartupDataExtended startupData) {
                    }

                    @Override
                    public void onLoginFailed(LoginResult loginResult, int messageResId, Exception exception) {
                    }
                });
        // This polls the manager's logging-in flag instead of a callback, and the check below then
        // separates success from failure.
        ServerTest.waitUntil("the fleet login", () -> !ClientDataManager.getInstance().isLoggingIn());
        if (!ClientDataManager.getInstance().isLoggedIn()) {
            throw new AssertionError(user + " was not logged in");
        }
    }
}

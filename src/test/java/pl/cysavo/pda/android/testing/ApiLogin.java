/*
 * Performs a login from tests in two steps. ClientDataManager.login runs first, with a callback
 * that admits only users flagged as AltTaxi users. Once the startup data has loaded,
 * AltTaxiApi.login follows with the manager's login model, server URL and startup data. The
 * returned object holds either the second step's status or the first step's failed result, and
 * login blocks on a flag that either callback branch sets.
 */
package pl.cysavo.pda.android.testing;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.config.ToastExceptionHandler;
import pl.cysavo.pda.android.shared.data.ClientStartupDataExtended;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;

/**
 * The login without the screen, joined as LoginActivity joins it: ClientDataManager.login (the
 * engine's config and loginExtended calls), then AltTaxiApi.login on the startup data.
 */
public final class ApiLogin {
    /** AltTaxiApi.login's status once the startup data loaded, else null. */
    public Integer status;
    /** The engine's result when the login failed. */
    public LoginResult failure;

    /**
     * Callers tell success by status, which stays null when onLoginFailed ran instead of
     * onStartupLoaded.
     */
    public static ApiLogin login(String user, String password) throws Exception {
        final ApiLogin outcome = new ApiLogin();
        // A one-element array lets the anonymous callback set the flag that the wait below reads.
        final boolean[] done = {false};
        Application app = RuntimeEnvironment.getApplication();
        ClientDataManager.getInstance().login(app, new LoginModel("", user, password), ToastExceptionHandler.getInstance(app),
                (ClientDataManager.ClientSettingsProvider) app, new ClientDataManager.LoginCallback() {
                    @Override
                    public boolean isUserAllowed(ClientUserData clientUserData) {
                        return clientUserData.isAltTaxiUser();
                    }

                    @Override
                    public void onStartupLoaded(ClientStartupDataExtended startupData) {
                        // The login model, URL and startup data are read back from the manager,
                        // not taken from the callback's argument.
                        outcome.status = AltTaxiApi.login(ClientDataManager.getInstance().getLoginModel(),
                                ClientDataManager.getInstance().getServerUrl(), ClientDataManager.getInstance().getStartupData());
                        done[0] = true;
                    }

                    @Override
                    public void onLoginFailed(LoginResult loginResult, int messageResId, Exception exception) {
                        outcome.failure = loginResult;
                        done[0] = true;
                    }
                });
        // Both callback branches set the flag, so the wait ends on success and on failure alike.
        ServerTest.waitUntil("the login of " + user, () -> done[0]);
        return outcome;
    }
}

/*
 * Runs three AltTaxiApi calls after an API login and checks how each outcome reaches a
 * ResultCallback. A negative status arrives as an error code that ErrorCodeHelper maps to a string
 * resource. An empty body arrives as success with no value. A request to a path the server does
 * not serve is reported as a connection error. Answer records what the callback receives, and
 * await blocks until onDone, so each check reads the callback's state after the call ended.
 */
package pl.cysavo.pda.android.shared.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.testing.ApiLogin;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.m.comboclientmobile.model.ConfigData;

/** BaseEngine's answers as the AltTaxiApi callers get them from the stand-in server. */
public class BaseEngineTest extends ServerTest {

    /**
     * Records what a callback receives; error stays null unless onError ran, which is how the test
     * tells success from failure.
     */
    private static class Answer<V> implements BaseEngine.ResultCallback<V> {
        V result;
        Integer error;
        boolean done;

        @Override
        public void onResult(V value) {
            result = value;
        }

        @Override
        public void onError(int resId) {
            error = resId;
        }

        @Override
        public void onDone() {
            done = true;
        }

        /**
         * Waits for onDone rather than onResult, so it also returns for the failing calls checked
         * below.
         */
        Answer<V> await() throws Exception {
            waitUntil("the answer", () -> done);
            return this;
        }
    }

    @Test
    public void negativeNumberEmptyAnswerAndHttpErrorReachTheCallerAsItChecksThem() throws Exception {
        // The login must report status 1 before the calls below, which run on the session it
        // opens.
        assertEquals(Integer.valueOf(1), ApiLogin.login("anna", "secret1").status);

        Answer<Void> consume = new Answer<>();
        AltTaxiApi.consumeReservation(consume);
        // The negative status is handed to onError unchanged, and ErrorCodeHelper turns it into
        // the no-reservation message.
        assertEquals(Integer.valueOf(-102), consume.await().error);
        assertEquals(AppResources.StringRes.error_no_reservation, ErrorCodeHelper.getErrorResId(consume.error));

        // A call with nothing to return succeeds on an empty body; no rent comes as "null".
        Answer<Void> accept = new Answer<>();
        AltTaxiApi.acceptTermsOfUse(2, accept);
        assertNull(accept.await().error);
        // The accepted flag is read from the user data AltTaxiApi holds, which shows the call's
        // effect was stored on the client side.
        assertTrue(AltTaxiApi.getUserData().TermsOfUseData.IsAccepted);
        Answer<RentData> rent = new Answer<>();
        AltTaxiApi.getCurrentRent(rent);
        assertNull(rent.await().error);
        assertNull(rent.result);

        Answer<ConfigData> config = new Answer<>();
        // The base URL points at a path the server does not serve, so the config request fails at
        // the HTTP level.
        AltTaxiApi.getConfigData(server.address() + "/no/such/server", "demo", "anna", config);
        assertEquals(AppResources.StringRes.error_connection, ErrorCodeHelper.getErrorResId(config.await().error));
    }
}

/*
 * Logs in through the API helper with no screens. It checks the success path, meaning the user id
 * and the sorted car ids loaded into the client data. It also checks which message resource each
 * failed login maps to.
 */
package pl.cysavo.pda.android.alttaxishared.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.testing.ApiLogin;
import pl.cysavo.pda.android.testing.ServerTest;

public class AltTaxiLoginTest extends ServerTest {

    private static int errorMessageOf(ApiLogin outcome) {
        // A failed login has no status. Its error code arrives as text in the startup data's
        // additional field and is parsed before it is mapped to a message.
        assertNull(outcome.status);
        return ErrorCodeHelper.getErrorResId(Integer.parseInt(outcome.failure.clientStartupData.AdditionalData));
    }

    @Test
    public void sampleUserGetsTheCarsAndWrongCredentialsGetTheirOwnMessages() throws Exception {
        ApiLogin anna = ApiLogin.login("anna", "secret1");
        assertEquals(Integer.valueOf(1), anna.status);
        assertEquals(11, AltTaxiApi.getUserData().UserId);
        List<Integer> cars = new ArrayList<>();
        for (ClientObjDataExtended obj : ClientDataManager.getInstance().getObjs()) {
            cars.add(obj.ObjId);
        }
        // Sorted so the comparison doesn't depend on the order the client data returns cars in.
        java.util.Collections.sort(cars);
        assertEquals(Arrays.asList(101, 102, 103, 104), cars);

        assertEquals(AppResources.StringRes.error_invalid_password, errorMessageOf(ApiLogin.login("anna", "secret2")));
        assertEquals(AppResources.StringRes.error_user_name_not_found, errorMessageOf(ApiLogin.login("nobody", "secret1")));
        // Here the code comes back as the status itself, not in the failure data.
        assertEquals(AppResources.StringRes.error_email_not_verified,
                ErrorCodeHelper.getErrorResId(ApiLogin.login("ewa", "secret4").status));
    }
}

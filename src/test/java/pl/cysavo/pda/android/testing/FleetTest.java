package pl.cysavo.pda.android.testing;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;

/**
 * The fleet screens (StartupActivity subclasses) log in by themselves with the remembered
 * credentials: here the fleet user marek, whom the car-sharing LoginActivity would refuse.
 */
public abstract class FleetTest extends ServerTest {
    @Before
    public void rememberFleetUser() {
        // Clears a previous test's session so the screen logs in again with these credentials.
        ClientDataManager.getInstance().reset();
        ConfirmationDialogBuilder.getInstance(RuntimeEnvironment.getApplication()).setCompany("demo").setUser("marek").setPassword("fleet1");
    }
}

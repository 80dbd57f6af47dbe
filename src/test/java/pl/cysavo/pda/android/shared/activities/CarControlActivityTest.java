package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.testing.FleetLogin;
import pl.cysavo.pda.android.testing.ServerTest;
import pl.garbevio.client.comboclientmobile.engine.RecDataService;

public class CarControlActivityTest extends ServerTest {

    @Before
    public void logIn() throws Exception {
        hostService(RecDataService.class);
        FleetLogin.logIn("marek", "fleet1");
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void openLocksFromTheMenuOpensTheCarOnTheServer() throws Exception {
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CarControlActivity.class).putExtra("objId", 101)).setup().get();
        Toolbar toolbar = activity.findViewById(AppResources.IdRes.toolbar);
        waitUntil("the menu", () -> toolbar.getMenu().findItem(AppResources.IdRes.open_locks) != null);

        toolbar.getMenu().performIdentifierAction(AppResources.IdRes.open_locks, 0);
        PopupWindow popup = latestPopup();
        popup.getContentView().findViewById(AppResources.IdRes.answerYesButton).performClick();

        waitUntil("the car opened", () -> !server.store().carState(101, "Locked"));
        waitUntil("the command confirmed", () -> !popup.isShowing());
        assertFalse(server.store().carState(101, "Locked"));
    }
}

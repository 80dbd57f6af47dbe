package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.alttaxishared.h.DeviceSettings;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.testing.ServerTest;

public class LoginActivityTest extends ServerTest {

    private LoginActivity login(String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(AppResources.IdRes.userEditText)).setText(user);
        ((EditText) activity.findViewById(AppResources.IdRes.passwordEditText)).setText(password);
        activity.findViewById(AppResources.IdRes.btnLogin).performClick();
        return activity;
    }

    private static int carsListed(MainActivity main) {
        android.view.ViewGroup container = main.findViewById(pl.cysavo.pda.android.alttaxishared.R.id.main_list_container);
        android.support.v7.widget.RecyclerView list = findRecycler(container);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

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
        waitUntil("the main screen", () -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null
                && org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName().equals(MainActivity.class.getName()));
        assertTrue(ClientDataManager.getInstance().getStartupData().ObjDataList.size() > 0);
        MainActivity main = nextStarted(activity, MainActivity.class);
        waitUntil("the cars in the list", () -> carsListed(main) > 0);
        assertEquals(ClientDataManager.getInstance().getObjs().size(), carsListed(main));
    }
}

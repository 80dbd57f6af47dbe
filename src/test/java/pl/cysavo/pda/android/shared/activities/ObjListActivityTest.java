/*
 * Tests the fleet object list screen started from a plain host activity. Helpers return the list's
 * adapter count and the titles of the rows laid out in order. The first test sorts, filters by
 * group, searches and picks a car, then checks the result sent back. The second checks that a
 * filter passed at start still holds once the group spinner has made its first selection.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.testing.FleetTest;

public class ObjListActivityTest extends FleetTest {

    private static RecyclerView list(ObjListActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static int shown(ObjListActivity activity) {
        // Gives -1 while no adapter is set, so "not loaded yet" is not mistaken for an empty list.
        return list(activity).getAdapter() == null ? -1 : list(activity).getAdapter().getItemCount();
    }

    private static List<String> titles(ObjListActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView recycler = list(activity);
        // Rows exist as children only after measure and layout; only laid-out children are read,
        // and the 10000 pixel height leaves room for every row of these short lists.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 10000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.car_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsSortsGroupsSearchesAndPicksTheFleetCars() throws Exception {
        // 104 has just driven to the Centrum base, so its record is the newest at any hour
        server.store().drive(104, 52231800, 21006000, 2);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ObjListActivity.start(host, 105, null, 102, null, -1);
        ObjListActivity activity = nextStarted(host, ObjListActivity.class);
        waitUntil("marek's cars", () -> shown(activity) == 4);
        // Before any sort the titles come out in alphabetical order.
        assertEquals(Arrays.asList("Fiat 500", "Renault Zoe", "Skoda Fabia", "Toyota Yaris"), titles(activity));

        // long press on the toolbar, "Sort by time": the newest record first
        activity.findViewById(R.id.toolbar).performLongClick();
        // Item 2 of the sort dialog's list orders by record time, newest first, which is why the
        // car that just drove moves to the top.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        assertEquals(Arrays.asList("Fiat 500", "Toyota Yaris", "Skoda Fabia", "Renault Zoe"), titles(activity));

        Spinner groups = activity.findViewById(R.id.group_spinner);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // Spinner index 2 narrows the list to a single car and index 0 shows all four again.
        groups.setSelection(2);
        waitUntil("the Electric group", () -> shown(activity) == 1);
        groups.setSelection(0);
        waitUntil("all groups", () -> shown(activity) == 4);

        activity.findViewById(R.id.search_open_button).performClick();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("skoda");
        waitUntil("the search result", () -> shown(activity) == 1);
        // The only row left after the search is picked, and the screen returns RESULT_OK with that
        // car's id 102 under PICKED_OBJ_ID_KEY.
        list(activity).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(102, shadowOf(activity).getResultIntent().getIntExtra("PICKED_OBJ_ID_KEY", 0));
    }

    @Test
    public void aBaseFilterStaysAfterTheGroupSpinnerFirstSelectsAllCars() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ObjListActivity.start(host, 105, null, 101, null, 1);
        ObjListActivity activity = nextStarted(host, ObjListActivity.class);
        // The last start argument, 1, limits the list to two cars.
        waitUntil("the cars of base 1", () -> shown(activity) == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_spinner).getVisibility());
        // Half a second lets the spinner's first selection event fire; the list must still show
        // the same two cars afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("Fiat 500", "Toyota Yaris"), titles(activity));
    }
}

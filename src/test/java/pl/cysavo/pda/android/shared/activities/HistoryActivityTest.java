/*
 * Tests the day history screen on the fleet data of the test base class. openYesterday starts the
 * screen for one object on the day before today, lets it settle and waits until the pager's list
 * has tracks. The tests then open a track, switch the map type, open other screens from the
 * toolbar menu and share a screenshot. openYesterday and menu are package-private static, so other
 * classes in this package can use them too.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.testing.FleetTest;

public class HistoryActivityTest extends FleetTest {

    static HistoryActivity openYesterday(int objId) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Calendar.add rolls the month and year as needed: on 1 January it gives 31 December of
        // the year before. MONTH is zero-based and is passed on as is, so December goes in as 11.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // as the agenda opens a day
        HistoryActivity.startForDay(host, objId, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH),
                null, -1, 2, true, true, true, true, true, false);
        HistoryActivity activity = nextStarted(host, HistoryActivity.class);
        // Gives the screen's delayed work 300 ms to run before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // tracks is checked for null and for a missing adapter before the count is read, since the
        // pager and its adapter may not exist yet.
        waitUntil("the day's tracks", () -> tracks(activity) != null && tracks(activity).getAdapter() != null && tracks(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    private static RecyclerView tracks(HistoryActivity activity) {
        View page = activity.findViewById(R.id.history_day_view_pager);
        // Searches inside the pager rather than the whole screen, and gives null while the pager
        // is missing.
        return page == null ? null : (RecyclerView) page.findViewById(R.id.history_recycler_view);
    }

    private static String title(HistoryActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.mapToolbar)).getTitle());
    }

    static void menu(HistoryActivity activity, int id) {
        // Runs pending main-looper tasks first, so the action is performed on the toolbar menu in
        // its current state.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.mapToolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void showsADayOfTracksAndOpensATrack() throws Exception {
        HistoryActivity activity = openYesterday(101);
        // yesterday 101 drove 12:00-12:06, stood, drove 13:15-13:45 and stood till midnight
        RecyclerView list = tracks(activity);
        // The four rows follow the comment above: two drives and two stops.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Toyota Yaris - day", title(activity));
        Fragment trackDetails = activity.getSupportFragmentManager().findFragmentById(R.id.history_multi_track_fragment);
        // The track details stay hidden until a row is picked.
        assertTrue(trackDetails.isHidden());

        // A RecyclerView makes child views only after measure and layout; the tall 10000 pixel
        // area lets every row be laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        // Child 1 is the second row, the first stop, and picking it switches the title and hides
        // the day pager.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Toyota Yaris - track", title(activity));
        assertFalse(trackDetails.isHidden());
        assertEquals(View.GONE, activity.findViewById(R.id.history_day_view_pager).getVisibility());
    }

    @Test
    public void theMapFollowsTheMapServerOpenStreetMapHere() throws Exception {
        // Company setting 7 for the map server type is expected to give an osmdroid MapView.
        server.store().setCompanySetting("demo", "MapServerType", 7);
        // the login stores the server's map type; the maps made after it use it
        openYesterday(101).finish();
        HistoryActivity activity = openYesterday(101);
        ViewGroup map = activity.findViewById(R.id.map_layout);
        // The map view is read as the last child of the map layout.
        assertTrue(map.getChildAt(map.getChildCount() - 1) instanceof org.osmdroid.views.MapView);
        assertEquals(4, tracks(activity).getAdapter().getItemCount());

        // the stop picked in the list shows its marker's info window
        RecyclerView list = tracks(activity);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        list.getChildAt(1).performClick();
        // The info window may open after a delay, so a second of looper time passes before the
        // overlays are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        org.osmdroid.views.MapView osm = (org.osmdroid.views.MapView) map.getChildAt(map.getChildCount() - 1);
        waitUntil("the stop's info window", () -> {
            // Passes as soon as any Marker overlay on the map shows its info window.
            for (org.osmdroid.views.overlay.Overlay overlay : osm.getOverlays()) {
                if (overlay instanceof org.osmdroid.views.overlay.Marker && ((org.osmdroid.views.overlay.Marker) overlay).isInfoWindowShown()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void menuOpensTheSummaryTheReportAndTheMonthAgenda() throws Exception {
        HistoryActivity activity = openYesterday(102);
        menu(activity, R.id.summary_menu_item);
        // Each menu entry must start its own screen, checked one by one in menu order.
        nextStarted(activity, SummaryActivity.class);
        menu(activity, R.id.report_menu_item);
        nextStarted(activity, ReportActivity.class);
        menu(activity, R.id.month_summary_menu_item);
        nextStarted(activity, HistoryAgendaActivity.class);
    }

    @Test
    public void sharesTheScreenshotThroughTheFileProvider() throws Exception {
        // Grants the storage write permission, so the screenshot can be written before it is
        // shared.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric resolves only a provider's first authority; the manifest's FileProvider also serves this one
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = RuntimeEnvironment.getApplication().getPackageName();
        provider.name = "android.support.v4.content.FileProvider";
        provider.authority = provider.packageName + ".fileprovider";
        provider.grantUriPermissions = true;
        provider.metaData = new Bundle();
        // The FileProvider finds its shared folders through this meta-data key, here pointing at
        // the app's file_paths XML.
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(provider);
        HistoryActivity activity = openYesterday(101);
        menu(activity, R.id.send_menu_item);
        waitUntil("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The chooser wraps the real send intent in EXTRA_INTENT, which is unwrapped below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // read gives -1 only at the end of the stream, so a value of 0 or more shows that the
        // shared content URI opens and holds at least one byte.
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image).read() >= 0);
    }
}

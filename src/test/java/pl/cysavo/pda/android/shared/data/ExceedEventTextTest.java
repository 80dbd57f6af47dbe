/*
 * Checks that the exceed flags in a record's CalcRecState reach the alarm list as row titles. Two
 * records go into one TrackSection, HistoryExtendedData turns them into events, and AlarmAdapter
 * binds each event into a row whose alarm_title text is compared. The first record sets six flags
 * and the second only one, so the test covers both a joined title and a single one.
 */
package pl.cysavo.pda.android.shared.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.adapters.AlarmAdapter;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

/** A record's exceed flags, turned into an event by the history data, as the alarm list row titles it. */
@RunWith(RobolectricTestRunner.class)
public class ExceedEventTextTest {

    /**
     * Each record's time is a fixed base plus id minutes, so record 1 comes one minute before
     * record 2. The flags are cast to a byte, which still holds all bits up to 6.
     */
    private static ClientRecData rec(long id, int flags) {
        ClientRecData rec = new ClientRecData();
        rec.RecId = id;
        rec.RecTime = new Date(1772356500000L + id * 60000L);
        rec.CalcRecState = (byte) flags;
        return rec;
    }

    /**
     * Creates and binds a view holder the way a RecyclerView would, under a parent that has a
     * layout manager, then reads the bound title.
     */
    private static String rowTitle(Application app, AlarmAdapter adapter, int position) {
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.alarm_title)).getText().toString();
    }

    @Test
    public void eachFlagShowsItsTextInTheAlarmRow() {
        Application app = RuntimeEnvironment.getApplication();
        TrackSection section = new TrackSection();
        // Bits 1-6: speeding, braking, acceleration, bumps, side force, rota.
        section.recs = new ArrayList<>(Arrays.asList(rec(1, 0x7e), rec(2, 1 << 2)));
        HistoryExtendedData history = new HistoryExtendedData(app, null, new Date(0), new Date(), null, null,
                new ArrayList<>(Arrays.asList(section)), null, null, null, null, null);

        AlarmAdapter adapter = new AlarmAdapter(app, history.getEvents(), false, false, null);
        assertEquals(2, adapter.getItemCount());
        // Acceleration comes before braking in the joined title, so the text order is not the bit
        // order.
        assertEquals("Speeding, High acceleration, High braking, High bumps, High side forces, High rotation", rowTitle(app, adapter, 0));
        assertEquals("High braking", rowTitle(app, adapter, 1));
    }
}

/*
 * Lists driving style ratings of one object for a set of date periods. start passes the object id
 * and two period lists as extras. initContent reads them before the base class setup, and
 * onReadyAfterLogin resolves the object, runs the base setup and then calls loadDrivingStyle. That
 * method requests ratings for both lists in one call and hands the adapter only those belonging to
 * the detailed periods.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.DrivingStyleAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.DrivingStyleData;
import pl.garbevio.m.comboclientmobile.model.Pair;

public class DrivingStyleActivity extends DrivingStyleBaseActivity {
    /**
     * Both lists travel as Serializable extras under the keys initContent reads. Either may be
     * null, which loadDrivingStyle tolerates by skipping it.
     */
    public static void start(Activity context, int objId, ArrayList<Pair<Date, Date>> periods,
                             ArrayList<Pair<Date, Date>> shortPeriods) {
        Intent intent = new Intent(context, DrivingStyleActivity.class);
        intent.putExtra("OBJ_ID_BUNDLE_KEY", objId);
        intent.putExtra("PERIODS_FOR_DETAILED_INFO_BUNDLE_KEY", periods);
        intent.putExtra("PERIODS_FOR_SHORT_INFO_BUNDLE_KEY", shortPeriods);
        if (Build.VERSION.SDK_INT >= 21) {
            context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context).toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Obiekt dla którego wyświetlamy informacje.
     */
    private int objId;
    /**
     * Lista okresów dla których wyświetlamy informacje.
     */
    private ArrayList<Pair<Date, Date>> detailedPeriods;
    /**
     * These periods are requested together with the detailed ones, but their results are not put
     * into the list on this screen.
     */
    private ArrayList<Pair<Date, Date>> shortPeriods;
    /**
     * Resolved in onReadyAfterLogin. loadDrivingStyle reads its ObjId rather than the objId field.
     */
    private ClientObjDataExtended client;

    @Override
    protected String getToolbarSubtitle() {
        return getResources().getString(AppResources.StringRes.driving_style_note);
    }

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Starts empty; rows arrive through setItems once ratings are loaded. loadDrivingStyle
        // casts the inherited adapter to DrivingStyleAdapter, so it relies on the type returned
        // here.
        return new DrivingStyleAdapter(this, new ArrayList<DrivingStyleData>(), true, null);
    }

    /**
     * Proces wczytywania ocen stylów jazdy.
     */
    private void loadDrivingStyle() {
        startDefaultProgress();

        // Both lists are merged so that one request covers them. Null lists are skipped, and with
        // no periods at all no request is made.
        ArrayList<Pair<Date, Date>> allPeriods = new ArrayList<>();
        if (detailedPeriods != null) {
            allPeriods.addAll(detailedPeriods);
        }
        if (shortPeriods != null) {
            allPeriods.addAll(shortPeriods);
        }
        if (allPeriods.size() > 0) {
            // pobranie wyników i wyświetlenie
            ClientDataManager.getInstance().loadDrivingStyles(client.ObjId, allPeriods, new ClientDataManager.DrivingStyleCallback() {
                @Override
                public void onDone() {
                    endDefaultProgress();
                }

                @Override
                public void onError(int errorCode, Exception ex) {
                    // Failures are reported to the user as a long toast with the download error
                    // text.
                    Toast.makeText(DrivingStyleActivity.this, DrivingStyleActivity.this.getString(AppResources.StringRes.download_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onDrivingStylesLoaded(HashMap<Pair<Date, Date>, DrivingStyleData> drivingStyles) {
                    // Only entries keyed by a detailed period are kept, matched with contains and
                    // so with Pair's equality; results for short periods are dropped here. Row
                    // order follows the HashMap's iteration, not the order of detailedPeriods.
                    ArrayList<DrivingStyleData> items = new ArrayList<DrivingStyleData>();
                    for (Map.Entry<Pair<Date, Date>, DrivingStyleData> entry : drivingStyles.entrySet()) {
                        if (detailedPeriods != null && detailedPeriods.contains(entry.getKey()))
                            items.add(entry.getValue());
                    }
                    ((DrivingStyleAdapter) adapter).setItems(items);
                }
            });
        }
    }

    @Override
    protected void onReadyAfterLogin() {
        // pobranie informacji o obiekcie
        this.client = ClientDataManager.getInstance().getObj(objId);
        // client is assigned first because loadDrivingStyle, called after the base setup, reads
        // client.ObjId.
        super.onReadyAfterLogin();
        // wczytanie danych
        loadDrivingStyle();
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // pobranie parametrów
        Bundle extras = getIntent().getExtras();
        // Fields are filled before super.initContent, so anything the base setup calls already
        // sees them.
        objId = extras.getInt("OBJ_ID_BUNDLE_KEY");
        detailedPeriods = (ArrayList<Pair<Date, Date>>) extras.getSerializable("PERIODS_FOR_DETAILED_INFO_BUNDLE_KEY");
        shortPeriods = (ArrayList<Pair<Date, Date>>) extras.getSerializable("PERIODS_FOR_SHORT_INFO_BUNDLE_KEY");
        super.initContent(savedInstanceState);
    }

}

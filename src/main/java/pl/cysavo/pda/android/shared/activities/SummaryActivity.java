/*
 * Shows a summary for one object over a time range. start puts the object id and the start and
 * stop Dates into the intent, and initContent restores them into fields before inflating the
 * layout. After login, onReadyAfterLogin titles the toolbar with the object's name and the
 * formatted range, then requests the summary from ClientDataManager. The result goes to the
 * SummaryDetailsFragment, errors go to a toast, and the progress indicator brackets the request.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Date;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.SummaryDetailsFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

public class SummaryActivity extends StartupActivity {

    /**
     * The Dates travel as Serializable extras; the scene transition is used only on Lollipop and
     * later.
     */
    public static void start(Activity parentActivity, int objId, Date startTime, Date stopTime) {
        Intent intent = new Intent(parentActivity, SummaryActivity.class);
        intent.putExtra("OBJ_ID_BUNDLE_KEY", objId);
        intent.putExtra("START_HISTORY_BUNDLE_KEY", startTime);
        intent.putExtra("STOP_HISTORY_BUNDLE_KEY", stopTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(parentActivity);
            parentActivity.startActivity(intent, options.toBundle());
        } else {
            parentActivity.startActivity(intent);
        }
    }

    /**
     * These fields are set in initContent; onReadyAfterLogin and onListCollapsed read them, so
     * they rely on initContent having run first.
     */
    private int objId;
    private Date startDate;
    private Date stopDate;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        objId = extras.getInt("OBJ_ID_BUNDLE_KEY");
        startDate = (Date) extras.getSerializable("START_HISTORY_BUNDLE_KEY");
        stopDate = (Date) extras.getSerializable("STOP_HISTORY_BUNDLE_KEY");
        setContentView(AppResources.LayoutRes.activity_summary);
    }

    @Override
    protected void onReadyAfterLogin() {

        // The object is looked up by id in ClientDataManager, and its ObjName becomes the toolbar
        // title.
        ClientObjDataExtended obj = ClientDataManager.getInstance().getObj(objId);
        setupToolbar(AppResources.IdRes.summary_toolbar, obj.ObjName, DateUtils.formatRange(startDate, stopDate), AppResources.Drawable2.ic_arrow_back_white_24dp,
                true, null, (v) -> onBackPressed());
        onListCollapsed();
    }

    private void onListCollapsed() {
        startDefaultProgress();
        // onDone ends the progress started above, while onSummaryLoaded and onError handle the
        // outcome.
        ClientDataManager.getInstance().loadSummary(objId, startDate, stopDate, new ClientDataManager.SummaryCallback() {
            @Override
            public void onDone() {
                endDefaultProgress();
            }

            @Override
            public void onSummaryLoaded(SummaryRow data) {
                showSummaryRow(data);
            }

            @Override
            public void onError(int errorCode, Exception e) {
                // The error code and exception are not shown; the user only sees the generic
                // download error.
                Toast.makeText(SummaryActivity.this, getString(AppResources.StringRes.download_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showSummaryRow(SummaryRow data) {
        // The fragment is looked up by id in the support fragment manager on each call and gets
        // the row unchanged.
        SummaryDetailsFragment chooseReportFragment = (SummaryDetailsFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.summary_fragment);
        chooseReportFragment.showSummary(data);
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(AppResources.IdRes.summary_frame_layout);
    }
}

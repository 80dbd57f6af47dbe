/*
 * Base screen for checking availability on a seven-day WeekView calendar, with a search form that
 * narrows it to a base and an object. initContent reads the starting base and object id from the
 * launching intent, builds the toolbar, the form and the calendar, and wires every control back to
 * this activity. The two text fields open picker screens with request codes 105 and 103, and
 * onActivityResult stores the picked values in baseData and objId for onSearch to read. The class
 * is abstract and leaves the WeekView event, empty-view and month callbacks to subclasses, which
 * also supply the title and run the search.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Calendar;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.shared.activities.ObjListActivity;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public abstract class AvailabilityActivity extends BaseClientListActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener,
        WeekView.EventClickListener, WeekView.EmptyViewClickListener, MonthLoader.MonthChangeListener {

    /**
     * Base chosen for the search, or null when none was passed or after clearing; onClick passes
     * it to the object picker as -1 when null.
     */
    protected BaseData baseData;
    /**
     * Chosen object id, or null when unset; the -1 default from intents is never stored here.
     */
    protected Integer objId;

    private LinearLayout searchLayout;
    private EditText baseEditText;
    private EditText objEditText;
    private Button searchButton;
    private Button clearBaseButton;
    private Button clearObjButton;
    private WeekView weekView;
    private TextView tipTextView;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        baseData = (BaseData)getIntent().getSerializableExtra("BASE_REQUEST_KEY");
        // The extra defaults to -1 when absent, and that value leaves the field null, e.g. a
        // missing extra keeps objId unset while 12 is stored as 12.
        int objId = getIntent().getIntExtra("OBJ_ID_REQUEST_KEY", -1);
        if(objId != -1) this.objId = objId;

        setContentView(R.layout.activity_availability);

        setupToolbar(R.id.availability_toolbar, onListExpanded(),
                getToolbarSubtitle(), R.drawable.ic_arrow_back_white_24dp, false,
                this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        ActivityHelper.moveToBack(AvailabilityActivity.this);
                    }
                });

        searchLayout = (LinearLayout)findViewById(R.id.search_layout);

        baseEditText = (EditText)findViewById(R.id.base_edit_text);
        baseEditText.setOnClickListener(this);
        // Shows the name of the base from the intent, or leaves the field empty when none was
        // passed.
        baseEditText.setText(baseData != null ? baseData.Name : null);

        objEditText = (EditText)findViewById(R.id.obj_edit_text);
        objEditText.setOnClickListener(this);

        searchButton = (Button)findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);

        clearBaseButton = (Button)findViewById(R.id.clear_base_button);
        clearBaseButton.setOnClickListener(this);

        clearObjButton = (Button)findViewById(R.id.clear_obj_button);
        clearObjButton.setOnClickListener(this);

        weekView = (WeekView)findViewById(R.id.week_view);
        weekView.setEventCornerRadius(4);
        weekView.setOverlappingEventGap(8);
        weekView.setHourHeight(8);

        weekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretTime(int hour) {
                // Hour labels are plain integers with no leading zero, e.g. hour 9 becomes 9:00.
                return Integer.toString(hour) + ":00";
            }

            @Override
            public String interpretDate(Calendar date) {
                // Day headers omit the year and are formatted through the shared DateUtils helper.
                return DateUtils.formatDateWithoutYear(AvailabilityActivity.this, date.getTimeInMillis());
            }
        });

        // Seven days by default; subclasses can change this through setVisibleDays.
        weekView.setNumberOfVisibleDays(7);
        weekView.setOnEventClickListener(this);
        weekView.setEmptyViewClickListener(this);
        weekView.setMonthChangeListener(this);

        tipTextView = (TextView)findViewById(R.id.tip_text_view);

        // A positive value from startLocationUpdates is used as a string resource id for the tip,
        // while the default 0 hides the tip, so subclasses show a tip by overriding it.
        if(startLocationUpdates() > 0)
            tipTextView.setText(startLocationUpdates());
        else
            tipTextView.setVisibility(View.GONE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // The search item swaps the calendar for the form; every menu item, even an unknown one,
        // is reported as handled.
        if(itemId == R.id.search) {
            searchLayout.setVisibility(View.VISIBLE);
            weekView.setVisibility(View.GONE);
        }
        return true;
    }

    protected void setWeekViewVisible(boolean visible) {
        weekView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setVisibleDays(int days) {
        weekView.setNumberOfVisibleDays(days);
    }

    protected void setSearchLayoutVisible(boolean visible) {
        searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passed to setupToolbar as the subtitle; null by default.
     */
    protected String getToolbarSubtitle() {
        return null;
    }

    /**
     * Supplies the toolbar title passed to setupToolbar.
     */
    protected abstract String onListExpanded();

    /**
     * Called when the search button is tapped; baseData and objId hold the current choices.
     */
    protected abstract void onSearch();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            // 105 matches the object picker started from onClick; a -1 result leaves the previous
            // object in place.
            if(requestCode == 105) {
                int objId = data.getIntExtra("PICKED_OBJ_ID_KEY", -1);
                if(objId != -1) {
                    this.objId = objId;
                    // The name is looked up in ClientDataManager rather than taken from the result
                    // intent.
                    objEditText.setText(ClientDataManager.getInstance().getObj(objId).getName());
                }
            }else if(requestCode == 103) {
                baseData = (BaseData)data.getSerializableExtra("BASE_RESULT_KEY");
                baseEditText.setText(data.getStringExtra("LOCATION_NAME_RESULT_KEY"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == objEditText) {
            // Null choices are passed to the picker as -1.
            ObjListActivity.start(this, 105, null,
                    objId != null ? objId : -1, null, baseData != null ? baseData.Id : -1);
        }else if(v == baseEditText) {
            SelectLocationActivity.start(this, 103, false);
        }else if(v == searchButton) {
            onSearch();
        }else if(v == clearBaseButton) {
            // Clearing resets both the stored value and its field, so the next search sees no
            // base.
            baseData = null;
            baseEditText.setText(null);
        }else if(v == clearObjButton) {
            objId = null;
            objEditText.setText(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.avaiability, menu);
        return true;
    }

    /**
     * Observing and location are switched off, and no overlay container or extra Google APIs are
     * supplied to the base activity.
     */
    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected boolean requiresLocation() {
        return false;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout)findViewById(R.id.main_layout);
    }

    @Override
    protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
        return null;
    }

    /**
     * Fills the object name for an id that came from the launching intent, since initContent only
     * stores the id.
     */
    @Override
    protected void onReadyToLoad() {
        if(objId != null)
            objEditText.setText(ClientDataManager.getInstance().getObj(objId).getName());
    }

    /**
     * Returns 0 by default, which hides the tip in initContent.
     */
    protected int startLocationUpdates() {
        return 0;
    }

    /**
     * Here it only asks WeekView to reload its events, which goes back through the month change
     * listener.
     */
    protected void stopLocationUpdates() {
        weekView.notifyDatasetChanged();
    }
}

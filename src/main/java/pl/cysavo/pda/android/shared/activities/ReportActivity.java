/*
 * Lets the user request a report for one object. A report type, a date range and an e-mail address
 * are chosen on screen and sent through ClientDataManager. initContent loads the object named by
 * the intent extra, inflates the layout and calls initViews, which fills both spinners and then
 * runs initListeners. The duration spinner and the two date pickers both write fromDate and toDate
 * through setFromDate and setToDate, and picking a date by hand switches the duration spinner to
 * its custom entry. The send button runs validateInput and, only if it passes, sendReport, which
 * shows progress until the request finishes.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.helpers.EditTextErrors;
import pl.cysavo.pda.android.shared.helpers.EmailValidator;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ReportType;
import pl.garbevio.m.comboclientmobile.tools.DateHelper;

public class ReportActivity extends ProgressActivity {

    private ClientObjData objData;
    private Spinner reportTypeSpinner;
    private Spinner durationSpinner;
    private View sendButton;
    private EditText fromDateEdit;
    private EditText toDateEdit;
    private EditText emailEdit;
    private ProgressLayout progressLayout;
    /**
     * Both dates are only set through setFromDate and setToDate, so they hold normalized values
     * that match the text in their fields. The duration spinner's first selection, position 0,
     * sets both to today.
     */
    private Date fromDate;
    private Date toDate;

    /**
     * Only the object id is passed to the new activity; the range it starts with comes from the
     * duration spinner. From Lollipop on, it uses a scene transition with no shared elements.
     */
    public static void startReport(Activity activity, int objId, Date startDate, Date endDate) {

        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("OBJ_ID_BUNDLE_KEY", objId);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Normalizes the date before storing it, shows it in the read-only field and clears any error
     * that validateInput set there.
     */
    private void setFromDate(Date date) {
        fromDate = DateHelper.normalizeDate(date);
        fromDateEdit.setText(DateHelper.formatDate(fromDate));
        fromDateEdit.setError(null);
    }

    private void setToDate(Date date) {
        toDate = DateHelper.normalizeDate(date);
        toDateEdit.setText(DateHelper.formatDate(toDate));
        toDateEdit.setError(null);
    }

    /**
     * Maps a displayed report name back to its type by comparing it with the localized strings.
     * Any name not matched, including the summary name, becomes SummarySimple.
     */
    private ReportType reportTypeFor(String reportName) {
        if (getString(R.string.trace_report).equals(reportName)) {
            return ReportType.Trace;
        } else if (getString(R.string.trace_map_report).equals(reportName)) {
            return ReportType.TripReportWithMap;
        } else if (getString(R.string.aggressive_driving_report).equals(reportName)) {
            return ReportType.AggressiveDriving;
        } else return ReportType.SummarySimple;
    }

    private void initViews() {
        progressLayout = (ProgressLayout) findViewById(R.id.report_main_layout);

        reportTypeSpinner = (Spinner) findViewById(R.id.ReportTypeSpinner);
        durationSpinner = (Spinner) findViewById(R.id.ReportDurationSpinner);
        sendButton = findViewById(R.id.action_send_button);
        fromDateEdit = (EditText) findViewById(R.id.FromEditText);
        toDateEdit = (EditText) findViewById(R.id.ToEditText);
        emailEdit = (EditText) findViewById(R.id.EmailEditText);
        // Dates are picked from a dialog, not typed
        fromDateEdit.setRawInputType(InputType.TYPE_NULL);
        toDateEdit.setRawInputType(InputType.TYPE_NULL);

        // This order is what the spinner shows. The type is later recovered from the selected text
        // by reportTypeFor, not from the position.
        String[] reportNames = new String[] {
                getString(R.string.trace_report),
                getString(R.string.trace_map_report),
                getString(R.string.summary_report)
        };

        ArrayAdapter<String> reportTypeAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, reportNames);
        reportTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        reportTypeSpinner.setAdapter(reportTypeAdapter);
        reportTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The description view is looked up from the root of the spinner's view, because
                // the view passed in can be null when there is no row view.
                TextView description = (TextView) parent.getRootView().findViewById(R.id.ReportTypeTextView);
                ReportType type = reportTypeFor(parent.getItemAtPosition(position).toString());

                switch (type) {
                    case Trace:
                        description.setText(R.string.trace_report_info);
                        break;
                    case TripReportWithMap:
                        description.setText(R.string.trace_map_report_info);
                        break;
                    case AggressiveDriving:
                        description.setText(R.string.aggressive_driving_report_info);
                        break;
                    case SummarySimple:
                        description.setText(R.string.summary_report_info);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Positions 0 to 2 are handled by the duration listener below. Position 3 is the custom
        // entry, which selectCustomDuration selects and which leaves the dates unchanged.
        String[] periodNames = new String[] {
                getString(R.string.last_day),
                getString(R.string.last_week),
                getString(R.string.last_month),
                getString(R.string.custom_duration)
        };

        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, periodNames);
        periodAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(periodAdapter);
        initListeners();
    }

    private void initListeners() {

        // Spinners open only when the touch is released
        reportTypeSpinner.setClickable(false);
        // The listener returns true for every event, so the spinner's own touch handling never
        // runs. performClick on release is the only way it opens.
        reportTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    reportTypeSpinner.performClick();
                }
                return true;
            }
        });

        durationSpinner.setClickable(false);
        durationSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    durationSpinner.performClick();
                }
                return true;
            }
        });

        // The picker opens on today's date, not on the current fromDate. The chosen day keeps the
        // current time of day in the Calendar until setFromDate normalizes it.
        fromDateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new DatePickerDialog(ReportActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);
                            setFromDate(c.getTime());
                            // Position 3 has no case in the duration listener, so switching to it
                            // keeps the date just picked instead of overwriting it with a preset.
                            selectCustomDuration();
                        }
                    }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
                }

                return true;
            }
        });

        // Same flow as the from-date field, writing toDate instead.
        toDateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new DatePickerDialog(ReportActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);
                            setToDate(c.getTime());
                            selectCustomDuration();
                        }
                    }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
                }

                return true;
            }
        });

        // The report is only sent when every check in validateInput passes.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    sendReport();
                }
            }
        });

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Each preset ends now. Last week moves fromDate back 7 days with Calendar.add.
                // Last month steps back one month, which Calendar clamps to the last valid day, so
                // 31 March gives 28 or 29 February.
                Date now = new Date();
                switch (position) {
                    case 0:
                        setFromDate(now);
                        setToDate(now);
                        break;
                    case 1:
                        Calendar c = DateHelper.toCalendar(now);
                        c.add(Calendar.DATE, -7);
                        setFromDate(c.getTime());
                        setToDate(now);
                        break;
                    case 2:
                        c = DateHelper.toCalendar(now);
                        c.add(Calendar.MONTH, -1);
                        setFromDate(c.getTime());
                        setToDate(now);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Index 3 is the custom-duration entry in periodNames.
     */
    private void selectCustomDuration() {
        durationSpinner.setSelection(3);
    }

    private void sendReport() {
        // Progress starts before the call and is ended only in onDone.
        startDefaultProgress();

        // The report type is recovered from the selected spinner text.
        ClientDataManager.getInstance().sendReport(
                objData.ObjId,
                reportTypeFor(reportTypeSpinner.getSelectedItem().toString()),
                emailEdit.getText().toString(),
                fromDate,
                toDate,
                new ClientDataManager.ReportCallback() {
                    @Override
                    public void onReportSent() {
                        DialogHelper.showActionDialog(ReportActivity.this, R.string.report_was_sent, R.string.ok, null);
                    }

                    @Override
                    public void onDone() {
                        endDefaultProgress();

                    }

                    @Override
                    public void onError(int errorMsg, Exception exception) {
                        // errorMsg is a string resource id, shown as the dialog message.
                        DialogHelper.showActionDialog(ReportActivity.this, errorMsg, R.string.ok, null);
                    }
                }
        );
    }

    private boolean validateInput() {
        // Every check runs, so each bad field gets its error. focusView keeps the first failing
        // field in this order: from date, to date, range, email. Example: a future from date and
        // an empty email mark both fields and focus the from-date field.
        View focusView = null;
        boolean isOK = true;

        // A date later than the current moment is rejected, so neither end of the range may lie in
        // the future.
        if (fromDate.after(new Date())) {
            fromDateEdit.setError(getText(R.string.incorrect_date));
            focusView = fromDateEdit;
            isOK = false;
        }

        if (toDate.after(new Date())) {
            toDateEdit.setError(getText(R.string.incorrect_date));
            if(focusView == null) {
                focusView = toDateEdit;
            }
            isOK = false;
        }

        // A start later than the end is reported on the from-date field, replacing any future-date
        // message set there above.
        if (fromDate.after(toDate)) {
            fromDateEdit.setError(getText(R.string.incorrect_start_date));
            if(focusView == null) {
                focusView = fromDateEdit;
            }
            isOK = false;
        }

        // The empty case is checked first, so the validator only sees non-empty text.
        if (emailEdit.getText().toString().isEmpty() || !EmailValidator.isValidEmail(emailEdit.getText().toString())) {
            EditTextErrors.showError(this, emailEdit, R.string.incorrect_email);
            if(focusView == null) {
                focusView = emailEdit;
            }
            isOK = false;
        }

        // Focus moves only when a check failed.
        if (focusView != null) {
            focusView.requestFocus();
        }

        return isOK;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The object is looked up before the toolbar is set up, because its name is passed as
        // toolbar text.
        Bundle extras = getIntent().getExtras();
        objData = ClientDataManager.getInstance().getObj(extras.getInt("OBJ_ID_BUNDLE_KEY"));

        setContentView(R.layout.activity_report);

        setupToolbar(
                R.id.report_toolbar,
                objData.ObjName,
                getString(R.string.reports),
                R.drawable.ic_arrow_back_white_24dp,
                true,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The navigation icon calls ActivityHelper.moveToBack instead of
                        // finishing.
                        ActivityHelper.moveToBack(ReportActivity.this);
                    }
                });

        // initViews runs after setContentView, since it looks up the views of activity_report.
        initViews();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return progressLayout;
    }
}

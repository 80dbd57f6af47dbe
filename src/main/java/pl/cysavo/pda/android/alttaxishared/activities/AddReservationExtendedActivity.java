/*
 * Reservation form for choosing a base, an object, a start and stop date and time, and notes,
 * supplying the hooks of BaseReservationActivity. The four date and time EditTexts are the only
 * store of the chosen times. getStartDate and getEndDate parse them back, and the update methods
 * clamp through limitStartDate and limitEndDate before writing. The picker dialogs opened from
 * onClick keep the start no earlier than now and the stop no earlier than the start. onReadyToLoad
 * fetches area data and, when exactly one base comes back, selects it and locks the base field.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.alttaxishared.data.BaseDataList;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class AddReservationExtendedActivity extends BaseReservationActivity implements
        View.OnClickListener {
    private TextView userNameView;
    private EditText startDateEdit;
    private EditText startTimeEdit;
    private EditText stopDateEdit;
    private EditText stopTimeEdit;

    private EditText baseEdit;
    private EditText objEdit;

    private EditText notesEdit;

    /**
     * limited != date compares references, so the time field is rewritten too whenever
     * limitStartDate returns a different Date object. This keeps the date and time text consistent
     * after clamping.
     */
    private void updateStartDate(Date date) {
        Date limited = limitStartDate(date);
        startDateEdit.setText(DateUtils.formatWithLocalPattern(this, limited));
        if (limited != date) {
            updateStartTime(limited);
        }
    }

    /**
     * Writes only the time text and leaves the date field as it is.
     */
    private void updateStartTime(Date date) {
        Date limited = limitStartDate(date);
        startTimeEdit.setText(DateUtils.formatTimeLocal(this, limited));
    }

    /**
     * Mirrors updateStartDate for the stop fields, clamping through limitEndDate.
     */
    private void updateStopDate(Date date) {
        Date limited = limitEndDate(date);
        stopDateEdit.setText(DateUtils.formatWithLocalPattern(this, limited));
        if (limited != date) {
            updateStopTime(limited);
        }
    }

    private void updateStopTime(Date date) {
        Date limited = limitEndDate(date);
        stopTimeEdit.setText(DateUtils.formatTimeLocal(this, limited));
    }

    @Override
    protected void onLocationSelected(int resId, int viewId, String name) {
    }

    @Override
    protected void onStartDateChanged(Date date) {
        // Both fields are rewritten from the same date, so a reset start changes day and time
        // together.
        updateStartDate(date);
        updateStartTime(date);
    }

    @Override
    protected void onReservationReady(ReservationData reservation) {
        // This assumes validateInput already rejected a null selectedObj.
        reservation.ObjId = selectedObj.ObjId;
        // Notes are copied as typed, and an empty field gives an empty string.
        reservation.Notes = notesEdit.getText().toString();
    }

    @Override
    protected void onObjSelected(ClientObjDataExtended obj) {
        objEdit.setText(obj.getName());
    }

    @Override
    protected void onEndDateChanged(Date date) {
        updateStopDate(date);
        updateStopTime(date);
    }

    @Override
    protected void onBaseSelected(BaseData baseData) {
        // Changing the base clears the object field and selectedObj, so validateInput fails until
        // an object is picked again.
        baseEdit.setText(baseData.Name);
        objEdit.setText(null);
        selectedObj = null;
    }

    @Override
    protected void onReadyToLoad() {
        super.onReadyToLoad();

        userNameView.setText(AltTaxiApi.getUserData().Email);
        startDefaultProgress();
        AltTaxiApi.getAreaData(8, new BaseEngine.ResultCallback<BaseDataList>() {
            @Override
            public void onResult(BaseDataList result) {
                if (!isFinishing() && result != null) {
                    // With exactly one base it is selected and the field is locked. With zero or
                    // several, the user must pick one.
                    if (result.size() == 1) {
                        setSelectedBase(result.get(0));
                        baseEdit.setEnabled(false);
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(AddReservationExtendedActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                // Progress ends here and not in onResult or onError.
                endDefaultProgress();
            }
        });
    }

    @Override
    protected String getPaymentDescription() {
        // The payment description is the object field's visible text.
        return objEdit.getText().toString();
    }

    @Override
    protected void initViews() {
        userNameView = (TextView) findViewById(R.id.user_name);

        startDateEdit = (EditText) findViewById(R.id.start_date_edit_text);
        startDateEdit.setOnClickListener(this);
        startTimeEdit = (EditText) findViewById(R.id.start_time_edit_text);
        startTimeEdit.setOnClickListener(this);

        stopDateEdit = (EditText) findViewById(R.id.stop_date_edit_text);
        stopDateEdit.setOnClickListener(this);
        stopTimeEdit = (EditText) findViewById(R.id.stop_time_edit_text);
        stopTimeEdit.setOnClickListener(this);

        baseEdit = (EditText) findViewById(R.id.base_edit_text);
        baseEdit.setOnClickListener(this);
        objEdit = (EditText) findViewById(R.id.obj_edit_text);
        objEdit.setOnClickListener(this);

        notesEdit = (EditText) findViewById(R.id.notes_edit_text);

        // Prefills the four fields from the base class's formatted start and end, with the second
        // argument true for the date fields and false for the time fields.
        startDateEdit.setText(formatStartDate(false, true));
        startTimeEdit.setText(formatStartDate(false, false));
        stopDateEdit.setText(formatEndDate(false, true));
        stopTimeEdit.setText(formatEndDate(false, false));
    }

    @Override
    public void onClick(View v) {
        // The calendar is final so the picker listeners can adjust it. Each branch seeds a fresh
        // instance from the current field values.
        final Calendar calendar;
        if (v == startDateEdit) {
            calendar = Calendar.getInstance();
            calendar.setTime(getStartDate());

            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The comparison covers the kept hour and minute, so picking today with a time
                    // already past also resets. For example, at 14:00 picking yesterday gives
                    // today at 14:10.
                    if (calendar.getTime().getTime() < DateUtils.now().getTime()) {
                        onStartDateChanged(DateUtils.addMinutes(DateUtils.now(),
                                10));
                    } else {
                        // Only the date text changes here, and the time field keeps its text
                        // unless clamping altered the date.
                        updateStartDate(calendar.getTime());
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar
                    .DAY_OF_MONTH)).show();
        } else if (v == startTimeEdit) {
            calendar = Calendar.getInstance();
            calendar.setTime(getStartDate());

            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // A chosen time in the past resets the start to now plus ten minutes, the same
                    // as the date picker.
                    if (calendar.getTime().getTime() < DateUtils.now().getTime()) {
                        onStartDateChanged(DateUtils.addMinutes(DateUtils.now(),
                                10));
                    } else {
                        updateStartTime(calendar.getTime());
                    }
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                    .show();
        } else if (v == stopDateEdit) {
            calendar = Calendar.getInstance();
            // The stop pickers open at the later of start and end, so they never open on a moment
            // before the start.
            calendar.setTime(getStartDate().getTime() > getEndDate().getTime() ? getStartDate
                    () : getEndDate());
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // A stop before the start snaps to the start itself, which validateInput
                    // then rejects as not later.
                    if (calendar.getTime().getTime() < getStartDate().getTime()) {
                        onEndDateChanged(getStartDate());
                    } else {
                        updateStopDate(calendar.getTime());
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar
                    .DAY_OF_MONTH)).show();
        } else if (v == stopTimeEdit) {
            calendar = Calendar.getInstance();
            calendar.setTime(getStartDate().getTime() > getEndDate().getTime() ? getStartDate
                    () : getEndDate());
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // As with the stop date, a time before the start snaps the stop to the start,
                    // which validateInput then rejects.
                    if (calendar.getTime().getTime() < getStartDate().getTime()) {
                        onEndDateChanged(getStartDate());
                    } else {
                        updateStopTime(calendar.getTime());
                    }
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                    .show();
        } else if (v == objEdit) {
            // The reservability check uses the current range and the selected base's Id, or -1
            // when no base is selected.
            checkReservability(getStartDate(), getEndDate(), getSelectedBase() != null ?
                    getSelectedBase().Id : -1);
        } else if (v == baseEdit) {
            openLocationPicker(false);
        }
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return false;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    /**
     * The form inflated into the base screen's scroll view.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_reservation_extended;
    }

    /**
     * This validates the form. Every check runs, even after one fails, so all field errors appear
     * at once. Each field's TextInputLayout holds it in an inner frame, so it is the field's
     * grandparent.
     */
    @Override
    protected boolean validateInput() {
        boolean valid = true;
        if (selectedObj == null) {
            ((TextInputLayout) objEdit.getParent().getParent()).setError(getString(R
                    .string.obj_must_be_selected));
            valid = false;
        } else {
            ((TextInputLayout) objEdit.getParent().getParent()).setError(null);
        }
        if (startDateEdit.getText().length() == 0) {
            ((TextInputLayout) startDateEdit.getParent().getParent()).setError
                    (getString(R.string
                    .start_date_must_be_selected));
            valid = false;
        } else {
            ((TextInputLayout) startDateEdit.getParent().getParent()).setError(null);
        }
        // Equal times also fail, for example a start and stop both at 10:00. The error appears on
        // both stop fields.
        if (getEndDate().getTime() <= getStartDate().getTime()) {
            ((TextInputLayout) stopDateEdit.getParent().getParent()).setError(getString(R
                    .string.start_must_be_earlier_than_stop));
            ((TextInputLayout) stopTimeEdit.getParent().getParent()).setError(getString(R
                    .string.start_must_be_earlier_than_stop));
            valid = false;
        } else {
            ((TextInputLayout) stopDateEdit.getParent().getParent()).setError(null);
            ((TextInputLayout) stopTimeEdit.getParent().getParent()).setError(null);
        }
        return valid;
    }

    @Override
    protected Date getStartDate() {
        // Adds the time field's hour and minute to the parsed date, so "09:30" adds 9 hours and 30
        // minutes. An empty time field leaves the parsed date unchanged.
        Date date = DateUtils.parseLocalDate(this, startDateEdit.getText().toString());
        if (startTimeEdit.getText().length() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.parseLocalTime(this, startTimeEdit.getText().toString()));
            date = DateUtils.addHours(date, calendar.get(Calendar.HOUR_OF_DAY));
            date = DateUtils.addMinutes(date, calendar.get(Calendar.MINUTE));
        }
        return date;
    }

    @Override
    protected Date getEndDate() {
        // Builds the stop moment the same way from the stop date and time fields.
        Date date = DateUtils.parseLocalDate(this, stopDateEdit.getText().toString());
        if (stopTimeEdit.getText().length() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.parseLocalTime(this, stopTimeEdit.getText().toString()));
            date = DateUtils.addHours(date, calendar.get(Calendar.HOUR_OF_DAY));
            date = DateUtils.addMinutes(date, calendar.get(Calendar.MINUTE));
        }
        return date;
    }

    @Override
    protected String getStartLocationName() {
        // The start location name is the base field's text, which is empty until a base is chosen.
        return baseEdit.getText().toString();
    }

    @Override
    protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
        return null;
    }
}

/*
 * Drives a reservation form whose fields, dates and payment text come from abstract hooks that
 * subclasses implement, while this class owns the toolbar, the save button and the results of the
 * screens it launches. The start point comes from setSelectedBase or from the location picker
 * (request 103), and checkReservability then opens the vehicle list (102), offers suggested slots
 * or shows a toast. Saving validates the input and opens card payment (201), whose result builds
 * the reservation and sends it through AltTaxiApi.addReservation. The selected base, selected
 * vehicle, coordinates and location name are filled in by these results and read back when the
 * reservation is built.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AvailableSlotData;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.alttaxishared.data.ObjsReservabilityData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.fragments.SlotSelectionDialog;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.DateRange;

public abstract class BaseReservationActivity extends BaseClientListActivity implements View.OnClickListener, SlotSelectionDialog.SlotSelectionListener {
    private FloatingActionButton saveButton;

    private BaseData selectedBase;
    protected ClientObjDataExtended selectedObj;
    /**
     * Start coordinates as integers; the picker path stores microdegrees, while setSelectedBase
     * casts the base's Lat and Lon straight to int.
     */
    private int latitude;
    private int longitude;
    private String locationName;

    protected abstract void initViews();
    protected abstract int getLayoutResId();
    protected abstract void onLocationSelected(int latitude, int longitude, String locationName);
    protected abstract void onBaseSelected(BaseData base);
    protected abstract void onReservationReady(ReservationData reservation);
    protected abstract void onObjSelected(ClientObjDataExtended obj);
    protected abstract String getStartLocationName();
    protected abstract Date getStartDate();
    protected abstract Date getEndDate();
    protected abstract void onStartDateChanged(Date startDate);
    protected abstract void onEndDateChanged(Date endDate);
    protected abstract boolean validateInput();
    protected abstract String getPaymentDescription();

    /**
     * Clamps a candidate start so that the span to the current end stays within the user's
     * MaxReservationDuration. For example, with a limit of 120, an 18:00 end and a measured gap of
     * 240 minutes, the start becomes 16:00.
     */
    protected Date limitStartDate(final Date date) {
        return DateUtils.minutesBetweenExact(getEndDate(), date) > AltTaxiApi.getUserData().MaxReservationDuration ?
                DateUtils.addMinutes(getEndDate(), - AltTaxiApi.getUserData().MaxReservationDuration) : date;
    }

    /**
     * Mirror of limitStartDate: when the span from the current start exceeds the limit, the end is
     * moved to the start plus MaxReservationDuration minutes.
     */
    protected Date limitEndDate(final Date date) {
        return DateUtils.minutesBetweenExact(date, getStartDate()) > AltTaxiApi.getUserData().MaxReservationDuration ?
                DateUtils.addMinutes(getStartDate(), AltTaxiApi.getUserData().MaxReservationDuration) : date;
    }

    /**
     * Builds default start text from the date DateUtils.toMonday derives from tomorrow's start of
     * day. With day set it shows that midnight, otherwise the same date plus 8 hours. The date
     * flag picks the date pattern over the time-only format.
     */
    protected String formatStartDate(final boolean day, boolean date) {
        final Date startDate = DateUtils.toMonday(DateUtils.addDays(DateUtils.startOfToday(), 1));
        if (day) {
            return date ? DateUtils.formatWithLocalPattern(this, startDate) : DateUtils.formatTimeLocal(this, startDate);
        }

        return date ? DateUtils.formatWithLocalPattern(this, DateUtils.addHours(startDate, 8)) :
                DateUtils.formatTimeLocal(this, DateUtils.addHours(startDate, 8));
    }

    protected String formatEndDate(final boolean day, boolean date) {
        // A whole-day default ends one day after the shared base date, while the other default
        // ends at 16:00 on the same date as the 08:00 start.
        final Date endDate = DateUtils.addDays(DateUtils.toMonday(DateUtils.addDays(DateUtils.startOfToday(), 1)), day ? 1 : 0);
        if (day) {
            return date ? DateUtils.formatWithLocalPattern(this, endDate) : DateUtils.formatTimeLocal(this, endDate);
        }

        return date ? DateUtils.formatWithLocalPattern(this, DateUtils.addHours(endDate, 16)) :
                DateUtils.formatTimeLocal(this, DateUtils.addHours(endDate, 16));
    }

    /**
     * Asks the API whether vehicles can be reserved for the range and base, and branches on the
     * answer. It can open the vehicle list under request 102, show suggested slots, or tell the
     * user to change the time.
     */
    protected void checkReservability(final Date startDate, final Date stopDate, final int baseId) {
        AltTaxiApi.checkObjsReservability(
                new DateRange(startDate, stopDate),
                baseId,
                new ObjsReservabilityDataCallback(this, new BaseEngine.ValueCallback<ObjsReservabilityData>() {
                    @Override
                    public void onResult(final ObjsReservabilityData result) {
                        // The callback can arrive after the screen has started closing, so nothing
                        // is shown or started then.
                        if (isFinishing()) {
                            return;
                        }

                        if (result.AreReservableObjs) {
                            // -1 stands for no vehicle chosen yet; the list's pick comes back in
                            // onActivityResult under request code 102.
                            ObjListForReservationActivity.start(BaseReservationActivity.this,
                                    102,
                                    selectedObj != null ? selectedObj.ObjId : -1,
                                    startDate,
                                    stopDate,
                                    baseId);
                        } else if (result.SuggestedReservationSlots != null && result.SuggestedReservationSlots.size() > 0) {
                            final SlotSelectionDialog dialog = new SlotSelectionDialog();
                            dialog.setSlots(result.getAvailableSlots());
                            dialog.show(getFragmentManager(), "AvailableSlotDialogFragment");
                        } else {
                            Toast.makeText(BaseReservationActivity.this, AppResources.StringRes.no_vehicle_available_modify_time,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }));
    }

    @Override
    public void onSlotSelected(final AvailableSlotData slot) {
        onStartDateChanged(slot.StartTime);
        onEndDateChanged(slot.StopTime);

        ObjListForReservationActivity.start(this,
                102,
                selectedObj != null ? selectedObj.ObjId : -1,
                slot.StartTime,
                slot.StopTime,
                selectedBase != null ? selectedBase.Id : -1);
    }

    /**
     * The base must be non-null. Its name and coordinates replace the current start point before
     * the subclass is notified.
     */
    protected void setSelectedBase(BaseData base) {
        this.selectedBase = base;
        locationName = base.Name;
        latitude = (int) base.Lat;
        longitude = (int) base.Lon;
        onBaseSelected(this.selectedBase);
    }

    @Override
    protected final void initContent(Bundle savedInstanceState) {
        setContentView(AppResources.LayoutRes.activity_add_reservation_base);
        setupToolbar(AppResources.IdRes.toolbar, null, null, AppResources.DrawableRes.ic_arrow_back_white_24dp, false, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Menu item clicks are reported as handled and do nothing else.
                return true;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation cancels, so the caller receives RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        saveButton = (FloatingActionButton)findViewById(AppResources.IdRes.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Invalid input stops here, and no payment screen is opened.
                if (!validateInput()) {
                    return;
                }

                // The vehicle id is boxed, or null when no vehicle is chosen; the payment result
                // returns under request code 201.
                CreditCardActivity.start(BaseReservationActivity.this, 201,
                        getPaymentDescription(), false, selectedObj != null ? Integer.valueOf(selectedObj.getObjId()) : null);
            }
        });

        getLayoutInflater().inflate(getLayoutResId(), (ScrollView)findViewById(AppResources.IdRes.content_scroll_view));
        initViews();
    }

    @Override
    protected void onReadyToLoad() {

    }

    protected BaseData getSelectedBase() {
        return selectedBase;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(AppResources.IdRes.main_layout);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so data is never read from a cancelled screen.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 102) {
            final int selectedObjId = data.getIntExtra("PICKED_OBJ_ID_KEY", -1);
            // -1 is the default when the extra is absent, and the current vehicle is then kept.
            if (selectedObjId != -1) {
                selectedObj = ClientDataManager.getInstance().getObj(selectedObjId);
                onObjSelected(selectedObj);
            }
        } else if (requestCode == 103) {
            locationName = data.getStringExtra("LOCATION_NAME_RESULT_KEY");
            // coordinates are kept as integer microdegrees
            latitude = (int)(data.getDoubleExtra("LATITUDE_RESULT_KEY", 0) * 1E6);
            longitude = (int)(data.getDoubleExtra("LONGITUDE_RESULT_KEY", 0) * 1E6);
            final BaseData baseResult = (BaseData)data.getSerializableExtra("BASE_RESULT_KEY");
            // A plain location goes to onLocationSelected. A chosen base replaces selectedBase
            // instead, while the coordinates and name read above are still kept.
            if (baseResult == null) {
                onLocationSelected(latitude, longitude, locationName);
            } else {
                selectedBase = (BaseData)data.getSerializableExtra("BASE_RESULT_KEY");
                onBaseSelected(selectedBase);
            }
        } else if (requestCode == 201) {
            // Progress starts before the request; onDone ends it, whether the request succeeds or
            // fails.
            startDefaultProgress();
            final ReservationData reservation = buildReservation();
            // The payment id is attached after buildReservation; -1 if the extra is missing.
            reservation.PaymentId = data.getIntExtra("PAYMENT_ID_RESULT_KEY", -1);
            AltTaxiApi.addReservation(reservation, new BaseEngine.ResultCallback<Boolean>() {
                @Override
                public void onDone() {
                    endDefaultProgress();
                }

                @Override
                public void onError(final int errorCode) {
                    ErrorCodeHelper.showError(BaseReservationActivity.this, errorCode);
                }

                @Override
                public void onResult(final Boolean result) {
                    if (isFinishing()) {
                        return;
                    }

                    DialogHelper.showTitledActionDialog(BaseReservationActivity.this,
                            AppResources.StringRes.info,
                            AppResources.StringRes.reservation_added,
                            AppResources.StringRes.ok,
                            new DialogHelper.DialogCallback() {
                                @Override
                                public void onPositive() {
                                    // Confirming the success dialog hands RESULT_OK back to
                                    // whoever launched this screen and closes it.
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                @Override
                                public void onNegative() {
                                    // Dismissing negatively leaves the user on the form.
                                    return;
                                }
                            });
                }
            });
        } else if (requestCode == 106) {
            // The returned range supplies both new dates, which go through the subclass setters in
            // start-then-end order.
            final DateRange rangeResult = (DateRange) data.getSerializableExtra("SELECTED_START_STOP_RESULT_KEY");
            onStartDateChanged(rangeResult.StartTime);
            onEndDateChanged(rangeResult.StopTime);
        }
    }

    /**
     * Gathers the dates from the subclass, the base id (-1 when none) and the stored start point.
     * onReservationReady then lets the subclass add its own fields to the same object before it is
     * returned.
     */
    protected final ReservationData buildReservation() {
        final ReservationData data = new ReservationData();

        data.StartTime = getStartDate();
        data.StopTime = getEndDate();
        data.BaseId = selectedBase == null ? -1 : selectedBase.Id;
        data.StartLatitude = latitude;
        data.StartLongitude = longitude;
        data.StartLocation = getStartLocationName();

        onReservationReady(data);

        return data;
    }

    @Override
    public void onCheckAvailability() {
        ReservationAvailabilityActivity.start(
                this,
                getSelectedBase(),
                Integer.valueOf(selectedObj != null ? selectedObj.ObjId : -1),
                (int)((getEndDate().getTime() - getStartDate().getTime()) / 1000 / 60),
                true);
    }

    protected void openLocationPicker(boolean limitToExtended) {
        // The picker's answer comes back under request code 103.
        SelectLocationActivity.start(this, 103, limitToExtended);
    }

    /**
     * Opens the given subclass for a result, so the caller learns whether a reservation was added
     * or the screen was cancelled.
     */
    public static void launch(Activity from, Class<? extends BaseReservationActivity> clazz, int requestCode) {
        final Intent intent = new Intent(from, clazz);
        from.startActivityForResult(intent, requestCode);
    }
}

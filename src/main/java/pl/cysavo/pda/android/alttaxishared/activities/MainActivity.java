/*
 * MainActivity gathers four pieces of state: the current rent, the car's input state, the next
 * reservation and the picked car. Every change to them ends in updateRentViews, which chooses the
 * panels and button groups to show. Data comes from one-shot AltTaxiApi requests and from the
 * three loops bound between onResume and onPause, which report to the same onRent, onObjInputState
 * and onReservation methods. The car list comes from ClientDataManager in onReadyToLoad and from
 * onObjectsChanged, and both pass through showObjs. BaseRentActivity's rent callbacks only trigger
 * reloads. initContent must run before onReadyToLoad, because onReadyToLoad uses the fragments.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.fragments.ObjRecyclerFragment;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.alttaxishared.services.DataLoopConnection;
import pl.cysavo.pda.android.alttaxishared.services.NextReservationService;
import pl.cysavo.pda.android.alttaxishared.services.ObjInputStateDataService;
import pl.cysavo.pda.android.alttaxishared.services.RentDataService;
import pl.cysavo.pda.android.alttaxishared.views.CurrentReservationView;
import pl.cysavo.pda.android.alttaxishared.views.NextReservationView;
import pl.cysavo.pda.android.alttaxishared.views.RentedObjView;
import pl.cysavo.pda.android.alttaxishared.views.SelectedObjView;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.fragments.GoogleMapFragment;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine.ResultCallback;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

/**
 * Main screen: the cars on a map and in a list. A picked car can be reserved; the current
 * reservation can be cancelled or turned into a rent, and during a rent the car is opened, closed
 * and returned through BaseRentActivity. The next future reservation is shown at the top.
 */
public class MainActivity extends NavigationDrawerActivity implements RecyclerAdapter.ItemListener<ClientObjDataExtended>,
        RentDataService.RentDataListener, ObjInputStateDataService.ObjInputStateListener, NextReservationService.ReservationDataListener {
    /**
     * Differs from the inherited ADD_RESERVATION_REQUEST_CODE (104), so onActivityResult can tell
     * a reservation made on the card screen from one added through the drawer.
     */
    private static final int RESERVE_REQUEST_CODE = 105;

    // polling loops that keep the rent, the car's inputs and the next reservation fresh while shown
    private final DataLoopConnection rentLoop = new DataLoopConnection(RentDataService.class, this);
    private final DataLoopConnection inputStateLoop = new DataLoopConnection(ObjInputStateDataService.class, this);
    private final DataLoopConnection nextReservationLoop = new DataLoopConnection(NextReservationService.class, this);
    /**
     * Last input state received, from either a loop or a request. onRent reuses it to redraw, but
     * passes null when there is no rent.
     */
    private ObjInputStateData inputState;

    /**
     * Both fragments are created on the first start and found again in their containers after
     * recreation.
     */
    private GoogleMapFragment mapFragment;
    private ObjRecyclerFragment listFragment;
    /**
     * Links each map marker to its car so that a marker tap can select the car. It is rebuilt with
     * the map in showObjs, and cars without a valid position have no entry.
     */
    private final HashMap<Marker, ClientObjDataExtended> markers = new HashMap<>();
    private NextReservationView nextReservationView;
    private CurrentReservationView currentReservationView;
    private SelectedObjView selectedObjView;
    private RentedObjView rentedObjView;
    /**
     * Shown only while a reservation exists and its usage has not started.
     */
    private View reservationButtons;
    /**
     * Shown only while the rent's usage is active.
     */
    private View usageButtons;

    /**
     * Car picked from the map, the list or the next-reservation view. It is shown only while there
     * is no current rent, because getClientObjData then prefers the rented car.
     */
    private ClientObjDataExtended selectedObj;
    /** The reservation or rent in progress, null when there is none. */
    private RentData currentRent;
    /** State of the car as confirmed by the user, sent when the rent starts. */
    private ObjStateData rentState;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The parent's initContent sets this screen's layout, so every findViewById below depends
        // on this call coming first.
        super.initContent(savedInstanceState);
        nextReservationView = (NextReservationView) findViewById(R.id.main_next_reservation);
        currentReservationView = (CurrentReservationView) findViewById(R.id.main_current_reservation);
        selectedObjView = (SelectedObjView) findViewById(R.id.main_selected_obj);
        rentedObjView = (RentedObjView) findViewById(R.id.main_rented_obj);
        reservationButtons = findViewById(R.id.main_reservation_buttons);
        usageButtons = findViewById(R.id.main_usage_buttons);

        // the rent finish reads the car's input state over Bluetooth from this service
        if (BTCarControlService.getInstance() == null) {
            getApplicationContext().startService(new Intent(this, BTCarControlService.class));
        }

        // On recreation the fragment manager has already restored the fragments into their
        // containers. Adding them again would stack duplicates, so they are looked up instead.
        if (savedInstanceState == null) {
            mapFragment = new GoogleMapFragment();
            listFragment = new ObjRecyclerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_map_container, mapFragment)
                    .add(R.id.main_list_container, listFragment)
                    .commit();
            // attached now, so the list has its activity when onReadyToLoad gives it the cars
            getSupportFragmentManager().executePendingTransactions();
        } else {
            mapFragment = (GoogleMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map_container);
            listFragment = (ObjRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.main_list_container);
        }

        // the selected car's action reserves it
        selectedObjView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected panel is visible only when there is no rent and getClientObjData
                // returned selectedObj, so selectedObj is non-null here. The result comes back in
                // onActivityResult under RESERVE_REQUEST_CODE.
                CreditCardActivity.start(MainActivity.this, RESERVE_REQUEST_CODE, selectedObj.getName(), true, selectedObj.getObjId());
            }
        });
        nextReservationView.setOnShowReservationListener(new NextReservationView.ShowReservationListener() {
            @Override
            public void onShowReservation(ReservationData reservation) {
                selectObj(ClientDataManager.getInstance().getObj(reservation.ObjId));
            }
        });
        findViewById(R.id.main_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkCurrentRent runs only after the user answers yes. A no leaves rentState as
                // it was and does nothing more.
                confirmObjState(new Runnable() {
                    @Override
                    public void run() {
                        checkCurrentRent();
                    }
                });
            }
        });
        findViewById(R.id.main_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any confirmed state first, so getRentState returns null while refreshRent
                // runs.
                rentState = null;
                refreshRent(currentRent);
            }
        });
        findViewById(R.id.main_open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openObj(null);
            }
        });
        findViewById(R.id.main_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeObjAndFinish(null);
            }
        });
        findViewById(R.id.main_finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the user describes the car's state on the finish screen, which ends the rent
                ObjStateDescriptionActivity.start(MainActivity.this, FinishRentActivity.class, 3, currentRent.ObjId);
            }
        });
    }

    @Override
    protected void onReadyToLoad() {
        // The parent builds the toolbar and drawer from the user data. The list callback is set
        // before the items, and the cached cars are drawn before the rent and next reservation are
        // requested.
        super.onReadyToLoad();
        listFragment.setAdapterCallback(this);
        showObjs(ClientDataManager.getInstance().getObjs());
        loadRent();
        loadNextReservation();
    }

    /**
     * The user confirms that the car is clean and undamaged before the rent starts.
     */
    private void confirmObjState(final Runnable next) {
        DialogHelper.showYesNoDialog(this, getString(R.string.main_confirm_obj_state), new DialogHelper.DialogCallback() {
            @Override
            public void onPositive() {
                // The dialog offers only a full confirmation, so all three flags are set together.
                rentState = new ObjStateData();
                rentState.IsClean = true;
                rentState.IsUndamaged = true;
                rentState.AreAdditionalConditionsOk = true;
                next.run();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    private void showObjs(final ArrayList<ClientObjDataExtended> objs) {
        // A null list leaves the current list and markers unchanged.
        if (objs == null) {
            return;
        }
        listFragment.setItems(objs);
        // The markers are drawn when the map is ready, so a call made before then is deferred
        // rather than dropped.
        mapFragment.runWhenMapReady(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map and the markers map are cleared together so that no stale marker can
                // resolve to a car.
                googleMap.clear();
                markers.clear();
                for (ClientObjDataExtended obj : objs) {
                    if (obj.hasValidPosition()) {
                        markers.put(googleMap.addMarker(new MarkerOptions().position(obj.getPosition()).title(obj.getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(obj.getMapImage(MainActivity.this)))), obj);
                    }
                }
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        selectObj(markers.get(marker));
                        // Returning false keeps the map's default marker behaviour of centring on
                        // the marker and showing its title.
                        return false;
                    }
                });
            }
        });
    }

    private void selectObj(ClientObjDataExtended obj) {
        selectedObj = obj;
        // No input state is passed, so during a rent even the rented car's panel is redrawn
        // without it until the next input update.
        updateRentViews(null);
    }

    private void loadRent() {
        // The tagged progress stays shown until onDone, which runs after either the result or the
        // error.
        showProgress("CURRENT_RENT_ACTION");
        AltTaxiApi.getCurrentRent(new ResultCallback<RentData>() {
            @Override
            public void onResult(RentData rentData) {
                // A screen that is closing is not updated. The car's input state is requested only
                // when onRent kept an active rent.
                if (!isFinishing()) {
                    onRent(rentData);
                    if (currentRent != null) {
                        loadObjInputState();
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                // Unlike the other two loads, a failure here is shown to the user.
                ErrorCodeHelper.showError(MainActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                hideProgress("CURRENT_RENT_ACTION");
            }
        });
    }

    private void loadObjInputState() {
        // Failures are dropped without a message.
        AltTaxiApi.getMyObjInputState(new ResultCallback<ObjInputStateData>() {
            @Override
            public void onResult(ObjInputStateData inputState) {
                if (!isFinishing()) {
                    onObjInputState(inputState);
                }
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onDone() {
            }
        });
    }

    private void loadNextReservation() {
        // Failures are dropped without a message, and the shown reservation stays as it was.
        AltTaxiApi.getNextReservation(new ResultCallback<ReservationData>() {
            @Override
            public void onResult(ReservationData reservation) {
                if (!isFinishing()) {
                    onReservation(reservation);
                }
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onDone() {
            }
        });
    }

    @Override
    public void onRent(RentData rentData) {
        // A finished usage or a cancelled reservation counts as no rent. For example, when a rent
        // whose usage has finished arrives, currentRent becomes null, the reservation panel hides,
        // and the picked car is offered again.
        currentRent = rentData != null && !rentData.isFinishedUsage() && !rentData.isCancelledReservation() ? rentData : null;
        updateRentViews(currentRent != null ? inputState : null);
    }

    @Override
    public void onObjInputState(ObjInputStateData objInputState) {
        // Stored and drawn even without a rent; in that case it is bound to the selected car's
        // panel.
        inputState = objInputState;
        updateRentViews(inputState);
    }

    @Override
    public void onReservation(ReservationData reservation) {
        nextReservationView.setReservation(reservation);
        // A null reservation hides the banner.
        nextReservationView.setVisibility(reservation != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loops poll only while the screen is in the foreground.
        rentLoop.bind(this);
        inputStateLoop.bind(this);
        nextReservationLoop.bind(this);
    }

    @Override
    protected void onPause() {
        // Unbound before the parent's onPause, the reverse of the order in onResume.
        rentLoop.unbind(this);
        inputStateLoop.unbind(this);
        nextReservationLoop.unbind(this);
        super.onPause();
    }

    /**
     * Without a rent the picked car is offered for reservation; with one its car, times and the
     * buttons for its stage (reserved or in use) are shown.
     */
    private void updateRentViews(ObjInputStateData inputState) {
        final ClientObjDataExtended obj = getClientObjData();
        // For example, a reservation not yet started gives rented true and inUse false, which
        // shows the reservation panel and its buttons. Once usage starts, the usage buttons
        // replace them. With no rent and a picked car, only the car panel with the reserve label
        // is shown.
        final boolean rented = currentRent != null;
        final boolean inUse = rented && currentRent.isActiveUsage();
        final int color = ResourceCache.getColor(this, R.color.colorPrimary);

        currentReservationView.setVisibility(rented ? View.VISIBLE : View.GONE);
        currentReservationView.setRentData(currentRent, inUse);
        rentedObjView.setVisibility(rented && obj != null ? View.VISIBLE : View.GONE);
        selectedObjView.setVisibility(!rented && obj != null ? View.VISIBLE : View.GONE);
        // With no car known, neither car panel is bound; both stay hidden by the lines above.
        if (obj != null) {
            if (rented) {
                rentedObjView.bind(obj, inputState, color);
            } else {
                selectedObjView.bind(obj, inputState, getString(R.string.main_reserve), color);
            }
        }
        reservationButtons.setVisibility(rented && !inUse ? View.VISIBLE : View.GONE);
        usageButtons.setVisibility(inUse ? View.VISIBLE : View.GONE);
    }

    @Override
    protected ClientObjDataExtended getClientObjData() {
        // During a rent the rented car, looked up by its ObjId, takes priority over whatever the
        // user picked.
        return currentRent != null ? ClientDataManager.getInstance().getObj(currentRent.ObjId) : selectedObj;
    }

    @Override
    protected ObjStateData getRentState() {
        // Null until the user confirms the car's state, and again after cancel.
        return rentState;
    }

    @Override
    protected void onUsageStarted() {
        // A started usage changes the rent's stage, so the rent is fetched again to switch the
        // buttons.
        loadRent();
    }

    @Override
    protected void onRentStarted(ClientObjDataExtended clientObjData) {
        // The car's inputs are fetched again after the rent starts and while it is finishing.
        loadObjInputState();
    }

    @Override
    protected void onRentFinishing(ClientObjDataExtended clientObjData) {
        loadObjInputState();
    }

    @Override
    protected void onRentCleared() {
        // Cleared at once, so getClientObjData falls back to the picked car before the reload
        // answers. The next reservation is also refreshed, which onRentFinished does not do.
        currentRent = null;
        loadRent();
        loadNextReservation();
    }

    @Override
    protected void onRentFinished(RentData rentData) {
        currentRent = null;
        // the finish screen has shown the summary
        loadRent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results count. A reservation made through the card screen reloads the
        // rent, and one added from the drawer reloads the next reservation.
        if (resultCode == RESULT_OK && requestCode == RESERVE_REQUEST_CODE) {
            loadRent();
        } else if (resultCode == RESULT_OK && requestCode == ADD_RESERVATION_REQUEST_CODE) {
            loadNextReservation();
        }
    }

    @Override
    public void onObjectsChanged(ArrayList<ClientObjDataExtended> allObjects, ArrayList<ClientObjDataExtended> changedObjects) {
        super.onObjectsChanged(allObjects, changedObjects);
        // The whole list and all markers are redrawn from allObjects, not only the changed cars.
        showObjs(allObjects);
    }

    @Override
    public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> holder, ClientObjDataExtended item) {
        selectObj(item);
    }

    @Override
    public void onItemBound(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> view, ClientObjDataExtended item, int position) {
    }

    @Override
    public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> view, ClientObjDataExtended item, int position) {
    }

    @Override
    public boolean isItemClickable() {
        return false;
    }

    @Override
    public void onItemChanged(ClientObjDataExtended oldItem, ClientObjDataExtended newItem) {
    }

    @Override
    protected boolean isObservingEnabled() {
        return true;
    }

    @Override
    protected boolean requiresLocation() {
        // Overrides the base default of false with the application setting.
        return AltTaxiApplication.getInstance().isLocationRequired();
    }

    @Override
    protected boolean isTrackingEnabled() {
        return AltTaxiApplication.getInstance().isTrackingEnabled();
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return getProgressLayout();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        // Looked up on each call, so the layout must have a ProgressLayout with the id
        // main_layout; the overlay uses the same view.
        return (ProgressLayout) findViewById(R.id.main_layout);
    }
}

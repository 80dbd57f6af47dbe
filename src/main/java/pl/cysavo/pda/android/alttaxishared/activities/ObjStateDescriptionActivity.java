/*
 * Hosts an ObjStateView form for one object, gathers camera photos into its ObjStateData, and
 * passes that state to the subclass's cancelRent when the action button is pressed and the state
 * is valid. initContent wires the form, lets the subclass configure it, restores any saved state
 * and then sets the button's look. onReadyToLoad later looks up the object in ClientDataManager
 * and, when hasRentParking is true, loads the current parking before filling the form. While the
 * camera runs, the photo file path waits in pendingPhotoPath, which is also saved across
 * recreation, until onActivityResult attaches it.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ObjStateData;
import pl.cysavo.pda.android.alttaxishared.data.RentParkingData;
import pl.cysavo.pda.android.alttaxishared.views.ObjStateView;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.helpers.PhotoHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.DeletableImageView;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;

/**
 * Screen where the driver describes the car's condition (clean / undamaged, comments, photos)
 * through ObjStateView before an action on the rent. Subclasses give the texts and the action
 * (cancelRent with the described state); the state is what getRentState returns to the rent flow.
 * The object comes from the "OBJ_ID_KEY" extra.
 */
public abstract class ObjStateDescriptionActivity extends BaseRentActivity
        implements ObjStateView.ObjStateListener, NetworkMonitor.ConnectivityListener {

    public static final String OBJ_ID_KEY = "OBJ_ID_KEY";
    /**
     * The two request codes tell onActivityResult which list the new photo belongs to: damage or
     * cleanliness.
     */
    private static final int DAMAGE_PHOTO_REQUEST = 601;
    private static final int CLEAN_PHOTO_REQUEST = 602;
    private static final String OBJ_STATE_KEY = "OBJ_STATE_KEY";
    private static final String PENDING_PHOTO_KEY = "PENDING_PHOTO_KEY";

    /**
     * Null until onReadyToLoad; an unknown id ends the screen there.
     */
    protected ClientObjDataExtended clientObjData;
    protected DeletableImageView expandedImage;
    private ObjStateView objStateView;
    private Button actionButton;
    /**
     * File path of the photo being taken; null when none is pending, and cleared after every
     * camera result.
     */
    private String pendingPhotoPath;

    public static void start(Activity activity, Class<? extends ObjStateDescriptionActivity> activityClass, int requestCode, int objId) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(OBJ_ID_KEY, objId);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Toolbar title. */
    protected abstract String getUserData();

    /** Label of the action button. */
    protected abstract String getPayments();

    /** Hint shown above the form. */
    protected abstract String getTooltipText();

    /** Whether the parking area of the current location (and its cost) is shown. */
    protected abstract boolean hasRentParking();

    /** Colour of the object image in the form. */
    protected abstract int getViewMode();

    /** The action, run with a valid described state. */
    protected abstract void cancelRent(ObjStateData objStateData);

    /**
     * Called after the view and button are wired but before saved state is restored, so the
     * subclass sets the form up first.
     */
    protected abstract void onObjStateViewReady(ObjStateView objStateView);

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.activity_obj_state_description);
        setupToolbar(R.id.obj_state_toolbar, getUserData(), null, R.drawable.ic_arrow_back_white_24dp, false, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toolbar back ends the screen with RESULT_CANCELED and no data.
                        finishWithResult(RESULT_CANCELED);
                    }
                });
        ((TextView) findViewById(R.id.obj_state_tooltip)).setText(getTooltipText());
        expandedImage = (DeletableImageView) findViewById(R.id.obj_state_expanded_image);
        objStateView = (ObjStateView) findViewById(R.id.obj_state_view);
        objStateView.setObjStateViewListener(this);
        actionButton = (Button) findViewById(R.id.obj_state_action_button);
        actionButton.setText(getPayments());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays clickable while invalid; validity is checked again on click and
                // a toast is shown instead of running the action.
                if (getRentState().isValid()) {
                    cancelRent(getRentState());
                } else {
                    Toast.makeText(ObjStateDescriptionActivity.this, R.string.rent_obj_state_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        });
        onObjStateViewReady(objStateView);
        tryAutoLogin(savedInstanceState);
        // Sets the button's alpha from the state as it is now, whether restored or empty, because
        // no validity event has fired yet.
        onValidityChanged(getRentState().isValid());
    }

    /**
     * Restores the described state. Photo payloads are not kept in the bundle, so the photos are
     * read again from their files.
     */
    protected void tryAutoLogin(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        pendingPhotoPath = savedInstanceState.getString(PENDING_PHOTO_KEY);
        ObjStateData state = (ObjStateData) savedInstanceState.getSerializable(OBJ_STATE_KEY);
        if (state != null) {
            ArrayList<String> damagePaths = state.DamagePhotoPaths;
            ArrayList<String> cleanPaths = state.CleanlinessPhotoPaths;
            // The paths are cut out before the state is set, then each file goes through
            // attachPhoto, which appends its path and payload again. For example, two saved damage
            // paths come back as two damage entries, and a file that can no longer be read is left
            // out.
            state.DamagePhotoPaths = null;
            state.CleanlinessPhotoPaths = null;
            objStateView.setObjStateData(state);
            if (damagePaths != null) for (String path : damagePaths) attachPhoto(path, true);
            if (cleanPaths != null) for (String path : cleanPaths) attachPhoto(path, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending path is saved too, since the activity can be recreated while the camera app
        // is open; onActivityResult then still knows which file to attach.
        outState.putSerializable(OBJ_STATE_KEY, ObjStateData.getCopyWithoutPhotoData(getRentState()));
        outState.putString(PENDING_PHOTO_KEY, pendingPhotoPath);
    }

    @Override
    protected void onReadyToLoad() {
        // A missing extra gives -1; if no object is found, the screen finishes with
        // RESULT_CANCELED before any form data is set.
        clientObjData = ClientDataManager.getInstance().getObj(getIntent().getIntExtra(OBJ_ID_KEY, -1));
        if (clientObjData == null) {
            finishWithResult(RESULT_CANCELED);
            return;
        }
        // Without parking, the form is filled at once with false and no parking data, and no
        // request or progress is shown.
        if (!hasRentParking()) {
            objStateView.setRentData(clientObjData, ClientDataManager.getInstance().getUser(), false, null, getViewMode());
            return;
        }
        // The same key is passed to hideProgress in onDone, which runs after either outcome.
        showProgress("PARKING_ACTION");
        AltTaxiApi.getCurrentParking(new BaseEngine.ResultCallback<RentParkingData>() {
            @Override
            public void onResult(RentParkingData parkingData) {
                showRentData(parkingData);
            }

            @Override
            public void onError(int errorCode) {
                // A null parking shows "cost loading failed" in the form.
                showRentData(null);
            }

            @Override
            public void onDone() {
                hideProgress("PARKING_ACTION");
            }
        });
    }

    private void showRentData(RentParkingData parkingData) {
        // Skips updating the form if the screen closed while the parking request ran.
        if (!isFinishing()) {
            objStateView.setRentData(clientObjData, ClientDataManager.getInstance().getUser(), true, parkingData, getViewMode());
        }
    }

    @Override
    protected ObjStateData getRentState() {
        return objStateView.getObjStateData();
    }

    @Override
    protected ClientObjDataExtended getClientObjData() {
        return clientObjData;
    }

    protected void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }

    @Override
    public void onValidityChanged(boolean isValid) {
        // Only the look changes: full opacity when valid, half when not.
        actionButton.setAlpha(isValid ? 1f : 0.5f);
    }

    @Override
    public void askConfirmation(int confirmationMessageRes, final BaseEngine.ValueCallback<Boolean> callback) {
        DialogHelper.showYesNoDialog(this, getString(confirmationMessageRes), new DialogHelper.DialogCallback() {
            @Override
            public void onPositive() {
                callback.onResult(true);
            }

            @Override
            public void onNegative() {
                callback.onResult(false);
            }
        });
    }

    @Override
    public void onDamagePhotoRequested(ObjStateView objStateView) {
        takePhoto(DAMAGE_PHOTO_REQUEST);
    }

    @Override
    public void onCleanPhotoRequested(ObjStateView objStateView) {
        takePhoto(CLEAN_PHOTO_REQUEST);
    }

    /**
     * Remembers the file the camera will write, so onActivityResult can read it.
     */
    private void takePhoto(int requestCode) {
        // The FileProvider "<package>.fileprovider" must be declared in the manifest.
        pendingPhotoPath = PhotoHelper.startCameraIntent(this, requestCode, getPackageName() + ".fileprovider", false, null);
    }

    /**
     * Adds the photo file to the state (path plus Base64 JPEG payload) and as a thumbnail to the
     * form; an unreadable file is skipped.
     */
    private void attachPhoto(String path, boolean isDamage) {
        String payload = PhotoHelper.loadScaledJpegBase64(path);
        Bitmap bitmap = PhotoHelper.decodeFile(path);
        // Both the Base64 payload and the decoded bitmap are needed; if either is null, nothing is
        // added and validity stays as it was.
        if (payload == null || bitmap == null) return;
        // Lists are created lazily, and payload and path are appended together, so index i of a
        // photo list matches index i of its path list.
        ObjStateData state = getRentState();
        if (isDamage) {
            if (state.DamagePhotos == null) state.DamagePhotos = new ArrayList<>();
            if (state.DamagePhotoPaths == null) state.DamagePhotoPaths = new ArrayList<>();
            state.DamagePhotos.add(payload);
            state.DamagePhotoPaths.add(path);
        } else {
            if (state.CleanlinessPhotos == null) state.CleanlinessPhotos = new ArrayList<>();
            if (state.CleanlinessPhotoPaths == null) state.CleanlinessPhotoPaths = new ArrayList<>();
            state.CleanlinessPhotos.add(payload);
            state.CleanlinessPhotoPaths.add(path);
        }
        // The thumbnail is scaled to height 200 before it goes into the form.
        objStateView.addPhoto(path, payload, PhotoHelper.scaleToHeight(bitmap, 200), isDamage);
        // Adding a photo can change isValid, so the button's look is refreshed here.
        onValidityChanged(state.isValid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DAMAGE_PHOTO_REQUEST || requestCode == CLEAN_PHOTO_REQUEST) {
            // A cancelled camera, or no remembered path, adds nothing.
            if (resultCode == RESULT_OK && pendingPhotoPath != null) {
                attachPhoto(pendingPhotoPath, requestCode == DAMAGE_PHOTO_REQUEST);
            }
            // Cleared in every case, so a later result can't attach a stale file.
            pendingPhotoPath = null;
        } else {
            // Other request codes go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkMonitor.registerListener(this, this);
    }

    @Override
    protected void onPause() {
        NetworkMonitor.unregisterListener(this, this);
        super.onPause();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.obj_state_frame_layout);
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        // Overlays use the same frame as the progress layout.
        return getProgressLayout();
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected boolean requiresLocation() {
        return false;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return true;
    }
}

/*
 * Base screen that lists vehicle conditions still to be corrected, taken from an ObjInputStateData
 * snapshot, and lets the user confirm or cancel. start launches a subclass with the object id and
 * that snapshot; initContent builds the toolbar, message and buttons from subclass texts, then
 * adds one row per unmet condition. The object name is filled in later, in onReadyAfterLogin. OK
 * returns RESULT_OK and back or cancel return RESULT_CANCELED, each with an empty intent, and the
 * Bluetooth car-control service is paused while the screen is paused.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.views.ErrorItemView;
import pl.cysavo.pda.android.shared.activities.StartupActivity;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;
import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.services.BTCarControlService;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public abstract class FinishErrorActivity2 extends StartupActivity implements View.OnClickListener {

    private TextView objNameTextView = null;
    private LinearLayout itemsListLayout = null;
    private TextView errorTextView = null;
    private Button okButton;
    private Button cancelButton;


    /**
     * Margins are set after addView because the view has no layout params until it is added; 4 dp
     * above and below puts rows 8 dp apart.
     */
    private void addItemRow(int imageId, int textId) {
        ErrorItemView errorItemView = new ErrorItemView(this);
        itemsListLayout.addView(errorItemView);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)errorItemView.getLayoutParams();
        layoutParams.topMargin = (int) DisplayUtils.dpToPx(4.0f, this);
        layoutParams.bottomMargin = (int) DisplayUtils.dpToPx(4.0f, this);
        errorItemView.setLayoutParams(layoutParams);

        errorItemView.setError(imageId, textId);
    }

    /**
     * resultCode is passed as the request code of startActivityForResult, so the caller gets it
     * back in onActivityResult; the bundle adds no options.
     */
    public static void start(Class<? extends FinishErrorActivity2> activityClass, Activity activity, int resultCode, int objId, ObjInputStateData inputStateData) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("OBJ_ID_KEY", objId);
        intent.putExtra("OBJ_INPUT_STATE_DATA_KEY", inputStateData);
        activity.startActivityForResult(intent, resultCode, bundle);
    }

    /**
     * Rows follow a fixed order, e.g. open windows and ignition on give two rows with windows
     * first; only the windows row has its own icon, the rest share the close icon.
     */
    private void addWarnings(ObjInputStateData inputStateData) {


        if(!inputStateData.WindowsClosed)
        {
            addItemRow(R.drawable.windows, R.string.close_windows);
        }

        if(!inputStateData.DoorsClosed)
        {
            addItemRow(R.drawable.ic_close_black_24dp, R.string.close_door);
        }

        // These three flags warn when true, while windows, doors, gearbox and ignition warn when
        // false.
        if(inputStateData.HazardLights)
        {
            addItemRow(R.drawable.ic_close_black_24dp, R.string.turn_off_hazard_lights);
        }

        if(inputStateData.DippedBeam)
        {
            addItemRow(R.drawable.ic_close_black_24dp, R.string.turn_off_dipped_beam);
        }

        if(inputStateData.EngineHoodOpen)
        {
            addItemRow(R.drawable.ic_close_black_24dp, R.string.close_engine_hood);
        }

        if(!inputStateData.AutoGearboxStateP)
        {
            addItemRow(R.drawable.ic_close_black_24dp, R.string.set_gearbox_p);
        }

        if(!inputStateData.IgnitionOff)
        {
            addItemRow(R.drawable.ic_close_black_24dp, R.string.turn_off_ignition);
        }
    }

    @Override
    protected void onReadyAfterLogin() {
        // Uses -1 when the extra is missing; the name is read here, after login, rather than in
        // initContent.
        int objId = getIntent().getIntExtra("OBJ_ID_KEY", -1);
        objNameTextView.setText(ClientDataManager.getInstance().getObj(objId).ObjName);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_finish_error);

        setupToolbar(R.id.toolbar, onListCollapsed(), null,
                R.drawable.ic_arrow_back_white_24dp, true, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Back reports a cancel, the same as the cancel button.
                        setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                });

        objNameTextView = (TextView) findViewById(R.id.obj_name_text_view);
        itemsListLayout = (LinearLayout) findViewById(R.id.items_list_layout);
        errorTextView = (TextView) findViewById(R.id.error_text_view);
        // The subclass text from onListExpanded becomes the message, while onListCollapsed gave
        // the toolbar title.
        errorTextView.setText(onListExpanded());

        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setText(getOkText());
        // A null text from the subclass hides the button, so a screen can offer a single choice.
        okButton.setVisibility(getOkText() != null ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setText(getCancelText());
        cancelButton.setVisibility(getCancelText() == null ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(this);


        // The snapshot passed to start decides which rows appear.
        ObjInputStateData inputStateData = (ObjInputStateData) getIntent().getSerializableExtra("OBJ_INPUT_STATE_DATA_KEY");
        addWarnings(inputStateData);
    }

    protected abstract String onListCollapsed();

    protected abstract String getOkText();

    protected abstract String getCancelText();

    protected abstract String onListExpanded();

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.main_frame_layout);
    }

    @Override
    public void onClick(View v)
    {
        // Buttons are told apart by id; clicks from any other view are ignored.
        if (v.getId() == R.id.cancel_button)
        {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
        else if (v.getId() == R.id.ok_button)
        {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected void onPause()
    {

        // The service is paused before super.onPause and resumed after super.onResume, in each
        // case only when an instance exists.
        if (BTCarControlService.getInstance() != null)
        {
            BTCarControlService.getInstance().pauseService(false);
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();


        if (BTCarControlService.getInstance() != null)
        {
            BTCarControlService.getInstance().resumeService();
        }
    }

}

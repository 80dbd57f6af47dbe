package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.views.RentParamsView;
import pl.cysavo.pda.android.shared.activities.ProgressActivity;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

/**
 * Shows a finished rent: object name, usage time, distance and cost (through RentParamsView).
 * OK closes the screen with RESULT_OK.
 */
public class RentSummaryActivity extends ProgressActivity implements View.OnClickListener {

    /**
     * The same keys are written in start and read in initContent; a key renamed on only one side
     * silently falls back to the read defaults.
     */
    private static final String RENT_DATA_KEY = "RENT_DATA_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String INFO_KEY = "INFO_KEY";
    private static final String SHOW_NOT_DISCOUNTED_COST_KEY = "SHOW_NOT_DISCOUNTED_COST_KEY";
    private static final String SHOW_DISCOUNTED_COST_KEY = "SHOW_DISCOUNTED_COST_KEY";
    private static final String PAYMENT_COLORED_KEY = "PAYMENT_COLORED_KEY";

    /**
     * A null title shows the default "Rent summary"; a null info line is hidden. The three flags go
     * to RentParamsView: cost before discount, cost after discount, colouring by payment status.
     */
    public static void start(Activity activity, int requestCode, RentData rentData, String title, String info,
                             boolean showNotDiscountedCost, boolean showDiscountedCost, boolean paymentColored) {
        Intent intent = new Intent(activity, RentSummaryActivity.class);
        intent.putExtra(RENT_DATA_KEY, rentData);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(INFO_KEY, info);
        intent.putExtra(SHOW_NOT_DISCOUNTED_COST_KEY, showNotDiscountedCost);
        intent.putExtra(SHOW_DISCOUNTED_COST_KEY, showDiscountedCost);
        intent.putExtra(PAYMENT_COLORED_KEY, paymentColored);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rent_summary);

        Intent intent = getIntent();
        String title = intent.getStringExtra(TITLE_KEY);
        String info = intent.getStringExtra(INFO_KEY);
        // Passing this as the toolbar listener is what routes the back arrow into onClick.
        setupToolbar(R.id.rent_summary_toolbar, title != null ? title : getString(R.string.rent_summary), info,
                R.drawable.ic_arrow_back_white_24dp, false, null, this);

        // Null when the extra is missing; the name line is then blank and RentParamsView gets
        // null.
        RentData rentData = (RentData) intent.getSerializableExtra(RENT_DATA_KEY);
        ((TextView) findViewById(R.id.rent_summary_obj_name)).setText(rentData != null ? rentData.ObjName : null);

        RentParamsView paramsView = (RentParamsView) findViewById(R.id.rent_summary_params_view);
        // bindData reads isPaid() when colouring, so colouring is only enabled with data present.
        paramsView.setPaymentColored(rentData != null && intent.getBooleanExtra(PAYMENT_COLORED_KEY, false));
        // Without the extras, the cost before discount is hidden and the cost after discount is
        // shown. start always sets both, so these defaults only matter for intents built
        // elsewhere.
        paramsView.bindData(rentData, intent.getBooleanExtra(SHOW_NOT_DISCOUNTED_COST_KEY, false),
                intent.getBooleanExtra(SHOW_DISCOUNTED_COST_KEY, true));

        findViewById(R.id.rent_summary_ok_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both the OK button and the toolbar arrow confirm the summary.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.rent_summary_frame_layout);
    }
}

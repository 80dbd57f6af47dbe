/*
 * Shows the bases returned by getAreaData in a BaseRecyclerFragment and hands the tapped one back
 * to the calling activity. initContent sets up the toolbar and makes this activity the fragment's
 * item listener. onReadyToLoad then fetches the bases and fills the list. onItemClicked packs the
 * chosen base into the result and closes the screen, while the toolbar arrow closes it with
 * RESULT_CANCELED.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.alttaxishared.data.BaseDataList;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.fragments.BaseRecyclerFragment;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

/**
 * Picks the start location of a reservation from the bases (area type 8, as in
 * AddReservationExtendedActivity). The pick is returned as LOCATION_NAME_RESULT_KEY, the
 * coordinates in degrees as LATITUDE_RESULT_KEY / LONGITUDE_RESULT_KEY and the base itself as
 * BASE_RESULT_KEY.
 */
public class SelectLocationActivity extends BaseClientListActivity implements RecyclerAdapter.ItemListener<BaseData> {

    /**
     * Comes from the layout in initContent and receives its items in onReadyToLoad, so initContent
     * has to run first.
     */
    private BaseRecyclerFragment baseFragment;

    /**
     * limitToExtended is kept in the intent (LIMIT_TO_EXTENDED_KEY); both callers pass false and
     * the base list is the same either way.
     */
    public static void start(Activity activity, int requestCode, boolean limitToExtended) {
        Intent intent = new Intent(activity, SelectLocationActivity.class);
        intent.putExtra("LIMIT_TO_EXTENDED_KEY", limitToExtended);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reserve_select_location);
        setupToolbar(R.id.reserve_select_location_toolbar, getString(R.string.reserve_select_location), null,
                R.drawable.ic_arrow_back_white_24dp, false, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The caller's onActivityResult gets RESULT_CANCELED with no data, so it
                        // can tell that no location was picked.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        baseFragment = (BaseRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.reserve_select_location_fragment);
        // Without this callback, taps on a base would never reach onItemClicked and nothing could
        // be returned.
        baseFragment.setAdapterCallback(this);
    }

    @Override
    protected void onReadyToLoad() {
        startDefaultProgress();
        // The progress indicator started above is ended in onDone after either outcome; a reply
        // that arrives while finishing changes no views.
        AltTaxiApi.getAreaData(8, new BaseEngine.ResultCallback<BaseDataList>() {
            @Override
            public void onResult(BaseDataList result) {
                if (isFinishing()) {
                    return;
                }
                // A null reply and an empty list are handled alike: the empty text shows and the
                // fragment gets an empty list, never null.
                boolean empty = result == null || result.isEmpty();
                findViewById(R.id.reserve_select_location_empty_text).setVisibility(empty ? View.VISIBLE : View.GONE);
                baseFragment.setItems(empty ? new ArrayList<BaseData>() : result);
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(SelectLocationActivity.this, errorCode);
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    @Override
    public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<BaseData> holder, BaseData item) {
        Intent intent = new Intent();
        intent.putExtra("LOCATION_NAME_RESULT_KEY", item.Name);
        // Lat and Lon are divided by one million to give degrees as doubles; for example, 52229676
        // becomes 52.229676.
        intent.putExtra("LATITUDE_RESULT_KEY", item.Lat / 1E6);
        intent.putExtra("LONGITUDE_RESULT_KEY", item.Lon / 1E6);
        // The whole BaseData goes into the result as well, so the caller can keep using fields
        // such as its Id without looking the base up again.
        intent.putExtra("BASE_RESULT_KEY", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean isItemClickable() {
        // false keeps swipe-to-delete off; row clicks are still reported.
        return false;
    }

    @Override
    public void onItemBound(RecyclerAdapter.UpdatableViewHolder<BaseData> view, BaseData item, int position) {
    }

    @Override
    public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<BaseData> view, BaseData item, int position) {
    }

    @Override
    public void onItemChanged(BaseData oldItem, BaseData newItem) {
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.reserve_select_location_layout);
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    @Override
    protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
        return null;
    }
}

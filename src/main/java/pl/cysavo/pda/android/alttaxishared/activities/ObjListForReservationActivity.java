/*
 * Fetches the objects that can be reserved in a date range and base, shows them in a
 * ReservableObjRecyclerFragment, and returns the id of the tapped row. The range, base and current
 * pick travel as intent extras from start and are read again when loading; the toolbar subtitle
 * shows the formatted range. Each loaded entry is replaced by ClientDataManager's object with the
 * same id where one exists, and otherwise wrapped in a new ClientObjDataExtended. Default progress
 * runs from the request until onDone, and errors go to ErrorCodeHelper.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ClientObjList;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.fragments.ReservableObjRecyclerFragment;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.DateRange;

/**
 * Lists the objects that can be reserved for the given period and base (getReservableObjs) and
 * returns the picked one as PICKED_OBJ_ID_KEY, like the shared ObjListActivity.
 */
public class ObjListForReservationActivity extends BaseClientListActivity implements RecyclerAdapter.ItemListener<ClientObjDataExtended> {

    /**
     * Found in initContent, where this activity becomes its adapter callback; the load callback
     * fills it and scrolls it.
     */
    private ReservableObjRecyclerFragment objFragment;

    /**
     * objId is the current pick (-1 for none), scrolled to once the list is loaded; a baseId of
     * zero or less lists objects of all bases.
     */
    public static void start(Activity activity, int requestCode, int objId, Date startDate, Date stopDate, int baseId) {
        Intent intent = new Intent(activity, ObjListForReservationActivity.class);
        intent.putExtra("START_OBJ_ID_KEY", objId);
        // The two dates travel as one serializable DateRange, read back as StartTime and StopTime.
        intent.putExtra("DATE_RANGE_KEY", new DateRange(startDate, stopDate));
        intent.putExtra("BASE_ID_KEY", baseId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reserve_obj_list);
        // Needs the extra that start puts; range is dereferenced straight away for the subtitle.
        DateRange range = (DateRange) getIntent().getSerializableExtra("DATE_RANGE_KEY");
        setupToolbar(R.id.reserve_obj_list_toolbar, getString(R.string.reserve_reservable_objs),
                DateUtils.formatRange(range.StartTime, range.StopTime),
                R.drawable.ic_arrow_back_white_24dp, false, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toolbar back returns RESULT_CANCELED with no data, so the caller keeps
                        // its current pick.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        objFragment = (ReservableObjRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.reserve_obj_list_fragment);
        objFragment.setAdapterCallback(this);
    }

    @Override
    protected void onReadyToLoad() {
        startDefaultProgress();
        // A missing base extra gives -1, which falls under the "zero or less" case described on
        // start.
        AltTaxiApi.getReservableObjs((DateRange) getIntent().getSerializableExtra("DATE_RANGE_KEY"),
                getIntent().getIntExtra("BASE_ID_KEY", -1), new BaseEngine.ResultCallback<ClientObjList>() {
                    @Override
                    public void onResult(ClientObjList result) {
                        // onDone still runs after this return, so progress is ended even when the
                        // screen is closing.
                        if (isFinishing()) {
                            return;
                        }
                        // The caller looks the pick up in ClientDataManager, so the loaded objects
                        // are used where known.
                        ArrayList<ClientObjDataExtended> objs = new ArrayList<>();
                        // A null reply is handled like an empty list, which shows the empty-list
                        // text below.
                        if (result != null) {
                            for (ClientObjData data : result) {
                                ClientObjDataExtended obj = ClientDataManager.getInstance().getObj(data.ObjId);
                                objs.add(obj != null ? obj : new ClientObjDataExtended(data, false));
                            }
                        }
                        findViewById(R.id.reserve_obj_list_empty_text).setVisibility(objs.isEmpty() ? View.VISIBLE : View.GONE);
                        objFragment.setItems(objs);
                        int startObjId = getIntent().getIntExtra("START_OBJ_ID_KEY", -1);
                        // Only positive ids scroll: start with objId 12 calls scrollToId(12),
                        // while -1 (no pick) or 0 leaves the list at the top.
                        if (startObjId > 0) {
                            objFragment.scrollToId(startObjId);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        ErrorCodeHelper.showError(ObjListForReservationActivity.this, errorCode);
                    }

                    @Override
                    public void onDone() {
                        endDefaultProgress();
                    }
                });
    }

    @Override
    public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> holder, ClientObjDataExtended item) {
        Intent intent = new Intent();
        // Only the id goes back; the caller resolves the object itself.
        intent.putExtra("PICKED_OBJ_ID_KEY", item.ObjId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean isItemClickable() {
        // false keeps swipe-to-delete off; row clicks are still reported.
        return false;
    }

    /**
     * No per-row work is needed: binding, removal and item changes are ignored on this screen.
     */
    @Override
    public void onItemBound(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> view, ClientObjDataExtended item, int position) {
    }

    @Override
    public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> view, ClientObjDataExtended item, int position) {
    }

    @Override
    public void onItemChanged(ClientObjDataExtended oldItem, ClientObjDataExtended newItem) {
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.reserve_obj_list_layout);
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        // No overlay container and no extra APIs are supplied to the base class.
        return null;
    }

    @Override
    protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
        return null;
    }
}

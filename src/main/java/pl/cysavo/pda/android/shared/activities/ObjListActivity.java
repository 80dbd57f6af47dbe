/*
 * Shows the client's objects in a list, lets the user pick one and returns the pick to the calling
 * activity as a result. Callers launch it through start, which passes the start object id, group
 * name and baseIdOnly as intent extras. onReadyAfterLogin reads those extras, fills the recycler
 * fragment and sets up the group spinner. After that, the spinner, the search fragment's callbacks
 * and the toolbar's context menu change which objects the fragment holds, how they are filtered
 * and in what order. A tap on an item or on the navigation icon sets the result and finishes,
 * carrying the selected group name only when more than two groups exist.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.StringSpinnerAdapter;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.ObjRecyclerFragment;
import pl.cysavo.pda.android.shared.fragments.SearchFragment;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public class ObjListActivity extends DataObservingActivity implements SearchFragment.SearchListener {

    private ObjRecyclerFragment objRecyclerFragment;
    private ProgressLayout progressLayout;
    private LinearLayout toolbarLayout;
    private SearchFragment searchFragment;
    private Toolbar toolbar;
    private Spinner groupSpinner;
    private int startObjId = -1;
    private int baseIdOnly = -1;
    private String selectedGroupName = null;

    /**
     * Launches the list with a shared-element transition on transitionView when one is given, and
     * with an empty options bundle otherwise. A requestCode above zero starts it for a result, so
     * the caller receives the picked object. Zero or a negative value starts it without one, so no
     * result comes back. A baseIdOnly of zero or less turns off the base filter in
     * onReadyAfterLogin.
     */
    public static void start (Activity activity, int requestCode, View transitionView, int objId, String groupName, int baseIdOnly){
        Bundle bundle;
        if (transitionView != null) {
            bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, "OBJ_TRANSITION_NAME").toBundle();
        } else {
            bundle = new Bundle();
        }

        Intent intent = new Intent(activity, ObjListActivity.class);
        intent.putExtra("START_OBJ_ID_KEY", objId);
        intent.putExtra("START_GROUP_NAME_KEY", groupName);
        intent.putExtra("BASE_ID_ONLY_KEY", baseIdOnly);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode, bundle);
        } else {
            activity.startActivity(intent, bundle);
        }
    }

    /**
     * Reorders, in place, the list that the fragment's getItems returns, using the sort menu item
     * that was chosen. It then refreshes the adapter so the new order is drawn.
     */
    private void sortObjects(final int selectedItemId) {
        Collections.sort(objRecyclerFragment.getItems(), new Comparator<ClientObjDataExtended>() {

            // Speed and time are sorted descending; objects without record data go last
            @Override
            public int compare(ClientObjDataExtended lhs, ClientObjDataExtended rhs) {
                // Starting at -1 is what settles the two cases no branch assigns: an lhs with data
                // against an rhs without, and an lhs faster or later than rhs. Both put lhs first.
                // For example, lhs speed 50 and rhs speed 30 skip the inner branch and return -1.
                int result = -1;
                if (selectedItemId == R.id.sort_by_name_item) {
                    result = lhs.getName().compareTo(rhs.getName());
                } else if (selectedItemId == R.id.sort_by_speed_item) {
                    // An lhs with no record data returns 1, or 0 when rhs has no data either, so
                    // two such objects compare as equal.
                    if (lhs.getClientRecData() == null) {
                        result = rhs.getClientRecData() == null ? 0 : 1;
                    } else {
                        // An rhs at least as fast as lhs returns 1, placing lhs after rhs, or 0 on
                        // a tie. For example, lhs 30 and rhs 50 gives 1, which produces the
                        // descending order.
                        if (rhs.getClientRecData() != null && rhs.getClientRecData().Speed >= lhs.getClientRecData().Speed) {
                            result = rhs.getClientRecData().Speed == lhs.getClientRecData().Speed ? 0 : 1;
                        }
                    }
                } else if (selectedItemId == R.id.sort_by_time_item) {
                    if (lhs.getClientRecData() == null) {
                        result = rhs.getClientRecData() == null ? 0 : 1;
                    } else {
                        // Same rule as speed, applied to the last valid GPS time in milliseconds,
                        // so the most recent fix comes first.
                        if (rhs.getClientRecData() != null && rhs.getClientRecData().LastValidGpsTime.getTime() >= lhs.getClientRecData().LastValidGpsTime.getTime()) {
                            result = rhs.getClientRecData().LastValidGpsTime.getTime() == lhs.getClientRecData().LastValidGpsTime.getTime() ? 0 : 1;
                        }
                    }
                } else {
                    // An unknown menu item makes all objects compare equal, and Collections.sort
                    // is stable, so the current order is kept.
                    result = 0;
                }
                return result;
            }
        });

        objRecyclerFragment.refreshAdapter();
    }

    /**
     * Returns the progress layout that setupRecycler looks up, so it is null until initContent has
     * run.
     */
    @Override
    protected FrameLayout getOverlayContainer() {
        return getProgressLayout();
    }

    @Override
    protected boolean isObservingEnabled() {
        return true;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return progressLayout;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_objlist);
        // setupViews must run after setContentView, since every view and fragment it looks up
        // comes from this layout.
        setupViews();
    }

    private void setupViews() {
        // setupRecycler also fetches progressLayout, which getProgressLayout and
        // getOverlayContainer return.
        setupRecycler();
        setupToolbar();
        bindSearchViews();
    }

    private void bindSearchViews() {
        searchFragment = ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment));
        toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_layout);
    }

    private void setupRecycler() {
        // The null check makes the lookup and listener setup happen once, even if setupViews runs
        // again.
        if (objRecyclerFragment == null) {
            progressLayout = (ProgressLayout) findViewById(R.id.obj_list_frame_layout);
            objRecyclerFragment = (ObjRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.objDataRecyclerFragment);
            objRecyclerFragment.setAdapterCallback(new RecyclerAdapter.ItemListener<ClientObjDataExtended>() {
                @Override
                public void onItemBound(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> holder, ClientObjDataExtended item, int position) {
                }

                @Override
                public boolean isItemClickable() {
                    return false;
                }

                @Override
                public void onItemClicked(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> holder, ClientObjDataExtended item) {
                    // Clears the selected flag on every object held by ClientDataManager, so that
                    // afterwards only the tapped item is marked selected.
                    for (ClientObjDataExtended obj : ClientDataManager.getInstance().getObjs()) {
                        obj.setSelected(false);
                    }
                    item.setSelected(true);
                    // The transition name matches the one start gives the caller's transition
                    // view. It is only set from Lollipop on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.setTransitionName("OBJ_TRANSITION_NAME");
                    }
                    Intent intent = new Intent();
                    intent.putExtra("PICKED_OBJ_ID_KEY", item.ObjId);
                    // The group name is only sent when more than two groups exist, the same
                    // threshold at which onReadyAfterLogin shows the spinner. It is null while the
                    // first spinner entry is selected.
                    if (ClientDataManager.getInstance().getGroups(ObjListActivity.this).size() > 2) {
                        intent.putExtra("PICKED_GROUP_NAME_KEY", selectedGroupName);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    // supportFinishAfterTransition plays the shared-element return transition
                    // before the activity closes.
                    supportFinishAfterTransition();
                }

                @Override
                public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<ClientObjDataExtended> holder, ClientObjDataExtended item, int position) {
                }

                @Override
                public void onItemChanged(ClientObjDataExtended oldItem, ClientObjDataExtended newItem) {

                }
            });
        }
    }

    private void setupToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // On Lollipop and later the toolbar gets a real elevation in place of the separate
            // shadow view. setElevation and setMargins take pixels, and the cast expects the
            // toolbar to sit in a LinearLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
                toolbar.setElevation(8);
                LinearLayout.LayoutParams toolbarLayoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                toolbarLayoutParams.setMargins(0,0,0,8);
                toolbar.setLayoutParams(toolbarLayoutParams);
            }
            setSupportActionBar(toolbar);
            // A long press on the toolbar opens the sort menu (onCreateContextMenu).
            registerForContextMenu(toolbar);
            getSupportActionBar().setTitle(R.string.obj_list);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Leaving through the navigation icon still returns OK when a group was chosen
                    // and more than two groups exist, so the caller gets the group without an
                    // object. Otherwise the result is cancelled.
                    if (selectedGroupName != null && ClientDataManager.getInstance().getGroups(ObjListActivity.this).size() > 2) {
                        intent.putExtra("PICKED_GROUP_NAME_KEY", selectedGroupName);
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        setResult(Activity.RESULT_CANCELED, intent);
                    }
                    supportFinishAfterTransition();
                }
            });
            groupSpinner = (Spinner) findViewById(R.id.group_spinner);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first entry stands for all objects; the spinner's first selection of it
                    // leaves a base-filtered list as it is
                    if (position == 0) {
                        // Example: with baseIdOnly 5 and no group chosen yet, the first callback
                        // at position 0 keeps the list filtered to base 5. Once a group has been
                        // picked, returning to position 0 shows all objects.
                        if (baseIdOnly <= 0 || selectedGroupName != null) {
                            objRecyclerFragment.setItems(ClientDataManager.getInstance().getObjs());
                        }
                        selectedGroupName = null;
                    } else {
                        // The spinner adapter is built from this same getGroups list, so the
                        // position indexes it directly.
                        selectedGroupName = ClientDataManager.getInstance().getGroups(ObjListActivity.this).get(position);
                        objRecyclerFragment.setItems(ClientDataManager.getInstance().getObjsByGroup(ObjListActivity.this, selectedGroupName));
                    }
                    // Every selection scrolls back to the object the activity was started with.
                    objRecyclerFragment.scrollToId(startObjId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    objRecyclerFragment.setItems(ClientDataManager.getInstance().getObjs());
                }
            });
        }
    }

    private void matchToolbarWidth() {
        // toolbarLayout is only bound in bindSearchViews, so before then the width change is
        // skipped. setLayoutParams is what applies the new width.
        if (toolbarLayout != null) {
            ViewGroup.LayoutParams params = toolbarLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            toolbarLayout.setLayoutParams(params);
        }
    }

    private void wrapToolbarWidth() {
        // Counterpart of matchToolbarWidth, used when the list expands and there is no group
        // spinner to show.
        if (toolbarLayout != null) {
            ViewGroup.LayoutParams params = toolbarLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            toolbarLayout.setLayoutParams(params);
        }
    }

    /**
     * Called by the search fragment with the typed query. The recycler fragment applies the filter
     * to the items it holds.
     */
    @Override
    public void filterObjects(String searchQuery) {
        objRecyclerFragment.setFilter(searchQuery);
    }

    @Override
    public void onObjectsChanged(ArrayList<ClientObjDataExtended> objsDataList, ArrayList<ClientObjDataExtended> changedItems) {
        // The adapter is refreshed after the base class has handled the change, so the list shows
        // the new data.
        super.onObjectsChanged(objsDataList, changedItems);
        objRecyclerFragment.refreshAdapter();
    }

    @Override
    protected void onReadyAfterLogin() {
        // getInt returns 0 for a missing key, so a launch without these extras gives no base
        // filter.
        startObjId = getIntent().getExtras().getInt("START_OBJ_ID_KEY");
        baseIdOnly = getIntent().getExtras().getInt("BASE_ID_ONLY_KEY");

        // Only objects whose ObjBasePointId equals baseIdOnly are listed. For example, baseIdOnly
        // 3 keeps just the objects with base point id 3.
        if (baseIdOnly > 0) {
            ArrayList<ClientObjDataExtended> filteredObjList = new ArrayList<>();
            for (ClientObjDataExtended objData : ClientDataManager.getInstance().getObjs()) {
                if (objData.ObjBasePointId == baseIdOnly) {
                    filteredObjList.add(objData);
                }
            }
            objRecyclerFragment.setItems(filteredObjList);
        } else {
            objRecyclerFragment.setItems(ClientDataManager.getInstance().getObjs());
        }

        // The empty check uses the full object list, not the filtered one. A base filter that
        // matches no object therefore shows no empty-list message.
        if (ClientDataManager.getInstance().getObjs().size() == 0) {
            findViewById(R.id.no_objs_text_view).setVisibility(View.VISIBLE);
            groupSpinner.setVisibility(View.GONE);
        } else {
            ArrayList<String> groups = ClientDataManager.getInstance().getGroups(this);
            // The group spinner is only offered when getGroups returns more than two entries. With
            // fewer, it stays hidden and the toolbar keeps its width.
            if (groups.size() > 2) {
                StringSpinnerAdapter spinnerAdapter = new StringSpinnerAdapter(this, groups, R.layout.toolbar_spinner_item_actionbar);
                groupSpinner.setAdapter(spinnerAdapter);
                groupSpinner.setVisibility(View.VISIBLE);
                matchToolbarWidth();
                // Selecting the start group fires the spinner listener, which replaces the items
                // with that group's objects.
                String selectedStartGroupName = getIntent().getExtras().getString("START_GROUP_NAME_KEY");
                if (selectedStartGroupName != null) {
                    groupSpinner.setSelection(groups.indexOf(selectedStartGroupName));
                }
            } else {
                groupSpinner.setVisibility(View.GONE);
            }
        }

        // Scrolls to the start object with an offset of zero. The spinner listener scrolls again
        // with scrollToId on each group choice.
        objRecyclerFragment.scrollToIdWithOffset(startObjId, 0);
    }

    /**
     * When the search fragment reports the list collapsed, the toolbar layout stretches to full
     * width and the group spinner is hidden.
     */
    @Override
    public void onListCollapsed() {
        matchToolbarWidth();
        groupSpinner.setVisibility(View.GONE);
    }

    /**
     * Undoes onListCollapsed. With two or fewer groups the toolbar wraps its content again;
     * otherwise the spinner comes back and the width stays full.
     */
    @Override
    public void onListExpanded() {
        if (ClientDataManager.getInstance().getGroups(this).size() <= 2) {
            wrapToolbarWidth();
        } else {
            groupSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every context menu item here comes from the sort menu, so the chosen id goes straight to
     * sortObjects. Ids it does not know keep the current order.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        sortObjects(item.getItemId());
        return super.onContextItemSelected(item);
    }

    /**
     * Built on the long press that registerForContextMenu enables on the toolbar.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.obj_list_sort_menu, menu);
        menu.setHeaderIcon(R.drawable.ic_sort_by_alpha_white_24dp);
        menu.setHeaderTitle(R.string.sort_obj_list);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search fragment consumes the back key while it is open
        if ((keyCode == KeyEvent.KEYCODE_BACK) && searchFragment.handleBackPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Puts the first visible position into the saved state, so it is there when the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("FIRST_ITEM_VISIBLE_POSITION_KEY", objRecyclerFragment.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

}

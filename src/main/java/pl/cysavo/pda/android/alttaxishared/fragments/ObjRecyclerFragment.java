/*
 * Shows a list of ClientObjDataExtended objects in the shared object recycler layout, with
 * ObjListAdapter building the rows and no progress container supplied.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.adapters.ObjListAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.RecyclerListFragment;

public class ObjRecyclerFragment extends RecyclerListFragment<ClientObjDataExtended> {
    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_obj_recycler;
    }

    /**
     * The adapter gets the activity as its context, along with the list and listener that the base
     * fragment provides.
     */
    @Override
    protected RecyclerAdapter<ClientObjDataExtended> createAdapter(ArrayList<ClientObjDataExtended> list, RecyclerAdapter.ItemListener<ClientObjDataExtended> itemListener) {
        return new ObjListAdapter(getActivity(), list, itemListener);
    }

    @Override
    protected int getRecyclerViewId() {
        return AppResources.IdRes.recycler_view;
    }

    /**
     * Returning null supplies no progress container to the base fragment.
     */
    @Override
    protected FrameLayout getProgressContainer() {
        return null;
    }
}

/*
 * Lists client objects in a recycler view, each row drawn by a CarListAdapter with the car_layout
 * item layout over the items and listener from RecyclerListFragment.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.CarListAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;

public class ObjRecyclerFragment extends RecyclerListFragment<ClientObjDataExtended> {
    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_obj_recycler;
    }

    @Override
    protected RecyclerAdapter<ClientObjDataExtended> createAdapter(ArrayList<ClientObjDataExtended> items, RecyclerAdapter.ItemListener<ClientObjDataExtended> listener) {
        return new CarListAdapter(getActivity(), items, AppResources.LayoutRes.car_layout, listener);
    }

    @Override
    protected int getRecyclerViewId() {
        // The recycler view is found by the shared recycler_view id inside fragment_obj_recycler.
        return AppResources.IdRes.recycler_view;
    }

    @Override
    protected FrameLayout getProgressContainer() {
        // Returns null, so no progress container is supplied to the base class.
        return null;
    }
}

/*
 * Same layout and recycler id as ObjRecyclerFragment, but the rows are built by
 * ReservableObjAdapter for the same ClientObjDataExtended items. No progress container is
 * supplied.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.adapters.ReservableObjAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.RecyclerListFragment;

public class ReservableObjRecyclerFragment extends RecyclerListFragment<ClientObjDataExtended> {
    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_obj_recycler;
    }

    /**
     * Only the adapter class differs from ObjRecyclerFragment.
     */
    @Override
    protected RecyclerAdapter<ClientObjDataExtended> createAdapter(ArrayList<ClientObjDataExtended> list, RecyclerAdapter.ItemListener<ClientObjDataExtended> itemListener) {
        return new ReservableObjAdapter(getActivity(), list, itemListener);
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

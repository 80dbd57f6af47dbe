/*
 * Shows a list of BaseData items, using the shared object recycler layout and recycler view id.
 * BaseDataAdapter builds the rows, and no progress container is supplied.
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.adapters.BaseDataAdapter;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.fragments.RecyclerListFragment;

public class BaseRecyclerFragment extends RecyclerListFragment<BaseData> {
    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_obj_recycler;
    }

    /**
     * The base fragment passes in the list and the item listener, and they go straight to the
     * adapter.
     */
    @Override
    protected RecyclerAdapter<BaseData> createAdapter(ArrayList<BaseData> list, RecyclerAdapter.ItemListener<BaseData> itemListener) {
        return new BaseDataAdapter(getActivity(), list, itemListener);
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

/*
 * Lists history days in a recycler view, building a HistoryDayAdapter over the items and listener
 * the base RecyclerListFragment provides.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.HistoryDayAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;

public class HistoryDayRecyclerFragment extends RecyclerListFragment<HistoryDayData> {
    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_history_day_recycler;
    }

    @Override
    protected RecyclerAdapter<HistoryDayData> createAdapter(ArrayList<HistoryDayData> items, RecyclerAdapter.ItemListener<HistoryDayData> listener) {
        return new HistoryDayAdapter(getActivity(), items, true, listener);
    }

    @Override
    protected int getRecyclerViewId() {
        return AppResources.IdRes.history_day_recycler_view;
    }

    @Override
    protected FrameLayout getProgressContainer() {
        // Returns null, so no progress container is supplied to the base class.
        return null;
    }
}

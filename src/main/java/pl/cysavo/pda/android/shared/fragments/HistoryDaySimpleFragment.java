/*
 * Shows one day of history in a simple layout, using the day view holder from the history day
 * adapter, in compact mode by default.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.view.View;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.HistoryDayAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.ItemListener;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.UpdatableViewHolder;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;

public class HistoryDaySimpleFragment extends SingleItemFragment<HistoryDayData> {

    private boolean compact = true;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.history_day_layout_simple;
    }

    @Override
    protected UpdatableViewHolder<HistoryDayData> createViewHolder(Context context, android.support.v4.app.FragmentManager fm, View inflaterResult, ItemListener<HistoryDayData> listener) {
        return new HistoryDayAdapter.DayViewHolder(context, inflaterResult, compact, listener);
    }

    /**
     * Read only when the view holder is created, so set it before the view is built; a later
     * change leaves the existing holder as it was.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }
}

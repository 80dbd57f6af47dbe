/*
 * Shows a single alarm event in the extended alarm layout by building an
 * AlarmAdapter.AlarmViewHolder from five display flags. All five flags default to true and are
 * read only when the view holder is created.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.view.View;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.AlarmAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class AlarmEventFragment extends SingleItemFragment<ClientSimpleEventData> {
    private boolean showTitle = true;
    private boolean showStatus = true;
    private boolean showDate = true;
    private boolean showDetails = true;
    private boolean showActions = true;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.alarm_layout_extended;
    }

    @Override
    protected RecyclerAdapter.UpdatableViewHolder<ClientSimpleEventData> createViewHolder(Context context, android.support.v4.app.FragmentManager childFragmentManager, View view, RecyclerAdapter.ItemListener<ClientSimpleEventData> adapterCallback) {
        // The five flags are read at this point, so values set later through setDisplayFlags do
        // not reach a holder that already exists. The fixed false and 0 arguments are passed
        // unchanged for every instance.
        return new AlarmAdapter.AlarmViewHolder(context, view, adapterCallback, showTitle, showStatus, showDate, showDetails, false, showActions, 0);
    }

    /**
     * Only stores the flags and does not touch an existing view holder, so call it before the
     * holder is created for the flags to take effect.
     */
    public void setDisplayFlags(boolean showTitle, boolean showStatus, boolean showDate, boolean showDetails, boolean showActions) {
        this.showTitle = showTitle;
        this.showStatus = showStatus;
        this.showDate = showDate;
        this.showDetails = showDetails;
        this.showActions = showActions;
    }
}

/*
 * Shows event records in a recycler list whose layout, recycler id and progress container are
 * supplied here to the base class. When the base class calls createAdapter, this class also shows
 * or hides the empty-list message, then builds an AlarmAdapter. The timestamp and description
 * flags are read only when an adapter is built, so their setters take effect on the next adapter
 * only.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.AlarmAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class AlarmListFragment extends RecyclerListFragment<ClientSimpleEventData> {
    private boolean showTimestamp = true;
    private boolean showDescription = true;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.fragment_alarm_recycler;
    }

    @Override
    protected RecyclerAdapter<ClientSimpleEventData> createAdapter(ArrayList<ClientSimpleEventData> items, RecyclerAdapter.ItemListener<ClientSimpleEventData> listener) {
        // Before the view exists the message toggle is skipped, but the adapter is still built. A
        // null or empty list shows the message, and any item hides it.
        if (getView() != null) {
            if (items != null && items.size() != 0) {
                getView().findViewById(AppResources.IdRes.no_alarms_text_view).setVisibility(View.GONE);
            } else {
                getView().findViewById(AppResources.IdRes.no_alarms_text_view).setVisibility(View.VISIBLE);
            }
        }
        return new AlarmAdapter(getActivity(), items, showTimestamp, showDescription, listener);
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    @Override
    protected int getRecyclerViewId() {
        return AppResources.IdRes.alarm_recycler_view;
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }

    @Override
    protected FrameLayout getProgressContainer() {
        return (FrameLayout) getView().findViewById(AppResources.IdRes.alarm_recycler_progress_layout);
    }
}

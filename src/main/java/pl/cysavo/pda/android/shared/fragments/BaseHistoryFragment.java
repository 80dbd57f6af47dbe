/*
 * Base for list screens that show one part of history data, with subclasses deciding how items are
 * pulled from it, drawn and handled. The host activity acts as mediator: on attach the fragment
 * registers with it as a range listener, and new data arrives through showHistoryExtended, which
 * extracts the items and hands them to the list. Item clicks and swipe actions go to subclass
 * hooks together with the mediator. The start and stop times of the range are kept across
 * recreation through the saved state bundle.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.ItemListener;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.UpdatableViewHolder;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.interfaces.HistoryRangeListener;
import pl.garbevio.m.comboclientmobile.base.Searchable;

public abstract class BaseHistoryFragment<T extends Searchable> extends RecyclerListFragment<T> implements HistoryRangeListener {

    protected HistoryFragmentMediator mediator;
    protected Date startTime;
    protected Date stopTime;
    protected HistoryExtendedData historyData;

    /**
     * Subclass factory that builds the actual adapter; the final overload below calls it after
     * updating the empty view.
     */
    protected abstract RecyclerAdapter<T> createAdapter(android.support.v4.app.FragmentActivity context, List<T> items, ItemListener<T> listener);

    @Override
    protected final RecyclerAdapter<T> createAdapter(ArrayList<T> items, ItemListener<T> listener) {
        // Before the view exists there is nothing to toggle, so only the adapter is built; with a
        // view, the empty view found in the list's parent is shown for a null or empty list and
        // hidden otherwise.
        if (recyclerView != null) {
            if (items == null || items.size() == 0) {
                ((View) recyclerView.getParent()).findViewById(getEmptyViewId()).setVisibility(View.VISIBLE);
            } else {
                ((View) recyclerView.getParent()).findViewById(getEmptyViewId()).setVisibility(View.GONE);
            }
        }
        return createAdapter(getActivity(), items, listener);
    }

    /**
     * Only stores the bounds, which are read back through getStartDate and getEndDate; nothing is
     * reloaded here.
     */
    public void setTimeRange(Date startTime, Date stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    @Override
    public void showHistoryExtended(HistoryExtendedData historyExtendedData) {
        this.historyData = historyExtendedData;
        setItems(extractItems(historyData));
    }

    protected abstract void onItemClicked(HistoryFragmentMediator mediator, T item, UpdatableViewHolder<T> viewHolder);

    protected abstract void onItemActionClicked(HistoryFragmentMediator mediator, T item, UpdatableViewHolder<T> viewHolder, int direction);

    protected abstract ArrayList<T> extractItems(HistoryExtendedData historyExtendedData);

    protected abstract int getEmptyViewId();

    @Override
    protected FrameLayout getProgressContainer() {
        return (FrameLayout) getView().findViewById(AppResources.IdRes.history_recycler_progress_layout);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement HistoryFragmentMediator, otherwise this cast throws
        // ClassCastException.
        mediator = (HistoryFragmentMediator) context;
        setAdapterCallback(new ItemListener<T>() {
            @Override
            public void onItemChanged(T model, T item) {

            }

            @Override
            public void onItemClicked(UpdatableViewHolder<T> viewHolder, T item) {
                // Clicks that arrive after onDetach has cleared the mediator are dropped.
                if (BaseHistoryFragment.this.mediator != null) {
                    BaseHistoryFragment.this.onItemClicked(BaseHistoryFragment.this.mediator, item, viewHolder);
                }
            }

            @Override
            public void onItemBound(UpdatableViewHolder<T> viewHolder, T item, int position) {

            }

            @Override
            public boolean isItemClickable() {
                return false;
            }

            @Override
            public void onItemRemoved(UpdatableViewHolder<T> viewHolder, T item, int direction) {
                // A swipe removal is forwarded as an item action with its direction, leaving the
                // subclass to decide what it means.
                if (BaseHistoryFragment.this.mediator != null) {
                    BaseHistoryFragment.this.onItemActionClicked(BaseHistoryFragment.this.mediator, item, viewHolder, direction);
                }
            }
        });
        mediator.addHistoryRangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys match the ones written in onSaveInstanceState; a missing key leaves the time
            // null.
            startTime = (Date) savedInstanceState.getSerializable("START_TIME_BUNDLE_KEY");
            stopTime = (Date) savedInstanceState.getSerializable("STOP_TIME_BUNDLE_KEY");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter callback is unhooked and the listener unregistered before the mediator is
        // dropped, so no event reaches a detached fragment.
        setAdapterCallback((ItemListener<T>) null);
        mediator.removeHistoryRangeListener(this);
        mediator = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("START_TIME_BUNDLE_KEY", startTime);
        outState.putSerializable("STOP_TIME_BUNDLE_KEY", stopTime);
    }

    @Override
    public Date getStartDate() {
        return startTime;
    }

    @Override
    public Date getEndDate() {
        return stopTime;
    }
}

/*
 * Provides an abstract RecyclerView adapter over Searchable items that keeps two lists: allItems,
 * the full set, and visibleItems, the subset shown after a text filter. Subclasses supply the
 * layout per view type and a holder factory, and inflateViewHolder can reuse detached views from a
 * static per-layout pool. Every holder gets a wrapping listener, so a click first updates
 * selectedItem and rebinds the old and new rows before it is forwarded. Deletion is two-phase:
 * scheduleRemoval marks an item pending and posts its removal four seconds later, bindHolder shows
 * the undo row for pending items, and the undo button cancels the posted task. holdersByItem maps
 * each item to the holder that last bound it, so refreshItem and selection changes can rebind rows
 * directly.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;

import pl.cysavo.pda.android.shared.AppResources;
import pl.garbevio.m.comboclientmobile.base.Searchable;

/**
 * Adapter klasa dla obsługi widoków w RecyclerView.
 */
public abstract class RecyclerAdapter<T extends Searchable> extends RecyclerView.Adapter implements Filterable {

    protected Context context = null;
    private boolean reuseViews = true;

    /**
     * allItems is the source that filterItems scans; visibleItems is what positions index.
     */
    protected List<T> allItems = null;
    protected List<T> visibleItems = null;

    /**
     * Items whose removal is scheduled, mapped to the data position passed to scheduleRemoval,
     * which removeItem later reports to onItemRemoved. The map is keyed by item, so T's equals and
     * hashCode decide matches.
     */
    protected HashMap<T, Integer> pendingRemovals = new HashMap<T, Integer>();
    protected Handler handler = new Handler();
    /**
     * The delayed removal task posted for each pending item, kept so the undo button can cancel it
     * with removeCallbacks.
     */
    protected HashMap<T, Runnable> pendingRunnables = new HashMap<T, Runnable>();
    protected ItemListener listener;
    /**
     * Holder that last bound each item; entries are replaced on every bind and are not removed
     * when a holder is recycled.
     */
    private HashMap<T, UpdatableViewHolder<T>> holdersByItem = new HashMap<T, UpdatableViewHolder<T>>();
    /**
     * Item most recently clicked through the wrapping listener; it is set before the caller's
     * listener runs.
     */
    protected T selectedItem;

    /**
     * Running sum of milliseconds spent in inflateViewHolder across all adapter instances,
     * measured with one shared StopWatch; it is static and never reset here.
     */
    public static long totalInflateTime = 0;
    private static StopWatch inflateTimer = new StopWatch();

    /**
     * Static pool of inflated views keyed by layout resource id, shared by every adapter with
     * reuseViews on; a pooled view is handed out again only while it has no parent.
     */
    public static HashMap<Integer, ArrayList<View>> viewPool = new HashMap<Integer, ArrayList<View>>();

    /**
     * Both lists start as the same reference to items; reuseViews decides whether
     * inflateViewHolder draws from the static pool.
     */
    public RecyclerAdapter(Context context, List<T> items, boolean reuseViews, ItemListener<T> listener) {
        super();
        this.context = context;
        this.reuseViews = reuseViews;
        this.allItems = items;
        this.visibleItems = items;
        this.listener = listener;
    }

    /**
     * onItemRemoved gets a null holder when it is called from removeItem; isItemClickable is
     * answered as false by the wrapper when no listener is set.
     */
    public interface ItemListener<T> {
        void onItemClicked(UpdatableViewHolder<T> holder, T item);
        void onItemBound(RecyclerAdapter.UpdatableViewHolder<T> view, T item, int position);
        void onItemRemoved(RecyclerAdapter.UpdatableViewHolder<T> view, T item, int position);

        boolean isItemClickable();
        void onItemChanged(T oldItem, T newItem);
    }

    /**
     * Returns a new list holding, in order, the allItems entries whose meetsCondition accepts the
     * text, and leaves allItems untouched. When called from performFiltering it runs on the
     * Filter's worker thread.
     */
    private List<T> filterItems(CharSequence filter) {
        List<T> filteredItems = new ArrayList<T>();
        for (T item : allItems) {
            if (item.meetsCondition(filter)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * itemListener here is the adapter's wrapper, not the listener given to the constructor.
     */
    protected abstract UpdatableViewHolder<T> newViewHolder(Context context, View itemView, ItemListener<T> itemListener, int viewType);

    /**
     * Must return the same id for a viewType on every call, since that id keys the static view
     * pool.
     */
    protected abstract int getLayoutId(int viewType);

    public UpdatableViewHolder<T> inflateViewHolder(ViewGroup viewGroup, int viewType) {

        // The shared timer is reset on each call, so only this call's time is added to
        // totalInflateTime.
        inflateTimer.reset();
        inflateTimer.start();
        View v = null;
        // reuse a pooled view of this layout that is not attached to any parent
        if (reuseViews) {
            ArrayList<View> views = viewPool.get(getLayoutId(viewType));
            if (views != null) {
                for (View view : views) {
                    if (view.getParent() == null) {
                        v = view;
                        break;
                    }
                }
            } else {
                // The first request for a layout creates its empty pool list, so the add below
                // always finds one.
                ArrayList<View> viewArray = new ArrayList<View>();
                viewPool.put(getLayoutId(viewType), viewArray);
            }
        }
        // With no detached pooled view, a fresh one is inflated without attaching it, because
        // RecyclerView attaches it, and it is then registered in the pool.
        if (v == null) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(getLayoutId(viewType), viewGroup, false);
            if (reuseViews) {
                viewPool.get(getLayoutId(viewType)).add(v);
            }
        }

        inflateTimer.stop();
        totalInflateTime += inflateTimer.getTime();

        // Each callback is forwarded to the adapter's listener when one is set; only onItemClicked
        // adds its own behaviour.
        return newViewHolder(context, v, new ItemListener<T>() {
            @Override
            public void onItemClicked(UpdatableViewHolder<T> holder, T item) {
                T oldSelectedItem = selectedItem;
                selectedItem = item;
                if (listener != null) {
                    listener.onItemClicked(holder, item);
                }
                // rebind the previously selected row so it drops its selected state
                if (oldSelectedItem != null && findHolder(oldSelectedItem) != null) {
                    findHolder(oldSelectedItem).bind(oldSelectedItem);
                }
                // The clicked row is rebound last, after the caller has seen the click and
                // selectedItem points at it.
                holder.bind(selectedItem);
            }

            @Override
            public void onItemBound(UpdatableViewHolder<T> view, T item, int position) {
                if (listener != null) {
                    listener.onItemBound(view, item, position);
                }
            }

            @Override
            public void onItemRemoved(UpdatableViewHolder<T> view, T item, int position) {
                if (listener != null) {
                    listener.onItemRemoved(view, item, position);
                }
            }

            @Override
            public void onItemChanged(T oldItem, T newItem) {
                if (listener != null) {
                    listener.onItemChanged(oldItem, newItem);
                }
            }

            @Override
            public boolean isItemClickable() {
                return listener != null && listener.isItemClickable();
            }
        }, viewType);
    }

    /**
     * itemPosition indexes visibleItems, while position is the caller's data index, stored for
     * onItemRemoved. A second call for an item that is already pending does nothing, so one item
     * never gets two timers.
     */
    public void scheduleRemoval(int itemPosition, int position) {
        final T item = visibleItems.get(itemPosition);
        if (!pendingRemovals.containsKey(item)) {
            pendingRemovals.put(item, position);
            // Rebinds the row so bindHolder draws it in the undo state.
            notifyItemChanged(itemPosition);
            final Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up again when the task runs, because filtering or other
                    // removals within the delay can shift the row; if the item is no longer
                    // visible, nothing is removed.
                    int pos = visibleItems.indexOf(item);
                    if (pos >= 0) {
                        removeItem(pos);
                    }
                }
            };
            // For example, scheduling at t=0 removes the row at t=4000 ms unless the undo button
            // cancels this runnable first.
            handler.postDelayed(pendingRemovalRunnable, 4000);
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from inflateViewHolder, so the cast holds.
        UpdatableViewHolder<T> holder = (UpdatableViewHolder<T>) viewHolder;
        bindHolder(holder, position);
    }

    /**
     * Points both lists at the same new reference, which drops any filter result, and redraws
     * everything; pending removals and their timers stay in place.
     */
    public void setItems(List<T> items) {
        visibleItems = items;
        allItems = items;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> filteredItems = filterItems(constraint);
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The published list is a separate copy, so later removeItem calls change
                // visibleItems but no longer allItems.
                visibleItems = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only forwards to the base onViewRecycled; holdersByItem keeps its entry for the recycled
     * holder.
     */
    public void recycleHolder(UpdatableViewHolder<T> holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Chooses undo or normal drawing by whether the item is pending removal, then records this
     * holder as the item's current one.
     */
    public void bindHolder(UpdatableViewHolder<T> holder, int position) {
        final T item = visibleItems.get(position);
        if (pendingRemovals.containsKey(item)) {
            // we need to show the "undo" state of the row
            holder.showUndo(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // user wants to undo the removal, let's cancel the pending task
                    Runnable pendingRemovalRunnable = pendingRunnables.get(item);
                    pendingRunnables.remove(item);
                    if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                    pendingRemovals.remove(item);
                    // this will rebind the row in "normal" state
                    notifyItemChanged(visibleItems.indexOf(item));
                }
            });
        } else {
            holder.bind(item);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Removing before putting replaces the stored key as well as the value, so the map
            // holds the instance just bound even when an equal one was stored earlier.
            holdersByItem.remove(item);
            holdersByItem.put(item, holder);
        } else {
            holdersByItem.remove(item);
            holdersByItem.put(item, holder);
        }
    }

    /**
     * Rebinds only when some holder has bound this item; otherwise the change appears at the next
     * normal bind.
     */
    public void refreshItem(T item) {
        UpdatableViewHolder<T> holder = findHolder(item);
        if (holder != null) {
            holder.bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public UpdatableViewHolder<T> findHolder(T item) {
        return holdersByItem.get(item);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        recycleHolder((UpdatableViewHolder<T>) viewHolder);
    }

    /**
     * position indexes visibleItems; dataPosition is the value stored by scheduleRemoval, or 0
     * when the item is removed without having been scheduled.
     */
    public void removeItem(int position) {
        T item = visibleItems.get(position);
        int dataPosition = 0;
        if (pendingRemovals.containsKey(item)) {
            dataPosition = pendingRemovals.get(item);
            pendingRemovals.remove(item);
        }
        if (visibleItems.contains(item)) {
            visibleItems.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                // No holder is passed; the listener gets the item and the stored data position.
                listener.onItemRemoved(null, item, dataPosition);
            }
        }
    }

    /**
     * True from scheduleRemoval until either the undo click or removeItem clears the entry.
     */
    public boolean isPendingRemoval(int position) {
        T item = visibleItems.get(position);
        return pendingRemovals.containsKey(item);
    }

    /**
     * Base row holder: subclasses supply the content view, the transition view and bindItem, while
     * this class handles the undo overlay, transition names and click wiring.
     */
    public static abstract class UpdatableViewHolder<T> extends RecyclerView.ViewHolder {

        protected boolean undoEnabled;
        protected long clickDelayMs;
        protected Context context;
        protected View itemView;
        protected RelativeLayout undoLayout;
        protected Button undoButton;
        protected TextView undoText;
        protected T item;
        protected ItemListener listener;
        /**
         * One static Handler posts delayed clicks for all holders; a posted click is not cancelled
         * on rebind and reports whatever item the holder has when it fires.
         */
        private static Handler undoHandler = new Handler();
        protected String transitionName;

        /**
         * The undo views are looked up by fixed ids; Standard undo behaviour needs all three in
         * the layout, while bind checks only undoLayout for null.
         */
        public UpdatableViewHolder(Context context, View itemView, boolean undoEnabled, long clickDelayMs, final ItemListener listener) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setFocusable(true);
            this.undoEnabled = undoEnabled;
            this.clickDelayMs = clickDelayMs;
            this.context = context;
            this.itemView = itemView;
            undoLayout = (RelativeLayout) itemView.findViewById(AppResources.IdRes.undo_main_layout);
            undoButton = (Button) itemView.findViewById(AppResources.IdRes.undo_button);
            undoText = (TextView) itemView.findViewById(AppResources.IdRes.undo_text_view);
            setItemListener(listener);
        }

        protected int getUndoMessageId() {
            return AppResources.StringRes.element_was_removed;
        }

        public T getItem() {
            return item;
        }

        public View getItemView() {
            return itemView;
        }

        /**
         * Stores item so later clicks report it. Standard hides the content and shows the overlay
         * with the text from getUndoMessageId, Custom hands off to bindCustomUndo, and NoUndo
         * changes nothing visible.
         */
        public void showUndo(T item, View.OnClickListener onUndoClicked) {
            this.item = item;
            switch (getUndoBehavior()) {
                case NoUndo:
                    break;
                case Standard:
                    getContentView().setVisibility(View.GONE);
                    undoLayout.setVisibility(View.VISIBLE);
                    undoText.setText(getUndoMessageId());
                    undoButton.setOnClickListener(onUndoClicked);
                    break;
                case Custom:
                    bindCustomUndo(item, onUndoClicked);
                    break;
            }
        }

        protected void bindCustomUndo(T item, View.OnClickListener onUndoClicked) {}

        public abstract View getContentView();

        public abstract View getTransitionView();

        protected abstract void bindItem(T item);

        protected void onItemChanged(T oldItem, T newItem) {
        }

        /**
         * Restores the normal state first, since the same holder may have shown the undo overlay
         * for an earlier item. onItemChanged fires only when the instance differs by reference,
         * and before bindItem, so subclasses see the old and new items together.
         */
        public void bind(T item) {
            if (undoLayout != null) undoLayout.setVisibility(View.GONE);
            if (getContentView() != null) getContentView().setVisibility(View.VISIBLE);
            if (this.item != item) {
                T oldItem = this.item;
                this.item = item;
                onItemChanged(oldItem, item);
            }
            bindItem(item);
            // Once setTransitionName has set a fixed name, bind no longer overwrites it with the
            // per-item name.
            if (transitionName == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (getTransitionView() != null) {
                    getTransitionView().setTransitionName(getTransitionName(item));
                }
            }
        }

        public abstract UndoBehavior getUndoBehavior();

        /**
         * Stores the name so bind stops replacing it; the view is updated only on Lollipop or
         * later, where View.setTransitionName exists.
         */
        public void setTransitionName(String itemName) {
            transitionName = itemName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (getTransitionView() != null) {
                    getTransitionView().setTransitionName(itemName);
                }
            }
        }

        protected abstract String getTransitionName(T item);

        /**
         * For a ScrollView or NestedScrollView root, the click listener goes on its first child,
         * which must exist; otherwise it goes on the root. With clickDelayMs above zero the
         * callback is posted, for example 300 ms after the tap, and at zero or below it runs at
         * once.
         */
        public void setItemListener(final ItemListener<T> itemListener) {
            listener = itemListener;
            if (itemView instanceof ScrollView) {
                ((ScrollView) itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null) {
                            if (clickDelayMs > 0) {
                                undoHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemListener.onItemClicked(UpdatableViewHolder.this, item);
                                    }
                                }, clickDelayMs);
                            } else {
                                itemListener.onItemClicked(UpdatableViewHolder.this, item);
                            }
                        }
                    }
                });
            } else if (itemView instanceof NestedScrollView) {
                ((NestedScrollView) itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null) {
                            if (clickDelayMs > 0) {
                                undoHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemListener.onItemClicked(UpdatableViewHolder.this, item);
                                    }
                                }, clickDelayMs);
                            } else {
                                itemListener.onItemClicked(UpdatableViewHolder.this, item);
                            }
                        }
                    }
                });
            } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null) {
                            if (clickDelayMs > 0) {
                                undoHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemListener.onItemClicked(UpdatableViewHolder.this, item);
                                    }
                                }, clickDelayMs);
                            } else {
                                itemListener.onItemClicked(UpdatableViewHolder.this, item);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Selects the branch that showUndo takes for a pending item.
         */
        public enum UndoBehavior {
            NoUndo,
            Standard,
            Custom,
        }
    }
}

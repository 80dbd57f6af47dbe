/*
 * Abstract list fragment that shows Searchable items in a RecyclerView. Subclasses supply the
 * layout, the recycler id and an adapter factory. onCreateView inflates the layout and hands it to
 * initRecycler, which installs the layout manager, wires listeners when a callback exists, builds
 * the adapter and scrolls to a remembered id. setItems and setAdapterCallback rebuild the adapter
 * every time, and a stored filter text is reapplied after new items arrive. When the callback
 * reports clickable items, a swipe helper schedules removals on the adapter, and an item
 * decoration paints the undo color into the gap while rows animate. onDetach drops the items, the
 * callback and the adapter.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.tools.ScrollLinearLayoutManager;
import pl.garbevio.m.comboclientmobile.base.Searchable;

public abstract class RecyclerListFragment<T extends Searchable>
        extends ProgressFragment {

    /**
     * Null until setItems is called. The same list is handed to createAdapter, and visible
     * positions are used as direct indexes into it.
     */
    protected ArrayList<T> items = null;
    protected RecyclerAdapter<T> adapter;
    protected RecyclerAdapter.ItemListener<T> adapterCallback;
    /**
     * Kept after it is applied, so setItems can apply it again to the freshly built adapter.
     */
    protected String filterText = null;
    /**
     * A value of 0 means no selection. initRecycler scrolls only when the value is above 0, and
     * setItems resets it to 0.
     */
    private long selectedId = 0;
    protected RecyclerView recyclerView;
    /**
     * Initialized from an overridable method during construction, so an override runs before the
     * subclass's own fields are set. The value is passed to the layout manager's setScrollEnabled.
     */
    private boolean stackFromEnd = defaultStackFromEnd();
    /**
     * The scroll listener, touch helper and undo decoration are kept so setupListeners can remove
     * the previous ones before adding new ones, which stops them from stacking on repeated calls.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private ScrollLinearLayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView.ItemDecoration undoDecoration;

    protected abstract int getLayoutResId();

    /**
     * Called by updateAdapter each time the items or the callback change, so it must return a new
     * adapter. The callback may be null.
     */
    protected abstract RecyclerAdapter<T> createAdapter(ArrayList<T> items, RecyclerAdapter.ItemListener<T> callback);

    /**
     * Does nothing if either argument is null, so a null callback leaves the earlier listeners in
     * place. Otherwise it replaces the scroll listener and detaches the old swipe helper and
     * decoration before attaching new ones.
     */
    private void setupListeners(RecyclerView recyclerView, final RecyclerAdapter.ItemListener<T> listener) {
        if (listener == null || recyclerView == null) {
            return;
        }

        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The report is sent only after scrolling stops. A position of -1 means no row is
                // visible and is reported as null.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    T first = layoutManager.findFirstVisibleItemPosition() >= 0 ? items.get(layoutManager.findFirstVisibleItemPosition()) : null;
                    T last = layoutManager.findLastVisibleItemPosition() >= 0 ? items.get(layoutManager.findLastVisibleItemPosition()) : null;
                    listener.onItemChanged(first, last);
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        if (itemTouchHelper != null) {
            // Attaching to null unhooks the helper from the recycler it was attached to.
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
        if (undoDecoration != null) {
            recyclerView.removeItemDecoration(undoDecoration);
            undoDecoration = null;
        }
        // attach swipe-to-dismiss if items are clickable
        if (listener.isItemClickable()) {
            attachSwipeToDelete(listener);
            attachUndoDecoration();
        }
    }

    /**
     * The id is stored even when no view exists yet, so initRecycler can scroll to it after the
     * view is created.
     */
    public void scrollToId(long id) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(indexOfId(id));
        }
        selectedId = id;
    }

    /**
     * Same as scrollToId, but the target row is placed offset pixels from the top of the list.
     */
    public void scrollToIdWithOffset(long id, final int offset) {
        if (recyclerView != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(indexOfId(id), offset);
        }
        selectedId = id;
    }

    /**
     * Linear scan that returns the first index with a matching id, or -1 if none matches. It needs
     * items to be non-null.
     */
    private int indexOfId(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The layout manager is installed before updateAdapter sets the adapter. Listeners are wired
     * before the adapter is built, so a callback set before view creation takes effect here.
     */
    protected void initRecycler(View base) {
        // recycler
        recyclerView = (RecyclerView) base.findViewById(getRecyclerViewId());
        recyclerView.setHasFixedSize(hasFixedSize());
        // layout
        layoutManager = new ScrollLinearLayoutManager(getActivity());
        layoutManager.setScrollEnabled(stackFromEnd);

        recyclerView.setLayoutManager(layoutManager);
        // listeners
        if (adapterCallback != null) {
            setupListeners(recyclerView, adapterCallback);
        }
        // update
        updateAdapter();
        // scroll to selected
        if (selectedId > 0 && items != null) {
            recyclerView.scrollToPosition(indexOfId(selectedId));
        }
    }

    /**
     * Replacing the list clears the selection and builds a new adapter over the full list. The
     * stored filter is then applied again to that new adapter.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        this.selectedId = 0;

        updateAdapter();

        if (filterText != null) {
            setFilter(filterText);
        }
    }

    /**
     * Before the view exists, the callback is only stored for initRecycler. Afterwards the
     * listeners are rewired and the adapter is rebuilt, because createAdapter receives the
     * callback.
     */
    public void setAdapterCallback(RecyclerAdapter.ItemListener<T> adapterCallback) {
        this.adapterCallback = adapterCallback;
        if (recyclerView != null) {
            setupListeners(recyclerView, adapterCallback);
            updateAdapter();
        }
    }

    /**
     * Finds the item with indexOf, which relies on equals, and only tells the adapter to redraw
     * that row. It does not change selectedId.
     */
    public final void selectItem(T item) {
        if (adapter == null || items == null || item == null) {
            return;
        }

        final int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    protected abstract int getRecyclerViewId();

    /**
     * The filter text is stored even when there is no adapter yet, so a later setItems can apply
     * it.
     */
    public void setFilter(String filter) {
        filterText = filter;

        if (adapter != null) {
            adapter.getFilter().filter(filterText);
        }
    }

    /**
     * Applied to the live layout manager if one exists; otherwise initRecycler reads the stored
     * value.
     */
    public void setStackFromEnd(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
        if (layoutManager != null) {
            layoutManager.setScrollEnabled(stackFromEnd);
        }
    }

    public ArrayList<T> getItems() {
        return items;
    }

    /**
     * Keeps the current adapter and redraws every row. Use it after changing the items list in
     * place.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs the view to have been created, because recyclerView is dereferenced directly. It
     * returns -1 when no row is visible.
     */
    public int getFirstVisiblePosition() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Returns null if there are no items or no row is visible. The same rules apply to
     * getLastVisibleItem.
     */
    public T getFirstVisibleItem() {
        final T first = items != null && getFirstVisiblePosition() >= 0 ? items.get(getFirstVisiblePosition()) : null;

        return first;
    }

    public int getLastVisiblePosition() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.findLastVisibleItemPosition();
    }

    public T getLastVisibleItem() {
        final T last = items == null || getLastVisiblePosition() < 0 ? null : items.get(getLastVisiblePosition());

        return last;
    }

    /**
     * Always throws away the previous adapter and builds a new one whenever items exist.
     */
    protected void updateAdapter() {
        adapter = null;
        if (items != null) {
            adapter = createAdapter(items, adapterCallback);
        }
        if (recyclerView != null && adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    protected boolean hasFixedSize() {
        return true;
    }

    protected boolean defaultStackFromEnd() {
        return true;
    }

    /**
     * Passing 0 as the first argument allows no drag directions, while swipes are allowed both
     * left and right.
     */
    private void attachSwipeToDelete(final RecyclerAdapter.ItemListener<T> callback) {
        final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            boolean initialized;
            Drawable background;
            Drawable icon;
            int iconMargin;

            // The drawables are built lazily on the first draw, when the fragment's context and
            // resources can be read.
            private void initDrawables() {
                background = new ColorDrawable(getContext().getResources().getColor(AppResources.Color2.undo_color));
                icon = ContextCompat.getDrawable(getActivity(), AppResources.Drawable2.ic_close_white_24dp);
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                iconMargin = (int) getResources().getDimension(AppResources.Dimen.ic_close_margin);

                initialized = true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float deltaX, float deltaY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                int position = viewHolder.getAdapterPosition();
                // check if valid
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // init if not initilized
                if (!initialized) {
                    initDrawables();
                }
                // background
                background.setBounds(itemView.getRight() + (int) deltaX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);
                // icon
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = icon.getIntrinsicWidth();
                int intrinsicHeight = icon.getIntrinsicWidth();
                // The icon sits iconMargin in from the right edge and is centered vertically. For
                // example, a 200 px row with a 48 px icon puts its top 76 px below the row top.
                int xMarkLeft = itemView.getRight() - iconMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - iconMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                icon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                icon.draw(c);
                // draw rest
                super.onChildDraw(c, recyclerView, viewHolder, deltaX, deltaY, actionState, isCurrentlyActive);
            }


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is disabled, so no move is ever accepted.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                // The cast assumes every holder is an UpdatableViewHolder. With NoUndo, a swipe
                // schedules nothing on the adapter.
                if (((RecyclerAdapter.UpdatableViewHolder) viewHolder).getUndoBehavior() != RecyclerAdapter.UpdatableViewHolder.UndoBehavior.NoUndo) {
                    adapter.scheduleRemoval(swipedPosition, swipeDir);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // A row already pending removal reports no swipe directions, so it cannot be
                // swiped a second time.
                if (position >= 0 && adapter.isPendingRemoval(position)) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

        };

        // The helper is kept in the field so the next setupListeners call can detach it.
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Paints the undo color into the gap that the remaining rows leave while they animate closed
     * after a removal.
     */
    private void attachUndoDecoration() {
        undoDecoration = new RecyclerView.ItemDecoration() {
            private Drawable background;
            private boolean initialized;

            private void initDrawable() {
                background = new ColorDrawable(getContext().getResources().getColor(AppResources.Color2.undo_color));
                initialized = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initialized) {
                    initDrawable();
                }
                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {
                    int top = 0;
                    int bottom = 0;
                    int right = parent.getWidth();
                    int left = 0;
                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // Children are taken in layout order, so the last child moving down and the
                    // first child moving up border the gap.
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }

                super.onDraw(c, parent, state);
            }

        };
        recyclerView.addItemDecoration(undoDecoration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container; initRecycler finds the recycler
        // inside it.
        final View result = inflater.inflate(getLayoutResId(), container, false);

        initRecycler(result);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Items, callback and adapter are cleared while recyclerView and the listeners stay in
        // place, so setItems must be called again before the list shows data.
        items = null;
        adapterCallback = null;

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }
}

/*
 * Shows one item through a view holder built by a subclass, binding the stored item and listener
 * when its view is created and rebinding when they change later.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.ItemListener;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.UpdatableViewHolder;

public abstract class SingleItemFragment<T> extends BaseTransitionFragment {

    /**
     * A positive value set through setLayoutResId overrides the subclass layout; -1 means
     * getLayoutResId is used.
     */
    protected int layoutResId = -1;
    protected UpdatableViewHolder<T> viewHolder;
    protected T item;
    protected ItemListener<T> listener;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(layoutResId > 0 ? layoutResId : getLayoutResId(), container, false);
        viewHolder = createViewHolder(getActivity(), getChildFragmentManager(), result, listener);
        // The listener is set on the holder here as well as passed to the factory, so it is wired
        // even when a subclass factory ignores that argument.
        viewHolder.setItemListener(listener);
        viewHolder.bind(item);
        return viewHolder.getItemView();
    }

    protected abstract int getLayoutResId();

    protected abstract UpdatableViewHolder<T> createViewHolder(Context context, android.support.v4.app.FragmentManager fm, View inflaterResult, ItemListener<T> listener);

    public void setLayoutResId(int resId) {
        this.layoutResId = resId;
    }

    public void setItem(T item) {
        this.item = item;
        // Before the view exists, or while the fragment is not added, the item is only stored and
        // gets bound in createContentView.
        if (viewHolder != null && isAdded()) {
            viewHolder.bind(item);
        }
    }

    public void setListener(ItemListener<T> listener) {
        this.listener = listener;
        if (viewHolder != null) {
            viewHolder.setItemListener(listener);
        }
    }

    public UpdatableViewHolder<T> getViewHolder() {
        return viewHolder;
    }

    @Override
    public View getTransitionView() {
        // Null until the content view has been created.
        return viewHolder != null ? viewHolder.getTransitionView() : null;
    }

    public void refresh() {
        if (viewHolder != null) {
            viewHolder.bind(item);
        }
    }
}

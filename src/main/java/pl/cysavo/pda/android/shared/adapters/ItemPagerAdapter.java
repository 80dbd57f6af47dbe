/*
 * Pages through the items of a DataSource, one SingleItemFragment per position, and subclasses
 * supply new fragments through createFragment. On the getItem path, fragments are created on
 * demand and cached by position. On the instantiateItem path, FragmentPagerAdapter first attaches
 * or reuses a fragment, which is then rebound. Both paths give the fragment the item at its
 * position and the current listener. The count is read from the data source on every call, and a
 * null list counts as zero.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import pl.cysavo.pda.android.shared.fragments.SingleItemFragment;

public abstract class ItemPagerAdapter<T> extends FragmentPagerAdapter {

    public interface DataSource<T> {
        ArrayList<T> getItems();
    }

    private RecyclerAdapter.ItemListener<T> listener;
    private HashMap<Integer, SingleItemFragment<T>> fragmentCache = new HashMap<>();
    private DataSource<T> dataSource;

    public ItemPagerAdapter(FragmentManager fragmentManager, DataSource<T> datasource) {
        super(fragmentManager);
        this.dataSource = datasource;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentAt(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateFragment(container, position);
    }

    /**
     * Fragments receive the listener only when they are next fetched or instantiated; fragments
     * already shown keep the earlier one.
     */
    public void setListener(RecyclerAdapter.ItemListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dataSource.getItems() == null ? 0 : dataSource.getItems().size();
    }

    /**
     * Rebinding after super means a reused fragment still shows the current item at this position;
     * here position must lie within the list.
     */
    public SingleItemFragment<T> instantiateFragment(ViewGroup container, int position) {

        SingleItemFragment<T> fragment = (SingleItemFragment<T>) super.instantiateItem(container, position);
        fragment.setItem(dataSource.getItems().get(position));
        fragment.setListener(listener);
        return fragment;
    }

    public abstract SingleItemFragment<T> createFragment();

    /**
     * Creates a fragment only on the first request for a position and reuses it afterwards; a
     * position past the end of the list, e.g. 5 with 3 items, binds a null item.
     */
    public SingleItemFragment<T> getFragmentAt(int position) {

        if (!fragmentCache.containsKey(position)) {
            fragmentCache.put(position, createFragment());
        }
        final SingleItemFragment<T> fragment = fragmentCache.get(position);
        fragment.setItem(dataSource.getItems().size() > position ? dataSource.getItems().get(position) : null);
        fragment.setListener(listener);
        return fragment;
    }
}

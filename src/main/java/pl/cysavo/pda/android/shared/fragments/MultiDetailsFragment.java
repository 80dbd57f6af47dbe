/*
 * Shows a list of items as swipeable detail pages, with a circle indicator and a placeholder
 * layout shown while nothing is selected. Items come in through setItems, which builds the pager
 * adapter on first use and only notifies it afterwards; subclasses supply that adapter, and the
 * fragment implements its DataSource, exposing the list through getItems. Swiping to a page
 * reports that item to the listener, at once or after the selection delay, while programmatic
 * selection moves the pager without reporting. The current selection is kept across list updates
 * by matching ids.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.ItemPagerAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter.ItemListener;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.garbevio.m.comboclientmobile.base.Searchable;

public abstract class MultiDetailsFragment<T extends Searchable> extends BaseTransitionFragment implements ItemPagerAdapter.DataSource<T> {

    private View rootView;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private FrameLayout noSelectionLayout;

    private ArrayList<T> items;

    protected ItemPagerAdapter<T> pagerAdapter;
    private T selectedItem;
    protected ItemListener<T> listener;
    /**
     * Delay handed to DelayedActions before a swipe is reported; 0 reports it inside the
     * page-change callback itself.
     */
    private long selectionDelay = 0;
    /**
     * True only while applySelection moves the pager, so the page change it causes is not reported
     * back as a click.
     */
    private boolean suppressCallback = false;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_multi_details, container, false);
        TextView fragmentNoData = (TextView) rootView.findViewById(AppResources.IdRes.no_data_text_view);
        fragmentNoData.setText(getEmptyMessageResId());
        viewPager = (ViewPager) rootView.findViewById(AppResources.IdRes.item_view_pager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                    // Held as final so the delayed callback below reports the view holder of the
                    // page that was selected.
                    final SingleItemFragment<T> fragment = pagerAdapter.getFragmentAt(position);
                    if (!suppressCallback && listener != null) {
                        if (getSelectionDelay() == 0) {
                            listener.onItemClicked(fragment.getViewHolder(), items.get(position));
                        } else {
                            DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
                                @Override
                                public void call() {
                                    // The item is read from the list when the callback runs, so a
                                    // list replaced in the meantime yields whatever item is now at
                                    // that position.
                                    listener.onItemClicked(fragment.getViewHolder(), items.get(position));
                                }
                            }, getSelectionDelay());
                        }
                    }
                }
            });
            pageIndicator = (CirclePageIndicator) rootView.findViewById(AppResources.IdRes.track_page_indicator);
            noSelectionLayout = (FrameLayout) rootView.findViewById(AppResources.IdRes.no_selected_track_layout);
        }
        // Items set before the view was created are applied now that the pager exists.
        if (items != null && items.size() > 0) {
            noSelectionLayout.setVisibility(View.GONE);

            setItems(items);
        }
        return rootView;
    }

    @Override
    public ArrayList<T> getItems() {
        return items;
    }

    public void setSelectionDelay(long delay) {
        this.selectionDelay = delay;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        // The first call with a pager builds the adapter and binds the indicator to the pager;
        // later calls only notify the adapter. Before the view exists neither happens and the list
        // is just stored.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        } else if (viewPager != null) {
            pagerAdapter = createPagerAdapter();
            pagerAdapter.setListener(listener);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
        }
        if (getView() != null) {
            noSelectionLayout.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
        }
        boolean existInList = false;
        // The selection is matched by id to an object in the new list; if none matches it is
        // cleared. A null list clears it as well.
        if (selectedItem != null) {
            for (T i : items != null ? items : new ArrayList<T>()) {
                if (i.getId() == selectedItem.getId()) {
                    // Replaced by the new list's instance so that indexOf in applySelection, which
                    // uses equals, finds its position: with a new list [A id 1, B id 2] and an old
                    // selection with id 2, the pager moves to page 1.
                    selectedItem = i;
                    applySelection(selectedItem, true, true);
                    existInList = true;
                    break;
                }
            }
            if (!existInList) {
                applySelection(null, true, true);
            }
        }
    }

    public void setListener(ItemListener<T> listener) {
        this.listener = listener;
        if (pagerAdapter != null) {
            pagerAdapter.setListener(listener);
        }
    }

    public void select(T item, boolean shouldSuppressCallback) {
        applySelection(item, shouldSuppressCallback, false);
    }


    private void applySelection(T item, boolean shouldSuppressCallback, boolean force) {
        // Selecting the same instance again does nothing unless forced, as setItems does after the
        // list changes.
        if (selectedItem == item && !force) {
            return;
        }
        suppressCallback = shouldSuppressCallback;
        this.selectedItem = item;
        if (noSelectionLayout != null) {
            if (item == null) {
                this.noSelectionLayout.setVisibility(View.VISIBLE);
            } else if (items != null && viewPager != null) {
                this.noSelectionLayout.setVisibility(View.GONE);
                // The pager is moved while suppressCallback is set, so the resulting page
                // selection is not reported to the listener.
                this.viewPager.setCurrentItem(items.indexOf(selectedItem));
            }
        }
        suppressCallback = false;
    }

    protected abstract ItemPagerAdapter<T> createPagerAdapter();

    public long getSelectionDelay() {
        return selectionDelay;
    }

    @Override
    public View getTransitionView() {
        return rootView;
    }

    protected int getEmptyMessageResId() {
        return AppResources.StringRes.pick_up_from_map;
    }

    public SingleItemFragment<T> getCurrentPage() {
        // Null until the first setItems with a pager has created the adapter.
        return pagerAdapter != null ? pagerAdapter.getFragmentAt(viewPager.getCurrentItem()) : null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

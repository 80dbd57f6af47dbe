// Stand-in for antonyt's InfiniteViewPager library (not served here): wraps an adapter and repeats its pages over a large virtual count.
package com.antonyt.infiniteviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class InfinitePagerAdapter extends PagerAdapter {
    /** Virtual pages before the first real page, so the pager can be scrolled back that far. */
    private static final int ROUNDS_BEFORE_START = 1000;

    private final PagerAdapter adapter;
    /** Last virtual position the pager may reach, or -1 for no limit. */
    private int lastPosition = -1;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    /** The virtual position the pager starts on; it shows real page 0. */
    int getStartPosition() {
        return getRealCount() * ROUNDS_BEFORE_START;
    }

    /** Makes the given virtual position the last page that can be scrolled to (pages after it are not offered). */
    public void setLastPosition(int position) {
        if (lastPosition != position) {
            lastPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (getRealCount() == 0)
            return 0;
        return lastPosition >= 0 ? lastPosition + 1 : Integer.MAX_VALUE;
    }

    private int real(int position) {
        return position % getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, real(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, real(position), object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, real(position), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }
}

// Stand-in for antonyt's InfiniteViewPager library (not served here): a ViewPager that starts mid-way through an InfinitePagerAdapter and reports real positions.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof InfinitePagerAdapter)
            super.setCurrentItem(((InfinitePagerAdapter) adapter).getStartPosition(), false);
    }

    /** The position within the wrapped adapter. */
    @Override
    public int getCurrentItem() {
        PagerAdapter adapter = getAdapter();
        int position = super.getCurrentItem();
        if (adapter instanceof InfinitePagerAdapter && ((InfinitePagerAdapter) adapter).getRealCount() > 0)
            return position % ((InfinitePagerAdapter) adapter).getRealCount();
        return position;
    }
}

/*
 * Pages history tracks, one HistoryTrackFragment per position, over a fixed number of pages.
 * getItem creates a fragment with the display flags set once at construction. instantiateItem then
 * sets that page's date range and callback each time it runs, because FragmentPagerAdapter calls
 * getItem only when no fragment for the position already exists in the FragmentManager.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.Date;

import pl.cysavo.pda.android.shared.fragments.HistoryTrackFragment;

public class DatePagerAdapter extends FragmentPagerAdapter {
    private DateRangeProvider dateProvider;
    private int pageCount;
    private boolean scrollingEnabled;
    private boolean dayEnabled;
    private boolean distanceEnabled;
    private boolean timeEnabled;

    /**
     * Supplies each page's start and end dates and also receives the fragments' day-data
     * callbacks.
     */
    public static interface DateRangeProvider extends HistoryTrackFragment.DayDataCallback {
        Date getStartDate(int position);

        Date getEndDate(int position);
    }

    public DatePagerAdapter(FragmentManager fragmentManager, DateRangeProvider provider, int count, boolean scrollingEnabled, boolean dayEnabled, boolean distanceEnabled, boolean timeEnabled) {
        super(fragmentManager);
        dateProvider = provider;
        pageCount = count;
        this.scrollingEnabled = scrollingEnabled;
        this.dayEnabled = dayEnabled;
        this.distanceEnabled = distanceEnabled;
        this.timeEnabled = timeEnabled;
    }

    @Override
    public Fragment getItem(int position) {
        HistoryTrackFragment fragment = new HistoryTrackFragment();
        fragment.setDayEnabled(dayEnabled);
        fragment.setDistanceEnabled(distanceEnabled);
        fragment.setTimeEnabled(timeEnabled);
        fragment.setScrollingEnabled(scrollingEnabled);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HistoryTrackFragment fragment = (HistoryTrackFragment) super.instantiateItem(container, position);
        // Applied on every instantiation, so a fragment restored by the FragmentManager still gets
        // the current provider's range and callback.
        fragment.setTimeRange(dateProvider.getStartDate(position), dateProvider.getEndDate(position));
        fragment.setAdapterCallback(dateProvider);
        return fragment;
    }

    @Override
    public int getCount() {
        // Set in the constructor and never changed here.
        return pageCount;
    }
}

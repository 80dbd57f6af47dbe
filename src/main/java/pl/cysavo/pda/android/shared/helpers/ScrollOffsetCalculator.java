package pl.cysavo.pda.android.shared.helpers;

import android.support.v4.widget.NestedScrollView;
import android.view.View;

import com.sothree.slidinguppanel.ScrollableViewHelper;

/**
 * Adds NestedScrollView, used by the history panels, to the scrollable views the sliding panel
 * understands. The position is the distance scrolled from the edge the panel slides towards.
 */
public class ScrollOffsetCalculator extends ScrollableViewHelper {
    @Override
    public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
        if (scrollableView instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) scrollableView;
            // With no child there is nothing below to measure, so scrollY is used.
            if (isSlidingUp || scrollView.getChildCount() == 0) {
                return scrollView.getScrollY();
            }
            // Remaining distance to the bottom. A child bottom of 2000, height 800 and scrollY 900
            // gives 300.
            return scrollView.getChildAt(0).getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
        }
        return super.getScrollableViewScrollPosition(scrollableView, isSlidingUp);
    }
}

/*
 * Nested scroll view whose scrolling can be switched off and which reports when it reaches its top
 * or bottom edge. While disabled it neither intercepts touches from its children nor accepts the
 * first down event, so no drag starts. On each scroll change it compares the last child's bottom
 * with the visible bottom and calls the edge listener.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LockableScrollView extends NestedScrollView {

    private ScrollEdgeListener scrollListener;
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,  defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, gestures are never taken away from the children.
        return !scrollingEnabled ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            View view = this.getChildAt(this.getChildCount() - 1);
            // diff is 0 exactly at the bottom: a child bottom of 1500, height 500 and scrollY 1000
            // give 0.
            int diff = view.getBottom() - (this.getHeight() + this.getScrollY());

            // When the content exactly fills the view, both calls fire on the same change.
            if (diff == 0) scrollListener.onScrollBottom();
            if (this.getScrollY() == 0) scrollListener.onScrollTop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for ACTION_DOWN means the view does not take the gesture, so its
                // later events are not delivered here.
                return scrollingEnabled ? super.onTouchEvent(ev) : scrollingEnabled;
            default:
                return super.onTouchEvent(ev);
        }
    }

    public void setOnScrollToTopBottomListener(ScrollEdgeListener listener) {
        this.scrollListener = listener;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public interface ScrollEdgeListener {
        void onScrollTop();
        void onScrollBottom();
    }
}

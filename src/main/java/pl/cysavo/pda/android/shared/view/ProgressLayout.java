/*
 * Frame that blocks touches to its children while progress is marked as shown, because
 * interception then returns true and takes every gesture. showProgress and hideProgress only
 * toggle this flag and draw nothing.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ProgressLayout extends FrameLayout {

    private boolean progressShown = false;

    public ProgressLayout(Context context) {
        super(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showProgress() {
        this.progressShown = true;
    }

    public void hideProgress() {
        this.progressShown = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While progress is hidden, FrameLayout's default interception applies.
        return progressShown || super.onInterceptTouchEvent(ev);
    }


}

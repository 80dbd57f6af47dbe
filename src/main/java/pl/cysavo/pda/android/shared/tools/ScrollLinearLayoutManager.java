/*
 * Vertical list layout manager whose scrolling can be switched off at runtime; while disabled it
 * reports that it cannot scroll vertically, so the list does not scroll.
 */
package pl.cysavo.pda.android.shared.tools;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class ScrollLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public ScrollLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}

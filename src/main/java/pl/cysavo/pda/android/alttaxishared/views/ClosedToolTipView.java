/*
 * Fixed tooltip view: the constructor inflates a static layout into this FrameLayout, and nothing
 * in it is bound or changed afterwards.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.alttaxishared.AppResources;

public class ClosedToolTipView extends FrameLayout
{
    public ClosedToolTipView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        View v = inflate(getContext(), AppResources.LayoutRes.view_obj_closed_tool_tip, null);

        addView(v);
    }
}

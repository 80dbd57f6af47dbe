/*
 * Shows alarm events as pages of a pager, passing its header, layout, selection and divider
 * settings to the adapter it creates.
 */
package pl.cysavo.pda.android.shared.fragments;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.ClientSimpleEventAdapter;
import pl.cysavo.pda.android.shared.adapters.ItemPagerAdapter;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class AlarmListFragment2 extends MultiDetailsFragment<ClientSimpleEventData> {

    private boolean showHeader = true;
    private int layoutResId = AppResources.LayoutRes.alarm_layout_extended;
    private boolean multiSelect = false;
    private boolean showDivider = false;

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected ItemPagerAdapter<ClientSimpleEventData> createPagerAdapter() {
        // The adapter receives these values once, when it is created, so setShowHeader and
        // setLayoutResId only take effect if called before that.
        return new ClientSimpleEventAdapter(getChildFragmentManager(), this, multiSelect, showDivider, showHeader, layoutResId);
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }
}

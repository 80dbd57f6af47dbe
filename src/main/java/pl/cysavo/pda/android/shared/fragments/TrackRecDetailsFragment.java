/*
 * Shows track records as swipeable detail pages, using the record list adapter for its pages and
 * inheriting all list and selection handling.
 */
package pl.cysavo.pda.android.shared.fragments;

import pl.cysavo.pda.android.shared.adapters.ClientRecListAdapter;
import pl.cysavo.pda.android.shared.adapters.ItemPagerAdapter;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

public class TrackRecDetailsFragment extends MultiDetailsFragment<ClientRecData> {
    @Override
    protected ItemPagerAdapter<ClientRecData> createPagerAdapter() {
        return new ClientRecListAdapter(getChildFragmentManager(), this);
    }
}

/*
 * Adapts ClientRecData from a data source to ItemPagerAdapter, supplying a new ExtendedRecFragment
 * each time the base class calls createFragment.
 */
package pl.cysavo.pda.android.shared.adapters;

import pl.cysavo.pda.android.shared.fragments.ExtendedRecFragment;
import pl.cysavo.pda.android.shared.fragments.SingleItemFragment;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

public class ClientRecListAdapter extends ItemPagerAdapter<ClientRecData>
{
    public ClientRecListAdapter(android.support.v4.app.FragmentManager fm, DataSource<ClientRecData> dataSource)
    {
        super(fm, dataSource);
    }

    @Override
    public SingleItemFragment<ClientRecData> createFragment()
    {
        return new ExtendedRecFragment();
    }
}

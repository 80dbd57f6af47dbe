/*
 * Supplies a pager adapter over ClientSimpleEventData whose pages are AlarmEventFragment
 * instances, each set up with the layout and the undo, edit and delete flags given to the
 * constructor.
 */
package pl.cysavo.pda.android.shared.adapters;

import pl.cysavo.pda.android.shared.fragments.AlarmEventFragment;
import pl.cysavo.pda.android.shared.fragments.SingleItemFragment;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

/**
 * Adapter, implementacja przewijania komórek typu SimpleEvent.
 */
public class ClientSimpleEventAdapter extends ItemPagerAdapter<ClientSimpleEventData> {

    private boolean canUndo;

    private int layoutId;

    private boolean allowEdit, allowDelete;

    public ClientSimpleEventAdapter(android.support.v4.app.FragmentManager activity, DataSource<ClientSimpleEventData> dataSource, boolean canUndo, boolean allowEdit, boolean allowDelete, int layoutId) {
        super(activity, dataSource);
        this.canUndo = canUndo;
        this.layoutId = layoutId;
        this.allowEdit = allowEdit;
        this.allowDelete = allowDelete;
    }

    @Override
    public SingleItemFragment<ClientSimpleEventData> createFragment() {
        // Each call builds a new fragment; canUndo, allowEdit and allowDelete go in as the last
        // three display flags, and the first two are always passed as false.
        AlarmEventFragment fragment = new AlarmEventFragment();
        fragment.setLayoutResId(layoutId);
        fragment.setDisplayFlags(false, false, canUndo, allowEdit, allowDelete);
        return fragment;
    }
}

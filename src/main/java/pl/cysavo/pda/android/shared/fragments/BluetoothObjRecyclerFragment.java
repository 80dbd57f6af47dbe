/*
 * Configures RecyclerListFragment to list BluetoothObjData items: it supplies the layout, the
 * recycler view id and a BluetoothObjAdapter built from the hosting activity, the given items and
 * the item listener.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.BluetoothObjAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.BluetoothObjData;

public class BluetoothObjRecyclerFragment extends RecyclerListFragment<BluetoothObjData> {

	@Override
	protected int getLayoutResId() {
		return AppResources.LayoutRes.fragment_bluetooth_obj_recycler;
	}

	@Override
	protected RecyclerAdapter<BluetoothObjData> createAdapter(ArrayList<BluetoothObjData> items, RecyclerAdapter.ItemListener<BluetoothObjData> listener) {
		return new BluetoothObjAdapter(getActivity(), items, listener);
	}

	@Override
	protected int getRecyclerViewId() {
		return AppResources.IdRes.recycler_view;
	}

	@Override
	protected FrameLayout getProgressContainer() {
		// Returns null, so this list supplies no progress container.
		return null;
	}

}

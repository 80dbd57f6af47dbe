/*
 * Hosts a recycler list and a loading view in a driving ranking layout, arranging the list in one
 * column or in a grid whose column count comes from the arguments. The host context must implement
 * ListInteractionListener, whose method receives a selected aggressive-driving item.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.shared.AppResources;
import pl.garbevio.m.comboclientmobile.model.ClientAggressiveDrivingData;

public class RecyclerListFragment2 extends Fragment {

    private int columnCount;
    private ListInteractionListener listener;
    private RecyclerView recyclerView;
    private FrameLayout loadingView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListInteractionListener) {
            listener = (ListInteractionListener) context;
        } else {
            // Attaching to a context without the listener interface fails immediately with this
            // exception.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key reads as 0, as does having no arguments at all, and both give a
            // single-column list.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_drivingstylerankingitem_list, container, false);


        loadingView = (FrameLayout) view.findViewById(AppResources.IdRes.loadingProgress);
        recyclerView = (RecyclerView) view.findViewById(AppResources.IdRes.list);

        if (recyclerView != null) {
            Context context = view.getContext();
            // Counts of 0 or 1 give a vertical linear list; 3 gives a grid three columns wide.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
        }


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to the old activity.
        listener = null;
    }


    public interface ListInteractionListener {
        void onDrivingItemSelected(ClientAggressiveDrivingData item);
    }
}

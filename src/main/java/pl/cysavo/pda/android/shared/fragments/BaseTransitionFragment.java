/*
 * Gives subclasses a shared-element transition name. Subclasses build the content view and name
 * the view to tag, and onCreateView applies the name right after the content view is made.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTransitionFragment extends Fragment {
    protected String transitionName = null;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract View getTransitionView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, savedInstanceState);

        // transitionName is applied only here, so it has to be set before the view is created.
        if (transitionName != null) {
            applyTransitionName(transitionName);
        }

        return view;
    }

    private void applyTransitionName(String transitionName) {
        // Transition names exist only from Lollipop on; older devices and a null transition view
        // are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getTransitionView() != null) {
            getTransitionView().setTransitionName(transitionName);
        }
    }
}

package pl.cysavo.pda.android.shared.fragments;

import android.support.v4.app.Fragment;

/**
 * Bazowy fragment
 */
public abstract class BaseFragment extends Fragment {
}

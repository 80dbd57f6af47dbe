package pl.cysavo.pda.android.shared.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment transactions that take effect before the method returns.
 */
public class FragmentTransactions {

    private static void commit(FragmentManager manager, FragmentTransaction transaction, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        manager.executePendingTransactions();
    }

    /**
     * Shows the fragment, adding it first when it is not added yet (fragments declared in a layout
     * are already added).
     */
    public static void addFragment(FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = manager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(fragment, null);
        }
        commit(manager, transaction.show(fragment), addToBackStack);
    }

    /**
     * Hides the fragment; it stays added, so addFragment can show it again.
     */
    public static void removeFragment(FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        commit(manager, manager.beginTransaction().hide(fragment), addToBackStack);
    }

    public static void replaceFragment(FragmentManager manager, int containerId, Fragment fragment, boolean addToBackStack) {
        commit(manager, manager.beginTransaction().replace(containerId, fragment), addToBackStack);
    }
}

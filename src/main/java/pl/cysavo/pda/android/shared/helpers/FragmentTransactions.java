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
            // A null name adds an unnamed back-stack entry, which Back pops.
            transaction.addToBackStack(null);
        }
        // commit throws IllegalStateException once the activity has saved its state.
        transaction.commit();
        // Runs the commit at once, so the change is visible when the method returns. This must not
        // be called while the manager is already executing transactions.
        manager.executePendingTransactions();
    }

    /**
     * Takes the fragment out of view; it stays added (HistoryActivity's detail fragments are
     * declared in its layout), so removeFragment can bring it back.
     */
    public static void addFragment(FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        commit(manager, manager.beginTransaction().hide(fragment), addToBackStack);
    }

    /**
     * Brings a fragment taken out of view by addFragment back into view.
     */
    public static void removeFragment(FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        commit(manager, manager.beginTransaction().show(fragment), addToBackStack);
    }

    public static void replaceFragment(FragmentManager manager, int containerId, Fragment fragment, boolean addToBackStack) {
        commit(manager, manager.beginTransaction().replace(containerId, fragment), addToBackStack);
    }
}

/*
 * Supplies the account screen's user data and payment list, and lets MyAccountFragment instances
 * register and unregister as listeners for user data and for payments separately. Each add has a
 * matching remove.
 */
package pl.cysavo.pda.android.alttaxishared.interfaces;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.activities.MyAccountActivity;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentData;

public interface AccountDataSource {
    AltTaxiUserData getUserData();

    ArrayList<ClientPaymentData> getPayments();

    /**
     * Data and payment listeners are registered separately, so a fragment that wants both must
     * call both add methods.
     */
    void addDataListener(MyAccountActivity.MyAccountFragment listener);

    void removeDataListener(MyAccountActivity.MyAccountFragment listener);

    void addPaymentListener(MyAccountActivity.MyAccountFragment listener);

    void removePaymentListener(MyAccountActivity.MyAccountFragment listener);
}

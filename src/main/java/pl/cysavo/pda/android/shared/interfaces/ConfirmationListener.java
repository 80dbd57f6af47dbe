/*
 * Two callbacks, one for confirming and one for dismissing.
 */
package pl.cysavo.pda.android.shared.interfaces;

public interface ConfirmationListener {
    void onConfirm();
    void onDismiss();
}

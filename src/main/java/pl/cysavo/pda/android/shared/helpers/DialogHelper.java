/*
 * Builds and immediately shows modal alert dialogs from string resource ids or plain strings, and
 * returns each shown AlertDialog so callers can dismiss it later. Every button listener first
 * checks for a null callback and then forwards the click to one of two small interfaces, so a
 * caller can pass null to get a dialog that only closes. Most variants are made non-cancelable so
 * the user must pick a button; showYesNoCancelDialog is explicitly cancelable and
 * showTitledChoiceDialog keeps the builder's default. No cancel listener is set anywhere, so
 * closing a cancelable dialog with back or an outside tap reaches no callback.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import pl.cysavo.pda.android.shared.AppResources;

public class DialogHelper {

    /**
     * Shows a fixed error title with one OK button whose listener is null, so pressing it only
     * closes the dialog and the caller learns nothing of it.
     */
    public static AlertDialog showErrorDialog(Context context, int message) {
        return new AlertDialog.Builder(context)
                .setTitle(AppResources.StringRes.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppResources.StringRes.ok, null)
                .show();
    }

    /**
     * A single-button dialog with a title: only onPositive can ever be called, so implementers may
     * leave onNegative empty.
     */
    public static AlertDialog showTitledActionDialog(Context context, int title, int message, int actionText, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                }).show();
    }

    /**
     * Same as showTitledActionDialog but without a title.
     */
    public static AlertDialog showActionDialog(Context context, int message, int actionText, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                }).show();
    }

    /**
     * Resolves the message resource to a string and delegates to showYesNoDialog, so the buttons
     * are Yes and No rather than a custom action label.
     */
    public static AlertDialog showResourceActionDialog(Context context, int message, DialogCallback callback) {
        return showYesNoDialog(context, context.getString(message), callback);
    }

    /**
     * The only variant that reports three outcomes, with onNeutral tied to the Cancel button;
     * because it is cancelable, a back press or outside tap closes it without calling any listener
     * method.
     */
    public static AlertDialog showYesNoCancelDialog(Context context, int message, final ConfirmListener confirmListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(AppResources.StringRes.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmListener != null) {
                            confirmListener.onPositive();
                        }
                    }
                })
                .setNegativeButton(AppResources.StringRes.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmListener != null) {
                            confirmListener.onNegative();
                        }
                    }
                })
                .setNeutralButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmListener != null) {
                            confirmListener.onNeutral();
                        }
                    }
                })
                .show();
    }

    /**
     * The caller supplies every label as a string; positive maps to onPositive and negative to
     * onNegative.
     */
    public static AlertDialog showLabeledChoiceDialog(Context context, String title, String positive, String negative, String body, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onNegative();
                        }
                    }
                }).show();
    }

    /**
     * Although it takes a DialogCallback, it adds only a positive button, so only onPositive is
     * ever reached.
     */
    public static AlertDialog showTwoButtonDialog(Context context, String title, String body, String button, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                })
                .show();
    }

    /**
     * Yes and No labels come from AppResources; the dialog is not cancelable, so exactly one of
     * the two callback methods runs once the user answers.
     */
    public static AlertDialog showYesNoDialog(Context context, String message, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppResources.StringRes.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                })
                .setNegativeButton(AppResources.StringRes.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onNegative();
                        }
                    }
                })
                .show();
    }

    /**
     * Its arguments come in the order title, body, positive, negative, unlike
     * showLabeledChoiceDialog. Without setCancelable it stays cancelable by default, and it can
     * then be dismissed without either callback running.
     */
    public static AlertDialog showTitledChoiceDialog(Context context, String title, String body, String positive, String negative, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.onNegative();
                        }
                    }
                })
                .show();
    }


    /**
     * Receiver for the dialogs above; the single-button variants call only onPositive.
     */
    public interface DialogCallback {
        void onPositive();

        void onNegative();
    }

    /**
     * Receiver for showYesNoCancelDialog, one method per button.
     */
    public interface ConfirmListener {
        void onPositive();

        void onNegative();

        void onNeutral();
    }
}

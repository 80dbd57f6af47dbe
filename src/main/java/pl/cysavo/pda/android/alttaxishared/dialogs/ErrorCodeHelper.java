/*
 * Maps numeric error codes to string resources and shows them to the user. getErrorResId turns a
 * code into a resource id, defaulting to the unknown-error text for any code not listed. showError
 * logs the code with its text, shows a titled dialog with an OK button while the activity is still
 * alive, and tells the caller whether that code should close the current screen. Both methods are
 * static and keep no state besides the logger.
 */
package pl.cysavo.pda.android.alttaxishared.dialogs;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;

public class ErrorCodeHelper {

    private static Logger log = LoggerFactory.getLogger(ErrorCodeHelper.class);

    /**
     * Every case assigns an id and breaks, and several codes share one message, such as -16 and
     * -17 or -110 and -111. Codes that are not listed, such as 0 or 6, keep error_unknown.
     */
    public static int getErrorResId(int ec){

        int resId=AppResources.StringRes.error_unknown;

        switch (ec){
            //general
            case 1: resId=AppResources.StringRes.no_error; break;
            case 3: resId=AppResources.StringRes.error_connection; break;
            case 4: resId=AppResources.StringRes.error_bluetooth; break;
            case 5: resId=AppResources.StringRes.error_device_did_not_send_required_signal; break;
            case -1: resId=AppResources.StringRes.error_system_internal; break;
            case -10: resId=AppResources.StringRes.error_not_authenticated; break;
            case -11: resId=AppResources.StringRes.error_not_authorized; break;

            //logowanie
            case -20: resId=AppResources.StringRes.error_user_name_not_found; break;
            case -21: resId=AppResources.StringRes.error_invalid_password; break;
            case 2: resId =AppResources.StringRes.error_account_inactive; break;
            case -13: resId =AppResources.StringRes.error_account_not_active; break;
            case -12: resId =AppResources.StringRes.error_email_not_verified;
                break;
            case -15: resId=AppResources.StringRes.error_account_not_accepted; break;
            case -14: resId=AppResources.StringRes.error_account_acceptance_pending; break;
            case -16: resId=AppResources.StringRes.error_AccountAcceptancePendingAgain; break;
            case -17: resId=AppResources.StringRes.error_AccountAcceptancePendingAgain; break;
            case -18: resId=AppResources.StringRes.error_AccountLocked_MaxUnsuccessfulLoginAttemptsExceeded; break;

            //inf. o kliencie
            case -22: resId=AppResources.StringRes.Error_UserAlreadyRegistered; break;
            case -23: resId=AppResources.StringRes.Error_UpdateOtherAccountNotAllowed; break;
            case -24: resId=AppResources.StringRes.Error_UpdateDrivingLicenseNotAllowed; break;

            //rezerwacje i korzystanie z samochodów
            case -100: resId=AppResources.StringRes.error_obj_unavailable; break;
            case -101: resId=AppResources.StringRes.error_another_rent_in_progress; break;
            case -102: resId=AppResources.StringRes.error_no_reservation; break;
            case -103: resId=AppResources.StringRes.error_no_usage; break;
            case -104: resId=AppResources.StringRes.error_send_command_failed;
                break;
            case -105: resId=AppResources.StringRes.error_incorrect_obj_state;
                break;
            case -107: resId=AppResources.StringRes.error_usage_in_progress; break;
            case -106: resId=AppResources.StringRes.error_another_usage_in_progress; break;
            case -108: resId=AppResources.StringRes.error_device_disconnected; break;
            case -109: resId=AppResources.StringRes.error_stop_usage_not_allowed_in_current_location; break;

            //pay u
            case -2: resId=AppResources.StringRes.error_payu; break;
            case -30: resId=AppResources.StringRes.error_payment_credit_card_not_active; break;
            case -31: resId=AppResources.StringRes.error_payment_last_transaction_in_progress; break;

            //reservation
            case -112: resId=AppResources.StringRes.error_InvalidFutureReservation; break;
            case -113: resId=AppResources.StringRes.error_AnotherFutureReservationPlanned; break;
            case -115: resId=AppResources.StringRes.error_FutureReservationDatesInvalid; break;
            case -111: resId=AppResources.StringRes.error_ObjectUnavailableForFutureReservation; break;
            case -110: resId=AppResources.StringRes.error_ObjectUnavailableForFutureReservation; break;
            case -114: resId=AppResources.StringRes.error_FutureReservationMaxCountExceeded; break;
            case -116: resId=AppResources.StringRes.error_FutureReservationConvertedIntoRent; break;
            case -117: resId=AppResources.StringRes.error_FutureReservationAlreadyCancelled; break;

            //baza serwerów
            case -2147483647: resId=AppResources.StringRes.error_connection; break;
            case -2147483646: resId=AppResources.StringRes.error_server_unknown; break;
        }

        return resId;
    }

    /**
     * Shows the error without a dialog callback.
     */
    public static boolean showError(Activity activity, int ec){
        return showError(activity, ec, null);
    }

    public static boolean showError(Activity activity, int ec, DialogHelper.DialogCallback callback){

        int resId=getErrorResId(ec);

        // The message text is resolved only when there is an activity; with a null activity the
        // log shows "null" for both values and no dialog appears.
        log.error("ErrorCodeHelper; "+(activity != null ? activity.toString() : "null")+"; ErrorCode: "+ec+"; ErrorText: "+(activity != null?activity.getString(resId):"null"));

        // A finishing activity gets no dialog, but the log line and the return value are still
        // produced.
        if (activity != null && !activity.isFinishing()) {
            DialogHelper.showTitledActionDialog(activity,
                    AppResources.StringRes.error,
                    resId,
                    AppResources.StringRes.ok,
                    callback);
        }

        boolean closeActivity;

        // Codes -101 to -103 and -106 to -109 return true so the caller can close the screen, and
        // every other code, including unknown ones, returns false. This result does not depend on
        // whether the dialog was shown.
        switch (ec){
            case -101:
            case -102:
            case -103:
            case -106:
            case -107:
            case -108:
            case -109:
                closeActivity=true;
                break;

            default:
                closeActivity=false;
        }

        return closeActivity;
    }
}

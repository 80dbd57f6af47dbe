/*
 * Lets the user pick a company or a personal payment card and then either returns the chosen
 * payment id or books a reservation with it. start() packs the subtitle, object id and reservation
 * flag into the intent. initContent reads the flag and binds views, and onReadyToLoad loads the
 * object's cost data and cover photo plus the user's payment data. showPaymentCards fills the card
 * views and may preselect a card, and onClick handles selection and saving. The chosen payment id,
 * the two payment records and reservationFailed are shared across these callbacks, and every exit
 * reports reservationFailed under the ERROR_CODE extra.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cooltechworks.creditcarddesign.CreditCardView;
import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Currency;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentData;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentDataList;
import pl.cysavo.pda.android.alttaxishared.data.MoneyBox;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.alttaxishared.views.ObjCostView;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjMediaData;
import pl.cysavo.pda.android.shared.data.ClientObjMediaDataList;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;

public class CreditCardActivity extends BaseClientListActivity implements View.OnClickListener {
    /**
     * Card views are looked up only once payment data is non-empty, so they stay null until
     * showPaymentCards fills them.
     */
    private CreditCardView companyCardView;
    private CreditCardView privateCardView;
    private TextView companyCardErrorText;
    private TextView privateCardErrorText;
    private ObjCostView objCostView;

    /**
     * Each holds the last entry of its type in the loaded list, or null when the user has no card
     * of that type; onClick and selectCard read them without a null check.
     */
    private ClientPaymentData personalPaymentData = null;
    private ClientPaymentData companyPaymentData = null;

    /**
     * Stays -1 until selectCard runs; it is returned as the payment id or sent with the
     * reservation.
     */
    private int selectedPaymentId = -1;
    /**
     * When true, the save button submits a reservation here; when false, it only returns the
     * chosen payment id to the caller.
     */
    private boolean addReservation = false;

    private ClientObjData objData;
    /**
     * Set true by a reservation error and sent back as ERROR_CODE when the screen is cancelled, so
     * the caller learns that a submit attempt failed.
     */
    private boolean reservationFailed = false;

    /**
     * Opens this screen for a result; the extra keys written here must match the ones read in
     * initContent, onReadyToLoad and submitReservation.
     */
    public static void start(Activity activity, int requestCode, String subtitle, boolean addReservation, Integer reservationForObj) {
        Bundle params = new Bundle();
        Intent intent = new Intent(activity, CreditCardActivity.class);
        intent.putExtra("SUBTITLE_REQUEST_KEY", subtitle);
        intent.putExtra("RESERVATION_FOR_OBJ_ID_REQUEST_KEY", reservationForObj);
        intent.putExtra("ADD_RESERVATION_ID_REQUEST_KEY", addReservation);
        activity.startActivityForResult(intent, requestCode, params);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        addReservation = getIntent().getBooleanExtra("ADD_RESERVATION_ID_REQUEST_KEY", false);

        setContentView(AppResources.LayoutRes.activity_credit_card);

        objCostView = (ObjCostView) findViewById(AppResources.IdRes.obj_cost_view);
        companyCardErrorText = (TextView) findViewById(AppResources.IdRes.company_card_error_text);
        privateCardErrorText = (TextView) findViewById(AppResources.IdRes.private_card_error_text);
    }

    @Override
    protected void onReadyToLoad() {
        setupToolbar(AppResources.IdRes.confirmation_toolbar, getString(AppResources.StringRes.confirm_reservation),
                getIntent().getStringExtra("SUBTITLE_REQUEST_KEY"), AppResources.DrawableRes.ic_arrow_back_white_24dp, true,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onListExpanded();
                    }
                });

        // The object is looked up by the id from the intent (default -1); if none is found the
        // cost view is hidden and only payment data is loaded.
        objData = ClientDataManager.getInstance().getObj(getIntent().getIntExtra("RESERVATION_FOR_OBJ_ID_REQUEST_KEY", -1));
        if (objData != null) {
            objCostView.setVisibility(View.VISIBLE);
            objCostView.setObjData(objData);

            // Each request shows progress under its own tag and hides it in onDone, which runs
            // after both success and error.
            showProgress("objMediaData");
            AltTaxiApi.getObjMediaData(objData.ObjId, ClientObjMediaData.MediaTypes.CoverPhoto, new BaseEngine.ResultCallback<ClientObjMediaDataList>() {
                @Override
                public void onResult(ClientObjMediaDataList data) {
                    // Results arriving after the screen began finishing are dropped so closing
                    // views are not updated.
                    if (!isFinishing()) {
                        objCostView.setObjMediaData(data);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    ErrorCodeHelper.showError(CreditCardActivity.this, errorCode);
                }

                @Override
                public void onDone() {
                    hideProgress("objMediaData");
                }
            });
        } else {
            objCostView.setVisibility(View.GONE);
        }

        showProgress("paymentData");
        AltTaxiApi.getPaymentData(new BaseEngine.ResultCallback<ClientPaymentDataList>() {
                                      @Override
                                      public void onResult(ClientPaymentDataList data) {
                                          if (!isFinishing()) {
                                              showPaymentCards(data);
                                          }
                                      }

                                      @Override
                                      public void onError(int errorCode) {
                                          ErrorCodeHelper.showError(CreditCardActivity.this, errorCode);
                                      }

                                      @Override
                                      public void onDone() {
                                          hideProgress("paymentData");
                                      }
                                  }
        );
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected boolean requiresLocation() {
        return false;
    }

    @Override
    protected ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis() {
        return null;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        // Progress indicators for this screen are drawn in the confirmation frame layout.
        return (ProgressLayout) findViewById(AppResources.IdRes.confirmation_frame_layout);
    }

    /**
     * Sends the reservation with the object, the chosen payment id and a money box id (0 when none
     * is used), keeping the default progress up until onDone.
     */
    private void submitReservation(int objId, int paymentId, long moneyBoxId) {
        startDefaultProgress();
        AltTaxiApi.startReservation(new ReservationData(objId, paymentId, moneyBoxId), new BaseEngine.ResultCallback<RentData>() {
            @Override
            public void onResult(RentData data) {

                // The payment type comes from comparing the chosen id with the personal card, e.g.
                // personal id 7 and selected 7 gives PersonalCreditCard; any other id, or no
                // personal card, gives CompanyCreditCard.
                onReservationConfirmed(data.isFromFutureReservation(), (personalPaymentData != null && selectedPaymentId == personalPaymentData.PaymentId) ? ClientPaymentData.Types.PersonalCreditCard : ClientPaymentData.Types.CompanyCreditCard);
                if (!isFinishing()) {
                    // The literal "30" in the confirmation text is replaced with the user's
                    // MaxCarSharingReservationDuration before the dialog is shown.
                    DialogHelper.showTwoButtonDialog(CreditCardActivity.this, getIntent().getStringExtra("SUBTITLE_REQUEST_KEY"), getString(AppResources.StringRes.confirmation_info_text).replace("30", Integer.toString(AltTaxiApi.getUserData().MaxCarSharingReservationDuration)), getString(AppResources.StringRes.ok), new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            // Confirming the dialog closes with RESULT_OK and ERROR_CODE false.
                            reservationFailed = false;
                            Intent intent = new Intent();
                            intent.putExtra("ERROR_CODE", reservationFailed);
                            setResult(RESULT_OK, intent);
                            closeScreen();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                }
            }

            @Override
            public void onError(final int errorCode) {
                // Recorded before the error dialog so that a later cancel reports the failure.
                reservationFailed = true;
                ErrorCodeHelper.showError(CreditCardActivity.this, errorCode, new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Only error code -31 gets extra handling: the log is sent by email and
                        // the screen closes as cancelled; other errors leave the screen open.
                        if (errorCode == -31) {
                            ((AltTaxiApplication) getApplication()).sendLogByEmail(CreditCardActivity.this);
                            onListExpanded();
                        }
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            }

            @Override
            public void onDone() {
                endDefaultProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same cancel path, so the caller always gets RESULT_CANCELED with
        // the ERROR_CODE extra.
        onListExpanded();
    }

    @Override
    public void onClick(View view) {
        // A card is selectable only when its CardStatus is 1; a click on a card with any other
        // status does nothing.
        if (view.getId() == AppResources.IdRes.confirmation_company_card && companyPaymentData.CardStatus == 1) {
            selectCard(true);
        } else if (view.getId() == AppResources.IdRes.confirmation_private_card && personalPaymentData.CardStatus == 1) {
            selectCard(false);
        } else if (view.getId() == AppResources.IdRes.confirmation_cancel_button) {
            onListExpanded();
        } else if (view.getId() == AppResources.IdRes.confirmation_save_button) {
            if (addReservation) {
                // Progress starts here and is ended by submitReservation's onDone, or by onError
                // below if the money box request fails.
                startDefaultProgress();

                AltTaxiApi.getMoneyBox(new BaseEngine.ResultCallback<MoneyBox>() {
                    @Override
                    public void onResult(final MoneyBox moneyBox) {
                        if (!isFinishing()) {
                            // A positive balance offers to use the money box, shown with the
                            // balance and the PLN symbol; choosing later, or having no balance,
                            // submits with money box id 0.
                            if (moneyBox != null && moneyBox.Balance > 0) {
                                DialogHelper.showLabeledChoiceDialog(CreditCardActivity.this, getString(AppResources.StringRes.use_money_box), getString(AppResources.StringRes.use), getString(AppResources.StringRes.later), getString(AppResources.StringRes.money_box_state) + " " + moneyBox.Balance + " " + Currency.getInstance("PLN").getSymbol(), new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        submitReservation(objData.ObjId, selectedPaymentId, moneyBox.MoneyBoxId);
                                    }

                                    @Override
                                    public void onNegative() {
                                        submitReservation(objData.ObjId, selectedPaymentId, 0);
                                    }
                                });
                            } else {
                                submitReservation(objData.ObjId, selectedPaymentId, 0);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        endDefaultProgress();
                        ErrorCodeHelper.showError(CreditCardActivity.this, errorCode);
                    }

                    @Override
                    public void onDone() {
                        // Progress stays visible until the reservation request completes
                    }
                });
            } else {
                // Without the reservation flag, saving only returns the selected payment id.
                startLocationUpdates();
            }
        }
    }


    private void showPaymentCards(ArrayList<ClientPaymentData> paymentDataList) {
        // An empty list shows an info dialog whose OK closes the screen as cancelled.
        if (paymentDataList.size() == 0) {
            DialogHelper.showTitledActionDialog(this, AppResources.StringRes.info, AppResources.StringRes.no_payment_data_info, AppResources.StringRes.ok, new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    CreditCardActivity.this.onListExpanded();
                }

                @Override
                public void onNegative() {
                }
            });
        } else {
            companyCardView = (CreditCardView) findViewById(AppResources.IdRes.confirmation_company_card);
            privateCardView = (CreditCardView) findViewById(AppResources.IdRes.confirmation_private_card);
            LinearLayout companyCardLayout = (LinearLayout) findViewById(AppResources.IdRes.company_card_layout);
            LinearLayout privateCardLayout = (LinearLayout) findViewById(AppResources.IdRes.private_card_layout);

            // When several entries share a type, the later one replaces the earlier; types other
            // than the two card types are ignored.
            for (ClientPaymentData item : paymentDataList) {
                if (item.Type == ClientPaymentData.Types.PersonalCreditCard.getValue()) {
                    personalPaymentData = item;
                } else if (item.Type == ClientPaymentData.Types.CompanyCreditCard.getValue()) {
                    companyPaymentData = item;
                }
            }

            // A card is preselected only when exactly one card type exists and its status is 1;
            // with both types present the user must click one.
            if (companyPaymentData == null) {
                companyCardLayout.setVisibility(View.GONE);
                if (personalPaymentData != null && personalPaymentData.CardStatus == 1) {
                    selectCard(false);
                }
            } else {
                companyCardLayout.setVisibility(View.VISIBLE);
                companyCardView.setCardNumber(companyPaymentData.CardNumber);
                companyCardView.setCardExpiry(companyPaymentData.getExpirationDateString());
                // The holder name is built from the user's Name and Surname, since payment data
                // carries none.
                companyCardView.setCardHolderName(AltTaxiApi.getUserData().Name + " " + AltTaxiApi.getUserData().Surname);

                // Status 0 shows the card_status_new text; any other status except 1 shows the
                // authorization error text.
                if (companyPaymentData.CardStatus != 1) {
                    companyCardErrorText.setVisibility(View.VISIBLE);
                    companyCardErrorText.setText((companyPaymentData.CardStatus == 0) ? AppResources.StringRes.card_status_new : AppResources.StringRes.card_authorization_error);
                } else {
                    companyCardErrorText.setVisibility(View.GONE);
                }
            }

            if (personalPaymentData == null) {
                privateCardLayout.setVisibility(View.GONE);
                if (companyPaymentData != null && companyPaymentData.CardStatus == 1) {
                    selectCard(true);
                }
            } else {
                privateCardLayout.setVisibility(View.VISIBLE);
                privateCardView.setCardNumber(personalPaymentData.CardNumber);
                privateCardView.setCardExpiry(personalPaymentData.getExpirationDateString());
                privateCardView.setCardHolderName(AltTaxiApi.getUserData().Name + " " + AltTaxiApi.getUserData().Surname);

                if (personalPaymentData.CardStatus != 1) {
                    privateCardErrorText.setVisibility(View.VISIBLE);
                    privateCardErrorText.setText((personalPaymentData.CardStatus == 0) ? AppResources.StringRes.card_status_new : AppResources.StringRes.card_authorization_error);
                } else {
                    privateCardErrorText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stores the chosen card's payment id, highlights its layout with the theme accent colour,
     * clears the other layout's background to colour 0 and enables the save button.
     */
    private void selectCard(boolean isCompany) {
        if (isCompany) {
            selectedPaymentId = companyPaymentData.PaymentId;
            findViewById(AppResources.IdRes.confirmation_company_layout).setBackgroundColor(ThemeAttributes.resolveData(this, AppResources.AttrRes.colorAccent));
            findViewById(AppResources.IdRes.confirmation_private_layout).setBackgroundColor(0);
            findViewById(AppResources.IdRes.confirmation_save_button).setEnabled(true);
        } else {
            selectedPaymentId = personalPaymentData.PaymentId;
            findViewById(AppResources.IdRes.confirmation_company_layout).setBackgroundColor(0);
            findViewById(AppResources.IdRes.confirmation_private_layout).setBackgroundColor(ThemeAttributes.resolveData(this, AppResources.AttrRes.colorAccent));
            findViewById(AppResources.IdRes.confirmation_save_button).setEnabled(true);
        }
    }


    /**
     * Cancel path: RESULT_CANCELED carrying whether the last reservation attempt
     * failed.
     */
    private void onListExpanded() {

        // Always RESULT_CANCELED; ERROR_CODE tells the caller whether a reservation submitted here
        // failed.
        Intent intent = new Intent();
        intent.putExtra("ERROR_CODE", reservationFailed);
        setResult(RESULT_CANCELED, intent);
        closeScreen();


    }

    private void startLocationUpdates() {
        // Success path when no reservation is made: RESULT_OK with the selected id, which is -1 if
        // no card was chosen.
        Intent intent = new Intent();
        intent.putExtra("PAYMENT_ID_RESULT_KEY", selectedPaymentId);
        setResult(RESULT_OK, intent);
        closeScreen();
    }
}

/*
 * Shows the user's personal and company credit cards: each slot has either an add button or, once
 * a card is on file, a card preview, a remove button and a status text. setUserAndPayments sorts a
 * payment list into the two slots, redraws both and then schedules a reload. That reload fetches
 * payment data and calls setUserAndPayments again, so the view re-polls every five seconds while
 * its Activity is not finishing. Removing a card redraws from the other card alone, and adding is
 * handed to the OnAddCreditCardListener, for a company card only after invoice data are saved.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cooltechworks.creditcarddesign.CreditCardView;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentData;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentDataList;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.fragments.InvoiceEditFragment;
import pl.cysavo.pda.android.shared.activities.ProgressActivity;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class RegisterPaymentView extends AbstractContentView {
    public interface OnAddCreditCardListener {
        void onAddCreditCard(ClientPaymentData.Types type);
    }

    /**
     * Last user passed to setUserAndPayments, possibly null; the company add flow edits and saves
     * this object.
     */
    private AltTaxiUserData userData;
    /**
     * Last non-null user, used to redraw after a removal; it starts as an empty AltTaxiUserData so
     * a removal before any data arrives still has a non-null user.
     */
    private AltTaxiUserData cachedUserData = new AltTaxiUserData();

    /**
     * Widget fields have no initializer because bindViews assigns them from the superclass
     * constructor; an initializer would reset them to null afterwards.
     */
    private Button privateCreditCardButton;
    private Button removePrivateCreditCardButton;

    private Button companyCreditCardButton;
    private Button removeCompanyCreditCardButton;

    private OnAddCreditCardListener addCreditCardListener;
    private ViewGroup privateCardLayout;
    private CreditCardView privateCreditCardView;
    private ViewGroup companyCardLayout;
    private CreditCardView companyCreditCardView;

    /**
     * Filled by setUserAndPayments; the remove flows read their PaymentId, and each removal keeps
     * the other slot.
     */
    private ClientPaymentData companyPayment = null;
    private ClientPaymentData personalPayment = null;

    /**
     * Must be set through setParentActivity before a removal is confirmed, since both remove flows
     * start and end its progress indicator.
     */
    private ProgressActivity parentActivity;

    /**
     * Nothing in this class assigns it, so getDataChangeMask returns 0.
     */
    private long dataChangeMask = 0;
    /**
     * True from scheduling until the delayed callback runs, so repeated setUserAndPayments calls
     * do not stack reloads.
     */
    private boolean refreshPending = false;
    private TextView companyCardErrorText;
    private TextView privateCardErrorText;

    /**
     * The listener is dereferenced without a check, so setOnAddCreditCardListener must be called
     * before either add path can reach here.
     */
    private void addCreditCard(ClientPaymentData.Types creditCardType) {
        addCreditCardListener.onAddCreditCard(creditCardType);
    }

    public void setOnAddCreditCardListener(OnAddCreditCardListener listener) {
        this.addCreditCardListener = listener;
    }

    public RegisterPaymentView(Context context) {
        super(context);
    }

    // Reloads the payment data after a delay, unless a reload is already scheduled
    private void scheduleRefresh() {
        // getContext() is cast to Activity, so the view must be built with an Activity context;
        // once that Activity is finishing, no reload is scheduled and the polling stops.
        if (getContext() != null && !((Activity) getContext()).isFinishing() && !refreshPending) {
            refreshPending = true;

            DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
                @Override
                public void call() {
                    // Cleared before loadPayments so that the setUserAndPayments reached from its
                    // result can schedule the next reload.
                    refreshPending = false;
                    loadPayments();
                }
            }, 5000L);
        }
    }

    private void loadPayments() {
        // Only onResult continues the cycle; onDone and onError are empty, so a failed fetch
        // schedules no further reload.
        AltTaxiApi.getPaymentData(new BaseEngine.ResultCallback<ClientPaymentDataList>() {
            @Override
            public void onDone() {

            }

            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onResult(ClientPaymentDataList payments) {
                // The user comes from AltTaxiApi.getUserData() rather than from the userData
                // field.
                setUserAndPayments(AltTaxiApi.getUserData(), payments);
            }
        });
    }

    @Override
    protected void bindViews(View view) {
        privateCreditCardButton = (Button) view.findViewById(AppResources.IdRes.private_credit_card_button);
        privateCreditCardButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCreditCard(ClientPaymentData.Types.PersonalCreditCard);
                }
            }
        );

        removePrivateCreditCardButton = (Button) view.findViewById(AppResources.IdRes.remove_private_credit_card_button);
        removePrivateCreditCardButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal runs only after the user confirms; onNegative does nothing.
                    DialogHelper.showResourceActionDialog(getContext(), AppResources.StringRes.remove_credit_card_confirmation, new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            parentActivity.startDefaultProgress();
                            AltTaxiApi.deleteCreditCard(personalPayment.PaymentId, new BaseEngine.ResultCallback<Boolean>() {

                                @Override
                                public void onDone() {
                                    parentActivity.endDefaultProgress();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    ErrorCodeHelper.showError((Activity) getContext(), errorCode);
                                }

                                @Override
                                public void onResult(Boolean result) {
                                    // Redraws locally instead of refetching, keeping only the
                                    // other card. For example, with both cards on file the list
                                    // holds just companyPayment, which hides the personal preview
                                    // and brings back the personal add button.
                                    ArrayList<ClientPaymentData> payments = new ArrayList<>();
                                    if(companyPayment != null)
                                        payments.add(companyPayment);
                                    // cachedUserData is used because userData may be null, and
                                    // with a null user setUserAndPayments would not touch the
                                    // widgets.
                                    setUserAndPayments(cachedUserData, payments);
                                    if(getContext() != null) {
                                        Toast.makeText(getContext(), AppResources.StringRes.credit_card_removed, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
            }
        );

        companyCreditCardButton = (Button) view.findViewById(AppResources.IdRes.company_credit_card_button);
        companyCreditCardButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A company card needs invoice data first. The edit dialog works on userData,
                    // a positive answer saves the user with the Invoice data type, and only a
                    // successful save goes on to addCreditCard; a failure shows the error code.
                    new InvoiceEditFragment().setUserData(userData).setListener(
                            new ProgressDialogFragment.ActionListener() {
                                @Override
                                public void onPositive(DialogFragment dialog) {
                                    // container must already be set via setContainer; it is
                                    // dereferenced here, in onDone and for the fragment manager.
                                    container.showProgress(null);
                                    AltTaxiApi.updateUser(userData, AltTaxiUserData.DataType.Invoice.getValue(), new BaseEngine.ResultCallback<AltTaxiUserData>() {
                                        @Override
                                        public void onDone() {
                                            container.hideProgress(null);
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            if((Activity) getContext() != null)
                                                ErrorCodeHelper.showError((Activity) getContext(), errorCode);
                                        }

                                        @Override
                                        public void onResult(AltTaxiUserData altTaxiUserData) {
                                            addCreditCard(ClientPaymentData.Types.CompanyCreditCard);
                                        }
                                    });
                                }

                                @Override
                                public void onNegative(DialogFragment dialog) {

                                }
                            }
                    )
                    .show(container.getFragmentManager2(), "InvoiceEditableFragment");
                }
            }
        );

        removeCompanyCreditCardButton = (Button) view.findViewById(AppResources.IdRes.remove_company_credit_card_button);
        removeCompanyCreditCardButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showResourceActionDialog(getContext(), AppResources.StringRes.remove_credit_card_confirmation, new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            parentActivity.startDefaultProgress();
                            // Mirrors the personal removal with the two slots swapped.
                            AltTaxiApi.deleteCreditCard(companyPayment.PaymentId, new BaseEngine.ResultCallback<Boolean>() {

                                @Override
                                public void onDone() {
                                    parentActivity.endDefaultProgress();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    ErrorCodeHelper.showError((Activity) getContext(), errorCode);
                                }

                                @Override
                                public void onResult(Boolean result) {
                                    // Keeps personalPayment if present, so removing the company
                                    // card leaves the personal preview as it was.
                                    ArrayList<ClientPaymentData> payments = new ArrayList<>();
                                    if(personalPayment != null)
                                        payments.add(personalPayment);
                                    setUserAndPayments(cachedUserData, payments);
                                    if(getContext() != null) {
                                        Toast.makeText(getContext(), AppResources.StringRes.credit_card_removed, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
            }
        );

        privateCardLayout = (ViewGroup) view.findViewById(AppResources.IdRes.private_card_layout);

        privateCreditCardView = (CreditCardView) view.findViewById(AppResources.IdRes.private_credit_card_view);
        // Previews start hidden; setUserAndPayments shows one only when its slot is filled and the
        // user is non-null.
        privateCreditCardView.setVisibility(View.GONE);
        privateCardErrorText = (TextView) view.findViewById(AppResources.IdRes.private_card_error_text);

        companyCardLayout = (ViewGroup) view.findViewById(AppResources.IdRes.company_card_layout);

        companyCreditCardView = (CreditCardView) view.findViewById(AppResources.IdRes.company_credit_card_view);
        companyCreditCardView.setVisibility(View.GONE);
        companyCardErrorText = (TextView) view.findViewById(AppResources.IdRes.company_card_error_text);
    }

    @Override
    public void setUserData(AltTaxiUserData userData) {
    }

    @Override
    public void setUserData(AltTaxiUserData userData, Bundle args) {
        if(userData != null)
            setUserData(userData);
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object paymentsList) {
        // The user and both slots are overwritten on every call, so the screen reflects only the
        // latest list and never merges it with earlier ones.
        this.userData = userData;
        personalPayment = null;
        companyPayment = null;

        // The cast requires an ArrayList of ClientPaymentData; a null list leaves both slots
        // empty.
        ArrayList<ClientPaymentData> dataList = (ArrayList<ClientPaymentData>) paymentsList;
        if(dataList != null) {
            // Later entries replace earlier ones of the same kind: with two personal cards, the
            // second ends up in personalPayment. Entries that are neither personal nor company are
            // skipped.
            for (ClientPaymentData paymentData : dataList) {
                if (paymentData.isPersonal())
                    personalPayment = paymentData;
                else if (paymentData.isCompany())
                    companyPayment = paymentData;
            }
        }

        // With a null user the slots change but no widget does, so the screen keeps its previous
        // state, while a reload is still scheduled below.
        if(userData != null) {
            cachedUserData = userData;
            if (companyPayment != null) {
                // The holder name is the user's Name and Surname joined by a space, not a value
                // stored with the payment.
                companyCreditCardView.setCardHolderName(userData.Name + " " + userData.Surname);
                companyCreditCardView.setCardExpiry(companyPayment.getExpirationDateString());
                companyCreditCardView.setCardNumber(companyPayment.CardNumber);
                companyCreditCardView.setVisibility(View.VISIBLE);
                removeCompanyCreditCardButton.setVisibility(View.VISIBLE);
                companyCreditCardButton.setVisibility(View.GONE);

                // Status 1 hides the text; 0 shows card_status_new; any other value, such as 2 or
                // -1, shows card_authorization_error.
                if (companyPayment.CardStatus != 1) {
                    companyCardErrorText.setVisibility(View.VISIBLE);
                    companyCardErrorText.setText(companyPayment.CardStatus == 0 ? AppResources.StringRes.card_status_new : AppResources.StringRes.card_authorization_error);
                } else {
                    companyCardErrorText.setVisibility(View.GONE);
                }

            } else {
                companyCreditCardView.setVisibility(View.GONE);
                removeCompanyCreditCardButton.setVisibility(View.GONE);
                companyCreditCardButton.setVisibility(View.VISIBLE);
                companyCardErrorText.setVisibility(View.GONE);
            }

            if (personalPayment != null) {
                privateCreditCardView.setCardHolderName(userData.Name + " " + userData.Surname);
                privateCreditCardView.setCardExpiry(personalPayment.getExpirationDateString());
                privateCreditCardView.setCardNumber(personalPayment.CardNumber);
                privateCreditCardView.setVisibility(View.VISIBLE);
                removePrivateCreditCardButton.setVisibility(View.VISIBLE);
                privateCreditCardButton.setVisibility(View.GONE);

                if(personalPayment.CardStatus != 1) {
                    privateCardErrorText.setVisibility(View.VISIBLE);
                    privateCardErrorText.setText(personalPayment.CardStatus == 0 ? AppResources.StringRes.card_status_new : AppResources.StringRes.card_authorization_error);
                } else {
                    privateCardErrorText.setVisibility(View.GONE);
                }

            } else {
                privateCreditCardView.setVisibility(View.GONE);
                removePrivateCreditCardButton.setVisibility(View.GONE);
                privateCreditCardButton.setVisibility(View.VISIBLE);
                privateCardErrorText.setVisibility(View.GONE);
            }
        }

        // Runs on every call, including from the delete callbacks and from loadPayments itself,
        // which keeps the polling going; refreshPending prevents duplicates.
        scheduleRefresh();

    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object paymentsList, Bundle args) {
        // args is ignored, and the one-argument setUserData override has an empty body, so this
        // does the same as the two-argument form.
        setUserAndPayments(userData, paymentsList);
        setUserData(userData);
    }

    @Override
    public boolean isReady() {
        // Reports ready at all times, whether or not payment data have arrived.
        return true;
    }

    @Override
    public long getDataChangeMask() {
        return dataChangeMask;
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.register_payment;
    }

    public void setParentActivity(ProgressActivity progressActivity) {
        this.parentActivity = progressActivity;
    }

}

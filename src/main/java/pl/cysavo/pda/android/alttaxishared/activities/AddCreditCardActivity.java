/*
 * Hosts a web form in a WebView where the user registers a company or personal credit card, and
 * reports RESULT_OK or RESULT_CANCELED to the activity that started it for result. start() passes
 * the payment type as an extra, and initContent reads it back to pick the toolbar title.
 * onReadyToLoad enables JavaScript, attaches a JavaScript bridge and, only when the WebView has no
 * page yet, asks AltTaxiApi for the form URL and loads it. The WebView client treats a navigation
 * to a URL starting with the application's API key as success and shows the confirmation dialog.
 * WebView state is saved and restored with the instance state, so a recreated activity keeps its
 * page.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.javascript.AddCreditCardJavaScriptInterface;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public class AddCreditCardActivity extends BaseRentActivity {
    /**
     * Holds Unknown only until initContent replaces it with the extra that start() stores under
     * PAYMENT_DATA_TYPE.
     */
    private ClientPaymentData.Types paymentType = ClientPaymentData.Types.Unknown;

    /**
     * The caller gets RESULT_OK after the success dialog is confirmed, or RESULT_CANCELED from the
     * toolbar back button or the error dialog.
     */
    public static void start(Activity activity, ClientPaymentData.Types paymentType, int
            requestCode) {
        Intent intent = new Intent(activity, AddCreditCardActivity.class);
        intent.putExtra("PAYMENT_DATA_TYPE", paymentType);
        activity.startActivityForResult(intent, requestCode);
    }

    private WebView webView;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);

        // The key must match the one used in start().
        paymentType = (ClientPaymentData.Types) getIntent().getSerializableExtra("PAYMENT_DATA_TYPE");
        // CompanyCreditCard selects the company title, and every other type selects the
        // private-card title.
        setupToolbar(R.id.add_credit_card_toolbar, getString(paymentType == ClientPaymentData.Types
                .CompanyCreditCard ? R.string.add_company_credit_card : R.string
                .add_private_credit_card), null, R.drawable
                .ic_arrow_back_white_24dp, false, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);

        // Restoring here gives the WebView a page again, so onReadyToLoad, which fetches the form
        // only when getUrl() is null, can reuse it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    public void showCardAddedDialog(String link) {
        // Records the addition for the current type, then shows a dialog whose OK button finishes
        // with RESULT_OK.
        logCardAdded(paymentType);

        int title = R.string.info;
        int content = R.string.credit_card_added;

        // A personal card for a user who needs invoices gets a VAT notice in place of the plain
        // confirmation, but still closes with RESULT_OK.
        if (paymentType == ClientPaymentData.Types.PersonalCreditCard && AltTaxiApi
                .getUserData().InvoiceRequired) {
            title = R.string.vat_invoices;
            content = R.string.vat_only_for_company_card;
        }

        DialogHelper.showTitledActionDialog(this, title, content, R.string.ok, new DialogHelper.DialogCallback() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Shows the message with an error title, and OK closes the screen with RESULT_CANCELED.
     */
    public void showErrorDialog(final String content) {
        DialogHelper.showTwoButtonDialog(this, getString(R.string
                .error), content, getString(R.string.ok), new DialogHelper
                .DialogCallback() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Returns the default locale's language code, such as "en", which onReadyToLoad sends with the
     * payment type when requesting the form URL.
     */
    private String getUserData() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    protected void onReadyToLoad() {
        //noinspection ConstantConditions
        webView.getSettings().setJavaScriptEnabled(true);
        AddCreditCardJavaScriptInterface jsi = new AddCreditCardJavaScriptInterface(this);
        // Page scripts reach the bridge as the JavaScript object AndroidCardInterface, so the page
        // must use this exact name.
        webView.addJavascriptInterface(jsi, "AndroidCardInterface");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                //noinspection ConstantConditions
                if (progress > 0 && progress < 100 && !isProgressShowing()) {
                    startDefaultProgress();
                } else if (progress == 100) {
                    endDefaultProgress();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A URL beginning with the API key marks the end of the form. It shows the success
                // dialog, and super.onPageStarted is not called for it.
                if (url.startsWith(((AltTaxiApplication) getApplication()).getApiKey())) {
                    showCardAddedDialog(null);
                } else if (url.toUpperCase().endsWith(".pdf".toUpperCase()) && !url.toUpperCase()
                        .startsWith("https://docs.google.com/viewer?url=".toUpperCase())) {
                    // A URL ending in .pdf (case-insensitive) goes to an external PDF app. If no
                    // app is installed, it is reloaded through the Google Docs viewer, and the
                    // prefix check above keeps that viewer URL, which also ends in .pdf, from
                    // being sent out again.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        webView.loadUrl("https://docs.google.com/viewer?url=" + url);
                    }
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            // Resource load errors are ignored here; only HTTP errors below reach the user.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError
                    error) {
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                //noinspection ConstantConditions
                if (!isFinishing() && !request.getUrl().toString().contains((
                        (AltTaxiApplication) getApplication()).getApiKey())) {
                    logger.error("Http error during credit card adding - " + errorResponse
                            .getStatusCode() + ": " + errorResponse.getReasonPhrase());
                    DialogHelper.showErrorDialog(AddCreditCardActivity.this, R.string.error_payu_loading);
                }
            }
        });
        // A restored WebView already has a URL, so the form URL is requested only on a fresh
        // start.
        if (webView.getUrl() == null) {
            startDefaultProgress();
            AltTaxiApi.getRegisterCreditCardFormUrl(paymentType.getValue(), getUserData(), new BaseEngine
                    .ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    // A response that arrives after the activity began finishing is dropped and
                    // not loaded into the closing WebView.
                    if (!isFinishing()) {
                        endDefaultProgress();
                        webView.loadUrl(result);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    // On failure the screen stays open with an error message and an empty WebView.
                    endDefaultProgress();
                    ErrorCodeHelper.showError(AddCreditCardActivity.this, errorCode);
                }

                @Override
                public void onDone() {

                }
            });
        }
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(R.id.progress_layout);
    }

    /**
     * This screen uses no client object, observing, tracking, location or overlay container from
     * the base activity.
     */
    @Override
    protected ClientObjDataExtended getClientObjData() {
        return null;
    }

    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return false;
    }

    @Override
    protected boolean requiresLocation() {
        return false;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state goes into the same bundle that initContent and onRestoreInstanceState
        // read back.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

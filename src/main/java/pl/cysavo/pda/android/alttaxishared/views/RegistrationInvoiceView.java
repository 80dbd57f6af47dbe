/*
 * Collects invoice details for a registration step and moves them between its text fields and
 * AltTaxiUserData. bindViews looks up eight input layouts and registers this view as the watcher
 * on seven of them, so any edit there calls notifyContainer. The NIP field has its own watcher:
 * once its text holds exactly ten digits, it asks AltTaxiApi for matching companies and fills the
 * address fields from the single match, or from the company picked in a selection dialog.
 * setUserAndPayments fills the fields from saved data while a tag on the NIP field suppresses that
 * lookup, setUserData copies the fields back, and isReady shows errors on each field and reports
 * whether the form may proceed.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.data.CompanyGovData;
import pl.cysavo.pda.android.alttaxishared.data.CompanyGovDataList;
import pl.cysavo.pda.android.alttaxishared.fragments.CompanySelectionDialog;
import pl.cysavo.pda.android.shared.request.BaseEngine;

public class RegistrationInvoiceView extends AbstractContentView implements TextWatcher {

    /**
     * All eight are null until bindViews assigns them, and every other method dereferences them,
     * so bindViews has to run before any of them.
     */
    private TextInputLayout nameLayout, streetLayout, buildingLayout, localeLayout, cityLayout, zipLayout, countryLayout, nipLayout;

    /**
     * The NIP watcher compares the field's tag with this field by reference (!=), so only this
     * object set as the tag suppresses the lookup.
     */
    private final String preventTextChangeTag = "preventFromTextChanged";

    public RegistrationInvoiceView(Context context) {
        super(context);
    }

    public RegistrationInvoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegistrationInvoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Country and NIP are left as they are. Each setText fires this view's own watcher, so
     * notifyContainer runs once for every field filled.
     */
    private void fillFromCompanyData(CompanyGovData company){
        nameLayout.getEditText().setText(company.Name);
        streetLayout.getEditText().setText(company.Street);
        buildingLayout.getEditText().setText(company.StreetNumber);
        localeLayout.getEditText().setText(company.Locale);
        cityLayout.getEditText().setText(company.City);
        zipLayout.getEditText().setText(company.ZipCode);
    }

    /**
     * Spaces and hyphens are allowed as separators, any other non-digit rejects at once, and only
     * the digit count is checked. For example, "123-456-78-90" has 10 digits and is valid,
     * "12345678901" has 11 and is not, and an empty string has 0 and is not. Character.isDigit
     * also accepts non-ASCII digits.
     */
    private boolean isNipValid(String nip) {
        char[] charArray = nip.toCharArray();
        int digitCount = 0;
        for(char c : charArray){
            if(Character.isDigit(c)){
                digitCount++;
            } else if(c != ' ' && c != '-'){
                return false;
            }
        }
        return digitCount == 10;
    }

    @Override
    protected void bindViews(View view) {
        nameLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_name_input_layout);
        // The view itself is the watcher, so its afterTextChanged at the end of the class notifies
        // the container on every edit.
        nameLayout.getEditText().addTextChangedListener(this);
        streetLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_street_input_layout);
        streetLayout.getEditText().addTextChangedListener(this);
        buildingLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_building_input_layout);
        buildingLayout.getEditText().addTextChangedListener(this);
        localeLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_locale_input_layout);
        localeLayout.getEditText().addTextChangedListener(this);
        cityLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_city_input_layout);
        cityLayout.getEditText().addTextChangedListener(this);
        zipLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_zip_input_layout);
        zipLayout.getEditText().addTextChangedListener(this);
        countryLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_country_input_layout);
        countryLayout.getEditText().addTextChangedListener(this);
        nipLayout = (TextInputLayout) view.findViewById(AppResources.IdRes.registration_invoice_nip_input_layout);
        // NIP gets a separate watcher because, besides notifying, it starts a company lookup.
        nipLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(final Editable editable) {
                // the tag is set while the NIP is filled in programmatically, so no company lookup happens then
                if(nipLayout.getEditText().getTag() != preventTextChangeTag){
                    // This sits inside the tag check, so a NIP filled from saved data does not
                    // notify the container either.
                    notifyContainer();
                    // The lookup fires each time the text changes and still has ten digits. The
                    // text is sent as typed, separators included, e.g. "123 456 78 90".
                    if(isNipValid(editable.toString())){
                        // This is paired with hideProgress(null) in onDone, which uses the same
                        // null key.
                        container.showProgress(null);
                        AltTaxiApi.findCompaniesByNip(editable.toString(), new BaseEngine.ResultCallback<CompanyGovDataList>() {
                            @Override
                            public void onResult(CompanyGovDataList result) {
                                // This sorts the returned list in place, so the selection dialog
                                // lists the companies in their natural order.
                                Collections.sort(result);
                                // Only an exact single match fills the fields directly. Zero or
                                // several matches both open the selection dialog.
                                if(result.size() == 1){
                                    fillFromCompanyData(result.get(0));
                                } else {
                                    new CompanySelectionDialog()
                                            .setCompanies(result)
                                            .setListener(new CompanySelectionDialog.CompanySelectionListener() {
                                                @Override
                                                public void onCompanySelected(CompanyGovData company) {
                                                    fillFromCompanyData(company);
                                                }
                                            })
                                            .show(container.getFragmentManager2(), "SelectCompanyFragment");
                                }
                            }

                            @Override
                            public void onError(int errorCode) {
                                // The cast assumes the view lives in an Activity. The isFinishing
                                // check keeps the toast from showing while the screen closes.
                                Activity activity = (Activity) getContext();
                                if(!activity.isFinishing()){
                                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.data_loading_failed), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onDone() {
                                container.hideProgress(null);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void setUserData(AltTaxiUserData userData) {
        // Each field's current text is copied, blank fields as empty strings. The locale field is
        // stored as InvoiceFlatNumber.
        userData.InvoiceName = nameLayout.getEditText().getText().toString();
        userData.InvoiceStreet = streetLayout.getEditText().getText().toString();
        userData.InvoiceBuildingNumber = buildingLayout.getEditText().getText().toString();
        userData.InvoiceFlatNumber = localeLayout.getEditText().getText().toString();
        userData.InvoiceCity = cityLayout.getEditText().getText().toString();
        userData.InvoiceZipcode = zipLayout.getEditText().getText().toString();
        userData.InvoiceCountry = countryLayout.getEditText().getText().toString();
        userData.InvoiceNip = nipLayout.getEditText().getText().toString();
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object payments) {
        // A null argument leaves every field unchanged.
        if(userData != null){
            nameLayout.getEditText().setText(userData.InvoiceName);
            streetLayout.getEditText().setText(userData.InvoiceStreet);
            buildingLayout.getEditText().setText(userData.InvoiceBuildingNumber);
            localeLayout.getEditText().setText(userData.InvoiceFlatNumber);
            cityLayout.getEditText().setText(userData.InvoiceCity);
            zipLayout.getEditText().setText(userData.InvoiceZipcode);
            // Country is overwritten only by a non-empty value, so otherwise the field keeps
            // whatever it already holds.
            if(userData.InvoiceCountry != null && !userData.InvoiceCountry.isEmpty()){
                countryLayout.getEditText().setText(userData.InvoiceCountry);
            }
            // setText runs the watchers synchronously, so the tag is in place for exactly this one
            // update. Clearing it afterwards lets later user edits trigger the lookup again.
            nipLayout.getEditText().setTag(preventTextChangeTag);
            nipLayout.getEditText().setText(userData.InvoiceNip);
            nipLayout.getEditText().setTag(null);
        }
    }

    @Override
    public long getDataChangeMask() {
        return AltTaxiUserData.DataType.Invoice.getValue();
    }

    @Override
    public boolean isReady() {
        // Every rule runs even after one fails, so all errors show at once. Street, building and
        // locale are not required.
        boolean result = true;
        if(nameLayout.getEditText().getText().toString().length() == 0){
            nameLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            result = false;
        } else {
            nameLayout.setError(null);
        }
        if(cityLayout.getEditText().getText().toString().length() == 0){
            cityLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            result = false;
        } else {
            cityLayout.setError(null);
        }
        if(zipLayout.getEditText().getText().toString().length() == 0){
            zipLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            result = false;
        } else {
            zipLayout.setError(null);
        }
        if(countryLayout.getEditText().getText().toString().length() == 0){
            countryLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            result = false;
        } else {
            countryLayout.setError(null);
        }
        String nipText = nipLayout.getEditText().getText().toString();
        // The same ten-digit rule that triggers the lookup decides the NIP error.
        if(!isNipValid(nipText)){
            nipLayout.setError(getResources().getString(AppResources.StringRes.nip_must_have_10_digits));
            result = false;
        } else {
            nipLayout.setError(null);
        }
        return result;
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.register_invoice;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // This runs for the seven fields bound to this watcher, not for NIP.
        notifyContainer();
    }
}

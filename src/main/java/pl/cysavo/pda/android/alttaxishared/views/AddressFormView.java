/*
 * Edits a postal address as one step of a content form built on AbstractContentView. bindViews
 * looks up six text inputs in the given root view and watches each one, and getLayoutResId names
 * the address layout. Any edit calls notifyContainer. setUserAndPayments fills the inputs from
 * stored user data, isReady validates them and shows per-field errors, and setUserData copies the
 * current text back into a user data object. getDataChangeMask tags the changes as address data.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;

public class AddressFormView extends AbstractContentView implements TextWatcher
{
    private TextInputLayout streetInputLayout;
    private TextInputLayout buildingInputLayout;
    private TextInputLayout localeInputLayout;
    private TextInputLayout cityInputLayout;
    private TextInputLayout zipInputLayout;
    private TextInputLayout countryInputLayout;

    public AddressFormView(Context context)
    {
        super(context);
    }

    @Override
    protected void bindViews(View v)
    {
        streetInputLayout = (TextInputLayout) v.findViewById(AppResources.IdRes.registration_street_input_layout);
        // Registering this view as the watcher on every field means each keystroke, and each
        // programmatic setText, reaches afterTextChanged.
        streetInputLayout.getEditText().addTextChangedListener(this);

        buildingInputLayout = (TextInputLayout) v.findViewById(AppResources.IdRes.registration_building_input_layout);
        buildingInputLayout.getEditText().addTextChangedListener(this);

        // The locale input feeds FlatNumber, and it is the only one of the six inputs that isReady
        // does not require.
        localeInputLayout = (TextInputLayout) v.findViewById(AppResources.IdRes.registration_locale_input_layout);
        localeInputLayout.getEditText().addTextChangedListener(this);

        cityInputLayout = (TextInputLayout) v.findViewById(AppResources.IdRes.registration_city_input_layout);
        cityInputLayout.getEditText().addTextChangedListener(this);

        zipInputLayout = (TextInputLayout) v.findViewById(AppResources.IdRes.registration_zip_input_layout);
        zipInputLayout.getEditText().addTextChangedListener(this);

        countryInputLayout = (TextInputLayout) v.findViewById(AppResources.IdRes.registration_country_input_layout);
        countryInputLayout.getEditText().addTextChangedListener(this);
    }

    @Override
    protected int getLayoutResId()
    {
        return AppResources.LayoutRes.register_address;
    }

    @Override
    public void setUserData(AltTaxiUserData data)
    {
        // Writes into the passed object rather than reading from it; every field is copied as
        // text, so an empty input becomes an empty string, never null.
        data.Street = streetInputLayout.getEditText().getText().toString();
        data.BuildingNumber = buildingInputLayout.getEditText().getText().toString();
        data.FlatNumber = localeInputLayout.getEditText().getText().toString();
        data.City = cityInputLayout.getEditText().getText().toString();
        data.Zipcode = zipInputLayout.getEditText().getText().toString();
        data.Country = countryInputLayout.getEditText().getText().toString();
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object paymentsInformationData)
    {
        // A null userData leaves every input untouched; otherwise each setText below also fires
        // afterTextChanged, so the container is notified once per field set.
        if(userData != null)
        {
            streetInputLayout.getEditText().setText(userData.Street);
            buildingInputLayout.getEditText().setText(userData.BuildingNumber);
            localeInputLayout.getEditText().setText(userData.FlatNumber);
            cityInputLayout.getEditText().setText(userData.City);
            zipInputLayout.getEditText().setText(userData.Zipcode);

            // Country is only overwritten when the stored value has text, so whatever the country
            // input already holds stays when the stored value is null or empty.
            if(userData.Country != null && !userData.Country.isEmpty())
                countryInputLayout.getEditText().setText(userData.Country);
        }
    }

    @Override
    public boolean isReady()
    {
        // Every required field is checked even after one fails, so all missing values get their
        // error at once, and a filled field has its old error cleared with setError(null).
        // Example: an empty street and an empty zip give two error messages and a false result.
        boolean isOk = true;

        if(streetInputLayout.getEditText().getText().toString().length() == 0)
        {
            streetInputLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            isOk = false;
        }
        else
        {
            streetInputLayout.setError(null);
        }

        if(buildingInputLayout.getEditText().getText().toString().length() == 0)
        {
            buildingInputLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            isOk = false;
        }
        else
        {
            buildingInputLayout.setError(null);
        }

        if(cityInputLayout.getEditText().getText().toString().length() == 0)
        {
            cityInputLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            isOk = false;
        }
        else
        {
            cityInputLayout.setError(null);
        }

        if(zipInputLayout.getEditText().getText().toString().length() == 0)
        {
            zipInputLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            isOk = false;
        }
        else
        {
            zipInputLayout.setError(null);
        }

        if(countryInputLayout.getEditText().getText().toString().length() == 0)
        {
            countryInputLayout.setError(getResources().getString(AppResources.StringRes.value_must_not_be_empty));
            isOk = false;
        }
        else
        {
            countryInputLayout.setError(null);
        }

        return isOk;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Fires on every change of any of the six inputs, including the changes made by
        // setUserAndPayments.
        notifyContainer();
    }

    @Override
    public long getDataChangeMask()
    {
        // Reports that this form changes the address part of the user data.
        return AltTaxiUserData.DataType.Address.getValue();
    }

}

/*
 * Form for a user's basic registration or profile data: name, surname, email, phone and a pair of
 * password fields. setUserAndPayments fills the fields from an AltTaxiUserData, setUserData copies
 * the edited text back into one, and isReady validates every field, setting or clearing each error
 * and scrolling the container to the first failing field. Every text edit calls notifyContainer,
 * so the host can re-check readiness as the user types. The password fields can be hidden in
 * favour of a button that opens ChangePasswordFragment, which receives the user object last passed
 * to setUserAndPayments.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.fragments.ChangePasswordFragment;
import pl.cysavo.pda.android.shared.helpers.PasswordStrengthChecker;

public class RegistrationBasicView extends AbstractContentView implements TextWatcher, View.OnClickListener
{
    private TextInputLayout nameLayout;
    private TextInputLayout surnameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout password1Layout;
    private TextInputLayout password2Layout;
    private Button changePasswordButton;
    /**
     * Field initialisers run after the superclass constructor returns, so getContext() already
     * yields the context given to the constructor.
     */
    private PasswordStrengthChecker validator = new PasswordStrengthChecker(getContext());
    /**
     * While false, an empty first password passes isReady, and only a non-empty one is checked for
     * strength.
     */
    private boolean passwordRequired = false;
    /**
     * Used only to hand to the change-password dialog; it stays null until setUserAndPayments has
     * run.
     */
    private AltTaxiUserData userData;

    public RegistrationBasicView(Context context)
    {
        super(context);
    }

    private void showPasswordChangeDialog()
    {
        // The dialog uses the container's fragment manager under the tag "PasswordChangeFragment".
        new ChangePasswordFragment().setUserData(userData).show(container.getFragmentManager2(), "PasswordChangeFragment");
    }

    @Override
    protected int getLayoutResId()
    {
        return AppResources.LayoutRes.register_basic;
    }

    @Override
    protected void bindViews(View root)
    {
        nameLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_basic_name_input_layout);
        nameLayout.getEditText().addTextChangedListener(this);

        surnameLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_basic_surname_input_layout);
        surnameLayout.getEditText().addTextChangedListener(this);

        emailLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_basic_email_input_layout);
        emailLayout.getEditText().addTextChangedListener(this);

        phoneLayout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_basic_phone_input_layout);
        phoneLayout.getEditText().addTextChangedListener(this);

        password1Layout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_password1_input_layout);
        password1Layout.getEditText().addTextChangedListener(this);

        // The second password field is watched too, so typing only there also notifies the
        // container.
        password2Layout = (TextInputLayout) root.findViewById(AppResources.IdRes.registration_password2_input_layout);
        password2Layout.getEditText().addTextChangedListener(this);

        changePasswordButton = (Button) root.findViewById(AppResources.IdRes.change_password_button);
        changePasswordButton.setOnClickListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        notifyContainer();
    }

    @Override
    public void setUserData(AltTaxiUserData userData)
    {
        // Copies the current text into the caller's object; the second password field is never
        // copied, since isReady already requires it to match the first.
        userData.Name = nameLayout.getEditText().getText().toString();
        userData.Surname = surnameLayout.getEditText().getText().toString();
        userData.Phone = phoneLayout.getEditText().getText().toString();
        userData.Email = emailLayout.getEditText().getText().toString();
        // An empty first password field leaves the object's existing Password untouched, so saving
        // a profile without typing a password keeps the old one.
        if (password1Layout.getEditText().getText().length() > 0)
        {
            userData.Password = password1Layout.getEditText().getText().toString();
        }
    }

    @Override
    public void setUserAndPayments(AltTaxiUserData userData, Object payments)
    {
        // Kept for the change-password dialog. The password fields are not filled, so they keep
        // whatever text they already hold.
        this.userData = userData;
        nameLayout.getEditText().setText(userData.Name);
        surnameLayout.getEditText().setText(userData.Surname);
        phoneLayout.getEditText().setText(userData.Phone);
        emailLayout.getEditText().setText(userData.Email);
    }

    @Override
    public boolean isReady()
    {
        // Every check runs even after a failure, so all bad fields show errors at once. The `if
        // (ok)` guards scroll only to the first failure: with the surname empty and the email
        // invalid, both get errors but only the surname layout is scrolled to.
        boolean ok = true;
        if (nameLayout.getEditText().getText().toString().length() == 0)
        {
            nameLayout.setError(getResources()
                    .getString(AppResources.StringRes.value_must_not_be_empty));
            container.scrollToView(nameLayout);
            ok = false;
        }
        else
        {
            nameLayout.setError(null);
        }
        if (surnameLayout.getEditText().getText().toString().length() == 0)
        {
            surnameLayout.setError(getResources()
                    .getString(AppResources.StringRes.value_must_not_be_empty));
            if (ok)
            {
                container.scrollToView(surnameLayout);
            }
            ok = false;
        }
        else
        {
            surnameLayout.setError(null);
        }
        if (phoneLayout.getEditText().getText().toString().length() == 0)
        {
            phoneLayout.setError(getResources()
                    .getString(AppResources.StringRes.value_must_not_be_empty));
            if (ok)
            {
                container.scrollToView(phoneLayout);
            }
            ok = false;
        }
        else
        {
            phoneLayout.setError(null);
        }
        // An empty email also fails this pattern and gets the incorrect_email message, not the
        // empty-value one.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailLayout.getEditText().getText().toString()).matches())
        {
            emailLayout.setError(getResources()
                    .getString(AppResources.StringRes.incorrect_email));
            if (ok)
            {
                container.scrollToView(emailLayout);
            }
            ok = false;
        }
        else
        {
            emailLayout.setError(null);
        }
        // A required but empty password gets the empty-password error. A non-empty one is checked
        // by the strength checker together with the email, and the checker's own message is shown.
        // An empty, optional password clears the error.
        if (passwordRequired && password1Layout.getEditText().getText().toString().length() == 0)
        {
            password1Layout.setError(getResources()
                    .getString(AppResources.StringRes.password_must_not_be_empty));
            if (ok)
            {
                container.scrollToView(password1Layout);
            }
            ok = false;
        }
        else if (password1Layout.getEditText().getText().toString().length() > 0 &&
                !validator.evaluate(password1Layout.getEditText().getText().toString(),
                        emailLayout.getEditText().getText().toString()))
        {
            password1Layout.setError(validator.message);
            if (ok)
            {
                container.scrollToView(password1Layout);
            }
            ok = false;
        }
        else
        {
            password1Layout.setError(null);
        }
        // Plain string comparison, so two empty fields count as a match and pass.
        if (!password1Layout.getEditText().getText().toString().equals(password2Layout.getEditText().getText().toString()))
        {
            password2Layout.setError(getResources()
                    .getString(AppResources.StringRes.password_not_match));
            if (ok)
            {
                container.scrollToView(password2Layout);
            }
            ok = false;
        }
        else
        {
            password2Layout.setError(null);
        }
        return ok;
    }

    /**
     * Only the EditText is disabled; its text is still read by setUserData and validated by
     * isReady.
     */
    public void disableEmailEdit()
    {
        emailLayout.getEditText().setEnabled(false);
    }

    @Override
    public void onClick(View v)
    {
        // This listener is registered only on the change-password button; the reference check
        // keeps other views from opening the dialog.
        if (v == changePasswordButton)
        {
            showPasswordChangeDialog();
        }
    }

    public void setPasswordRequired(boolean required)
    {
        passwordRequired = required;
    }

    public void setPasswordDataVisible(boolean visible)
    {
        // The two states are exclusive: either the password fields are shown and the button
        // hidden, or the other way round.
        password1Layout.setVisibility(visible ? VISIBLE : GONE);
        password2Layout.setVisibility(visible ? VISIBLE : GONE);
        changePasswordButton.setVisibility(visible ? GONE : VISIBLE);
    }

    @Override
    public long getDataChangeMask()
    {
        // Uses the same non-empty test as setUserData, so the Password bit is reported exactly
        // when a password will be copied; the Basic bit is always reported.
        if (password1Layout.getEditText().getText().length()==0)

            return AltTaxiUserData.DataType.Basic.getValue();
        else
            return AltTaxiUserData.DataType.Basic.getValue() | AltTaxiUserData.DataType.Password.getValue();
    }
}

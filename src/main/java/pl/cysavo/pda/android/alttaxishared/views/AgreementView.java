/*
 * Shows one agreement as a checkbox with its text and a hidden 'required' notice. The agreement
 * may be set before or after the child views exist: setAgreement only touches the views once the
 * checkbox has been found, and initView replays a stored agreement. validate decides whether the
 * agreement lets the user go on and toggles the notice.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.Agreement;

public class AgreementView extends FrameLayout
{
    private Agreement agreement;
    private CheckBox acceptCheckBox;
    private TextView acceptTextView;
    private TextView requiredTextView;
    private CompoundButton.OnCheckedChangeListener onCheckedChangedListener;

    public AgreementView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        View v = inflate(getContext(), AppResources.LayoutRes.view_agreement, null);

        addView(v);

        acceptCheckBox = (CheckBox) v.findViewById(AppResources.IdRes.accept_check_box);
        // The field is still null while the constructor runs, so a listener only takes effect
        // through setOnCheckedChangedListener.
        acceptCheckBox.setOnCheckedChangeListener(onCheckedChangedListener);

        acceptTextView = (TextView) v.findViewById(AppResources.IdRes.accept_text_view);
        requiredTextView = (TextView) v.findViewById(AppResources.IdRes.required_text_view);

        if(agreement != null)
        {
            setAgreement(agreement);
        }
    }

    public boolean isAccepted()
    {
        return acceptCheckBox.isChecked();
    }

    public boolean validate(boolean showMessageController)
    {
        // Passes when the agreement is not required or the box is ticked; the notice is shown only
        // when it was asked for and the check fails, and is hidden otherwise.
        boolean isOk = !agreement.Required || isAccepted();

        if(showMessageController && !isOk)
        {
            requiredTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            requiredTextView.setVisibility(View.GONE);
        }

        return isOk;
    }

    public Agreement getAgreement()
    {
        return agreement;
    }

    public void setAgreement(Agreement agreement)
    {
        this.agreement = agreement;

        if(acceptCheckBox != null)
        {
            // Changing the checked state here fires the registered listener, as CompoundButton
            // does whenever the state actually changes.
            acceptCheckBox.setChecked(agreement.AgreedTo);
            acceptTextView.setText(agreement.Text);
        }
    }

    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener)
    {
        this.onCheckedChangedListener = listener;

        if(acceptCheckBox != null)
        {
            acceptCheckBox.setOnCheckedChangeListener(listener);
        }
    }

}

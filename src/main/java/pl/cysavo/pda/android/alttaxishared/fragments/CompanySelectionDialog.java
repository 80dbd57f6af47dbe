/*
 * Shows a list of company names and reports the company that was tapped. setCompanies must be
 * called before the dialog is created, because onCreateDialog builds its items from companyNames,
 * which is null until then. The names are added in iteration order, so the tapped index i maps
 * back to companies.get(i).
 */
package pl.cysavo.pda.android.alttaxishared.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.CompanyGovData;
import pl.cysavo.pda.android.alttaxishared.data.CompanyGovDataList;

public class CompanySelectionDialog extends DialogFragment {
    /**
     * Optional; a tap with no listener set still closes the list without reporting a choice.
     */
    private CompanySelectionListener listener;
    private CompanyGovDataList companies = null;
    private ArrayList<String> companyNames = null;

    public interface CompanySelectionListener {
        void onCompanySelected(CompanyGovData company);
    }

    /**
     * Fills both the company list and a parallel list of names that keeps the same order. Example:
     * companies A and B give names [A.Name, B.Name], and tapping index 1 returns B.
     */
    public CompanySelectionDialog setCompanies(CompanyGovDataList companies) {
        this.companies = companies;

        companyNames = new ArrayList<>();
        for (CompanyGovData data : companies) {
            companyNames.add(data.Name);
        }

        return this;
    }

    public CompanySelectionDialog setListener(CompanySelectionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(AppResources.StringRes.select_company)
                .setItems(companyNames.toArray(new CharSequence[companyNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A null listener is skipped, so the selection is simply lost.
                        if (listener != null)
                            listener.onCompanySelected(companies.get(i));
                    }
                });

        return builder.create();
    }
}

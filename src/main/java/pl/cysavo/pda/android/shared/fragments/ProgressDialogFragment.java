/*
 * Base for alert dialogs that wrap a subclass's content layout in a layout able to overlay a
 * progress indicator, with a title, a positive button and an optional negative button supplied by
 * the subclass. Progress is counted by named actions: the indicator appears when the first action
 * starts and goes away when the last one ends. Button clicks go to an ActionListener, set
 * explicitly or taken from the host context, and without one the dialog just dismisses. Subclasses
 * reach their views in setupViews, which runs each time the dialog is shown.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public abstract class ProgressDialogFragment extends DialogFragment {
    protected AlertDialog dialog;
    protected ProgressLayout progressLayout;
    protected ProgressBar progressBar;

    // progress stays visible while at least one action is pending
    private ArrayList<String> activeActions = new ArrayList<>();

    private ActionListener listener;

    private ArrayList<View> actionViews = new ArrayList<>();

    public ProgressDialogFragment setListener(ActionListener listener) {
        this.listener = listener;
        return this;
    }

    protected abstract void setupViews(View contentView);

    private void hideProgressView() {
        // progressLayout is only set in onCreateDialog, so progress must not be shown or hidden
        // before the dialog has been created.
        progressLayout.hideProgress();

        if (progressBar != null) {
            // The bar is detached, not discarded, and reused by the next showProgressView.
            progressLayout.removeView(progressBar);
        }

        onProgressHidden();
    }

    private void showProgressView() {
        progressLayout.showProgress();
        if (progressBar == null) {
            progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            // 76 dp converted to pixels and rounded: at density 2.0 this gives 76 * 2 + 0.5 =
            // 152.5, truncated to 152.
            final int dimen = (int) (76 * getResources().getDisplayMetrics().density + 0.5f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dimen, dimen, Gravity.CENTER);
            progressBar.setLayoutParams(params);
            if (Build.VERSION.SDK_INT >= 21) {
                progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
            }
        }

        // The bar is added only if it is not already attached, so repeated calls do not add it
        // twice.
        if (progressBar.getParent() == null) {
            progressLayout.addView(progressBar);
        }
        onProgressShown();
    }

    public void hideProgress(String action) {
        // Removing an action that was never started changes nothing in the list, but if none
        // remain the view is hidden even if it was not shown.
        activeActions.remove(action);
        if (activeActions.isEmpty()) {
            hideProgressView();
        }
    }

    public void showProgress(String action) {
        // Duplicate names are ignored, so starting the same action twice needs only one
        // hideProgress; with actions "a" and "b" running, hiding "a" keeps the indicator until "b"
        // is hidden.
        if (!activeActions.contains(action)) {
            activeActions.add(action);
            if (activeActions.size() == 1) {
                showProgressView();
            }
        }
    }

    protected abstract int getTitleResId();

    protected abstract int getPositiveButtonResId();

    protected int getNegativeButtonResId() {
        // Any value not above 0 means onCreateDialog adds no negative button.
        return -1;
    }

    protected abstract int getContentLayoutResId();

    protected boolean shouldAdjustSoftInput() {
        return false;
    }


    protected void onPositiveClick() {
        notifyPositive();
    }

    protected void notifyPositive() {
        if (listener != null) {
            listener.onPositive(this);
        } else {
            dismiss();
        }
    }

    public void startProgress() {
        showProgress("DEFAULT_PROGRESS_ACTION_NAME");
    }

    public void stopProgress() {
        hideProgress("DEFAULT_PROGRESS_ACTION_NAME");
    }

    protected void onProgressShown() {

    }

    protected void onProgressHidden() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener set through setListener takes precedence over the host context.
        if (listener == null && context instanceof ActionListener) {
            listener = (ActionListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The shared frame holds the progress layout and a content slot into which the subclass
        // layout is inflated.
        final View contentView = inflater.inflate(AppResources.LayoutRes.fragment_custom_dialog, null);

        progressLayout = (ProgressLayout) contentView.findViewById(AppResources.IdRes.main_layout);

        ViewGroup contentLayout = (ViewGroup) contentView.findViewById(AppResources.IdRes.content_layout);
        inflater.inflate(getContentLayoutResId(), contentLayout);

        builder.setView(contentView).setPositiveButton(getPositiveButtonResId(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick();
            }
        });

        builder.setTitle(getTitleResId());
        if (getNegativeButtonResId() > 0) {
            builder.setNegativeButton(getNegativeButtonResId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeClick();
                }
            });
        }
        dialog = builder.create();
        // Subclass views are set up in onShow, once the dialog's views are in place; this runs
        // again on every show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setupViews(contentView);
            }
        });

        if (shouldAdjustSoftInput()) {
            // Lets the window resize when the keyboard opens, if a subclass asks for it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return dialog;
    }


    protected void onNegativeClick() {
        notifyNegative();
    }

    protected void notifyNegative() {
        if (listener != null) {
            listener.onNegative(this);
        } else {
            dismiss();
        }
    }

    public interface ActionListener {

        void onPositive(DialogFragment dialog);

        void onNegative(DialogFragment dialog);
    }

}

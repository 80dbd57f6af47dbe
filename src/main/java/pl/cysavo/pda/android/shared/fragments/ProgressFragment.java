/*
 * Base for fragments that show a large indeterminate spinner over a container the subclass
 * supplies. Callers start and stop named actions: the spinner is attached when the first action
 * starts and detached when the last one ends, so overlapping work shares one spinner. isInactive
 * lets subclasses skip view updates once the fragment is leaving its activity.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

public abstract class ProgressFragment extends BaseFragment {

    /**
     * Names of running actions, each held once; the spinner stays attached while this list is
     * non-empty.
     */
    private ArrayList<String> progressActions = new ArrayList<String>();
    private ArrayList<View> overlayViews = new ArrayList<View>();

    private ProgressBar progressBar;

    public void showDefaultProgress() {
        showProgress("DEFAULT_PROGRESS_ACTION_NAME");
    }

    public void hideDefaultProgress() {
        hideProgress("DEFAULT_PROGRESS_ACTION_NAME");
    }

    public void showProgressBar() {
        FragmentActivity activity = getActivity();
        if (progressBar == null) {
            if (activity == null) {
                return;
            }
            // Created lazily, and only once an activity is available.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            float density = getResources().getDisplayMetrics().density;
            // 76 dp converted to pixels and rounded: at density 2.0, 76 * 2 + 0.5 = 152.5, which
            // becomes 152.
            int sizePixel = (int) (76 * density + 0.5f);
            FrameLayout.LayoutParams progressBarLayoutParams =
                    new FrameLayout.LayoutParams(sizePixel, sizePixel, Gravity.CENTER);
            progressBar.setLayoutParams(progressBarLayoutParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setIndeterminateTintMode exists only from API 21, hence the version check.
                progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
            }
        }

        // Attaches the spinner to the current container, moving it if it sits in another parent;
        // with no container it stays unattached.
        if (progressBar.getParent() == null) {
            if(getProgressContainer() != null) {
                getProgressContainer().addView(progressBar);
            }
        } else if (progressBar.getParent() != getProgressContainer()) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
            if(getProgressContainer() != null) {
                getProgressContainer().addView(progressBar);
            }
        }
    }

    public void hideProgressBar() {
        if (progressBar != null && progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
    }

    /**
     * True when the fragment is not added, is being removed, is detached, or its activity is
     * missing or finishing.
     */
    protected boolean isInactive() {
        if (!isAdded() || isRemoving() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Removing an unknown name changes nothing, but the spinner is still detached if no actions
     * remain.
     */
    public void hideProgress(String actionName) {
        if (actionName == null) {
            actionName = "DEFAULT_PROGRESS_ACTION_NAME";
        }
        progressActions.remove(actionName);
        if (progressActions.isEmpty()) {
            hideProgressBar();
        }
    }

    /**
     * Repeating a running name is ignored. Only the first action shows the spinner: after
     * show("a"), show("b"), hide("a"), it stays up until hide("b").
     */
    public void showProgress(String actionName) {
        if (actionName == null) {
            actionName = "DEFAULT_PROGRESS_ACTION_NAME";
        }
        if (!progressActions.contains(actionName)) {
            progressActions.add(actionName);
            if (progressActions.size() == 1) {
                showProgressBar();
            }
        }
    }

    /**
     * May return null, in which case the spinner is not attached.
     */
    protected abstract FrameLayout getProgressContainer();
}

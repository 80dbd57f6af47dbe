/*
 * Counts progress requests by string tag. showProgress adds a tag once, and only the first tag
 * attaches the spinner; hideProgress removes a tag and detaches the spinner once no tags remain.
 * Attaching lazily builds a large, centred, indeterminate ProgressBar 76 dp square, adds it to the
 * subclass's ProgressLayout and calls the onProgressShown hook; detaching mirrors this with
 * onProgressHidden. The progress layout is also offered as a shared element for transitions.
 * Applying a theme tints an existing spinner with the theme accent.
 */
package pl.cysavo.pda.android.shared.activities;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources.AttrRes;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public abstract class ProgressActivity extends BaseActivity {

    /**
     * Shared tag for startDefaultProgress and endDefaultProgress, so callers without their own tag
     * count as one entry.
     */
    private static final String DEFAULT_PROGRESS_ACTION_NAME = "DEFAULT_PROGRESS_ACTION_NAME";
    /**
     * Tags of actions that currently want progress; a tag is never added twice, so each counts
     * once.
     */
    private ArrayList<String> pendingProgressActions = new ArrayList<>();
    protected ProgressBar progressBar;
    protected static String progressTransitionName = "PROGRESS_CONTAINER_SHARED_ELEMENT_TRANSITION_NAME";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected List<Pair<View, String>> getSharedElements() {
        // Returns null when there is no progress layout, so no shared element is offered.
        return getProgressLayout() == null ? null : new ArrayList<Pair<View, String>>() {{
            add(new Pair<View, String>(getProgressLayout(), progressTransitionName));
        }};
    }

    public abstract ProgressLayout getProgressLayout();

    private void attachProgressBar() {
        // instanceof is false for null, so this also skips a missing layout.
        if (getProgressLayout() instanceof ProgressLayout) {
            getProgressLayout().showProgress();
        }

        // Built once and kept across show and hide cycles; later calls only re-attach it.
        if (progressBar == null) {
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 76 dp to pixels, rounding to nearest: at density 2.0, 76 * 2 + 0.5 = 152.5
            // truncates to 152 px.
            int dimension = (int) (76 * scale + 0.5f);

            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimension, dimension, Gravity.CENTER);
            progressBar.setLayoutParams(layoutParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
            }
        }

        // Adding a view that already has a parent throws, so the bar is added only while detached.
        if (progressBar.getParent() == null && getProgressLayout() != null) {
            getProgressLayout().addView(progressBar);
        }

        onProgressShown();
    }

    protected void onProgressShown() {
    }

    protected void onProgressHidden() {
    }

    private void detachProgressBar() {
        if (getProgressLayout() instanceof ProgressLayout) {
            getProgressLayout().hideProgress();
        }

        if (progressBar != null && getProgressLayout() != null) {
            getProgressLayout().removeView(progressBar);
        }

        onProgressHidden();
    }

    /**
     * Detaching removes the bar from its parent, so this turns false even though the bar object is
     * kept.
     */
    public boolean isProgressShowing() {
        return progressBar != null && progressBar.getParent() != null;
    }

    public void startDefaultProgress() {
        showProgress(DEFAULT_PROGRESS_ACTION_NAME);
    }

    public void endDefaultProgress() {
        hideProgress(DEFAULT_PROGRESS_ACTION_NAME);
    }

    public void hideProgress(String tag) {
        // Removing an unknown tag changes nothing, but if the list is already empty, detach and
        // onProgressHidden still run.
        pendingProgressActions.remove(tag);

        if (pendingProgressActions.isEmpty()) {
            detachProgressBar();
        }
    }

    public void showProgress(String tag) {
        // Example: show("a") attaches; show("b") makes the size 2 without re-attaching; hide("a")
        // leaves ["b"], so the bar stays; hide("b") empties the list and detaches.
        if (!pendingProgressActions.contains(tag)) {
            pendingProgressActions.add(tag);

            if (pendingProgressActions.size() == 1) {
                attachProgressBar();
            }
        }
    }

    @Override
    protected void applyThemeDelayed(int theme, boolean installActivityTransitions, boolean createPendingTransition) {
        super.applyThemeDelayed(theme, installActivityTransitions, createPendingTransition);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (progressBar != null) {
                // One entry with an empty state set matches every view state, so the accent colour
                // applies in all states.
                progressBar.setIndeterminateTintList(new ColorStateList(
                        new int[][]{
                                new int[0]
                        },
                        new int[]{
                                ThemeAttributes.resolveData(this, AttrRes.colorAccent)
                        }
                ));
            }
        }
    }
}

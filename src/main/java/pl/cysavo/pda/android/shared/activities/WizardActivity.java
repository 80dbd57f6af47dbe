package pl.cysavo.pda.android.shared.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import pl.cysavo.pda.android.shared.AppResources.Drawable2;
import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public abstract class WizardActivity extends ProgressActivity {
    protected Button backButton;
    protected Button nextButton;
    protected Button finishButton;

    /**
     * Holds progress bar component
     */
    private ProgressLayout progressLayout;
    private FrameLayout scrollableLayout;

    private int currentStep = -1;

    protected abstract boolean isStepScrollable(int step);

    /**
     * Moves one step forward or back from the current step
     * @param next true to move forward
     */
    private void moveStep(boolean next){
        // Moving back from step 0 gives -1, which finishes the activity.
        int calc = next ? currentStep + 1 : currentStep - 1;
        goToStep(calc, next);
    }

    public void scrollToView(final View view){
        // The scrollable container must be the direct child of a ScrollView; scrolling is posted
        // so it runs after layout, when the view's bottom is known.
        final ScrollView scrollView = (ScrollView) scrollableLayout.getParent();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * Validates the current step, then moves to the next step or finishes on the last step
     */
    protected void goNext(){
        if(validateStep(currentStep, true)) {
            //show results
            if(isLastStep(currentStep)) {
                onListExpanded();
            }else {
                moveStep(true);
            }
        }
    }

    protected void navigateBack(){
        moveStep(false);
    }

    /**
     * Moves to specified step position, finishing the activity if it is negative
     * @param currentStep
     * @param validate
     */
    private void goToStep(int currentStep, boolean validate) {
        // A negative step means the wizard was left before its first step, so the activity is
        // finished.
        if (currentStep < 0) {
            ActivityHelper.finishActivity(this);
        } else {
            //show/hide buttons
            backButton.setVisibility(currentStep == 0 ? View.GONE : View.VISIBLE);
            nextButton.setVisibility(isLastStep(currentStep) ? View.GONE : View.VISIBLE);
            finishButton.setVisibility(!isLastStep(currentStep) ? View.GONE : View.VISIBLE);

            // The step being left is validated only when moving forward; going back or restoring
            // skips validation.
            if(!validate || validateStep(this.currentStep, true)) {
                //notify this step left
                onStepLeft(this.currentStep);
                //go to new step
                this.currentStep = currentStep;

                //create new step view
                progressLayout.removeAllViews();
                // Both containers are cleared because a step's view goes into only one of them,
                // depending on whether it scrolls.
                scrollableLayout.removeAllViews();
                View newStepView = createStepView(this.currentStep);
                (isStepScrollable(this.currentStep) ? scrollableLayout : progressLayout).addView(newStepView);
                //set step title
                getSupportActionBar().setTitle(getStepTitle(this.currentStep));

                // Each new step starts with Next and Finish enabled; updateNavigation can disable them later.
                nextButton.setEnabled(true);
                finishButton.setEnabled(true);
                //notify this step entered
                onStepEntered(this.currentStep);
            }
        }
    }

    /**
     * Goes to the saved step and restores its state
     * @param savedInstanceState
     */
    private void restoreStep(Bundle savedInstanceState){
        // Without saved state the wizard starts at step 0; a saved step is entered without
        // validation, and then its own state is restored.
        goToStep(savedInstanceState == null ? 0 : savedInstanceState.getInt("CURRENT_STEP_KEY", 0), false);
        if(savedInstanceState != null){
            restoreStepState(savedInstanceState);
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(LayoutRes.activity_wizard);

        //initialize toolbar
        setupToolbar(IdRes.wizard_header_toolbar, null, null, Drawable2.ic_arrow_back_white_24dp, false, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        //initialize components
        progressLayout = (ProgressLayout) findViewById(IdRes.wizard_layout);
        scrollableLayout = (FrameLayout) findViewById(IdRes.scrollable_wizard_layout);
        backButton = (Button) findViewById(IdRes.navigation_back_button);
        nextButton = (Button) findViewById(IdRes.navigation_next_button);
        finishButton = (Button) findViewById(IdRes.navigation_finish_button);

        //add listener for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        //add listener for next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        //add listener for finish button
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        // Starts collapsed before the first step is shown; on the last step goNext expands the
        // list instead of moving on.
        onListCollapsed();
        restoreStep(savedInstanceState);
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return progressLayout;
    }

    protected abstract void saveStepState(Bundle currentState);

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This goes through goToStep again, so step 0 entered during creation is left and the
        // saved step is rebuilt.
        restoreStep(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle currentState) {
        super.onSaveInstanceState(currentState);
        currentState.putInt("CURRENT_STEP_KEY", currentStep);
        saveStepState(currentState);
    }

    protected int getCurrentStep(){
        return currentStep;
    }

    protected void updateNavigation(boolean useWarning){
        nextButton.setEnabled(validateStep(currentStep, useWarning));
        if(isLastStep(currentStep)){
            finishButton.setEnabled(validateStep(currentStep, useWarning));
        }
    }

    /**
     * Validates the given step
     * @param toValidate step to validate
     * @return true if the step is valid
     */
    protected abstract boolean validateStep(int toValidate, boolean useWarnings);

    protected abstract View createStepView(int step);

    protected abstract String getStepTitle(int step);

    protected abstract boolean isLastStep(int step);

    protected abstract void onStepLeft(int step);

    protected abstract void onStepEntered(int step);

    protected abstract void restoreStepState(Bundle savedInstanceState);

    protected abstract void onListExpanded();

    protected abstract void onListCollapsed();
}

/*
 * Builds a base About screen. initContent inflates the about layout, fills a title from
 * onListCollapsed and an app-name line from onListExpanded plus the lowercased version label and
 * the version name, then adds optional terms text and an optional extra view that subclasses
 * supply through overridable hooks. The static start launches a concrete subclass with a scene
 * transition on Lollipop and later. getProgressLayout gives the base ProgressActivity the main
 * layout as its progress container.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.helpers.AppInfo;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public abstract class AboutActivity extends ProgressActivity {

    /**
     * clazz must be a concrete subclass; below Lollipop an empty Bundle is passed, so
     * startActivity gets the same two-argument call either way.
     */
    public static void start(Activity parent, Class<? extends AboutActivity> clazz) {
        Bundle bundle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bundle = ActivityOptions.makeSceneTransitionAnimation(parent).toBundle();
        } else {
            bundle = new Bundle();
        }

        parent.startActivity(new Intent(parent, clazz), bundle);
    }

    private TextView titleView;
    private TextView appNameView;
    private TextView termsView;
    private LinearLayout customLayout;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(AppResources.LayoutRes.activity_about);

        titleView = (TextView) findViewById(AppResources.IdRes.title_text_view);
        titleView.setText(onListCollapsed());

        appNameView = (TextView) findViewById(AppResources.IdRes.app_name_text_view);
        // For example, onListExpanded returning "Tracker", a version label "Version" and version
        // name "2.1" give "Tracker, version 2.1".
        appNameView.setText(onListExpanded()
                + ", " + getString(AppResources.StringRes.version).toLowerCase()
                + " " + AppInfo.getVersionName(this));

        termsView = (TextView) findViewById(AppResources.IdRes.terms_of_use_text_view);
        // getTermsText is called twice, here and in the branch below, so an override should return
        // the same result each time; null hides the terms view.
        if (getTermsText() == null) {
            termsView.setVisibility(View.GONE);
        } else {
            termsView.setVisibility(View.VISIBLE);
            setTermsText(getTermsText());
        }

        customLayout = (LinearLayout) findViewById(AppResources.IdRes.custom_view_layout);
        View view = getCustomView();
        if (view != null) {
            // A null from getCustomView leaves the custom container empty.
            customLayout.addView(view);
        }

        setupToolbarByResources(AppResources.IdRes.about_toolbar,
                AppResources.StringRes.about_program,  -1,
                null,
                true, null, (v) -> onBackPressed());
    }

    /**
     * Subclasses can call this later to replace the terms; non-null text makes the view visible
     * and makes its links clickable, while null clears the text but keeps the current visibility.
     */
    protected void setTermsText(Spanned text) {
        termsView.setText(text);
        if (text != null) {
            termsView.setVisibility(View.VISIBLE);
            termsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected abstract String onListExpanded();
    protected abstract String onListCollapsed();

    protected Spanned getTermsText() {
        return null;
    }

    @Override
    public ProgressLayout getProgressLayout() {
        return (ProgressLayout) findViewById(AppResources.IdRes.main_layout);
    }

    protected View getCustomView() {
        return null;
    }
}

/*
 * Shows a paged tutorial whose title, details and optional per-page theme come from lists indexed
 * by page position. Selecting a page swaps the texts and, when themes are given, the theme
 * together with the root background and status bar colours. The theme id held in ThemeHolder when
 * the content was built is remembered. It is written back on the start button and on back. The
 * start button runs the subclass callback first and then finishes the activity.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources.AttrRes;
import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.adapters.TabPagerAdapter;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.cysavo.pda.android.shared.helpers.ThemeHolder;

public abstract class TutorialActivity extends BaseActivity {
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView appNameView;
    private TextView detailsView;
    /**
     * Stays -1 until initContent reads ThemeHolder, and only a positive value is ever written
     * back.
     */
    private int themeResId = -1;

    /**
     * setTheme does not restyle views already inflated, so the primary colours are resolved from
     * the new theme and applied by hand; the status bar colour needs API 21.
     */
    private void setThemeAndColors(int themeResId){
        setTheme(themeResId);
        rootLayout.setBackgroundColor(ThemeAttributes.resolveData(this, AttrRes.colorPrimary));
        if (android.os.Build.VERSION.SDK_INT >= 21){
            getWindow().setStatusBarColor(ThemeAttributes.resolveData(this, AttrRes.colorPrimaryDark));
        }
    }

    /**
     * Position n of each list serves page n; title and detail lists need an entry for every page,
     * while a null theme list skips theme changes.
     */
    protected abstract ArrayList<Integer> getThemeResources();
    protected abstract ArrayList<Integer> getTitleResources();
    protected abstract ArrayList<Integer> getDetailResources();
    protected abstract ArrayList<String> getPageNames();
    protected abstract String getAppName();
    protected abstract void onStartClicked();

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(LayoutRes.activity_tutorial);
        // Read before any page changes the theme, so it can be written back on leaving.
        themeResId = ThemeHolder.getThemeId();

        rootLayout = ((LinearLayout) findViewById(IdRes.main_layout));
        titleView = (TextView) findViewById(IdRes.title_text_view);
        appNameView = (TextView) findViewById(IdRes.app_name_text_view);
        detailsView = (TextView) findViewById(IdRes.details_text_view);

        //setup start button
        ((Button) findViewById(IdRes.start_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClicked();
                // The callback runs first, then the remembered id goes back into ThemeHolder, then
                // the activity finishes.
                if(themeResId > 0) ThemeHolder.setThemeId(themeResId);
                ActivityHelper.finishActivity(TutorialActivity.this);
            }
        });

        //setup view pager
        ViewPager viewPager = (ViewPager) findViewById(IdRes.tutorial_view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // On each selection the theme list is asked for again and indexed by the page
                // position.
                if(getThemeResources() != null){
                    //set activity theme and colors
                    setThemeAndColors(getThemeResources().get(position));
                }
                //set new texts
                titleView.setText(getTitleResources().get(position));
                detailsView.setText(getDetailResources().get(position));
                // The app name shows only on the first page, position 0.
                appNameView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            }
        });
        // The adapter builds its pages from the page names alone; the two null arguments are
        // passed as they stand.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), null, null, getPageNames());
        viewPager.setAdapter(pagerAdapter);

        //setup view pager indicator
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(IdRes.tutorial_circle_page_indicator);
        indicator.setViewPager(viewPager);

        // The first page's theme is applied here, then the remembered theme is applied after it,
        // so on opening the colours come from the remembered theme until a page is selected.
        if(getThemeResources() != null){
            //set activity theme and colors
            setThemeAndColors(getThemeResources().get(0));
        }
        //set activity theme and colors
        setThemeAndColors(themeResId);
        //add main content title
        titleView.setText(getTitleResources().get(0));
        //add app name
        appNameView.setText(getAppName());
        //set details text
        detailsView.setText(getDetailResources().get(0));
    }

    /**
     * Starts the given tutorial subclass with an intent that carries no extras.
     */
    public static void start(Activity context, Class<? extends TutorialActivity> tutorialActivityClass){
        Intent intent = new Intent(context, tutorialActivityClass);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Writes the remembered theme back before the default back handling closes the activity.
        if(themeResId > 0) ThemeHolder.setThemeId(themeResId);
        super.onBackPressed();
    }
}

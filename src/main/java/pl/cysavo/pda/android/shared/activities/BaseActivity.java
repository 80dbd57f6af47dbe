/*
 * Runs every screen's creation in a fixed order. onCreate applies the stored theme id before
 * super.onCreate. It can finish at once when isActivityAllowed refuses. Otherwise it sets window
 * transitions on API 21+, calls the subclass's initContent, names shared elements, creates the
 * analytics loggers and ends with onContentReady. The toolbar helpers forward drawer events both
 * to a toggle and to overridable hooks. A single lazily created toast serves both message methods,
 * and the held popup window lets onKeyDown swallow the back key when the launching intent asks for
 * it.
 */
package pl.cysavo.pda.android.shared.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import pl.cysavo.pda.android.shared.AppResources.Color2;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.AppResources.TransitionRes;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.ScheduledCache;
import pl.cysavo.pda.android.shared.helpers.ThemeHolder;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Kept from the last setupToolbar call; the drawer listener and toggle are built around it
     * there.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    protected FirebaseAnalytics analytics;
    protected AppEventsLogger eventsLogger = null;

    private ScheduledCache<String> recentMessages = new ScheduledCache<>(5*60);

    /**
     * Created on the first showToast or showToastResource call and reused by both afterwards.
     */
    private Toast toast = null;
    protected PopupWindow popupWindow = null;

    /**
     * Sets the theme id, applying it to this activity when recreate is set
     * @param themeId new theme id
     */
    private void applyTheme(int themeId, boolean recreate){
        // With recreate the activity is passed to ThemeHolder.applyTheme; otherwise only the id is
        // stored, and onCreate reads it the next time an activity is created.
        if(recreate){
            ThemeHolder.applyTheme(this, themeId);
        }else {
            ThemeHolder.setThemeId(themeId);
        }
    }

    /**
     * Allows cancel opening this activity by stopping it in onCreate
     */
    protected boolean isActivityAllowed(){
        return true;
    }

    /**
     * Override to provide transition to enter this activity
     */
    protected Transition createWindowEnterTransition() {
        // Slide exists only from API 21, so older versions get null; onCreate also installs these
        // transitions only on Lollipop and later.
        return android.os.Build.VERSION.SDK_INT >= 21 ? new Slide(Gravity.LEFT) : null;
    }

    /**
     * Override to provide transition to exit the activity
     */
    protected Transition createWindowExitTransition() {
        return android.os.Build.VERSION.SDK_INT >= 21 ? new Slide(Gravity.RIGHT) : null;
    }

    /**
     * Override to provide transition to enter this activity with shared element
     */
    protected Transition createSharedEnterTransition() {
        // Enter and exit for shared elements inflate the same transition resource.
        return android.os.Build.VERSION.SDK_INT >= 21 ? TransitionInflater.from(this).inflateTransition(TransitionRes.activity_shared_element_transition) : null;
    }

    /**
     * Override to provide transition to exit the activity with shared element
     */
    protected Transition createSharedExitTransition() {
        return android.os.Build.VERSION.SDK_INT >= 21 ? TransitionInflater.from(this).inflateTransition(TransitionRes.activity_shared_element_transition) : null;
    }

    /**
     * Override to provide which elements are retrieved to shared transition
     */
    protected List<Pair<View, String>> getSharedElements(){
        return null;
    }

    /**
     * Override to provide logic for drawer layout. It's called if drawer layout was defined
     */
    protected void onDrawerOpened(){}

    /**
     * Override to provide logic for drawer layout. It's called if drawer layout was defined
     */
    protected void onDrawerClosed(){}

    /**
     * Called from onCreate after the window transitions are set and before shared elements are
     * named; it must set the content view so that findViewById in the later steps finds views.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    protected Toolbar setupToolbarByResources(int toolbarId, int titleResId, int subtitleResId, DrawerLayout drawerLayout, boolean homeAsUpEnabled, Toolbar.OnMenuItemClickListener menuItemClickListener, View.OnClickListener navigationOnClickListener) {
        // Ids of zero or below give a null title or subtitle, and -1 is passed as the icon id so
        // the navigation icon is left as it is.
        String title = titleResId > 0 ? getString(titleResId) : null;
        String subtitle = subtitleResId > 0 ? getString(subtitleResId) : null;
        return setupToolbar(toolbarId, title, subtitle, -1, homeAsUpEnabled, drawerLayout, menuItemClickListener, navigationOnClickListener);
    }

    /**
     * Sets up the toolbar with title and subtitle
     * @param navigationIconResId if not positive, the navigation icon is left unchanged
     */
    protected Toolbar setupToolbar(int toolbarId, String title, String subtitle, int navigationIconResId, boolean homeAsUpEnabled, Toolbar.OnMenuItemClickListener menuItemClickListener, View.OnClickListener navigationOnClickListener) {
        // Passes a null drawer layout, so no drawer listener is attached by this call.
        return setupToolbar(toolbarId, title, subtitle, navigationIconResId, homeAsUpEnabled, null, menuItemClickListener, navigationOnClickListener);
    }

    protected Toolbar setupToolbar(int toolbarId, String title, String subtitle, int navigationIconResId, boolean homeAsUpEnabled, DrawerLayout drawerLayout, Toolbar.OnMenuItemClickListener menuItemClickListener, View.OnClickListener navigationOnClickListener) {
        // Looks the toolbar up in the current content view, so call this after setContentView,
        // typically inside initContent.
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        toolbar.setSubtitleTextColor(ResourceCache.getColor(this, Color2.abc_secondary_text_material_dark));
        toolbar.setSubtitle(subtitle);
        // Must come before the getSupportActionBar calls below, which otherwise would have no
        // action bar to configure.
        setSupportActionBar(toolbar);

        this.drawerLayout = drawerLayout;
        if(drawerLayout != null) {
            // The two string resources are the accessibility descriptions the toggle announces
            // when the drawer opens and closes.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, StringRes.navigation_drawer_open, StringRes.navigation_drawer_close);
            // Replaces any earlier drawer listener; every event goes to the toggle so its
            // indicator follows the drawer, and open and close also reach the overridable hooks.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {
                    drawerToggle.onDrawerStateChanged(newState);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerToggle.onDrawerOpened(drawerView);
                    BaseActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    drawerToggle.onDrawerSlide(drawerView, slideOffset);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerToggle.onDrawerClosed(drawerView);
                    BaseActivity.this.onDrawerClosed();
                }
            });
        }

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setHomeButtonEnabled(true);
        if(homeAsUpEnabled) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(drawerToggle != null) {
            // Called after the action bar is configured so the toggle's indicator matches whether
            // the drawer is currently open.
            drawerToggle.syncState();
        }
        // Runs after syncState, so a positive icon id replaces the indicator the toggle set.
        if(navigationIconResId > 0) {
            toolbar.setNavigationIcon(navigationIconResId);
        }
        // Both listeners are set even when null, which clears any listener set before.
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        toolbar.setNavigationOnClickListener(navigationOnClickListener);
        return toolbar;
    }

    /**
     * When delayed, the theme change is handed to DelayedActions with a zero delay instead of
     * running inside this call.
     */
    protected void applyThemeDelayed(final int themeResId, final boolean recreate, boolean delayed){
        if(delayed){
            DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
                @Override
                public void call() {
                    applyTheme(themeResId, recreate);
                }
            }, 0);
        }else {
            applyTheme(themeResId, recreate);
        }
    }

    /**
     * Holding the popup here is what lets onKeyDown check it against the back key.
     */
    public void setPopupWindow(PopupWindow popupWindow){
        this.popupWindow = popupWindow;
    }

    public PopupWindow getPopupWindow(){
        return popupWindow;
    }

    /**
     * Override to provide additional logic that should be run after initContent on onCreate
     */
    protected void onContentReady(Bundle savedInstanceState) {

    }

    /**
     * Each message is logged. While the toast is still on screen the new text is dropped rather
     * than queued, so two quick calls show only the first message.
     */
    protected void showToast(String message){
        Log.w("Toast", message);
        if(toast == null){
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        }
        if(!toast.getView().isShown()) {
            toast.setText(message);
            toast.show();
        }

    }

    /**
     * Same rule as showToast; the resource is resolved to text only for the log line.
     */
    protected void showToastResource(int messageResId){
        Log.w("Toast", getString(messageResId));
        if(toast == null){
            toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
        }
        if(!toast.getView().isShown()) {
            toast.setText(messageResId);
            toast.show();
        }
    }

    /**
     * Final, so subclasses hook in through isActivityAllowed, initContent and onContentReady; a
     * stored theme id of zero or below leaves the manifest theme in place.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        if(ThemeHolder.getThemeId() > 0) setTheme(ThemeHolder.getThemeId());
        super.onCreate(savedInstanceState);

        // finish() does not stop onCreate from returning, so the else branch is what keeps
        // content, analytics and onContentReady from running for a refused activity.
        if(!isActivityAllowed()) {
            finish();
        }else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setEnterTransition(createWindowEnterTransition());
                getWindow().setExitTransition(createWindowExitTransition());
                getWindow().setSharedElementEnterTransition(createSharedEnterTransition());
                getWindow().setSharedElementExitTransition(createSharedExitTransition());
            }

            initContent(savedInstanceState);

            // Runs after initContent because the shared views exist only once the content is set;
            // getSharedElements is called twice, so it should return the same list each time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSharedElements() != null) {
                for (Pair<View, String> sharedElement : getSharedElements()) {
                    sharedElement.first.setTransitionName(sharedElement.second);
                }
            }

            //initialize firebase analytics tracker
            analytics = FirebaseAnalytics.getInstance(this);
            //initialize facebook analytics tracker
            if(com.facebook.FacebookSdk.isInitialized()){
                // Left null when the Facebook SDK is not initialized, so users of eventsLogger
                // must check for null.
                eventsLogger = AppEventsLogger.newLogger(this);
            }

            // Last step of creation, when content, transition names and analytics are all in
            // place.
            onContentReady(savedInstanceState);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when the launching intent sets this flag (default false), the key is back and a
        // popup is held; returning true skips super.onKeyDown's back handling.
        if(getIntent().getBooleanExtra("DO_NOT_DISMISS_POPUP_ON_BACK_BUTTON_REQUEST_KEY", false) && keyCode == KeyEvent.KEYCODE_BACK && getPopupWindow() != null) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void checkSession(){
        // Finishes this activity through ActivityHelper every time it is called.
        ActivityHelper.finishActivity(this);
    }
}

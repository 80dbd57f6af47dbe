/*
 * Adds a navigation drawer on top of the rent screen. initContent sets the subclass layout and
 * finds the drawer. After login, onReadyToLoad builds the toolbar and the drawer entries from the
 * user's data, then opens the terms dialog if the terms or the agreements are still unaccepted.
 * The dialog's answers come back through onPositive, which sends the acceptances, and onNegative,
 * which logs out. Each drawer entry carries a string id that onDrawerItemClicked maps to a screen
 * or an action.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.fragments.TermsOfUseFragment;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.fragments.ProgressDialogFragment;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.garbevio.m.comboclientmobile.model.DrawerItem;

/**
 * Rent screen with the navigation drawer that leads to the other screens of the app (account,
 * rent history, reservations, terms, about, help) and logs out. The subclass layout holds a
 * DrawerLayout drawer_layout with the ListView drawer_list and the Toolbar main_toolbar. New terms
 * of use or agreements the user has not accepted yet are asked for first (TermsOfUseFragment).
 */
public abstract class NavigationDrawerActivity extends BaseRentActivity implements ProgressDialogFragment.ActionListener {
    /**
     * Used when the drawer starts the add-reservation screen, so that subclasses can react in
     * onActivityResult. It must not clash with their own codes (MainActivity uses 105).
     */
    protected static final int ADD_RESERVATION_REQUEST_CODE = 104;

    /**
     * Set in initContent; every drawer call below assumes the layout has drawer_layout.
     */
    protected DrawerLayout drawerLayout;

    /**
     * @param requestCode null for the default request code 1
     * @param extras      extras for the started screen, may be null
     */
    public static void launchForResult(Activity from, Class<? extends NavigationDrawerActivity> clazz, Integer requestCode, Bundle extras) {
        Intent intent = new Intent(from, clazz);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // For example, launchForResult(this, X.class, null, null) starts X with request code 1 and
        // no extras.
        from.startActivityForResult(intent, requestCode != null ? requestCode : 1);
    }

    protected abstract int getLayoutResId();

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // The layout is set here, so subclasses must call this initContent before looking up their
        // views.
        setContentView(getLayoutResId());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    /**
     * Sets up the toolbar with the drawer toggle and the drawer entries; needs the user data.
     */
    @Override
    protected void onReadyToLoad() {
        final AltTaxiUserData user = AltTaxiApi.getUserData();
        setupToolbar(R.id.main_toolbar, AltTaxiApplication.getInstance().getAppName(), user.Name + " " + user.Surname, -1, false, drawerLayout, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // The order of the list is the order shown, and each id must match a case in
        // onDrawerItemClicked. A user without future reservations or terms PDFs gets five entries:
        // account, history, about, help and logout. A user with both gets eight.
        final ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem("account", R.drawable.ic_edit_gray_24px, R.string.my_account));
        // An icon of 0 means no left drawable.
        items.add(new DrawerItem("history", 0, R.string.rent_history));
        if (user.supportsFutureReservations()) {
            items.add(new DrawerItem("reservation", R.drawable.ic_add_circle_outline_grey_24dp, R.string.drawer_add_reservation));
            items.add(new DrawerItem("reservations", 0, R.string.reserve_list));
        }
        // The entry appears only when at least one PDF path exists, so the "terms" case can read
        // the first one.
        if (user.TermsOfUseData != null && user.TermsOfUseData.PdfPaths != null && !user.TermsOfUseData.PdfPaths.isEmpty()) {
            items.add(new DrawerItem("terms", 0, R.string.terms_of_use));
        }
        items.add(new DrawerItem("about", 0, R.string.about_title));
        items.add(new DrawerItem("help", 0, R.string.contact));
        items.add(new DrawerItem("logout", 0, R.string.drawer_log_out));

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.drawer_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The adapter inflates drawer_item itself, so the root of that layout must be a
                // TextView.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).text);
                view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).drawableLeft, 0, 0, 0);
                return view;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the action. The position indexes items directly because
                // the adapter shows them in the same order.
                drawerLayout.closeDrawer(GravityCompat.START);
                onDrawerItemClicked(items.get(position).id);
            }
        });

        // One dialog covers both cases and receives both data sets; the tag names it in the
        // fragment manager.
        if (!user.isTermsOfUseAccepted() || !user.isAgreementsDataAccepted()) {
            TermsOfUseFragment terms = TermsOfUseFragment.newInstance();
            terms.setData(user.TermsOfUseData, user.AgreementsData);
            terms.show(getFragmentManager(), "TERMS_OF_USE");
        }
    }

    /**
     * The terms dialog's save: the terms and the agreements not accepted yet go to the server.
     */
    @Override
    public void onPositive(DialogFragment dialog) {
        // The dialog must be the TermsOfUseFragment opened in onReadyToLoad. Both requests share
        // one callback, which only reports errors.
        TermsOfUseFragment terms = (TermsOfUseFragment) dialog;
        BaseEngine.ResultCallback<Void> callback = new BaseEngine.ResultCallback<Void>() {
            @Override
            public void onResult(Void ignored) {
            }

            @Override
            public void onError(int errorCode) {
                ErrorCodeHelper.showError(NavigationDrawerActivity.this, errorCode);
            }

            @Override
            public void onDone() {
            }
        };
        // Each acceptance is checked again against the current user data and sent only if still
        // missing, so zero, one or two requests go out.
        if (!AltTaxiApi.getUserData().isTermsOfUseAccepted()) {
            AltTaxiApi.acceptTermsOfUse(terms.getTermsVersion(), callback);
        }
        if (!AltTaxiApi.getUserData().isAgreementsDataAccepted()) {
            AltTaxiApi.acceptAgreements(terms.getAgreementsVersion(), terms.getAcceptedAgreementIds(), callback);
        }
    }

    /**
     * Declining the new terms ends the session, as the drawer's log-out does.
     */
    @Override
    public void onNegative(DialogFragment dialog) {
        logout();
    }

    private void onDrawerItemClicked(String id) {
        // An unknown id does nothing.
        switch (id) {
            case "account":
                MyAccountActivity.start(this, 0);
                break;
            case "history":
                startActivity(new Intent(this, RentHistoryActivity.class));
                break;
            case "reservation":
                BaseReservationActivity.launch(this, AddReservationExtendedActivity.class, ADD_RESERVATION_REQUEST_CODE);
                break;
            case "reservations":
                startActivity(new Intent(this, ReservationListActivity.class));
                break;
            case "terms":
                // Opens the first terms PDF in whatever app handles the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AltTaxiApi.getUserData().TermsOfUseData.PdfPaths.get(0))));
                break;
            case "about":
                AboutActivity.start(this, AboutActivity.class);
                break;
            case "help":
                // The help entry emails the application's log through the application object.
                AltTaxiApplication.getInstance().sendLogByEmail(this);
                break;
            case "logout":
                logout();
                break;
        }
    }

    /**
     * Ends the session and goes back to the login screen, which must not log in again by itself.
     */
    private void logout() {
        // The server session is ended first, then the cached cars are reset and auto-login is
        // switched off and saved, and only then is the screen closed.
        AltTaxiApi.logout2();
        ClientDataManager.getInstance().reset();
        ConfirmationDialogBuilder.getInstance(this).setAutoLogin(false).save(this);
        ActivityHelper.finishActivity(this);
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes the drawer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // the main screen is the root of the logged-in app, like the login screen
            moveTaskToBack(true);
        }
    }
}

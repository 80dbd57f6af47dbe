/*
 * Shows the logged-in user's account as five tabs in a ViewPager: basic data, payment, documents,
 * living address and invoice data. Each tab is a MyAccountFragment that hosts one form view. The
 * activity owns the shared state: an AltTaxiUserData built in onReadyToLoad and the payment list
 * loaded through AltTaxiApi.getPaymentData, which fragments read through AccountDataSource. Each
 * fragment's save button sends the shared user data with AltTaxiApi.updateUser, together with the
 * form's change mask. Activity results and permission answers go to the fragment registered as
 * payment listener (the documents tab), and a result for request 202 with RESULT_OK reloads
 * payments.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.AppResources.IdRes;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUserData;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentData;
import pl.cysavo.pda.android.alttaxishared.data.ClientPaymentDataList;
import pl.cysavo.pda.android.alttaxishared.dialogs.ErrorCodeHelper;
import pl.cysavo.pda.android.alttaxishared.interfaces.AccountDataSource;
import pl.cysavo.pda.android.alttaxishared.views.AbstractContentView;
import pl.cysavo.pda.android.alttaxishared.views.AddressFormView;
import pl.cysavo.pda.android.alttaxishared.views.RegisterPaymentView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationBasicView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationDocumentsView;
import pl.cysavo.pda.android.alttaxishared.views.RegistrationInvoiceView;
import pl.cysavo.pda.android.shared.activities.ProgressActivity;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.fragments.ProgressFragment;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public class MyAccountActivity extends BaseRentActivity implements AccountDataSource {
    /**
     * Intent extra that holds the tab index to select on open; it defaults to 0, the basic data
     * tab.
     */
    private static final String START_TAB_NUMBER_KEY = "START_TAB_NUMBER_KEY";
    private MyAccountPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Fragments currently attached, added in onAttach and removed in onDetach.
     */
    private ArrayList<MyAccountFragment> fragments = new ArrayList<>();
    /**
     * User data shared by all tabs. It is null until onReadyToLoad runs, and fragments leave their
     * form unfilled while it is null.
     */
    private AltTaxiUserData userData;
    /**
     * Payment list from the last successful load; null before that.
     */
    private ArrayList<ClientPaymentData> payments;
    /**
     * The attached fragment at position 2 (documents tab), which receives forwarded activity and
     * permission results; null after it detaches.
     */
    private MyAccountFragment currentFragment;

    /**
     * i is the tab index, 0 to 4, that is selected once the pager is set up.
     */
    public static void start(final Activity activity, final int i) {
        final Intent intent = new Intent(activity, MyAccountActivity.class);
        intent.putExtra(START_TAB_NUMBER_KEY, i);
        activity.startActivity(intent);
    }
    /**
     * withProgress controls both the progress indicator and the error dialog, so a load without
     * progress leaves failures unreported.
     */
    private void loadPayments(final boolean withProgress) {
        if (withProgress) {
            startDefaultProgress();
        }

        AltTaxiApi.getPaymentData(new BaseEngine.ResultCallback<ClientPaymentDataList>() {
            @Override
            public void onDone() {
                if (withProgress) {
                    endDefaultProgress();
                }
            }

            @Override
            public void onError(int errorCode) {
                if (withProgress) {
                    ErrorCodeHelper.showError(MyAccountActivity.this, errorCode);
                }
            }

            @Override
            public void onResult(final ClientPaymentDataList payments) {
                // The result may arrive after the activity has begun closing. The list is stored
                // and pushed to the payment tab only while it is still alive.
                if (!isFinishing()) {
                    // instantiateItem returns the fragment already added for position 1 (the
                    // payment tab), or creates it, so the payment form is filled with the new
                    // list.
                    MyAccountActivity.this.payments = payments;
                    ((MyAccountFragment)pagerAdapter.instantiateItem(viewPager, 1)).refreshContent();
                }
            }
        });
    }

    @Override
    public AltTaxiUserData getUserData() {
        return userData;
    }

    @Override
    public ArrayList<ClientPaymentData> getPayments() {
        return payments;
    }

    @Override
    protected void initContent(final Bundle bundle) {
        super.initContent(bundle);
        setContentView(AppResources.LayoutRes.activity_my_account);
        this.setSupportActionBar((Toolbar) this.findViewById(AppResources.IdRes.toolbar));
    }

    @Override
    public void addDataListener(final MyAccountFragment myAccountFragment) {
        fragments.add(myAccountFragment);
    }

    @Override
    public void removeDataListener(final MyAccountFragment myAccountFragment) {
        fragments.remove(myAccountFragment);
    }

    @Override
    public void addPaymentListener(final MyAccountFragment myAccountFragment) {
        // Only one payment listener is kept; a later registration replaces the earlier one.
        currentFragment = myAccountFragment;
    }

    @Override
    public void removePaymentListener(final MyAccountFragment myAccountFragment) {
        // Clears the field whichever fragment asks.
        currentFragment = null;
    }

    @Override
    protected void onReadyToLoad() {
        // The subtitle shows the user's name and surname; a successful save sets it again.
        this.setupToolbar(AppResources.IdRes.toolbar, this.getString(AppResources.StringRes.my_account), AltTaxiApi.getUserData().Name + " " + AltTaxiApi.getUserData().Surname, AppResources.DrawableRes.ic_arrow_back_white_24dp, true, null, new View.OnClickListener() {
            public void onClick(final View view) {
                ActivityHelper.finishActivity(MyAccountActivity.this);
            }
        });
        // Built before the pager is set up, so tabs created from here on find user data to fill
        // their forms.
        userData = new AltTaxiUserData(AltTaxiApi.getUserData());
        this.pagerAdapter = new MyAccountPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (ViewPager) this.findViewById(IdRes.container);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Keeps two pages on each side of the current one alive, so from the middle tab all five
        // pages stay alive.
        this.viewPager.setOffscreenPageLimit(2);
        final TabLayout tabLayout = (TabLayout) this.findViewById(IdRes.tabs);
        tabLayout.setupWithViewPager(this.viewPager);
        // Selects the tab requested by start(); for example, 2 opens on the documents tab.
        tabLayout.getTabAt(this.getIntent().getIntExtra(START_TAB_NUMBER_KEY, 0)).select();
        // Payments load after the pager exists, because the result refreshes the fragment at
        // position 1 through the adapter.
        loadPayments(true);
    }

    @Override
    public ProgressLayout getProgressLayout() {
        // Progress for the whole activity is shown in main_layout.
        return (ProgressLayout) this.findViewById(IdRes.main_layout);
    }

    @Override
    protected ClientObjDataExtended getClientObjData() {
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result goes to the documents tab first, whatever its request code.
        if (currentFragment != null) {
            currentFragment.forwardActivityResult(requestCode, resultCode, data);
        }
        // 202 is the request code the payment tab starts AddCreditCardActivity with, so a
        // successful return reloads the payment list.
        if (requestCode == 202 && resultCode == RESULT_OK) {
            loadPayments(true);
        }

    }

    /**
     * The documents view asks for the camera permission through this activity, so the answer is
     * passed on to it like the activity results.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentFragment != null) {
            currentFragment.forwardRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This screen turns off the base activity's observing, location, overlay and tracking
     * features.
     */
    @Override
    protected boolean isObservingEnabled() {
        return false;
    }

    @Override
    protected boolean requiresLocation() {
        return false;
    }

    @Override
    protected FrameLayout getOverlayContainer() {
        return null;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return false;
    }


    /**
     * One tab page. It picks a form view by its POSITION argument, fills it from the activity's
     * shared data, and shows a save button that sends changes to the server.
     */
    public static class MyAccountFragment extends ProgressFragment implements RegisterPaymentView.OnAddCreditCardListener, AbstractContentView.ViewContainer {
        private ScrollView scrollView;
        private FrameLayout mainLayout;
        private FloatingActionButton fab;
        private AbstractContentView contentView;
        /**
         * The bundle given to onCreateView, kept so refreshContent can pass the same state again
         * later. It is stored only when user data was present at view creation.
         */
        private Bundle savedState;

        /**
         * n is the tab index 0 to 4, stored as POSITION. It selects the form view and decides
         * whether the fragment registers as payment listener.
         */
        public static MyAccountFragment newInstance(final int n) {
            final MyAccountFragment myAccountFragment = new MyAccountFragment();
            final Bundle arguments = new Bundle();
            arguments.putInt("POSITION", n);
            myAccountFragment.setArguments(arguments);
            return myAccountFragment;
        }

        @Override
        public FragmentManager getFragmentManager2() {
            // Returns the host activity's platform FragmentManager, not the support one the pager
            // uses.
            return getActivity().getFragmentManager();
        }

        public void forwardActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // Only the documents form handles activity results; the other forms ignore them.
            if (contentView != null && contentView instanceof RegistrationDocumentsView) {
                ((RegistrationDocumentsView) contentView).onActivityResult(requestCode, resultCode, data);
            }
        }

        public void forwardRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
            if (contentView instanceof RegistrationDocumentsView) {
                ((RegistrationDocumentsView) contentView).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        @Override
        public void onAddCreditCard(final ClientPaymentData.Types types) {
            // Starts card entry with request code 202, which the activity's onActivityResult
            // checks before reloading payments.
            AddCreditCardActivity.start(getActivity(), types, 202);
        }

        @Override
        public void refresh() {
            // Shows the save button again; it is hidden when a save starts.
            fab.setVisibility(View.VISIBLE);
        }

        @Override
        protected FrameLayout getProgressContainer() {
            return mainLayout;
        }

        public void refreshContent() {
            // There is nothing to refresh before onCreateView has built the form.
            if (contentView == null) {
                return;
            }
            // Only the payment form gets the payment list; every other form gets null.
            contentView.setUserAndPayments(((AccountDataSource)getActivity()).getUserData(), (contentView instanceof RegisterPaymentView) ? ((AccountDataSource)getActivity()).getPayments() : null, savedState);
        }

        public void onAttach(final Context context) {
            super.onAttach(context);
            ((AccountDataSource)context).addDataListener(this);
            // Position 2, the documents tab, is the only fragment registered to receive forwarded
            // results.
            if (getArguments().getInt("POSITION") == 2) {
                ((AccountDataSource)context).addPaymentListener(this);
            }
        }

        public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedState) {
            final View inflate = layoutInflater.inflate(AppResources.LayoutRes.my_account_fragment, viewGroup, false);
            this.mainLayout = (FrameLayout) inflate.findViewById(IdRes.main_layout);
            this.fab = (FloatingActionButton) inflate.findViewById(IdRes.fab);
            this.fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Saves only when the form reports it is ready; otherwise the click does
                    // nothing.
                    if (contentView.isReady()) {
                        contentView.setUserData(((AccountDataSource)getActivity()).getUserData());
                        fab.setVisibility(View.GONE);
                        showDefaultProgress();
                        // Bit mask of the data groups this form changed. It is passed to
                        // updateUser and tested below for the password bit.
                        final long dataChangeMask = contentView.getDataChangeMask();
                        final AltTaxiUserData userData = ((AccountDataSource)getActivity()).getUserData();
                        AltTaxiApi.updateUser(userData, dataChangeMask, new BaseEngine.ResultCallback<AltTaxiUserData>() {
                            @Override
                            public void onDone() {
                                hideDefaultProgress();
                            }

                            @Override
                            public void onError(final int n) {
                                // Makes the save button available again so the user can retry.
                                fab.setVisibility(View.VISIBLE);
                                // The fragment may be detached by the time the call fails, and
                                // then no dialog is shown.
                                if (getActivity() == null) {
                                    return;
                                }
                                ErrorCodeHelper.showError(MyAccountFragment.this.getActivity(), n);
                            }

                            @Override
                            public void onResult(final AltTaxiUserData altTaxiUserData) {
                                if (getActivity() != null) {
                                    if (!getActivity().isFinishing()) {
                                        // After a password change, the remembered login (when
                                        // remembered) is given the new password.
                                        if ((dataChangeMask & AltTaxiUserData.DataType.Password.getValue()) > 0L) {
                                            // For example, when the mask contains the Password
                                            // bit, masking with that bit gives a nonzero value and
                                            // this branch runs. The stored password is replaced
                                            // only if remember-me is on.
                                            if (ConfirmationDialogBuilder.getInstance(MyAccountFragment.this.getActivity()).isRememberMe()) {
                                                ConfirmationDialogBuilder.getInstance(MyAccountFragment.this.getActivity()).setPassword(userData.Password).save(MyAccountFragment.this.getActivity());
                                            }
                                        }
                                        // Confirms the save and sets the toolbar subtitle again
                                        // from the API's user data, in case the name or surname
                                        // changed.
                                        Toast.makeText(MyAccountFragment.this.getContext(), AppResources.StringRes.changes_saved, Toast.LENGTH_LONG).show();
                                        ((AppCompatActivity) MyAccountFragment.this.getActivity()).getSupportActionBar().setSubtitle(AltTaxiApi.getUserData().Name + " " + AltTaxiApi.getUserData().Surname);
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // The pager only asks for positions 0 to 4, which map to the basic, payment,
            // documents, address and invoice forms.
            this.contentView = null;
            switch (getArguments().getInt("POSITION")) {
                case 0:
                    // Here the basic form edits existing data, so password entry is neither
                    // required nor shown.
                    this.contentView = new RegistrationBasicView(this.getContext());
                    ((RegistrationBasicView) this.contentView).inflateLayout();
                    ((RegistrationBasicView) this.contentView).setPasswordRequired(false);
                    ((RegistrationBasicView) this.contentView).setPasswordDataVisible(false);
                    break;
                case 1:
                    this.contentView = new RegisterPaymentView(this.getContext());
                    ((RegisterPaymentView) this.contentView).setParentActivity((ProgressActivity) this.getActivity());
                    ((RegisterPaymentView) this.contentView).setOnAddCreditCardListener(this);
                    break;
                case 2:
                    // In the documents form the driving licence is editable and the PESEL field is
                    // disabled.
                    this.contentView = new RegistrationDocumentsView(this.getContext());
                    ((RegistrationDocumentsView) this.contentView).setParentActivity((ProgressActivity) this.getActivity());
                    ((RegistrationDocumentsView) this.contentView).setDrivingLicenseEditEnabled(true);
                    ((RegistrationDocumentsView) this.contentView).setDrivingLicenseButtonAsEditMode(true);
                    ((RegistrationDocumentsView) this.contentView).setPeselEnabled(false);
                    break;
                case 3:
                    this.contentView = new AddressFormView(this.getContext());
                    break;
                case 4:
                    this.contentView = new RegistrationInvoiceView(this.getContext());
                    break;
            }
            this.scrollView = (ScrollView) inflate.findViewById(IdRes.main_scroll_view);
            this.scrollView.addView(this.contentView);
            // Layout params are read after addView, because addView gives the form default params
            // from the scroll view, a FrameLayout subclass.
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
            // The form fills the scroll view's width.
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            this.contentView.setLayoutParams(layoutParams);
            // Forms are filled only when the activity already has user data; otherwise they stay
            // empty until refreshContent is called.
            if (((AccountDataSource)this.getActivity()).getUserData() != null) {
                final AbstractContentView contentView = this.contentView;
                final AltTaxiUserData userData = ((AccountDataSource) this.getActivity()).getUserData();
                ArrayList<ClientPaymentData> payments = (this.contentView instanceof RegisterPaymentView) ? ((AccountDataSource)this.getActivity()).getPayments() : null;
                this.savedState = savedState;
                contentView.setUserAndPayments(userData, payments, savedState);
            }
            // Makes this fragment the form's container, so the form can call back through refresh,
            // navigateBack and scrollToView.
            this.contentView.setContainer(this);
            return inflate;
        }

        /**
         * Unregisters from the activity before super.onDetach, while getActivity still returns the
         * host.
         */
        public void onDetach() {
            ((AccountDataSource)this.getActivity()).removeDataListener(this);
            if (this.getArguments().getInt("POSITION") == 2) {
                ((AccountDataSource)this.getActivity()).removePaymentListener(this);
            }
            super.onDetach();
        }

        @Override
        public void onSaveInstanceState(final Bundle bundle) {
            super.onSaveInstanceState(bundle);
            // Writes the form's state into the bundle so that onCreateView can pass it back to
            // setUserAndPayments.
            contentView.setUserData(((AccountDataSource)getActivity()).getUserData(), bundle);
        }

        @Override
        public void navigateBack() {
            // ignore
        }

        @Override
        public void scrollToView(final View view) {
            // Posting waits for pending layout, so view.getBottom() reflects where the view ends
            // up.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, view.getBottom());
                }
            });
        }
    }

    /**
     * Creates one fragment per tab index on demand; FragmentPagerAdapter keeps created fragments
     * in the fragment manager and reuses them.
     */
    public class MyAccountPagerAdapter extends FragmentPagerAdapter {
        public MyAccountPagerAdapter(final android.support.v4.app.FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public Fragment getItem(final int n) {
            return MyAccountFragment.newInstance(n);
        }

        public int getCount() {
            // Five tabs, matching the five cases in getPageTitle and in
            // MyAccountFragment.onCreateView.
            return 5;
        }

        public CharSequence getPageTitle(final int n) {
            String s = null;
            switch (n) {
                case 0:
                    s = MyAccountActivity.this.getString(AppResources.StringRes.basic);
                    break;
                case 1:
                    s = MyAccountActivity.this.getString(AppResources.StringRes.payment);
                    break;
                case 2:
                    s = MyAccountActivity.this.getString(AppResources.StringRes.documents);
                    break;
                case 3:
                    s = MyAccountActivity.this.getString(AppResources.StringRes.living_address);
                    break;
                case 4:
                    s = MyAccountActivity.this.getString(AppResources.StringRes.invoice_data);
                    break;
            }
            return s;
        }
    }
}

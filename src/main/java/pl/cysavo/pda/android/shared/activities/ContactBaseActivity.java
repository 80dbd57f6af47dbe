/*
 * Shows a contact screen around a subclass-supplied view, with an optional button that emails a
 * log file. startContact passes the app name, user name and log location as extras. initContent
 * inflates the layout, adds the view from createContentView and reads those extras back. The log
 * button is shown only when both the app name and the log location are present.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.LogMailer;

public abstract class ContactBaseActivity extends BaseActivity {
    private Button sendLogButton;
    private FrameLayout contentLayout;

    private String appName;
    private String userName;
    private String logFileLocation;

    /**
     * On Lollipop and later the activity starts with a scene transition; on earlier versions it
     * starts without options.
     */
    public static void startContact(Activity caller, Class<? extends ContactBaseActivity> targetActivity,
                                    String appName, String userName, String logFileLocation) {
        Intent intentToStartActivity = new Intent(caller, targetActivity);

        intentToStartActivity.putExtra("APP_NAME_KEY", appName);
        intentToStartActivity.putExtra("USER_NAME_KEY", userName);
        intentToStartActivity.putExtra("LOG_FILE_LOCATION", logFileLocation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle bndlanimation =
                    ActivityOptions.makeSceneTransitionAnimation(caller).toBundle();
            caller.startActivity(intentToStartActivity, bndlanimation);
        } else {
            caller.startActivity(intentToStartActivity);
        }
    }

    @Override
    protected final void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_contact_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        View contentView = createContentView();
        contentLayout.addView(contentView);

        sendLogButton = (Button) findViewById(R.id.send_log_via_email);

        // The extras must be read before the button check below, which depends on appName and
        // logFileLocation.
        onIntentCreated(getIntent());

        // userName is not checked and may reach LogMailer as null.
        if (appName == null || logFileLocation == null) {
            sendLogButton.setVisibility(View.GONE);
        } else {
            sendLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    LogMailer.sendLogByEmail(ContactBaseActivity.this, appName, userName, logFileLocation);
                }
            });
        }

        getSupportActionBar().setTitle(getString(R.string.contact));
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the transition reverses the scene animation started in
                // startContact.
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * @return View added to the content layout of this activity
     */
    protected abstract View createContentView();

    private void onIntentCreated(Intent intent) {
        this.appName = intent.getStringExtra("APP_NAME_KEY");
        this.userName = intent.getStringExtra("USER_NAME_KEY");
        this.logFileLocation = intent.getStringExtra("LOG_FILE_LOCATION");
    }
}

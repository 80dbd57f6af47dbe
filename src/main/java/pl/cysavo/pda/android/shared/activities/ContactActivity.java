/*
 * Contact screen whose phone, email and website views each launch an outside action when tapped.
 * createContentView inflates the layout, keeps the five text views and registers the activity as
 * their single click listener. onClick then tells the views apart by reference and builds a call,
 * email or browser intent from the tapped one.
 */
package pl.cysavo.pda.android.shared.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources;

public class ContactActivity extends ContactBaseActivity implements View.OnClickListener {
    private TextView phone1View;
    private TextView phone2View;
    private TextView phone3View;
    private TextView emailView;
    private TextView websiteView;

    @Override
    protected View createContentView() {
        // Inflated with a null parent, so the returned view is attached by whoever calls
        // createContentView.
        View activityMain = getLayoutInflater().inflate(AppResources.LayoutRes.view_contact, null);
        phone1View = (TextView) activityMain.findViewById(AppResources.IdRes.tel1);
        phone2View = (TextView) activityMain.findViewById(AppResources.IdRes.tel2);
        phone3View = (TextView) activityMain.findViewById(AppResources.IdRes.tel3);
        websiteView = (TextView) activityMain.findViewById(AppResources.IdRes.www);
        emailView = (TextView) activityMain.findViewById(AppResources.IdRes.email);

        phone1View.setOnClickListener(this);
        phone2View.setOnClickListener(this);
        phone3View.setOnClickListener(this);
        emailView.setOnClickListener(this);
        websiteView.setOnClickListener(this);

        return activityMain;
    }

    @Override
    public void onClick(final View v) {
        // Views are matched by identity, which works because each listener registration above uses
        // these same fields.
        if (v == phone1View || v == phone2View || v == phone3View) {
            // Dashes are removed from the shown number before it becomes a tel: URI, so
            // "12-345-67" gives "tel:1234567".
            final String num = ((TextView) v).getText().toString().replaceAll("-", "");
            // ACTION_CALL dials directly rather than opening the dialer, which is why the
            // CALL_PHONE permission is checked before the intent is used.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + num));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If the permissions is not yet granted
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                    // Gets whether you should show UI with rationale for requesting permissions.
                    // e.g. if the user has previously denied the permission.
                    Snackbar.make(v, "Brak uprawnień do wykonania połączenia telefonicznego", Snackbar.LENGTH_LONG)
                            .setAction("Błąd", null)
                            .show();
                } else {
                    // request the permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 295);
                }
            } else {
                // The call starts only when CALL_PHONE is already granted. Without it, the tap
                // either shows the snackbar or asks for the permission, and the number is not
                // dialled on that tap.
                startActivity(callIntent);
            }

        } else if (v == emailView) {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject is
            // preset and the body left empty.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "contact@company.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Kontakt");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, "Wyślij email..."));
        } else if (v == websiteView) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://" + websiteView.getText()));
            startActivity(i);
        }
    }
}

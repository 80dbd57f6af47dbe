/*
 * Opens the system chooser to send a log file by email to a fixed support address. The subject
 * carries the application name, and the body gets the user name appended when one is given.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import pl.cysavo.pda.android.shared.AppResources.StringRes;

public class LogMailer {
    public static void sendLogByEmail(Context context, String appName, String userName, String filePath) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The attachment is a content URI, so receiving apps need this read grant to open it.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This MIME type narrows the chooser to apps that handle email messages.
        sendIntent.setType("message/rfc822");
        String[] emailAddr = { "support@mail.example" };
        sendIntent.putExtra(Intent.EXTRA_EMAIL, emailAddr);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(StringRes.log_from_application) + " " + appName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(StringRes.log_in_attachment) +
                (null != userName ? "\n\n" + context.getString(StringRes.user) + ": " + userName : ""));
        // The authority is the package name plus .fileprovider, so a FileProvider with that
        // authority must cover the file's directory, or this call throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(StringRes.send_log_via_email)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(StringRes.no_email_client), Toast.LENGTH_SHORT).show();
        }
    }

}

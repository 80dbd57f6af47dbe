package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of the installed app, read from its package info.
 */
public class AppInfo {

    /**
     * Leading digits with an optional second number: "1.2.3" gives "1.2", "10" gives "10", and
     * "v1.2" gives no match.
     */
    private static final Pattern NUMERIC_VERSION = Pattern.compile("^\\d+(\\.\\d+)?");

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find the app's own package is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The manifest versionName, e.g. "1.2.3"; empty when the manifest has none.
     */
    public static String getVersionName(Context context) {
        String name = packageInfo(context).versionName;
        return name != null ? name : "";
    }

    /**
     * The version as sent in the user agent: the versionName.
     */
    public static String getVersionString(Context context) {
        return getVersionName(context);
    }

    /**
     * The version as a decimal number for comparing with the server's limits: the major and minor
     * parts of versionName ("1.2.3" gives "1.2"), or the versionCode when versionName does not
     * start with a number.
     */
    public static String getVersion(Context context) {
        Matcher matcher = NUMERIC_VERSION.matcher(getVersionName(context));
        // The ^ anchor makes find() match only at the start of the name.
        return matcher.find() ? matcher.group() : String.valueOf(packageInfo(context).versionCode);
    }
}

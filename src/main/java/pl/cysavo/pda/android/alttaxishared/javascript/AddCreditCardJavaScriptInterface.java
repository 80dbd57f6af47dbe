/*
 * Exposes callbacks that page script in a WebView can call, and forwards each one to the owning
 * AddCreditCardActivity on its UI thread. Card-added and error reports arrive as strings.
 * DataEngine parses them into the inner Result or Error holder, and only that holder's single
 * field reaches the activity. The two spinner calls only start or end the activity's default
 * progress indicator.
 */
package pl.cysavo.pda.android.alttaxishared.javascript;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.Serializable;

import pl.cysavo.pda.android.alttaxishared.activities.AddCreditCardActivity;
import pl.garbevio.client.comboclientmobile.engine.DataEngine;

public class AddCreditCardJavaScriptInterface {
    private AddCreditCardActivity activity;

    public AddCreditCardJavaScriptInterface(AddCreditCardActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onCardAdded(final String result) {
        // Bridge calls arrive off the UI thread, where no dialog can be made, so this is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null parse result and a thrown exception both pass null on, so
                    // showCardAddedDialog must accept null.
                    Result parsedResult = DataEngine.parseString(result, Result.class);
                    activity.showCardAddedDialog(parsedResult != null ? parsedResult.value : null);
                }
                catch (Exception e) {
                    // The failure is logged and not rethrown, so the user still gets a dialog.
                    Log.w("AddCreditCardJavaScript", e);
                    activity.showCardAddedDialog((String)null);
                }
            }
        });
    }

    @JavascriptInterface
    public void onError(final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Inside this class the name Error means the nested holder below, not
                    // java.lang.Error.
                    Error parsedError = DataEngine.parseString(error, Error.class);
                    activity.showErrorDialog(parsedError != null ? parsedError.message : null);
                }
                catch (Exception e) {
                    Log.w("AddCreditCardJavaScript", e);
                    activity.showErrorDialog(null);
                }
            }
        });
    }

    @JavascriptInterface
    public void onSpinnerHide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.endDefaultProgress();
            }
        });
    }

    @JavascriptInterface
    public void onSpinnerShow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startDefaultProgress();
            }
        });
    }

    /**
     * Parse target for onCardAdded. Its value field is what the activity is given.
     */
    public class Result implements Serializable {
        public String value;
    }

    public class Error implements Serializable {
        public String message;
    }
}

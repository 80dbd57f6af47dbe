/*
 * Logs each reported exception through Logger2 and then shows a long toast with the caller's
 * string resource. Connection and unknown-host failures are toasted directly in onError. Every
 * other exception goes on to onFatalError, which logs and toasts the same way. Toasts are posted
 * through a Handler, so they run on the thread that created the single instance.
 */
package pl.cysavo.pda.android.shared.config;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.UnknownHostException;

import pl.cysavo.pda.android.shared.logging.Logger2;
import pl.garbevio.client.comboclientmobile.engine.ErrorListener;

public class ToastExceptionHandler implements ErrorListener {
    private static ToastExceptionHandler inst = null;
    private Context context = null;
    private Handler handler = null;

    private ToastExceptionHandler(Context context) {
        this.context = context;
        // Handler() binds to the current thread's Looper, so the first getInstance call must come
        // from a thread that has one, such as the main thread.
        this.handler = new Handler();
    }

    /**
     * Keeps the context from the first call; later calls return the same instance and ignore their
     * context argument.
     */
    public static synchronized ToastExceptionHandler getInstance(Context context) {
        if (inst == null) {
            inst = new ToastExceptionHandler(context);
        }

        return inst;
    }

    @Override
    public void onError(Exception ex, final int messageResId) {
        Logger2.error("ExceptionHandler", ex.toString());
        if (ex instanceof ConnectException || ex instanceof UnknownHostException) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            onFatalError(ex, messageResId);
        }
    }

    @Override
    public void onFatalError(Exception ex, final int messageResId) {
        Logger2.error("ExceptionHandler", ex.toString());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
            }
        });
    }
}

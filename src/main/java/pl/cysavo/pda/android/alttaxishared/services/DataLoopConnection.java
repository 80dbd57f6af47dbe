package pl.cysavo.pda.android.alttaxishared.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import pl.garbevio.client.comboclientmobile.engine.PollingService;

/**
 * Binds a screen to one DataLoopService: the loop runs while bound (DataLoopService starts it in
 * onBind and stops it in onUnbind) and its results go to the listener, which must implement the
 * service's listener interface. Bind in onResume, unbind in onPause.
 */
public class DataLoopConnection implements ServiceConnection {

    private final Class<? extends DataLoopService> serviceClass;
    private final Object listener;
    private boolean bound = false;

    public DataLoopConnection(Class<? extends DataLoopService> serviceClass, Object listener) {
        this.serviceClass = serviceClass;
        this.listener = listener;
    }

    public void bind(Context context) {
        if (!bound) {
            // bound takes bindService's result. After a failed bind, unbind does nothing and a
            // later bind tries again.
            bound = context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind(Context context) {
        if (bound) {
            // bound is cleared before unbinding, so a repeated unbind does not call unbindService
            // twice.
            bound = false;
            context.unbindService(this);
        }
    }

    /**
     * The binder must be a PollingService.LocalBinder of a DataLoopService. The listener is set
     * again on every connect, including after the service restarts.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ((DataLoopService) ((PollingService.LocalBinder) binder).getService()).listener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

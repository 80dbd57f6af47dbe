/*
 * Base for services that poll on a loop only while a client is bound and the user is logged in,
 * and that pass results to one listener through a shared handler.
 */
package pl.cysavo.pda.android.alttaxishared.services;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.garbevio.client.comboclientmobile.engine.PollingService;

public abstract class DataLoopService extends PollingService {
    /**
     * Made with the service, so posted tasks run on the looper of the thread that created it.
     * Subclasses reach their listener this way.
     */
    protected Handler handler = new Handler();
    protected Object listener = null;

    @Override
    protected boolean shouldRunLoop() {
        return super.shouldRunLoop() && AltTaxiApi.isLoggedIn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        startLoop();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The listener is cleared first, so results still in flight find null and are dropped.
        listener = null;
        stopLoop();
        return super.onUnbind(intent);
    }
}

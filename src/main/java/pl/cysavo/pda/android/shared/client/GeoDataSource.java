/*
 * Turns integer latitude/longitude pairs into address strings through EngineTasks and caches them
 * under keys built from rounded coordinates. A single shared instance owns a background thread,
 * started in the constructor, that drains the pending queue on each pass: cached requests are
 * answered on that thread and up to 60 uncached ones go out as one batch to
 * EngineTasks.startPairStrings. requestAddress answers from the cache, appends to the queue, or
 * makes one direct startPairString call. Two monitors guard the shared state: lock for the cache
 * and queueLock for the pending list, and the worker holds queueLock while lookup takes lock.
 */
package pl.cysavo.pda.android.shared.client;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.logging.Logger2;
import pl.garbevio.client.comboclientmobile.engine.EngineTasks;
import pl.garbevio.client.comboclientmobile.engine.ValueListener;

public class GeoDataSource {

    public interface DoneListener {
        void onDone();
    }

    public interface ErrorListener {
        void onError(int resId, Exception ex);
    }

    /**
     * Callers get either onResult or onError, then onDone, always through notifyResult.
     */
    public interface GeoCallback extends DoneListener, ErrorListener {
        void onResult(String address);
    }

    /**
     * One queued request; the raw coordinates are kept so the worker can both rebuild the cache
     * key and pass them on to the batch lookup.
     */
    private class GeoRequest {

        public GeoRequest(int lat, int lng, GeoCallback callback) {
            latitude = lat;
            longitude = lng;
            this.callback = callback;
        }

        public int latitude;
        public int longitude;
        public GeoCallback callback;
    }

    private static GeoDataSource instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance, which also means only
     * one worker thread.
     */
    public static synchronized GeoDataSource getInstance() {

        if (instance == null) {
            instance = new GeoDataSource();
        }
        return instance;
    }

    /**
     * Guards cache; both lookup and putCache take it.
     */
    private Object lock = new Object();
    private HashMap<String, String> cache = new HashMap<String, String>();

    private Object queueLock = new Object();
    /**
     * Requests waiting for the worker, oldest first; only touched while holding queueLock.
     */
    private ArrayList<GeoRequest> pendingRequests = new ArrayList<GeoRequest>();
    private Thread workerThread;

    private GeoDataSource() {
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean working = true;
                // An interrupt during the sleep ends the loop through the InterruptedException
                // catch below, while any other exception is logged and the loop goes on.
                while (working && !Thread.interrupted()) {
                    try {
                        final ArrayList<GeoRequest> batch = new ArrayList<GeoRequest>();
                        synchronized (queueLock) {
                            // Take up to 60 uncached requests; cached ones are answered at once
                            for (int i = 0; i < 60; i++) {
                                if (pendingRequests.size() > 0) {
                                    GeoRequest req = pendingRequests.remove(0);
                                    String address = lookup(req.latitude, req.longitude);
                                    if (address == null) {
                                        batch.add(req);
                                    } else {
                                        notifyResult(address, req.callback);
                                        // Stepping i back stops an answered request from using up
                                        // a slot; e.g. with 3 cached then 70 uncached requests
                                        // queued, 60 uncached go into the batch and 10 stay
                                        // queued.
                                        i--;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }

                        if (batch.size() > 0) {
                            // The pairs are built in batch order, and the listener matches results
                            // back by index, so addresses.get(i) belongs to batch.get(i).
                            ArrayList<Pair<Integer,Integer>> pairs = new ArrayList<>();
                            for (GeoRequest r : batch) {
                                pairs.add(new Pair<>(r.latitude, r.longitude));
                            }
                            EngineTasks.startPairStrings(pairs, new ValueListener() {
                                @Override
                                public void onValue(Object output, Integer status) {
                                    // A null output means the whole batch failed, and each waiting
                                    // callback then gets onError.
                                    ArrayList<String> addresses = (ArrayList<String>)output;
                                    if (addresses != null) {
                                        for (int i = 0; i < addresses.size(); i++) {
                                            String address = addresses.get(i);
                                            String key = buildKey(batch.get(i).latitude, batch.get(i).longitude);
                                            // putCache keeps the first value stored for a key, so
                                            // a later result for the same rounded key does not
                                            // overwrite it.
                                            putCache(key, address);
                                            if (batch.get(i).callback != null) {
                                                notifyResult(address, batch.get(i).callback);
                                            }
                                        }
                                    } else {
                                        Logger2.error("GeoDataSource", "GeoDecoding failed");
                                        for (GeoRequest r : batch) {
                                            if (r.callback != null) {
                                                notifyResult(null, r.callback);
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // With nothing to send, the worker waits 2 seconds before polling
                            // again, so a newly queued request can wait up to that long.
                            Thread.sleep(2000);
                        }
                    } catch (InterruptedException iex) {
                        working = false;
                    } catch (Exception ex) {
                        Logger2.error("GeoDataSource", ex.toString());
                    }
                }
            }
        });
        workerThread.start();
    }

    /**
     * The first value stored for a key wins; later puts for the same key are ignored.
     */
    private void putCache(String key, String address) {

        synchronized (lock) {
            if (!cache.containsKey(key)) {
                cache.put(key, address);
            }
        }
    }

    /**
     * A non-null address goes to onResult, null goes to onError with the geo_decoding_failed
     * string resource and no exception, and onDone follows either way. It runs on whichever thread
     * calls it: the worker, the thread delivering an EngineTasks result, or the caller of
     * requestAddress.
     */
    private void notifyResult(String address, GeoCallback callback) {

        if (address != null) {
            callback.onResult(address);
        } else {
            callback.onError(AppResources.StringRes.geo_decoding_failed, null);
        }
        callback.onDone();
    }

    // Coordinates are rounded so that nearby points share one cache entry
    private String buildKey(int latitude, int longitude) {

        // E.g. latitude 5222960 and longitude 2101240 become 52229.6 and 21012.4, round to 52230
        // and 21012, and give the key "5223021012".
        return Integer.toString(Math.round((float)(latitude / 100.0f)))
                + Integer.toString(Math.round((float)(longitude / 100.0f)));
    }

    /**
     * Returns null when nothing is cached for the rounded key, and callers treat that null as a
     * miss.
     */
    public String lookup(int latitude, int longitude) {

        synchronized (lock) {
            return cache.get(buildKey(latitude, longitude));
        }
    }

    /**
     * A null callback means nothing is requested at all. A cache hit is answered at once on the
     * calling thread; otherwise useQueue chooses between the batching worker and an immediate
     * single lookup.
     */
    public void requestAddress(int latitude, int longitude, boolean useQueue, GeoCallback callback) {

        if (useQueue && !workerThread.isAlive()) {
            workerThread.start();
        }

        if (callback != null) {
            String key = buildKey(latitude, longitude);
            String address = lookup(latitude, longitude);
            if (address != null) {
                notifyResult(address, callback);
            } else if (useQueue) {
                synchronized (queueLock) {
                    pendingRequests.add(new GeoRequest(latitude, longitude, callback));
                }
            } else {
                // The direct path caches only non-null output, then reports through notifyResult
                // either way, so a null output becomes onError.
                EngineTasks.startPairString(latitude, longitude, new ValueListener() {
                    @Override
                    public void onValue(Object output, Integer resId) {
                        if (output != null) {
                            putCache(key, (String)output);
                        }
                        notifyResult((String)output, callback);
                    }
                });
            }
        }
    }
}

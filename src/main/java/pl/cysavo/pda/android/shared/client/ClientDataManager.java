/*
 * Keeps one shared session for the mobile client: the logged-in user's objects, an id index, the
 * last applied record for each object and the unconfirmed event counts, and sends changes to
 * registered listeners. Login runs through EngineTasks, and its startup data becomes the object
 * list. RecDataService pushes record batches into onRecsReceived, and processRecs applies them,
 * loading unknown objects and shipment items asynchronously before notifying
 * ObjectsChangeListeners. AlarmDataService pushes events, which are named, sorted and paired with
 * rules for DataChangeListeners. The load methods wrap engine requests or HistoryCache lookups and
 * report through the callback interfaces, and HistoryLoadTask builds extended history off the main
 * thread.
 */
package pl.cysavo.pda.android.shared.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.activities.BaseLoginActivity;
import pl.cysavo.pda.android.shared.data.AreaRuleData;
import pl.cysavo.pda.android.shared.data.CircleAreaRuleData;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ClientStartupDataExtended;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.DrivingStyleData;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.data.ObjInputMapData;
import pl.cysavo.pda.android.shared.data.RectangleAreaRuleData;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.HistoryCache;
import pl.cysavo.pda.android.shared.interfaces.ConfirmationListener;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.shared.request.BaseEngine;
import pl.garbevio.client.comboclientmobile.engine.AlarmDataService;
import pl.garbevio.client.comboclientmobile.engine.DataEngine;
import pl.garbevio.client.comboclientmobile.engine.EngineTasks;
import pl.garbevio.client.comboclientmobile.engine.ErrorListener;
import pl.garbevio.client.comboclientmobile.engine.PollingService;
import pl.garbevio.client.comboclientmobile.engine.RecDataService;
import pl.garbevio.client.comboclientmobile.engine.ValueListener;
import pl.garbevio.m.comboclientmobile.model.ClientNavigationRoute;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.ClientStartupData;
import pl.garbevio.m.comboclientmobile.model.ClientTrackData;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.DbEventData;
import pl.garbevio.m.comboclientmobile.model.DrivingStyleRow;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.JoinTracksOptions;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;
import pl.garbevio.m.comboclientmobile.model.NavServerType;
import pl.garbevio.m.comboclientmobile.model.Pair;
import pl.garbevio.m.comboclientmobile.model.ReportType;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

/**
 * Acts as the ServiceConnection for both polling services and as their listener, so connecting a
 * service and receiving its data both go through this instance.
 */
public class ClientDataManager implements ServiceConnection, AlarmDataService.AlarmEventsListener, RecDataService.RecDataListener {

    /**
     * Login contract: isUserAllowed is forwarded unchanged to the engine's login callback,
     * onStartupLoaded runs after the objects are installed, and onLoginFailed gets a string
     * resource id chosen by loginResultMessage, with a null exception in the shown login.
     */
    public static interface LoginCallback {
        public boolean isUserAllowed(ClientUserData user);

        public void onStartupLoaded(ClientStartupDataExtended startupData);
        public void onLoginFailed(LoginResult loginResult, int messageResId, Exception exception);
    }

    /**
     * onDone marks the end of a request and is called after either the success callback or
     * onError.
     */
    public static interface CompletionCallback {
        public void onDone();
    }

    /**
     * messageResId is a string resource from AppResources.StringRes, and every onError call in
     * this class passes a null exception.
     */
    public static interface ErrorCallback {
        public void onError(int messageResId, Exception exception);
    }

    /**
     * Used only by loadObjects, which reports either onObjectsLoaded or onError and has no
     * completion step.
     */
    public static interface ObjectsCallback extends ErrorCallback {
        public void onObjectsLoaded(ArrayList<ClientObjDataExtended> objects);
    }

    /**
     * loadShipmentItems calls onShipmentItemsLoaded or onError, then onDone, so processRecs can
     * put its object notification in onDone and still notify after a failed load.
     */
    public static interface ShipmentItemsCallback extends CompletionCallback, ErrorCallback {
        public void onShipmentItemsLoaded(ArrayList<ShipmentItem> events);
    }

    /**
     * For a history request, onHistoryDays or onError is followed by onPeriodLoaded and then
     * onDone.
     */
    public static interface HistoryCallback extends CompletionCallback, ErrorCallback {
        public void onHistoryDays(ArrayList<HistoryDayData> historyDays);
        public void onPeriodLoaded(Date fromDate, Date toDate);
    }

    /**
     * For an extended history request, onHistoryLoaded or onError is followed by onPeriodLoaded
     * and then onDone, whether the data came from the cache, an empty summary or the background
     * task.
     */
    public static interface HistoryExtendedCallback extends CompletionCallback, ErrorCallback {
        public void onHistoryLoaded(HistoryExtendedData historyExtendedData);
        public void onPeriodLoaded(Date fromDate, Date toDate);
    }

    /**
     * removeShipment only calls onShipmentRemoved when the server answered true, so the value
     * passed is true.
     */
    public static interface ShipmentRemoveCallback extends CompletionCallback, ErrorCallback {
        public void onShipmentRemoved(Boolean removed);
    }

    public static interface SummaryCallback extends CompletionCallback, ErrorCallback {
        public void onSummaryLoaded(SummaryRow summaryRow);
    }

    /**
     * Keys are the requested from/to intervals, and an interval whose summary has no driving style
     * row is left out of the map.
     */
    public static interface DrivingStyleCallback extends CompletionCallback, ErrorCallback {
        public void onDrivingStylesLoaded(HashMap<Pair<Date, Date>, DrivingStyleData> drivingStyles);
    }

    /**
     * rules holds the rule definitions for the events' rule ids, or is empty when the user lacks
     * rights to edit rules and inputs.
     */
    public static interface SimpleEventsCallback extends CompletionCallback, ErrorCallback {
        public void onEventsLoaded(ArrayList<ClientSimpleEventData> events, ArrayList<DbEventData> rules);
    }

    public static interface RouteCallback extends CompletionCallback, ErrorCallback {
        public void onRouteLoaded(ClientNavigationRoute route);
    }

    public static interface ReportCallback extends CompletionCallback, ErrorCallback {
        public void onReportSent();
    }

    /**
     * objects is the full live list and changedObjects the subset touched by one update;
     * registration calls this once at once with an empty changed list.
     */
    public interface ObjectsChangeListener {
        public void onObjectsChanged(ArrayList<ClientObjDataExtended> objects, ArrayList<ClientObjDataExtended> changedObjects);
    }

    /**
     * getInterval is read when AlarmDataService connects, and the largest interval among the
     * listeners becomes the alarm polling interval.
     */
    public interface DataChangeListener {
        public int getInterval();
        public void onEventsChanged(ArrayList<ClientSimpleEventData> events, ArrayList<DbEventData> rules);
        public void onUnconfirmedCountChanged(int count);
    }

    /**
     * Read during login: the server and session flag go to the engine login, and
     * shouldLoadUnconfirmedEvents is stored for the RecDataService intent.
     */
    public interface ClientSettingsProvider {
        public String getLoginServer();
        public boolean shouldSaveSession();
        public Class<? extends BaseLoginActivity> getActivityClass();
        public boolean shouldLoadUnconfirmedEvents();
    }

    /**
     * Kept from the last login call and set to null by reset.
     */
    private LoginModel loginModel;
    private ClientSettingsProvider settingsProvider;
    /**
     * loggingIn is true only between the start of login and its result; loggedIn becomes true only
     * after a successful result with startup data.
     */
    private boolean loggingIn = false;
    private boolean loggedIn = false;
    /**
     * Sent to RecDataService as the LOAD_UNCONFIRMED_EVENTS_KEY extra each time addObjectsListener
     * binds it.
     */
    private boolean loadUnconfirmedEvents = true;
    /**
     * Not cleared by reset, which is why isDataLoaded also checks loggedIn.
     */
    private ClientStartupDataExtended startupData;
    /**
     * Sorted by name when it is created from startup data; objects loaded later are appended after
     * it, each batch sorted only within itself.
     */
    private ArrayList<ClientObjDataExtended> objects = new ArrayList<>();
    /**
     * Index over objects by ObjId; when the same id arrives twice the first entry stays indexed.
     */
    private HashMap<Integer, ClientObjDataExtended> objectsById = new HashMap<>();
    /**
     * The record last applied to each known object, used by processRecs to skip records that
     * differ too little to matter.
     */
    private HashMap<Integer, ClientRecData> lastRecById = new HashMap<>();
    private Object recLock = new Object();
    /**
     * Time in milliseconds of the last record batch received, read and written under recLock; -1
     * means none since the last reset.
     */
    private long lastRecTime = -1;
    private Object eventsLock = new Object();
    /**
     * Written under eventsLock each time alarm events are delivered to listeners; -1 until then.
     */
    private long lastEventsTime = -1;
    /**
     * Sum of the per-object counts from the latest count map, written from engine callbacks and
     * read by notifyUnconfirmedCount.
     */
    private volatile int unconfirmedEventsCount = 0;
    /**
     * Loaded from the confirmation settings at login and handed to RecDataService on connect and
     * to the unconfirmed-count request.
     */
    private volatile int refreshInterval = 1;

    /**
     * The last record batch and its counts, kept so setObjects can apply them again once objects
     * exist or new ones arrive.
     */
    private ArrayList<ClientRecData> pendingRecs = null;
    private HashMap<Integer, Integer> pendingUnconfirmedCounts = null;

    /**
     * Sets, so adding the same listener twice registers it once; the order in which listeners are
     * called is not defined.
     */
    private HashSet<ObjectsChangeListener> objectsListeners = new HashSet<>();
    private HashSet<DataChangeListener> dataListeners = new HashSet<>();

    /**
     * Filled in onServiceConnected by binder type; removeObjectsListener sets recDataService to
     * null when the last objects listener leaves.
     */
    private RecDataService recDataService;
    private AlarmDataService alarmDataService;

    /**
     * Lazily created by getInstance; every static and listener path in this class goes through
     * this single instance.
     */
    private static ClientDataManager instance = null;

    /**
     * Maps the login result type to a message resource. An OK result without startup data maps to
     * objs_loading_failed, and any unlisted type falls to login_unknown_problem.
     */
    private int loginResultMessage(LoginResult loginResult) {
        int message;
        switch (loginResult.ResultType) {
            case OK:
                if (loginResult.clientStartupData != null) {
                    message = AppResources.StringRes.login_ok;
                } else {
                    message = AppResources.StringRes.objs_loading_failed;
                }
                break;
            case WrongData:
                message = AppResources.StringRes.login_wrong_data;
                break;
            case NoPrivileges:
                message = AppResources.StringRes.login_no_privileges;
                break;
            case ServerOrConnectionError:
                message = AppResources.StringRes.login_server_error;
                break;
            case CompanyNameRequired:
                message = AppResources.StringRes.login_company_required;
                break;
            default:
                message = AppResources.StringRes.login_unknown_problem;
                break;
        }
        return message;
    }

    /**
     * Calls each objects listener on the calling thread with the same two lists, so listeners must
     * not change them expecting a private copy.
     */
    private void notifyObjectsChanged(ArrayList<ClientObjDataExtended> objs, ArrayList<ClientObjDataExtended> changedObjs) {
        Iterator<ObjectsChangeListener> it = objectsListeners.iterator();
        while (it.hasNext()) {
            ObjectsChangeListener oc = it.next();
            oc.onObjectsChanged(objs, changedObjs);
        }
    }

    /**
     * Passes the same total count to every data listener.
     */
    private void notifyUnconfirmedCount(int count) {
        Iterator<DataChangeListener> it = dataListeners.iterator();
        while (it.hasNext()) {
            DataChangeListener oc = it.next();
            oc.onUnconfirmedCountChanged(count);
        }
    }

    /**
     * Hands every data listener the same event and rule lists.
     */
    private void notifyEvents(ArrayList<ClientSimpleEventData> events, ArrayList<DbEventData> rules) {
        Iterator<DataChangeListener> it = dataListeners.iterator();
        while (it.hasNext()) {
            DataChangeListener oc = it.next();
            oc.onEventsChanged(events, rules);
        }
    }

    /**
     * Applies one record batch and notifies listeners once. Records for known objects update those
     * objects, records for unknown ids trigger an object load, count changes add more changed
     * objects, and when shipment items must be fetched the notification waits for that fetch.
     */
    private void processRecs(ArrayList<ClientRecData> recs, HashMap<Integer, Integer> unconfirmedCounts) {
        ArrayList<Integer> unknownObjIds = new ArrayList<>();
        final ArrayList<ClientObjDataExtended> changedObjs = new ArrayList<>();
        ArrayList<ClientObjDataExtended> objsWithShipmentItems = new ArrayList<>();
        // For example, a record for object 5 with no previous record is applied at once; a record
        // for unknown object 7 is queued in unknownObjIds and is not stored in lastRecById, so it
        // is treated as new again next batch.
        for (ClientRecData recData : recs) {
            ClientRecData lastRec = lastRecById.get(recData.ObjId);
            // A record is used when the object has none stored yet or when
            // isSignificantlyDifferent says it differs from the stored one.
            if (lastRec == null || recData.isSignificantlyDifferent(lastRec)) {
                ClientObjDataExtended objData = objectsById.get(recData.ObjId);
                if (objData != null) {
                    objData.updateByRec(recData);
                    changedObjs.add(objData);
                    // A shipment item is fetched when the object reports a change around its
                    // current item, or when the record names an item id above 0 that the object
                    // does not hold yet.
                    if (objData.isAnythingWithCurrentShipmentItemChanged() || (objData.getClientRecData().ShipmentItemId > 0 && objData.getShipmentItem() == null)) {
                        objsWithShipmentItems.add(objData);
                    }
                    // Stored only after the object was updated, so the next batch compares against
                    // what the object actually shows.
                    lastRecById.put(recData.ObjId, recData);
                } else {
                    unknownObjIds.add(recData.ObjId);
                }
            }
        }

        // Unknown ids are fetched and appended, and their listener notification is separate from
        // the one for this batch; load errors are ignored.
        if (unknownObjIds.size() > 0) {
            loadObjects(unknownObjIds, new ObjectsCallback() {
                @Override
                public void onError(int messageResId, Exception exception) {

                }
                @Override
                public void onObjectsLoaded(ArrayList<ClientObjDataExtended> objects) {
                    ClientDataManager.this.notifyObjectsChanged(ClientDataManager.this.getObjs(), objects);
                }
            });
        }

        // Count changes join the same notification as record changes; updateUnconfirmedCounts also
        // refreshes the total unconfirmed count.
        ArrayList<ClientObjDataExtended> uchanged = updateUnconfirmedCounts(unconfirmedCounts);
        for (ClientObjDataExtended uchangedObj : uchanged) {
            changedObjs.add(uchangedObj);
        }

        // Objects whose record item id is 0 or below have their shipment item cleared here; only
        // positive ids are sent to the server.
        if (objsWithShipmentItems.size() > 0) {
            ArrayList<Integer> siIds = new ArrayList<>();
            for (ClientObjDataExtended objWithShipmentItem : objsWithShipmentItems) {
                if (objWithShipmentItem.getClientRecData().ShipmentItemId > 0) {
                    siIds.add(objWithShipmentItem.getClientRecData().ShipmentItemId);
                } else {
                    objWithShipmentItem.setShipmentItem(null);
                }
            }

            if (siIds.size() > 0) {
                // Listeners are notified from onDone, which runs after success or error, so a
                // failed shipment load still delivers the record changes, just without new items.
                loadShipmentItems(siIds, new ShipmentItemsCallback() {
                    @Override
                    public void onDone() {
                        ClientDataManager.this.notifyObjectsChanged(ClientDataManager.this.getObjs(), changedObjs);
                    }

                    @Override
                    public void onError(int messageResId, Exception exception) {

                    }

                    @Override
                    public void onShipmentItemsLoaded(ArrayList<ShipmentItem> events) {
                        // Indexes the loaded items by id and gives each changed object the item
                        // matching its record's current item id, leaving others untouched.
                        HashMap<Integer, ShipmentItem> si = new HashMap<>();
                        for (ShipmentItem item : events) {
                            si.put(item.ShipmentItemId, item);
                        }
                        for (ClientObjDataExtended objData : changedObjs) {
                            if (si.containsKey(objData.getClientRecData().ShipmentItemId)) {
                                objData.setShipmentItem(si.get(objData.getClientRecData().ShipmentItemId));
                            }
                        }
                    }
                });
            } else {
                // All flagged objects had no item id, so their items were cleared and nothing
                // needs fetching.
                notifyObjectsChanged(getObjs(), changedObjs);
            }
        } else {
            notifyObjectsChanged(getObjs(), changedObjs);
        }
    }

    /**
     * Fetches the given object ids, wraps and sorts them, and appends them to the stored list; a
     * null result from the engine becomes onError with data_loading_failed.
     */
    private void loadObjects(ArrayList<Integer> objIds, final ObjectsCallback callback) {
        EngineTasks.startClientObjects(objIds, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (value != null) {
                    long time = System.currentTimeMillis();
                    ArrayList<ClientObjDataExtended> objs = createObjectsExtended((ArrayList<ClientObjData>) value);
                    // Appending without reset keeps existing objects and records, and may run the
                    // pending record batch again.
                    setObjects(objs, false);
                    if (callback != null) {
                        callback.onObjectsLoaded(objs);
                        Log.i("[Performance]", "callback: " + Long.toString(System.currentTimeMillis() - time) + " ms");
                    }
                } else {
                    if (callback != null) callback.onError(AppResources.StringRes.data_loading_failed, null);
                }
            }
        });
    }

    /**
     * With a null callback nothing is loaded at all. Null events produce only onDone. Otherwise
     * events get object names, are sorted newest first, and are paired with their rule definitions
     * when the user may edit rules, or with an empty rule list when not.
     */
    private void loadEvents(final ArrayList<ClientSimpleEventData> events, final SimpleEventsCallback callback) {
        if (callback == null) {
            return;
        }
        if (events != null) {
            fillObjNames(events);
            Collections.sort(events, new Comparator<ClientSimpleEventData>() {
                @Override
                public int compare(ClientSimpleEventData clientSimpleEventData, ClientSimpleEventData clientSimpleEventData2) {
                    // Comparing the second event's StartTime to the first gives descending order,
                    // so an event starting at 12:05 comes before one at 11:50.
                    return clientSimpleEventData2.StartTime.compareTo(clientSimpleEventData.StartTime);
                }
            });
            if (getUser().hasRightsToEditRulesAndInputs()) {
                // Each rule id is requested once, however many events share it.
                ArrayList<Integer> ruleIds = new ArrayList<Integer>();
                for (ClientSimpleEventData ed : events) {
                    if (!ruleIds.contains(ed.RuleId)) {
                        ruleIds.add(ed.RuleId);
                    }
                }

                EngineTasks.startDbEvents(ruleIds, new ValueListener() {
                    @Override
                    public void onValue(Object value, Integer interval) {
                        if (value != null) {
                            // onDone follows both the rule result and a failed rule load.
                            callback.onEventsLoaded(events, (ArrayList<DbEventData>) value);
                        } else {
                            callback.onError(AppResources.StringRes.data_loading_failed, null);
                        }
                        callback.onDone();
                    }
                });
            } else {
                callback.onEventsLoaded(events, new ArrayList<DbEventData>());
                callback.onDone();
            }
        } else {
            callback.onDone();
        }
    }

    /**
     * With reset the given list becomes the stored list and both indexes are emptied; without
     * reset the objects are appended. Each new object is indexed if its id is new and marked as
     * the user's own object when it matches MyObjId.
     */
    private void setObjects(ArrayList<ClientObjDataExtended> objects, boolean reset) {
        if (reset) {
            objectsById.clear();
            lastRecById.clear();
            // The caller's list itself is kept, so in login startupData.ObjDataList and the live
            // object list are the same list and later appends and reset change both.
            this.objects = objects;
        } else {
            if (objects != null) {
                this.objects.addAll(objects);
            }
        }
        if (objects != null) {
            for (ClientObjDataExtended objData : objects) {
                if (!objectsById.containsKey(objData.getObjId())) {
                    objectsById.put(objData.getObjId(), objData);
                }
                objData.setMyObj(getUser().MyObjId == objData.ObjId);
            }
            // A shared static flag on the object class, true once the whole list holds 200 or more
            // objects.
            ClientObjDataExtended.supportsDynamicMapActions = this.objects.size() >= 200;
        }
        // The latest record batch is applied again whenever a non-empty list arrives, so records
        // that came before their objects were known take effect.
        if (pendingRecs != null && objects != null && !objects.isEmpty()) {
            processRecs(pendingRecs, pendingUnconfirmedCounts);
        }
    }

    /**
     * Sets each known object's unconfirmed count from the map and sums all values, including ids
     * that are not known objects. For example, counts {3: 2, 8: 1} with object 3 at 1 marks object
     * 3 changed and sets the total to 3. A null map returns an empty list and keeps the old total.
     */
    private ArrayList<ClientObjDataExtended> updateUnconfirmedCounts(HashMap<Integer, Integer> counts) {
        ArrayList<ClientObjDataExtended> changedObjs = new ArrayList<>();
        if (counts != null) {
            int len = 0;
            Iterator<Integer> it = counts.keySet().iterator();
            while (it.hasNext()) {
                int objId = it.next();
                ClientObjDataExtended objData = objectsById.get(objId);
                if (objData != null && objData.getUnconfirmedEventsCount() != counts.get(objId)) {
                    objData.setUnconfirmedEventsCount(counts.get(objId));
                    changedObjs.add(objData);
                }
                len += counts.get(objId);
            }
            unconfirmedEventsCount = len;
        }
        return changedObjs;
    }

    /**
     * Requests counts for every indexed object id using refreshInterval; onConfirm reports that
     * the counts were applied and onDismiss that the request returned nothing.
     */
    private void refreshUnconfirmedCounts(final ConfirmationListener listener) {
        EngineTasks.startIntMap(new ArrayList<Integer>(objectsById.keySet()), refreshInterval, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (value != null) {
                    updateUnconfirmedCounts((HashMap<Integer, Integer>) value);
                    if (listener != null) {
                        listener.onConfirm();
                    }
                } else {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                }
            }
        });
    }

    /**
     * Events for objects not in the index get a null name.
     */
    private void fillObjNames(ArrayList<ClientSimpleEventData> events) {
        if (events != null) {
            for (ClientSimpleEventData event : events) {
                ClientObjData objData = getObj(event.ObjId);
                event.ObjName = objData != null ? objData.ObjName : null;
            }
        }
    }

    /**
     * Turns each summary row that has a driving style row into a DrivingStyleData for the same
     * interval key, carrying the row's distance and start and stop times; null rows are dropped.
     */
    private static HashMap<Pair<Date, Date>, DrivingStyleData> toDrivingStyles(ClientObjDataExtended obj, HashMap<Pair<Date, Date>, SummaryRow> summaryRows) {
        HashMap<Pair<Date, Date>, DrivingStyleData> drivingStyles = new HashMap<>();
        Iterator<Map.Entry<Pair<Date, Date>, SummaryRow>> it = summaryRows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Pair<Date, Date>, SummaryRow> pair = it.next();
            if (pair.getValue() != null && pair.getValue().DrivingStyleRow != null) {
                drivingStyles.put(pair.getKey(), new DrivingStyleData(obj,
                        pair.getValue().DrivingStyleRow, pair.getValue().Distance,
                        pair.getValue().StartTime, pair.getValue().StopTime));
            }
        }
        return drivingStyles;
    }

    /**
     * Synchronized so two threads asking first cannot create two instances.
     */
    public static synchronized ClientDataManager getInstance() {
        if (instance == null) {
            instance = new ClientDataManager();
        }
        return instance;
    }

    /**
     * Builds a request to the client web API with the object id in the query and runs it
     * asynchronously; the result goes to the callback through BaseEngine.
     */
    public static void loadObjInputMap(int objId, BaseEngine.ResultCallback<ObjInputMapData> callback) {
        BaseEngine.AsyncEngineTask<ObjInputMapData> getClientObjInputMapFromServerTask = new BaseEngine.AsyncEngineTask<ObjInputMapData>(
                DataEngine.getClientWebApiAddress(), "/client/getMyObjInputMap?objId=" + objId, null, ObjInputMapData.class,
                true, true, callback);
        getClientObjInputMapFromServerTask.execute();
    }

    /**
     * Same request pattern as loadObjInputMap, asking for the object's key as a String.
     */
    public static void loadEncryptionKey(int objId, BaseEngine.ResultCallback<String> callback) {
        BaseEngine.AsyncEngineTask<String> getClientObjFromServerTask = new BaseEngine.AsyncEngineTask<String>(
                DataEngine.getClientWebApiAddress(), "/client/getMyObjEncryptionKey?objId=" + objId, null, String.class,
                true, true, callback);
        getClientObjFromServerTask.execute();
    }

    /**
     * The listener is added before binding so that onServiceConnected finds a listener and
     * attaches the record feed. Each call binds the service again, and the new listener is called
     * at once with the current list and no changes.
     */
    public void addObjectsListener(Context context, ObjectsChangeListener oc) {
        objectsListeners.add(oc);
        Intent recService = new Intent(context, RecDataService.class);
        recService.putExtra("LOAD_UNCONFIRMED_EVENTS_KEY", loadUnconfirmedEvents);
        context.bindService(recService, this, Context.BIND_AUTO_CREATE);
        oc.onObjectsChanged(objects, new ArrayList<ClientObjDataExtended>());
    }

    /**
     * The record feed is detached only when the last listener leaves, while unbindService is
     * called on every removal to match the bind made in addObjectsListener.
     */
    public void removeObjectsListener(Context context, ObjectsChangeListener oc) {
        objectsListeners.remove(oc);
        if (recDataService != null && objectsListeners.size() == 0) {
            recDataService.removeRecDataListener(this);
            recDataService = null;
        }
        context.unbindService(this);
    }

    public void refreshRecService() {
        if (recDataService != null) {
            recDataService.refreshNow();
        }
    }

    /**
     * For the localized "all groups" label this returns the live object list itself; any other
     * name returns a new list of objects whose GroupName equals it exactly.
     */
    public ArrayList<ClientObjDataExtended> getObjsByGroup(Context context, String groupName) {
        ArrayList<ClientObjDataExtended> objs = null;
        if (groupName.equals(context.getString(AppResources.StringRes.all_groups))) {
            objs = objects;
        } else {
            objs = new ArrayList<ClientObjDataExtended>();
            for (ClientObjDataExtended objData : getInstance().getObjs()) {
                if (objData.GroupName.equals(groupName)) objs.add(objData);
            }
        }
        return objs;
    }

    /**
     * Hands the context to DataEngine so it can save its data.
     */
    public void init(Context context) {
        DataEngine.saveData(context);
    }

    /**
     * Starts a login from a clean state: reset clears the previous session, the settings provider
     * and refresh interval are stored, and loggingIn stays true until the engine reports a result.
     */
    public void login(final Context context, LoginModel loginModel,
                      ErrorListener errorListener, final ClientSettingsProvider settingsProvider, final LoginCallback callback) {
        reset();
        this.settingsProvider = settingsProvider;
        // Read before the engine call so a record service connecting later uses the interval of
        // this session.
        this.refreshInterval = ConfirmationDialogBuilder.from(context).getRefreshInterval();
        loggingIn = true;
        this.loginModel = loginModel;
        this.loadUnconfirmedEvents = settingsProvider.shouldLoadUnconfirmedEvents();
        // The engine carries out the login and may save the session when the settings ask for it;
        // both outcomes come back through onLoginResult.
        EngineTasks.startLogin(context, settingsProvider.getLoginServer(), loginModel, settingsProvider.shouldSaveSession(), errorListener, new pl.garbevio.client.comboclientmobile.engine.callbacks.LoginCallback() {
            @Override
            public boolean isUserAllowed(ClientUserData clientUserData) {
                return callback.isUserAllowed(clientUserData);
            }

            @Override
            public void onLoginResult(LoginResult loginResult) {
                // A result with LoginOK but no startup data is treated as a failure.
                // loginResultMessage then maps an OK result without startup data to the
                // object-loading failure message. A null result is reported as a server error.
                if (loginResult == null || !loginResult.LoginOK || loginResult.clientStartupData == null) {
                    loggingIn = false;
                    loggedIn = false;
                    if (callback != null) {
                        callback.onLoginFailed(loginResult, loginResult != null ? loginResultMessage(loginResult) : AppResources.StringRes.login_server_error, null);
                    }
                } else {
                    // The map type follows the map server: 1 (Google maps) for Google and 10
                    // (OpenStreetMap) otherwise.
                    if (ClientDataManager.getInstance().isGoogleMapServer()) {
                        ConfirmationDialogBuilder.from(context).setMapType(1).saveMapSettings(context);
                    } else {
                        ConfirmationDialogBuilder.from(context).setMapType(10).saveMapSettings(context);
                    }

                    loggingIn = false;
                    loggedIn = true;
                    // The raw startup data is wrapped with extended, name-sorted objects, and
                    // setObjects with reset then makes that list the live object list and the
                    // index.
                    startupData = new ClientStartupDataExtended(loginResult.clientStartupData, createObjectsExtended(((ClientStartupData) loginResult.clientStartupData).ObjDataList));
                    setObjects(startupData.ObjDataList, true);
                    if (callback != null) callback.onStartupLoaded(startupData);
                }
            }
        });
    }

    /**
     * Wraps each raw object, marking the one whose ObjId equals the user's MyObjId, then sorts by
     * name ignoring case, logging how long each step takes. getUser must return data here, so this
     * runs only after the engine has user data.
     */
    private ArrayList<ClientObjDataExtended> createObjectsExtended(ArrayList<ClientObjData> objDataList) {
        long time = System.currentTimeMillis();
        ArrayList<ClientObjDataExtended> objs = new ArrayList<>();
        for (ClientObjData objData : objDataList) {
            objs.add(new ClientObjDataExtended(objData, getUser().MyObjId == objData.ObjId));
        }

        Log.i("[Performance]", "Creating: " + Long.toString(System.currentTimeMillis() - time) + " ms");

        time = System.currentTimeMillis();

        if (objs != null) {
            Collections.sort(objs, new Comparator<ClientObjDataExtended>() {
                @Override
                public int compare(ClientObjDataExtended clientObjData, ClientObjDataExtended clientObjData2) {
                    // Case-insensitive order puts "alpha" before "Beta" although plain String
                    // order would put "Beta" first.
                    return clientObjData.getName().compareToIgnoreCase(clientObjData2.getName());
                }
            });
        }
        Log.i("[Performance]", "Sorting: " + Long.toString(System.currentTimeMillis() - time) + " ms");
        time = System.currentTimeMillis();

        Log.i("[Performance]", "HashMap: " + Long.toString(System.currentTimeMillis() - time) + " ms");
        return objs;
    }

    public ArrayList<ClientObjDataExtended> getObjs() {
        return objects;
    }

    /**
     * Returns null for an id that is not indexed.
     */
    public ClientObjDataExtended getObj(int objId) {
        return objectsById.containsKey(objId) ? objectsById.get(objId) : null;
    }

    /**
     * Uppercases each object's ext name but not the argument, so a match needs an uppercase
     * argument, e.g. stored "ab12" matches only "AB12". Objects without an ext name are skipped,
     * and with several matches the one found first in the map's order is returned.
     */
    public ClientObjDataExtended findObjByExtName(String extName) {
        ClientObjDataExtended objectData = null;
        for (ClientObjDataExtended iterObjectData : objectsById.values()) {
            if (iterObjectData.ObjExtName != null && iterObjectData.ObjExtName.toUpperCase().equals(extName)) {
                objectData = iterObjectData;
                break;
            }
        }
        return objectData;
    }

    /**
     * Notifies listeners that this one object changed without touching the list or the index.
     */
    public void updateObj(ClientObjDataExtended clientObjData) {
        ArrayList<ClientObjDataExtended> objDatas = new ArrayList<>();
        objDatas.add(clientObjData);
        notifyObjectsChanged(objects, objDatas);
    }

    /**
     * Millisecond time of the last received record batch, or -1.
     */
    public long getLastRecTime() {
        synchronized (recLock) {
            return lastRecTime;
        }
    }

    /**
     * Looks for cached day summaries first. On a cache miss the per-day data is fetched, each day
     * cached for a time based on how recent it is, stamped with the object id and sorted by date.
     * A null or empty result counts as a failure, and both paths end with onPeriodLoaded and
     * onDone.
     */
    public void loadHistory(final int objId, final Date from, final Date to, boolean useCache, final HistoryCallback callback) {
        ArrayList<HistoryDayData> historyDays = HistoryCache.findDayDataRange(objId, from, to, false);
        if (historyDays == null) {
            EngineTasks.startDaysDistance(objId, from, to, useCache, new ValueListener() {
                 @Override
                 public void onValue(Object value, Integer interval) {
                     if (value != null && ((ArrayList<HistoryDayData>)value).size() > 0) {
                         ClientObjDataExtended objData = getObj(objId);
                         // Days are cached only when the object is known, because the cache time
                         // depends on its last sample record.
                         if (objData != null) {
                             for (final HistoryDayData historyDay : (ArrayList<HistoryDayData>) value) {
                                 // days that may still receive data are cached for a shorter time
                                 long secs = objData.LastSampleRec != null && objData.LastSampleRec.RecTime != null
                                         && !DateUtils.isSameOrNextDay(objData.LastSampleRec.RecTime, historyDay.Date) ?
                                         1800L : 120L;
                                 HistoryCache.putDayData(historyDay, secs);
                             }
                         }
                         ArrayList<HistoryDayData> days = (ArrayList<HistoryDayData>) value;
                         // Every returned day gets the requested object id.
                         for (HistoryDayData day : days) {
                             day.ObjId = objId;
                         }
                         Collections.sort(days, new Comparator<HistoryDayData>() {
                             @Override
                             public int compare(HistoryDayData oa, HistoryDayData ob) {
                                 return oa.Date.compareTo(ob.Date);
                             }
                         });
                         if (callback != null) callback.onHistoryDays(days);
                     } else {
                         if (callback != null)
                             callback.onError(AppResources.StringRes.data_loading_failed, null);
                     }
                     if (callback != null) {
                         callback.onPeriodLoaded(from, to);
                         callback.onDone();
                     }
                 }
             }
            );
        } else {
            // Cached days are sorted too, so callers get ascending dates from both paths.
            Collections.sort(historyDays, new Comparator<HistoryDayData>() {
                @Override
                public int compare(HistoryDayData oa, HistoryDayData ob) {
                    return oa.Date.compareTo(ob.Date);
                }
            });
            if (callback != null) {
                callback.onHistoryDays(historyDays);
                callback.onPeriodLoaded(from, to);
                callback.onDone();
            }
        }
    }

    /**
     * Builds full history for one object and period. A period starting in the future gives empty
     * data with null parts and is not cached. Otherwise the cache is checked, then cached day
     * summaries can show an idle period without a server call, and only then does HistoryLoadTask
     * fetch everything.
     */
    public void loadHistoryExtended(final Context context, final ClientObjDataExtended clientObjData, final Date from, final Date to, final boolean addFinalStop, final HistoryExtendedCallback callback) {
        if (callback != null && from.getTime() > DateUtils.now().getTime()) {
            callback.onHistoryLoaded(new HistoryExtendedData(context, clientObjData, from, to,
                    null, null, null, null, null, null, null, null));
            callback.onPeriodLoaded(from, to);
            callback.onDone();
        } else {
            HistoryExtendedData data = HistoryCache.findExtendedData(clientObjData.getObjId(), from, to, false);
            if (data == null) {
                // Day summaries from the start up to one day before the end are checked; when all
                // of them are cached and show no records and no distance, an empty result is built
                // locally.
                ArrayList<HistoryDayData> days = HistoryCache.findDayDataRange(clientObjData.getObjId(), from, DateUtils.addDays(to, -1), false);
                int recsCount = 0;
                double distance = 0;
                if (days != null) {
                    for (HistoryDayData day : days) {
                        recsCount += day.RecCount;
                        distance += day.Distance;
                    }
                }
                // When the day range is not fully cached, days is null and the full load runs,
                // since an idle period cannot be proven.
                if (days != null && (recsCount == 0 && distance == 0)) {
                    SummaryRow summaryRow = new SummaryRow();
                    summaryRow.ObjId = clientObjData.ObjId;
                    summaryRow.clientObjData = clientObjData;
                    summaryRow.StartTime = from;
                    summaryRow.StopTime = to;
                    // Empty but non-null parts, so views can iterate them; the summary row and
                    // driving style cover the whole requested period.
                    HistoryExtendedData emptyData = new HistoryExtendedData(context, clientObjData, from, to,
                            new ArrayList<ClientTrackData>(), new ArrayList<ClientTrackData>(), new ArrayList<TrackSection>(), new ArrayList<ClientSimpleEventData>(), new ArrayList<AreaRuleData>(), new ArrayList<ShipmentItem>(), summaryRow, new DrivingStyleData(clientObjData, new DrivingStyleRow(), 0, from, to));
                    long secs = clientObjData.LastSampleRec != null && clientObjData.LastSampleRec.RecTime != null
                            && !DateUtils.isSameOrNextDay(clientObjData.LastSampleRec.RecTime, from) ?
                            1800L : 120L;
                    HistoryCache.putExtendedData(emptyData, secs);
                    if (callback != null) {
                        callback.onHistoryLoaded(emptyData);
                        callback.onPeriodLoaded(from, to);
                        callback.onDone();
                    }
                } else {
                    new HistoryLoadTask(context, clientObjData, from, to, addFinalStop, new HistoryLoadTask.HistoryLoadListener() {
                        @Override
                        public void onLoaded(HistoryExtendedData data) {
                            if (data != null) {
                                // Only results with tracks are cached; results without them are
                                // still passed to the callback.
                                if (data.getTracks() != null) {
                                    ArrayList<ClientTrackDataExtended> tracks = data.getTracks();
                                    // a period whose last track already reaches its end is cached longer
                                    long secs = tracks != null && tracks.size() != 0
                                            && tracks.get(tracks.size() - 1).clientTrackData.StopTime.compareTo(to) >= 0 ?
                                            1800L : 120L;
                                    HistoryCache.putExtendedData(data, secs);
                                }
                                if (callback != null) callback.onHistoryLoaded(data);
                            } else {
                                if (callback != null) callback.onError(AppResources.StringRes.data_loading_failed, null);
                            }
                            if (callback != null) {
                                callback.onPeriodLoaded(from, to);
                                callback.onDone();
                            }
                        }
                    }).execute();
                }
            } else {
                if (callback != null) {
                    callback.onHistoryLoaded(data);
                    callback.onPeriodLoaded(from, to);
                    callback.onDone();
                }
            }
        }
    }

    /**
     * Fetches shipment items by id; with a null callback the result is dropped. A null result
     * becomes shipments_loading_failed, and onDone follows either way.
     */
    public void loadShipmentItems(ArrayList<Integer> shipmentIds, final ShipmentItemsCallback callback) {
        EngineTasks.startShipmentItems(shipmentIds, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (callback != null) {
                    if (value != null) {
                        callback.onShipmentItemsLoaded((ArrayList<ShipmentItem>) value);
                    } else {
                        callback.onError(AppResources.StringRes.shipments_loading_failed, null);
                    }
                    callback.onDone();
                }
            }
        });
    }

    /**
     * On success the object ignores shipment item id changes for 60 s and its last record is
     * cleared to -1. A poll arriving before the server catches up will not reattach the removed
     * shipment. The objId must be a known object with a LastSampleRec. A null value is reported as
     * an error.
     */
    public void removeShipment(final int objId, final int shipmentId, final ShipmentRemoveCallback callback) {
        // The engine answer is a Boolean, and only true counts as removed; false or null gives
        // shipment_removing_failed.
        EngineTasks.startFlag(shipmentId, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (callback != null) {
                    if (value != null && (Boolean) value) {
                        objectsById.get(objId).setIgnoreShipmentItemIdChangesTillTime(new Date(new Date().getTime() + 60000));
                        objectsById.get(objId).LastSampleRec.ShipmentItemId = -1;
                        objectsById.get(objId).LastSampleRec.ShipmentId = -1;
                        callback.onShipmentRemoved((Boolean) value);
                    } else {
                        callback.onError(AppResources.StringRes.shipment_removing_failed, null);
                    }
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Attaches the indexed object to the returned row, or null when the id is unknown, before
     * handing it on.
     */
    public void loadSummary(final int objId, final Date from, final Date to, final SummaryCallback callback) {
        EngineTasks.startSummaryRow(objId, from, to, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (callback != null) {
                    if (value != null) {
                        ((SummaryRow) value).clientObjData = getObj(objId);
                        callback.onSummaryLoaded((SummaryRow) value);
                    } else {
                        callback.onError(AppResources.StringRes.data_loading_failed, null);
                    }
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Requests one summary per interval in a single call and converts the map with
     * toDrivingStyles, so intervals without driving data are missing from the result.
     */
    public void loadDrivingStyles(final int objId, final ArrayList<Pair<Date, Date>> intervals, final DrivingStyleCallback callback) {
        EngineTasks.startSummaryMap(objId, intervals, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (callback != null) {
                    if (value != null) {
                        callback.onDrivingStylesLoaded(ClientDataManager.toDrivingStyles(getObj(objId), (HashMap<Pair<Date, Date>, SummaryRow>) value));
                    } else {
                        callback.onError(AppResources.StringRes.data_loading_failed, null);
                    }
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Requests a navigation route between two points given as integer coordinates and passes the
     * route or data_loading_failed, then onDone.
     */
    public void loadRoute(int fromLon, int fromLat, int toLon, int toLat, final RouteCallback callback) {
        EngineTasks.startNavigationRoute(fromLon, fromLat, toLon, toLat, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (callback != null) {
                    if (value != null) {
                        callback.onRouteLoaded((ClientNavigationRoute) value);
                    } else {
                        callback.onError(AppResources.StringRes.data_loading_failed, null);
                    }
                    callback.onDone();
                }
            }
        });
    }

    /**
     * The server gets the device's current UTC offset in minutes: at UTC+2, getOffset returns
     * 7200000 ms, and dividing by 60000 gives 120. Only a true answer counts as sent.
     */
    public void sendReport(int objId, ReportType reportType, String emails, Date from, Date to, final ReportCallback callback) {
        int minutesOffset = TimeZone.getDefault().getOffset(DateUtils.now().getTime()) / 60000;
        EngineTasks.startExportReport(objId, reportType, emails, from, to, minutesOffset, new ValueListener() {
            @Override
            public void onValue(Object value, Integer interval) {
                if (callback != null) {
                    if (value != null && (Boolean) value) {
                        callback.onReportSent();
                    } else {
                        callback.onError(AppResources.StringRes.report_sending_error, null);
                    }
                    callback.onDone();
                }
            }
        });
    }

    /**
     * False when there is no user data yet.
     */
    public boolean isGoogleMapServer() {
        return getUser() != null && getUser().MapServerType == NavServerType.Google.getValue();
    }

    /**
     * Returns whatever user data DataEngine currently holds, which is null before login as the
     * null checks here show.
     */
    public ClientUserData getUser() {
        return DataEngine.getUserData();
    }

    /** Optimal routes come with shipment deliveries, so only logistic users have them. */
    public boolean isOptimalRoutesEnabled() {
        return getUser() != null && getUser().isLogistic();
    }

    /**
     * Needs both a finished login and startup data, because reset clears loggedIn but leaves
     * startupData in place.
     */
    public boolean isDataLoaded() {
        return loggedIn && startupData != null;
    }

    public ClientStartupDataExtended getStartupData() {
        return startupData;
    }

    /**
     * Checks only the extended history cache, so cached day summaries alone do not count.
     */
    public boolean hasHistory(int objId, Date from, Date to) {
        return HistoryCache.findExtendedData(objId, from, to, false) != null;
    }

    /**
     * The "all groups" label comes first, then each group name once, in the order of its first
     * object in the live list.
     */
    public ArrayList<String> getGroups(Context context) {
        ArrayList<String> groups = new ArrayList<>();
        groups.add(context.getString(AppResources.StringRes.all_groups));
        ArrayList<ClientObjDataExtended> objs = ClientDataManager.getInstance().getObjs();
        for (ClientObjData obj : objs) {
            if (!groups.contains(obj.GroupName)) groups.add(obj.GroupName);
        }
        return groups;
    }

    /**
     * True from the start of a login until it fails or while a login is held.
     */
    public boolean isActive() {
        return loggingIn || loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public LoginModel getLoginModel() {
        return loginModel;
    }

    /**
     * Clears session data: the record service's data, the object list and index, stored records,
     * pending batch, counts and login model. The list is emptied in place, so a startup list
     * shared with it is emptied too. Listeners, settings and startupData stay.
     */
    public void reset() {
        if (recDataService != null) {
            recDataService.clearData();
        }

        loggedIn = false;
        objectsById.clear();
        objects.clear();
        lastRecById.clear();
        loginModel = null;
        pendingRecs = null;
        pendingUnconfirmedCounts = null;
        lastRecTime = -1;
        unconfirmedEventsCount = 0;
    }

    public String getServerUrl() {
        return DataEngine.getClientWebApiAddress();
    }

    /**
     * Tells the two services apart by the class of the service inside the binder.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (iBinder instanceof PollingService.LocalBinder && ((PollingService.LocalBinder)iBinder).getService() instanceof RecDataService) {
            recDataService = (RecDataService)((PollingService.LocalBinder) iBinder).getService();
            // The record service gets the session's refresh interval before any listener is
            // attached.
            recDataService.setRefreshInterval(refreshInterval);
            // The record listener is attached only when someone is already listening for objects,
            // and the records are polled at once for it.
            if (objectsListeners.size() > 0) {
                recDataService.addRecDataListener(this);
                recDataService.refreshNow();
            }
        } else if (iBinder instanceof PollingService.LocalBinder && ((PollingService.LocalBinder)iBinder).getService() instanceof AlarmDataService) {
            alarmDataService = (AlarmDataService)((PollingService.LocalBinder) iBinder).getService();
            // The alarm feed is attached only when data listeners exist, using the largest
            // listener interval and at least 1: intervals 2 and 5 give 5, and intervals of 0 give
            // 1.
            if (dataListeners.size() > 0) {
                int interval = 1;
                for (DataChangeListener listener : dataListeners) {
                    interval = listener.getInterval() > interval ? listener.getInterval() : interval;
                }
                alarmDataService.addAlarmListener(this, interval);
            }
        }
    }

    /**
     * Does nothing, so the service references stay set after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    /**
     * Prepares pushed events through loadEvents and sends them to data listeners, then refreshes
     * unconfirmed counts and reports the new total on success; load errors are ignored.
     */
    @Override
    public void onAlarmEventsReceived(ArrayList<ClientSimpleEventData> events) {
        loadEvents(events, new SimpleEventsCallback() {
            @Override
            public void onDone() {

            }

            @Override
            public void onError(int messageResId, Exception exception) {

            }

            @Override
            public void onEventsLoaded(ArrayList<ClientSimpleEventData> events, ArrayList<DbEventData> rules) {
                // Stamps the delivery time under eventsLock before listeners see the events.
                synchronized (eventsLock) {
                    lastEventsTime = System.currentTimeMillis();
                }
                fillObjNames(events);
                notifyEvents(events, rules);
            }
        });
        refreshUnconfirmedCounts(new ConfirmationListener() {
            @Override
            public void onConfirm() {
                notifyUnconfirmedCount(unconfirmedEventsCount);
            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Stored as pending first so a later setObjects can apply the batch again; a null batch clears
     * the pending records and is not processed.
     */
    @Override
    public void onRecsReceived(ArrayList<ClientRecData> recs, ArrayList<ClientRecData> lastRecs, HashMap<Integer, Integer> unconfirmedCounts) {
        pendingRecs = recs;
        pendingUnconfirmedCounts = unconfirmedCounts;

        if (pendingRecs != null) {
            // The receive time is recorded only for a non-null batch.
            synchronized (recLock) {
                lastRecTime = System.currentTimeMillis();
            }
            processRecs(recs, unconfirmedCounts);
        }
    }

    /**
     * Runs the blocking DataEngine history calls on a background thread and returns the combined
     * result to its listener on the main thread.
     */
    private static class HistoryLoadTask extends AsyncTask<Void, Void, HistoryExtendedData> {

        public static interface HistoryLoadListener {
            public void onLoaded(HistoryExtendedData data);
        }

        private Context context;
        private ClientObjDataExtended clientObjData;
        private Date from;
        private Date to;
        /**
         * Receives the addFinalStop argument of loadHistoryExtended and sets
         * AddBeginingStopIfRequiredAfterGlue; AddFinalStop itself is worked out inside the task.
         */
        private boolean addBeginningStop;
        private HistoryLoadListener listener;

        public HistoryLoadTask(final Context context, final ClientObjDataExtended clientObjData, final Date from, final Date to, final boolean addBeginningStop, HistoryLoadListener listener) {
            this.context = context;
            this.listener = listener;
            this.clientObjData = clientObjData;
            this.from = from;
            this.to = to;
            this.addBeginningStop = addBeginningStop;
        }

        /**
         * Fetches glued tracks, track sections, plain tracks, the summary row, events, their rules
         * and the realized shipment items in this order, then combines them. Any required part
         * missing makes the result null.
         */
        private HistoryExtendedData loadHistoryInBackground(Void... voids) {
            // The local UTC offset in minutes, sent with the event request.
            int minutesOffset = TimeZone.getDefault().getOffset(DateUtils.now().getTime()) / 60000;
            // One options object serves every request; it is changed between calls, so the order
            // of the calls decides which options each one uses.
            JoinTracksOptions joinOptionsGlued = new JoinTracksOptions();
            joinOptionsGlued.UseStopWithEngine = true;
            joinOptionsGlued.GlueStopsWithStopsWithEngine = true;
            joinOptionsGlued.AddBeginingStopIfRequiredAfterGlue = addBeginningStop;
            joinOptionsGlued.SetShipmentItemRealization = true;
            joinOptionsGlued.GlueBetweenShipmentItemRealization = true;
            ClientRecData lastRec = clientObjData.LastSampleRec;
            // A final stop is added for any day other than today, or when the last record is more
            // than 3 minutes old; viewing today with a record from 2 minutes ago adds none.
            joinOptionsGlued.AddFinalStop = !DateUtils.isSameDay(DateUtils.now(), from) || (lastRec != null && DateUtils.minutesBetweenExact(DateUtils.now(), lastRec.RecTime) > 3);

            long time = System.currentTimeMillis();
            Log.d("History_order", "Start GetHistoryDataTask: " + DateUtils.formatLongDate(from) + ", " + DateUtils.formatLongDate(to));
            long time1 = System.currentTimeMillis();
            ArrayList<ClientTrackData> tracksGlued = DataEngine.getTrackData(clientObjData.getObjId(), from, to, joinOptionsGlued);
            // A lone stop with no start position name is treated as no tracks at all.
            if (tracksGlued != null && tracksGlued.size() == 1 && tracksGlued.get(0).IsStop && (tracksGlued.get(0).StartPosName == null || tracksGlued.get(0).StartPosName.isEmpty())) {
                tracksGlued.clear();
            }
            Log.d("History", "GetTrackDataGluedWithShipments: " + Long.toString(System.currentTimeMillis() - time1) + " ms");
            time1 = System.currentTimeMillis();
            ArrayList<TrackSection> trackSections = DataEngine.getTrackSections(clientObjData.getObjId(), from, to, joinOptionsGlued);
            // Every record from the sections, indexed by RecId with the first occurrence kept, so
            // events can be linked to their start and stop records.
            HashMap<Long, ClientRecData> allRecs = new HashMap<>();
            if (trackSections != null) {
                for (TrackSection trackSection : trackSections) {
                    for (ClientRecData rec : trackSection.recs) {
                        if (!allRecs.containsKey(rec.RecId)) allRecs.put(rec.RecId, rec);
                    }
                }
            }
            Log.d("History", "GetTrackSections: " + Long.toString(System.currentTimeMillis() - time1) + " ms");

            // Turning off gluing between shipment realizations gives separate tracks for the
            // second track request, and the summary row below is computed with these same unglued
            // options.
            joinOptionsGlued.SetShipmentItemRealization = true;
            joinOptionsGlued.GlueBetweenShipmentItemRealization = false;
            time1 = System.currentTimeMillis();
            ArrayList<ClientTrackData> tracks = DataEngine.getTrackData(clientObjData.getObjId(), from, to, joinOptionsGlued);
            if (tracks != null && tracks.size() == 1 && tracks.get(0).IsStop && (tracks.get(0).StartPosName == null || tracks.get(0).StartPosName.isEmpty())) {
                tracks.clear();
            }
            Log.d("History", "GetTrackData: " + Long.toString(System.currentTimeMillis() - time1) + " ms");
            time1 = System.currentTimeMillis();
            SummaryRow summaryRow = DataEngine.getSummaryRow(clientObjData.getObjId(), from, to, joinOptionsGlued);
            if (summaryRow != null) summaryRow.clientObjData = clientObjData;
            Log.d("History", "getSummaryRow: " + Long.toString(System.currentTimeMillis() - time1) + " ms");
            time1 = System.currentTimeMillis();
            ArrayList<ClientSimpleEventData> events = DataEngine.getSimpleEventsForObj(clientObjData.getObjId(), from, to, minutesOffset);
            if (events != null) {
                for (ClientSimpleEventData event : events) {
                    event.ObjName = clientObjData.ObjName;
                    event.StartRec = allRecs.get(event.StartRecId);
                    event.StopRec = allRecs.get(event.StopRecId);

                    // A speeding event missing its speed or limit takes both from its start
                    // record, when that record was found among the sections.
                    if (event.isSpeedingEvent() && (event.GpsSpeed <= 0 || event.RoadSpeedLimit <= 0) && event.StartRec != null) {
                        event.GpsSpeed = event.StartRec.Speed;
                        event.RoadSpeedLimit = event.StartRec.GoogleRoadSpeedLimit;
                    }
                }
            }
            Log.d("History", "GetSimpleEventsForObj: " + Long.toString(System.currentTimeMillis() - time1) + " ms");
            time1 = System.currentTimeMillis();
            // A set keeps each rule id once before the single rule request.
            final HashSet<Integer> ruleIds = new HashSet<>();
            if (events != null) {
                for (ClientSimpleEventData ed : events) {
                    if (!ruleIds.contains(ed.RuleId)) {
                        ruleIds.add(ed.RuleId);
                    }
                }
            }
            // Rules are requested only when events carry rule ids. Rectangle and circle area rules
            // are wrapped for the map, and any other rule kind is left out.
            ArrayList<DbEventData> rules = ruleIds.size() > 0 ? DataEngine.getRulesByIds(new ArrayList<Integer>(ruleIds)) : new ArrayList<DbEventData>();
            ArrayList<AreaRuleData> areaRules = new ArrayList<>();
            if (rules != null) {
                for (DbEventData rule : rules) {
                    if (RectangleAreaRuleData.isRectangleAreaRuleData(rule)) {
                        areaRules.add(new RectangleAreaRuleData(rule));
                    } else if (CircleAreaRuleData.isCircleAreaRuleData(rule)) {
                        areaRules.add(new CircleAreaRuleData(rule));
                    }
                }
            }
            Log.d("History", "GetRulesByIds: " + Long.toString(System.currentTimeMillis() - time1) + " ms");
            time1 = System.currentTimeMillis();
            final HashSet<Integer> shipmentItemIds = new HashSet<>();
            // Shipment item ids are gathered from the glued tracks' realized ids, and only when
            // events were also loaded.
            if (events != null && tracksGlued != null) {
                for (ClientTrackData trackData : tracksGlued) {
                    if (trackData.RealizedShipmentItemIds != null) {
                        for (int siId : trackData.RealizedShipmentItemIds) {
                            if (!shipmentItemIds.contains(siId)) {
                                shipmentItemIds.add(siId);
                            }
                        }
                    }
                }
            }
            ArrayList<ShipmentItem> shipmentItems = shipmentItemIds.size() > 0 ? DataEngine.getShipmentItemsByIds(new ArrayList<Integer>(shipmentItemIds)) : new ArrayList<ShipmentItem>();
            Log.d("History", "GetShipmentItems: " + Long.toString(System.currentTimeMillis() - time1) + " ms");
            Log.d("History_order", "Stop GetHistoryDataTask: " + DateUtils.formatLongDate(from) + ", " + DateUtils.formatLongDate(to) + ", " + Long.toString(System.currentTimeMillis() - time) + " ms");
            // Returns data only when glued tracks, sections, events, the summary row and its
            // driving style row are all present; the plain tracks and shipment items may still be
            // null.
            return tracksGlued != null && trackSections != null && events != null && areaRules != null && summaryRow != null && summaryRow.DrivingStyleRow != null ? new HistoryExtendedData(context, clientObjData, from, to, tracksGlued, tracks, trackSections, events, areaRules, shipmentItems, summaryRow, new DrivingStyleData(clientObjData, summaryRow.DrivingStyleRow, summaryRow.Distance, summaryRow.StartTime, summaryRow.StopTime)) : null;
        }

        /**
         * Hands the result, possibly null, to the listener, which loadHistoryExtended uses to
         * cache it and call its own callback.
         */
        protected void deliverResult(HistoryExtendedData data) {
            if (listener != null) listener.onLoaded(data);
        }

        @Override
        protected HistoryExtendedData doInBackground(Void... voids) {
            // Runs on the AsyncTask worker thread, so the blocking engine calls stay off the main
            // thread.
            return loadHistoryInBackground(voids);
        }

        @Override
        protected void onPostExecute(HistoryExtendedData data) {
            // Runs on the main thread once the background work ends.
            deliverResult(data);
        }
    }
}

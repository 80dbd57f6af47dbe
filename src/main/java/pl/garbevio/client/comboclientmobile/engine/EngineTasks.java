/*
 * Runs DataEngine queries and commands on AsyncTask worker threads and hands each result back on
 * the main thread. Every public start method builds a fresh task from its arguments and executes
 * it. The task's doInBackground calls a compute method that wraps one static DataEngine call, and
 * onPostExecute passes the result to a deliver method. That method forwards it to the
 * ValueListener with a fixed request code, or drops it when the listener is null. Login is the
 * exception: its result goes to a LoginCallback. The summary and days tasks can also report to a
 * TimedValueListener, but the start methods here pass null for it.
 */
package pl.garbevio.client.comboclientmobile.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pl.garbevio.client.comboclientmobile.engine.callbacks.LoginCallback;
import pl.garbevio.m.comboclientmobile.model.ClientNavigationRoute;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.DbEventData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.JoinTracksOptions;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;
import pl.garbevio.m.comboclientmobile.model.Pair;
import pl.garbevio.m.comboclientmobile.model.ReportType;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Methods in this class execute correspondent methods of {@link DataEngine}
 * in AsyncTasks and deliver results to callbacks, together with a numeric
 * code of the request.
 */
public class EngineTasks extends DataEngine {

  /**
   * Fetches client object data for the given ids and delivers the list under request code 4.
   */
  private static class ClientObjectsTask extends AsyncTask<Void, Void, ArrayList<ClientObjData>> {

    private ArrayList<Integer> ids;
    /**
     * May be null; the query still runs in the background, but the result is then discarded
     * instead of delivered.
     */
    private ValueListener listener;

    public ClientObjectsTask(ArrayList<Integer> ids, ValueListener listener) {
      this.ids = ids;
      this.listener = listener;
    }

    /**
     * Runs on the AsyncTask worker thread. Since execute() is called with no arguments, params is
     * an empty array and is only passed along.
     */
    protected ArrayList<ClientObjData> doInBackground(Void... params) {
      return computeClientObjects(params);
    }

    /**
     * getMyObjs is called unqualified and resolves through EngineTasks' inheritance from
     * DataEngine. Because this nested class is static, that method has to be static too.
     */
    protected ArrayList<ClientObjData> computeClientObjects(Void... params) {
      return getMyObjs(ids);
    }

    /**
     * AsyncTask calls this on the main thread after doInBackground returns, so the listener can
     * touch UI state directly.
     */
    @Override
    protected void onPostExecute(ArrayList<ClientObjData> o) {
      deliverClientObjects(o);
    }

    /**
     * Whatever getMyObjs returned, including null or an empty list, reaches the listener
     * unchanged.
     */
    protected void deliverClientObjects(ArrayList<ClientObjData> data) {
      if (listener != null) {
        listener.onValue(data, 4);
      }
    }

  }

  /**
   * A new task is created on every call because an AsyncTask instance can be executed only once.
   * Calling this twice runs two independent queries, and each result is delivered separately.
   */
  public static void startClientObjects(ArrayList<Integer> ids, ValueListener listener) {
    ClientObjectsTask task = new ClientObjectsTask(ids, listener);
    task.execute();
  }

  /**
   * Performs the login through DataEngine.login in the background, then passes its LoginResult to
   * the LoginCallback rather than to a ValueListener. It has no request code.
   */
  private static class LoginTask extends AsyncTask<Void, Void, LoginResult> {

    /**
     * Held for the whole run of the task and handed to DataEngine.login on the worker thread.
     */
    private Context context;
    private String login;
    private LoginModel model;
    private boolean remember;
    /**
     * Only forwarded to DataEngine.login; this class never calls it itself.
     */
    private ErrorListener listener;
    /**
     * Used twice: DataEngine.login receives it during the background work, and deliverLogin calls
     * it with the returned result on the main thread.
     */
    private LoginCallback callback;

    public LoginTask(Context context,
                     String login,
                     LoginModel model,
                     boolean remember,
                     ErrorListener listener,
                     LoginCallback callback) {
      this.context = context;
      this.login = login;
      this.model = model;
      this.remember = remember;
      this.listener = listener;
      this.callback = callback;
    }

    protected LoginResult doInBackground(Void... params) {
      return computeLogin(params);
    }

    protected LoginResult computeLogin(Void... params) {
      // The static call is qualified explicitly because this task's login field has the same name
      // as the inherited method.
      return DataEngine.login(context, login, model, remember, listener, callback);
    }

    @Override
    protected void onPostExecute(LoginResult o) {
      deliverLogin(o);
    }

    /**
     * There is no null check here, so the callback must be non-null or delivery throws on the main
     * thread.
     */
    protected void deliverLogin(LoginResult data) {
      callback.onLoginResult(data);
    }

  }

  /**
   * All six arguments are stored as given and are read only once the task runs on the worker
   * thread.
   */
  public static void startLogin(Context context, 
                                String login, 
                                LoginModel model, 
                                boolean remember,                                     
                                ErrorListener listener,                                     
                                LoginCallback callback) {
    LoginTask task = new LoginTask(context, login, model, remember, listener, callback);
    task.execute();
  }

  /**
   * Passes the text to isObjLocksOpened in the background and delivers the Boolean under code 82.
   */
  private static class StringValidateTask extends AsyncTask<Void, Void, Boolean> {

    private String text;
    private ValueListener listener;

    public StringValidateTask(String text, ValueListener listener) {
      this.listener = listener;
      this.text = text;
    }

    protected Boolean doInBackground(Void... params) {
      return computeValidate(params);
    }

    protected Boolean computeValidate(Void... params) {
      // isObjLocksOpened is reached through inheritance from DataEngine, not through a qualified
      // call.
      return isObjLocksOpened(text);
    }

    @Override
    protected void onPostExecute(Boolean o) {
      deliverValidate(o);
    }

    /**
     * The value arrives boxed, so the listener gets a Boolean object rather than a primitive.
     */
    protected void deliverValidate(Boolean data) {
      if (listener != null) {
        listener.onValue(data, 82);
      }
    }

  }

  public static void startStringValidate(String text,
                                           ValueListener listener) {
    StringValidateTask task = new StringValidateTask(text, listener);
    task.execute();
  }

  /**
   * Loads shipment items for the given ids and delivers the list under code 79.
   */
  private static class ShipmentItemsTask extends AsyncTask<Void, Void, ArrayList<ShipmentItem>> {

    private ArrayList<Integer> ids;
    private ValueListener listener;

    public ShipmentItemsTask(ArrayList<Integer> ids, ValueListener listener) {
      this.ids = ids;
      this.listener = listener;
    }

    protected ArrayList<ShipmentItem> doInBackground(Void... params) {
      return computeShipmentItems(params);
    }

    protected ArrayList<ShipmentItem> computeShipmentItems(Void... params) {
      return DataEngine.getShipmentItemsByIds(ids);
    }

    @Override
    protected void onPostExecute(ArrayList<ShipmentItem> o) {
      deliverShipmentItems(o);
    }

    protected void deliverShipmentItems(ArrayList<ShipmentItem> data) {
      if (listener != null) {
        listener.onValue(data, 79);
      }
    }

  }

  /**
   * The ids list is held by reference until the background work reads it, so the caller should not
   * change it while the task runs.
   */
  public static void startShipmentItems(ArrayList<Integer> ids, ValueListener listener) {
    ShipmentItemsTask task = new ShipmentItemsTask(ids, listener);
    task.execute();
  }

  /**
   * Fetches the string from DataEngine.getSignalObjGuid for one id and delivers it under code 87.
   */
  private static class ItemTextTask extends AsyncTask<Void, Void, String> {

    private int id;
    private ValueListener listener;

    public ItemTextTask(int id, ValueListener listener) {
      this.listener = listener;
      this.id = id;
    }

    protected String doInBackground(Void... params) {
      return computeItemText(params);
    }

    protected String computeItemText(Void... params) {
      return DataEngine.getSignalObjGuid(id);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverItemText(o);
    }

    /**
     * Code 87 is also what ItemCodeTask delivers, so a listener cannot tell these two results
     * apart by code alone.
     */
    protected void deliverItemText(String data) {
      if (listener != null) {
        listener.onValue(data, 87);
      }
    }

  }

  public static void startItemText(int id, ValueListener listener) {
    ItemTextTask task = new ItemTextTask(id, listener);
    task.execute();
  }

  /**
   * Fetches the string from DataEngine.getOpenLocksObjGuid for one id and delivers it under code
   * 81.
   */
  private static class ItemLabelTask extends AsyncTask<Void, Void, String> {

    private int id;
    private ValueListener listener;

    public ItemLabelTask(int id, ValueListener listener) {
      this.listener = listener;
      this.id = id;
    }

    protected String doInBackground(Void... params) {
      return computeItemLabel(params);
    }

    protected String computeItemLabel(Void... params) {
      return DataEngine.getOpenLocksObjGuid(id);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverItemLabel(o);
    }

    protected void deliverItemLabel(String data) {
      if (listener != null) {
        listener.onValue(data, 81);
      }
    }

  }

  public static void startItemLabel(int id, ValueListener listener) {
    ItemLabelTask task = new ItemLabelTask(id, listener);
    task.execute();
  }

  /**
   * Fetches the string from DataEngine.getOpenLocksAndStarterLockOffObjGuid for one id and
   * delivers it under code 83.
   */
  private static class ItemKeyTask extends AsyncTask<Void, Void, String> {

    private int id;
    private ValueListener listener;

    public ItemKeyTask(int id, ValueListener listener) {
      this.listener = listener;
      this.id = id;
    }

    protected String doInBackground(Void... params) {
      return computeItemKey(params);
    }

    protected String computeItemKey(Void... params) {
      return DataEngine.getOpenLocksAndStarterLockOffObjGuid(id);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverItemKey(o);
    }

    protected void deliverItemKey(String data) {
      if (listener != null) {
        listener.onValue(data, 83);
      }
    }

  }

  public static void startItemKey(int id, ValueListener listener) {
    ItemKeyTask task = new ItemKeyTask(id, listener);
    task.execute();
  }

  /**
   * Fetches the string from DataEngine.getCloseObjLocksGuid for one id and delivers it under code
   * 85.
   */
  private static class ItemTitleTask extends AsyncTask<Void, Void, String> {

    private int id;
    private ValueListener listener;

    public ItemTitleTask(int id, ValueListener listener) {
      this.listener = listener;
      this.id = id;
    }

    protected String doInBackground(Void... params) {
      return computeItemTitle(params);
    }

    protected String computeItemTitle(Void... params) {
      return DataEngine.getCloseObjLocksGuid(id);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverItemTitle(o);
    }

    protected void deliverItemTitle(String data) {
      if (listener != null) {
        listener.onValue(data, 85);
      }
    }

  }

  public static void startItemTitle(int id, ValueListener listener) {
    ItemTitleTask task = new ItemTitleTask(id, listener);
    task.execute();
  }

  /**
   * Calls DataEngine.removeShipment for one id in the background and delivers its Boolean result
   * under code 73.
   */
  private static class FlagTask extends AsyncTask<Void, Void, Boolean> {

    private int id;
    private ValueListener listener;

    public FlagTask(int id, ValueListener listener) {
      this.id = id;
      this.listener = listener;
    }

    protected Boolean doInBackground(Void... params) {
      return computeFlag(params);
    }

    protected Boolean computeFlag(Void... params) {
      return DataEngine.removeShipment(id);
    }

    @Override
    protected void onPostExecute(Boolean o) {
      deliverFlag(o);
    }

    /**
     * Delivery happens only after removeShipment has returned. The call runs whether or not a
     * listener is present.
     */
    protected void deliverFlag(Boolean data) {
      if (listener != null) {
        listener.onValue(data, 73);
      }
    }

  }

  public static void startFlag(int id, ValueListener listener) {
    FlagTask task = new FlagTask(id, listener);
    task.execute();
  }

  /**
   * Fetches the string from DataEngine.getStarterLockOffGuid for one id and delivers it under code
   * 87, the same code ItemTextTask uses.
   */
  private static class ItemCodeTask extends AsyncTask<Void, Void, String> {

    private int id;
    private ValueListener listener;

    public ItemCodeTask(int id, ValueListener listener) {
      this.listener = listener;
      this.id = id;
    }

    protected String doInBackground(Void... params) {
      return computeItemCode(params);
    }

    protected String computeItemCode(Void... params) {
      return DataEngine.getStarterLockOffGuid(id);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverItemCode(o);
    }

    protected void deliverItemCode(String data) {
      if (listener != null) {
        listener.onValue(data, 87);
      }
    }

  }

  public static void startItemCode(int id, ValueListener listener) {
    ItemCodeTask task = new ItemCodeTask(id, listener);
    task.execute();
  }

  /**
   * Fetches the string from DataEngine.getStarterLockOnGuid for one id and delivers it under code
   * 90.
   */
  private static class ItemNameTask extends AsyncTask<Void, Void, String> {

    private int id;
    private ValueListener listener;

    public ItemNameTask(int id, ValueListener listener) {
      this.listener = listener;
      this.id = id;
    }

    protected String doInBackground(Void... params) {
      return computeItemName(params);
    }

    protected String computeItemName(Void... params) {
      return DataEngine.getStarterLockOnGuid(id);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverItemName(o);
    }

    protected void deliverItemName(String data) {
      if (listener != null) {
        listener.onValue(data, 90);
      }
    }

  }

  public static void startItemName(int id, ValueListener listener) {
    ItemNameTask task = new ItemNameTask(id, listener);
    task.execute();
  }

  /**
   * Loads DbEventData for the given ids through the inherited getRulesByIds and delivers the list
   * under code 55.
   */
  private static class DbEventsTask extends AsyncTask<Void, Void, ArrayList<DbEventData>> {

    private ArrayList<Integer> ids;
    private ValueListener listener;

    public DbEventsTask(ArrayList<Integer> ids, ValueListener listener) {
      this.ids = ids;
      this.listener = listener;
    }

    protected ArrayList<DbEventData> doInBackground(Void... params) {
      return computeDbEvents(params);
    }

    protected ArrayList<DbEventData> computeDbEvents(Void... params) {
      return getRulesByIds(ids);
    }

    @Override
    protected void onPostExecute(ArrayList<DbEventData> o) {
      deliverDbEvents(o);
    }

    protected void deliverDbEvents(ArrayList<DbEventData> data) {
      if (listener != null) {
        listener.onValue(data, 55);
      }
    }

  }

  public static void startDbEvents(ArrayList<Integer> ids, ValueListener listener) {
    DbEventsTask task = new DbEventsTask(ids, listener);
    task.execute();
  }

  /**
   * Converts one integer coordinate pair into a string through DataEngine.geoDecodeFirst and
   * delivers it under code 37.
   */
  private static class PairStringTask extends AsyncTask<Void, Void, String> {

    /**
     * Stored as an int and passed on only as decimal text, so no fractional part can be carried.
     */
    private int latitude;
    private int longitude;
    private ValueListener listener;

    public PairStringTask(int latitude, int longitude, ValueListener listener) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.listener = listener;
    }

    protected String doInBackground(Void... params) {
      return computePairString(params);
    }

    protected String computePairString(Void... params) {
      // The ints are turned into strings with Integer.toString; for example, longitude = 5123
      // becomes "5123". The longitude goes first, as in DataEngine.geoDecodePairs.
      return DataEngine.geoDecodeFirst(Integer.toString(longitude), Integer.toString(latitude));
    }

    @Override
    protected void onPostExecute(String o) {
      deliverPairString(o);
    }

    /**
     * A null or empty string from geoDecodeFirst is delivered as is. The listener has to handle
     * it.
     */
    protected void deliverPairString(String data) {
      if (listener != null) {
        listener.onValue(data, 37);
      }
    }

  }

  /**
   * Runs on AsyncTask.SERIAL_EXECUTOR, so tasks started this way execute one after another in the
   * order of the calls. Their results therefore reach the listener in that order too.
   */
  public static void startPairString(int latitude, int longitude, ValueListener listener) {
    PairStringTask task = new PairStringTask(latitude, longitude, listener);
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }

  /**
   * Converts a list of integer pairs in a single background call to the inherited geoDecodePairs
   * and delivers the resulting list under code 65.
   */
  private static class PairStringsTask extends AsyncTask<Void, Void, ArrayList<String>> {

    /**
     * These are android.util.Pair objects, unlike the model Pair that SummaryMapTask uses for date
     * ranges.
     */
    private ArrayList<android.util.Pair<Integer, Integer>> pairs;
    private ValueListener listener;

    public PairStringsTask(ArrayList<android.util.Pair<Integer, Integer>> pairs, ValueListener listener) {
      this.pairs = pairs;
      this.listener = listener;
    }

    protected ArrayList<String> doInBackground(Void... params) {
      return computePairStrings(params);
    }

    protected ArrayList<String> computePairStrings(Void... params) {
      return geoDecodePairs(pairs);
    }

    @Override
    protected void onPostExecute(ArrayList<String> o) {
      deliverPairStrings(o);
    }

    protected void deliverPairStrings(ArrayList<String> data) {
      if (listener != null) {
        listener.onValue(data, 65);
      }
    }

  }

  /**
   * Unlike startPairString, this uses plain execute(), so it is not explicitly placed on the
   * serial executor.
   */
  public static void startPairStrings(ArrayList<android.util.Pair<Integer, Integer>> pairs, ValueListener listener) {
    PairStringsTask task = new PairStringsTask(pairs, listener);
    task.execute();
  }

  /**
   * Computes one SummaryRow for a user and date range through the inherited getSummaryRow and
   * delivers it under code 3. Start and stop lines and the elapsed time are written to the log.
   */
  private static class SummaryRowTask extends AsyncTask<Void, Void, SummaryRow> {

    /**
     * Boxed from the int constructor argument and unboxed again when getSummaryRow is called.
     */
    private Integer userId;
    private Date fromDate;
    private Date toDate;
    /**
     * May be null. startSummaryRow passes null, and that null goes straight into getSummaryRow.
     */
    private JoinTracksOptions options;
    private ValueListener listener;
    /**
     * An optional second receiver that also gets the progressId along with the row. The start
     * methods in this class always pass null here.
     */
    private TimedValueListener progressListener;
    private Long progressId;

    public SummaryRowTask(int userId, Date fromDate, Date toDate, JoinTracksOptions options, ValueListener listener, TimedValueListener progressListener, Long progressId) {
      this.userId = userId;
      this.fromDate = fromDate;
      this.toDate = toDate;
      this.options = options;
      this.listener = listener;
      this.progressListener = progressListener;
      this.progressId = progressId;
    }

    protected SummaryRow doInBackground(Void... params) {
      return computeSummaryRow(params);
    }

    /**
     * The start time is taken before the first log line, so the reported duration also covers the
     * formatting of both dates. For example, a start at 1000 ms and an end at 1250 ms logs "250
     * ms".
     */
    protected SummaryRow computeSummaryRow(Void... params) {
      long start = System.currentTimeMillis();
      // Uses the "History_order" tag, so start and stop lines from overlapping tasks can be
      // matched by their formatted range. A new SimpleDateFormat is created for each use, so no
      // formatter is shared between threads.
      Log.d("History_order", "Start GetSummaryRowTask: " + new SimpleDateFormat("d MMMM yyyy").format(fromDate) + ", " + new SimpleDateFormat("d MMMM yyyy").format(toDate));
      SummaryRow ret = getSummaryRow(userId, fromDate, toDate, options);
      // The elapsed time goes under the separate "History" tag, not "History_order".
      Log.d("History", "---getSummaryRow: " + Long.toString(System.currentTimeMillis() - start) + " ms");
      Log.d("History_order", "Stop GetSummaryRowTask: " + new SimpleDateFormat("d MMMM yyyy").format(fromDate) + ", " + new SimpleDateFormat("d MMMM yyyy").format(toDate));
      return ret;
    }

    @Override
    protected void onPostExecute(SummaryRow o) {
      deliverSummaryRow(o);
    }

    /**
     * Each non-null listener is called independently. When both are present, the ValueListener is
     * called first and both receive the same row with code 3.
     */
    protected void deliverSummaryRow(SummaryRow row) {
      if (listener != null) {
        listener.onValue(row, 3);
      }
      if (progressListener != null) {
        progressListener.onTimedValue(row, 3, progressId);
      }
    }

  }

  /**
   * Shorthand that calls startSummaryRowWithOptions with null options. The carId is passed on as
   * the task's userId.
   */
  public static void startSummaryRow(int carId, Date fromDate, Date toDate, ValueListener listener) {
    startSummaryRowWithOptions(carId, fromDate, toDate, null, listener);
  }

  public static void startSummaryRowWithOptions(int carId, Date fromDate, Date toDate, JoinTracksOptions options, ValueListener listener) {
    // Both progress arguments are null, so only the ValueListener can receive the row.
    SummaryRowTask task = new SummaryRowTask(carId, fromDate, toDate, options, listener, null, null);
    task.execute();
  }

  /**
   * Loads per-day data for a user and date range through the inherited getDaysWithDistance and
   * delivers the list under code 44. It logs start and stop under "History_order" like
   * SummaryRowTask, but does not time the call.
   */
  private static class DaysDistanceTask extends AsyncTask<Void, Void, ArrayList<HistoryDayData>> {

    private Integer userId;
    private Date fromDate;
    private Date toDate;
    /**
     * Passed unchanged to getDaysWithDistance; this class does not read it.
     */
    private boolean withFilter;
    private ValueListener listener;
    private TimedValueListener progressListener;
    private Long progressId;

    public DaysDistanceTask(int userId, Date fromDate, Date toDate, boolean withFilter, ValueListener listener, TimedValueListener progressListener, Long progressId) {
      this.userId = userId;
      this.fromDate = fromDate;
      this.toDate = toDate;
      this.withFilter = withFilter;
      this.listener = listener;
      this.progressListener = progressListener;
      this.progressId = progressId;
    }

    protected ArrayList<HistoryDayData> doInBackground(Void... params) {
      return computeDaysDistance(params);
    }

    protected ArrayList<HistoryDayData> computeDaysDistance(Void... params) {
      Log.d("History_order", "Start GetDaysWithDistance: " + new SimpleDateFormat("d MMMM yyyy").format(fromDate) + ", " + new SimpleDateFormat("d MMMM yyyy").format(toDate));
      ArrayList<HistoryDayData> ret = getDaysWithDistance(userId, fromDate, toDate, withFilter);
      Log.d("History_order", "Stop GetDaysWithDistance: " + new SimpleDateFormat("d MMMM yyyy").format(fromDate) + ", " + new SimpleDateFormat("d MMMM yyyy").format(toDate));
      return ret;
    }

    @Override
    protected void onPostExecute(ArrayList<HistoryDayData> o) {
      deliverDaysDistance(o);
    }

    /**
     * As in SummaryRowTask, the ValueListener is called before the optional TimedValueListener,
     * and both receive code 44.
     */
    protected void deliverDaysDistance(ArrayList<HistoryDayData> data) {
      if (listener != null) {
        listener.onValue(data, 44);
      }
      if (progressListener != null) {
        progressListener.onTimedValue(data, 44, progressId);
      }
    }

  }

  /**
   * The progress listener and id are always null from this entry point.
   */
  public static void startDaysDistance(int userId, Date fromDate, Date toDate, boolean withFilter, ValueListener listener) {
    DaysDistanceTask task = new DaysDistanceTask(userId, fromDate, toDate, withFilter, listener, null, null);
    task.execute();
  }

  /**
   * Computes one SummaryRow per date range in a single background task and delivers them all at
   * once under code 66, as a map keyed by range.
   */
  private static class SummaryMapTask extends AsyncTask<Void, Void, HashMap<Pair<Date, Date>, SummaryRow>> {

    private Integer userId;
    private ArrayList<Pair<Date, Date>> ranges;
    private ValueListener listener;

    public SummaryMapTask(int userId, ArrayList<Pair<Date, Date>> ranges, ValueListener listener) {
      this.userId = userId;
      this.ranges = ranges;
      this.listener = listener;
    }

    protected HashMap<Pair<Date, Date>, SummaryRow> doInBackground(Void... params) {
      return computeSummaryMap(params);
    }

    /**
     * The ranges are queried one after another on the same worker thread, so the time taken grows
     * with the number of ranges. An empty list yields an empty map, and a null list throws in the
     * loop.
     */
    protected HashMap<Pair<Date, Date>, SummaryRow> computeSummaryMap(Void... params) {
      HashMap<Pair<Date, Date>, SummaryRow> map = new HashMap<>();
      for (Pair<Date, Date> p : ranges) {
        // Options are always null here, which matches startSummaryRow. If a range object occurs
        // more than once, its later result replaces the earlier entry.
        map.put(p, getSummaryRow(userId, p.getL(), p.getR(), null));
      }
      return map;
    }

    @Override
    protected void onPostExecute(HashMap<Pair<Date, Date>, SummaryRow> o) {
      deliverSummaryMap(o);
    }

    protected void deliverSummaryMap(HashMap<Pair<Date, Date>, SummaryRow> data) {
      if (listener != null) {
        listener.onValue(data, 66);
      }
    }

  }

  /**
   * As in startSummaryRow, the carId parameter becomes the task's userId.
   */
  public static void startSummaryMap(int carId, ArrayList<Pair<Date, Date>> ranges, ValueListener listener) {
    SummaryMapTask task = new SummaryMapTask(carId, ranges, listener);
    task.execute();
  }

  /**
   * Passes an id and a text to DataEngine.getCarControlCommand in the background and delivers the
   * resulting string under code 91.
   */
  private static class StringLookupTask extends AsyncTask<Void, Void, String> {

    private int id;
    private String text;
    private ValueListener listener;

    public StringLookupTask(int id, String text, ValueListener listener) {
      this.listener = listener;
      this.id = id;
      this.text = text;
    }

    protected String doInBackground(Void... params) {
      return computeLookup(params);
    }

    protected String computeLookup(Void... params) {
      return DataEngine.getCarControlCommand(id, text);
    }

    @Override
    protected void onPostExecute(String o) {
      deliverLookup(o);
    }

    protected void deliverLookup(String data) {
      if (listener != null) {
        listener.onValue(data, 91);
      }
    }

  }

  public static void startStringLookup(int id, String text, ValueListener listener) {
    StringLookupTask task = new StringLookupTask(id, text, listener);
    task.execute();
  }

  /**
   * Passes the text to DataEngine.isObjLocksClosed and delivers the Boolean under code 86. This
   * code differs from the 82 used by StringValidateTask.
   */
  private static class StringCheckTask extends AsyncTask<Void, Void, Boolean> {

    private String text;
    private ValueListener listener;

    public StringCheckTask(String text, ValueListener listener) {
      this.listener = listener;
      this.text = text;
    }

    protected Boolean doInBackground(Void... params) {
      return computeCheck(params);
    }

    protected Boolean computeCheck(Void... params) {
      return DataEngine.isObjLocksClosed(text);
    }

    @Override
    protected void onPostExecute(Boolean o) {
      deliverCheck(o);
    }

    protected void deliverCheck(Boolean data) {
      if (listener != null) {
        listener.onValue(data, 86);
      }
    }

  }

  public static void startStringCheck(String text, ValueListener listener) {
    StringCheckTask task = new StringCheckTask(text, listener);
    task.execute();
  }

  /**
   * Calls DataEngine.getReport with the report parameters and delivers its Boolean result under
   * code 28.
   */
  private static class ExportReportTask extends AsyncTask<Void, Void, Boolean> {

    private Integer reportId;
    private ReportType reportType;
    private String reportName;
    private Date fromDate;
    private Date toDate;
    /**
     * Passed to getReport as a raw int; this class gives the number no meaning of its own.
     */
    private int reportFormat;
    private ValueListener listener;

    public ExportReportTask(int reportId, ReportType reportType, String reportName, Date fromDate, Date toDate, int reportFormat, ValueListener listener) {
      this.reportId = reportId;
      this.reportType = reportType;
      this.reportName = reportName;
      this.fromDate = fromDate;
      this.toDate = toDate;
      this.reportFormat = reportFormat;
      this.listener = listener;
    }

    protected Boolean doInBackground(Void... params) {
      return computeExport(params);
    }

    /**
     * The date range and format go to getReport unchanged, so the caller is responsible for any
     * ordering or validity of fromDate and toDate.
     */
    protected Boolean computeExport(Void... params) {
      return DataEngine.getReport(reportId, reportType, reportName, fromDate, toDate, reportFormat);
    }

    @Override
    protected void onPostExecute(Boolean o) {
      deliverExport(o);
    }

    protected void deliverExport(Boolean data) {
      if (listener != null) {
        listener.onValue(data, 28);
      }
    }

  }

  public static void startExportReport(int reportId, ReportType reportType, String reportName, Date fromDate, Date toDate, int reportFormat, ValueListener listener) {
    ExportReportTask task = new ExportReportTask(reportId, reportType, reportName, fromDate, toDate, reportFormat, listener);
    task.execute();
  }

  /**
   * Asks DataEngine.getUnconfirmedEventsCount for a map from Integer to Integer for the given ids
   * and delivers it under code 57.
   */
  private static class IntMapTask extends AsyncTask<Void, Void, HashMap<Integer, Integer>> {

    private ArrayList<Integer> ids;
    /**
     * Passed through to getUnconfirmedEventsCount. It is not the delivery code, which is always 57
     * whatever this value is.
     */
    private int code;
    private ValueListener listener;

    public IntMapTask(ArrayList<Integer> ids, int code, ValueListener listener) {
      this.ids = ids;
      this.code = code;
      this.listener = listener;
    }

    protected HashMap<Integer, Integer> doInBackground(Void... params) {
      return computeMap(params);
    }

    protected HashMap<Integer, Integer> computeMap(Void... params) {
      return DataEngine.getUnconfirmedEventsCount(ids, code);
    }

    @Override
    protected void onPostExecute(HashMap<Integer, Integer> o) {
      deliverMap(o);
    }

    protected void deliverMap(HashMap<Integer, Integer> data) {
      if (listener != null) {
        listener.onValue(data, 57);
      }
    }

  }

  public static void startIntMap(ArrayList<Integer> ids, int code, ValueListener listener) {
    IntMapTask task = new IntMapTask(ids, code, listener);
    task.execute();
  }

  /**
   * Computes a ClientNavigationRoute between two integer points through DataEngine.computeRoute
   * and delivers it under code 74.
   */
  private static class NavigationRouteTask extends AsyncTask<Void, Void, ClientNavigationRoute> {

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private ValueListener listener;

    public NavigationRouteTask(int startX, int startY, int endX, int endY, ValueListener listener) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      this.listener = listener;
    }

    protected ClientNavigationRoute doInBackground(Void... params) {
      return computeRoute(params);
    }

    protected ClientNavigationRoute computeRoute(Void... params) {
      // The coordinates are passed in the order start X, start Y, end X, end Y, exactly as the
      // constructor received them.
      return DataEngine.computeRoute(startX, startY, endX, endY);
    }

    @Override
    protected void onPostExecute(ClientNavigationRoute route) {
      deliverRoute(route);
    }

    /**
     * A null route from computeRoute is delivered to the listener as is.
     */
    protected void deliverRoute(ClientNavigationRoute route) {
      if (listener != null) {
        listener.onValue(route, 74);
      }
    }

  }

  /**
   * Like startPairString, this uses SERIAL_EXECUTOR, so route requests run one at a time in call
   * order and their results arrive in that same order.
   */
  public static void startNavigationRoute(int startX, int startY, int endX, int endY, ValueListener listener) {
    NavigationRouteTask task = new NavigationRouteTask(startX, startY, endX, endY, listener);
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }



}

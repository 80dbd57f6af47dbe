/*
 * Static HTTP client for a vehicle-tracking web API. It logs a user in and keeps the credentials,
 * session id and server addresses in static fields, then wraps each server endpoint in a method
 * that builds a query string, sends the request and deserializes the JSON reply with Gson. login
 * must run first, because its call to initialize sets the address, credentials, session flag and
 * error listener that the other request methods read. login then replaces the addresses from the
 * downloaded config. Every request ends in openConnection, which sets the headers, writes any
 * body, unwraps gzip and peeks for a restart marker on the last-record endpoint. Request methods
 * catch their own failures, report them to errorReporter or the log, and return null, false or an
 * empty list.
 */
package pl.garbevio.client.comboclientmobile.engine;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.garbevio.m.comboclientmobile.R;
import pl.garbevio.client.comboclientmobile.engine.callbacks.LoginCallback;
import pl.garbevio.m.comboclientmobile.exception.EngineRestartRequestException;
import pl.garbevio.m.comboclientmobile.model.ClientNavigationRoute;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.ClientStartupData;
import pl.garbevio.m.comboclientmobile.model.ClientTrackData;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;
import pl.garbevio.m.comboclientmobile.model.ConfigData;
import pl.garbevio.m.comboclientmobile.model.DbEventData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.JoinTracksOptions;
import pl.garbevio.m.comboclientmobile.model.LoginModel;
import pl.garbevio.m.comboclientmobile.model.LoginResult;
import pl.garbevio.m.comboclientmobile.model.ReportType;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;
import pl.garbevio.m.comboclientmobile.model.TrackSection;
import pl.garbevio.m.comboclientmobile.model.ValidateUserResult;
import pl.garbevio.m.comboclientmobile.tools.DateHelper;
import pl.garbevio.m.comboclientmobile.tools.JsonHelper;
import pl.garbevio.m.comboclientmobile.tools.NetworkMonitor;
import pl.garbevio.m.comboclientmobile.tools.PersistentDataHelper;

/**
 * Has only static members, so every caller shares one login, one session id and one set of server
 * addresses.
 */
public class DataEngine {

    /**
     * Credentials that buildAuthHeader encodes for each authorized request and that getConfigData
     * and loginExtended post as JSON; login sets CompanyString on it from the config.
     */
    protected static LoginModel loginModel = null;
    /**
     * Set by initialize; catch blocks call it without a null check, so a request method that fails
     * before login has run throws NullPointerException out of its catch block.
     */
    protected static ErrorListener errorReporter;
    /**
     * Config from the server or local storage during login; saveData persists it, and its address
     * list replaces the three web API addresses.
     */
    protected static ConfigData configData;
    /**
     * User and startup data from loginExtended or local storage; hasStartupData and getUserData
     * read it under lock.
     */
    protected static ClientStartupData clientStartupData;
    /**
     * Example: with the http.agent property "A" and userAgent "B", the header sent is "A, B".
     */
    public static String userAgent = null; // dopisywany do nagłówka User-Agent, jeśli ustawiony
    /**
     * When true, each query string begins with sid= followed by the id from getSessionId.
     */
    private static boolean sessionEnabled;
    private static boolean readAsString = false; // informacja czy czytać przez stringa czy bezpośrednio ze strumienia
    /**
     * Created once by getSessionId and cleared by initialize, so each login starts with a fresh
     * session id.
     */
    private static String sessionGuid = null;
    /**
     * login overwrites it with the config's client address when the config lists any addresses.
     */
    private static String clientWebApiAddress; // webApi wskazywane podczas konfiguracji
    private static Context context;
    /**
     * Base address for shipment endpoints; it is set only from the downloaded config in login.
     */
    private static String shipmentsWebApiAddress;
    /**
     * Base address for the rules endpoint; it is set only from the downloaded config in login.
     */
    private static String rulesWebApiAddress;
    /**
     * Monitor guarding reads of clientStartupData and the write of loginModel.CompanyString during
     * login.
     */
    private static Object lock = new Object();

    /**
     * Opens a connection and retries on timeout, SSL, connect and unknown-host failures through
     * retryStream while the counter i is below 2. A restart request propagates, and any other
     * exception yields null. Example: starting at i=0 allows three attempts (i=0, 1, 2) before
     * null is returned; starting at i=2 allows exactly one attempt.
     */
    private static InputStream openStreamWithRetry(String url, String value, int i, String authHeader, boolean fromPost) throws EngineRestartRequestException {
        InputStream postStream = null;
        try {
            postStream = openConnection(url, null, authHeader, fromPost, value);
        } catch (SocketTimeoutException e) {
            postStream = retryStream(url, value, i, e, authHeader, fromPost);
        } catch (SSLException e) {
            postStream = retryStream(url, value, i, e, authHeader, fromPost);
        } catch (ConnectException e) {
            postStream = retryStream(url, value, i, e, authHeader, fromPost);
        } catch (UnknownHostException e) {
            postStream = retryStream(url, value, i, e, authHeader, fromPost);
        } catch (EngineRestartRequestException e) {
            // Rethrown so the caller sees the server's restart marker instead of a missing stream.
            throw e;
        } catch (Exception e) {
            // pozostałe błędy: zwracamy brak strumienia
        }
        // Null means every attempt failed or a non-retryable error occurred; callers get no
        // exception in that case.
        return postStream;
    }

    /**
     * The caught exception is not inspected; only the attempt counter decides whether another try
     * is made.
     */
    private static InputStream retryStream(String url, String value, int i, IOException e, String authHeader, boolean fromPost) throws EngineRestartRequestException {
        if (i < 2) {
            return openStreamWithRetry(url, value, i + 1, authHeader, fromPost);
        } else {
            return null;
        }
    }

    /**
     * POST with a raw string body. A null body sends a POST without writing content, while an
     * empty string opens the output stream and writes nothing.
     */
    public static InputStream postStringBody(String address, String body, String authHeader) throws IOException, EngineRestartRequestException {
        return openConnection(address, null, authHeader, true, body);
    }

    /**
     * POST whose body is the JSONObject's toString form.
     */
    public static InputStream postJson(String address, JSONObject json, String authHeader) throws IOException, EngineRestartRequestException {
        return openConnection(address, json, authHeader, true, null);
    }

    /**
     * Builds and sends one HTTP request and returns the response body stream. postData picks POST
     * or GET and enables output; when both json and body are given, json wins. IOException from
     * getInputStream, which HttpURLConnection throws for status codes of 400 and above, passes
     * straight to the caller.
     */
    private static InputStream openConnection(String address, JSONObject json, String authHeader, boolean postData, String body) throws IOException, EngineRestartRequestException {
        URL url = new URL(address);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);

        // Output must be enabled before getOutputStream is called below, otherwise the connection
        // refuses to accept a body.
        if (postData)
            urlConnection.setDoOutput(true);

        urlConnection.setUseCaches(false);
        if (userAgent != null)
            urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent") + ", " + DataEngine.userAgent);
        // Every request, GET included, carries this JSON content type.
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Only asks for gzip; the Content-Encoding check below wraps the stream only when the
        // server actually compressed the reply.
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        if (postData)
            urlConnection.setRequestMethod("POST");
        else {
            urlConnection.setRequestMethod("GET");
        }
        // A null authHeader, as passed by getConfigData and loginExtended, sends no Authorization
        // header; those calls put the credentials in the body instead.
        if (authHeader != null) {
            try {
                urlConnection.setRequestProperty("Authorization", authHeader);
            } catch (Exception e2) {
                Log.e("getResponseStreamPost", e2.toString());
            }
        }
        if (json != null) {
            // The writer is flushed but not closed; the getInputStream call below completes the
            // request.
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(json.toString());
            out.flush();
        } else if (body != null) {
            // Raw string bodies are written as is, without JSON quoting.
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(body);
            out.flush();
        }
        // Reading the response stream sends the request and blocks until the reply headers arrive.
        InputStream in = urlConnection.getInputStream();
        // Decompression happens here so every parser further on reads plain JSON.
        if("gzip".equals(urlConnection.getContentEncoding())) {
            GZIPInputStream gzip = new GZIPInputStream(in);
            in = gzip;
        }
        // Upper-casing both sides makes the match case-insensitive, so URLs such as
        // /client/GetLastObjRecData get the restart check.
        if (address.toUpperCase().contains("getLastObjRecData".toUpperCase())) {
            // podgląd początku odpowiedzi bez zużywania strumienia
            BufferedInputStream peekedStream = new BufferedInputStream(in);
            String s = peekString(peekedStream, 100);
            // The marker has to appear within the first 100 peeked bytes; when it does, the call
            // throws EngineRestartRequestException instead of returning a stream.
            if (s.contains("engine restart request")) {
                Log.d("DataEngine", "engine restart request");
                throw new EngineRestartRequestException();
            }
            in = peekedStream;
        }
        return in;
    }


    /**
     * Deserializes straight from the stream through JsonHelper, without first collecting the body
     * into a String.
     */
    public static <T> T parseStream(InputStream stream, Type type) throws UnsupportedEncodingException {
        return JsonHelper.fromJsonStream(stream, type);
    }

    public static <T> T parseString(String stream, Class<T> cls) {
        return JsonHelper.<T>fromJsonClass(stream, cls);
    }

    /**
     * Type-based variant, needed for generic lists and maps whose element types a TypeToken
     * captures.
     */
    public static <T> T parseStringType(String stream, Type type) {
        return JsonHelper.<T>fromJsonType(stream, type);
    }

    /**
     * Lazily creates a random UUID and returns the same one until initialize clears it.
     */
    protected static String getSessionId() {
        if (sessionGuid != null)
            return sessionGuid;
        sessionGuid = UUID.randomUUID().toString();
        return sessionGuid;
    }

    /**
     * Asks the server for a command guid for objId and returns it, or null after reporting the
     * failure. With sessions disabled the query starts with "&objId=", because the sid part is
     * skipped.
     */
    protected static String getCarControlCommand(int objId, String command) {
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            additionalParams += "&command=" + command;
            return DataEngine.parseStream(getStream(clientWebApiAddress + "/client/getCarControlCommandGuid?" + additionalParams), new TypeToken<String>() {
            }.getType());
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return null;
    }

    /**
     * Joins the lines without their terminators, so a multi-line JSON body becomes one line; the
     * reader uses the platform default charset.
     */
    public static String readAll(InputStream in) throws IOException {
        InputStreamReader sr = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(sr);
        StringBuilder sb = new StringBuilder();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Marks the stream, reads up to len bytes, builds a String from them and resets, so the
     * caller's stream position is unchanged. If an exception occurs before the text is built, the
     * empty string is returned.
     */
    private static String peekString(InputStream stream, int len) {
        String text = "";
        try {
            stream.mark(len);
            byte[] buffer = new byte[len];
            // One read may return fewer than len bytes; the rest of the buffer stays zero and ends
            // up in the returned text.
            stream.read(buffer, 0, len);
            text = new String(buffer);
            stream.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return text;
    }

    /**
     * Decodes one position sent as "p1;p2;" and returns the first decoded entry, or null when
     * decoding failed or returned nothing.
     */
    protected static String geoDecodeFirst(String p1, String p2) {
        List<String> list = geoDecode(p1 + ";" + p2 + ";");
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Builds a Basic Authorization value from "company+user:password" and leaves out "company+"
     * when CompanyString is null or empty. Example: CompanyString "C", UserString "U" and Password
     * "P" encode "C+U:P"; with no company only "U:P" is encoded.
     */
    public static String buildAuthHeader(LoginModel model) {
        String union = ((model.CompanyString != null && !model.CompanyString.isEmpty()) ? (model.CompanyString + "+") : "") + model.UserString + ":" + model.Password;
        // Base64.DEFAULT inserts line breaks into its output, which would break a header value, so
        // every newline is stripped.
        return "Basic " + new String(Base64.encode(union.getBytes(), Base64.DEFAULT)).replace("\n", "");
    }

    /**
     * Fetches up to maxRows records for object id that are newer than changeId, through the URL
     * that openConnection checks for a restart marker. Returns null on any failure; a restart
     * request is swallowed here without being reported.
     */
    protected static ArrayList<ClientRecData> getLastObjRecData(int id, long changeId, int maxRows) {
        ArrayList<ClientRecData> recDataList = null;
        try {
            String additionalParam = "";
            if (sessionEnabled)
                additionalParam += "sid=" + getSessionId();
            // With sessions disabled the query starts with "&ChangeId="; the parameter order is
            // otherwise fixed.
            additionalParam += "&ChangeId=" + changeId + "&MaxRows=" + maxRows + "&ObjId=" + id;
            InputStream stream = getStream(clientWebApiAddress + "/client/GetLastObjRecData?" + additionalParam);
            Type type = new TypeToken<ArrayList<ClientRecData>>() {
            }.getType();
            // readAsString buffers the whole body before parsing; otherwise Gson reads the network
            // stream directly.
            if (readAsString) {
                String s = readAll(stream);
                recDataList = DataEngine.<ArrayList<ClientRecData>>parseStringType(s, type);
            } else
                recDataList = DataEngine.<ArrayList<ClientRecData>>parseStream(stream, type);
        } catch (EngineRestartRequestException e) {
        } catch (Exception ex) {
            Log.e("DataEngine", ex.toString());
        }
        return recDataList;
    }

    /**
     * Returns one object's events in the date range, with the dates formatted and the time zone
     * taken from DateHelper. On failure the error is reported and the empty list created at the
     * start is returned.
     */
    public static ArrayList<ClientSimpleEventData> getSimpleEventsForObj(int objId, Date startDate, Date stopDate, int maxCount) {
        ArrayList<ClientSimpleEventData> simpleEvents = new ArrayList<>();
        try {
            String additionalParams = !sessionEnabled ? "" : "sid=" + getSessionId();
            additionalParams += "&objId=" + objId + "&startDate=" + DateHelper.formatDate(startDate) + "&stopDate=" + DateHelper.formatDate(stopDate) + "&timeZoneId=" + DateHelper.getTimeZoneId();
            String url = DataEngine.clientWebApiAddress + "/client/getSimpleEventsObj?" + additionalParams;
            // Times the request and the deserialization separately, logged under the History tag.
            long time = System.currentTimeMillis();
            InputStream stream = getStream(url);
            long duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetSimpleEventsForObj(API-call): " + Long.toString(duration) + " ms");
            time = System.currentTimeMillis();
            Type type = new TypeToken<ArrayList<ClientSimpleEventData>>() {
            }.getType();
            simpleEvents = DataEngine.<ArrayList<ClientSimpleEventData>>parseStringType(readAll(stream), type);
            duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetSimpleEventsForObj(deserialization): " + Long.toString(duration) + " ms");
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }

        return simpleEvents;
    }

    /**
     * POSTs the join options as JSON and parses the reply into track data; with null options the
     * POST has no body. The empty list created at the start is returned on failure.
     */
    public static ArrayList<ClientTrackData> getTrackData(int objId, Date startDate, Date stopDate, JoinTracksOptions options) {
        ArrayList<ClientTrackData> trackData = new ArrayList<>();
        try {
            String additionalParams = !sessionEnabled ? "" : "sid=" + getSessionId();
            additionalParams += "&objId=" + objId + "&startDate=" + DateHelper.formatDate(startDate) + "&stopDate=" + DateHelper.formatDate(stopDate) + "&timeZoneId=" + DateHelper.getTimeZoneId();
            String url = DataEngine.clientWebApiAddress + "/client/GetTrackDataObj?" + additionalParams;
            long time = System.currentTimeMillis();
            // DateJsonAdapter is registered so any Date field of the options is written in that
            // adapter's format rather than Gson's default.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            String postParam = (options == null) ? null : gson.toJson(options);
            InputStream stream = postStringBody(url, postParam, buildAuthHeader(loginModel));
            long duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetTrackData(KO-call): " +  Long.toString(duration) + " ms");
            Type type = new TypeToken<ArrayList<ClientTrackData>>() {
            }.getType();
            time = System.currentTimeMillis();
            trackData = DataEngine.<ArrayList<ClientTrackData>>parseStringType(readAll(stream), type);
            duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetTrackData(deserialization): " +  Long.toString(duration) + " ms");
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }

        return trackData;
    }

    /**
     * groupAsOneDay is sent as getAsOneDay with the value "true" or "false", produced by string
     * concatenation. Returns the empty list on failure.
     */
    protected static ArrayList<HistoryDayData> getDaysWithDistance(int objId, Date startDate, Date stopDate, boolean groupAsOneDay) {
        ArrayList<HistoryDayData> daysData = new ArrayList<>();
        try {

            String additionalParams = !sessionEnabled ? "" : "sid=" + getSessionId();
            additionalParams += "&objId=" + objId + "&startDate=" + DateHelper.formatDate(startDate) + "&stopDate=" + DateHelper.formatDate(stopDate) + "&getAsOneDay=" + groupAsOneDay
                    + "&timeZoneId=" + DateHelper.getTimeZoneId();
            long time = System.currentTimeMillis();
            InputStream stream = getStream(clientWebApiAddress + "/client/getDaysWithDistance?" + additionalParams);
            Type type = new TypeToken<ArrayList<HistoryDayData>>() {
            }.getType();
            daysData = DataEngine.<ArrayList<HistoryDayData>>parseStringType(readAll(stream), type);
            long duration = System.currentTimeMillis() - time;
            Log.d("History", "getDaysWithDistance: " + Long.toString(duration) + " ms");
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }

        return daysData;
    }

    /**
     * Checks under the shared lock whether startup data exists; getUserData needs it to be true.
     */
    public static boolean hasStartupData() {
        synchronized(lock) {
            return clientStartupData != null;
        }
    }

    /**
     * Posts checkedObjIds as a JSON array, or an empty body when the list is null, and returns the
     * server's object list. Returns null after reporting objs_loading_failed or a connection
     * error.
     */
    protected static ArrayList<ClientObjData> getMyObjs(ArrayList<Integer> checkedObjIds) {
        try {
            Log.d("DataEngine", "UpdateAndGetMyObjsTask Start");
            String additionalParam = "";
            if (sessionEnabled)
                additionalParam = "sid=" + getSessionId();
            InputStream stream;
            Gson gson = new GsonBuilder()
                    .create();
            // An empty string rather than null is passed, so the request still opens the output
            // stream and writes nothing.
            String postParam = checkedObjIds != null ? gson.toJson(checkedObjIds) : "";
            stream = postStringBody(clientWebApiAddress + "/client/GetMyObjs?" + additionalParam, postParam, buildAuthHeader(loginModel));
            Type type = new TypeToken<ArrayList<ClientObjData>>() {
            }.getType();
            Log.d("DataEngine", "UpdateAndGetMyObjsTask Gson().fromJson Start");
            ArrayList<ClientObjData> objsToReturn;
            if (readAsString) {
                objsToReturn = DataEngine.<ArrayList<ClientObjData>>parseStringType(readAll(stream), type);
            } else {
                objsToReturn = DataEngine.<ArrayList<ClientObjData>>parseStream(stream, type);
            }

            Log.d("DataEngine", "UpdateAndGetMyObjsTask End, Gson().fromJson End; objsToReturn: " + objsToReturn.size());
            return objsToReturn;
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.objs_loading_failed);
        }
        return null;
    }

    /**
     * Fetches events for all objects in the window and keeps only those changed after
     * lastEventsUpdate, which must not be null because it is formatted and compared. Failures are
     * only logged, and the method returns whatever list was assigned before the failure.
     */
    public static ArrayList<ClientSimpleEventData> getAllSimpleEvents(Date startDateTime, Date endDateTime, long lastSimpleEventChangeId, Date lastEventsUpdate) {
        ArrayList<ClientSimpleEventData> clientSimpleEventData = new ArrayList<>();
        try {
            String additionalParams = !sessionEnabled ? "" : "sid=" + getSessionId();
            additionalParams += "&startDate=" + DateHelper.formatDate(startDateTime) + "&stopDate=" + DateHelper.formatDate(endDateTime) + "&timeZoneId=" + DateHelper.getTimeZoneId()
                    + "&newEventRecChangeId=" + lastSimpleEventChangeId + "&lastChange=" + DateHelper.formatDate(lastEventsUpdate);
            String url = clientWebApiAddress + "/client/getAllSimpleEvents?" + additionalParams;
            Type type = new TypeToken<ArrayList<ClientSimpleEventData>>() {
            }.getType();
            clientSimpleEventData = DataEngine.<ArrayList<ClientSimpleEventData>>parseStringType(readAll(getStream(url)), type);

            // Usuwamy zdarzenia, które nie zmieniły się od ostatniej aktualizacji
            for (int i = 0; i< clientSimpleEventData.size(); i++) {
                // remove(i--) steps back so the element that shifts into slot i is examined next.
                // Example: LastChange times 5 and 10 with lastEventsUpdate 7 — index 0 is removed,
                // i returns to 0 and the 10 is kept.
                if (clientSimpleEventData.get(i).LastChange.getTime() <= lastEventsUpdate.getTime())
                    clientSimpleEventData.remove(i--);
            }
        } catch (Exception ex) {
            Log.e("DataEngine", ex.toString());
        }

        return clientSimpleEventData;
    }

    /**
     * Posts the ids as a JSON array to the shipments API and parses the items with DateJsonAdapter
     * handling their dates. Returns null after reporting a failure.
     */
    public static ArrayList<ShipmentItem> getShipmentItemsByIds(List<Integer> pointIds) {
        try {

            InputStream stream;
            String postParam = new GsonBuilder()
                    .create().toJson(pointIds);
            // Starting the counter at 2 makes openStreamWithRetry try once. A failed attempt
            // returns a null stream, and readAll on it throws, so the failure is reported as
            // shipments_loading_failed.
            stream = openStreamWithRetry(shipmentsWebApiAddress + "/shipments/getShipmentItemsByIds/false/false", postParam, 2, buildAuthHeader(loginModel), true);
            Type type = new TypeToken<ArrayList<ShipmentItem>>() {
            }.getType();
            String responseText = readAll(stream);
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            // A separate Gson instance with the date adapter is needed here; the one above only
            // serializes the id list.
            ArrayList<ShipmentItem> shipments = gson.fromJson(responseText, type);
            return shipments;


        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.shipments_loading_failed);
        }
        return null;
    }

    /**
     * Returns a map from object id to its unconfirmed event count, or null if anything fails,
     * which is only logged.
     */
    public static HashMap<Integer, Integer> getUnconfirmedEventsCount(ArrayList<Integer> objIds, int maxDays) {
        HashMap<Integer, Integer> hash = null;
        try {
            String additionalParams = !sessionEnabled ? "" : "sid=" + getSessionId();
            // historyDayCount is maxDays minus one; for example maxDays 7 sends 6.
            additionalParams += "&historyDayCount=" + (maxDays - 1) + "&timeZoneId=" + DateHelper.getTimeZoneId();
            String url = clientWebApiAddress + "/client/getUnconfirmedEventsCountForObjs?" + additionalParams;
            // The body is {"objIds":[...]}, or the empty object {} when objIds is null.
            JSONObject postParam = new JSONObject();
            if(objIds != null) {
                JSONArray json = new JSONArray(objIds);
                postParam.put("objIds", json);
            }

            Type type = new TypeToken<HashMap<Integer, Integer>>() {
            }.getType();

            InputStream stream = postJson(url, postParam, buildAuthHeader(loginModel));
            hash = DataEngine.<HashMap<Integer, Integer>>parseStringType(readAll(stream), type);
        } catch (Exception ex) {
            Log.e("DataEngine", ex.toString());
        }

        return hash;

    }

    /**
     * Encodes the four ids as "objFrom;pointFrom;targetObjId;pointTo;" and returns the parsed
     * route, or null after reporting a failure.
     */
    protected static ClientNavigationRoute computeRoute(int objFrom, int pointFrom, int targetObjId, int pointTo) {
        ClientNavigationRoute route = null;
        try {
            String params = objFrom + ";" + pointFrom + ";" + targetObjId + ";" + pointTo + ";";
            String additionalParams = "";
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            // gson.toJson of a String yields a quoted JSON string literal; for example ids 1, 2,
            // 3, 4 post the text "1;2;3;4;" including its quotes.
            String postParam = (params != null) ? gson.toJson(params) : null;

            // The fixed routing flags follow the optional sid part, so with sessions off the query
            // starts with "&priority=1".
            additionalParams = (sessionEnabled ? ("sid=" + getSessionId()) : "") + "&priority=1&optimise=true&withoutRoutePoints=false&withoutGeocoding=false";
            InputStream stream = postStringBody(clientWebApiAddress + "/client/computeMapPointRoute?" + additionalParams, postParam, buildAuthHeader(loginModel));

            Type type = new TypeToken<ClientNavigationRoute>() {
            }.getType();
            route = JsonHelper.<ClientNavigationRoute>fromJsonType(readAll(stream), type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }
        return route;
    }

    /**
     * Resets engine state and then logs in in two steps, config first and startup data second.
     * Each step reads from the server when NetworkMonitor reports a connection and from
     * PersistentDataHelper storage otherwise. The ResultType records the first check that failed:
     * no config, no company name, no user data, or the callback refusing the user.
     */
    protected static LoginResult login(Context context, String clientWebApiAddress, LoginModel loginModel, boolean sessionEnabled, ErrorListener errorListener, LoginCallback loginCallback) {
        // Must run first: it sets the address getConfigData posts to, the credentials, the session
        // flag and the error listener, and it clears the session id.
        DataEngine.initialize(context, clientWebApiAddress, loginModel, sessionEnabled, errorListener);
        LoginResult loginResult = new LoginResult();
        try {

            // Get Config data FIRST with login pass
            configData = null;
            // Connectivity is checked separately before each step, so config and startup data can
            // come from different sources if the network changes in between.
            if (NetworkMonitor.isNetworkConnected(context))
                configData = getConfigData();
            else {
                // Wczytaj config z lokalnej pamięci, jeśli istnieje
                configData = PersistentDataHelper.<ConfigData>loadData(context, PersistentDataHelper.DataType.ConfigData, ConfigData.class);
            }

            // A null config covers both a failed download and an empty local store.
            if (configData == null) {
                loginResult.LoginOK = false;
                loginResult.ResultType = ValidateUserResult.ServerOrConnectionError;
            } else if (configData.CompanyName == null) {
                loginResult.LoginOK = false;
                loginResult.ResultType = ValidateUserResult.CompanyNameRequired;
            } else {
                synchronized (lock) {
                    // From here the company name is part of the credentials, so loginExtended and
                    // buildAuthHeader send it.
                    loginModel.CompanyString = configData.CompanyName;
                }

                // With an empty address list the address passed to login stays in use, and the
                // shipment and rules addresses keep their previous values.
                if (configData.Addresses.size() > 0) {
                    DataEngine.clientWebApiAddress = configData.getClientWebApiAddress();
                    DataEngine.shipmentsWebApiAddress = configData.getShipmentsWebApiAddress();
                    DataEngine.rulesWebApiAddress = configData.getRulesWebApiAddress();
                }

                // Wczytaj dane użytkownika jeśli uda się połączyć, w innym wypadku wczytaj z lokalnej pamięci, jeśli istnieje
                if (NetworkMonitor.isNetworkConnected(context)) {
                    // The data is stored both in the static field and in the result; on the
                    // offline path the result's field is left unset.
                    clientStartupData = loginResult.clientStartupData = loginExtended(loginModel);
                } else {
                    // Wczytaj dane startowe z lokalnej pamięci, jeśli istnieją
                    clientStartupData = PersistentDataHelper.<ClientStartupData>loadData(context, PersistentDataHelper.DataType.ClientStartupData, ClientStartupData.class);
                    if(clientStartupData != null) {
                        // Jeśli zapisana nazwa użytkownika nie zgadza się z podaną przy logowaniu, odrzucamy dane.
                        if(!clientStartupData.UserData.UserName.equals(loginModel.UserString))
                            clientStartupData = null;
                    }
                }

                // Covers the server returning nothing, a missing local copy or one that belongs to
                // another user, and data without UserData.
                if (clientStartupData == null || clientStartupData.UserData == null) {
                    loginResult.LoginOK = false;
                    loginResult.ResultType = ValidateUserResult.WrongData;
                } else {

                    // The caller's LoginCallback alone decides between OK and NoPrivileges.
                    if (loginCallback.isUserAllowed(clientStartupData.UserData)) {
                        loginResult.LoginOK = true;
                        loginResult.ResultType = ValidateUserResult.OK;
                    } else {
                        loginResult.LoginOK = false;
                        loginResult.ResultType = ValidateUserResult.NoPrivileges;
                    }
                }
            }

        } catch (Exception e1) {
            // Unexpected exceptions go to onFatalError rather than onError, and the result is
            // marked as a server or connection error.
            errorReporter.onFatalError(e1, R.string.login_failed);
            loginResult.LoginOK = false;
            loginResult.ResultType = ValidateUserResult.ServerOrConnectionError;
        }
        return loginResult;
    }


    /**
     * Stores the current config and startup data so an offline login can restore them; null fields
     * are handed to PersistentDataHelper as they are.
     */
    public static void saveData(Context context) {
        PersistentDataHelper.saveData(context, PersistentDataHelper.DataType.ConfigData, configData);
        PersistentDataHelper.saveData(context, PersistentDataHelper.DataType.ClientStartupData, clientStartupData);
    }

    /**
     * Overwrites the per-login settings; the shipment and rules addresses and the config and
     * startup data are left for login to set.
     */
    private static void initialize(Context context, String clientWebApiAddress, LoginModel loginModel, boolean sessionEnabled, ErrorListener errorListener) {
        DataEngine.clientWebApiAddress = clientWebApiAddress;
        DataEngine.loginModel = loginModel;
        DataEngine.context = context;
        DataEngine.sessionEnabled = sessionEnabled;
        // A new session id is generated on the next getSessionId call.
        DataEngine.sessionGuid = null; // reset session
        errorReporter = errorListener;
    }

    /**
     * Sends an authorized GET to the shipments API and returns the server's boolean answer, or
     * false after reporting a failure.
     */
    protected static boolean removeShipment(int pointId) {
        Boolean result = false;
        try {
            String url = shipmentsWebApiAddress + "/shipments/removeShipment/" + pointId;
            InputStream stream = getAuthorizedStream(url);
            Type type = new TypeToken<Boolean>() {
            }.getType();
            result = parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.shipment_removing_failed);
        }
        return result;
    }

    protected static boolean getReport(int objId, ReportType reportType, String reportName, Date startDate, Date stopDate, int eds_ReportId) {

        throw new RuntimeException("Brak stosownej metody web api, którą należałoby tu wywołać");
    }

    // ------------- Komendy ------------------- //

    protected static boolean isObjLocksOpened(String guid) {
        // Stays false unless the server answers. The guid goes in the query string, and the reply
        // is parsed as a Boolean.
        boolean result = false;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&guid=" + guid;
            InputStream stream = getStream(clientWebApiAddress + "/client/isObjLocksOpened?" + additionalParams);
            Type type = new TypeToken<Boolean>() {
            }.getType();
            result = DataEngine.<Boolean>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return result;
    }

    /**
     * The only path in this class that issues a GET; a null header sends no Authorization.
     */
    public static InputStream openGetStream(String url, String header) throws IOException, EngineRestartRequestException {
        return openConnection(url, null, header, false, null);
    }

    /**
     * Returns the guid the getSignalObjGuid endpoint gives for objId, or null after reporting
     * data_send_command_failed.
     */
    protected static String getSignalObjGuid(int objId) {
        String guid = null;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            InputStream stream = getStream(clientWebApiAddress + "/client/getSignalObjGuid?" + additionalParams);
            Type type = new TypeToken<String>() {
            }.getType();
            guid = DataEngine.<String>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return guid;
    }

    /**
     * Same request shape as getTrackData against GetTrackSectionsObj, but the reply is parsed
     * directly from the stream without buffering; the empty list is returned on failure.
     */
    public static ArrayList<TrackSection> getTrackSections(int objId, Date startDate, Date stopDate, JoinTracksOptions options) {
        ArrayList<TrackSection> trackSections = new ArrayList<>();
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId + "&startDate=" + DateHelper.formatDate(startDate) + "&stopDate=" + DateHelper.formatDate(stopDate) + "&timeZoneId=" + DateHelper.getTimeZoneId();
            String url = DataEngine.clientWebApiAddress + "/client/GetTrackSectionsObj?" + additionalParams;
            long time = System.currentTimeMillis();
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            InputStream stream = postStringBody(url, (options == null) ? null : gson.toJson(options), buildAuthHeader(loginModel));
            long duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetTrackSections(KO-call): " +  Long.toString(duration) + " ms");
            Type type = new TypeToken<ArrayList<TrackSection>>() {
            }.getType();
            time = System.currentTimeMillis();
            trackSections = DataEngine.<ArrayList<TrackSection>>parseStream(stream, type);
            duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetTrackSections(deserialization): " +  Long.toString(duration) + " ms");
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }

        return trackSections;
    }

    /**
     * Posts the ids as a JSON array to the rules API and parses the events with DateJsonAdapter
     * handling their dates. A null list is sent as the JSON text null. Returns null after
     * reporting a failure.
     */
    public static ArrayList<DbEventData> getRulesByIds(ArrayList<Integer> ruleIds) {
        ArrayList<DbEventData> dbEventData = null;
        try {
            Log.d("DataEngine", "getRuleById Start");
            String url = rulesWebApiAddress + "/rules/rulesbyids";
            Gson gson = new GsonBuilder()
                    .create();
            String postParam = gson.toJson(ruleIds);
            long time = System.currentTimeMillis();
            InputStream stream = postStringBody(url, postParam, DataEngine.buildAuthHeader(loginModel));
            long duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetRulesByIds(KO-call): " +  Long.toString(duration) + " ms");
            Type type = new TypeToken<ArrayList<DbEventData>>() {
            }.getType();
            time = System.currentTimeMillis();
            Log.d("DataEngine", "getRuleById Gson().fromJson Start");
            String responseText = readAll(stream);
            Gson eventsGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            dbEventData = eventsGson.fromJson(responseText, type);
            duration = System.currentTimeMillis() - time;
            Log.d("History", "---GetRulesByIds(deserialization): " +  Long.toString(duration) + " ms");
            Log.d("DataEngine", "getRuleById End.");
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.rules_loading_failed);
        }
        return dbEventData;
    }

    /**
     * Posts the whole LoginModel as JSON with no Authorization header and returns the startup
     * data, or null on failure. Only unknown-host errors are reported; other exceptions are
     * dropped. duration holds the start time until the finally block turns it into the elapsed
     * time for the log.
     */
    protected static ClientStartupData loginExtended(LoginModel loginParam) {
        long duration = 0;
        try {
            Type loginParamType = new TypeToken<LoginModel>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            String additionalParams = gson.toJson(loginParam, loginParamType);
            Log.i("LoginExtended", "loginExtended startThread");
            Date loginExtendedStartDate = new Date();
            duration = loginExtendedStartDate.getTime();
            InputStream stream = postStringBody(clientWebApiAddress + "/client/loginExtended?" + (sessionEnabled ? ("sid=" + getSessionId()) : ""), additionalParams, null);

            Type type = new TypeToken<ClientStartupData>() {
            }.getType();
            // The same readAsString switch as in getLastObjRecData decides between buffered and
            // streamed parsing.
            return readAsString ? DataEngine.<ClientStartupData>parseStringType(readAll(stream), type) : DataEngine.<ClientStartupData>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
        } finally {
            Date loginExtendedEndDate = new Date();
            long diffInMillis = loginExtendedEndDate.getTime() - duration;
            Log.i("LoginExtended", "loginExtended finished, duration: " + diffInMillis + " ms");
        }

        return null;
    }

    /**
     * Same shape as isObjLocksOpened against the isObjLocksClosed endpoint; false on failure.
     */
    protected static boolean isObjLocksClosed(String guid) {
        boolean result = false;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&guid=" + guid;
            Type type = new TypeToken<Boolean>() {
            }.getType();
            InputStream stream = getStream(clientWebApiAddress + "/client/isObjLocksClosed?" + additionalParams);
            result = DataEngine.<Boolean>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return result;
    }

    /**
     * Although it takes only a URL, this sends an authorized POST with an empty body, so every
     * query-string endpoint that uses it is called with POST.
     */
    public static InputStream getStream(String url) throws IOException, EngineRestartRequestException {
        return postStringBody(url, "", buildAuthHeader(loginModel));
    }

    /**
     * Returns the guid from the getOpenLocksObjGuid endpoint for objId, or null after reporting
     * data_send_command_failed.
     */
    protected static String getOpenLocksObjGuid(int objId) {
        String guid = null;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            InputStream stream = getStream(clientWebApiAddress + "/client/getOpenLocksObjGuid?" + additionalParams);
            Type type = new TypeToken<String>() {
            }.getType();
            guid = DataEngine.<String>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return guid;
    }

    /**
     * Writes each pair as "second;first;", so a pair's second value is sent first. Example: pairs
     * (1,2) and (3,4) give "2;1;4;3;".
     */
    public static ArrayList<String> geoDecodePairs(ArrayList<Pair<Integer, Integer>> pairs) {
        String positions = "";
        for (Pair<Integer, Integer> p : pairs) {
            positions += p.second + ";";
            positions += p.first + ";";
        }

        return geoDecode(positions);
    }

    /**
     * Requires loaded startup data; with none, the dereference throws NullPointerException, so
     * check hasStartupData first.
     */
    public static ClientUserData getUserData() {
        synchronized(lock) {
            return clientStartupData.UserData;
        }
    }

    /**
     * Posts the options the same way as getTrackData and parses a single SummaryRow; null after
     * reporting a failure.
     */
    public static SummaryRow getSummaryRow(int objId, Date startDate, Date stopDate, JoinTracksOptions options) {
        SummaryRow row = null;
        try {
            String params = !sessionEnabled ? "" : "sid=" + getSessionId();
            params += "&objId=" + objId + "&startDate=" + DateHelper.formatDate(startDate) + "&stopDate=" + DateHelper.formatDate(stopDate) + "&timeZoneId=" + DateHelper.getTimeZoneId();
            String url = clientWebApiAddress + "/client/getSummaryRow?" + params;
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            String postParam = (options == null) ? null : gson.toJson(options);
            InputStream stream = postStringBody(url, postParam, buildAuthHeader(loginModel));
            String s = readAll(stream);
            Type type = new TypeToken<SummaryRow>() {
            }.getType();
            row = parseStringType(s, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }

        return row;
    }

    /**
     * GET carrying the current credentials as a Basic Authorization header.
     */
    public static InputStream getAuthorizedStream(String url) throws IOException, EngineRestartRequestException {
        return openGetStream(url, buildAuthHeader(loginModel));
    }

    public static String getClientWebApiAddress() {
        return clientWebApiAddress;
    }

    /**
     * Returns the guid from the getOpenLocksAndStarterLockOffObjGuid endpoint for objId, or null
     * after reporting data_send_command_failed.
     */
    protected static String getOpenLocksAndStarterLockOffObjGuid(int objId){
        String guid = null;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            InputStream stream = getStream(clientWebApiAddress + "/client/getOpenLocksAndStarterLockOffObjGuid?" + additionalParams);
            Type type = new TypeToken<String>() {
            }.getType();
            guid = DataEngine.<String>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return guid;
    }

    /**
     * Returns the guid from the getCloseObjLocksGuid endpoint for objId, or null after reporting
     * data_send_command_failed.
     */
    protected static String  getCloseObjLocksGuid(int objId) {
        String guid = null;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            InputStream stream = getStream(clientWebApiAddress + "/client/getCloseObjLocksGuid?" + additionalParams);
            Type type = new TypeToken<String>() {
            }.getType();
            guid = DataEngine.<String>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return guid;
    }

    /**
     * Posts the semicolon-separated position list as a JSON string, then splits the string reply
     * on ";" into one entry per position. Returns null after reporting a failure.
     */
    private static ArrayList<String> geoDecode(String positions) {
        try {
            String additionalParam = "";
            if (sessionEnabled)
                additionalParam = "sid=" + getSessionId();
            String url = clientWebApiAddress + "/client/geoDecode?" + additionalParam;

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateJsonAdapter())
                    .create();
            String postParam = (positions != null) ? gson.toJson(positions) : null;
            InputStream stream = postStringBody(url, postParam, buildAuthHeader(loginModel));
            String s = readAll(stream);
            Type type = new TypeToken<String>() {
            }.getType();
            String result = parseStringType(s, type);
            // Rzutujem wynik na Array
            String[] res2 = (result.replace(",", ", ")).split(";");
            List<String> l = Arrays.asList(res2);
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
            ArrayList<String> result2 = new ArrayList<>(l);

            return result2;
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        }
        return null;
    }

    /**
     * Posts the LoginModel as JSON, without an Authorization header, to the address passed to
     * login. It runs before login copies the company name from this config into the model. Returns
     * null after reporting a failure.
     */
    protected static ConfigData getConfigData() {
        long duration = 0;
        try {
            Type loginParamType = new TypeToken<LoginModel>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            String postParam = gson.toJson(loginModel, loginParamType);
            Log.i("LoginExtended", "getConfigData startThread");
            Date loginExtendedStartDate = new Date();
            duration = loginExtendedStartDate.getTime();
            InputStream stream = postStringBody(clientWebApiAddress + "/client/getConfigData", postParam, null);

            Type type = new TypeToken<ConfigData>() {
            }.getType();
            return readAsString ? DataEngine.<ConfigData>parseStringType(readAll(stream), type) : DataEngine.<ConfigData>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_loading_failed);
        } finally {
            Date loginExtendedEndDate = new Date();
            long diffInMillis = loginExtendedEndDate.getTime() - duration;
            Log.i("LoginExtended", "getConfigData finished, duration: " + diffInMillis + " ms");
        }
        return null;
    }
    /**
     * Returns the guid from the getStarterLockOffGuid endpoint for objId, or null after reporting
     * data_send_command_failed.
     */
    protected static String getStarterLockOffGuid(int objId){
        String guid = null;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            InputStream stream = getStream(clientWebApiAddress + "/client/getStarterLockOffGuid?" + additionalParams);
            Type type = new TypeToken<String>() {
            }.getType();
            guid = DataEngine.<String>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return guid;
    }

    /**
     * Returns the guid from the getStarterLockOnGuid endpoint for objId, or null after reporting
     * data_send_command_failed.
     */
    protected static String getStarterLockOnGuid(int objId) {
        String guid = null;
        try {
            String additionalParams = "";
            if (sessionEnabled)
                additionalParams += "sid=" + getSessionId();
            additionalParams += "&objId=" + objId;
            InputStream stream = getStream(clientWebApiAddress + "/client/getStarterLockOnGuid?" + additionalParams);
            Type type = new TypeToken<String>() {
            }.getType();
            guid = DataEngine.<String>parseStream(stream, type);
        } catch (UnknownHostException e) {
            errorReporter.onError(e, R.string.error_connection);
        } catch (Exception e) {
            errorReporter.onError(e, R.string.data_send_command_failed);
        }
        return guid;
    }
}

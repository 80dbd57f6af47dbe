/*
 * Sends JSON requests to the server and hands the parsed results to callbacks. invoke turns the
 * request object into JSON with Gson, sends it by POST or GET with an optional auth header built
 * from the static session, reads the whole body, and reports onResult or onError, each followed by
 * onDone. AsyncEngineTask wraps invoke in an AsyncTask: the request runs in the background, the
 * outcome is held in fields, and the caller's callback fires in onPostExecute.
 */
package pl.cysavo.pda.android.shared.request;

import android.os.AsyncTask;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.garbevio.client.comboclientmobile.engine.DataEngine;
import pl.garbevio.client.comboclientmobile.engine.DateJsonAdapter;
import pl.garbevio.m.comboclientmobile.model.LoginModel;

public abstract class BaseEngine
{
	private static Logger logger = LoggerFactory.getLogger(BaseEngine.class);

	public interface EngineDoneListener {
		void onDone();
	}

	public interface ValueCallback<V> {
		void onResult(V value);
	}

	public interface ResultCallback<V> extends EngineDoneListener, ValueCallback<V> {
		void onError(int resId);
	}

	/**
	 * Never assigned in this class; null means logged out.
	 */
	protected static LoginModel session;

	public static boolean isLoggedIn(){
		return session != null;
	}

	public static void logout(){
		session = null;
	}

	public static String getSessionToken() {
		return DataEngine.buildAuthHeader(session);
	}

	public static class AsyncEngineTask<V> extends AsyncTask<Void, Void, Void> {

		protected String url;
		protected String payload;
		protected Class<V> resultClass;
		protected Object requestData;
		protected V result;
		/**
		 * Zero means success; invoke only ever reports negative codes, so any nonzero value here
		 * is an error.
		 */
		protected int errorCode = 0;
		protected ResultCallback<V> callback;
		protected boolean usePost;
		protected boolean useToken;

		public AsyncEngineTask(String url, String payload, Object requestData,
							   Class<V> resultClass, boolean useToken, boolean usePost, ResultCallback<V> callback){
			this.url = url;
			this.payload = payload;
			this.requestData = requestData;
			this.resultClass = resultClass;
			this.useToken = useToken;
			this.usePost = usePost;
			this.callback = callback;
		}

		/**
		 * Runs on the background thread; the inner callback only records the outcome in result or
		 * errorCode, and the caller's callback waits for deliverResult on the main thread.
		 */
		protected Void runRequest(Void... params) {
			BaseEngine.<V>invoke(url, payload, requestData, resultClass, useToken,
					usePost, new ResultCallback<V>() {
						@Override
						public void onDone() {
						}

						@Override
						public void onError(int resId) {
							errorCode = resId;
						}

						@Override
						public void onResult(V value) {
							result = value;
						}
					});
			return null;
		}

		/**
		 * Passes result on when errorCode is still 0, otherwise the code, then onDone; with a null
		 * callback the outcome is dropped.
		 */
		protected void deliverResult(Void garbage) {

			if (callback != null) {
				if (errorCode == 0) {
					callback.onResult(result);
				} else {
					callback.onError(errorCode);
				}
				callback.onDone();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runRequest(params);
		}

		@Override
		protected void onPostExecute(Void garbage) {
			deliverResult(garbage);
		}
	}

	protected static <V> void invoke(String baseUrl, String apiCall, Object requestData, Class<V> resultClass,
									 boolean useToken, boolean usePost, BaseEngine.ResultCallback<V> callback) {

		InputStream connection = null;

		try {
			String url = baseUrl + apiCall;
			// Registering DateJsonAdapter makes Gson write Date fields through that adapter.
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(Date.class, new DateJsonAdapter());


			String requestJson = gson.create().toJson(requestData);

			if (usePost) {
				// Without useToken, null is passed in place of an auth header.
				connection = DataEngine.postStringBody(url, requestJson, useToken ? getSessionToken() : null);
			} else {
				connection = DataEngine.openGetStream(url, useToken ? getSessionToken() : null);
			}

			String inputStreamString = DataEngine.readAll(connection);

			if (callback != null) {

				// A negative integer response is an error code from the server; an empty or "null"
				// body parses to null, the result of calls with nothing to return.
				Object result;
				try {
					result = DataEngine.parseString(inputStreamString, Integer.class);
				} catch (Exception ex) {
					// A body that isn't an integer is parsed straight into resultClass.
					result = DataEngine.parseString(inputStreamString, resultClass);
				}

				// A non-negative integer body is parsed again as resultClass unless an Integer fits V.
				if (result instanceof Integer && ((Integer)result).intValue() < 0) {
					callback.onError(((Integer) result).intValue());
					callback.onDone();
				} else {
					// With a null resultClass the Integer itself stays as the result.
					if (result instanceof Integer && resultClass != null && !resultClass.isInstance(result)) {
						result = DataEngine.parseString(inputStreamString, resultClass);
					}
					callback.onResult((V)result);
					callback.onDone();
				}
			}
		}
		catch (IOException e)
		{
			logger.error("AltTaxiEngine; " + e.toString());
			if (callback != null) {
				// Connection and read failures report this fixed negative code, distinct from the
				// one for other exceptions below, so callers can tell the two apart.
				callback.onError(-2147483647);
				callback.onDone();
			}
		}
		catch (Exception e)
		{
			logger.error("AltTaxiEngine; " + e.toString());
			if (callback != null) {
				// Any other exception, such as one from parsing, ends here with its own code,
				// again followed by onDone.
				callback.onError(-2147483646);
				callback.onDone();
			}
		}
	}
}

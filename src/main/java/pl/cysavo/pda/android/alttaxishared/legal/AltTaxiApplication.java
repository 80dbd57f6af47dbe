/*
 * Abstract Android Application base that sets up app-wide services. It keeps a static instance,
 * wraps the default uncaught-exception handler to log stack traces, sets the DataEngine user
 * agent, listens for foreground and background changes, and adds a log file handler. It holds at
 * most one pending usage record, which createUsageData creates, a return to the foreground
 * discards, and a move to the background sends through AltTaxiApi. Subclasses supply the API URL,
 * key, version, build flag and help activity, and may override defaults such as the -1 resource
 * ids and the feature flags.
 */
package pl.cysavo.pda.android.alttaxishared.legal;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.sjl.foreground.Foreground;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.activities.LoginActivity;
import pl.cysavo.pda.android.alttaxishared.activities.MainActivity;
import pl.cysavo.pda.android.alttaxishared.activities.NavigationDrawerActivity;
import pl.cysavo.pda.android.alttaxishared.api.AltTaxiApi;
import pl.cysavo.pda.android.alttaxishared.data.AltTaxiUsageData;
import pl.cysavo.pda.android.alttaxishared.data.TermsOfUseData;
import pl.cysavo.pda.android.alttaxishared.settings.DeviceSettings;
import pl.cysavo.pda.android.shared.activities.BaseLoginActivity;
import pl.cysavo.pda.android.shared.activities.ContactBaseActivity;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.helpers.AppInfo;
import pl.garbevio.client.comboclientmobile.engine.DataEngine;

public abstract class AltTaxiApplication extends Application implements Foreground.Listener, ClientDataManager.ClientSettingsProvider
{
	private Foreground.Binding connector;
	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Assigned in the constructor, so getInstance returns null until the Application object has
	 * been constructed.
	 */
	private static AltTaxiApplication instance;

	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * A new createUsageData call replaces any earlier record that has not been sent.
	 */
	private AltTaxiUsageData usageData = null;

	protected abstract Class<? extends ContactBaseActivity> getHelpActivityClass();

	public AltTaxiApplication()
	{
		instance = this;

		// logs the stack trace of any uncaught exception before passing it to the previous handler
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException( Thread thread, Throwable throwable )
			{
				// Captures the whole stack trace into a single string so it is logged as one
				// entry.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream( baos );
				throwable.printStackTrace( ps );
				ps.close();
				String exceptionString = baos.toString();
				log.error( exceptionString );
				// Passes the throwable on after logging so the earlier handler's crash handling
				// still runs.
				defaultHandler.uncaughtException( thread, throwable );
			}
		} );
	}

	public static AltTaxiApplication getInstance()
	{
		return instance;
	}

	public Spanned buildTermsOfUseText( TermsOfUseData termsOfUseData, boolean termsOfUseAccepted, boolean shortText )
	{
		// Uses only the first PDF path, and an empty list throws IndexOutOfBoundsException.
		String pdfPath = termsOfUseData.PdfPaths.get( 0 );

		// Unaccepted terms get an acceptance prefix, short or long depending on shortText,
		// followed by a space. Accepted terms show only the link, giving <a href="path">label</a>.
		String text =
				( termsOfUseAccepted ? "" : ( shortText ? getString( AppResources.StringRes.terms_of_use_acceptance_1_simple ) : getString( AppResources.StringRes.terms_of_use_acceptance_1 ) ) + " " )
						+ "<a href=\"" + pdfPath + "\">"
						+ getString( AppResources.StringRes.terms_of_use_acceptance_2 ) + "</a>";

		// From API 24 (N) the overload with flags is used, while older releases only have the
		// single-argument fromHtml.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
		{
			return Html.fromHtml( text, Html.FROM_HTML_MODE_COMPACT );
		}
		else
		{
			return Html.fromHtml( text );
		}
	}

	@Override
	public boolean shouldSaveSession()
	{
		return false;
	}

	@Override
	public boolean shouldLoadUnconfirmedEvents()
	{
		return false;
	}

	@Override
	public Class<? extends BaseLoginActivity> getActivityClass()
	{
		return LoginActivity.class;
	}

	// drops the pending usage data
	@Override
	public void onBecameForeground()
	{
		usageData = null;
	}

	// sends the pending usage data, if there is any
	@Override
	public void onBecameBackground()
	{
		if ( usageData != null )
		{
			// usageData is left set after sending. The next onBecameForeground is what clears it.
			AltTaxiApi.addUsageData( usageData, null );
		}
	}

	public void createUsageData( double latitude, double longitude, double distance, Date timestamp )
	{
		// The device GUID comes from DeviceSettings for this context. The record waits until the
		// next move to the background.
		usageData = new AltTaxiUsageData(
				getAppName(), DeviceSettings.getInstance( this ).getDeviceGuid(), latitude, longitude, distance, timestamp );
	}

	@Override
	public final String getLoginServer()
	{
		// Declared final, so every subclass uses the selector address from resources as its login
		// server.
		return getString( AppResources.StringRes.alt_taxi_web_api_selector_address );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Sets the static userAgent to the app name, a comma and space, and the version string.
		DataEngine.userAgent = getAppName() + ", " + AppInfo.getVersionString( this );
		// Foreground is initialised before a listener is added, and the returned binding is kept
		// in connector.
		Foreground.init( AltTaxiApplication.this );
		connector = Foreground.get().addListener( AltTaxiApplication.this );
		// What the app logs through slf4j also goes to the file that sendLogByEmail attaches.
		try
		{
			// Opens application.log in append mode, so the file keeps content across launches. If
			// opening fails, the error is logged and startup continues without the file.
			FileHandler logFile = new FileHandler( getLogFilePath(), true );
			logFile.setFormatter( new SimpleFormatter() );
			java.util.logging.Logger.getLogger( "" ).addHandler( logFile );
		}
		catch ( IOException e )
		{
			log.error( "Log file not opened", e );
		}
	}

	public abstract String getApiUrl();

	public abstract String getAppVersion();

	public abstract String getApiKey();

	public abstract boolean isProductionBuild();

	/**
	 * Feature defaults: tracking on, analytics not pending, location required and splash off.
	 * Subclasses override these as needed.
	 */
	public boolean isTrackingEnabled()
	{
		return true;
	}

	public boolean isAnalyticsPending()
	{
		return false;
	}

	public String getAppName()
	{
		return getString( AppResources.StringRes.app_name );
	}

	protected String getLogFilePath()
	{
		// onCreate writes to this path and sendLogByEmail attaches it.
		return getExternalFilesDir( null ) + File.separator + "application.log";
	}

	public Class<? extends NavigationDrawerActivity> getMainActivityClass()
	{
		return MainActivity.class;
	}

	public int getThemeResId()
	{
		return -1;
	}

	public int getLayoutResId()
	{
		return -1;
	}

	public int getMenuResId()
	{
		return -1;
	}

	public boolean isLocationRequired()
	{
		return true;
	}

	public boolean isSplashEnabled()
	{
		return false;
	}

	public final void sendLogByEmail( Activity context )
	{
		// Opens the subclass's help activity with the app name, the current user's email from
		// AltTaxiApi and the log file path.
		ContactBaseActivity.startContact(
				context, getHelpActivityClass(), getString( AppResources.StringRes.app_name ),
				AltTaxiApi.getUserData().Email, getLogFilePath() );
	}
}

/*
 * Notifies listeners of connectivity changes by registering one broadcast receiver per listener
 * for the connectivity action. Receivers are kept in a static map, keyed by listener, so they can
 * be unregistered later. isNetworkConnected offers a one-time check using the same rule as the
 * receivers.
 */
package pl.garbevio.m.comboclientmobile.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

public class NetworkMonitor
{
	public interface ConnectivityListener
	{
		void onConnectivityChanged(boolean isConnected);
	}
	
	
	private static HashMap<ConnectivityListener, BroadcastReceiver> receivers = new HashMap<NetworkMonitor.ConnectivityListener, BroadcastReceiver>();
	
	public static void registerListener(Context context, final ConnectivityListener listener)
	{
		BroadcastReceiver receiver=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			    // Reports connected only when an active network exists and is connected. The
			    // listener is called on every connectivity broadcast, even if the state has not
			    // changed.
			    listener.onConnectivityChanged(activeNetwork != null && activeNetwork.isConnected());
			}
		};
		context.registerReceiver(receiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
				
		// The listener is the map key, so registering the same listener twice keeps only the newer
		// receiver here.
		receivers.put(listener, receiver);
	}
	
	public static void unregisterListener(Context context,ConnectivityListener listener)
	{
		context.unregisterReceiver(receivers.get(listener));
		// The entry is removed after unregistering, so the listener can be registered again later.
		receivers.remove(listener);
	}
	
	//one-time connectivity check
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // A null active network, meaning no connection, counts as disconnected.
	    return activeNetwork!=null?activeNetwork.isConnected():false;
	}
	
}

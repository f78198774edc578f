/*
 * Reports network connectivity through the platform ConnectivityManager. A lazily created
 * singleton holds the context from Utils.getContext(), but both checks use the Context handed to
 * them, and getAvailableNetwork is static and needs no instance. clearInstance drops the singleton
 * so the next getInstance builds a new one.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.belrito.iris.util.Utils;

public class NetworkManager {

	public static final String TAG = NetworkManager.class.getSimpleName();

	private final Context mContext;

	private static NetworkManager instance;

	private NetworkManager(Context mContext) {
		this.mContext = mContext;
	}

	public static NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager(Utils.getContext());
		}
		return instance;
	}

	/**
	 * Uses network service manager check whether there is any active network
	 * active.
	 * 
	 * @param context
	 * @return network status or not
	 */
	public boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no default network, so the result is false.
		return info != null && info.isConnectedOrConnecting();
	}
	
	public static NetworkInfo getAvailableNetwork(Context context) {

		final ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo[] infoAvailableNetworks = connManager
				.getAllNetworkInfo();

		if (infoAvailableNetworks != null) {
			// Networks are checked in array order, and the first Wi-Fi or mobile network that is
			// both connected and available is returned. A mobile network listed before a Wi-Fi one
			// therefore wins; null is returned when none qualifies.
			for (NetworkInfo network : infoAvailableNetworks) {
				if (((network.getType() == ConnectivityManager.TYPE_WIFI) && network
						.isConnected()) && network.isAvailable()) {
					return network;
				}
				if(((network.getType() == ConnectivityManager.TYPE_MOBILE) && network
						.isConnected()) && network.isAvailable()){
					return network;
				}
			}
		}

		return null;
	}
	
	

	public void clearInstance() {
		instance = null;
	}
}

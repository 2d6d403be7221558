/*
 * Answers whether the device has a connected active network, using a static application context
 * that setContext stores once.
 */
package did.chicapps.cnco;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. It keeps the application context that
 * AudioCacheService hands it when created, so callers need no Context.
 */
public final class ConnectivityChecker {

	private static Context context;

	private ConnectivityChecker() {
	}

	static void setContext(final Context context) {
		// The application context lives as long as the process, so the static field never keeps a
		// service or activity alive.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	/**
	 * False until a context has been handed in, and while no network is connected.
	 */
	public static boolean isConnected() {
		if ( context == null ) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// not connected.
		final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
	
}

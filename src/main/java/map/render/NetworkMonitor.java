/*
 * Keeps the last known connectivity state in one static flag that every instance shares.
 * NetworkReceiver updates it on each broadcast, and getLastKnownNetworkState reads it. The flag
 * starts true, so the device counts as connected until a broadcast says otherwise.
 */
package map.render;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkMonitor {
	public static boolean networkConnected = true;
	public Context context;
	public NetworkReceiver networkReceiver;
	public boolean registered;

	public NetworkMonitor(final Context context) {
		this.context = context;
		networkReceiver = new NetworkReceiver();
	}

	public static boolean getLastKnownNetworkState() {
		return networkConnected;
	}

	/**
	 * Updates the last known network state on connectivity broadcasts and
	 * reports event 61 (connected) or 62 (disconnected).
	 */
	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
			int permission = NetworkMonitor.this.context.getPackageManager()
					.checkPermission("android.permission.ACCESS_NETWORK_STATE",
							NetworkMonitor.this.context.getPackageName());
			// A negative permission check means the network-state permission is missing, so the
			// broadcast's networkInfo extra decides instead. Only a disconnected extra marks the
			// network down; a connected or missing extra falls through to connected.
			if (permission < 0 && networkInfo != null) {
				if (!networkInfo.isConnected()) {
					networkConnected = false;
					MapEventLog.log(62);
					return;
				}
			} else if (permission >= 0) {
				// With the permission, the active network from the connectivity service decides.
				// Any exception leaves the flag unchanged.
				try {
					NetworkInfo activeNetwork = ((ConnectivityManager) NetworkMonitor.this.context
							.getSystemService("connectivity")).getActiveNetworkInfo();
					if (activeNetwork != null && activeNetwork.isConnected()) {
						networkConnected = true;
						MapEventLog.log(61);
						return;
					}
					networkConnected = false;
					MapEventLog.log(62);
					return;
				} catch (Exception e) {
					return;
				}
			}
			networkConnected = true;
			MapEventLog.log(61);
		}
	}
}

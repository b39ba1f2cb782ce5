package map.render;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * A BroadcastReceiver that forwards received broadcasts to the disk tile cache
 */
public class CacheReceiver extends BroadcastReceiver {

	public final DiskTileCache cacheManager;


	/*
	 * Pass in a File Cache
	 */
	public CacheReceiver(DiskTileCache manager) {
		super();
		this.cacheManager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast is forwarded with its context; the intent itself is ignored.
		this.cacheManager.onBroadcast(context);
	}

}

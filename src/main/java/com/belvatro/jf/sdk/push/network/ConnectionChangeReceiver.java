/*
 * Reacts to a broadcast by checking whether any network is connected. If one is, it broadcasts the
 * quick-start action tagged with this app's package name.
 */
package com.belvatro.jf.sdk.push.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.util.BroadcastUtil;
import com.belvatro.jf.sdk.push.util.PushLog;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	public static String TAG = ConnectionChangeReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		PushLog.info(TAG, "network changed...");

		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean connected = false;
		if (connectMgr != null) {
			NetworkInfo[] info = connectMgr.getAllNetworkInfo();
			if (info != null) {
				// The loop stops at the first network in CONNECTED state; a missing
				// ConnectivityManager or network list leaves connected false and nothing is sent.
				for(int j=0;j<info.length&&!connected;j++){
					if(info[j].getState() == NetworkInfo.State.CONNECTED){
						connected = true;
					}
				}
			} 
		} 
		
		if(connected){
			PushLog.info(TAG, "quick restart due to network changing...");
			Intent i = new Intent(Config.PUSH_ACTION_QUICK_START);
			// Under PUSH_TARGET_PACKAGE, the extra tells receivers of the quick-start action which
			// app sent it.
			i.putExtra(Config.PUSH_TARGET_PACKAGE, context.getPackageName());
			BroadcastUtil.sendBroadcast(context, i);
		}
	}
	

}

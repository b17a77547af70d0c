/*
 * Fetches the session server addresses from a dispatch host over HTTP and caches them in a static
 * field. getSessionServers returns the cached array when present. Otherwise fetchServers sends a
 * GET with the stored app id to the formal or test host, chosen by Config.isformal. It stores the
 * raw address text in PreferenceInfo and returns it split on tabs. Any failure yields null, which
 * is not cached, so the next call fetches again.
 */
package com.belvatro.jf.sdk.push.network;

import android.content.Context;
import android.text.TextUtils;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.config.Constant;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SessionServerAddrs {
	private static final String TAG = SessionServerAddrs.class.getSimpleName();

    private static String[] servers;
    
    public static String[] getSessionServers(Context ctx){
    	if(servers != null){
    		return servers;
    	}else{
    		servers = fetchServers(ctx);
    		return servers;
    	}
    }
    
    private static String[] fetchServers(Context ctx) {
    	HttpParams httpParameters = new BasicHttpParams();
    	// Connect and read timeouts of 3000 ms each cap how long the blocking execute call can
    	// hold the calling thread per phase.
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		int appId = PreferenceInfo.getAppIdValue(ctx);
		String params = "?appId=" + appId + "&platform=1&sdk=2";
		HttpGet getRequest = null;
		if(Config.isformal){
			getRequest = new HttpGet(Constant.DISPATCH_FORMAL_DOMAIN + params);
		}else{
			getRequest = new HttpGet(Constant.DISPATCH_TEST_DOMAIN + params);
		}
		
		
		PushLog.info(TAG, getRequest.getURI().getHost()+"...........");
		try {
			HttpResponse response = client.execute(getRequest);
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return null;
			}
			HttpEntity resEntity = response.getEntity();
			String resStr = resEntity == null ? null : EntityUtils.toString(resEntity, "utf-8");
			PushLog.info(TAG, "response: " + resStr);

			// A missing data object makes optJSONObject return null and the next call throw; like
			// empty addrs, that lands in the catch and returns null.
			JSONObject json = new JSONObject(resStr);
			JSONObject data = json.optJSONObject("data");

			String addrs = data.optString("addrs");
			PushLog.debug(TAG, "addrs: " + addrs);

			if(TextUtils.isEmpty(addrs)){
				throw new Exception("null addrs");
			}
			PreferenceInfo.setServersValue(ctx, addrs);
			return StringUtils.splitString(addrs, "\t");
		} catch (Exception e) {
			PushLog.exception("@fetchServers exception", e);
			return null;
		}finally{
			// Runs on every exit path, including the non-200 return, to release the request's
			// connection.
			getRequest.abort();
		}
	}
	
}

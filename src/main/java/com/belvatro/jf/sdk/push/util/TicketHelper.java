package com.belvatro.jf.sdk.push.util;

import android.content.Context;

import com.belvatro.jf.sdk.push.callback.TicketGeneratorCallback;
import com.shandagames.gameplus.GamePlus;
import com.shandagames.gameplus.callback.GetTicketCallback;

import java.util.HashMap;
import java.util.Map;

public class TicketHelper implements TicketGeneratorCallback {

	@Override
	public String getTicket(final Context ctx, final String appId, final String areaId) {
		return my_getTicket(ctx, appId, areaId);
	}
	
	/**
	 * 调用GamePlus取票
	 * 
	 * @param ctx		Context对象
	 * @param appId		应用ID
	 * @param areaId	区域ID
	 */
	public static String my_getTicket (final Context ctx,
			final String appId, final String areaId) {
		// Waits at most 5000 ms by default.
		return my_getTicket(ctx, appId, areaId, 5000);
	}

	public static String my_getTicket(final Context ctx, final String appId, final String areaId, int waitMilliSeconds) {
		PushLog.debug(TicketHelper.class.getSimpleName(), "appId: " + appId + ", " + "areaId: " + areaId);
		// lock is shared with the callback. The callback stores the ticket, marks the answer and
		// then notifies.
		final Object lock = new Object();
		final HashMap<String, String> ticketMap = new HashMap<String, String>();
		final boolean[] answered = new boolean[1];
		try {
			GamePlus.my_getTicket(ctx, appId, areaId, 
				new GetTicketCallback() {
					
					@Override
					public void callback(int code, String message,
						Map<String, String> data) {
						synchronized (lock) {
							if (code == 0 && data != null) {
								String ticket = data.get("ticket");
								ticketMap.put("ticket", ticket);
							}
							answered[0] = true;
							lock.notify();
						}
						
					}
				}
			);
			// A callback that fired before this point has already marked the answer, so no wait.
			synchronized (lock) {
				// 最多等待waitMilliSeconds毫秒，回调未响应时不会无限阻塞
				long left = waitMilliSeconds;
				long end = System.currentTimeMillis() + left;
				while (!answered[0] && left > 0) {
					lock.wait(left);
					left = end - System.currentTimeMillis();
				}
			}
			// Null when the code is nonzero, when there is no data, on timeout, or on an
			// exception.
			return ticketMap.get("ticket");
		} catch (Exception e) {
			PushLog.error(TicketHelper.class.getSimpleName(), "my_getTicket exception");
			return null;
		}
	}
}

/*
 * Supplies a ticket string for an app id and an area id, given an Android context.
 */
package com.belvatro.jf.sdk.push.callback;

import android.content.Context;

/**
 * 取票接口
 */
public interface TicketGeneratorCallback {
    String getTicket(Context ctx, String appId, String areaId);
}

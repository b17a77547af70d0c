/*
 * Holds one TlvMessage bound for the push server as a request.
 */
package com.belvatro.jf.sdk.push.network;

import android.content.Context;

import com.belvatro.jf.sdk.push.avenue.TlvMessage;

/**
 * 发往push服务器的请求
 */
public class Request {
    public TlvMessage msg;

    public Request(Context ctx, Object callback, TlvMessage msg) {
        this.msg = msg;
    }
}

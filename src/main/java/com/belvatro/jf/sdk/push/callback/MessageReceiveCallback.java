/*
 * Receives each TLV frame that the push server sends, with one callback for each message.
 */
package com.belvatro.jf.sdk.push.callback;

import com.belvatro.jf.sdk.push.avenue.TlvFrame;

/**
 * 收到push服务器消息的回调
 */
public interface MessageReceiveCallback {
    void onReceive(TlvFrame message);
}

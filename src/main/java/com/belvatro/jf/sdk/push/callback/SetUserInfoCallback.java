/*
 * Reports the result of setting user info as a numeric code and a message.
 */
package com.belvatro.jf.sdk.push.callback;

/**
 * 设置用户信息的回调
 */
public interface SetUserInfoCallback {
    void setUserInfoCallback(int code, String msg);
}

// Stand-in for the game-platform SDK (sign-in and tickets), which no registry serves. It signs in
// a local demo user at once, without a login screen or a server, and issues tickets of the form
// "<userid>.<random>", which the push server replacement (PushServer) reads the user from.
package com.shandagames.gameplus;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.shandagames.gameplus.callback.GetTicketCallback;
import com.shandagames.gameplus.callback.LoginCallback;
import com.shandagames.gameplus.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GamePlus {
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void my_initGame(Activity activity, String appId) {
        log("initGame " + appId);
    }

    /** Signs in the device's demo user (made on the first login) and answers code 0 with "userid". */
    public static void my_loginView(Activity activity, LoginCallback callback, boolean autoLogin, boolean showSwitch) {
        String userId = SharedPreferencesUtil.getSharedPreferencesValue(activity, "gl_userid", "");
        if (userId.length() == 0) {
            userId = String.valueOf(10000000 + (UUID.randomUUID().hashCode() & 0x7ffffff));
            SharedPreferencesUtil.setSharedPreferencesValue(activity, "gl_userid", userId);
            SharedPreferencesUtil.setSharedPreferencesValue(activity, "gl_phone", "138" + userId);
        }
        log("login " + userId);
        Map<String, String> data = new HashMap<String, String>();
        data.put("userid", userId);
        callback.callback(0, "success", data);
    }

    /** Issues a ticket for the signed-in user, answered on another thread as a network call is. */
    public static void my_getTicket(Context ctx, String appId, String areaId, final GetTicketCallback callback) {
        String userId = SharedPreferencesUtil.getSharedPreferencesValue(ctx, "gl_userid", "");
        final int code = userId.length() == 0 ? -1 : 0;
        final Map<String, String> data = new HashMap<String, String>();
        if (code == 0) {
            String ticket = userId + "." + UUID.randomUUID().toString().replace("-", "");
            SharedPreferencesUtil.setSharedPreferencesValue(ctx, "gl_ticket", ticket);
            data.put("ticket", ticket);
        }
        log("getTicket " + appId + " " + areaId + " code " + code);
        new Thread(new Runnable() {
            public void run() {
                callback.callback(code, code == 0 ? "success" : "not logged in", data);
            }
        }).start();
    }

    private static void log(String msg) {
        if (logEnabled) {
            Log.i("GamePlus", msg);
        }
    }
}

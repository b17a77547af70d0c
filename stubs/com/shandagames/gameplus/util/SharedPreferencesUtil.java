// Stand-in for the game-platform SDK's preference helper: where the GamePlus stand-in keeps the
// signed-in user (gl_phone, gl_userid) and the last ticket (gl_ticket).
package com.shandagames.gameplus.util;

import android.content.Context;

public class SharedPreferencesUtil {
    private static final String FILE = "gameplus";

    public static String getSharedPreferencesValue(Context ctx, String key, String def) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void setSharedPreferencesValue(Context ctx, String key, String value) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}

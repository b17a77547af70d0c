/*
 * Holds key material for the push session in static fields and Android SharedPreferences. It
 * persists an RSA key and version with built-in defaults, creates a random temporary AES key, and
 * uses it to decrypt the session key the server sends. That decrypted key then decrypts message
 * bodies in decode. initTempAes should run before decryptAndSaveServerKey so the server's reply is
 * decrypted with the key just generated.
 */
package com.belvatro.jf.sdk.push.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.belvatro.jf.sdk.push.util.SecurityHelper;

import java.util.UUID;

public class SessionServerSecurityInfo {
    public static final String TAG = SessionServerSecurityInfo.class.getSimpleName();
    /**
     * mServerKey stays null until decryptAndSaveServerKey succeeds; mAesKey is replaced by each
     * initTempAes call.
     */
    private static String mServerKey, mAesKey = "1234512345123451";

    private static String mDefaultRsaKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQD3py3+sbM+0w5/ftw41cnnHSJPDxp/BevtHO3mH309MDvGZHxkM2NcvN/nvL0wD04vDEG2LmC8tFticbissdTTLzOXWIZY36AvttfT0DuyTHbvJpPQ2DoipETHIVBFPophDl0IXAV9si6zCo/CRxC2LnqOErhCvxpjhp7dSRYbHwIDAQAB";
    private static String mDefaultRsaVer = "1.0.1";

    /**
     * commit() writes synchronously, and its result is ignored.
     */
    public static void saveRsaKey(Context ctx, String key, String ver) {
        SharedPreferences sp = ctx.getSharedPreferences("r", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("_k", key);
        ed.putString("_v", ver);
        ed.commit();
    }

    /**
     * Returns the built-in default until saveRsaKey has stored a value.
     */
    public static String getRsaKey(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("r", Context.MODE_PRIVATE);
        return sp.getString("_k", mDefaultRsaKey);
    }

    public static String getRsaVer(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("r", Context.MODE_PRIVATE);
        return sp.getString("_v", mDefaultRsaVer);
    }

    public static String initTempAes(Context ctx) {
        // A UUID has 32 hex digits once dashes are removed; the first 16 ASCII characters give a
        // 16-byte AES-128 key.
        mAesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
        return mAesKey;
    }

    public static String getServerKey() {
        return mServerKey;
    }

    public static boolean decryptAndSaveServerKey(Context ctx, byte[] bServerAesKey) {
        String serverAesKey = null;
        try {
            byte[] rawKey = mAesKey.getBytes("utf-8");
            byte[] iv = "0000000000000000".getBytes("utf-8");
            byte[] keyBytes = SecurityHelper.decrypt("AES", "AES/CBC/PKCS5Padding", rawKey, iv, bServerAesKey);
            serverAesKey = new String(keyBytes, "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "Parse Server Key Error");
        }
        // The decrypted text must be longer than 16 characters and only its first 16 are kept, so
        // a 24-character result keeps 16 and an exactly 16-character one is rejected.
        if (serverAesKey == null || serverAesKey.length() <= 16) {
            Log.e(TAG, "Decrypt Server Key error");
            mServerKey = null;
            return false;
        } else {
            mServerKey = serverAesKey.substring(0, 16);
            Log.v(TAG, "Decrypt Server Key Succ (substring 2 16 Byte)");
            return true;
        }
    }

    public static byte[] decode(byte[] body) {
        if (TextUtils.isEmpty(mServerKey)) {
            return null;
        }
        // Returns null instead of decrypting while no server key has been saved.
        return SecurityHelper.decrypt("AES", "AES/CBC/PKCS5Padding", mServerKey.getBytes(), "0000000000000000".getBytes(), body);
    }
}

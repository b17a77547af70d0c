/*
 * Public entry points an app calls to configure and control the push SDK. initialize stores the
 * app id and key, and setUserInfo stores the user's area, role name and optional extra info, then
 * asks PushReceiver to start the service. Start and stop are not direct calls: each sends a
 * broadcast that carries this app's package name, and PushReceiver acts on it. The remaining
 * methods change static switches in Config, such as debug logging and the formal environment,
 * which the rest of the SDK reads.
 */
package com.belvatro.jf.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.belvatro.jf.sdk.push.callback.SetUserInfoCallback;
import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.util.BroadcastUtil;
import com.belvatro.jf.sdk.push.util.CrashHandler;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.ResultMsgMap;
import com.belvatro.jf.sdk.push.util.StringUtils;

/**
 * pushsdkUi相关对外接口类
 */
public class PushSdkApi {

    private static final String TAG = PushSdkApi.class.getSimpleName();

    /**
     * 初始化api
     *
     * @param appid
     * @param appkey
     * @return
     */
    public static boolean initialize(Context ctx, int appid, String appkey) {
        PushLog.debug(TAG, "appId: " + appid + ", " + "appKey: " + appkey);

        // A negative id or an exactly empty key is rejected and nothing is stored. Id 0 is
        // accepted, and a null key does not match "" here.
        if (appid < 0 || "".equals(appkey)) {
            return false;
        }

        PreferenceInfo.setAppIdValue(ctx, appid);
        PreferenceInfo.setAppKeyValue(ctx, appkey);

        return true;
    }

    /**
     * 设置用户信息
     *
     * @param areaId
     * @param roleName
     * @param extInfo
     * @param setUserInfoCallback
     */
    public static void setUserInfo(Context ctx, int areaId, String roleName, String extInfo, SetUserInfoCallback setUserInfoCallback) {
        PushLog.debug(TAG, "areaId: " + areaId + ", " + "roleName: " + roleName + ", " + "extInfo: " + extInfo);

        // The default uncaught-exception handler for the whole process is replaced on every call,
        // before the arguments are checked.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx));

        // The callback reports -1 for a negative area or an empty role name, and no stored value
        // changes.
        if (areaId < 0 || "".equals(roleName)) {
            // 参数有误
            if (setUserInfoCallback != null)
                setUserInfoCallback.setUserInfoCallback(-1, ResultMsgMap.getMsg(-1));
            return;
        }

        PreferenceInfo.setAreaIdValue(ctx, areaId);
        PreferenceInfo.setRoleNameValue(ctx, roleName);

        // An empty extInfo leaves any earlier stored value in place rather than clearing it.
        if (!StringUtils.isEmpty(extInfo))
            PreferenceInfo.setExtInfoValue(ctx, extInfo);

        // The service is started only after the user fields are stored. The callback's 0 means the
        // request was sent, not that the service is running.
        startPushService(ctx);
        if (setUserInfoCallback != null)
            setUserInfoCallback.setUserInfoCallback(0, ResultMsgMap.getMsg(0));
    }

    /**
     * 启动Push服务
     *
     * @param ctx
     */
    protected static void startPushService(Context ctx) {
        if (ctx != null) {
            // Sends the START broadcast handled by PushReceiver, addressed to this app's package.
            // A null context only logs.
            Intent intent = new Intent(Config.PUSH_ACTION_START);
            intent.putExtra(Config.PUSH_TARGET_PACKAGE, ctx.getPackageName() + "");
            BroadcastUtil.sendBroadcast(ctx, intent);
        } else {
            PushLog.info(TAG, "startPushService error");
        }
    }

    /**
     * 停止Push服务
     *
     * @param ctx
     */
    public static void stopPushService(Context ctx) {
        if (ctx != null) {
            // PushReceiver stops the service only if it is not already stopped, and it also
            // cancels the repeating PING.
            Intent intent = new Intent(Config.PUSH_ACTION_STOP);
            intent.putExtra(Config.PUSH_TARGET_PACKAGE, ctx.getPackageName() + "");
            BroadcastUtil.sendBroadcast(ctx, intent);
        } else {
            PushLog.info(TAG, "stopPushService error");
        }
    }

    /**
     * 检测服务是否运行
     *
     * @param context
     * @param packageName
     * @return serviceState
     * 0    服务未运行
     * 1    服务正在运行
     */
    public static int checkServiceState(Context context, String packageName) {
        // Uses the PushService class name, so it checks this SDK's service within the given
        // package.
        return Config.checkServiceState(context, PushService.class.getName(), packageName);
    }

    /**
     * 设置log日志开关
     *
     * @param isEnabledDebug
     */
    public static void setLogEnabled(boolean isEnabledDebug) {
        // This is a static flag, so the setting applies to the whole process.
        Config.showDebugLog = isEnabledDebug;
    }

    /**
     * 设置为正式环境
     *
     * @param isformal
     */
    public static void setIsFormal(boolean isformal) {
        // 设置为正式环境
        Config.isformal = isformal;
    }

    /**
     * 设置上报的间隔时间
     */
    private static void setReportIntervalMs(long intervalMillis) {
        Config.intervalMillis = intervalMillis;
    }

}

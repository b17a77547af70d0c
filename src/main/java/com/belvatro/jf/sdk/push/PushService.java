/*
 * Keeps the push socket running and turns received messages into system notifications. The static
 * socketManage is shared with PushReceiver: startSocket sets it and clear sets it back to null,
 * and the receiver checks it for null before use. showPushMessage validates a message and rebuilds
 * it. showNotification then either passes it to another installed app's SDK by broadcast, or posts
 * the notification here. Notifications are grouped by the message's save key, with a per-key id
 * and a running count, and their tap and dismiss actions come back to PushReceiver as DO_COMMAND
 * and CLEAR broadcasts.
 */
package com.belvatro.jf.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.model.MessageModel;
import com.belvatro.jf.sdk.push.util.BroadcastUtil;
import com.belvatro.jf.sdk.push.util.EnvUtil;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.ResourceUtil;
import com.belvatro.jf.sdk.push.util.StringUtils;

/**
 * 服务处理类
 */
public class PushService extends Service {

    private static final String TAG = PushService.class.getSimpleName();
    /**
     * Set by startSocket, read by PushReceiver for click reports and timeout checks, and cleared
     * in onDestroy.
     */
    public static SocketManage socketManage = null;

    public void onCreate() {
        super.onCreate();
    }

    // 使用startId唯一标识明确的启动请求
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service can be started by the system with no receiver having run first, so the
        // context is set here before startSocket reads it.
        if (EnvUtil.getApplicationContext() == null) {
            Context appContext = getApplicationContext();
            EnvUtil.setApplicationContext(appContext);
        }

        startSocket();

        return super.onStartCommand(intent, flags, startId);
    }

    public static void startSocket() {
        // startSocket needs the context set in EnvUtil beforehand; both onStartCommand and
        // PushReceiver's QUICK_START path set it first.
        socketManage = SocketManage.getSingleInstance(EnvUtil.getApplicationContext());
        socketManage.startConnector();
    }

    // 将要销毁的时候
    public void onDestroy() {
        // After clear, socketManage is null, so PushReceiver's PING and click handlers do nothing
        // until the service starts again.
        clear();
    }

    // 当有请求绑定这个服务的时候
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 清除服务
    public void clear() {
        if (socketManage != null) {

            socketManage.clear();

            socketManage = null;
        }
    }

    public static void actionStart(Context ctx) {
        // Config.SERVICE names an action, and setPackage limits the start to this app, because
        // Android does not allow starting a service from a bare implicit intent.
        Intent i = new Intent(Config.SERVICE);
        PushLog.debug(TAG, ctx.getPackageName());
        i.setPackage(ctx.getPackageName());
        ctx.startService(i);
    }

    public static void actionStopWhole(Context ctx) {
        PushLog.info(TAG, "service is stopped manually");
        Intent i = new Intent(Config.SERVICE);
        i.setPackage(ctx.getPackageName());
        ctx.stopService(i);

        // 取消广播
        BroadcastUtil.cancelBroadcastDelayedRepeated(ctx);
    }

    public static void actionStop() {
        PushLog.info(TAG, "socket is closed...");
        // socketManage must be non-null here, which is the case only after startSocket and before
        // clear.
        socketManage.clear();
    }

    /**
     * 显示通知
     *
     * @param context
     * @param obj
     */
    public static void showPushMessage(Context context, Object obj) {
        if (null == obj) {
            PushLog.println("showPushMessage失败  obj==null " + (obj == null));
            return;
        }

        String msgId = "";
        String title = "";
        String content = "";
        String packageName = "";
        String type = "";
        String ext = "";
        String url = "";

        // Fields are copied into a new MessageModel built from these seven values, so only they
        // reach showNotification.
        if (obj instanceof MessageModel) {
            msgId = ((MessageModel) obj).getMessageId();
            title = ((MessageModel) obj).get_t();
            content = ((MessageModel) obj).get_c();
            packageName = ((MessageModel) obj).get_p();
            type = ((MessageModel) obj).get_tp();
            ext = ((MessageModel) obj).getExt();
            url = ((MessageModel) obj).get_u();

            if (StringUtils.isNull(type)) {
                PushLog.println("showPushMessage失败   type == null ");
                return;
            }

            PushLog.println("showPushMessage" + "message = " + msgId + " " + title + " " + content + " " + packageName + " " + type + " " + ext + " " + url);

            PackageInfo pInfo = null;
            if (!StringUtils.isNull(packageName)) {
                PackageManager pm = context.getPackageManager();
                try {
                    pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (Exception e) {
                    pInfo = null;
                }
            }

            // A message naming a package that is not installed is dropped. A message with no
            // package is shown in this app.
            if (pInfo == null && !StringUtils.isNull(packageName)) {
                PushLog.println("showPushMessage失败   packageName not found " + packageName);
            } else {
                MessageModel m = new MessageModel(msgId, title, content, packageName, type, ext, url);

                // Five types are supported; any other type is only logged.
                if (Config.PUSH_MSG_TYPE_POPWINDOW.equals(type) || Config.PUSH_MSG_TYPE_URL.equals(type) || Config.PUSH_MSG_TYPE_GAME.equals(type) || Config.PUSH_MSG_TYPE_RTF.equals(type) || Config.PUSH_MSG_TYPE_POPWINDOW2.equals(type))
                    showNotification(context, m);
                else
                    PushLog.println("showPushMessage失败   type not support! ");

            }
        } else {
            PushLog.println("showPushMessage失败   obj error ");
        }
    }

    /**
     * 显示通知
     *
     * @param context
     * @param obj
     */
    public static void showNotification(Context context, MessageModel obj) {
        if (null == obj) {
            PushLog.println("showNotification失败  obj==null " + (obj == null));
            return;
        }

        String title = obj.get_t();
        String content = obj.get_c();
        String packageName = obj.get_p();
        String type = obj.get_tp();
        packageName = packageName == null ? "" : packageName;
        String url = obj.get_u();

        PushLog.println("showNotification packageName " + packageName);

        PackageInfo pInfo = null;
        if (!StringUtils.isNull(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                pInfo = null;
            }
        }

        // A message for another installed app is not shown here. It is broadcast with that app's
        // package as the target, and that app's PushReceiver shows it through its
        // SHOW_NOTIFICATION branch.
        if (!StringUtils.isNull(packageName) && !packageName.equals(context.getPackageName())) {
            // 如果存在
            if (pInfo != null) {
                Intent intent = new Intent(Config.PUSH_ACTION_SHOW_NOTIFICATION);
                intent.putExtra(Config.PUSH_TARGET_PACKAGE, packageName);
                intent.putExtra(Config.PUSH_EXTRA_MESSAGE, obj);
                BroadcastUtil.sendBroadcast(context, intent);
            } else {
                PushLog.println("showNotification失败   packageName not found " + packageName);
            }
        } else {
            String saveKey = obj.getSaveKey();

            if (Config.PUSH_MSG_TYPE_POPWINDOW.equals(type) || Config.PUSH_MSG_TYPE_POPWINDOW2.equals(type)) {
                String rtfFile = packageName;
                if (StringUtils.isNull(packageName))
                    rtfFile = context.getPackageName() + "";
                if (StringUtils.isNull(url)) {
                    PushLog.println("showNotification失败   url ==null ");
                    return;
                }

                // The new serialized message is placed in front of the stored text, with
                // Config.RTF_MESSAGE_SEPARATOR between them, so the newest entry comes first. If
                // serialize returns null, the file is left unchanged.
                String allRtfContents = PushFileUtil.readUrlFile(rtfFile);
                String rtfContents = obj.serialize();
                if (rtfContents != null) {
                    allRtfContents = rtfContents + Config.RTF_MESSAGE_SEPARATOR + allRtfContents;
                    PushFileUtil.saveUrlFile(rtfFile, allRtfContents);
                }

                // POPWINDOW2 opens the pop-up at once with NEED_DELETE false. A tap then reopens
                // it through DO_COMMAND with NEED_DELETE true.
                if (Config.PUSH_MSG_TYPE_POPWINDOW2.equals(type)) {
                    Intent i = new Intent(context, PushActivity.class);
                    i.putExtra(Config.PUSH_EXTRA_MESSAGE, obj);
                    i.putExtra(Config.PUSH_EXTRA_NEED_DELETE, false);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }

            // The id and count are per save key. For example, a third message with the same key
            // reads count 2, stores 3, and reposts under the same nid, so the title becomes "title
            // (3条)" and the badge number is 3.
            int nid = PushFileUtil.getPushMsgNId(context, saveKey);
            int count = PushFileUtil.getPushMsgCount(context, saveKey);
            count++;

            PushFileUtil.setPushMsgNId(context, saveKey, nid);
            PushFileUtil.setPushMsgCount(context, saveKey, count);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int iconId = context.getApplicationInfo().icon;
            // With no target package, an icon named gl_icon is used. For an installed target
            // package, that app's icon is used; otherwise the app's own icon stays.
            if (StringUtils.isNull(packageName))
                iconId = ResourceUtil.getDrawableId(context, "gl_icon");
            else if (pInfo != null)
                iconId = pInfo.applicationInfo.icon;
            // 显示的小图标
            Notification notification = new Notification(iconId, title, System.currentTimeMillis());

            Intent i = new Intent(Config.PUSH_ACTION_CLEAR);
            i.putExtra(Config.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
            i.putExtra(Config.PUSH_EXTRA_MESSAGE, obj);
            // FLAG_NO_CLEAR is combined below with FLAG_AUTO_CANCEL, so the notification survives
            // the "clear all" action but is removed when tapped.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Both PendingIntents use nid as the request code with FLAG_UPDATE_CURRENT. A newer
            // message with the same key therefore replaces the extras of the earlier one instead
            // of adding a second pending intent.
            notification.deleteIntent = PendingIntent.getBroadcast(context, nid, i, PendingIntent.FLAG_UPDATE_CURRENT);

            i = new Intent(Config.PUSH_ACTION_DO_COMMAND);
            i.putExtra(Config.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
            i.putExtra(Config.PUSH_EXTRA_MESSAGE, obj);
            PendingIntent pi = PendingIntent.getBroadcast(context, nid, i, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(context, title + " (" + count + "条)", content, pi);
            notification.number = count;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify(nid, notification);

            // Config.displayMessage runs only for notifications shown in this app, not for
            // messages forwarded to another package.
            Config.displayMessage(context, obj);
        }
    }
}

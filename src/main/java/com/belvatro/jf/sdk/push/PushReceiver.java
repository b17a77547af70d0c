/*
 * Routes every broadcast the push SDK sends to itself and acts only on those whose target-package
 * extra names this app; boot completion is the one exception. Boot completion, or a START request,
 * leads to a check of PushService that starts it if stopped, and then schedules repeated PING
 * broadcasts. Each PING checks request timeouts on the shared PushService.socketManage and sends
 * START2, which restarts the service if it has stopped, so START, PING and START2 form a
 * keep-alive loop. Notification taps and dismissals come back here as DO_COMMAND and CLEAR. Those
 * handlers reset counters, record the click time and open the screen the message type asks for.
 */
package com.belvatro.jf.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.model.MessageModel;
import com.belvatro.jf.sdk.push.util.BroadcastUtil;
import com.belvatro.jf.sdk.push.util.EnvUtil;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.StringUtils;
import com.belvatro.jf.sdk.push.util.ThreadExecutor;
import com.belvatro.jf.sdk.push.util.Time;

import java.util.Date;

/**
 * 请求处理类
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent receivedIntent) {
        // 系统启动完毕
        if (Intent.ACTION_BOOT_COMPLETED.equals(receivedIntent.getAction())) {
            // After a reboot, nothing in the app has run yet, so the START request is addressed to
            // this app's own package to enter the normal start path below.
            Intent intent = new Intent(Config.PUSH_ACTION_START);
            intent.putExtra(Config.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
            PushLog.info(TAG, "push service will start");
            BroadcastUtil.sendBroadcast(context, intent);
        } else {
            // Every other action carries the package it is meant for. Broadcasts from the SDK in
            // other apps can also arrive here, and this value is what tells them apart.
            String targetPackage = receivedIntent.getStringExtra(Config.PUSH_TARGET_PACKAGE);
            PushLog.println("PushReceiver " + receivedIntent.getAction() + " target_package " + targetPackage);

            // Only matching broadcasts are handled. The application context is stored first
            // because PushService.startSocket, used by QUICK_START and by the service, reads it
            // from EnvUtil.
            if (Config.isSamePackageName(context, targetPackage)) {
                // 设置Context对象到工具类中
                EnvUtil.setApplicationContext(context);

                if (Config.PUSH_ACTION_MSG_CLICKED.equals(receivedIntent.getAction())) {
                    // 消息被点击 上报点击消息
                    PushLog.info(TAG, "report start...");
                    // Reporting runs off the main thread, because onReceive runs on it and the
                    // report goes through the socket manager.
                    ThreadExecutor.doAsync(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // socketManage is a static field that PushService sets in
                                // startSocket and sets back to null in clear, so the report is
                                // skipped whenever the service is not running.
                                if (PushService.socketManage != null)
                                    PushService.socketManage.actionReportClickInfo(context);
                            } catch (Exception e) {
                                PushLog.exception("@msgClicked", e);
                            }
                        }
                    });
                } else if (Config.PUSH_ACTION_PING.equals(receivedIntent.getAction())) {
                    // 检测请求是否超时
                    ThreadExecutor.doAsync(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The same null check applies here: a PING that arrives after the
                                // service was destroyed checks nothing, and the START2 broadcast
                                // below then restarts it.
                                if (PushService.socketManage != null)
                                    PushService.socketManage.checkRequestTimeout();
                            } catch (Exception e) {
                                PushLog.exception("@ping", e);
                            }
                        }
                    });

                    // 通知检查服务是否在运行
                    Intent intent = new Intent(Config.PUSH_ACTION_START2);
                    // START2 is sent on every PING, so a service killed by the system is found
                    // again and restarted within one interval.
                    intent.putExtra(Config.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
                    BroadcastUtil.sendBroadcast(context, intent);
                } else if (Config.PUSH_ACTION_START.equals(receivedIntent.getAction())) {
                    // 启动服务
                    PushLog.info(TAG, "push service is starting");
                    // Only PUSH_SERVICE_STOP starts the service. Any other state only leaves a log
                    // line, so a repeated START does not start a second copy.
                    int serviceState = Config.checkServiceState(context, PushService.class.getName(), context.getPackageName());

                    if (serviceState == Config.PUSH_SERVICE_STOP) {
                        PushService.actionStart(context);
                        PushLog.println("PushReceiver  serviceState " + serviceState);
                    } else if (serviceState == Config.PUSH_SERVICE_START) {
                        PushLog.println("PushReceiver push service is started!  serviceState " + serviceState);
                    }

                    // 设置定时器判断服务是否在运行
                    Intent intent = new Intent(Config.PUSH_ACTION_PING);
                    intent.putExtra(Config.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
                    // PING is scheduled on every START, using Config.intervalMillis, whether or
                    // not the service was already running.
                    BroadcastUtil.sendBroadcastDelayedRepeated(context, intent, Config.intervalMillis);
                } else if (Config.PUSH_ACTION_QUICK_START.equals(receivedIntent.getAction())) {
                    // 直接启动socket连接
                    PushLog.info(TAG, "......quick start.....");
                    // The socket is started directly, without the service. This relies on the
                    // EnvUtil context set above.
                    PushService.startSocket();
                } else if (Config.PUSH_ACTION_START2.equals(receivedIntent.getAction())) {
                    // Unlike START, this branch schedules no further PING, so the keep-alive loop
                    // does not grow with each check.
                    int serviceState = Config.checkServiceState(context, PushService.class.getName(), context.getPackageName());
                    if (serviceState == Config.PUSH_SERVICE_STOP) {
                        PushLog.info(TAG, "check push service state automatically...");
                        PushService.actionStart(context);
                    }
                } else if (Config.PUSH_ACTION_STOP.equals(receivedIntent.getAction())) {
                    // The stop request is passed on only when the service is not already stopped.
                    // actionStopWhole also cancels the repeating PING, which ends the loop.
                    int serviceState = Config.checkServiceState(context, PushService.class.getName(), context.getPackageName());
                    if (serviceState != Config.PUSH_SERVICE_STOP)
                        PushService.actionStopWhole(context);
                    PushLog.println("PushReceiver push service is stoped! ");
                } else if (Config.PUSH_ACTION_SHOW_NOTIFICATION.equals(receivedIntent.getAction())) {
                    // The message arrives from another app's PushService.showNotification, which
                    // forwards it here when this app is its target package.
                    MessageModel m = (MessageModel) receivedIntent.getSerializableExtra(Config.PUSH_EXTRA_MESSAGE);
                    if (m != null)
                        PushService.showPushMessage(context, m);
                } else if (Config.PUSH_ACTION_CLEAR.equals(receivedIntent.getAction())) {
                    // The notification's delete intent brings the user here when they dismiss it.
                    // For pop-window types the stored list of messages for this package is
                    // overwritten with an empty string, and the per-key count is reset so the next
                    // notification starts again at 1.
                    MessageModel m = (MessageModel) receivedIntent.getSerializableExtra(Config.PUSH_EXTRA_MESSAGE);
                    String saveKey = "";
                    if (m != null) {
                        saveKey = m.getSaveKey();
                        if (Config.PUSH_MSG_TYPE_POPWINDOW.equals(m.get_tp()) || Config.PUSH_MSG_TYPE_POPWINDOW2.equals(m.get_tp()))
                            PushFileUtil.saveUrlFile(targetPackage, "");
                        PushFileUtil.resetMsgCount(context, saveKey);
                    }
                } else if (Config.PUSH_ACTION_DO_COMMAND.equals(receivedIntent.getAction())) {
                    // System.out is used here instead of PushLog.
                    if (context == null) {
                        System.out.println("START_GAME_ACTION _ctx == null");
                        return;
                    }
                    MessageModel m = (MessageModel) receivedIntent.getSerializableExtra(Config.PUSH_EXTRA_MESSAGE);
                    String saveKey = "";
                    if (m != null) {
                        saveKey = m.getSaveKey();
                        String type = m.get_tp();
                        String url = m.get_u();
                        String pkg = m.get_p();
                        Intent i = null;

                        // The click time is stored under the message id before the target is
                        // opened. Only RTF resets the unread count in this branch; for the other
                        // types it is left as it is.
                        PreferenceInfo.setMsgsValue(PreferenceInfo.MSG_C_SETTING, m.getMessageId(), context, Time.dateToStrDateTime24(new Date()));
                        if (Config.PUSH_MSG_TYPE_RTF.equals(type)) {
                            // 重置为0
                            PushFileUtil.resetMsgCount(context, saveKey);
                            String className = "";
                            // If the app has no launcher activity, getLaunchIntentForPackage
                            // returns null and the call chain throws. The exception is swallowed,
                            // className stays empty and no intent is built.
                            try {
                                PackageManager pm = context.getPackageManager();
                                className = pm.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
                            } catch (Exception e) {
                            }

                            if (!StringUtils.isNull(className)) {
                                i = new Intent();
                                i.setClassName(context.getPackageName(), className);
                                i.setAction(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                            }
                        } else if (Config.PUSH_MSG_TYPE_URL.equals(type)) {
                            // An empty URL leaves i null, so nothing is opened.
                            if (!StringUtils.isNull(url))
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        } else if (Config.PUSH_MSG_TYPE_GAME.equals(type)) {
                            // If the named package is not installed, getLaunchIntentForPackage
                            // returns null and the null check below ends the handling.
                            if (StringUtils.isEmpty(pkg) == false) {
                                PackageManager packageManager = context.getPackageManager();
                                i = packageManager.getLaunchIntentForPackage(pkg);
                            }
                        } else if (Config.PUSH_MSG_TYPE_POPWINDOW.equals(type) || Config.PUSH_MSG_TYPE_POPWINDOW2.equals(type)) {
                            // NEED_DELETE is true here but false when showNotification opens the
                            // same activity directly for POPWINDOW2.
                            i = new Intent(context, PushActivity.class);
                            i.putExtra(Config.PUSH_EXTRA_MESSAGE, m);
                            i.putExtra(Config.PUSH_EXTRA_NEED_DELETE, true);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        // An unknown type, a missing launcher, an empty URL or package, or an
                        // uninstalled game all end here without opening anything.
                        if (i == null) {
                            System.out.println("PUSH_ACTION_DO_COMMAND i == null ");
                            return;
                        }

                        try {
                            // The receiver's context is not an Activity, so Android requires
                            // FLAG_ACTIVITY_NEW_TASK to start an activity from it. A launch
                            // failure is only printed.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Broadcasts meant for another app's SDK end here.
                PushLog.println("PushReceiver do nothing  _ctx " + context.getPackageName() + " target_package " + targetPackage + "");
            }
        }
    }
}

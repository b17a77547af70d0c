/*
 * Sends push SDK broadcasts in three ways: once, repeatedly through an AlarmManager alarm, or on a
 * daemon Timer that emits the message-clicked action. The alarm's PendingIntent and the Timer live
 * in static fields. Each one stays in use until its matching cancel method clears the field.
 * PreferenceInfo calls sendMsgLog when it stores a click and calls cancelLogTimer when it clears
 * all clicks.
 */
package com.belvatro.jf.sdk.push.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belvatro.jf.sdk.push.config.Config;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 广播类
 *
 */
public class BroadcastUtil {

    /**
     * Does nothing when either argument is null; otherwise it logs and broadcasts once.
     */
    public static void sendBroadcast(Context _ctx, Intent intent) {
        if (_ctx == null || intent == null) {
            return;
        } else {
            PushLog.info("BroadcastUtil", "sendBroadcast");
            _ctx.sendBroadcast(intent);
        }
    }

    /**
     * Non-null while a repeating alarm is registered, and blocks new alarms until
     * cancelBroadcastDelayedRepeated resets it.
     */
    static PendingIntent pi = null;

    /**
     * 延迟重复发广播
     * 
     * @param _ctx
     * @param intent
     * @param delayMillis
     */
    public static void sendBroadcastDelayedRepeated(Context _ctx,
            Intent intent, long delayMillis) {
        // A second call while pi is set returns early, even with a different intent or delay.
        if (_ctx == null || intent == null || pi != null) {
            return;
        } else {
            // Request code 101 with FLAG_CANCEL_CURRENT replaces any existing matching
            // PendingIntent.
            pi = PendingIntent.getBroadcast(_ctx, 101, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            if (pi != null) {
                AlarmManager alarmMgr = (AlarmManager) _ctx
                        .getSystemService(Context.ALARM_SERVICE);
                long time = delayMillis;
                // A delay of zero or less becomes 1000 ms, so delayMillis -5 fires first after one
                // second and then every second.
                if (time < 1) {
                    time = 1000; // 默认1秒
                }
                try {
                    long firstTime = SystemClock.elapsedRealtime();
                    // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
                    // the device; the first alarm fires at now + time.
                    alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            firstTime + time, time, pi);
                    PushLog.info("BroadcastUtil", "sendBroadcastDelayedRepeated" + "  time "
                            + time);
                } catch (Exception e) {

                    PushLog.exception("sendBroadcastDelayedRepeated Exception"
                            + e.toString());
                }
            }
        }
    }

    /**
     * 取消延迟广播
     * 
     * @param _ctx
     */
    public static void cancelBroadcastDelayedRepeated(Context _ctx)

    {
        if (_ctx == null) {
            return;
        } else {
            AlarmManager alarmMgr = (AlarmManager) _ctx
                    .getSystemService(Context.ALARM_SERVICE);
            if (pi != null) {
                alarmMgr.cancel(pi);
            }
            // Cleared even if no alarm existed, so a later send can register again.
            pi = null;
        }
    }

    /**
     * Created as a daemon Timer (true), so it does not keep the JVM alive.
     */
    static Timer timer = null;

    /**
     * 定时发送消息点击广播
     * 
     * @param _ctx
     * @param delayMillis
     */
    public static void sendMsgLog(final Context _ctx, long delayMillis) {
        // Every call adds one more task to the shared timer, so two calls send two broadcasts each
        // period.
        if (timer == null) {
            timer = new Timer(true);
        }
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(Config.PUSH_ACTION_MSG_CLICKED);
                intent.putExtra(Config.PUSH_TARGET_PACKAGE, _ctx.getPackageName()
                        + "");

                BroadcastUtil.sendBroadcast(_ctx, intent);
            }
        };
        // Runs first after delayMillis and then every delayMillis; Timer.schedule throws
        // IllegalArgumentException for a negative delay or a non-positive period.
        timer.schedule(task, delayMillis, delayMillis);
    }

    public static void cancelLogTimer() {
        if (timer != null) {
            PushLog.info("timer", "timer is stopped");
            // A cancelled Timer cannot take new tasks, so the field is nulled to let sendMsgLog
            // build a fresh one.
            timer.cancel();
            timer = null;
        }
    }

}

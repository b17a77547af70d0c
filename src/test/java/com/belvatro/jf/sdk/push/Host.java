package com.belvatro.jf.sdk.push;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.network.SessionServerConnector;
import com.belvatro.jf.sdk.push.network.SessionServerSecurityInfo;
import com.belvatro.jf.sdk.push.server.PushServer;
import com.belvatro.jf.sdk.push.util.BroadcastUtil;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;
import com.belvatro.jf.sdk.push.util.ThreadExecutor;
import com.belvatro.jf.sdk.push.util.ToastUtil;
import com.shandagames.gameplus.GamePlus;
import com.shandagames.gameplus.callback.LoginCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** The host's part for the tests: a fresh process, the server replacement, and services started as the platform starts them. */
public class Host {
    public static final int APP_ID = 791000070;
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static PushServer server;
    public static Application app;
    private static ServiceController<PushService> service;
    private static int startId;
    /** PUSH_SHOW_NOTIFICATION broadcasts handled on the main thread, each after PushReceiver, which the manifest registered first. */
    private static volatile int shown;

    /** A new process of the app: nothing of the test before still running, clean SDK statics, a device id, and the server replacement running. */
    public static Application start() throws Exception {
        if (server == null) {
            server = new PushServer(APP_ID, APP_KEY);
            server.start(PushServer.DISPATCH_PORT, PushServer.SESSION_PORT);
        }
        app = RuntimeEnvironment.getApplication();
        BroadcastUtil.cancelLogTimer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return clientIdle();
            }
        });
        if (PushService.socketManage != null) {
            PushService.socketManage.clear();
        }
        PushService.socketManage = null;
        service = null;
        setStatic(SocketManage.class, "socketManage", null);
        setStatic(SessionServerSecurityInfo.class, "mServerKey", null);
        setStatic(BroadcastUtil.class, "pi", null);
        setStatic(ToastUtil.class, "toast", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        Config.showDebugLog = true;
        Config.isformal = false;
        shown = 0;
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                shown++;
            }
        }, new IntentFilter(Config.PUSH_ACTION_SHOW_NOTIFICATION));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        PushFileUtil.saveUrlFile(app.getPackageName(), "");
        awaitClosed();
        return app;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    /** A private field of the SDK, made readable and writable. */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper, and starts and stops PushService as the code asked the platform to. */
    public static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PushService.class, i).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, PushService.class);
                listRunning(Collections.singletonList(info));
            }
            service.withIntent(i).startCommand(0, ++startId);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null) {
                killService();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pushes a message from the server and waits until the client has answered it and its main thread has handled it. */
    public static void push(String mId, String id, int styleId, String link, String packageName) throws Exception {
        final int answers = server.pushAnswers.size();
        final int handled = shown;
        assertTrue(server.push(mId, id, "Title " + id, "Content " + id, styleId, link, packageName));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.pushAnswers.size() > answers && shown > handled;
            }
        });
        deliver();
    }

    public static Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    /** The connection closes, as PushService.actionStop closes it. */
    public static void disconnect() throws Exception {
        PushService.actionStop();
        awaitClosed();
    }

    /** Waits until the server has no open connection. */
    public static void awaitClosed() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.connections.isEmpty();
            }
        });
    }

    /** The platform kills the service. */
    public static void killService() {
        service.destroy();
        service = null;
        listRunning(Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** What the platform lists as running, as ActivityManager.getRunningServices answers. */
    private static void listRunning(List<ActivityManager.RunningServiceInfo> services) {
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(services);
    }

    /** Whether the client's background work (connecting, pings, reports) has all returned. */
    private static boolean clientIdle() throws Exception {
        return ((ThreadPoolExecutor) field(ThreadExecutor.class, "executor").get(null)).getActiveCount() == 0;
    }

    /** Whether the client's SocketManage holds an open connection. */
    private static boolean connected() throws Exception {
        if (PushService.socketManage == null) {
            return false;
        }
        SessionServerConnector c = (SessionServerConnector) field(SocketManage.class, "mSessionServerConnector").get(PushService.socketManage);
        return c != null && c.isAlive();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int n = 0; n < 1000; n++) {
            deliver();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Config.PUSH_TARGET_PACKAGE, app.getPackageName());
        app.sendBroadcast(intent);
    }

    /** Signs in through the GamePlus stand-in. */
    public static void login() {
        GamePlus.my_loginView(Robolectric.buildActivity(android.app.Activity.class).get(), new LoginCallback() {
            public void callback(int code, String msg, Map<String, String> data) {
            }
        }, false, false);
    }

    /** Signs in, sets the push user as an app does, and waits until the server has registered the connection. */
    public static String connect() throws Exception {
        startConnecting(APP_KEY);
        return awaitRegistered();
    }

    /** Signs in and sets the push user with that app key: the first connection updates the RSA key, a quick start connects again. */
    public static void startConnecting(String appKey) throws Exception {
        login();
        PushSdkApi.initialize(app, APP_ID, appKey);
        PushSdkApi.setUserInfo(app, 1, "role1", null, null);
        awaitRsaUpdate();
        broadcast(Config.PUSH_ACTION_QUICK_START);
    }

    /** The first handshake brings the server's RSA key; the client then closes and clears that connection, and its connecting thread returns. */
    public static void awaitRsaUpdate() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return PushServer.RSA_VERSION.equals(SessionServerSecurityInfo.getRsaVer(app)) && server.connections.isEmpty() && clientIdle();
            }
        });
    }

    public static ShadowAlarmManager.ScheduledAlarm pingAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The repeating alarm fires after the idle time (220 s since the last request). */
    public static void firePing() throws Exception {
        field(SocketManage.class, "lastActiveTime").setLong(PushService.socketManage, System.currentTimeMillis() - 220000L);
        pingAlarm().operation.send();
    }

    /** Waits until the server has registered the user, the client holds an open connection and its connecting thread has returned. */
    public static String awaitRegistered() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server.users.containsKey(PreferenceInfo.getUserIdValue(app)) && connected() && clientIdle();
            }
        });
        return PreferenceInfo.getUserIdValue(app);
    }
}

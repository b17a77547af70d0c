/*
 * Robolectric tests of the push client's connection life cycle against the PushServer that Host
 * starts. Each test begins with Host.start, which resets the SDK statics, gives a new device id
 * and waits until the server holds no connection. Host.connect signs in, sets the user, waits for
 * the RSA key update and a quick start, and returns the user id the server registered. The tests
 * then drive the client through ping alarms, broadcasts and service kills, and check the server's
 * connection and user tables, the scheduled alarm and checkServiceState.
 */
package com.belvatro.jf.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.server.PushServer;
import com.belvatro.jf.sdk.push.util.AndroidInfo;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @Test
    public void connectsAndRegistersTheUser() throws Exception {
        // The server keys connections by the user id the client saved. Its fields hold what
        // setUserInfo sent: area 1, role "role1" and this device's ANDROID_ID.
        String mId = Host.connect();
        PushServer.Connection c = Host.server.users.get(mId);
        assertEquals(Host.APP_ID, c.appId);
        assertEquals(1, c.areaId);
        assertEquals("role1", c.roleName);
        assertEquals(AndroidInfo.getDeviceId(app), c.deviceId);
    }

    @Test
    public void refusedAppKeyClosesTheSocket() throws Exception {
        // The wait ends once the client has stored a user id and the server holds no connection.
        // That id must then be absent from the server's users, so the refused key never
        // registered.
        Host.startConnecting("WRONG_KEY");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceInfo.getUserIdValue(app).isEmpty() && Host.server.connections.isEmpty();
            }
        });
        assertFalse(Host.server.users.containsKey(PreferenceInfo.getUserIdValue(app)));
    }

    @Test
    public void keepAlivePingsAndReconnects() throws Exception {
        final String mId = Host.connect();
        ShadowAlarmManager.ScheduledAlarm alarm = Host.pingAlarm();
        assertEquals(Config.intervalMillis, alarm.interval);
        assertEquals(Config.PUSH_ACTION_PING, shadowOf(alarm.operation).getSavedIntent().getAction());

        // firePing backdates the client's last activity by 220 seconds so the ping counts as due.
        // The server's ping count must then grow by exactly one, and the connection must stay
        // single.
        final int pings = Host.server.pings;
        Host.firePing();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.server.pings == pings + 1;
            }
        });
        assertEquals(1, Host.server.connections.size());

        // with no connection, the ping asks for a quick start
        Host.disconnect();
        Host.firePing();
        Host.awaitRegistered();

        // a service that the platform stopped is started again
        Host.killService();
        Host.broadcast(Config.PUSH_ACTION_START2);
        Host.awaitRegistered();
        assertEquals(1, PushSdkApi.checkServiceState(app, app.getPackageName()));
    }

    @Test
    public void networkChangeAndBootConnectAgain() throws Exception {
        Host.connect();
        Host.disconnect();
        // These two broadcasts carry no target package, unlike those from Host.broadcast. Each
        // must still bring the client back to a registered connection.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.awaitRegistered();

        Host.killService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.awaitRegistered();
    }

    @Test
    public void stopEndsTheServiceAndTheAlarm() throws Exception {
        Host.connect();
        assertEquals(1, PushSdkApi.checkServiceState(app, app.getPackageName()));
        // Another package name answers 0 even while this app's service is running.
        assertEquals(0, PushSdkApi.checkServiceState(app, "other.app"));

        PushSdkApi.stopPushService(app);
        Host.awaitClosed();
        assertEquals(0, PushSdkApi.checkServiceState(app, app.getPackageName()));
        // Stopping also leaves no ping alarm scheduled, and the server drops the registered user.
        assertNull(Host.pingAlarm());
        assertTrue(Host.server.users.isEmpty());
    }

    @Test
    public void stopInANewProcessEndsTheService() throws Exception {
        // the platform ends the process; its ping alarm stays and starts the service again
        Host.connect();
        Host.killService();
        // Host.start resets the SDK statics and the device id, as a new process would. START2 then
        // builds the service again from nothing.
        Host.start();
        Host.broadcast(Config.PUSH_ACTION_START2);
        Host.awaitRegistered();

        // stopPushService must also end a service that was started after that reset.
        PushSdkApi.stopPushService(app);
        Host.awaitClosed();
        assertEquals(0, PushSdkApi.checkServiceState(app, app.getPackageName()));
    }
}

/*
 * Checks the push SDK's public calls by the values they keep in preferences and the intents they
 * start under Robolectric. initialize keeps only a valid app id and key, and setUserInfo answers
 * its callback, stores area, role and extra info and starts the push service. After setUserInfo,
 * the default uncaught-exception handler restarts the demo activity and the service and then
 * passes the error on. Service starts show up only after the main looper is idled, so each check
 * on them comes after idle().
 */
package com.belvatro.jf.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belvatro.jf.sdk.push.callback.SetUserInfoCallback;
import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.test.PushDemo;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;
import com.belvatro.jf.sdk.push.util.ResultMsgMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushSdkApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the code and message of the latest callback answer. It is never reset, so each
     * assertion sees only the most recent call.
     */
    private final Object[] answer = new Object[2];
    private final SetUserInfoCallback callback = new SetUserInfoCallback() {
        public void setUserInfoCallback(int code, String msg) {
            answer[0] = code;
            answer[1] = msg;
        }
    };

    @Test
    public void initializeKeepsTheAppIdAndKey() {
        assertTrue(PushSdkApi.initialize(app, 42, "key"));
        assertEquals(42, PreferenceInfo.getAppIdValue(app));
        assertEquals("key", PreferenceInfo.getAppKeyValue(app));

        // A negative app id and an empty key are both refused, and the stored id stays 42 from the
        // first call.
        assertFalse(PushSdkApi.initialize(app, -1, "other"));
        assertFalse(PushSdkApi.initialize(app, 43, ""));
        assertEquals(42, PreferenceInfo.getAppIdValue(app));
    }

    @Test
    public void setUserInfoKeepsTheUserAndStartsThePushService() {
        PushSdkApi.setUserInfo(app, 3, "role", "ext", callback);
        assertEquals(0, answer[0]);
        assertEquals(ResultMsgMap.getMsg(0), answer[1]);
        assertEquals(3, PreferenceInfo.getAreaIdValue(app));
        assertEquals("role", PreferenceInfo.getRoleNameValue(app));
        assertEquals("ext", PreferenceInfo.getExtInfoValue(app));

        // Runs the work queued on the main looper, without which no started service would be
        // recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Config.SERVICE, started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
    }

    @After
    public void tearDown() {
        // Clears whatever default handler a test left, so one test's crash handler doesn't carry
        // into the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void crashHandlerRestartsTheAppAndThePushService() {
        // Records the errors passed on to the handler that was the default before the SDK
        // installed its own.
        final List<Throwable> platform = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                platform.add(e);
            }
        });
        // Two setUserInfo calls check that repeating it still gives a single restart: after the
        // crash, exactly one activity start is seen, and the earlier handler gets the error once.
        PushSdkApi.setUserInfo(app, 1, "role", null, null);
        PushSdkApi.setUserInfo(app, 1, "role", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes out a service start queued by the setUserInfo calls before the crash is raised.
        shadowOf(app).getNextStartedService();

        RuntimeException crash = new RuntimeException("crash");
        // Calls the handler directly instead of throwing, so the test thread survives to check the
        // restarts.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(PushDemo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Config.SERVICE, shadowOf(app).getNextStartedService().getAction());
        // the platform's own handler then ends the process
        assertEquals(Collections.singletonList(crash), platform);
    }

    @Test
    public void setUserInfoRefusesBadArguments() {
        // An area id of -1 and an empty role name are each refused with code -1. The role name
        // stays empty, and no service has started even after the looper is idled.
        PushSdkApi.setUserInfo(app, -1, "role", null, callback);
        assertEquals(-1, answer[0]);
        assertEquals(ResultMsgMap.getMsg(-1), answer[1]);
        PushSdkApi.setUserInfo(app, 1, "", null, callback);
        assertEquals(-1, answer[0]);
        assertEquals("", PreferenceInfo.getRoleNameValue(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}

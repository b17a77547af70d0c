/*
 * Drives the demo activity through sign-in, push setup, one pushed notification and stopping the
 * push service, printing what each step shows. Each tap waits for a toast with the expected prefix
 * before the next step starts, so the steps have to keep this order: the server's record of the
 * user is read only after the push service has registered, and its role name is built from the
 * user id that the sign-in stored.
 */
package com.belvatro.jf.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.widget.TextView;

import com.belvatro.jf.sdk.push.test.PushDemo;
import com.belvatro.jf.sdk.push.util.ResourceUtil;
import com.shandagames.gameplus.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs the demo app as a user would, with the server replacement, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class PushDemoTest {
    private PushDemo demo;

    private void show(String what) {
        System.out.println("PushDemo shows: " + what);
    }

    /**
     * Clicks the view whose id resource is named button, then hands Host.waitFor a check that the
     * latest toast starts with the prefix. String.valueOf turns a missing toast into "null", so
     * the check is false rather than throwing before any toast appears.
     */
    private void tap(String button, final String toast) throws Exception {
        demo.findViewById(ResourceUtil.getId(demo, button)).performClick();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toast));
        show("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
    }

    @Test
    public void demoTapsThrough() throws Exception {
        Application app = Host.start();
        demo = Robolectric.buildActivity(PushDemo.class).setup().get();
        final TextView userInfo = (TextView) demo.findViewById(ResourceUtil.getId(demo, "gl_user_info"));

        tap("gl_login", "登录成功:userid=");
        // The sign-in stores the user id and ticket in preferences. The test waits for the info
        // text to end with the ticket rather than reading the text at once.
        String userId = SharedPreferencesUtil.getSharedPreferencesValue(app, "gl_userid", "");
        String ticket = SharedPreferencesUtil.getSharedPreferencesValue(app, "gl_ticket", "");
        Host.waitFor(() -> userInfo.getText().toString().endsWith("ticket：" + ticket));
        assertTrue(userInfo.getText().toString().contains("userid：" + userId));
        show("user info \"" + userInfo.getText().toString().replace("\n", " ") + "\"");

        tap("gl_init_push", "init successfully");
        tap("gl_btn_set_push", "push service is in running");
        // The RSA update, the ping and the registration are awaited in this order before the
        // server's user table is read. The registered role name must be "rolename_" followed by
        // the signed-in user id.
        Host.awaitRsaUpdate();
        Host.firePing();
        String mId = Host.awaitRegistered();
        assertEquals("rolename_" + userId, Host.server.users.get(mId).roleName);
        show("push service connected, mId " + mId);
        tap("gl_btn_push_state", "push service is started");

        // Pushes a message with id demo1 to the registered mId. The notification is read back for
        // its title and text, and its content intent is sent before Host.deliver runs, after which
        // the activity it started is printed.
        Host.push(mId, "demo1", 1, "", "");
        Notification n = Host.lastNotification();
        show("notification \"" + shadowOf(n).getContentTitle() + "\" \"" + shadowOf(n).getContentText() + "\"");
        n.contentIntent.send();
        Host.deliver();
        show("tap starts " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Stop is clicked directly, not through tap, because no toast is awaited for it. The state
        // toast is checked only after the connection is seen closed.
        demo.findViewById(ResourceUtil.getId(demo, "gl_btn_stop_push")).performClick();
        Host.awaitClosed();
        tap("gl_btn_push_state", "push service is stop");
    }
}

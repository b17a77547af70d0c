/*
 * Robolectric tests of how pushed messages become notifications, saved pages, activity starts and
 * click and receive logs. setUp gives each test a fresh process and a registered connection.
 * Host.push has the server send a message with a given id, style, link and package. It waits until
 * the client has answered and the show broadcast was handled, then runs the main looper. The
 * assertions read the notification manager shadow, the broadcasts and activity starts Robolectric
 * recorded, the PushFileUtil page file, and the receive and click logs in PreferenceInfo.
 */
package com.belvatro.jf.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.model.MessageModel;
import com.belvatro.jf.sdk.push.test.PushDemo;
import com.belvatro.jf.sdk.push.util.AndroidInfo;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private Application app;
    private String mId;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        mId = Host.connect();
    }

    /**
     * Every message pushed through this helper names no package.
     */
    private void push(String id, int styleId, String link) throws Exception {
        Host.push(mId, id, styleId, link, "");
    }

    private Notification last() {
        return Host.lastNotification();
    }

    /**
     * Entries in the page file are separated by tab-newline, and each starts with its title and
     * CRLF. After r4 then r5 the file starts with r5, so the newest page comes first.
     */
    private String savedPages() {
        return PushFileUtil.readUrlFile(app.getPackageName());
    }

    @Test
    public void receivedMessagesBecomeNotifications() throws Exception {
        push("r1", 1, "");
        // The title gains the number of messages under that id, here 1. The last broadcast is
        // DISPLAY_MESSAGE_ACTION, carrying the MessageModel as its extra.
        assertEquals("Title r1 (1条)", shadowOf(last()).getContentTitle());
        assertEquals("Content r1", shadowOf(last()).getContentText());
        Intent shown = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Config.DISPLAY_MESSAGE_ACTION, shown.getAction());
        assertEquals("r1", ((MessageModel) shown.getSerializableExtra(Config.EXTRA_MESSAGE)).getMessageId());

        // A second push under the same id updates the same notification instead of adding one. Its
        // title and number say 2, and the receive log for r1 holds two comma-separated entries.
        push("r1", 1, "");
        assertEquals(1, nm.size());
        assertEquals("Title r1 (2条)", shadowOf(last()).getContentTitle());
        assertEquals(2, last().number);
        assertEquals(2, PreferenceInfo.getMsgsValue(PreferenceInfo.MSG_R_SETTING, "r1", app).split(",").length);

        // Styles 4 and 5 carry links, so each is saved to the page file and a PushActivity start
        // is recorded. With r1, r4 and r5 there are three notifications.
        push("r4", 4, "http://localhost/a");
        push("r5", 5, "http://localhost/b");
        assertTrue(savedPages().startsWith("Title r5\r\n"));
        assertTrue(savedPages().contains("\t\nTitle r4\r\n"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, nm.size());

        // The style 9 message is still answered and its show broadcast handled, but it adds no
        // notification.
        push("r9", 9, "");
        assertEquals(3, nm.size());
    }

    /**
     * Pushes a message, taps its notification and returns the next started activity. Each tap must
     * leave a click log entry for that id.
     */
    private Intent tap(String id, int styleId, String link, String packageName) throws Exception {
        Host.push(mId, id, styleId, link, packageName);
        last().contentIntent.send();
        Host.deliver();
        assertFalse(PreferenceInfo.getMsgsValue(PreferenceInfo.MSG_C_SETTING, id, app).isEmpty());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapsOpenWhatTheMessageNames() throws Exception {
        // Style 1, and style 3 naming this app's package, open PushDemo. Style 2 opens its link
        // with a view intent.
        String launcher = PushDemo.class.getName();
        assertEquals(launcher, tap("t1", 1, "", "").getComponent().getClassName());
        assertEquals(launcher, tap("t3", 3, "", app.getPackageName()).getComponent().getClassName());
        Intent view = tap("t2", 2, "http://localhost/page", "");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/page", view.getDataString());
        // a later message under the same id: its tap opens the later link
        assertEquals("http://localhost/next", tap("t2", 2, "http://localhost/next", "").getDataString());
        // Styles 4 and 5 open PushActivity with the message as the PUSH_MESSAGE extra.
        for (int style = 4; style <= 5; style++) {
            Intent popup = tap("t" + style, style, "http://localhost/p", "");
            assertEquals(PushActivity.class.getName(), popup.getComponent().getClassName());
            assertEquals("t" + style, ((MessageModel) popup.getSerializableExtra("PUSH_MESSAGE")).getMessageId());
        }
    }

    @Test
    public void dismissStartsTheCountAgainAndClearsPages() throws Exception {
        // Two d4 pushes make the count 2. The delete intent resets the count to 0 and empties the
        // page file, so the next d4 push shows 1 again.
        push("d4", 4, "http://localhost/d4");
        push("d4", 4, "http://localhost/d4");
        last().deleteIntent.send();
        Host.deliver();
        assertEquals(0, PushFileUtil.getPushMsgCount(app, "d4"));
        assertEquals("", savedPages());
        push("d4", 4, "http://localhost/d4");
        assertEquals("Title d4 (1条)", shadowOf(last()).getContentTitle());
    }

    @Test
    public void reportSendsTheLogsToTheServer() throws Exception {
        final String device = AndroidInfo.getDeviceId(app);
        tap("p1", 1, "", "");
        // with no connection the client asks for a quick start and keeps its logs
        Host.disconnect();
        Host.broadcast(Config.PUSH_ACTION_MSG_CLICKED);
        Host.awaitRegistered();
        // No report reached the server for this device, and the click log is kept for the next
        // try.
        assertNull(Host.server.reports.get(device));
        assertFalse(PreferenceInfo.getAllMsgs(PreferenceInfo.MSG_C_SETTING, app).isEmpty());

        // With the connection back, the same broadcast sends the logs. The wait ends when the
        // receive log is empty. The first report then has both fields as JSON keyed by message id
        // p1, and the click log is cleared too.
        Host.broadcast(Config.PUSH_ACTION_MSG_CLICKED);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceInfo.getAllMsgs(PreferenceInfo.MSG_R_SETTING, app).isEmpty();
            }
        });
        String[] report = Host.server.reports.get(device).get(0);
        assertTrue(report[0].startsWith("{\"p1\":\""));
        assertTrue(report[1].startsWith("{\"p1\":\""));
        assertTrue(PreferenceInfo.getAllMsgs(PreferenceInfo.MSG_C_SETTING, app).isEmpty());
    }
}

/*
 * Robolectric test of PushActivity as the viewer of linked messages. It pushes three style 4 and 5
 * messages, opens the activity from the tap on the second one, and checks paging with the left and
 * right buttons, the page counter and title, and pages added by later pushes. It also checks the
 * JavaScript interface named gameplus, how the WebViewClient routes links, and how closeWindow and
 * openApp treat the page file and the notification, depending on whether a tap or an arrival
 * started the activity.
 */
package com.belvatro.jf.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvatro.jf.sdk.push.test.PushDemo;
import com.belvatro.jf.sdk.push.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
    private PushActivity activity;

    /**
     * Finds a view by its id name through ResourceUtil. A name missing from the resources gives id
     * 0, so the lookup finds no view.
     */
    private View view(String name) {
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    private String pages() {
        return ((TextView) view("gl_push_pages")).getText().toString();
    }

    private ShadowWebView web() {
        return shadowOf((WebView) view("gl_push_webview"));
    }

    /**
     * Clicks the view and then runs the main looper, so the click's effects are in place before
     * the next assertion.
     */
    private void click(String name) {
        view(name).performClick();
        Host.deliver();
    }

    @Test
    public void showsPagesThroughTheBridgeAndRemovesTheOpenedOne() throws Exception {
        final Application app = Host.start();
        String mId = Host.connect();
        String query = "http://localhost/p2?a=1&b=2";
        Host.push(mId, "p1", 4, "http://localhost/p1", "");
        Host.push(mId, "p2", 5, query, "");
        // The PushActivity start recorded by a message's arrival is kept for the closeWindow check
        // further down.
        Intent arrival = shadowOf(app).getNextStartedActivity();
        Notification p2 = Host.lastNotification();
        Host.push(mId, "p3", 4, "http://localhost/p3", "");

        // The tap on p2's notification records another PushActivity start, and the activity under
        // test is built from it.
        p2.contentIntent.send();
        Host.deliver();
        activity = Robolectric.buildActivity(PushActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.deliver();
        // The tapped page loads with its query string intact. It is page 2 of 3, and the title
        // shows PushDemo with the count of three pages.
        assertEquals(query, web().getLastLoadedUrl());
        assertEquals("2/3", pages());
        assertEquals("PushDemo (3条)", ((TextView) view("gl_push_title")).getText().toString());

        // Page 1 is p3 and page 3 is p1, so pages run newest first. On the first page the left
        // button hides, and on the last page the right one hides while the left shows again.
        click("gl_btn_left");
        assertEquals("1/3", pages());
        assertEquals(View.INVISIBLE, view("gl_btn_left").getVisibility());
        click("gl_btn_right");
        click("gl_btn_right");
        assertEquals("3/3", pages());
        assertEquals("http://localhost/p1", web().getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view("gl_btn_right").getVisibility());
        assertEquals(View.VISIBLE, view("gl_btn_left").getVisibility());

        // a new page shows after a type 1 message
        Host.push(mId, "p4", 4, "http://localhost/p4", "");
        // p4 arrives while page 3 of 3 is shown, and the counter stays. After the style 1 message
        // p5, the list reloads with four pages and starts again at 1.
        assertEquals("3/3", pages());
        Host.push(mId, "p5", 1, "", "");
        assertEquals("1/4", pages());

        // the JavaScript bridge
        assertSame(activity, web().getJavascriptInterface("gameplus"));
        activity.alert("hello");
        // Host.waitFor runs the main looper between checks until the latest toast shows the
        // alerted text.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "hello".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        activity.openBrowser("http://localhost/more");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/more", browser.getDataString());
        assertTrue(activity.isInstalled(app.getPackageName()));
        assertFalse(activity.isInstalled("no.such.app"));
        click("gl_btn_left");
        activity.goBack();
        assertEquals("http://localhost/p4", web().getLastLoadedUrl());

        // a link on the page's own site opens in the view, others in the browser, away from the bridge
        WebView page = (WebView) view("gl_push_webview");
        // localhost/p4/next shares the page's host, but example.com does not.
        // shouldOverrideUrlLoading returns true for both, and only the first changes the loaded
        // URL.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/p4/next"));
        assertEquals("http://localhost/p4/next", web().getLastLoadedUrl());
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/other"));
        assertEquals("http://localhost/p4/next", web().getLastLoadedUrl());
        assertEquals("http://example.com/other", shadowOf(app).getNextStartedActivity().getDataString());

        // opened by the arrival, it leaves the pages alone
        PushActivity byArrival = Robolectric.buildActivity(PushActivity.class, arrival).setup().get();
        // closeWindow finishes this activity, but the p2 page with its query stays in the file.
        byArrival.closeWindow();
        assertTrue(byArrival.isFinishing());
        assertTrue(PushFileUtil.readUrlFile(app.getPackageName()).contains(query));

        // opened by the tap, it removes its page and its notification
        int nid = PushFileUtil.getPushMsgNId(app, "p2");
        assertEquals(p2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nid));
        activity.openApp(app.getPackageName());
        assertEquals(PushDemo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Of the four pages p1 to p4, removing p2 leaves three entries, and p2's notification is
        // cancelled.
        assertFalse(PushFileUtil.readUrlFile(app.getPackageName()).contains(query));
        assertEquals(3, PushFileUtil.readUrlFile(app.getPackageName()).split("\t\n").length);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nid));
    }
}

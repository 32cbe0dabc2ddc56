package com.prirerio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prirerio.ui.WebClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app web page: url, title and back button from the extras, closing pages, notifications. */
public class WebClientTest extends AppTestBase {
    static final String URL = "http://127.0.0.1/pay.php";

    ActivityController<WebClient> open(Intent i) {
        return Robolectric.buildActivity(WebClient.class, i.setClass(context, WebClient.class).putExtra("url", URL)).setup();
    }

    void finished(WebClient w, String url) {
        WebView web = w.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void showsPageTitleAndBackButtonThatCloses() {
        WebClient w = open(new Intent().putExtra("title", "Notices").putExtra("button", "Back")).get();
        assertEquals(URL, shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Notices", ((TextView) w.findViewById(R.id.web_title)).getText().toString());
        View back = w.findViewById(R.id.btn_web_navi);
        assertEquals(View.VISIBLE, back.getVisibility());
        Canvas c = new Canvas();
        back.draw(c);
        assertEquals("Back", shadowOf(c).getDrawnTextEvent(0).text);
        back.performClick();
        assertTrue(w.isFinishing());
        w = open(new Intent()).get();
        assertEquals(View.INVISIBLE, w.findViewById(R.id.btn_web_navi).getVisibility());
    }

    @Test
    public void pageFinishingAtOkOrFailCloses() {
        for (String end : new String[] {"/pay_ok.php", "/pay_fail.php"}) {
            WebClient w = open(new Intent()).get();
            finished(w, URL);
            assertFalse(w.isFinishing());
            finished(w, "http://127.0.0.1" + end);
            assertTrue(w.isFinishing());
        }
    }

    @Test
    public void idExtraCancelsThatNotification() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.icon).build();
        nm.notify(7, n);
        nm.notify(8, n);
        ActivityController<WebClient> c = open(new Intent().putExtra("id", 7));
        assertNull(shadowOf(nm).getNotification(7));
        assertNotNull(shadowOf(nm).getNotification(8));
        c.newIntent(new Intent().putExtra("id", 8));
        assertNull(shadowOf(nm).getNotification(8));
    }
}

/*
 * Shared setup for the Robolectric tests, built on one web service process that lives for the
 * whole JVM. startService picks a free port, launches the service, copies its output into
 * serviceLines and waits for a line containing listening. Tests read the requests back with
 * serviceLine. Before each test, every url_* preference keeps its path but gets this server as its
 * host. startApp and waitFor start the main activity and poll for results produced on background
 * threads.
 */
package com.prirerio;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.prirerio.ui.CountryContainer;
import com.prirerio.utils.AppPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the stand-in web service from stubs/ once, points the url_* settings at it and sets the phone's country to Korea.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.PassTabHost.class, TabShadows.PassTabSpec.class, TabShadows.PassTabActivity.class,
        TabShadows.PassActivityGroup.class, TabShadows.NoSandboxActivity.class})
public abstract class AppTestBase {
    // Only the part of each stored value from its last slash on is kept, so every default URL must
    // end in a path segment.
    static final String[] URL_KEYS = {"url_country_info", "url_roaming_info", "url_notice_info", "url_get_cdr_info",
            "url_get_call_info", "url_get_call_info_roaming", "url_get_call_info_dc", "url_howto", "url_gcall_info",
            "url_notice", "url_faq", "url_qna", "url_terms", "url_rate_info", "url_payment", "url_balance",
            "url_point", "url_directcall", "url_req_cid_auth", "url_res_cid_auth"};

    // Base URL of the running service, null until the first start; it is static so later tests
    // reuse it.
    static String service;
    // Every output line of the service, in order. It is guarded by its own monitor because the
    // reader thread appends while tests read or clear it.
    static final List<String> serviceLines = new ArrayList<String>();

    protected Context context;
    protected AppPrefs prefs;

    // The synchronized method and the null check start the process at most once per JVM.
    static synchronized String startService() throws Exception {
        if (service != null) return service;
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed again so the service can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the source file with the same Java installation that runs the tests. Error output
        // is merged, so failures also reach serviceLines.
        final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebService.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Destroys the service process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        final CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    synchronized (serviceLines) {
                        serviceLines.add(line);
                    }
                    // The latch opens on the first line containing listening, and later lines keep
                    // being collected.
                    if (line.contains("listening")) ready.countDown();
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread, so the reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Fails the setup if that line has not appeared within 60 seconds.
        if (!ready.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("web service did not start");
        service = "http://127.0.0.1:" + port;
        return service;
    }

    /** The last line the service printed that starts with the prefix, or null. */
    static String serviceLine(String prefix) {
        synchronized (serviceLines) {
            // Searches from the end, so the newest matching line wins.
            for (int i = serviceLines.size() - 1; i >= 0; i--) {
                if (serviceLines.get(i).startsWith(prefix)) return serviceLines.get(i);
            }
        }
        return null;
    }

    @Before
    public void pointAtService() throws Exception {
        String base = startService();
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPrefs(context);
        for (String key : URL_KEYS) {
            String url = prefs.getPreferenceStringValue(key);
            prefs.setPreferenceStringValue(key, base + url.substring(url.lastIndexOf('/')));
        }
        prefs.setPreferenceStringValue("roaming_select", "kr");
    }

    /** Starts the app as its launcher does and waits for the country list. */
    protected GcallMain startApp() throws InterruptedException {
        return startApp(null);
    }

    /** Starts the app from the given intent, as a notification opens it. */
    protected GcallMain startApp(Intent intent) throws InterruptedException {
        GcallMain main = Robolectric.buildActivity(GcallMain.class, intent).setup().get();
        // Returns once the country list has loaded and GcallMain.mRoamingList is set, both of
        // which are filled in the background.
        waitFor(() -> CountryContainer.isCompleteLoad() && GcallMain.mRoamingList != null);
        return main;
    }

    /** Idles the main looper until the condition holds, letting background threads finish. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds. On timeout it returns without
        // failing, so the caller's own assertion reports the problem.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // One last idle, so work posted during the final sleep still runs.
        ShadowLooper.idleMainLooper();
    }
}

package com.solritra.diloroncy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * Runs the app as Android would: MainActivity started by Robolectric, its API base pointed at the
 * stand-in API server on loopback (which also serves the build's files from target/), and the
 * bridge taken from the WebView under the page's name for it. Bitmaps are decoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static HttpServer server;

    MainActivity activity;
    WebView webView;
    NativeBridge bridge;
    private String lastCallback;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0, Path.of("target"));
        System.setProperty("diloroncy.apiBase", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("diloroncy.apiBase");
    }

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier
        // test's app folders: each test's app starts without it, as on a device.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("Diloroncy");
    }

    /** Lets the main looper run until the bridge calls the page back anew, and returns that call. */
    String awaitCallback() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Each call back is a newly built string, so a new one is told apart by identity.
            if (js != null && js != lastCallback) {
                lastCallback = js;
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page was not called back");
    }

    /** The test image: a 360 x 120 PNG with two printed lines, "Total 42.50" above "Paid by card". */
    static byte[] testPng() throws IOException {
        try (InputStream in = AppTest.class.getResourceAsStream("/two_lines.png")) {
            return in.readAllBytes();
        }
    }

    /** The arguments of the page callback in {@code js}, as a JSON array. */
    static JSONArray arguments(String js) throws JSONException {
        return new JSONArray("[" + js.substring(js.indexOf("Result(") + 7, js.length() - 1) + "]");
    }
}

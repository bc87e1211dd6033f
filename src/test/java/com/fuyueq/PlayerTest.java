/*
 * Opens the play page as a video tap would, then calls its web view client, chrome client and
 * AppBridge object directly. Robolectric's ShadowWebView records loads, scripts and reloads
 * instead of running a page, so page events are simulated, and delayed work is reached by
 * advancing the main looper clock with idleFor.
 */
package com.fuyueq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.vod.ui.PlayerBridge;
import app.vod.ui.PlayerChromeClient;
import app.vod.ui.PlayerWebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5-8: the play page CacheDispatcher, its clients and bridge, and FileResponseRepository. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Nothing in these tests serves this url; the shadow web view only records it.
     */
    private static final String PAGE = "http://127.0.0.1:8765/play/101.html";

    private CacheDispatcher activity;
    private ShadowWebView web;

    @Before
    public void open() {
        Intent intent = new Intent().putExtra("url", PAGE).putExtra("title", "电影01");
        // Building with the intent gives onCreate these extras, and setup runs the activity
        // through resume, so the clients and the bridge exist before each test.
        activity = Robolectric.buildActivity(CacheDispatcher.class, intent).setup().get();
        web = shadowOf(activity.webView);
    }

    private static WebResourceRequest request(String url) {
        // Only the URL varies; the rest is fixed as a main-frame GET without redirect, gesture or
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pageLoadsWithClientsProgressScriptsAndRefresh() {
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals("电影01", activity.getTitle().toString());
        PlayerWebViewClient client = (PlayerWebViewClient) web.getWebViewClient();
        PlayerChromeClient chrome = (PlayerChromeClient) web.getWebChromeClient();

        client.onPageStarted(activity.webView, PAGE, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());

        activity.swipeRefreshLayout.setRefreshing(true);
        // Finishing must end a pending pull-to-refresh, and the script sent at once must carry
        // googleads, the string whose URLs the ad test expects to be blocked.
        client.onPageFinished(activity.webView, PAGE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertTrue(web.getLastEvaluatedJavascript().contains("googleads"));
        // The DelayedScript steps land at 500, 2000 and 5000 ms.
        long[] waits = {500, 1500, 3000};
        // Each round records a marker, advances to 1 ms short of the next step and expects the
        // marker to still be last, then advances 1 ms more and expects a setInterval script; the
        // waits add up to the steps: 500, 500 + 1500 = 2000 and 2000 + 3000 = 5000 ms.
        for (long wait : waits) {
            activity.webView.evaluateJavascript("mark", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait - 1));
            assertEquals("mark", web.getLastEvaluatedJavascript());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(web.getLastEvaluatedJavascript().contains("setInterval"));
        }

        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read; calling it must reload exactly once.
        SwipeRefreshLayout.OnRefreshListener refresh =
                ReflectionHelpers.getField(activity.swipeRefreshLayout, "mListener");
        refresh.onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void injectedScriptsParseAndSetControlsOnLoadedPage() {
        WebView page = activity.webView;
        List<String> scripts = new ArrayList<>();
        // The original view goes to onPageFinished, but scripts are collected only from this
        // replacement, so the test expects the client to send them through the activity's webView
        // field.
        activity.webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
        ((PlayerWebViewClient) web.getWebViewClient()).onPageFinished(page, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // After 5000 ms every delayed step has run, which gives eight scripts in all.
        assertEquals(8, scripts.size());
        Context js = Context.enter();
        try {
            js.setLanguageVersion(Context.VERSION_ES6);
            for (String script : scripts) {
                // Compiling every script under ES6 catches syntax errors without running it.
                js.compileString(script, "page", 1, null);
            }
            // onPageFinished comes after DOMContentLoaded, so a listener for it would never run.
            Scriptable dom = js.initStandardObjects();
            // querySelectorAll always returns the one video, whose setAttribute stores attributes
            // as plain properties, and addEventListener does nothing.
            js.evaluateString(dom, "var video = {style: {}, setAttribute: function(k, v) { this[k] = v; }};"
                    + "var document = {head: {appendChild: function() {}}, createElement: function() { return {}; },"
                    + " addEventListener: function() {}, querySelectorAll: function() { return [video]; }};",
                    "dom", 1, null);
            js.evaluateString(dom, scripts.get(1), "page", 1, null);
            // The second script must set controlsList to nodownload on the video.
            assertEquals("nodownload", js.evaluateString(dom, "video.controlsList", "dom", 1, null));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void adsAreBlockedOthersLoad() throws Exception {
        PlayerWebViewClient client = (PlayerWebViewClient) web.getWebViewClient();
        AtomicReference<WebResourceResponse> ad = new AtomicReference<>();
        // WebView asks shouldInterceptRequest on a background thread.
        Thread thread = new Thread(() -> ad.set(client.shouldInterceptRequest(activity.webView,
                request("http://127.0.0.1:8765/googleads/pagead/show_ads.js"))));
        thread.start();
        thread.join();
        // An ad must get an empty response rather than null, so WebView loads nothing for it; null
        // for the cover lets the normal load go on.
        assertEquals(0, ad.get().getData().available());
        assertNull(client.shouldInterceptRequest(activity.webView, request("http://127.0.0.1:8765/cover/101.png")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://ad.doubleclick.net/x")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://127.0.0.1:8765/play/102.html")));
    }

    @Test
    public void fullscreenShowHidePermissionsAndConsole() {
        PlayerChromeClient chrome = (PlayerChromeClient) web.getWebChromeClient();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View video = new View(activity);
        int[] hidden = {0};
        // The lambda serves as the CustomViewCallback and counts its calls; the array lets the
        // lambda change the count.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(content, video.getParent());
        assertEquals(View.GONE, activity.webView.getVisibility());

        // A second hide with nothing shown must do nothing, so the callback count stays at 1.
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(1, hidden[0]);

        boolean[] denied = {false};
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(PAGE); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("x", PAGE, 1, ConsoleMessage.MessageLevel.LOG)));
    }

    @Test
    public void bridgePlayOpensNativePlayer() {
        PlayerBridge bridge = (PlayerBridge) web.getJavascriptInterface("AppBridge");
        bridge.play("http://127.0.0.1:8765/media/101.mp4", "电影01");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileResponseRepository.class.getName(), started.getComponent().getClassName());

        FileResponseRepository player = Robolectric.buildActivity(FileResponseRepository.class, started).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        assertEquals("http://127.0.0.1:8765/media/101.mp4", shadowOf(videoView).getVideoURIString());
        assertEquals("电影01", player.getTitle().toString());

        // A bridge without a host must start nothing and must not throw; the first intent was
        // already consumed, so null means that no new one was started.
        new PlayerBridge().play("http://127.0.0.1:8765/media/101.mp4", "电影01");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

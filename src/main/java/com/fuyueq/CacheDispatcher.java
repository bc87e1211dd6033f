/*
 * The play page of one video: a WebView under a pull-to-refresh layout with a thin progress bar.
 * PlayerWebViewClient drives the progress bar and blocks ads through isAdUrl, PlayerChromeClient
 * handles progress and fullscreen video, and PlayerBridge lets the page's script open the native
 * player.
 */
package com.fuyueq;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.vod.ui.PlayerBridge;
import app.vod.ui.PlayerChromeClient;
import app.vod.ui.PlayerWebViewClient;

import bridge.BridgeHost;

/**
 * 播放页
 */
public class CacheDispatcher extends Activity {
    public WebView webView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    // 全屏视频视图及其回调
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PlayerWebViewClient(this));
        webView.setWebChromeClient(new PlayerChromeClient(this));

        // 页面脚本通过 AppBridge.play(url, title) 打开原生播放器
        PlayerBridge bridge = new PlayerBridge();
        BridgeHost host = new BridgeHost();
        host.owner = this;
        bridge.host = host;
        webView.addJavascriptInterface(bridge, "AppBridge");

        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(webView::reload);

        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * True when url holds one of the ad_keywords; resources are read-only, so this is safe off the
     * UI thread, where shouldInterceptRequest calls it.
     */
    public static boolean isAdUrl(CacheDispatcher owner, String url) {
        for (String keyword : owner.getResources().getStringArray(R.array.ad_keywords)) {
            if (url.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}

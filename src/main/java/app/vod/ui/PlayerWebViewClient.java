/*
 * Ties page loading in the owner's WebView to the owner's progress bar and refresh layout, filters
 * URLs through CacheDispatcher.isAdUrl, and injects scripts after each page load. onPageStarted
 * shows the progress bar. onPageFinished hides it, clears the refresh spinner, runs three scripts
 * at once and posts three DelayedScript tasks that reach back through this object's owner field.
 * shouldInterceptRequest and shouldOverrideUrlLoading apply the same isAdUrl test: blocked
 * subresources get an empty body, and blocked navigations are cancelled. All mutable state lives
 * on the owner.
 */
package app.vod.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fuyueq.CacheDispatcher;

import java.io.ByteArrayInputStream;

/**
 * Scripts are always sent to owner.webView, not to the view passed into each callback, so this
 * client should be installed on that same WebView.
 */
public final class PlayerWebViewClient extends WebViewClient {
    /**
     * DelayedScript reads owner.webView through this field; progressBar, swipeRefreshLayout and
     * webView must be assigned before the first page load.
     */
    public final CacheDispatcher owner;

    /**
     * Creates a PlayerWebViewClient bound to the given CacheDispatcher activity.
     *
     * The client intercepts WebView resource requests to block unwanted content and
     * injects UI-related scripts into loaded pages (e.g., hiding video player menus
     * and suppressing pull-to-refresh/overscroll behavior).
     *
     * @param owner the CacheDispatcher activity that hosts this WebView and provides
     *              the UI components and request-filtering logic this client delegates to
     */
    public PlayerWebViewClient(CacheDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shown at each page start; only onPageFinished hides it again.
        this.owner.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.owner.progressBar.setVisibility(View.GONE);
        // Clears the spinner whether or not a refresh gesture started this load. Three scripts
        // then run at once. The first is the shared menu-hiding stylesheet and 100 ms timer. The
        // second is a layout stylesheet forcing full-width videos and visible controls; it then
        // sets controls and controlsList nodownload on the videos already in the page. The third
        // hides ad iframes and permission dialogs, makes Notification.requestPermission and
        // permissions.query resolve denied, makes getCurrentPosition call its error callback with
        // code 1, and wraps window.open to return null for URLs containing googleads.
        this.owner.swipeRefreshLayout.setRefreshing(false);

        // 注入JavaScript代码来隐藏播放器菜单
        this.owner.webView.evaluateJavascript("javascript:(function() {" +
                "    try {" +
                "        console.log('隐藏视频播放器菜单...');" +
                "        " +
                "        /* 添加CSS样式隐藏各种播放器菜单 */" +
                "        var style = document.createElement('style');" +
                "        style.innerHTML = '" +
                "            /* 隐藏DPlayer菜单 */" +
                "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
                "            /* 隐藏Video.js菜单 */" +
                "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
                "            /* 隐藏Plyr菜单 */" +
                "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
                "            /* 隐藏通用上下文菜单 */" +
                "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
                "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
                "            [class*=\"right-click\"] { display: none !important; }" +
                "            /* 隐藏播放器设置菜单 */" +
                "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
                "            /* 禁用用户选择 */" +
                "            video, .dplayer, .video-js, [class*=\"player\"] {" +
                "                -webkit-user-select: none !important;" +
                "                -moz-user-select: none !important;" +
                "                -ms-user-select: none !important;" +
                "                user-select: none !important;" +
                "                -webkit-touch-callout: none !important;" +
                "            }" +
                "        ';" +
                "        document.head.appendChild(style);" +
                "        " +
                "        /* 定期检查并隐藏菜单 */" +
                "        setInterval(function() {" +
                "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
                "            menus.forEach(function(menu) {" +
                "                menu.style.display = 'none';" +
                "                menu.style.visibility = 'hidden';" +
                "                menu.style.opacity = '0';" +
                "                menu.style.pointerEvents = 'none';" +
                "            });" +
                "        }, 100);" +
                "        " +
                "        console.log('视频播放器菜单隐藏完成');" +
                "    } catch(e) {" +
                "        console.error('隐藏视频播放器菜单失败: ', e);" +
                "    }" +
                "})()", null);

        // 处理网站的响应式布局
        this.owner.webView.evaluateJavascript("javascript:(function() {" +
                "var style = document.createElement('style');" +
                "style.innerHTML = '" +
                "/* PC端样式优化 */" +
                "body { font-size: 14px !important; line-height: 1.4 !important; }" +
                ".container { max-width: 100% !important; }" +
                "img { max-width: 100% !important; height: auto !important; }" +
                "/* 视频播放器优化 */" +
                "video { width: 100% !important; height: auto !important; }" +
                ".video-player, .player-container { width: 100% !important; }" +
                "/* 确保视频播放器和控件可见 */" +
                ".video-container, .player, [class*=\"video\"], [class*=\"player\"] {" +
                "   display: block !important; visibility: visible !important; }" +
                "/* 确保视频控制按钮可见和可点击 */" +
                ".video-controls, .player-controls, [class*=\"control\"], .fullscreen-btn, [class*=\"fullscreen\"], [title*=\"全屏\"], [title*=\"fullscreen\"] {" +
                "   display: block !important; visibility: visible !important;" +
                "   pointer-events: auto !important; opacity: 1 !important; }" +
                "/* 视频播放器hover效果 */" +
                "video:hover + .video-controls, .video-player:hover .player-controls {" +
                "   opacity: 1 !important; }" +
                "';" +
                "document.head.appendChild(style);" +
                "/* 确保视频全屏功能正常 */" +
                "(function() {" +
                "  var videos = document.querySelectorAll('video');" +
                "  videos.forEach(function(video) {" +
                "    video.setAttribute('controls', 'controls');" +
                "    video.setAttribute('controlsList', 'nodownload');" +
                "    video.style.width = '100%';" +
                "    video.style.height = 'auto';" +
                "  });" +
                "})();" +
                "})()", null);

        // 轻量级广告拦截和权限阻止
        this.owner.webView.evaluateJavascript("javascript:(function() {" +
                "/* 轻量级广告拦截和权限阻止 */" +
                "var style = document.createElement('style');" +
                "style.innerHTML = '" +
                "/* 拦截广告 */" +
                "iframe[src*=\"googleads\"], iframe[src*=\"doubleclick\"], [src*=\"googlesyndication\"] { display: none !important; }" +
                "/* 隐藏权限请求弹窗 */" +
                ".permission-dialog, .notification-dialog, [class*=\"permission\"], [class*=\"notification\"], .modal[data-type=\"permission\"] { display: none !important; }" +
                "';" +
                "document.head.appendChild(style);" +
                "/* 阻止权限请求 */" +
                "if (window.Notification) {" +
                "  window.Notification.requestPermission = function() {" +
                "    return Promise.resolve('denied');" +
                "  };" +
                "}" +
                "/* 阻止其他权限API */" +
                "if (navigator.permissions) {" +
                "  navigator.permissions.query = function() {" +
                "    return Promise.resolve({ state: 'denied' });" +
                "  };" +
                "}" +
                "/* 阻止地理位置权限 */" +
                "if (navigator.geolocation) {" +
                "  navigator.geolocation.getCurrentPosition = function(success, error) {" +
                "    if (error) error({ code: 1, message: 'Permission denied' });" +
                "  };" +
                "}" +
                "/* 保留原生弹窗功能，只拦截广告弹窗 */" +
                "var originalOpen = window.open;" +
                "window.open = function(url, name, features) {" +
                "  if (url && url.includes('googleads')) {" +
                "    return null;" +
                "  }" +
                "  return originalOpen.call(window, url, name, features);" +
                "};" +
                "})()", null);

        // 渐进式脚本注入
        view.postDelayed(new DelayedScript(this, 0), 500L);
        // Each delay is measured from this callback, not from the previous task: step 0 runs at
        // 500 ms, step 1 at 2000 ms and step 2 at 5000 ms. The tasks are posted on the callback's
        // view, but their scripts run in owner.webView.
        view.postDelayed(new DelayedScript(this, 1), 2000L);
        // Step 2 lands in DelayedScript's default arm.
        view.postDelayed(new DelayedScript(this, 2), 5000L);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // isAdUrl sees the full URL, including its query string.
        String url = request.getUrl().toString();
        
        // 统一使用 CacheDispatcher 的 isAdUrl 方法进行广告判断
        if (CacheDispatcher.isAdUrl(this.owner, url)) {
            // Returns an empty text/plain body instead of fetching the resource, so the page sees
            // a successful empty response rather than a network error. This callback runs off the
            // UI thread, so isAdUrl must be callable from a background thread.
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
        }

        // 其他资源正常加载
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * 统一使用 CacheDispatcher 的 isAdUrl 方法进行广告判断
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This check covers navigations; subresources go through shouldInterceptRequest above.
        String url = request.getUrl().toString();

        // 统一使用 CacheDispatcher 的 isAdUrl 方法进行广告判断
        if (CacheDispatcher.isAdUrl(this.owner, url)) {
            // Returning true cancels the navigation, and the WebView stays on its current page.
            return true;
        }

        // false lets the WebView load every URL that isAdUrl does not reject, on any host.
        return false;
    }

}

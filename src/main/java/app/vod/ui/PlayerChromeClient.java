/*
 * Handles chrome events for the owner's WebView. Console output is swallowed, permission requests
 * are refused, and load progress drives the owner's progress bar. The HTML5 fullscreen view is
 * swapped into the activity's content view. onShowCustomView stores the view and callback on the
 * owner, and onHideCustomView uses those fields to remove the view and release the callback, so
 * the two must pair.
 */
package app.vod.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fuyueq.CacheDispatcher;

public final class PlayerChromeClient extends WebChromeClient {
    public final CacheDispatcher owner;

    /**
     * Create a PlayerChromeClient that delegates UI operations to the provided owner.
     *
     * @param owner the CacheDispatcher instance that hosts the player UI and receives callbacks from this client
     */
    public PlayerChromeClient(CacheDispatcher owner) {
        this.owner = owner;
    }

    /**
     * Returning true marks each message as handled, so the console output of the injected scripts
     * is not passed on to default logging.
     */
    @Override
    public final boolean onConsoleMessage(ConsoleMessage message) {
        // 完全忽略所有JavaScript控制台消息
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // 拒绝所有权限请求，包括剪切板权限
        request.deny();
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        this.owner.progressBar.setProgress(newProgress);
    }

    /**
     * The system UI flags, the added child view and the WebView visibility set here are undone in
     * onHideCustomView. A non-null owner.customView is what tells onHideCustomView that there is a
     * view to remove.
     */
    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        this.owner.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        ((ViewGroup) this.owner.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.owner.webView.setVisibility(View.GONE);
        this.owner.progressBar.setVisibility(View.GONE);
        this.owner.customView = view;
        this.owner.customViewCallback = callback;
    }

    @Override
    public final void onHideCustomView() {
        super.onHideCustomView();
        // This guard makes a second hide call, or a hide without a prior show, do nothing.
        if (this.owner.customView != null) {
            ((ViewGroup) this.owner.findViewById(android.R.id.content)).removeView(this.owner.customView);
            this.owner.webView.setVisibility(View.VISIBLE);
            this.owner.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            this.owner.customView = null;
            CustomViewCallback cb = this.owner.customViewCallback;
            if (cb != null) {
                cb.onCustomViewHidden();
                // The callback is cleared after it is notified, so it fires once per show.
                this.owner.customViewCallback = null;
            }
        }
    }

    @Override
    public final View getVideoLoadingProgressView() {
        return this.owner.progressBar;
    }

}

/*
 * Exposes a play method to JavaScript in a WebView; each call opens the FileResponseRepository
 * screen with the given url and title as intent extras.
 */
package app.vod.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import bridge.BridgeHost;

import com.fuyueq.CacheDispatcher;
import com.fuyueq.FileResponseRepository;

/**
 * 播放器桥接类
 * 用于 WebView 与原生代码的通信
 */
public final class PlayerBridge {
    public BridgeHost host;

    @JavascriptInterface
    public void play(String url, String title) {
        // Calls made before host is set do nothing; host.owner must be a CacheDispatcher or the
        // cast throws.
        if (host != null) {
            Context c = (CacheDispatcher) host.owner;

            Intent i = new Intent(c, FileResponseRepository.class);
            i.putExtra("url", url);
            i.putExtra("title", title);
            c.startActivity(i);
        }
    }
}

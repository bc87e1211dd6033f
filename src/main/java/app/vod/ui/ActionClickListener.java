/*
 * Handles a tap on a grid cell: action 2 opens the video's play page, under the same host as the
 * list API, in CacheDispatcher.
 */
package app.vod.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fuyueq.CacheDispatcher;
import com.fuyueq.R;

public final class ActionClickListener implements View.OnClickListener {
    public final VideoAdapter adapter;
    public final int action;
    public final VideoItem item;

    public ActionClickListener(VideoAdapter adapter, int action, VideoItem item) {
        this.adapter = adapter;
        this.action = action;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 2: // 打开播放页
                Context c = v.getContext();
                String url = Uri.parse(c.getString(R.string.api_url)).buildUpon()
                        .encodedPath("/play/" + item.id + ".html").clearQuery().build().toString();
                Intent i = new Intent(c, CacheDispatcher.class);
                i.putExtra("url", url);
                i.putExtra("title", item.name);
                c.startActivity(i);
                break;
        }
    }
}

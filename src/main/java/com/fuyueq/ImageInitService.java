/*
 * The launcher screen: a horizontal bar of category labels above a two-column grid of videos.
 * It holds the paging state that LoadTask, WorkerTask, UpdateListTask and the listeners share, and
 * starts the category load and the first page of all videos on worker threads.
 */
package com.fuyueq;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vod.ui.InfiniteScrollListener;
import app.vod.ui.LoadTask;
import app.vod.ui.VideoAdapter;

import config.ItemOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import worker.WorkerTask;

/**
 * 首页
 * 分类栏 + 视频网格
 */
public class ImageInitService extends Activity {
    // 当前页码
    public int page = 1;
    // 当前分类，0 为全部
    public int categoryId;
    // 是否正在加载下一页
    public boolean loading;
    public View loadingView;
    // 只包含 TextView
    public ViewGroup categoryBar;
    public VideoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        categoryBar = findViewById(R.id.categoryBar);
        loadingView = findViewById(R.id.loadingView);

        adapter = new VideoAdapter();
        adapter.items = new ArrayList();
        adapter.options = new ItemOptions();

        RecyclerView grid = findViewById(R.id.videoGrid);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
        grid.addOnScrollListener(new InfiniteScrollListener(this, layoutManager));

        // 加载分类和第一页（全部分类）
        new Thread(new LoadTask(this, 1)).start();
        new Thread(new WorkerTask(0, 2, this)).start();
    }

    /**
     * The list API's address, from the api_url setting; the play pages live under the same host.
     */
    public String apiUrl() {
        return getString(R.string.api_url);
    }

    /**
     * Blocking HTTP GET returning the body as UTF-8 text; any status other than 200 throws.
     */
    public String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Applies a parsed page of items to the adapter on the main thread: action 0 appends them and
 * reports the inserted range, and any other action replaces the whole list and hides the loading
 * view.
 */
package app.vod.ui;

import android.view.View;

import com.fuyueq.ImageInitService;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表更新任务类
 * 用于在主线程中更新UI
 */
public final class UpdateListTask implements Runnable {
    public final ImageInitService service;
    public final List items;
    public final int action;

    public UpdateListTask(ImageInitService service, ArrayList list, int action) {
        this.action = action;
        this.service = service;
        this.items = list;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: // 加载更多数据
                VideoAdapter adapter = service.adapter;
                // The old size is the insert position; with 20 existing and 20 new items the
                // reported range is start 20, count 20.
                int start = adapter.items.size();
                adapter.items.addAll(items);
                int count = items.size();
                adapter.notifyItemRangeInserted(start, count);
                service.loading = false;
                break;

            default: // 加载新分类数据
                // The passed list object itself becomes the adapter's list, so later appends
                // modify this same list.
                service.adapter.items = items;
                service.adapter.notifyDataSetChanged();
                service.loadingView.setVisibility(View.GONE);
                break;
        }
    }
}

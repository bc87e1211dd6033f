/*
 * Starts the next page load while the grid scrolls, using the shared loading flag to keep only one
 * page request in flight at a time.
 */
package app.vod.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fuyueq.ImageInitService;

/**
 * 分页加载监听器
 * 当滚动到列表接近底部时，自动加载下一页数据
 */
public final class InfiniteScrollListener extends RecyclerView.OnScrollListener {
    public final ImageInitService service;
    public final GridLayoutManager layoutManager;

    public InfiniteScrollListener(ImageInitService service, GridLayoutManager manager) {
        this.service = service;
        this.layoutManager = manager;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        // 检查是否需要加载更多
        if (!service.loading) {
            int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
            int totalItemCount = service.adapter.items.size();

            // 当剩余4项时开始加载
            if (lastVisibleIndex >= totalItemCount - 4 && !service.loading) {
                // The flag and page change happen in the scroll callback before the thread starts,
                // because LoadTask reads page for the URL and rolls it back if the request fails.
                service.loading = true;
                service.page++;

                // 启动加载线程
                new Thread(new LoadTask(service, 0)).start();
            }
        }
    }
}

/*
 * Runs one of four jobs picked by the action code: 0 fetches a page of the video list and posts
 * the parsed items to the adapter, 1 fetches the category array and posts it for display, 2 rolls
 * back a failed page request, and any other code hides the loading view. Actions 0 and 1 do
 * network work and are started on worker threads, while the others touch shared state or views and
 * are posted with runOnUiThread.
 */
package app.vod.ui;

import com.fuyueq.ImageInitService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import posted.PostedTask;

/**
 * 加载任务
 * 在子线程中请求数据，或在主线程中更新加载状态
 */
public final class LoadTask implements Runnable {
    public final int action;
    public final ImageInitService service;

    public LoadTask(ImageInitService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {

        switch (action) {
            case 0: // 加载列表数据
                try {
                    // 构建URL
                    StringBuilder urlBuilder = new StringBuilder();
                    // Category 0 leaves out the t parameter; for example categoryId 5 and page 3
                    // give apiUrl() + "?ac=list&t=5&pg=3&limit=20".
                    if (service.categoryId == 0) {
                        urlBuilder.append(service.apiUrl())
                                .append("?ac=list&pg=")
                                .append(service.page)
                                .append("&limit=20");
                    } else {
                        urlBuilder.append(service.apiUrl())
                                .append("?ac=list&t=")
                                .append(service.categoryId)
                                .append("&pg=")
                                .append(service.page)
                                .append("&limit=20");
                    }

                    String jsonData = service.fetch(urlBuilder.toString());
                    JSONObject root = new JSONObject(jsonData);
                    JSONArray array = root.getJSONArray("list");
                    ArrayList<VideoItem> list = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // vod_id must be present as an int or the whole page drops into the catch;
                        // a missing name becomes 未命名 and a missing picture an empty string, which
                        // the adapter treats as no cover.
                        list.add(new VideoItem(
                                String.valueOf(obj.getInt("vod_id")),
                                obj.optString("vod_name", "未命名"),
                                obj.optString("vod_pic")
                        ));
                    }

                    // 更新UI
                    service.runOnUiThread(new UpdateListTask(service, list, 0));

                } catch (Exception e) {
                    e.printStackTrace();
                    // Posting action 2 undoes the page increment made before the request and
                    // clears the loading flag, so the next scroll retries the same page.
                    service.runOnUiThread(new LoadTask(service, 2));
                }
                break;

            case 1: // 加载分类数据
                try {
                    // Only the class array of the response is read, so a one-item first page is
                    // requested to keep the reply small.
                    String jsonData = service.fetch(service.apiUrl().concat("?ac=list&pg=1&limit=1"));
                    JSONObject root = new JSONObject(jsonData);
                    JSONArray array = root.getJSONArray("class");

                    service.runOnUiThread(new PostedTask(service, 9, array));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2: // 错误处理
                // 加载失败时回退页码
                service.page--;
                service.loading = false;
                break;

            default:
                // 隐藏加载动画
                service.loadingView.setVisibility(android.view.View.GONE);
                break;
        }
    }
}

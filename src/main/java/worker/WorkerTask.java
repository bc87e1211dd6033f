/*
 * Loads page 1 of one category on a worker thread (category 0 leaves out t) and posts the parsed
 * items with the given UpdateListTask action; a failed load posts LoadTask's arm that hides the
 * loading view.
 */
package worker;

import app.vod.ui.LoadTask;
import app.vod.ui.UpdateListTask;
import app.vod.ui.VideoItem;

import com.fuyueq.ImageInitService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkerTask implements Runnable {
    public final int categoryId;
    public final int action;
    public final ImageInitService service;

    public WorkerTask(int categoryId, int action, ImageInitService service) {
        this.categoryId = categoryId;
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            String url = service.apiUrl() + "?ac=list" + (categoryId == 0 ? "" : "&t=" + categoryId) + "&pg=1&limit=20";
            JSONArray array = new JSONObject(service.fetch(url)).getJSONArray("list");
            ArrayList<VideoItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                list.add(new VideoItem(String.valueOf(obj.getInt("vod_id")),
                        obj.optString("vod_name", "未命名"), obj.optString("vod_pic")));
            }
            service.runOnUiThread(new UpdateListTask(service, list, action));
        } catch (Exception e) {
            e.printStackTrace();
            // 隐藏加载动画
            service.runOnUiThread(new LoadTask(service, 3));
        }
    }
}

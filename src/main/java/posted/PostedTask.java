/*
 * Runs on the UI thread with data fetched by a worker: action 9 fills the category bar from the
 * API's class array, with a first label for all categories (0) that starts highlighted.
 */
package posted;

import android.graphics.Color;
import android.widget.TextView;

import app.vod.ui.CategoryClickListener;

import com.fuyueq.ImageInitService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PostedTask implements Runnable {
    public final ImageInitService service;
    public final int action;
    public final JSONArray array;

    public PostedTask(ImageInitService service, int action, JSONArray array) {
        this.service = service;
        this.action = action;
        this.array = array;
    }

    @Override
    public final void run() {
        switch (action) {
            case 9: // 显示分类
                service.categoryBar.removeAllViews();
                addLabel("全部", 0).setTextColor(0xFF667EEA);
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        addLabel(obj.optString("type_name"), obj.getInt("type_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private TextView addLabel(String name, int typeId) {
        TextView tv = new TextView(service);
        tv.setText(name);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16);
        tv.setPadding(32, 24, 32, 24);
        tv.setOnClickListener(new CategoryClickListener(service, typeId, tv));
        service.categoryBar.addView(tv);
        return tv;
    }
}

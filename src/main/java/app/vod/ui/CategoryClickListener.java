/*
 * Handles a tap on one category label: it restarts paging at page 1 for that category, shows the
 * loading view, starts a background WorkerTask for the category, and recolors the labels in the
 * category bar so only the tapped one is highlighted.
 */
package app.vod.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fuyueq.ImageInitService;

import worker.WorkerTask;

/**
 * 分类按钮的点击监听器
 * 负责启动对应分类的数据加载线程
 */
public final class CategoryClickListener implements View.OnClickListener {
    public final ImageInitService service;
    public final TextView selected;
    public final int categoryId;

    public CategoryClickListener(ImageInitService service, int categoryId, TextView selected) {
        this.service = service;
        this.categoryId = categoryId;
        this.selected = selected;
    }

    @Override
    public final void onClick(View v) {
        service.page = 1;                    // 重置页码
        service.categoryId = categoryId;     // 设置当前分类
        service.loadingView.setVisibility(View.VISIBLE);   // 显示加载动画

        // 启动独立线程加载数据
        new Thread(new WorkerTask(categoryId, 2, service)).start();

        // 高亮当前选中的分类，取消其他分类高亮
        for (int i = 0; i < service.categoryBar.getChildCount(); i++) {
            // Every child of categoryBar is cast to TextView, so the bar must hold only TextViews;
            // the tapped label is matched by reference and gets 0xFF667EEA, every other label
            // white.
            TextView tv = (TextView) service.categoryBar.getChildAt(i);
            tv.setTextColor(tv == selected ? 0xFF667EEA : Color.WHITE);
        }
    }
}

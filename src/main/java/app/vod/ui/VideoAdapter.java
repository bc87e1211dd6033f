/*
 * Binds VideoItem entries to grid cells: each cell shows the item title, an empty meta line and a
 * cover fetched through Glide, falling back to a dark grey background when the item has no picture
 * URL. The cover request is built directly from Glide's request manager, its options are adjusted
 * to the ImageView scale type, and the load is then started on a target wrapping the cover view.
 * Each bind also installs a fresh click listener carrying the bound item.
 */
package app.vod.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;
import com.fuyueq.R;

import config.ItemOptions;

import java.util.List;

/**
 * 视频列表适配器
 * 负责展示视频网格，并为每项设置点击事件
 */
public final class VideoAdapter extends RecyclerView.Adapter {
    // 视频列表数据
    public List items;

    public ItemOptions options;

    @Override
    public final int getItemCount() {
        // items must be assigned before the adapter is queried, since a null list throws here.
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        VideoItem item = (VideoItem) items.get(position);

        // 设置标题
        viewHolder.titleView.setText(item.name);

        // 不显示额外元数据
        viewHolder.metaView.setText("");

        // 加载封面图（使用 Glide 加载）
        ImageView cover = viewHolder.thumbView;
        String pic = item.pic;

        View itemView = viewHolder.itemView;

        // A null or empty URL, including the empty string LoadTask stores for a missing vod_pic,
        // skips Glide entirely.
        if (pic != null && !pic.isEmpty()) {
            Context context = itemView.getContext();
            // Glide cannot start a load without a context, so a missing one fails here with the
            // explanatory message.
            Preconditions.checkNotNull(context,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
            RequestManager requestManager = Glide.get(context).getRequestManagerRetriever().get(context);

            RequestBuilder<Drawable> drawable = requestManager.as(Drawable.class)
                    .load(pic);

            RequestBuilder<Drawable> request = drawable.transform(new CenterCrop());

            // Loading into a view is only allowed on the main thread; binding from another thread
            // throws here.
            Util.assertMainThread();
            Preconditions.checkNotNull(cover);

            // 未设置变换时，按 ImageView 的缩放类型选择变换
            RequestBuilder<Drawable> requestOptions;
            if (!request.isTransformationSet() && request.isTransformationAllowed()
                    && cover.getScaleType() != null) {
                // The scale type picks the transform on a cloned copy, leaving request unchanged:
                // CENTER_CROP maps to CenterCrop, CENTER_INSIDE and FIT_XY to CenterInside, the
                // three FIT_ variants to FitCenter, and other types such as CENTER or MATRIX keep
                // the request as it is.
                switch (cover.getScaleType()) {
                    case CENTER_CROP:
                        requestOptions = request.clone().optionalCenterCrop();
                        break;
                    case CENTER_INSIDE:
                    case FIT_XY:
                        requestOptions = request.clone().optionalCenterInside();
                        break;
                    case FIT_CENTER:
                    case FIT_START:
                    case FIT_END:
                        requestOptions = request.clone().optionalFitCenter();
                        break;
                    default:
                        requestOptions = request;
                        break;
                }
            } else {
                requestOptions = request;
            }

            // 根据转码类型创建目标
            Class<?> transcodeClass = Drawable.class;
            ImageViewTarget target;
            // The target follows the request's transcode class: a Bitmap transcode gets a
            // BitmapImageViewTarget, a Drawable subtype a DrawableImageViewTarget, and any other
            // class cannot be shown in the ImageView and throws.
            if (Bitmap.class.equals(transcodeClass)) {
                target = new BitmapImageViewTarget(cover);
            } else {
                if (!Drawable.class.isAssignableFrom(transcodeClass)) {
                    throw new IllegalArgumentException("Unhandled class: " + transcodeClass
                            + ", try .as*(Class).transcode(ResourceTranscoder)");
                }
                target = new DrawableImageViewTarget(cover);
            }
            requestOptions.into(target);
        } else {
            // 无封面时显示深灰色占位
            // A recycled cell first drops the cover it may still be loading or showing.
            Glide.with(itemView.getContext()).clear(cover);
            cover.setBackgroundColor(0xFF333333);
        }

        // 设置点击事件
        // Cells are recycled, so the listener is replaced on every bind to point at the item now
        // shown in this cell.
        itemView.setOnClickListener(new ActionClickListener(this, 2, item));
    }

    /**
     * Inflates the cell without attaching it to parent, since RecyclerView adds it itself, and
     * looks up the three child views once so binding never searches the layout again.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 加载布局
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_cell, parent, false);

        // 创建 ViewHolder 并绑定控件
        VideoViewHolder vh = new VideoViewHolder(view);
        vh.thumbView = view.findViewById(R.id.videoThumb);
        vh.titleView = view.findViewById(R.id.videoTitle);
        vh.metaView = view.findViewById(R.id.videoMeta);

        return vh;
    }
}

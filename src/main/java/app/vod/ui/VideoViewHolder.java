/*
 * A grid cell; VideoAdapter.onCreateViewHolder looks up its three views once.
 */
package app.vod.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class VideoViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbView;
    public TextView titleView;
    public TextView metaView;

    public VideoViewHolder(View itemView) {
        super(itemView);
    }
}

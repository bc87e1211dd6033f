package com.fuyueq;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.vod.ui.VideoViewHolder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.VideoSiteStub;

/**
 * Starts the app the way the host does, under Robolectric: the stub video site on the port that
 * api_url names, then the launcher com.fuyueq.ImageInitService; once its loads are in, it prints
 * the category labels and the titles of the grid cells on screen. Run by the README's start
 * command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        HttpServer server = VideoSiteStub.start(8765);
        try {
            ImageInitService screen = Robolectric.buildActivity(ImageInitService.class).setup().get();
            MainScreenTest.waitFor(() -> screen.categoryBar.getChildCount() > 0 && !screen.adapter.items.isEmpty());
            ViewGroup bar = screen.categoryBar;
            StringBuilder labels = new StringBuilder("Categories:");
            for (int i = 0; i < bar.getChildCount(); i++) {
                labels.append(" [").append(((TextView) bar.getChildAt(i)).getText()).append(']');
            }
            System.out.println(labels);
            RecyclerView grid = screen.findViewById(R.id.videoGrid);
            System.out.println("Videos on screen (" + screen.adapter.items.size() + " loaded):");
            for (int i = 0; i < grid.getChildCount(); i++) {
                VideoViewHolder cell = (VideoViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
                System.out.println("  " + cell.titleView.getText());
            }
        } finally {
            server.stop(0);
        }
    }
}

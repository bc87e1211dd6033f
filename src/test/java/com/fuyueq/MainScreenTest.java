/*
 * Drives the launcher under Robolectric against a VideoSiteStub server. Worker threads fetch over
 * HTTP and post their results to the main looper, which runs them only when the test idles it, so
 * every wait goes through waitFor. Each test gets a fresh server and activity from start.
 */
package com.fuyueq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.vod.ui.VideoItem;
import app.vod.ui.VideoViewHolder;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.VideoSiteStub;

/** Jobs 1-4 against the stub API on the port that api_url names. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private HttpServer server;
    private ImageInitService activity;
    private RecyclerView grid;

    /** Runs the main looper until the worker threads' posts have made condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep, about ten seconds, each followed by an idle so that
        // runOnUiThread posts, such as WorkerTask's, get to run; the condition is checked first,
        // so one that already holds costs no wait.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the stub, opens the launcher and waits for its categories and first page. */
    @Before
    public void start() throws Exception {
        server = VideoSiteStub.start(8765);
        activity = Robolectric.buildActivity(ImageInitService.class).setup().get();
        grid = activity.findViewById(R.id.videoGrid);
        // Four labels are the 全部 label that PostedTask adds first plus three classes from the
        // server, and 20 items are one full page at the limit of 20 that WorkerTask asks for.
        waitFor(() -> activity.categoryBar.getChildCount() == 4 && activity.adapter.items.size() == 20);
    }

    @After
    public void stop() {
        // Stops at once so that the next test's start can bind port 8765 again.
        server.stop(0);
    }

    private String name(int position) {
        return ((VideoItem) activity.adapter.items.get(position)).name;
    }

    private TextView label(int index) {
        return (TextView) activity.categoryBar.getChildAt(index);
    }

    private VideoViewHolder cell(int position) {
        // Scrolling and then idling lets the grid lay out and bind that position so the holder can
        // be found; the scroll also reaches InfiniteScrollListener, which the paging test relies
        // on.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (VideoViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void startShowsCategoriesAndFirstPage() throws Exception {
        assertEquals("全部", label(0).getText().toString());
        assertEquals("电视剧", label(2).getText().toString());
        assertEquals(0xFF667EEA, label(0).getCurrentTextColor());
        assertEquals(Color.WHITE, label(3).getCurrentTextColor());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals("电影01", name(0));
        assertEquals("电视剧07", name(19));

        VideoViewHolder first = cell(0);
        assertEquals("电影01", first.titleView.getText().toString());
        assertEquals("", first.metaView.getText().toString());
        assertTrue(first.thumbView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null);
        // vod 105 has no vod_pic
        VideoViewHolder noCover = cell(4);
        // Position 4 is vod 105, whose pic is empty, so a plain 0xFF333333 background is expected
        // instead of a cover.
        assertEquals(0xFF333333, ((ColorDrawable) noCover.thumbView.getBackground()).getColor());
        // A cell that showed a cover, recycled for vod 105, drops that cover.
        waitFor(() -> first.thumbView.getDrawable() != null);
        // Rebinding a holder that already shows vod 101's cover mimics recycling; the old drawable
        // must be cleared, or the cell would keep another video's cover.
        activity.adapter.onBindViewHolder(first, 4);
        assertNull(first.thumbView.getDrawable());
    }

    @Test
    public void categoryTapReplacesListAndHighlightsLabel() throws Exception {
        label(2).performClick();
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        waitFor(() -> activity.adapter.items.size() == 15);
        for (int i = 0; i < 15; i++) {
            assertTrue(name(i).startsWith("电视剧"));
        }
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(0xFF667EEA, label(2).getCurrentTextColor());
        assertEquals(Color.WHITE, label(0).getCurrentTextColor());

        // With the server gone, WorkerTask's fetch throws and it posts LoadTask's action 3, which
        // hides the loading view, while the previous 15 items stay in the list.
        server.stop(0);
        label(1).performClick();
        waitFor(() -> activity.loadingView.getVisibility() == View.GONE);
        assertEquals(15, activity.adapter.items.size());
    }

    @Test
    public void scrollingNearTheEndAppendsNextPageAndRetriesAfterFailure() throws Exception {
        cell(19);
        waitFor(() -> activity.adapter.items.size() == 40);
        assertEquals(2, activity.page);
        assertEquals("电影08", name(21));
        assertFalse(activity.loading);

        // A failed page load must leave page at 2 and clear loading, so that a later scroll can
        // retry page 3.
        server.stop(0);
        cell(39);
        waitFor(() -> !activity.loading);
        assertEquals(2, activity.page);
        assertEquals(40, activity.adapter.items.size());

        server = VideoSiteStub.start(8765);
        // The grid is already at the end, so it is scrolled away and back to fire a new scroll
        // event; page 3 holds the last 5 videos, 20 + 20 + 5 = 45.
        cell(0);
        cell(39);
        waitFor(() -> activity.adapter.items.size() == 45);
        assertEquals(3, activity.page);
    }

    @Test
    public void videoTapOpensPlayPage() {
        cell(1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CacheDispatcher.class.getName(), started.getComponent().getClassName());
        // ActionClickListener keeps only api_url's scheme, host and port, replaces its path and
        // drops its query; vod 102 is the second item of the first page.
        assertEquals("http://127.0.0.1:8765/play/102.html", started.getStringExtra("url"));
        assertEquals("电视剧01", started.getStringExtra("title"));
    }
}

/*
 * One video of the list API: its vod_id, name and cover URL (empty when it has none).
 */
package app.vod.ui;

public final class VideoItem {
    public final String id;
    public final String name;
    public final String pic;

    public VideoItem(String id, String name, String pic) {
        this.id = id;
        this.name = name;
        this.pic = pic;
    }
}

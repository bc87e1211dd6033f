/*
 * Stand-in for the video site, which can't be had here: a small HTTP server on this machine that
 * serves what the app asks of the real site, computed from stubs/videos.tsv.
 *   GET <...>/provide/vod/?ac=list[&t=N]&pg=P&limit=L  {"list":[{vod_id,vod_name,vod_pic}],
 *       "class":[{type_id,type_name}]}, filtered by t (all videos without it) and paged by pg/limit
 *   GET /cover/<id>.png   a solid-colour PNG placeholder cover
 *   GET /play/<id>.html   a play page whose script calls AppBridge.play(url, title) and which
 *       references one ad script (/googleads/...) for the app's ad blocking
 * No media files are served: the play url that the page hands on has nothing behind it.
 * Run from the project root: java stubs/stub/VideoSiteStub.java [port]   (default 8765)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class VideoSiteStub {
    /** One line of videos.tsv: kind (class or vod), id, type_id, name, cover colour. */
    private record Row(String kind, int id, String typeId, String name, String colour) {
    }

    private final List<Row> rows = new ArrayList<>();

    private VideoSiteStub(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            rows.add(new Row(f[0], Integer.parseInt(f[1]), f[2], f[3], f[4]));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("video site stub on http://127.0.0.1:" + port + "/api.php/provide/vod/");
    }

    /** Starts the stub on 127.0.0.1:port with the data in stubs/videos.tsv; stop() ends it. */
    public static HttpServer start(int port) throws IOException {
        VideoSiteStub stub = new VideoSiteStub(Path.of("stubs", "videos.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.contains("/provide/vod")) {
                send(exchange, 200, "application/json; charset=utf-8",
                        list(query(exchange.getRequestURI().getRawQuery()), host).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/cover/\\d+\\.png") && video(path) != null && !video(path).colour().isEmpty()) {
                send(exchange, 200, "image/png", cover(video(path).colour()));
            } else if (path.matches("/play/\\d+\\.html") && video(path) != null) {
                send(exchange, 200, "text/html; charset=utf-8", playPage(video(path)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private String list(Map<String, String> params, String host) {
        String t = params.get("t");
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("pg", "1")));
        int limit = Math.max(1, Integer.parseInt(params.getOrDefault("limit", "20")));
        List<Row> videos = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        for (Row row : rows) {
            if (row.kind().equals("class")) {
                classes.add("{\"type_id\":" + row.id() + ",\"type_name\":" + json(row.name()) + "}");
            } else if (t == null || row.typeId().equals(t)) {
                videos.add(row);
            }
        }
        List<String> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(videos.size(), page * limit); i++) {
            Row row = videos.get(i);
            items.add("{\"vod_id\":" + row.id() + ",\"vod_name\":" + json(row.name())
                    + (row.colour().isEmpty() ? "" : ",\"vod_pic\":" + json(host + "/cover/" + row.id() + ".png")) + "}");
        }
        return "{\"list\":[" + String.join(",", items)
                + "],\"class\":[" + String.join(",", classes) + "]}";
    }

    private Row video(String path) {
        int id = Integer.parseInt(path.replaceAll("\\D", ""));
        for (Row row : rows) {
            if (row.kind().equals("vod") && row.id() == id) {
                return row;
            }
        }
        return null;
    }

    private static byte[] cover(String colour) throws IOException {
        BufferedImage image = new BufferedImage(160, 220, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode("#" + colour).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String playPage(Row video) {
        String title = video.name();
        String media = "/media/" + video.id() + ".mp4";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title>"
                + "<script src=\"/googleads/pagead/show_ads.js\"></script></head><body>"
                + "<h3>" + title + "</h3><video src=\"" + media + "\" controls></video>"
                + "<p><button onclick=\"AppBridge.play(location.origin + '" + media + "', " + json(title).replace('"', '\'')
                + ")\">原生播放</button></p></body></html>";
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

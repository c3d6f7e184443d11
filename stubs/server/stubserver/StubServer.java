package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server, which cannot be had (test scope, never shipped). It runs on
 * this machine with the JDK's HTTP server, at the address in its data file (stubs/server/data.json),
 * and computes every answer from that data and the request: the account calls of api.php and
 * cloud sync (AccountApi), the home screen's categories (HomeApi), the home, rank, danmaku and live
 * calls (ContentApi), the video detail (VodApi), the live config and unlock (LiveApi), and the posters,
 * media and update file they point at. The app finds it through its start-up settings.
 *
 * Billing answers unpaid: card recharge and points exchange are refused unless a test's own call
 * (setPaid) marked the user paid.
 *
 * Robolectric loads this class once per sandbox, so the running HTTP server is kept in the JVM's
 * system properties: start() in another sandbox stops it and binds its own.
 */
public final class StubServer {

    private static final String RUNNING = "stubserver.running";
    private static StubServer instance;

    final Data data = Data.load();
    final String base = data.server.address;
    private final HttpServer http;
    private final AccountApi account = new AccountApi(this);
    private final ContentApi content = new ContentApi(this);
    private final HomeApi home = new HomeApi(this);
    private final LiveApi live = new LiveApi(this);
    private final VodApi vodApi = new VodApi(this);
    private final ListsApi lists = new ListsApi(this, content);
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<String>> userAgents = new ConcurrentHashMap<>();

    /** Starts the server, or returns the one this class loader started while it still runs. */
    public static synchronized StubServer start() {
        Object running = System.getProperties().get(RUNNING);
        if (instance != null && running == instance.http) return instance;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        try {
            instance = new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
        System.getProperties().put(RUNNING, instance.http);
        return instance;
    }

    private StubServer() throws IOException {
        URI uri = URI.create(base);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Test-only: marks the user's purchases paid, so that card recharge and points exchange go through. */
    public void setPaid(String user, boolean paid) {
        data.user(user).paid = paid;
    }

    /** Test-only: gives the user this many points. */
    public void setFen(String user, int fen) {
        data.user(user).fen = fen;
    }

    /** Test-only: whether the update on offer is compelled (1) or may wait (0). */
    public void setCompel(int compel) {
        data.update.compel = compel;
    }

    /** Test-only: sets the user's VIP expiry, in Unix seconds. */
    public void setVip(String user, long until) {
        data.user(user).vip = String.valueOf(until);
    }

    /** Test-only: the home screen's switches, category pages inline (1) or not and a category click opening its screen (1) or not. */
    public void setHomeSwitches(int section, int jump) {
        data.home.section_enable = section;
        data.home.category_jump_enable = jump;
    }

    /** Test-only: renames the topic with this id on every category page. */
    public void renameTopic(String id, String name) {
        for (Data.Topic t : data.topics) if (t.id.equals(id)) t.name = name;
    }

    /** Test-only: the User-Agent of each request for this path so far, in order. */
    public List<String> userAgents(String path) {
        return userAgents.getOrDefault(path, List.of());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            userAgents.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/api.php")) {
                account.api(ex, query, form);
            } else if (path.equals("/cloudsync_api.php")) {
                account.cloudSync(ex, form);
            } else if (path.equals("/api.php/" + data.server.base_host + "/category")) {
                home.category(ex);
            } else if (path.startsWith("/api.php/" + data.server.base_host + "/live") || path.equals("/live/backup.txt")) {
                live.handle(ex, path, form);
            } else if (path.equals("/api.php/" + data.server.base_host + "/vod")) {
                vodApi.detail(ex, query);
            } else if (path.startsWith("/api.php/") && lists.api(ex, path.substring("/api.php/".length()), query)) {
                // answered by the search and category-list calls
            } else if (path.startsWith("/api.php/")) {
                content.api(ex, path.substring("/api.php/".length()), query);
            } else if (path.startsWith("/img/")) {
                image(ex, path);
            } else if (path.startsWith("/media/")) {
                media(ex, path);
            } else if (path.equals("/files/" + data.update.apk)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Data.FILE.resolveSibling("files").resolve(data.update.apk)));
            } else if (!content.other(ex, path, query)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The absolute address of a path on this server. */
    String url(String path) {
        return base + path;
    }

    /** A query or form body's fields, decoded; the tests read the app's requests with it too. */
    public static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static final Pattern IMAGE = Pattern.compile("/img/(\\d{1,4})x(\\d{1,4})/([0-9a-f]{6})\\.png");

    /** A solid PNG of the size and colour the path names: the posters, wallpapers and logos of the data. */
    private void image(HttpExchange ex, String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        int w = m.matches() ? Integer.parseInt(m.group(1)) : 0, h = w > 0 ? Integer.parseInt(m.group(2)) : 0;
        if (w < 1 || h < 1 || w > 1920 || h > 1080) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] png;
        synchronized (images) {
            png = images.get(path);
            if (png == null) {
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int[] row = new int[w];
                Arrays.fill(row, Integer.parseInt(m.group(3), 16));
                for (int y = 0; y < h; y++) image.setRGB(0, y, w, 1, row, 0, w);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                images.put(path, png = out.toByteArray());
            }
        }
        send(ex, 200, "image/png", png);
    }

    private static final Pattern VOD = Pattern.compile("/media/vod/(\\w+)/(\\d+)/(\\d+)\\.wav");
    private static final Pattern LIVE = Pattern.compile("/media/live/(\\w+)/(\\d+)\\.wav");

    /**
     * Two minutes of a tone for an episode (1-based) on a line of a video, /media/vod/{id}/{line}/{episode}.wav,
     * or one second for a channel's line, /media/live/{epg_id}/{line}.wav; the tone tells them apart.
     */
    private void media(HttpExchange ex, String path) throws IOException {
        Matcher vod = VOD.matcher(path), live = LIVE.matcher(path);
        int pitch = 0;
        if (vod.matches()) {
            Data.Video v = data.video(vod.group(1));
            int line = Integer.parseInt(vod.group(2)), episode = Integer.parseInt(vod.group(3));
            if (v != null && line < v.lines.size() && episode >= 1 && episode <= v.episodes) pitch = 220 + 10 * episode + 5 * line;
        } else if (live.matches()) {
            Data.Channel c = data.channel(live.group(1));
            int line = Integer.parseInt(live.group(2));
            if (c != null && line < c.lines) pitch = 440 + 40 * data.channels.indexOf(c) + 5 * line;
        }
        if (pitch == 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "audio/wav", wav(pitch, vod.matches() ? 120 : 1));
    }

    String channelUrl(Data.Channel c, int line) {
        return url("/media/live/" + c.epg_id + "/" + line + ".wav");
    }

    /** 8 kHz, 8-bit mono PCM. */
    private static byte[] wav(int pitch, int seconds) {
        int rate = 8000, size = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + size, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, size, 4);
        for (int i = 0; i < size; i++) out.write(128 + (int) (60 * Math.sin(2 * Math.PI * pitch * i / rate)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}

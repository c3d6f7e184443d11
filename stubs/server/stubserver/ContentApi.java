package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own server (test scope, never shipped): the content calls, computed from
 * the videos, categories, topics and channels of the data file.
 *
 * - api.php/{base_host}/top: the home recommendations, the most watched videos (family theme);
 * - api.php/{base_host}/top?type=X: a category page: its filters, a row per topic and its videos by hits;
 * - api.php/{base_host}/typepic?type=X: the category's wallpaper;
 * - api.php/{base_host}/Rank: each category's videos ranked by hits;
 * - danmu?id=V: the video's danmaku in time order, as [time, type, color, author, text, pool, size];
 * - live/playlist.m3u and live/playlist.txt: the channels and their lines;
 * - epg?ch=NAME_OR_ID&date=yyyy-MM-dd: the channel's programmes that day (weekday or weekend schedule).
 * The home calls' data, sign, time, key and os fields carry no information and are not read.
 */
final class ContentApi {

    private final StubServer server;
    private final Data data;

    ContentApi(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    void api(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String type = query.get("type");
        Data.Category category = type == null ? null : data.category(type);
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        if (path.equals(data.server.base_host + "/top") && type == null) {
            body.add("data", recommendations(byHits(data.videos), 9, false));
        } else if (path.equals(data.server.base_host + "/top") && category != null) {
            page(body, category);
        } else if (path.equals(data.server.base_host + "/typepic") && category != null) {
            body.addProperty("type_pic", server.url("/img/960x540/" + category.color + ".png"));
        } else if (path.equals(data.server.base_host + "/Rank")) {
            JsonArray ranks = new JsonArray();
            for (Data.Category c : data.categories) {
                JsonObject rank = new JsonObject();
                rank.addProperty("type_en", c.type_en);
                rank.addProperty("type_name", c.type_name);
                JsonArray list = new JsonArray();
                for (Data.Video v : byHits(of(c))) list.add(vodInfo(v));
                rank.add("list", list);
                ranks.add(rank);
            }
            body.addProperty("msg", "ok");
            body.add("data", ranks);
        } else {
            body.addProperty("code", 404);
            body.addProperty("msg", type != null ? "分类不存在" : "接口不存在");
        }
        StubServer.json(ex, body);
    }

    /** A category page. A category without videos offers the two most watched videos of all as fallback cards. */
    private void page(JsonObject body, Data.Category c) {
        List<Data.Video> videos = byHits(of(c));
        body.addProperty("status", "1");
        body.addProperty("msg", "ok");
        body.addProperty("sort_title", c.sort_title);
        body.addProperty("type_pic", server.url("/img/960x540/" + c.color + ".png"));
        JsonArray filters = new JsonArray();
        for (String f : c.filters) {
            JsonObject button = new JsonObject();
            button.addProperty("name", f);
            button.addProperty("type_id", String.valueOf(data.categories.indexOf(c) + 1));
            button.addProperty("type_en", c.type_en);
            button.addProperty("filter_class", f);
            filters.add(button);
        }
        body.add("filter_buttons", filters);
        JsonArray topics = new JsonArray();
        for (Data.Topic t : videos.isEmpty() ? List.<Data.Topic>of() : data.topics) {
            JsonObject topic = new JsonObject();
            topic.addProperty("topic_id", t.id);
            topic.addProperty("topic_name", t.name);
            topic.addProperty("topic_keyword", t.keyword);
            topic.addProperty("topic_sub", t.sub);
            topic.addProperty("display_mode", t.display_mode);
            topic.addProperty("topic_pic", server.url("/img/480x270/" + c.color + ".png"));
            List<Data.Video> sorted = new ArrayList<>(videos);
            if (t.sort.equals("score")) sorted.sort(Comparator.comparing((Data.Video v) -> Double.parseDouble(v.score)).reversed());
            if (t.sort.equals("year")) sorted.sort(Comparator.comparing((Data.Video v) -> v.year).reversed());
            JsonArray list = new JsonArray();
            for (Data.Video v : sorted) {
                JsonObject video = new JsonObject();
                video.addProperty("title", v.name);
                video.addProperty("state", v.state);
                video.addProperty("score", v.score);
                video.addProperty("pic", poster(v));
                video.addProperty("pic_slide", server.url("/img/480x270/" + v.color + ".png"));
                video.addProperty("nextlink", nextlink(v));
                list.add(video);
            }
            topic.add("videos", list);
            topics.add(topic);
        }
        body.add("topics", topics);
        body.add("data", videos.isEmpty() ? recommendations(byHits(data.videos), 2, true) : recommendations(videos, videos.size(), false));
    }

    private JsonArray recommendations(List<Data.Video> videos, int count, boolean fallback) {
        JsonArray items = new JsonArray();
        for (Data.Video v : videos.subList(0, Math.min(count, videos.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", v.id);
            item.addProperty("tjid", v.id);
            item.addProperty("tjinfo", v.name);
            item.addProperty("tjtype", v.type);
            item.addProperty("tjpicur", poster(v));
            item.addProperty("tjurl", nextlink(v));
            item.addProperty("state", v.state);
            item.addProperty("type_name", data.category(v.type).type_name);
            item.addProperty("year", v.year);
            item.addProperty("area", v.area);
            item.addProperty("actor", v.actor);
            item.addProperty("content", v.blurb);
            item.addProperty("intro", v.blurb);
            item.addProperty("score", v.score);
            item.addProperty("hits", v.hits);
            item.addProperty("is_vip", v.vip);
            item.addProperty("is_fallback", fallback ? "1" : "0");
            items.add(item);
        }
        return items;
    }

    /** A video as the rank list gives it (vod.domain.VodDataInfo). */
    JsonObject vodInfo(Data.Video v) {
        JsonObject info = new JsonObject();
        info.addProperty("id", v.id);
        info.addProperty("name", v.name);
        info.addProperty("title", v.name);
        info.addProperty("type_name", data.category(v.type).type_name);
        info.addProperty("type", v.genre);
        info.addProperty("year", v.year);
        info.addProperty("blurb", v.blurb);
        info.addProperty("pic", poster(v));
        info.addProperty("pic_url", poster(v));
        info.addProperty("state", v.state);
        info.addProperty("remarks", v.state);
        info.addProperty("score", v.score);
        info.addProperty("nextlink", nextlink(v));
        info.addProperty("hits", v.hits);
        return info;
    }

    private String poster(Data.Video v) {
        return server.url("/img/300x420/" + v.color + ".png");
    }

    /** The detail link, in the form the rank page falls back to when a video has none. */
    private static String nextlink(Data.Video v) {
        return "?ac=detail&ids=" + v.id;
    }

    private List<Data.Video> of(Data.Category c) {
        List<Data.Video> list = new ArrayList<>();
        for (Data.Video v : data.videos) if (v.type.equals(c.type_en)) list.add(v);
        return list;
    }

    private static List<Data.Video> byHits(List<Data.Video> videos) {
        List<Data.Video> sorted = new ArrayList<>(videos);
        sorted.sort(Comparator.comparingInt((Data.Video v) -> v.hits).reversed());
        return sorted;
    }

    /** The calls outside api.php; false when the path is none of them. */
    boolean other(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (path.equals("/danmu")) {
            Data.Video v = data.video(String.valueOf(query.get("id")));
            if (v == null) return false;
            List<List<Object>> lines = new ArrayList<>(v.danmaku);
            lines.sort(Comparator.comparingDouble(d -> ((Number) d.get(0)).doubleValue()));
            JsonArray array = new JsonArray();
            for (List<Object> d : lines) {
                JsonArray item = new JsonArray();
                for (Object o : d) {
                    if (o instanceof Number) item.add((Number) o);
                    else item.add(String.valueOf(o));
                }
                item.add(v.id);
                item.add("25px");
                array.add(item);
            }
            StubServer.json(ex, array);
        } else if (path.equals("/live/playlist.m3u") || path.equals("/live/playlist.txt")) {
            boolean m3u = path.endsWith(".m3u");
            StringBuilder text = new StringBuilder(m3u ? "#EXTM3U\n" : "");
            String group = null;
            for (Data.Channel c : data.channels) {
                if (!m3u && !c.group.equals(group)) text.append(group = c.group).append(",#genre#\n");
                for (int line = 0; line < c.lines; line++) {
                    if (m3u) {
                        text.append("#EXTINF:-1 tvg-id=\"").append(c.epg_id).append("\" tvg-name=\"").append(c.name)
                                .append("\" tvg-logo=\"").append(server.url("/img/200x200/" + c.color + ".png"))
                                .append("\" group-title=\"").append(c.group).append("\",").append(c.name).append('\n');
                    } else {
                        text.append(c.name).append(',');
                    }
                    text.append(server.channelUrl(c, line)).append('\n');
                }
            }
            StubServer.send(ex, 200, (m3u ? "audio/x-mpegurl" : "text/plain") + "; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/epg")) {
            epg(ex, data.channel(String.valueOf(query.get("ch"))), query.get("date"));
        } else {
            return false;
        }
        return true;
    }

    private void epg(HttpExchange ex, Data.Channel c, String date) throws IOException {
        JsonObject body = new JsonObject();
        LocalDate day;
        try {
            day = LocalDate.parse(String.valueOf(date));
        } catch (DateTimeParseException e) {
            day = null;
        }
        JsonArray programmes = new JsonArray();
        if (c != null && day != null) {
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            List<List<String>> schedule = weekend ? c.weekend : c.weekday;
            for (int i = 0; i < schedule.size(); i++) {
                JsonObject p = new JsonObject();
                p.addProperty("start", schedule.get(i).get(0));
                p.addProperty("end", i + 1 < schedule.size() ? schedule.get(i + 1).get(0) : "23:59");
                p.addProperty("title", schedule.get(i).get(1));
                programmes.add(p);
            }
            body.addProperty("channel", c.name);
            body.addProperty("date", day.toString());
        }
        body.addProperty("code", c == null ? 404 : day == null ? 400 : 200);
        body.add("epg_data", programmes);
        StubServer.json(ex, body);
    }
}

package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the app's own server (test scope, never shipped): the video detail call that the
 * detail page makes with a video's link, api.php/{base_host}/vod?ac=detail&ids=ID. It answers the
 * video of the data file with its lines, each line's episodes and their media, its danmaku
 * address, and for a VIP video the trial length (vod_trial_seconds); an unknown id answers 404.
 */
final class VodApi {

    private final StubServer server;
    private final Data data;

    VodApi(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    void detail(HttpExchange ex, Map<String, String> query) throws IOException {
        Data.Video v = "detail".equals(query.get("ac")) ? data.video(String.valueOf(query.get("ids"))) : null;
        JsonObject body = new JsonObject();
        body.addProperty("code", v == null ? 404 : 200);
        body.addProperty("msg", v == null ? "影片不存在" : "ok");
        if (v != null) {
            JsonObject video = new JsonObject();
            video.addProperty("id", v.id);
            video.addProperty("name", v.name);
            video.addProperty("pic", server.url("/img/300x420/" + v.color + ".png"));
            video.addProperty("type", v.type);
            video.addProperty("type_name", data.category(v.type).type_name);
            video.addProperty("class", v.genre);
            video.addProperty("year", v.year);
            video.addProperty("area", v.area);
            video.addProperty("actor", v.actor);
            video.addProperty("score", v.score);
            video.addProperty("state", v.state);
            video.addProperty("blurb", v.blurb);
            video.addProperty("vip", v.vip);
            video.addProperty("trial", v.vip == 1 ? data.vod_trial_seconds : 0);
            video.addProperty("danmu", server.url("/danmu?id=" + v.id));
            JsonArray lines = new JsonArray();
            for (int line = 0; line < v.lines.size(); line++) {
                JsonArray episodes = new JsonArray();
                for (int ep = 1; ep <= v.episodes; ep++) {
                    JsonObject episode = new JsonObject();
                    episode.addProperty("title", v.episodes == 1 ? "正片" : "第" + ep + "集");
                    episode.addProperty("url", server.url("/media/vod/" + v.id + "/" + line + "/" + ep + ".wav"));
                    episodes.add(episode);
                }
                JsonObject source = new JsonObject();
                source.addProperty("name", v.lines.get(line));
                source.add("episodes", episodes);
                lines.add(source);
            }
            video.add("lines", lines);
            body.add("data", video);
        }
        StubServer.json(ex, body);
    }
}

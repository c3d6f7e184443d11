package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the app's own server (test scope, never shipped): the live calls, computed from the
 * "live" part of the data file and its channels.
 *
 * - api.php/{base_host}/live: the live config, with the app's Authorization header: the interface
 *   sources (playlists on this server, the web-live list), the EPG address pattern, the encrypted
 *   categories without their passwords, and the web-live categories and channels;
 * - api.php/{base_host}/live_unlock, a form of id and password: 200 when the password opens that
 *   encrypted category, 403 otherwise;
 * - live/backup.txt: the backup channels, a TXT list whose lines lead to media this server lacks.
 */
final class LiveApi {

    private final StubServer server;
    private final JsonObject live;

    LiveApi(StubServer server) {
        this.server = server;
        this.live = server.data.live;
    }

    void handle(HttpExchange ex, String path, Map<String, String> form) throws IOException {
        if (path.equals("/live/backup.txt")) {
            StringBuilder text = new StringBuilder();
            String group = null;
            for (JsonElement e : live.getAsJsonArray("backup")) {
                JsonObject c = e.getAsJsonObject();
                if (!c.get("group").getAsString().equals(group)) text.append(group = c.get("group").getAsString()).append(",#genre#\n");
                for (int line = 0; line < c.get("lines").getAsInt(); line++) {
                    text.append(c.get("name").getAsString()).append(',')
                            .append(server.url("/media/live/" + c.get("id").getAsString() + "/" + line + ".wav")).append('\n');
                }
            }
            StubServer.send(ex, 200, "text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject body = new JsonObject();
        if (!server.data.server.authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            body.addProperty("code", 401);
            body.addProperty("msg", "未授权的请求");
        } else if (path.endsWith("/live_unlock")) {
            JsonObject category = null;
            for (JsonElement e : live.getAsJsonArray("encrypted_categories")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(form.get("id"))) category = e.getAsJsonObject();
            }
            boolean open = category != null && category.get("password").getAsString().equals(form.get("password"));
            body.addProperty("code", open ? 200 : 403);
            body.addProperty("msg", open ? "解锁成功" : category == null ? "分类不存在" : "密码错误");
        } else {
            body.addProperty("code", 200);
            body.addProperty("epg_api", server.url("/epg?ch={name}&date={date}"));
            JsonArray sources = new JsonArray();
            for (JsonElement e : live.getAsJsonArray("interfaces")) {
                JsonObject source = e.getAsJsonObject().deepCopy();
                if (source.has("path")) source.addProperty("url", server.url(source.remove("path").getAsString()));
                sources.add(source);
            }
            body.add("interfaces", sources);
            JsonArray categories = new JsonArray();
            for (JsonElement e : live.getAsJsonArray("encrypted_categories")) {
                JsonObject category = e.getAsJsonObject().deepCopy();
                category.remove("password");
                categories.add(category);
            }
            body.add("encrypted_categories", categories);
            JsonObject web = live.getAsJsonObject("weblive").deepCopy();
            for (JsonElement e : web.getAsJsonArray("channels")) {
                JsonObject c = e.getAsJsonObject();
                Data.Channel channel = server.data.channel(c.remove("channel").getAsString());
                c.addProperty("logo", server.url("/img/200x200/" + channel.color + ".png"));
                JsonObject params = new JsonObject();
                params.addProperty("url", server.channelUrl(channel, 0));
                c.add("params", params);
            }
            body.add("weblive", web);
        }
        StubServer.json(ex, body);
    }
}

package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for the app's own server (test scope, never shipped): the home screen's category row,
 * api.php/{base_host}/category, from the categories of the data file in their order, after the live
 * category (LIVE, sort 0, named by the "home" key's live) when the data has channels, with the
 * switches of its "home" key: section_enable (category pages shown inline) and
 * category_jump_enable (a click opens the category screen).
 */
final class HomeApi {

    private final Data data;

    HomeApi(StubServer server) {
        this.data = server.data;
    }

    void category(HttpExchange ex) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.addProperty("msg", "ok");
        JsonArray list = new JsonArray();
        if (!data.channels.isEmpty()) {
            JsonObject live = new JsonObject();
            live.addProperty("type_en", "LIVE");
            live.addProperty("type_name", data.home.live);
            live.addProperty("sort", 0);
            list.add(live);
        }
        for (Data.Category c : data.categories) {
            JsonObject item = new JsonObject();
            item.addProperty("type_en", c.type_en);
            item.addProperty("type_name", c.type_name);
            item.addProperty("sort", data.categories.indexOf(c) + 1);
            list.add(item);
        }
        body.add("list", list);
        body.addProperty("section_enable", data.home.section_enable);
        body.addProperty("category_jump_enable", data.home.category_jump_enable);
        StubServer.json(ex, body);
    }
}

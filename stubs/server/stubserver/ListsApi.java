package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's own server (test scope, never shipped): the calls of the search and
 * category screens, computed from the videos and categories of the data file.
 *
 * - api.php/{base_host}/search?wd=K&type=T&page=N: the videos of category T (any for ALL) whose
 *   name, actor, class, area or year holds K, whatever its case;
 * - api.php/{base_host}/list?type=T&class=C&page=N: category T's videos of class C (all for an
 *   empty C), with the category's filter classes.
 * Both answer page N (from 1) of the videos by hits, list_page_size a page, with the page count.
 */
final class ListsApi {

    private final Data data;
    private final ContentApi content;

    ListsApi(StubServer server, ContentApi content) {
        this.data = server.data;
        this.content = content;
    }

    /** False when the path is neither call. */
    boolean api(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        boolean search = path.equals(data.server.base_host + "/search");
        if (!search && !path.equals(data.server.base_host + "/list")) return false;
        String type = query.getOrDefault("type", "");
        String keyword = query.getOrDefault("wd", "").toLowerCase(Locale.ROOT);
        String genre = query.getOrDefault("class", "");
        Data.Category category = data.category(type);
        JsonObject body = new JsonObject();
        if (search ? keyword.isEmpty() : category == null) {
            body.addProperty("code", search ? 400 : 404);
            body.addProperty("msg", search ? "缺少关键词" : "分类不存在");
            StubServer.json(ex, body);
            return true;
        }
        List<Data.Video> found = new ArrayList<>();
        for (Data.Video v : data.videos) {
            if (search ? (type.isEmpty() || type.equals("ALL") || v.type.equals(type)) && matches(v, keyword)
                    : v.type.equals(type) && (genre.isEmpty() || genre.equals(v.genre))) found.add(v);
        }
        found.sort(Comparator.comparingInt((Data.Video v) -> v.hits).reversed());
        int size = data.list_page_size;
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonArray list = new JsonArray();
        for (Data.Video v : found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()))) {
            JsonObject info = content.vodInfo(v);
            info.addProperty("type_en", v.type);
            list.add(info);
        }
        body.addProperty("code", 200);
        body.addProperty("msg", "ok");
        body.addProperty("page", page);
        body.addProperty("pagecount", (found.size() + size - 1) / size);
        body.add("list", list);
        if (!search) {
            JsonArray filters = new JsonArray();
            for (String f : category.filters) filters.add(f);
            body.add("filters", filters);
        }
        StubServer.json(ex, body);
        return true;
    }

    private static boolean matches(Data.Video v, String keyword) {
        for (String field : new String[]{v.name, v.actor, v.genre, v.area, v.year}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(keyword)) return true;
        }
        return false;
    }
}

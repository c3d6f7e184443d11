package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's own server (test scope, never shipped): the content of its data file,
 * stubs/server/data.json, as Gson reads it. Users, their points, VIP expiry and cloud records
 * change while the server runs; the file itself is never written.
 */
class Data {

    static final Path FILE = Path.of("stubs", "server", "data.json");

    Server server;
    JsonObject ini;
    Update update;
    JsonObject cloud_sync;
    List<User> users = new ArrayList<>();
    int card_days;
    List<JsonObject> fen_options = new ArrayList<>();
    /** The VIP goods that the VIP page sells (act=goods). */
    List<JsonObject> goods = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Topic> topics = new ArrayList<>();
    List<Video> videos = new ArrayList<>();
    /** Seconds of a VIP video that a user without VIP may watch. */
    int vod_trial_seconds;
    /** Videos on a page of the search and category-list answers. */
    int list_page_size;
    List<Channel> channels = new ArrayList<>();
    Home home;
    JsonObject live;

    /** The server's own settings: where it listens, the app id, token, cipher mode and keys. */
    static class Server {
        String address;
        String app;
        String base_host;
        String authorization;
        int encrypt_type;
        String rc4_key;
        String aes_key;
        String aes_iv;
        String app_key;
        String rsa_private_key;
    }

    /** The home screen's switches: category pages inline (1) or not, a category click opening its screen (1) or not; the live category's name. */
    static class Home {
        int section_enable;
        int category_jump_enable;
        String live;
    }

    static class Update {
        String version;
        List<String> notes;
        String apk;
        int compel;
    }

    static class User {
        String id;
        String user;
        String password;
        String name;
        String email;
        int phone;
        /** VIP expiry in Unix seconds as text; "0" none, "999999999" for ever. */
        String vip;
        int fen;
        List<JsonObject> history = new ArrayList<>();
        List<JsonObject> favorite = new ArrayList<>();
        /** Set only by a test's own call (StubServer.setPaid); purchases are refused without it. */
        transient boolean paid;
    }

    static class Category {
        String type_en;
        String type_name;
        String sort_title;
        String color;
        List<String> filters = new ArrayList<>();
    }

    /** A topic row shown on every category page, its videos ordered by the field named in sort. */
    static class Topic {
        String id;
        String name;
        String keyword;
        String sub;
        String display_mode;
        String sort;
    }

    static class Video {
        String id;
        String name;
        String type;
        @SerializedName("class")
        String genre;
        String year;
        String area;
        String actor;
        String score;
        int hits;
        String state;
        int vip;
        String color;
        String blurb;
        int episodes;
        List<String> lines = new ArrayList<>();
        /** [time in seconds, "top"|"right"|"bottom", "#RRGGBB", author, text] */
        List<List<Object>> danmaku = new ArrayList<>();
    }

    static class Channel {
        String name;
        String group;
        String epg_id;
        String color;
        int lines;
        /** [["HH:mm", title]...] for Monday to Friday, and for Saturday and Sunday. */
        List<List<String>> weekday;
        List<List<String>> weekend;
    }

    static Data load() {
        try (Reader in = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + FILE.toAbsolutePath(), e);
        }
    }

    User user(String name) {
        for (User u : users) if (u.user.equals(name)) return u;
        return null;
    }

    Category category(String typeEn) {
        for (Category c : categories) if (c.type_en.equals(typeEn)) return c;
        return null;
    }

    Video video(String id) {
        for (Video v : videos) if (v.id.equals(id)) return v;
        return null;
    }

    Channel channel(String nameOrEpgId) {
        for (Channel c : channels) if (c.name.equals(nameOrEpgId) || c.epg_id.equals(nameOrEpgId)) return c;
        return null;
    }
}

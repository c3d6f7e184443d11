/*
 * Serves the account calls of a test server. api() refuses a request unless its app, Authorization
 * header, decrypted data and sign all match data.server; it then splits the decrypted text into
 * fields at & and = and dispatches on act. cloudSync() instead takes a plain form, checks the
 * account and password, and reads, replaces, clears or edits that user's history or favourite
 * records. Logins, used cards, new users, points and VIP times are kept in this object's maps and
 * in the Data it shares with StubServer.
 */
package stubserver;

import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.Rsa;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's own server (test scope, never shipped): the account calls.
 *
 * api.php?app={app}&act={act}, a form of data = the request text encrypted in the server's cipher
 * mode (1 RC4, 2 RSA, 3 AES; the app's ciphers) and sign = md5(text + "&" + app key), with the
 * Authorization header. Answers are {"code", "msg"}; msg is encrypted the same way, as the callers
 * decrypt it: ini answers plain JSON, get_fen plain text, the others encrypted JSON (logon, fen)
 * or encrypted URL-encoded text.
 *
 * cloudsync_api.php, a plain form of account, password and action: each user's history and
 * favourites, kept while the server runs.
 */
final class AccountApi {

    private static final Gson GSON = new Gson();
    private static final String FOREVER = "999999999";

    private final StubServer server;
    private final Data data;
    private final Map<String, Data.User> tokens = new HashMap<>();
    private final Set<String> usedCards = new HashSet<>();

    AccountApi(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    void api(HttpExchange ex, Map<String, String> query, Map<String, String> form) throws IOException {
        String act = String.valueOf(query.get("act"));
        Data.Server s = data.server;
        if (!s.app.equals(query.get("app"))) {
            refuse(ex, act, 404, "应用不存在");
            return;
        }
        if (!s.authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            refuse(ex, act, 401, "未授权的请求");
            return;
        }
        String text = decrypt(form.get("data"));
        if (text == null || text.isEmpty()) {
            refuse(ex, act, 400, "数据解密失败");
            return;
        }
        if (!SignUtils.sign(text + "&" + s.app_key).equals(form.get("sign"))) {
            refuse(ex, act, 403, "签名错误");
            return;
        }
        // The app does not URL-encode the text before encrypting it.
        Map<String, String> p = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        switch (act) {
            case "ini":
                ini(ex);
                break;
            case "user_logon":
                logon(ex, p.get("account"), p.get("password"));
                break;
            case "user_reg":
                register(ex, p.get("user"), p.get("password"));
                break;
            case "card":
                card(ex, data.user(String.valueOf(p.get("account"))), String.valueOf(p.get("kami")));
                break;
            case "fen":
                answer(ex, 200, encrypt(GSON.toJson(data.fen_options)));
                break;
            case "get_fen":
                exchange(ex, tokens.get(p.get("token")), p.get("fid"));
                break;
            case "goods":
                answer(ex, 200, encrypt(GSON.toJson(data.goods)));
                break;
            default:
                refuse(ex, act, 404, "未知操作");
        }
    }

    /** The update check and the settings the server owns, as plain JSON. */
    private void ini(HttpExchange ex) throws IOException {
        JsonObject msg = data.ini.deepCopy();
        msg.addProperty("app_bb", data.update.version);
        msg.addProperty("app_nshow", String.join(";", data.update.notes));
        msg.addProperty("app_nurl", server.url("/files/" + data.update.apk));
        msg.addProperty("compel", data.update.compel);
        answer(ex, 200, msg.toString());
    }

    private void logon(HttpExchange ex, String account, String password) throws IOException {
        Data.User u = data.user(String.valueOf(account));
        if (u == null || !u.password.equals(password)) {
            refuse(ex, "user_logon", 201, "账号或密码错误");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JsonObject info = new JsonObject();
        info.addProperty("id", u.id);
        info.addProperty("pic", server.url("/img/120x120/" + String.format("%06x", u.user.hashCode() & 0xffffff) + ".png"));
        info.addProperty("name", u.name);
        info.addProperty("vip", u.vip);
        info.addProperty("fen", String.valueOf(u.fen));
        info.addProperty("email", u.email);
        info.addProperty("user", u.user);
        info.addProperty("phone", u.phone);
        info.addProperty("Exit", 1);
        JsonObject msg = new JsonObject();
        msg.addProperty("token", token);
        msg.add("info", info);
        answer(ex, 200, encrypt(msg.toString()));
    }

    /** A new user has no VIP and no points. */
    private void register(HttpExchange ex, String name, String password) throws IOException {
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            refuse(ex, "user_reg", 201, "用户名和密码不能为空");
        } else if (data.user(name) != null) {
            refuse(ex, "user_reg", 201, "用户名已存在");
        } else {
            Data.User u = new Data.User();
            u.id = String.valueOf(data.users.size() + 1);
            u.user = name;
            u.password = password;
            u.name = name;
            u.email = "";
            u.vip = "0";
            data.users.add(u);
            answer(ex, 200, encryptText("注册成功"));
        }
    }

    /** A recharge card goes through only for a user that a test marked paid; each card once. */
    private void card(HttpExchange ex, Data.User u, String kami) throws IOException {
        if (u == null) {
            refuse(ex, "card", 201, "账号不存在");
        } else if (!kami.matches("\\d{4,32}")) {
            refuse(ex, "card", 201, "卡密格式错误");
        } else if (!u.paid) {
            refuse(ex, "card", 201, "卡密无效或未支付");
        } else if (!usedCards.add(kami)) {
            refuse(ex, "card", 201, "卡密已被使用");
        } else {
            extendVip(u, data.card_days * 86400L);
            answer(ex, 200, encryptText("充值成功，VIP有效期至" + until(u)));
        }
    }

    /** Points buy VIP hours only for a user that a test marked paid. Its failure text is not encrypted. */
    private void exchange(HttpExchange ex, Data.User u, String gid) throws IOException {
        JsonObject option = null;
        for (JsonObject o : data.fen_options) if (o.get("gid").getAsString().equals(gid)) option = o;
        int cost = option == null ? 0 : Math.abs(option.get("fen_num").getAsInt());
        if (u == null) {
            refuse(ex, "get_fen", 201, "登录已失效，请重新登录");
        } else if (option == null) {
            refuse(ex, "get_fen", 201, "兑换项不存在");
        } else if (!u.paid) {
            refuse(ex, "get_fen", 201, "积分兑换未开通");
        } else if (u.fen < cost) {
            refuse(ex, "get_fen", 201, "积分不足");
        } else {
            u.fen -= cost;
            extendVip(u, option.get("vip_num").getAsInt() * 3600L);
            answer(ex, 200, "兑换成功，VIP有效期至" + until(u));
        }
    }

    private static void extendVip(Data.User u, long seconds) {
        if (FOREVER.equals(u.vip)) return;
        long now = System.currentTimeMillis() / 1000, current;
        try {
            current = Long.parseLong(u.vip);
        } catch (NumberFormatException e) {
            current = 0;
        }
        u.vip = String.valueOf(Math.max(now, current) + seconds);
    }

    private static String until(Data.User u) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(u.vip) * 1000));
    }

    private void refuse(HttpExchange ex, String act, int code, String text) throws IOException {
        answer(ex, code, act.equals("ini") || act.equals("get_fen") ? text : encryptText(text));
    }

    private static void answer(HttpExchange ex, int code, String msg) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        StubServer.json(ex, body);
    }

    private String encryptText(String text) {
        return encrypt(URLEncoder.encode(text, StandardCharsets.UTF_8));
    }

    /** RSA answers are encrypted with the private key; the app decrypts them with the public one. */
    private String encrypt(String text) {
        Data.Server s = data.server;
        try {
            switch (s.encrypt_type) {
                case 1: return Rc4.encry_RC4_string(text, s.rc4_key);
                case 2: return Rsa.encrypt_Rsa(text, s.rsa_private_key);
                case 3: return AES.encrypt_Aes(s.aes_key, text, s.aes_iv);
                default: throw new IllegalStateException("cipher mode " + s.encrypt_type);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String text) {
        Data.Server s = data.server;
        if (text == null) return null;
        switch (s.encrypt_type) {
            case 1: return Rc4.decry_RC4(text, s.rc4_key);
            case 2: return Rsa.decrypt_Rsa(text, s.rsa_private_key);
            case 3: return AES.decrypt_Aes(s.aes_key, text, s.aes_iv);
            default: return null;
        }
    }

    void cloudSync(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject body = new JsonObject();
        String app = form.get("app");
        Data.User u = data.user(String.valueOf(form.get("account")));
        String action = String.valueOf(form.get("action"));
        List<JsonObject> records = u == null ? null
                : action.endsWith("favorite") || "favorite".equals(form.get("type")) ? u.favorite : u.history;
        body.addProperty("code", 200);
        if (app != null && !app.equals(data.server.app)) {
            body.addProperty("code", 404);
            body.addProperty("msg", "应用不存在");
        } else if (u == null || !u.password.equals(form.get("password"))) {
            body.addProperty("code", 401);
            body.addProperty("msg", "账号或密码错误");
        } else if (action.equals("get_config")) {
            body.add("data", data.cloud_sync);
        } else if (action.equals("get_history") || action.equals("get_favorite")) {
            JsonObject result = new JsonObject();
            JsonArray array = new JsonArray();
            long latest = 0;
            for (JsonObject r : records) {
                array.add(r);
                latest = Math.max(latest, r.has("time") ? Long.parseLong(r.get("time").getAsString()) : 0);
            }
            result.add("records", array);
            result.addProperty("latest_time", latest);
            body.add("data", result);
        } else if (action.equals("sync_history") || action.equals("sync_favorite")) {
            records.clear();
            for (JsonElement r : JsonParser.parseString(form.get("records")).getAsJsonArray()) records.add(r.getAsJsonObject());
            body.addProperty("msg", "已同步" + records.size() + "条");
        } else if (action.equals("clear_history") || action.equals("clear_favorite")) {
            records.clear();
            body.addProperty("msg", "已清空");
        } else if (action.equals("delete_record") || action.equals("upload_record")) {
            JsonObject record = action.equals("upload_record") ? JsonParser.parseString(form.get("record")).getAsJsonObject() : null;
            String id = record != null ? record.get("album_id").getAsString() : form.get("album_id");
            JsonElement type = record != null ? record.get("album_type")
                    : form.containsKey("album_type") ? new JsonPrimitive(form.get("album_type")) : null;
            records.removeIf(r -> r.get("album_id").getAsString().equals(id) && (type == null || type.equals(r.get("album_type"))));
            if (record != null) records.add(record);
            body.addProperty("msg", record != null ? "已上传" : "已删除");
        } else {
            body.addProperty("code", 400);
            body.addProperty("msg", "未知操作");
        }
        StubServer.json(ex, body);
    }
}

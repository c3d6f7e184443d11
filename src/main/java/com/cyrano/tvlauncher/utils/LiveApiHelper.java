/*
 * Fetches the live TV config from the app's server and keeps its side data in static fields for
 * synchronous lookups. loadLiveData sends the request built by request, runs readConfig to refresh
 * the EPG pattern, encrypted categories and web-live lists, then reports either the interface
 * sources or the parsed channels. The unlock calls check a category password on the server and
 * remember unlocked categories in their own preferences file, apart from the config. Until the
 * first config arrives the getters give "", null or empty lists.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.application.MyApplication;
import com.cyrano.tvlauncher.application.MyVolley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 直播接口：直播配置（接口源或频道列表）、接口权限、加密分类及其密码校验、EPG地址、网页直播频道。
 * The config comes from {Api_url}/api.php/{BASE_HOST}/live; what it holds besides the channels or
 * sources is kept here for the synchronous getters.
 */
public class LiveApiHelper {
    private static final String TAG = "LiveApiHelper";
    /** Forever, as the server writes a permanent membership. */
    private static final String VIP_FOREVER = "999999999";

    /**
     * Replaced on each config that passes the code check; read by getEpgApi and buildEpgUrl.
     */
    private static String epgApi = "";
    /**
     * Only stored and returned here; nothing in this class checks it against the number of
     * sources.
     */
    private static int currentSourceIndex = 0;
    /**
     * These lists are final and refilled in place by readConfig, so a list handed out earlier
     * shows the new contents after the next load.
     */
    private static final List<EncryptedCategory> encryptedCategories = new ArrayList<>();
    private static final List<WebLiveChannelInfo> webLiveChannels = new ArrayList<>();
    private static final List<WebLiveCategory> webLiveCategories = new ArrayList<>();

    /**
     * One entry of the config's channels array, its playable addresses in lines; the vip, vipLevel
     * and trial values are copied from the server as they stand.
     */
    public static class LiveChannel {
        public String name;
        public String category;
        public String epgId;
        public String logo;
        public int categoryId;
        public int vip;
        public int vipLevel;
        public boolean trialEnabled;
        public int trialTime;
        public List<LiveLine> lines = new ArrayList<>();

        public static class LiveLine {
            public String name;
            public String url;

            public LiveLine(String name, String url) {
                this.name = name;
                this.url = url;
            }
        }
    }

    /** 接口源：type 为 m3u、weblive，其余按 TXT 读取 */
    public static class InterfaceSource {
        public String name;
        public String url;
        public String type;
        public int vip;
        /** Channels whose name or group contains one of these words are left out. */
        public List<String> filter = new ArrayList<>();

        /**
         * Any positive vip marks the source as members-only, which checkInterfacePermission
         * enforces.
         */
        public boolean isVipInterface() {
            return vip > 0;
        }

        /**
         * Matches are plain, case-sensitive substrings: with filter ["test"] a title "News test"
         * is left out; an empty filter keeps every channel.
         */
        public boolean shouldFilterChannel(String title, String group) {
            for (String word : filter) {
                if ((title != null && title.contains(word)) || (group != null && group.contains(word))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * allowed starts false, so every path that does not set it refuses; reason is set only on
     * refusal.
     */
    public static class InterfacePermissionResult {
        public boolean allowed;
        public String reason;
    }

    public static class EncryptedCategory {
        public int id;
        public String name;
        public int vip;
        public int vipLevel;
        public boolean trialEnabled;
        public int trialTime;
    }

    public static class WebLiveChannelInfo {
        public String name;
        public String logo;
        public int categoryId;
        public int vip;
        public String player;
        public Map<String, String> params = new LinkedHashMap<>();

        /** weblive://{player}?k=v&..., the values URL-encoded. */
        public String buildWebLiveUrl() {
            StringBuilder url = new StringBuilder("weblive://").append(player);
            String sep = "?";
            for (Map.Entry<String, String> p : params.entrySet()) {
                url.append(sep).append(p.getKey()).append('=').append(encode(p.getValue()));
                sep = "&";
            }
            return url.toString();
        }
    }

    public static class WebLiveCategory {
        public int id;
        public String name;
    }

    /**
     * For one config only one of the three methods is called, unless a callback itself throws
     * inside loadLiveData.
     */
    public interface LiveDataCallback {
        void onSuccess(List<LiveChannel> channels, String source);
        void onError(String error);
        void onInterfaceMode(List<InterfaceSource> interfaces);
    }

    public interface VerifyCallback {
        void onResult(boolean success, String msg);
    }

    /** Fetches the live config; the callback runs on the main thread. */
    public static void loadLiveData(Context context, final LiveDataCallback callback) {
        MyVolley.getRequestQueue().add(request(context, Request.Method.GET, "/live", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject config = new JSONObject(response);
                    // A code other than 200 reports the server's msg, or the default text, and
                    // leaves the kept config data unchanged since readConfig has not run.
                    if (config.optInt("code") != 200) {
                        callback.onError(config.optString("msg", "直播配置错误"));
                        return;
                    }
                    // Runs before the mode is chosen, so the EPG pattern and category lists
                    // refresh whichever branch follows.
                    readConfig(config);
                    JSONArray sources = config.optJSONArray("interfaces");
                    // A non-empty interfaces array wins: the channels array is then ignored, and
                    // the sources are handed over without any permission check.
                    if (sources != null && sources.length() > 0) {
                        List<InterfaceSource> list = new ArrayList<>();
                        for (int i = 0; i < sources.length(); i++) {
                            JSONObject s = sources.getJSONObject(i);
                            InterfaceSource source = new InterfaceSource();
                            source.name = s.optString("name");
                            source.url = s.optString("url");
                            source.type = s.optString("type");
                            source.vip = s.optInt("vip");
                            source.filter = strings(s.optJSONArray("filter"));
                            list.add(source);
                        }
                        callback.onInterfaceMode(list);
                    } else {
                        // A missing channels array yields an empty list, still reported as success
                        // with source api.
                        callback.onSuccess(channels(config.optJSONArray("channels")), "api");
                    }
                } catch (Exception e) {
                    // This catch also takes exceptions thrown inside onInterfaceMode or onSuccess,
                    // which then lead to onError as well.
                    Logger.e(TAG, "直播配置解析失败: " + e.getMessage());
                    callback.onError("直播配置解析失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("直播配置请求失败");
            }
        }));
    }

    private static void readConfig(JSONObject config) throws Exception {
        epgApi = config.optString("epg_api", "");
        // Each list is cleared before refill, so categories from an earlier config do not linger;
        // if parsing throws midway, the lists keep what was read so far.
        encryptedCategories.clear();
        JSONArray cats = config.optJSONArray("encrypted_categories");
        // The null check in the loop condition makes a missing array run zero times.
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            EncryptedCategory cat = new EncryptedCategory();
            cat.id = c.optInt("id");
            cat.name = c.optString("name");
            cat.vip = c.optInt("vip");
            cat.vipLevel = c.optInt("vip_level");
            cat.trialEnabled = c.optInt("trial") == 1;
            cat.trialTime = c.optInt("trial_time");
            encryptedCategories.add(cat);
        }
        webLiveCategories.clear();
        webLiveChannels.clear();
        JSONObject web = config.optJSONObject("weblive");
        JSONArray webCats = web == null ? null : web.optJSONArray("categories");
        for (int i = 0; webCats != null && i < webCats.length(); i++) {
            WebLiveCategory cat = new WebLiveCategory();
            cat.id = webCats.getJSONObject(i).optInt("id");
            cat.name = webCats.getJSONObject(i).optString("name");
            webLiveCategories.add(cat);
        }
        JSONArray webChannels = web == null ? null : web.optJSONArray("channels");
        for (int i = 0; webChannels != null && i < webChannels.length(); i++) {
            JSONObject c = webChannels.getJSONObject(i);
            WebLiveChannelInfo info = new WebLiveChannelInfo();
            info.name = c.optString("name");
            info.logo = c.optString("logo");
            info.categoryId = c.optInt("category_id");
            info.vip = c.optInt("vip");
            info.player = c.optString("player");
            JSONObject params = c.optJSONObject("params");
            // Parameters are copied in the order the JSON object yields its keys, and
            // buildWebLiveUrl keeps that order.
            for (Iterator<String> keys = params == null ? null : params.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                info.params.put(key, params.getString(key));
            }
            webLiveChannels.add(info);
        }
    }

    /**
     * Every field falls back to the opt* defaults ("" or 0), so a channel without lines still
     * enters the list with none.
     */
    private static List<LiveChannel> channels(JSONArray array) throws Exception {
        List<LiveChannel> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            LiveChannel channel = new LiveChannel();
            channel.name = c.optString("name");
            channel.category = c.optString("category");
            channel.categoryId = c.optInt("category_id");
            channel.epgId = c.optString("epg_id");
            channel.logo = c.optString("logo");
            channel.vip = c.optInt("vip");
            channel.vipLevel = c.optInt("vip_level");
            channel.trialEnabled = c.optInt("trial") == 1;
            channel.trialTime = c.optInt("trial_time");
            JSONArray lines = c.optJSONArray("lines");
            for (int j = 0; lines != null && j < lines.length(); j++) {
                channel.lines.add(new LiveChannel.LiveLine(lines.getJSONObject(j).optString("name"), lines.getJSONObject(j).optString("url")));
            }
            list.add(channel);
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** A request to {Api_url}/api.php/{BASE_HOST}{path} with the app's Authorization header. */
    private static StringRequest request(Context context, int method, String path, final Map<String, String> params,
                                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The stored values are RC4-encrypted and decrypted on every call; the Authorization value
        // is fixed when the request is built, so a later change does not reach requests already
        // queued.
        final String authorization = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, "Authorization", ""), PrefKeys.RC4_KEY);
        // With path "/live" the address is {server}/api.php/{host}/live, all three parts read from
        // the preferences.
        String url = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.SERVER_URL, ""), PrefKeys.RC4_KEY)
                + "/api.php/" + Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, "BASE_HOST", ""), PrefKeys.RC4_KEY) + path;
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", authorization);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Null for the GET config request; Volley sends form fields only in a POST or PUT
                // body, as verifyEncryptPassword uses.
                return params;
            }
        };
        // Not cached, so each config load and each password check goes to the server.
        request.setShouldCache(false);
        return request;
    }

    public static int getCurrentSourceIndex() {
        return currentSourceIndex;
    }

    public static void setCurrentSourceIndex(int index) {
        currentSourceIndex = index;
    }

    /**
     * A free source is open to all; a VIP source needs a signed-in user whose membership (Unix
     * seconds, or the permanent value) has not run out.
     */
    public static InterfacePermissionResult checkInterfacePermission(InterfaceSource source) {
        InterfacePermissionResult result = new InterfacePermissionResult();
        // Free sources skip the login and membership checks entirely.
        if (!source.isVipInterface()) {
            result.allowed = true;
            return result;
        }
        // Login and membership are read straight from the cyrano preferences file.
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(sp.getString("userName", null))) {
            result.reason = "未登录";
            return result;
        }
        String vip = sp.getString("vip", "");
        try {
            // The permanent value is compared first; otherwise vip counts as Unix seconds and must
            // lie after now, and an empty or non-numeric vip is refused.
            result.allowed = VIP_FOREVER.equals(vip) || Long.parseLong(vip) > System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            result.allowed = false;
        }
        if (!result.allowed) {
            result.reason = "会员未开通或已过期";
        }
        return result;
    }

    /** The logo's own address; a channel without one has none (""). */
    public static String buildLogoUrl(String name, String logo) {
        // The name is not used; a null logo becomes "".
        return logo == null ? "" : logo;
    }

    /** Channels of the same name become one, whose lines are all their addresses in order. */
    public static List<LiveChannel> mergeDuplicateChannels(List<LiveChannel> channels) {
        // LinkedHashMap keeps each name at the place where it first appeared.
        Map<String, LiveChannel> byName = new LinkedHashMap<>();
        for (LiveChannel channel : channels) {
            LiveChannel first = byName.get(channel.name);
            if (first == null) {
                // The first channel of a name keeps its own fields; later ones only give lines,
                // and the first one's line list is changed in place.
                byName.put(channel.name, channel);
                continue;
            }
            // Lines are compared by url only: A with [u1, u2] followed by A with [u2, u3] merges
            // to A with [u1, u2, u3].
            for (LiveChannel.LiveLine line : channel.lines) {
                boolean known = false;
                for (LiveChannel.LiveLine have : first.lines) {
                    known |= have.url.equals(line.url);
                }
                if (!known) first.lines.add(line);
            }
        }
        return new ArrayList<>(byName.values());
    }

    public static EncryptedCategory getEncryptedCategoryByName(String name) {
        for (EncryptedCategory cat : encryptedCategories) {
            // First match in config order; null before any config or when no category has that
            // name.
            if (cat.name.equals(name)) return cat;
        }
        return null;
    }

    public static EncryptedCategory getEncryptedCategoryById(int id) {
        for (EncryptedCategory cat : encryptedCategories) {
            if (cat.id == id) return cat;
        }
        return null;
    }

    public static boolean isCategoryEncrypted(int id) {
        return getEncryptedCategoryById(id) != null;
    }

    public static boolean isCategoryUnlocked(int id) {
        // Only the key's presence counts; the stored password is not compared, and the entry
        // outlives config reloads and restarts.
        return unlocked().contains("unlock_" + id);
    }

    /** Remembers a category that the server unlocked, with the password that opened it. */
    public static void unlockCategory(int id, String password) {
        // apply writes in the background, but isCategoryUnlocked sees the value at once.
        unlocked().edit().putString("unlock_" + id, password).apply();
    }

    private static SharedPreferences unlocked() {
        return MyApplication.getAppContext().getSharedPreferences("live_unlock", Context.MODE_PRIVATE);
    }

    /** Asks the server whether the password opens the category; the callback runs on the main thread. */
    public static void verifyEncryptPassword(Context context, int categoryId, String password, final VerifyCallback callback) {
        // Sent as POST form fields through the getParams of request.
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(categoryId));
        params.put("password", password);
        MyVolley.getRequestQueue().add(request(context, Request.Method.POST, "/live_unlock", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject answer = new JSONObject(response);
                    // Success means code 200 only, and msg is null when the answer has none; the
                    // unlock is not recorded here, so a caller keeps it with unlockCategory.
                    callback.onResult(answer.optInt("code") == 200, answer.optString("msg", null));
                } catch (Exception e) {
                    callback.onResult(false, "校验失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult(false, "网络错误，请重试");
            }
        }));
    }

    public static List<WebLiveChannelInfo> getWebLiveChannels() {
        // The live internal list: the next load clears and refills it.
        return webLiveChannels;
    }

    public static List<WebLiveCategory> getWebLiveCategories() {
        return webLiveCategories;
    }

    /** The EPG address pattern of the config, with {name} and {date}; "" until loaded or when there is none. */
    public static String getEpgApi() {
        return epgApi;
    }

    public static String buildEpgUrl(String channelName, String date) {
        // An empty pattern, before a load or when the config has none, gives "" instead of an
        // incomplete address.
        if (epgApi.isEmpty()) return "";
        // Only the name is encoded, so "A B" goes in as A+B; the date goes in as given.
        return epgApi.replace("{name}", encode(channelName)).replace("{date}", date);
    }

    private static String encode(String value) {
        try {
            // Any failure, such as a null value, returns the value unencoded.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}

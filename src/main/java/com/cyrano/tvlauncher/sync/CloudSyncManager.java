/*
 * Keeps the device's local play history (typeId 2) and favorites list (typeId 0) in VodDao matched
 * with a remote endpoint, "cloudsync_api.php" under a stored user URL. getInstance builds one
 * shared manager whose constructor runs refreshConfig; that reads the URL and the account
 * credentials, sets isConfigLoaded, and queues fetchServerConfig so the server's enable flag,
 * limits and interval land in the "cloudsync_prefs" preferences. Every public sync action first
 * checks isSyncAvailable, then hands work to ThreadManager; the work calls blocking form-POST
 * helpers (sendApiRequestSync) and converts records with jsonToAlbum and albumToJson.
 * restoreFromCloud(callback) and getCloudConfig use the MyVolley queue and report through
 * callbacks, and finished syncs announce themselves with broadcast intents.
 */
package com.cyrano.tvlauncher.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.DeprecatedAliases;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.ThreadManager;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncManager {
    private static final String TAG = "CloudSyncManager";
    /**
     * The single shared manager, created lazily inside the class-locked getInstance.
     */
    private static CloudSyncManager instance;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an Activity alive; used for preferences and broadcasts.
     */
    private Context context;
    private SharedPreferences prefs;
    private Handler mainHandler;
    /**
     * Local album store; throughout this class typeId 2 rows are play history and typeId 0 rows
     * are favorites.
     */
    private VodDao vodDao;


    /**
     * Endpoint for every request, or null when no user URL is stored; isConfigLoaded stays false
     * in that case, so the public entry points return before any request is built.
     */
    private String apiBaseUrl;


    /**
     * Sent as the "app" form field by the sendApiRequestSync overloads; the Volley requests built
     * from buildAuthParams carry no such field.
     */
    private String appId;
    private static final String PREFS_NAME = "cloudsync_prefs";
    private static final String KEY_SYNC_ENABLED = "sync_enabled";
    private static final String KEY_MAX_HISTORY_COUNT = "max_history_count";
    private static final String KEY_MAX_FAVORITE_COUNT = "max_favorite_count";
    private static final String KEY_SYNC_INTERVAL = "sync_interval";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_LAST_SYNC_USER = "last_sync_user";


    /**
     * Fallback limits, used when the server omits them and when saveMaxCounts is given a value of
     * zero or less.
     */
    public static final int DEFAULT_MAX_HISTORY_COUNT = 50;
    public static final int DEFAULT_MAX_FAVORITE_COUNT = 50;


    /**
     * Account name and password, read from the "cyrano" preferences; refreshConfig blanks both if
     * either is empty, so they are either both set or both "".
     */
    private String userId;
    private String password;


    /**
     * Arguments for syncRealtime(int); clearCloudRecords, deleteSingleRecord and
     * uploadSingleRecord take the local typeId convention (0 means favorites) instead.
     */
    public static final int SYNC_TYPE_HISTORY = 1;
    public static final int SYNC_TYPE_FAVORITE = 2;

    // 配置是否已加载
    private boolean isConfigLoaded = false;


    /**
     * Volatile because checkAndHandleAccountSwitch reads and sets it on the caller's thread, while
     * the queued job clears it on a worker thread.
     */
    private volatile boolean isHandlingAccountSwitch = false;

    /**
     * Private so instances come only from getInstance; fields are assigned before refreshConfig
     * runs, because refreshConfig reads context and may call fetchServerConfig, which writes
     * prefs.
     */
    private CloudSyncManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.vodDao = new VodDao(context);
        this.mainHandler = new Handler(Looper.getMainLooper());


        refreshConfig();
    }


    /**
     * Forgetting the last user makes the next checkAndHandleAccountSwitch treat the current
     * account as new: local history and favorites are wiped and reloaded from the cloud.
     */
    public void clearLastSyncUser() {
        prefs.edit().remove(KEY_LAST_SYNC_USER).apply();
    }


    /**
     * Synchronized so two first callers cannot each build an instance; after the first call, the
     * context argument is ignored.
     */
    public static synchronized CloudSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudSyncManager(context);
        }
        return instance;
    }


    /**
     * Rebuilds endpoint and credentials from preferences and should be called again after login
     * details change; the server settings it triggers arrive later, on a background thread.
     */
    public void refreshConfig() {
        String rawUserUrl = SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.USER_URL, "");

        // The stored URL is kept encoded; it is passed through Rc4.decry_RC4 with PrefKeys.RC4_KEY
        // before use, and a null or empty result leaves apiBaseUrl null.
        String userUrl = Rc4.decry_RC4(rawUserUrl, PrefKeys.RC4_KEY);

        if (userUrl != null && !userUrl.isEmpty()) {

            // Only one trailing slash is removed, so a base of "host/" becomes
            // "host/cloudsync_api.php" rather than "host//cloudsync_api.php".
            if (userUrl.endsWith("/")) {
                userUrl = userUrl.substring(0, userUrl.length() - 1);
            }
            apiBaseUrl = userUrl + "/cloudsync_api.php";
        } else {
            apiBaseUrl = null;
        }


        appId = DeprecatedAliases.sourceTwo;


        // Credentials come from the app's general "cyrano" preferences under "userName" and
        // "passWord", not from this class's own preference file.
        SharedPreferences userPrefs = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        userId = userPrefs.getString("userName", "");
        password = userPrefs.getString("passWord", "");


        // A half-filled login counts as no login: a name without a password becomes two empty
        // strings.
        if (userId.isEmpty() || password.isEmpty()) {
            userId = "";
            password = "";
        }


        // Example: a URL and name are stored but the password is empty, so after the step above
        // isConfigLoaded is false and isSyncAvailable reports false whatever the server flag says.
        isConfigLoaded = (apiBaseUrl != null && !userId.isEmpty() && !password.isEmpty());

        // 配置加载完成

        if (isConfigLoaded) {
            // Queued in the background, so the values that isSyncAvailable and the limit getters
            // read may still be the old stored ones right after this returns.
            fetchServerConfig();
        }
    }

    /**
     * Zero or negative inputs fall back to the defaults; for example (0, 80) stores 50 for history
     * and 80 for favorites.
     */
    public void saveMaxCounts(int maxHistory, int maxFavorite) {
        prefs.edit()
                .putInt(KEY_MAX_HISTORY_COUNT, maxHistory > 0 ? maxHistory : DEFAULT_MAX_HISTORY_COUNT)
                .putInt(KEY_MAX_FAVORITE_COUNT, maxFavorite > 0 ? maxFavorite : DEFAULT_MAX_FAVORITE_COUNT)
                .apply();
        // 保存最大记录数配置
    }

    public int getMaxHistoryCount() {
        return prefs.getInt(KEY_MAX_HISTORY_COUNT, DEFAULT_MAX_HISTORY_COUNT);
    }

    public int getMaxFavoriteCount() {
        return prefs.getInt(KEY_MAX_FAVORITE_COUNT, DEFAULT_MAX_FAVORITE_COUNT);
    }

    /**
     * Returns 300 until fetchServerConfig has stored a "sync_interval" from the server.
     */
    public int getSyncInterval() {
        return prefs.getInt(KEY_SYNC_INTERVAL, 300);
    }

    /**
     * Requires local configuration first; the server flag defaults to true, so sync counts as
     * enabled before any server reply and after clearSyncState.
     */
    public boolean isSyncAvailable() {
        if (!isConfigLoaded) {
            return false;
        }
        return prefs.getBoolean(KEY_SYNC_ENABLED, true);
    }

    /**
     * Zero means no successful sync has been recorded, or the value was removed by clearSyncState.
     */
    public long getLastSyncTime() {
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public String getLastSyncUser() {
        return prefs.getString(KEY_LAST_SYNC_USER, "");
    }

    /**
     * Detects that the logged-in account differs from the one last synced and, if so, replaces
     * local history and favorites with that account's cloud copy on one worker job.
     */
    public void checkAndHandleAccountSwitch() {

        // Returns while an earlier switch job is still running, so repeated calls during a switch
        // do not queue further wipes.
        if (isHandlingAccountSwitch) {
            return;
        }

        String lastSyncUser = getLastSyncUser();
        String currentUser = userId;


        // 检查账号切换

        // 用户ID为空时不进行切换
        if (!currentUser.isEmpty() && !currentUser.equals(lastSyncUser) && isSyncAvailable()) {
            isHandlingAccountSwitch = true;

            // Uses ThreadManager's single-thread runner, so the wipe, restore and user update
            // below run one after another in that order.
            ThreadManager.runOnSingleThread(() -> {
                try {
                    // 清空本地历史记录和收藏记录
                    vodDao.deleteAllByWhere(2, false);
                    vodDao.deleteAllByWhere(0, false);

                    // 从云端拉取新账号的数据
                    restoreFromCloud();

                    // 更新最后同步用户
                    prefs.edit().putString(KEY_LAST_SYNC_USER, currentUser).apply();

                    // 发送账号切换完成广播
                    Intent intent = new Intent("com.cyrano.tvlauncher.CLOUD_SYNC_COMPLETE");
                    // Both counts are sent as 0; receivers get no record totals from this
                    // broadcast.
                    intent.putExtra("history_count", 0);
                    intent.putExtra("favorite_count", 0);
                    context.sendBroadcast(intent);
                } finally {
                    // Cleared in finally so an exception in the job does not block every future
                    // account switch.
                    isHandlingAccountSwitch = false;
                }
            });
        }
    }


    /**
     * Blocking restore: history first, then favorites, each replacing local rows only on a
     * code-200 reply; a restored broadcast is sent even if one or both fail.
     */
    private void restoreFromCloud() {
        if (!isSyncAvailable()) {
            return;
        }



        boolean historySuccess = downloadAndReplaceHistory();
        boolean favoriteSuccess = downloadAndReplaceFavorite();

        if (!historySuccess || !favoriteSuccess) {
            // 部分恢复失败时仍然发送广播
        }

        // 发送云端数据恢复完成广播
        Intent intent = new Intent("com.cyrano.tvlauncher.CLOUD_SYNC_RESTORED");
        context.sendBroadcast(intent);
    }

    /**
     * Asynchronous restore that runs only on an empty device; results reach the callback from the
     * Volley listeners, so the callback may run on a different thread from the caller.
     */
    public void restoreFromCloud(final RestoreCallback callback) {
        if (!isSyncAvailable()) {
            if (callback != null) {
                callback.onError("云同步不可用");
            }
            return;
        }

        List<Album> historyList = vodDao.queryAllAppsByType(2);
        List<Album> favoriteList = vodDao.queryAllAppsByType(0);

        // 本地已有数据时不从云端恢复
        if ((historyList != null && !historyList.isEmpty()) || (favoriteList != null && !favoriteList.isEmpty())) {
            if (callback != null) {
                callback.onSuccess(0, 0);
            }
            return;
        }

        // 先下载播放历史，再下载追剧列表
        downloadHistory(new RestoreCallback() {
            @Override
            public void onSuccess(int historyCount, int favoriteCount) {
                downloadFavorite(new RestoreCallback() {
                    @Override
                    public void onSuccess(int ignoredHistoryCount, int downloadedFavoriteCount) {
                        if (callback != null) {
                            callback.onSuccess(historyCount, downloadedFavoriteCount);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (callback != null) {
                            callback.onSuccess(historyCount, 0);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                downloadFavorite(callback);
            }
        });
    }



    /**
     * Blocking download that replaces all local history with the cloud copy; returns false for no
     * response, a non-200 code or malformed JSON, leaving local rows untouched in those cases.
     */
    private boolean downloadAndReplaceHistory() {
        String response = sendApiRequestSync("get_history");

        if (response == null) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");

            if (code == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray records = data.getJSONArray("records");


                // The delete comes after the reply is parsed, so a failed request never empties
                // history; but a record without "album_id" throws inside the loop, leaving only
                // the records added before it and returning false.
                vodDao.deleteAllByWhere(2, false);


                for (int i = 0; i < records.length(); i++) {
                    Album album = jsonToAlbum(records.getJSONObject(i), 2);
                    vodDao.addAlbums(album, false);
                }
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Same as the history version, for favorites (typeId 0) using the "get_favorite" action.
     */
    private boolean downloadAndReplaceFavorite() {
        String response = sendApiRequestSync("get_favorite");

        if (response == null) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");

            if (code == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray records = data.getJSONArray("records");


                // As with history, local favorites are removed only after a well-formed code-200
                // reply, and a bad record midway leaves a partial list.
                vodDao.deleteAllByWhere(0, false);


                for (int i = 0; i < records.length(); i++) {
                    Album album = jsonToAlbum(records.getJSONObject(i), 0);
                    vodDao.addAlbums(album, false);
                }
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * Performs no upload; the result only reports whether sync is available.
     */
    public boolean syncToCloud() {
        return isSyncAvailable();
    }


    /**
     * Like syncToCloud, this only reports isSyncAvailable and sends nothing.
     */
    public boolean syncToCloudOnExit() {
        return isSyncAvailable();
    }

    /**
     * 合并两组数据
     * 以collection_time字段为准，保留更新的记录
     * 
     * @param cloudList 云端数据列表
     * @param localList 本地数据列表
     * @return 合并后的数据列表
     */
    private List<Album> mergeAlbums(List<Album> cloudList, List<Album> localList) {
        // Keyed by album id alone; cloud entries go in first and a local entry replaces one only
        // if its collection time is strictly greater. Example: cloud A at 100 and local A at 120
        // keep the local copy; a tie at 100 keeps the cloud copy. The returned order follows the
        // HashMap, not either input.
        Map<String, Album> mergedMap = new HashMap<>();
        
        if (cloudList != null) {
            for (Album album : cloudList) {
                mergedMap.put(album.getAlbumId(), album);
            }
        }

        if (localList != null) {
            for (Album album : localList) {
                Album existing = mergedMap.get(album.getAlbumId());
                if (existing == null) {
                    mergedMap.put(album.getAlbumId(), album);
                } else if (album.getCollectionTime() > existing.getCollectionTime()) {
                    mergedMap.put(album.getAlbumId(), album);
                }
            }
        }
        
        return new ArrayList<>(mergedMap.values());
    }
    
    /**
     * 将合并后的数据全量保存到本地数据库
     */
    private void saveMergedToLocal(List<Album> albums, int typeId) {
        // Full rewrite of one type: all rows of typeId are deleted, then each album is re-tagged
        // with typeId, changing the passed objects, and inserted.
        vodDao.deleteAllByWhere(typeId, false);
        for (Album album : albums) {
            album.setTypeId(typeId);
            vodDao.addAlbums(album, false);
        }
    }

    /**
     * Uploads the whole local list of one type; values other than the two SYNC_TYPE_ constants
     * upload nothing and leave the last sync time unchanged.
     */
    public void syncRealtime(int syncType) {
        if (!isSyncAvailable()) {
            return;
        }


        ThreadManager.runOnBackground(() -> {
            boolean result = false;

            if (syncType == SYNC_TYPE_HISTORY) {
                List<Album> list = vodDao.queryAllAppsByType(2);
                result = syncHistoryListToCloud(list);
            } else if (syncType == SYNC_TYPE_FAVORITE) {
                List<Album> list = vodDao.queryAllAppsByType(0);
                result = syncFavoriteListToCloud(list);
            }

            if (result) {
                // The last sync time moves only when the server answered code 200, so a failed
                // upload leaves the previous time.
                prefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
            }

        });
    }


    /**
     * Uploads history and then favorites, one after the other on one background job; the last sync
     * time is stored only if both return code 200.
     */
    public void syncRealtime() {
        if (!isSyncAvailable()) {
            return;
        }


        ThreadManager.runOnBackground(() -> {

            List<Album> historyList = vodDao.queryAllAppsByType(2);
            List<Album> favoriteList = vodDao.queryAllAppsByType(0);

            boolean historySuccess = syncHistoryListToCloud(historyList);
            boolean favoriteSuccess = syncFavoriteListToCloud(favoriteList);

            boolean result = historySuccess && favoriteSuccess;
            if (result) {
                prefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
            }


        });
    }


    /**
     * Runs a two-way merge of history and then favorites, then records the time and the current
     * user and sends CLOUD_SYNC_RESTORED.
     */
    public void syncIncrementalFromCloud() {
        if (!isSyncAvailable()) {
            return;
        }

        ThreadManager.runOnBackground(() -> {
            try {
                long startTime = System.currentTimeMillis();


                // The two results are not checked; the time, user and broadcast below are written
                // even when both merges fail.
                boolean historySuccess = incrementalSyncHistory();
                boolean favoriteSuccess = incrementalSyncFavorite();


                long duration = System.currentTimeMillis() - startTime;

                // 更新同步时间
                prefs.edit()
                        .putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis())
                        .putString(KEY_LAST_SYNC_USER, userId)
                        .apply();

                // 发送广播通知数据已更新
                Intent intent = new Intent("com.cyrano.tvlauncher.CLOUD_SYNC_RESTORED");
                context.sendBroadcast(intent);

            } catch (Exception e) {
            }
        });
    }

    /**
     * 增量同步播放历史
     */
    private boolean incrementalSyncHistory() {

        // The local snapshot is taken before the network call, so rows added locally during the
        // request are lost if the merged list is rewritten below.
        List<Album> localList = vodDao.queryAllAppsByType(2);
        Map<String, Album> localAlbumMap = buildAlbumMap(localList);

        String response = sendApiRequestSync("get_history");
        if (response == null) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");

            if (code == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray records = data.getJSONArray("records");


                // Merges into a copy so the map built from the local snapshot stays unchanged.
                Map<String, Album> mergedMap = new HashMap<>(localAlbumMap);
                List<Album> recordsToUpdate = new ArrayList<>();

                for (int i = 0; i < records.length(); i++) {
                    Album cloudAlbum = jsonToAlbum(records.getJSONObject(i), 2);
                    // Uses the same "albumId_albumType" key as buildAlbumMap, so one album id with
                    // two album types counts as two records.
                    String key = cloudAlbum.getAlbumId() + "_" + cloudAlbum.getAlbumType();
                    Album localAlbum = mergedMap.get(key);

                    if (localAlbum == null) {
                        mergedMap.put(key, cloudAlbum);
                        recordsToUpdate.add(cloudAlbum);
                    } else {
                        // 比较时间，保留更新的记录
                        long cloudTime = parseTime(cloudAlbum.getTime());
                        long localTime = parseTime(localAlbum.getTime());
                        // parseTime turns a missing or non-numeric time into 0, so such a cloud
                        // record never replaces a local one with a positive time. Example: local
                        // "1700" and cloud "1800" gives the cloud copy; cloud "" keeps local.
                        if (cloudTime > localTime) {
                            mergedMap.put(key, cloudAlbum);
                            recordsToUpdate.add(cloudAlbum);
                        }
                    }
                }

                // 如果有更新的记录，保存到本地
                if (!recordsToUpdate.isEmpty()) {
                    vodDao.deleteAllByWhere(2, false);
                    for (Album album : mergedMap.values()) {
                        album.setTypeId(2);
                        vodDao.addAlbums(album, false);
                    }
                }

                // 检查并裁剪超过最大数量的记录
                trimLocalRecords(2, getMaxHistoryCount());

                // 同步合并后的数据回云端
                List<Album> mergedList = vodDao.queryAllAppsByType(2);
                syncHistoryListToCloud(mergedList);

                return true;
            }
        } catch (JSONException e) {
        }

        // Reached on a non-200 code or a JSON error; local data has been changed only if the
        // failure came after the rewrite.
        return false;
    }

    /**
     * 增量同步收藏列表
     */
    private boolean incrementalSyncFavorite() {

        List<Album> localList = vodDao.queryAllAppsByType(0);
        Map<String, Album> localAlbumMap = buildAlbumMap(localList);

        String response = sendApiRequestSync("get_favorite");
        if (response == null) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");

            if (code == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray records = data.getJSONArray("records");


                // Starts from the local favorites so records only present locally survive the
                // merge and are uploaded back.
                Map<String, Album> mergedMap = new HashMap<>(localAlbumMap);
                List<Album> recordsToUpdate = new ArrayList<>();

                for (int i = 0; i < records.length(); i++) {
                    Album cloudAlbum = jsonToAlbum(records.getJSONObject(i), 0);
                    String key = cloudAlbum.getAlbumId() + "_" + cloudAlbum.getAlbumType();
                    Album localAlbum = mergedMap.get(key);

                    if (localAlbum == null) {
                        mergedMap.put(key, cloudAlbum);
                        recordsToUpdate.add(cloudAlbum);
                    } else {
                        // 比较时间，保留更新的记录
                        long cloudTime = parseTime(cloudAlbum.getTime());
                        long localTime = parseTime(localAlbum.getTime());
                        if (cloudTime > localTime) {
                            mergedMap.put(key, cloudAlbum);
                            recordsToUpdate.add(cloudAlbum);
                        }
                    }
                }

                // 如果有更新的记录，保存到本地
                if (!recordsToUpdate.isEmpty()) {
                    vodDao.deleteAllByWhere(0, false);
                    for (Album album : mergedMap.values()) {
                        album.setTypeId(0);
                        vodDao.addAlbums(album, false);
                    }
                }

                // 检查并裁剪超过最大数量的记录
                trimLocalRecords(0, getMaxFavoriteCount());

                // 同步合并后的数据回云端
                List<Album> mergedList = vodDao.queryAllAppsByType(0);
                syncFavoriteListToCloud(mergedList);

                return true;
            }
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * 构建Album的Map，便于快速查找
     */
    private Map<String, Album> buildAlbumMap(List<Album> albums) {
        Map<String, Album> map = new HashMap<>();
        if (albums != null) {
            for (Album album : albums) {
                map.put(album.getAlbumId() + "_" + album.getAlbumType(), album);
            }
        }
        return map;
    }

    /**
     * 解析时间字符串
     */
    private long parseTime(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(timeStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Asks the server to clear one cloud list without touching local rows; 0 sends
     * "clear_favorite" and any other value sends "clear_history". Nothing is reported back to the
     * caller.
     */
    public void clearCloudRecords(int syncType) {
        if (!isSyncAvailable()) {
            return;
        }

        ThreadManager.runOnBackground(() -> {
            try {
                String action = (syncType == 0) ? "clear_favorite" : "clear_history";
                String response = sendApiRequestSync(action);
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg", "");
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Asks the server to delete one record, matched by album id, album type and list; type 0 means
     * favorites and anything else history. A null albumType is left out of the request, because
     * the helper skips pairs with a null value.
     */
    public void deleteSingleRecord(String albumId, String albumType, int type) {
        if (!isSyncAvailable()) {
            return;
        }

        if (albumId == null) {
            return;
        }

        ThreadManager.runOnBackground(() -> {
            try {
                String response = sendApiRequestSync("delete_record", 
                    "album_id", albumId, 
                    "album_type", albumType,
                    "type", type == 0 ? "favorite" : "history");
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg", "");
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Uploads one album as a JSON string in the "record" field; a null album or album id is
     * ignored before any work is queued.
     */
    public void uploadSingleRecord(Album album, int type) {
        if (!isSyncAvailable()) {
            return;
        }

        if (album == null || album.getAlbumId() == null) {
            return;
        }

        ThreadManager.runOnBackground(() -> {
            try {
                String typeStr = type == 0 ? "favorite" : "history";
                String albumJson = albumToJson(album).toString();
                String response = sendApiRequestSync("upload_record", 
                    "record", albumJson,
                    "type", typeStr);
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    String msg = jsonObject.optString("msg", "");
                }
            } catch (Exception e) {
            }
        });
    }

    // 配置回调接口
    public interface ConfigCallback {
        void onSuccess(JSONObject config);
        void onError(String error);
    }

    // 恢复回调接口
    public interface RestoreCallback {
        void onSuccess(int historyCount, int favoriteCount);
        void onError(String error);
    }

    /**
     * Form fields for the Volley requests: action, account and password.
     */
    private Map<String, String> buildAuthParams(String action) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("account", userId);
        params.put("password", password);
        return params;
    }

    /**
     * Volley POST (method 1 is Request.Method.POST) that adds cloud history to the local store
     * without clearing it first and reports the saved count as the first callback argument.
     */
    private void downloadHistory(RestoreCallback callback) {
        String url = apiBaseUrl;
        final Map<String, String> params = buildAuthParams("get_history");

        StringRequest request = new StringRequest(
                1,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");

                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONArray records = data.getJSONArray("records");
                                // Adds to existing rows; restoreFromCloud(callback) calls this
                                // only when both local lists are empty.
                                int count = saveHistoryToLocal(records);
                                if (callback != null) {
                                    callback.onSuccess(count, 0);
                                }
                            } else {
                                // A reply without "msg" throws here, and the catch below reports
                                // "解析失败" instead.
                                String msg = jsonObject.getString("msg");
                                if (callback != null) {
                                    callback.onError(msg);
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onError("解析失败");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("网络错误");
                        }
                    }
                }
        ) {
            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        MyVolley.getRequestQueue().add(request);
    }

    /**
     * Favorites twin of downloadHistory; the saved count is reported as the second callback
     * argument.
     */
    private void downloadFavorite(RestoreCallback callback) {
        String url = apiBaseUrl;
        final Map<String, String> params = buildAuthParams("get_favorite");

        StringRequest request = new StringRequest(
                1,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");

                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONArray records = data.getJSONArray("records");
                                int count = saveFavoriteToLocal(records);
                                if (callback != null) {
                                    callback.onSuccess(0, count);
                                }
                            } else {
                                String msg = jsonObject.getString("msg");
                                if (callback != null) {
                                    callback.onError(msg);
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onError("解析失败");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("网络错误");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        MyVolley.getRequestQueue().add(request);
    }

    /**
     * Inserts each cloud record as history and returns how many were inserted; an error midway
     * stops the loop and returns the count reached so far. Only nine fields are copied: opening,
     * ending, time, source name, player kernel, scale and speed are not set here, unlike
     * jsonToAlbum.
     */
    private int saveHistoryToLocal(JSONArray records) {
        int count = 0;
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);

                Album album = new Album();
                album.setAlbumId(record.getString("album_id"));
                album.setAlbumTitle(record.optString("album_title", ""));
                album.setAlbumPic(record.optString("album_pic", ""));
                album.setAlbumType(record.optString("album_type", ""));
                album.setAlbumSourceType(record.optString("album_source_type", ""));
                album.setAlbumState(record.optString("album_state", ""));
                album.setPlayIndex(record.optInt("play_index", 0));
                album.setCollectionTime(record.optInt("collection_time", 0));
                album.setNextLink(record.optString("next_link", ""));
                album.setTypeId(2);



                vodDao.addAlbums(album, false);
                count++;
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Same as saveHistoryToLocal, tagging records as favorites (typeId 0).
     */
    private int saveFavoriteToLocal(JSONArray records) {
        int count = 0;
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);

                Album album = new Album();
                album.setAlbumId(record.getString("album_id"));
                album.setAlbumTitle(record.optString("album_title", ""));
                album.setAlbumPic(record.optString("album_pic", ""));
                album.setAlbumType(record.optString("album_type", ""));
                album.setAlbumSourceType(record.optString("album_source_type", ""));
                album.setAlbumState(record.optString("album_state", ""));
                album.setPlayIndex(record.optInt("play_index", 0));
                album.setCollectionTime(record.optInt("collection_time", 0));
                album.setNextLink(record.optString("next_link", ""));
                album.setTypeId(0);


                vodDao.addAlbums(album, false);
                count++;
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Removes the sync time and the enable flag; the flag then reads as true again, while the
     * limits, interval and last user stay stored.
     */
    public void clearSyncState() {
        prefs.edit()
                .remove(KEY_LAST_SYNC_TIME)
                .remove(KEY_SYNC_ENABLED)
                .apply();
    }


    /**
     * Fetches the server settings in the background and stores them; any failure is swallowed and
     * the previously stored values stay.
     */
    private void fetchServerConfig() {
        ThreadManager.runOnBackground(() -> {
            try {
                String response = sendApiRequestSync("get_config");
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");

                    if (code == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Required field: a reply without "is_enabled" throws, so nothing at all
                        // is stored. Only the value 1 enables sync; 0 or 2 both disable it.
                        boolean enabled = data.getInt("is_enabled") == 1;
                        int maxHistory = data.optInt("max_history_count", DEFAULT_MAX_HISTORY_COUNT);
                        int maxFavorite = data.optInt("max_favorite_count", DEFAULT_MAX_FAVORITE_COUNT);
                        int syncInterval = data.optInt("sync_interval", 300);

                        prefs.edit()
                                .putBoolean(KEY_SYNC_ENABLED, enabled)
                                .putInt(KEY_MAX_HISTORY_COUNT, maxHistory)
                                .putInt(KEY_MAX_FAVORITE_COUNT, maxFavorite)
                                .putInt(KEY_SYNC_INTERVAL, syncInterval)
                                .apply();


                    }
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Needs local configuration but not the server enable flag, so it can still run while sync is
     * disabled; it stores the flag and limits, but not the interval, then passes the whole data
     * object on.
     */
    public void getCloudConfig(final ConfigCallback callback) {
        if (!isConfigLoaded) {
            if (callback != null) {
                callback.onError("云同步未配置");
            }
            return;
        }

        String url = apiBaseUrl;
        final Map<String, String> params = buildAuthParams("get_config");

        StringRequest request = new StringRequest(
                1,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");

                            if (code == 200) {

                                JSONObject data = jsonObject.getJSONObject("data");

                                boolean isEnabled = data.getInt("is_enabled") == 1;
                                int maxHistoryCount = data.optInt("max_history_count", DEFAULT_MAX_HISTORY_COUNT);
                                int maxFavoriteCount = data.optInt("max_favorite_count", DEFAULT_MAX_FAVORITE_COUNT);

                                prefs.edit()
                                        .putBoolean(KEY_SYNC_ENABLED, isEnabled)
                                        .putInt(KEY_MAX_HISTORY_COUNT, maxHistoryCount)
                                        .putInt(KEY_MAX_FAVORITE_COUNT, maxFavoriteCount)
                                        .apply();

                                if (callback != null) {
                                    callback.onSuccess(data);
                                }
                            } else {
                                String msg = jsonObject.getString("msg");
                                if (callback != null) {
                                    callback.onError(msg);
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onError("解析失败");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("网络错误");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        MyVolley.getRequestQueue().add(request);
    }


    /**
     * 裁剪本地记录，只保留 maxCount 条记录
     */
    private void trimLocalRecords(int typeId, int maxCount) {
        List<Album> records = vodDao.queryAllAppsByType(typeId);
        if (records != null && records.size() > maxCount) {
            int deleteCount = records.size() - maxCount;
            int deleted = 0;
            // 从列表末尾开始删除最早的记录
            for (int i = records.size() - 1; i >= 0 && deleted < deleteCount; i--) {
                Album album = records.get(i);
                vodDao.deleteLocalOnly(album);
                deleted++;
            }
        }
    }



    /**
     * Request with no extra field; the null name and value make the helper skip the optional pair.
     */
    private String sendApiRequestSync(String action) {
        return sendApiRequestSync(action, null, null);
    }


    /**
     * Blocking form POST, so it must run off the main thread, where Android rejects network calls.
     * Sends app, account, password and action, plus one optional pair, and returns the body only
     * for HTTP 200; any other status, a null endpoint or an I/O error returns null.
     */
    private String sendApiRequestSync(String action, String paramName, String paramValue) {
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(apiBaseUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connect and read each time out after 8000 ms, so one call can block for about 16
            // seconds at most.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // 构建POST请求体
            StringBuilder body = new StringBuilder();
            body.append("app=").append(URLEncoder.encode(String.valueOf(appId), "UTF-8"));
            body.append("&account=").append(URLEncoder.encode(userId, "UTF-8"));
            body.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
            body.append("&action=").append(URLEncoder.encode(action, "UTF-8"));

            // The extra pair is sent only when both name and value are non-null.
            if (paramName != null && paramValue != null) {
                body.append("&").append(URLEncoder.encode(paramName, "UTF-8"));
                body.append("=").append(URLEncoder.encode(paramValue, "UTF-8"));
            }

            // Content-Length counts UTF-8 bytes rather than characters, since a Chinese title
            // takes three bytes per character.
            byte[] bodyBytes = body.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

            out = new DataOutputStream(conn.getOutputStream());
            out.write(bodyBytes);
            out.flush();

            int code = conn.getResponseCode();
            if (code == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without line breaks, which is harmless for the JSON replies
                // parsed by the callers.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Each resource is closed in its own try so a failed close does not skip the others,
            // and the connection is always disconnected.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // ignore
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }


    /**
     * Same request as the one-pair version with two optional pairs, each sent only if both of its
     * parts are non-null.
     */
    private String sendApiRequestSync(String action, String paramName1, String paramValue1, String paramName2, String paramValue2) {
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(apiBaseUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // 构建POST请求体
            StringBuilder body = new StringBuilder();
            body.append("app=").append(URLEncoder.encode(String.valueOf(appId), "UTF-8"));
            body.append("&account=").append(URLEncoder.encode(userId, "UTF-8"));
            body.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
            body.append("&action=").append(URLEncoder.encode(action, "UTF-8"));

            if (paramName1 != null && paramValue1 != null) {
                body.append("&").append(URLEncoder.encode(paramName1, "UTF-8"));
                body.append("=").append(URLEncoder.encode(paramValue1, "UTF-8"));
            }
            if (paramName2 != null && paramValue2 != null) {
                body.append("&").append(URLEncoder.encode(paramName2, "UTF-8"));
                body.append("=").append(URLEncoder.encode(paramValue2, "UTF-8"));
            }

            byte[] bodyBytes = body.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

            out = new DataOutputStream(conn.getOutputStream());
            out.write(bodyBytes);
            out.flush();

            int code = conn.getResponseCode();
            if (code == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // ignore
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }


    /**
     * Three-pair version, used by deleteSingleRecord for album_id, album_type and type.
     */
    private String sendApiRequestSync(String action, String paramName1, String paramValue1, String paramName2, String paramValue2, String paramName3, String paramValue3) {
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(apiBaseUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // 构建POST请求体
            StringBuilder body = new StringBuilder();
            body.append("app=").append(URLEncoder.encode(String.valueOf(appId), "UTF-8"));
            body.append("&account=").append(URLEncoder.encode(userId, "UTF-8"));
            body.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
            body.append("&action=").append(URLEncoder.encode(action, "UTF-8"));

            if (paramName1 != null && paramValue1 != null) {
                body.append("&").append(URLEncoder.encode(paramName1, "UTF-8"));
                body.append("=").append(URLEncoder.encode(paramValue1, "UTF-8"));
            }
            if (paramName2 != null && paramValue2 != null) {
                body.append("&").append(URLEncoder.encode(paramName2, "UTF-8"));
                body.append("=").append(URLEncoder.encode(paramValue2, "UTF-8"));
            }
            if (paramName3 != null && paramValue3 != null) {
                body.append("&").append(URLEncoder.encode(paramName3, "UTF-8"));
                body.append("=").append(URLEncoder.encode(paramValue3, "UTF-8"));
            }

            byte[] bodyBytes = body.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

            out = new DataOutputStream(conn.getOutputStream());
            out.write(bodyBytes);
            out.flush();

            int code = conn.getResponseCode();
            if (code == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // ignore
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * 同步追剧列表到云端（全量覆盖）
     */
    private boolean syncFavoriteListToCloud(List<Album> list) {
        try {
            JSONArray jsonArray = new JSONArray();
            if (list != null) {
                for (Album album : list) {
                    JSONObject jsonObject = albumToJson(album);
                    jsonArray.put(jsonObject);
                }
            }

            String recordsJson = jsonArray.toString();

            String response = sendApiRequestSync("sync_favorite", "records", recordsJson);
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                return jsonObject.getInt("code") == 200;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 同步播放记录到云端（全量覆盖）
     */
    private boolean syncHistoryListToCloud(List<Album> list) {
        try {
            JSONArray jsonArray = new JSONArray();
            if (list != null) {
                for (Album album : list) {
                    JSONObject jsonObject = albumToJson(album);
                    jsonArray.put(jsonObject);
                }
            }

            String recordsJson = jsonArray.toString();

            String response = sendApiRequestSync("sync_history", "records", recordsJson);
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                return jsonObject.getInt("code") == 200;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 同步播放记录到云端（一次性上传）
     */
    private boolean syncHistoryToCloud() {
        List<Album> list = vodDao.queryAllAppsByType(2);
        return syncHistoryListToCloud(list);
    }

    /**
     * 获取云端最新时间（增量模式）
     */
    private long getCloudLatestTime(String type) {
        try {
            String response = sendApiRequestSync("get_" + type);
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("code") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    return data.optLong("latest_time", 0);
                }
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * 获取列表中最新时间（增量模式）
     */
    private long getLatestTime(List<Album> list) {
        long maxTime = 0;
        if (list != null && !list.isEmpty()) {
            for (Album album : list) {
                String timeStr = album.getTime();
                if (timeStr != null && !timeStr.isEmpty()) {
                    try {
                        long time = Long.parseLong(timeStr);
                        if (time > maxTime) {
                            maxTime = time;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return maxTime;
    }

    /**
     * Returns the cloud history as albums tagged typeId 2; any failure yields an empty list,
     * indistinguishable from an empty cloud list.
     */
    private List<Album> downloadHistorySync() {
        List<Album> resultList = new ArrayList<>();
        String response = sendApiRequestSync("get_history");
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("code") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray records = data.getJSONArray("records");

                    for (int i = 0; i < records.length(); i++) {
                        Album album = jsonToAlbum(records.getJSONObject(i), 2);
                        resultList.add(album);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return resultList;
    }

    /**
     * Returns cloud favorites parsed with jsonToAlbum; an empty list also stands for any failure.
     */
    private List<Album> downloadFavoriteSync() {
        List<Album> resultList = new ArrayList<>();
        String response = sendApiRequestSync("get_favorite");
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("code") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray records = data.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        Album album = jsonToAlbum(records.getJSONObject(i), 1);
                        resultList.add(album);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return resultList;
    }

    /**
     * "album_id" is required and its absence throws JSONException, which callers treat as a failed
     * batch. Other fields default to empty text or 0, while player_kernel and scale default to -1
     * and speed to 1.0.
     */
    private Album jsonToAlbum(JSONObject record, int typeId) throws JSONException {
        Album album = new Album();
        album.setAlbumId(record.getString("album_id"));
        album.setAlbumTitle(record.optString("album_title", ""));
        album.setAlbumPic(record.optString("album_pic", ""));
        album.setAlbumType(record.optString("album_type", ""));
        album.setAlbumSourceType(record.optString("album_source_type", ""));
        album.setAlbumState(record.optString("album_state", ""));
        album.setPlayIndex(record.optInt("play_index", 0));
        // collection_time is read as an int, so a value beyond int range does not come back
        // intact.
        album.setCollectionTime(record.optInt("collection_time", 0));
        album.setNextLink(record.optString("next_link", ""));
        album.setOpening(record.optLong("opening", 0));
        album.setEnding(record.optLong("ending", 0));
        album.setTime(record.optString("time", ""));
        album.setSourceName(record.optString("source_name", ""));
        album.setPlayerKernel(record.optInt("player_kernel", -1));
        album.setScale(record.optInt("scale", -1));
        album.setSpeed((float) record.optDouble("speed", 1.0));
        album.setTypeId(typeId);
        return album;
    }

    /**
     * Inverse of jsonToAlbum. org.json drops a key whose value is null, so null text fields are
     * left out, except source_name, which is sent as "". A NaN or infinite speed makes put throw
     * JSONException.
     */
    private JSONObject albumToJson(Album album) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("album_id", album.getAlbumId());
        jsonObject.put("album_title", album.getAlbumTitle());
        jsonObject.put("album_pic", album.getAlbumPic());
        jsonObject.put("album_type", album.getAlbumType());
        jsonObject.put("album_source_type", album.getAlbumSourceType());
        jsonObject.put("album_state", album.getAlbumState());

        jsonObject.put("play_index", album.getPlayIndex());
        jsonObject.put("collection_time", album.getCollectionTime());
        jsonObject.put("next_link", album.getNextLink());

        jsonObject.put("opening", album.getOpening());
        jsonObject.put("ending", album.getEnding());
        jsonObject.put("time", album.getTime());

        jsonObject.put("source_name", album.getSourceName() != null ? album.getSourceName() : "");

        jsonObject.put("player_kernel", album.getPlayerKernel());
        jsonObject.put("scale", album.getScale());
        jsonObject.put("speed", album.getSpeed());
        return jsonObject;
    }

    /**
     * Picks a direction per list: if the local latest time is at least the cloud's, the local list
     * is uploaded, otherwise local rows are replaced from the cloud. Example: local 200 and cloud
     * 150 upload; local 100 and cloud 150 download; a tie uploads.
     */
    private boolean performSync(long localHistoryTime, long localFavoriteTime,
                                long cloudHistoryTime, long cloudFavoriteTime) {

        boolean historySuccess = false;
        boolean favoriteSuccess = false;

        if (localHistoryTime >= cloudHistoryTime) {
            historySuccess = syncHistoryListToCloud(vodDao.queryAllAppsByType(2));
        } else {
            historySuccess = downloadAndReplaceHistory();
        }

        if (localFavoriteTime >= cloudFavoriteTime) {
            favoriteSuccess = syncFavoriteListToCloud(vodDao.queryAllAppsByType(0));
        } else {
            favoriteSuccess = downloadAndReplaceFavorite();
        }

        // The sync time is stored only when both directions succeed, so a partial failure leaves
        // the previous time.
        boolean result = historySuccess && favoriteSuccess;
        if (result) {
            prefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
        }
        return result;
    }
}

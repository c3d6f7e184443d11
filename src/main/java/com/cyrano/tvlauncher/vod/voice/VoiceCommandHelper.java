/*
 * Routes voice commands to the launcher's screens in one of three ways: a VOICE_CONTROL broadcast
 * for playback, a LIVE_CONTROL broadcast for the live player, or a HomeActivity start for a search
 * or category jump. handleVoiceCommand takes a structured Bundle, and dispatchSearch,
 * dispatchLiveControl and dispatchSceneControl take recognised free text. Text is checked in a
 * fixed order: spoken fillers are stripped, then control words, then episode or result indexes,
 * then stored categories, and only then a search. Static volatile flags set by the screens say
 * whether search, the full-screen live player or the small live window is showing, and they steer
 * ambiguous phrases such as 下一个 to a channel change or an episode change.
 */
package com.cyrano.tvlauncher.vod.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;

import java.util.List;
import java.util.Map;

public class VoiceCommandHelper {

    private static final String TAG = "VoiceCommandHelper";

    /** Leading verbs that cleanChannelName strips; one of them alone names no channel. */
    private static final List<String> CHANNEL_VERBS = java.util.Arrays.asList("切换到", "换到", "换成", "打开", "看", "播放");

    /**
     * Keys read from the incoming command Bundle; dispatchControl renames the four value keys to
     * lower-camel extras on the outgoing broadcast.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_COMMON = "common";
    public static final String KEY_PLAY_INDEX = "PlayIndex";
    public static final String KEY_FAST_FORWARD = "FastForward";
    public static final String FAST_BACKWARD = "FastBackward";
    public static final String KEY_SEEK_TO = "SeekTo";

    /**
     * Implicit broadcast actions sent with sendBroadcast; the receivers for them are registered
     * elsewhere.
     */
    public static final String ACTION_VOICE_CONTROL = "com.cyrano.tvlauncher.action.VOICE_CONTROL";
    public static final String ACTION_LIVE_CONTROL = "com.cyrano.tvlauncher.action.LIVE_CONTROL";
    public static final String COMMON_SEARCH = "search";
    public static final String COMMON_CONTROL = "control";

    /**
     * Each flag is written by whichever screen calls the setter and read on the thread handling
     * the voice command, so volatile makes the latest write visible there. isSearchActive,
     * isLivePlayerActive and isLiveWindowVisible decide the routing; isHomeActivityActive is only
     * stored and returned, and nothing in this class reads it for routing.
     */
    private static volatile boolean isSearchActive = false;
    private static volatile boolean isLivePlayerActive = false;
    private static volatile boolean isHomeActivityActive = false;
    private static volatile boolean isLiveWindowVisible = false;

    public static void setHomeActivityActive(boolean active) {
        isHomeActivityActive = active;
        Log.d(TAG, "[直播状态] isHomeActivityActive = " + active);
    }

    public static boolean isHomeActivityActive() {
        return isHomeActivityActive;
    }

    public static void setLiveWindowVisible(boolean visible) {
        isLiveWindowVisible = visible;
        Log.d(TAG, "[直播状态] isLiveWindowVisible = " + visible);
    }

    public static boolean isLiveWindowVisible() {
        return isLiveWindowVisible;
    }

    public static boolean isLivePlayerActive() {
        return isLivePlayerActive;
    }

    public static void setSearchActive(boolean active) {
        isSearchActive = active;
        Log.d(TAG, "[搜索状态] isSearchActive = " + active);
    }

    public static void setLivePlayerActive(boolean active) {
        isLivePlayerActive = active;
        Log.d(TAG, "[直播状态] isLivePlayerActive = " + active);
    }

    /**
     * Sets the small-window flag together with the matching AIOpenReceiver registration call, so
     * the flag and the registration change as a pair; first and last only record the previous flag
     * value for the log.
     */
    public static void setLiveWindowVoiceMode(Context context, boolean enter) {
        if (enter) {
            boolean first = !isLiveWindowVisible;
            isLiveWindowVisible = true;
            AIOpenReceiver.registerLiveToXiaJie(context);
            Log.i(TAG, "[直播状态] 小窗语音模式开启（已注册夏杰直播能力0x4, first=" + first + "）");
        } else {
            boolean last = isLiveWindowVisible;
            isLiveWindowVisible = false;
            AIOpenReceiver.unregisterLiveFromXiaJie(context);
            Log.i(TAG, "[直播状态] 小窗语音模式关闭（已恢复影视+置顶场景注册, last=" + last + "）");
        }
    }

    /**
     * 中文数字转阿拉伯数字（仅支持一到九十九）
     * 逐字符映射后按"十"拆位组合
     * 例如：三=3，十二=12，二十=20，二十一=21，十=10
     */
    private static String chineseNumToArabic(String chinese) {
        // Returns null for empty input and for any result that is not positive, so callers can
        // treat null as no index.
        if (chinese == null || chinese.isEmpty()) return null;

        // Arabic digits are accepted first, so "05" gives "5"; "0" passes here and returns "0"
        // rather than null.
        try {
            return String.valueOf(Integer.parseInt(chinese));
        } catch (NumberFormatException ignored) {}

        // The array index of each character is its value, so the loop below finds the digit by its
        // position.
        String[] digits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        int result = 0;
        int tens = 0;
        int ones = 0;

        // Worked example for 二十一: 二 sets ones to 2; 十 adds 2×10 to result and resets ones; 一 sets
        // ones to 1; the step after the loop adds it for 21.
        for (int i = 0; i < chinese.length(); i++) {
            String ch = chinese.substring(i, i + 1);
            if ("十".equals(ch)) {
                // A 十 with no digit before it counts as one ten, so 十 alone gives 10 and 十二 gives
                // 12.
                tens = ones == 0 ? 1 : ones;
                result += tens * 10;
                ones = 0;
            } else {
                boolean found = false;
                for (int d = 0; d < 10; d++) {
                    if (digits[d].equals(ch)) {
                        ones = d;
                        found = true;
                        break;
                    }
                }
                // Any character that is neither a digit nor 十 rejects the whole string, so 第abc个
                // gives no index.
                if (!found) return null;
            }
        }

        result += ones;
        // 零 alone sums to 0 and is returned as null instead of "0".
        return result > 0 ? String.valueOf(result) : null;
    }

    /**
     * Strips at most one leading verb from CHANNEL_VERBS and keeps a bare verb unchanged, so
     * 切换到湖南卫视 gives 湖南卫视 and 播放 alone stays 播放; dispatchLiveControl relies on that to detect a
     * bare verb. A null or empty input gives an empty string.
     */
    private static String cleanChannelName(String channelName) {
        if (channelName == null || channelName.isEmpty()) return "";
        String name = channelName.trim();
        for (String prefix : CHANNEL_VERBS) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                name = name.substring(prefix.length()).trim();
                break;
            }
        }
        return name;
    }

    /* 第N集 中文数字转阿拉伯数字 */

    private static String detectPlayIndex(String keyword) {
        if (keyword == null || keyword.isEmpty()) return null;
        String lower = keyword.toLowerCase().trim();

        String[] chineseNums = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

        // numPart is the text between the first 第 and the first 集; when 集 comes right after 第, end
        // equals start and nothing is parsed.
        if (lower.startsWith("第") && lower.contains("集")) {
            int start = lower.indexOf("第") + 1;
            int end = lower.indexOf("集");
            if (end > start) {
                String numPart = lower.substring(start, end).trim();
                try {
                    // Digits win first: 第3集 gives "3".
                    int index = Integer.parseInt(numPart);
                    return String.valueOf(index);
                } catch (NumberFormatException ignored) {}
                // A single numeral is looked up by its table position, from 零 = 0 up to 十 = 10.
                for (int i = 0; i < chineseNums.length; i++) {
                    if (chineseNums[i].equals(numPart)) {
                        return String.valueOf(i);
                    }
                }
                // Handles 十 followed by one numeral as ten plus that numeral, so 十五 gives 15.
                if (numPart.startsWith("十")) {
                    if (numPart.length() == 1) {
                        return "10";
                    }
                    String unitChar = numPart.substring(1);
                    for (int i = 0; i < chineseNums.length; i++) {
                        if (chineseNums[i].equals(unitChar)) {
                            return String.valueOf(10 + i);
                        }
                    }
                }
                // Longer numerals such as 二十三 fall through to chineseNumToArabic and give 23.
                String converted = chineseNumToArabic(numPart);
                if (converted != null) {
                    return converted;
                }
            }
        }

        return null;
    }

    /* 口令分流：播放/暂停/全屏/退出/快进快退 */

    public static String detectControlKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) return null;
        String lower = keyword.toLowerCase().trim();

        // Exit-fullscreen is tested before fullscreen because 退出全屏 also contains 全屏 and would
        // otherwise be read as Fullscreen.
        if (lower.contains("退出全屏") || lower.contains("关闭全屏")
                || lower.equals("exitfullscreen") || lower.equals("退出全屏模式")) {
            return "ExitFullscreen";
        }
        if (lower.equals("全屏") || lower.contains("全屏")
                || lower.equals("fullscreen") || lower.contains("进入全屏")
                || lower.contains("打开全屏")) {
            return "Fullscreen";
        }
        // Play and pause words must match exactly, so a title such as 播放新闻 is not taken as Play
        // and can go on to search.
        if (lower.equals("播放") || lower.equals("继续播放") || lower.equals("继续")
                || lower.equals("play") || lower.contains("开始播放")) {
            return "Play";
        }
        if (lower.equals("暂停") || lower.equals("pause")
                || lower.contains("暂停播放")) {
            return "Pause";
        }
        // Contains-matching lets 快进三十秒 or 前进一点 still count as FastForward; the phrase itself
        // carries no seconds into the broadcast.
        if (lower.contains("快进") || lower.equals("forward")
                || lower.contains("前进")) {
            return "FastForward";
        }
        if (lower.contains("快退") || lower.equals("backward") || lower.equals("rewind")
                || lower.contains("后退") || lower.contains("倒退")) {
            return "FastBackward";
        }
        if (lower.contains("下一集") || lower.contains("下集")) {
            return "ToNext";
        }
        if (lower.contains("上一集") || lower.contains("上集")) {
            return "ToPre";
        }
        if (lower.equals("重播") || lower.equals("重新播放") || lower.equals("replay")
                || lower.equals("从头播放") || lower.contains("重新开始")) {
            return "Replay";
        }
        if (lower.equals("退出") || lower.equals("返回") || lower.equals("exit")
                || lower.equals("return") || lower.equals("退出播放")
                || lower.contains("退出播放器")) {
            return "Exit";
        }
        return null;
    }

    /**
     * Returns LiveSwitch: plus a channel name, LiveNext, LivePrev or null. A switch phrase whose
     * channel name cannot be extracted falls through to the next and previous checks.
     */
    public static String detectLiveControlKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) return null;
        String lower = keyword.toLowerCase().trim();

        // 看 matches anywhere in the phrase, so almost any sentence with 看 is tried as a channel
        // switch; 换到下一个 yields LiveSwitch:下一个, which dispatchLiveControl later turns into
        // LiveNext.
        if (lower.contains("切换到") || lower.contains("换到") || lower.contains("换成")
                || lower.contains("看") || lower.equals("播放")) {
            String channelName = extractChannelName(keyword);
            if (channelName != null && !channelName.isEmpty()) {
                return "LiveSwitch:" + channelName;
            }
        }

        if (lower.contains("下一个") || lower.contains("下一台") || lower.equals("next")
                || lower.contains("下个频道")) {
            return "LiveNext";
        }
        if (lower.contains("上一个") || lower.contains("上一台")
                || lower.contains("previous") || lower.contains("上个频道")) {
            return "LivePrev";
        }
        return null;
    }

    /**
     * keyword must be non-null. Only the first matching verb is stripped. With no verb, any text
     * longer than one character except 换台, 频道 or a bare verb is taken as the channel name itself.
     */
    private static String extractChannelName(String keyword) {
        // The verbs are tried in this order and only the first one that prefixes the text is
        // removed, so 换到湖南卫视 gives 湖南卫视; a verb followed only by spaces gives null.
        String[] prefixes = {"切换到", "换到", "换成", "播放", "看", "打开"};
        String text = keyword.trim();
        for (String prefix : prefixes) {
            if (text.startsWith(prefix) && text.length() > prefix.length()) {
                String name = text.substring(prefix.length()).trim();
                return name.isEmpty() ? null : name;
            }
        }
        // Text with no verb is used whole as the channel name when it is longer than one
        // character, so CCTV5 gives CCTV5 and a single character gives null.
        if (text.length() > 1 && !text.equals("换台") && !text.equals("频道")
                && !java.util.Arrays.asList(prefixes).contains(text)) {
            return text;
        }
        return null;
    }

    /* 口语过滤层 */

    private static final String[] ORAL_FILLERS = {
            "我想看", "我要看", "帮我找", "给我放",
            "给我播放", "帮我播放", "帮我打开",
            "给我找", "我想搜"
    };

    /**
     * Removes at most one spoken filler from the start. There is no length guard, so a bare filler
     * such as 我想看 becomes an empty string;帮我找庆余年 becomes 庆余年. A null or empty input also gives an
     * empty string.
     */
    public static String cleanKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) return "";
        String cleaned = keyword.trim();
        for (String filler : ORAL_FILLERS) {
            if (cleaned.startsWith(filler)) {
                cleaned = cleaned.substring(filler.length()).trim();
                break;
            }
        }
        return cleaned;
    }

    /* 通用发送方法 */

    public static void dispatchSearch(Context context, String keyword) {
        long searchStartTime = System.currentTimeMillis();
        Log.d(TAG, "[事件2] dispatchSearch 入口, time=" + searchStartTime + ", keyword=" + keyword + ", thread=" + Thread.currentThread().getName());

        // Voice search is off unless the stored "search" preference is exactly 1; a missing value
        // reads as 0, so nothing happens until it has been set.
        int voiceSearchEnable = SharePreferenceDataUtil.getSharedIntData(context,
                "search", 0);
        if (voiceSearchEnable != 1) {
            return;
        }

        // Fillers are stripped before any matching, so 我想看暂停 is still read as Pause and a bare
        // filler ends the call.
        keyword = cleanKeyword(keyword);
        if (keyword.isEmpty()) {
            return;
        }

        // Control words take priority over searching, so 暂停 pauses playback instead of searching
        // for a title called 暂停.
        String controlIntent = detectControlKeyword(keyword);
        if (controlIntent != null) {
            Log.d(TAG, "[夏杰语音] 检测到控制指令: " + keyword + " → " + controlIntent);
            dispatchControl(context, new Bundle(), controlIntent);
            return;
        }

        // Selection phrases such as 第二个 or a bare number become PlayIndex both on the search page
        // and elsewhere; only the log text differs between the two branches.
        if (isSearchActive) {
            String playIndex = extractSelectIndex(keyword);
            if (playIndex != null) {
                Log.d(TAG, "[夏杰语音] 搜索页收到选择指令(搜索词路径): " + keyword + " → PlayIndex=" + playIndex);
                Bundle bundle = new Bundle();
                bundle.putString(KEY_PLAY_INDEX, playIndex);
                dispatchControl(context, bundle, KEY_PLAY_INDEX);
                return;
            }
        }

        if (!isSearchActive) {
            String autoSelectIndex = extractSelectIndex(keyword);
            if (autoSelectIndex != null) {
                Log.d(TAG, "[夏杰语音] 非搜索页收到换集指令(搜索词路径): " + keyword + " → PlayIndex=" + autoSelectIndex);
                Bundle bundle = new Bundle();
                bundle.putString(KEY_PLAY_INDEX, autoSelectIndex);
                dispatchControl(context, bundle, KEY_PLAY_INDEX);
                return;
            }
        }

        // Category matching runs only after every control and index reading has failed, so 第一集
        // never reaches category matching.
        String categoryName = matchCategoryFromRealData(context, keyword);
        if (categoryName != null) {
            Log.d(TAG, "[夏杰语音] 检测到分类指令（真实数据匹配）: " + keyword + " → " + categoryName);
            dispatchCategory(context, categoryName);
            return;
        }

        // The keyword goes both URL-encoded into the data URI and as a plain extra, so the
        // activity can read it from either.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction("com.cyrano.tvlauncher.action.VOICE_SEARCH");
        intent.setData(android.net.Uri.parse("cyrano://voice/search?keyword=" + android.net.Uri.encode(keyword)));
        intent.putExtra("voice_search_keyword", keyword);
        // NEW_TASK is required when context is not an Activity; CLEAR_TOP with SINGLE_TOP reuses a
        // running HomeActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.d(TAG, "[事件3] dispatchSearch 即将startActivity, time=" + System.currentTimeMillis() + ", keyword=" + keyword + ", flags=NEW_TASK|CLEAR_TOP|SINGLE_TOP");
        context.startActivity(intent);
        Log.d(TAG, "[事件4] dispatchSearch startActivity已返回, time=" + System.currentTimeMillis());
        Log.d(TAG, "已通过HomeActivity启动搜索, keyword=" + keyword);
    }

    /* 真实数据匹配 */

    public static String matchCategoryFromRealData(Context context, String keyword) {
        if (keyword == null || keyword.isEmpty()) return null;
        String json = SharePreferenceDataUtil.getSharedStringData(context,
                "voice_category_data", "");
        // The literal string "null" is treated like an empty value, as is a stored value that is
        // missing.
        if (json == null || json.isEmpty() || json.equals("null")) return null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Map<String, Object>>>() {
            }.getType();
            // Gson fills each map with plain values; a type_en or type_name that is not a string
            // throws in the casts below and is caught, giving null.
            List<Map<String, Object>> data = gson.fromJson(json, type);
            if (data == null || data.isEmpty()) return null;

            String cleanKeyword = keyword.trim();
            // Only the first filler that prefixes the text is removed. The length check keeps a
            // bare filler such as 播放 as the keyword rather than emptying it.
            String[] fillers = {"打开", "进入", "切换到", "我要看", "帮我打开", "给我打开", "我想看", "看", "播放", "我要找", "我要"};
            for (String filler : fillers) {
                if (cleanKeyword.startsWith(filler) && cleanKeyword.length() > filler.length()) {
                    cleanKeyword = cleanKeyword.substring(filler.length()).trim();
                    break;
                }
            }
            if (cleanKeyword.isEmpty()) return null;

            Log.d(TAG, "[语音分类] 开始精确匹配, 关键词=" + cleanKeyword + ", 分类数量=" + data.size());

            // The first pass matches in either direction, so keyword 电视剧 matches type_name 电视 by
            // containment. Entries are tried in stored list order and the first hit wins, so the
            // order of the stored list decides ties.
            for (Map<String, Object> cat : data) {
                String typeEn = (String) cat.get("type_en");
                String typeName = (String) cat.get("type_name");
                if (typeEn == null || typeName == null) continue;
                if (typeName.equals(cleanKeyword) || typeName.contains(cleanKeyword) || cleanKeyword.contains(typeName)) {
                    Log.d(TAG, "[语音分类] 匹配成功: " + cleanKeyword + " → " + typeEn + "(" + typeName + ")");
                    return typeEn;
                }
            }

            // The second pass drops one trailing 剧, 类 or 片. For example 动漫片 does not match 动漫剧 in
            // either direction, but 动漫 is contained in 动漫剧 and matches.
            String stripped = cleanKeyword;
            if (stripped.endsWith("剧") || stripped.endsWith("类") || stripped.endsWith("片")) {
                stripped = stripped.substring(0, stripped.length() - 1);
            }
            if (!stripped.isEmpty() && !stripped.equals(cleanKeyword)) {
                for (Map<String, Object> cat : data) {
                    String typeEn = (String) cat.get("type_en");
                    String typeName = (String) cat.get("type_name");
                    if (typeEn == null || typeName == null) continue;
                    if (typeName.contains(stripped) || stripped.contains(typeName)) {
                        Log.d(TAG, "[语音分类] 模糊匹配成功: " + cleanKeyword + " → " + typeEn + "(" + typeName + ")");
                        return typeEn;
                    }
                }
            }

            Log.d(TAG, "[语音分类] 未匹配到任何分类: " + cleanKeyword);
        } catch (Exception e) {
            Log.e(TAG, "[语音分类] 解析分类数据失败: " + e.getMessage());
        }
        return null;
    }

    /* 分类跳转 */

    public static void dispatchCategory(Context context, String categoryName) {
        Log.d(TAG, "[夏杰语音] 发送分类跳转请求: " + categoryName);
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction("com.cyrano.tvlauncher.action.VOICE_CATEGORY");
        intent.setData(android.net.Uri.parse("cyrano://voice/category?type=" + android.net.Uri.encode(categoryName)));
        intent.putExtra("voice_category", categoryName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        Log.d(TAG, "[夏杰语音] 已发送分类跳转请求: " + categoryName);
    }

    /* 控制指令发送 */

    public static void dispatchControl(Context context, Bundle bundle, String action) {
        Intent intent = new Intent(ACTION_VOICE_CONTROL);
        intent.putExtra("action", action);

        // PlayIndex is copied as a string, because the index extractors return strings.
        if (bundle.containsKey(KEY_PLAY_INDEX)) {
            intent.putExtra("playIndex", bundle.getString(KEY_PLAY_INDEX));
        }
        if (bundle.containsKey(KEY_FAST_FORWARD)) {
            // Bundle.getInt returns 0 when the key holds a non-int value, so a value sent as text
            // arrives as 0 seconds.
            intent.putExtra("fastForward", bundle.getInt(KEY_FAST_FORWARD));
        }
        if (bundle.containsKey(FAST_BACKWARD)) {
            intent.putExtra("fastBackward", bundle.getInt(FAST_BACKWARD));
        }
        if (bundle.containsKey(KEY_SEEK_TO)) {
            intent.putExtra("seekTo", bundle.getInt(KEY_SEEK_TO));
        }

        context.sendBroadcast(intent);

        Log.d(TAG, "[夏杰语音] >>> 控制广播已发送 <<< " +
                "action=" + action +
                ", PlayIndex=" + (bundle.containsKey(KEY_PLAY_INDEX) ? bundle.getString(KEY_PLAY_INDEX) : "无") +
                ", FastForward=" + (bundle.containsKey(KEY_FAST_FORWARD) ? bundle.getInt(KEY_FAST_FORWARD) + "秒" : "无") +
                ", FastBackward=" + (bundle.containsKey(FAST_BACKWARD) ? bundle.getInt(FAST_BACKWARD) + "秒" : "无") +
                ", SeekTo=" + (bundle.containsKey(KEY_SEEK_TO) ? bundle.getInt(KEY_SEEK_TO) + "秒" : "无"));
    }

    /* 直播控制 */

    public static void dispatchLiveControl(Context context, String keyword, String liveAction) {
        // On the search page a phrase such as 第二个 selects a result instead of changing the
        // channel.
        if (isSearchActive) {
            String playIndex = extractSelectIndex(keyword);
            if (playIndex != null) {
                Log.d(TAG, "[夏杰语音] 搜索页收到直播口令\"" + keyword + "\"，转为选择第" + playIndex + "个搜索结果");
                Bundle bundle = new Bundle();
                bundle.putString(KEY_PLAY_INDEX, playIndex);
                dispatchControl(context, bundle, KEY_PLAY_INDEX);
                return;
            }
        }

        // A LiveSwitch name may really be an episode or a relative word, because
        // detectLiveControlKeyword accepts almost any text with 看 or a switch verb. These checks
        // reroute such names before any channel change.
        if (liveAction.startsWith("LiveSwitch:")) {
            String kw = keyword == null ? "" : keyword.toLowerCase().trim();
            if (kw.contains("下一集")) {
                Log.d(TAG, "[夏杰语音] 直播口令\"" + keyword + "\"为点播换集，转ToNext");
                dispatchControl(context, new Bundle(), "ToNext");
                return;
            }
            if (kw.contains("上一集")) {
                Log.d(TAG, "[夏杰语音] 直播口令\"" + keyword + "\"为点播换集，转ToPre");
                dispatchControl(context, new Bundle(), "ToPre");
                return;
            }
            // Relative words only rewrite liveAction, so the call still passes the live-scene
            // check below before a broadcast.
            if (kw.contains("下一个") || kw.contains("下一台") || "next".equals(kw) || kw.contains("下个频道")) {
                Log.d(TAG, "[夏杰语音] 直播口令\"" + keyword + "\"为相对切换词，转LiveNext");
                liveAction = "LiveNext";
            } else if (kw.contains("上一个") || kw.contains("上一台") || "previous".equals(kw) || kw.contains("上个频道")) {
                Log.d(TAG, "[夏杰语音] 直播口令\"" + keyword + "\"为相对切换词，转LivePrev");
                liveAction = "LivePrev";
            } else {
                // Example: 切换到第3集 loses its verb to become 第3集, which detectPlayIndex turns into
                // PlayIndex 3 instead of a channel called 第3集.
                String playIndex = detectPlayIndex(cleanChannelName(keyword));
                if (playIndex != null) {
                    Log.d(TAG, "[夏杰语音] 直播口令\"" + keyword + "\"为换集指令，转PlayIndex=" + playIndex);
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_PLAY_INDEX, playIndex);
                    dispatchControl(context, bundle, KEY_PLAY_INDEX);
                    return;
                }
            }
        }

        Log.d(TAG, "[夏杰语音] 正在转发直播控制广播... isLivePlayerActive="
                + isLivePlayerActive + ", keyword=" + keyword + ", liveAction=" + liveAction);

        // With neither the full-screen live player nor the small window showing, the phrase is
        // tried once more as an episode index and is otherwise dropped without a broadcast.
        if (!isLivePlayerActive && !isLiveWindowVisible) {
            String autoSelectIndex = extractSelectIndex(keyword);
            if (autoSelectIndex != null) {
                Log.d(TAG, "[夏杰语音] 直播口令\"" + keyword + "\"在非直播场景，按点播换集解释 → PlayIndex=" + autoSelectIndex);
                Bundle bundle = new Bundle();
                bundle.putString(KEY_PLAY_INDEX, autoSelectIndex);
                dispatchControl(context, bundle, KEY_PLAY_INDEX);
                return;
            }
            Log.d(TAG, "[夏杰语音] 不在直播场景（全屏直播页与小窗均不活跃），忽略直播控制指令: " + liveAction);
            return;
        }

        // The raw keyword travels with the action so the receiver can use the original phrase.
        Intent intent = new Intent(ACTION_LIVE_CONTROL);
        intent.putExtra("action", liveAction);
        intent.putExtra("keyword", keyword);

        // The name is cleaned a second time, so 换到看CCTV arrives here as 看CCTV and leaves as CCTV;
        // the action extra is then overwritten with the cleaned name.
        if (liveAction.startsWith("LiveSwitch:")) {
            String channelName = liveAction.substring("LiveSwitch:".length());
            channelName = cleanChannelName(channelName);
            // A bare verb, such as 播放 alone, names no channel.
            if (CHANNEL_VERBS.contains(channelName)) {
                return;
            }
            intent.putExtra("channelName", channelName);
            intent.putExtra("action", "LiveSwitch:" + channelName);
            Log.d(TAG, "[夏杰语音] 直播换台: " + channelName + " (原始: " + keyword + ")");
        }

        context.sendBroadcast(intent);

        Log.d(TAG, "[夏杰语音] >>> 直播控制广播已发送 <<< action=" + liveAction +
                ", keyword=" + keyword);
    }

    /* ==================== 提取选择索引 ==================== */

    public static String extractSelectIndex(String keyword) {
        if (keyword == null || keyword.isEmpty()) return null;
        String text = keyword.trim();

        // 选择 is listed before 选 so that the longer verb is stripped whole. The length check keeps
        // a bare verb unchanged, so it is not stripped to an empty string.
        String[] prefixes = {"选择", "选", "播放", "打开", "切换到", "换到"};
        for (String prefix : prefixes) {
            if (text.startsWith(prefix) && text.length() > prefix.length()) {
                text = text.substring(prefix.length()).trim();
                break;
            }
        }

        String result = null;

        // The suffixes are tried in list order and the first one found anywhere in the text is
        // used, not the one nearest to 第.
        if (text.startsWith("第")) {
            String[] suffixes = {"个", "集", "位", "条", "行"};
            for (String suffix : suffixes) {
                int end = text.indexOf(suffix);
                // end greater than 1 means at least one character sits between 第 and the suffix;
                // 第个 gives nothing.
                if (end > 1) {
                    result = text.substring(1, end).trim();
                    break;
                }
            }
        }

        // Digits with no 第 form are accepted as they are; Chinese numerals with no 第, such as 三,
        // are not.
        if (result == null && isNumeric(text)) {
            result = text;
        }

        // The extracted text is normalised to digits, so 十二 becomes 12; text that cannot be
        // converted makes the result null.
        if (result != null) {
            result = chineseNumToArabic(result);
        }

        return result;
    }

    /**
     * Uses Integer.parseInt, so the text must fit in an int; longer digit strings count as
     * non-numeric.
     */
    private static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) return false;
        try {
            Integer.parseInt(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /* 主入口 */

    public static void handleVoiceCommand(Context context, Bundle elements) {
        long handleStartTime = System.currentTimeMillis();
        Log.d(TAG, "[事件1] handleVoiceCommand 入口, time=" + handleStartTime + ", thread=" + Thread.currentThread().getName() + ", contextClass=" + (context != null ? context.getClass().getSimpleName() : "null"));
        String timestamp = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.CHINA).format(new java.util.Date(handleStartTime));
        Log.d(TAG, "[夏杰语音] 收到指令, 时间=" + timestamp);

        // The time is logged before this check, so a null bundle still leaves a trace in the log
        // before the early return.
        if (elements == null) {
            return;
        }

        // Logs every key and its value type, which shows how the sender typed values such as
        // PlayIndex.
        for (String key : elements.keySet()) {
            Object value = elements.get(key);
            Log.d(TAG, "  [夏杰语音]   " + key + " = " + value + " (" + (value != null ? value.getClass().getSimpleName() : "null") + ")");
        }

        String common = elements.getString(KEY_COMMON);
        Log.d(TAG, "[夏杰语音] 指令类型(common)=" + common);

        // A search command with a missing or empty keyword is ignored.
        if (COMMON_SEARCH.equals(common)) {
            String keyword = elements.getString(KEY_KEYWORD);
            Log.d(TAG, "[夏杰语音] >>> 搜索指令 <<< keyword=" + keyword);
            if (keyword != null && !keyword.isEmpty()) {
                dispatchSearch(context, keyword);
            }
            return;
        }

        if (COMMON_CONTROL.equals(common)) {
            String action = elements.getString(KEY_ACTION);

            // When no action is given, it is taken from the first value key present in the order
            // PlayIndex, FastForward, FastBackward, SeekTo; with none of them present it stays
            // empty.
            if (TextUtils.isEmpty(action)) {
                if (elements.containsKey(KEY_PLAY_INDEX)) {
                    action = KEY_PLAY_INDEX;
                } else if (elements.containsKey(KEY_FAST_FORWARD)) {
                    action = KEY_FAST_FORWARD;
                } else if (elements.containsKey(FAST_BACKWARD)) {
                    action = FAST_BACKWARD;
                } else if (elements.containsKey(KEY_SEEK_TO)) {
                    action = KEY_SEEK_TO;
                }
            }

            Log.d(TAG, "[夏杰语音] >>> 控制指令 <<< action=" + action);
            if (elements.containsKey(KEY_PLAY_INDEX)) {
                Log.d(TAG, "[夏杰语音]   PlayIndex=" + elements.getString(KEY_PLAY_INDEX));
            }
            if (elements.containsKey(KEY_FAST_FORWARD)) {
                Log.d(TAG, "[夏杰语音]   FastForward=" + elements.getInt(KEY_FAST_FORWARD) + "秒");
            }
            if (elements.containsKey(FAST_BACKWARD)) {
                Log.d(TAG, "[夏杰语音]   FastBackward=" + elements.getInt(FAST_BACKWARD) + "秒");
            }
            if (elements.containsKey(KEY_SEEK_TO)) {
                Log.d(TAG, "[夏杰语音]   SeekTo=" + elements.getInt(KEY_SEEK_TO) + "秒");
            }

            // The whole incoming bundle is passed on, and dispatchControl picks only the four
            // value keys from it.
            dispatchControl(context, elements, action);
            return;
        }

        // For any other common value the keyword, if present, is handled as a search.
        Log.d(TAG, "[夏杰语音] !!! 未识别的指令类型 !!! common=" + common);
        String fallbackKeyword = elements.getString(KEY_KEYWORD);
        if (fallbackKeyword != null && !fallbackKeyword.isEmpty()) {
            Log.d(TAG, "[夏杰语音] 回退到搜索处理, keyword=" + fallbackKeyword);
            dispatchSearch(context, fallbackKeyword);
        }
    }

    /**
     * Handles phrases from the pinned-scene path. The order is control words, 第N集, a search-result
     * choice, relative words, and only then a channel change when live is showing. A null keyword
     * becomes an empty string through cleanKeyword.
     */
    public static void dispatchSceneControl(Context context, String keyword) {
        Log.d(TAG, "[夏杰语音] >>> 置顶场景指令 <<< keyword=" + keyword + ", isLivePlayerActive=" + isLivePlayerActive);

        String cleanKeyword = cleanKeyword(keyword);

        // Control words come first, so 暂停 always pauses whatever is playing rather than changing
        // the channel.
        String controlIntent = detectControlKeyword(cleanKeyword);
        if (controlIntent != null) {
            Log.d(TAG, "[夏杰语音] 置顶场景检测到控制指令: " + cleanKeyword + " → " + controlIntent);
            dispatchControl(context, new Bundle(), controlIntent);
            return;
        }

        String playIndex = detectPlayIndex(cleanKeyword);
        if (playIndex != null) {
            Log.d(TAG, "[夏杰语音] 置顶场景检测到播放第N集: " + cleanKeyword + " → PlayIndex=" + playIndex);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_PLAY_INDEX, playIndex);
            dispatchControl(context, bundle, KEY_PLAY_INDEX);
            return;
        }

        // On the search page, 第二个 or a bare number chooses a search result before any live reading
        // is tried.
        if (isSearchActive) {
            String selectIndex = extractSelectIndex(cleanKeyword);
            if (selectIndex != null) {
                Log.d(TAG, "[夏杰语音] 搜索页置顶场景选择指令: " + cleanKeyword + " → PlayIndex=" + selectIndex);
                Bundle bundle = new Bundle();
                bundle.putString(KEY_PLAY_INDEX, selectIndex);
                dispatchControl(context, bundle, KEY_PLAY_INDEX);
                return;
            }
        }

        // Live counts as showing when the full-screen live player is active, or when the small
        // window is visible and search is not.
        boolean inLivePage = isLivePlayerActive || (isLiveWindowVisible && !isSearchActive);

        String lower = cleanKeyword.toLowerCase().trim();
        // The same relative word means the next channel in live and the next episode elsewhere;
        // for example 下一个 gives LiveNext in live and ToNext in other scenes.
        if (lower.contains("下一个") || lower.contains("下一台") || lower.equals("next") || lower.contains("下个频道")) {
            if (inLivePage) {
                Log.d(TAG, "[夏杰语音] 直播场景，下一个频道: " + cleanKeyword);
                dispatchLiveControl(context, cleanKeyword, "LiveNext");
            } else {
                Log.d(TAG, "[夏杰语音] 点播页面，下一集: " + cleanKeyword);
                dispatchControl(context, new Bundle(), "ToNext");
            }
            return;
        }
        if (lower.contains("上一个") || lower.contains("上一台") || lower.equals("previous") || lower.contains("上个频道")) {
            if (inLivePage) {
                Log.d(TAG, "[夏杰语音] 直播场景，上一个频道: " + cleanKeyword);
                dispatchLiveControl(context, cleanKeyword, "LivePrev");
            } else {
                Log.d(TAG, "[夏杰语音] 点播页面，上一集: " + cleanKeyword);
                dispatchControl(context, new Bundle(), "ToPre");
            }
            return;
        }

        // Outside live the phrase is dropped here, so pinned-scene text never starts a search.
        // Inside live, an empty channel name sends nothing.
        if (inLivePage) {
            Log.d(TAG, "[夏杰语音] 直播场景，执行换台: " + cleanKeyword);
            String channelName = cleanChannelName(cleanKeyword);
            if (!channelName.isEmpty()) {
                dispatchLiveControl(context, cleanKeyword, "LiveSwitch:" + channelName);
            }
        } else {
            Log.d(TAG, "[夏杰语音] 不在直播页面，忽略置顶场景指令（由action.video处理）: " + cleanKeyword);
        }
    }
}

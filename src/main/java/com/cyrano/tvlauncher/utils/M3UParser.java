/*
 * Downloads an M3U playlist through Volley, parses it on a single background thread into
 * M3UChannel records, and turns those records into the app's VideoInfo and VodUrl types.
 * parseFromUrl fetches the text and hands it to parseM3UContent, which pairs each #EXTINF line
 * with the next non-comment line as its stream URL, while parseExtInf reads the attributes and the
 * title. The convertTo methods then build flat item lists, a Parcel-built VodUrl, or group headers
 * whose url field holds each group's cumulative end index. The group-title variant reorders the
 * caller's list so those indices line up.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.vod.domain.VideoInfo;
import com.cyrano.tvlauncher.vod.domain.VodUrl;
import com.cyrano.tvlauncher.vod.domain.VodUrlList;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * M3U解析工具类，用于解析M3U播放列表
 */
public class M3UParser {
    private static final String TAG = "M3UParser";
    
    // M3U直播源解析专用线程池
    private static final java.util.concurrent.ExecutorService PARSE_EXECUTOR = 
            java.util.concurrent.Executors.newSingleThreadExecutor();

    // 正则表达式模式 - 支持 tvg-logo 和 group-title 属性
    private static final Pattern EXTINF_PATTERN = Pattern.compile(
            "#EXTINF:-1\\s*(?:tvg-id=\"([^\"]*)\")?\\s*(?:tvg-name=\"([^\"]*)\")?\\s*(?:tvg-logo=\"([^\"]*)\")?\\s*(?:group-title=\"([^\"]*)\")?\\s*,\\s*(.+)"
    );

    // M3U频道信息类 - 添加 group 字段
    public static class M3UChannel {
        /**
         * Attribute fields stay null when the #EXTINF line lacks them; url is set only when a
         * following URL line is found, and only then is the channel added to the parse result.
         */
        public String title;
        public String url;
        public String tvgId;
        public String tvgName;
        public String logo;  // logo 字段
        public String groupTitle;  // group-title 字段

        public M3UChannel() {
        }

        public M3UChannel(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    // 解析回调接口
    public interface M3UParseCallback {
        /**
         * Runs on the parse executor thread with the full list, which is empty when the text held
         * no channels.
         */
        void onSuccess(List<M3UChannel> channels);
        /**
         * Receives either a parse failure from the executor thread or a network failure from
         * Volley's response delivery, each as a message string.
         */
        void onError(String message);
    }

    /**
     * 从URL解析M3U，使用VolleyQueue请求
     */
    public static void parseFromUrl(final Context context, String url, final M3UParseCallback callback) {
        // 使用 MyVolley.getRequestQueue() 获取队列
        RequestQueue requestQueue = MyVolley.getRequestQueue();
        
        // The success listener only hands the body off, so parsing does not run on Volley's
        // delivery thread. PARSE_EXECUTOR has one thread, so concurrent downloads are parsed one
        // after another. The retry policy set below gives a 20 s timeout and one retry; with
        // multiplier 1.0, Volley's DefaultRetryPolicy doubles the retry's timeout to 40 s.
        LiveSourceRequest request = new LiveSourceRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // 使用线程池处理网络请求成功后的解析
                PARSE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 解析M3U内容
                            List<M3UChannel> channels = parseM3UContent(response);

                            // 回调成功（在解析线程中）
                            if (callback != null) {
                                // onSuccess runs on the executor thread, so any UI work in the
                                // callback has to be moved to the main thread by the caller.
                                callback.onSuccess(channels);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "解析M3U数据失败: " + e.getMessage());
                            if (callback != null) {
                                callback.onError("解析M3U数据失败: " + e.getMessage());
                            }
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg;
                // Only timeouts get a distinct message; every other VolleyError, HTTP error
                // statuses included, reports the generic one.
                if (error instanceof TimeoutError) {
                    errorMsg = "请求超时";
                } else {
                    errorMsg = "请求M3U数据失败";
                }
                Log.e(TAG, errorMsg + ": " + error.toString());
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        });

        // 设置重试策略：超时20秒，重试1次
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

        // 添加到请求队列
        requestQueue.add(request);
    }

    /**
     * 解析M3U内容
     * @param content M3U格式的文本内容
     * @return 解析后的频道列表
     */
    public static List<M3UChannel> parseM3UContent(String content) {
        List<M3UChannel> channels = new ArrayList<>();

        // Null or whitespace-only content yields an empty, mutable list rather than an error.
        if (content == null || content.trim().isEmpty()) {
            return channels;
        }

        // 使用BufferedReader逐行读取，避免String.split()的内存问题
        BufferedReader reader = new BufferedReader(new StringReader(content));
        String line;
        M3UChannel currentChannel = null;

        try {
            String trimmed;
            while ((line = reader.readLine()) != null) {
                trimmed = line.trim();

                if (trimmed.isEmpty() || trimmed.startsWith("#EXTM3U")) {
                    continue;
                }

                // Other directives such as #EXTVLCOPT between the #EXTINF and its URL are skipped.
                // A URL with no pending #EXTINF is dropped, and a second #EXTINF before any URL
                // discards the first.
                if (trimmed.startsWith("#EXTINF:")) {
                    // 解析频道信息行
                    currentChannel = parseExtInf(trimmed);
                } else if (!trimmed.startsWith("#") && currentChannel != null) {
                    // 这是URL行
                    currentChannel.url = trimmed;
                    channels.add(currentChannel);
                    // Clearing it stops a later stray URL line from overwriting this channel's
                    // url.
                    currentChannel = null; // 重置，等待下一个频道
                }
            }
        } catch (Exception e) {
            // On a read failure, the channels parsed so far are still returned.
            Log.e(TAG, "解析M3U内容出错: " + e.getMessage());
        }

        Log.d(TAG, "解析完成，共 " + channels.size() + " 个频道");
        return channels;
    }

    /**
     * 解析EXTINF行
     * @param extInfLine EXTINF行
     * @return 解析后的M3UChannel对象
     */
    private static M3UChannel parseExtInf(String extInfLine) {
        M3UChannel channel = new M3UChannel();

        try {
            // 尝试使用正则表达式匹配
            Matcher matcher = EXTINF_PATTERN.matcher(extInfLine);
            // The pattern accepts only a duration of -1 and the four attributes in the fixed order
            // tvg-id, tvg-name, tvg-logo, group-title, each optional and directly followed by the
            // comma. For example, #EXTINF:-1 tvg-id="a" group-title="News",CCTV gives a, null,
            // null, News, CCTV. A line like #EXTINF:0,... or one with other or reordered
            // attributes falls to the else branch.
            if (matcher.find()) {
                channel.tvgId = matcher.group(1);     // tvg-id
                channel.tvgName = matcher.group(2);   // tvg-name
                channel.logo = matcher.group(3);      // tvg-logo
                channel.groupTitle = matcher.group(4); // group-title
                String rawTitle = matcher.group(5).trim();
                channel.title = TraditionalToSimplified.convert(rawTitle);
            } else {
                // 如果正则匹配失败，使用更简单的方式解析
                int commaIndex = extInfLine.indexOf(',');
                // Text after the first comma becomes the title, so #EXTINF:0,Movie gives "Movie";
                // attributes are then searched one by one anywhere in the line.
                if (commaIndex > 0) {
                    // 标题在逗号后面
                    String rawTitle = extInfLine.substring(commaIndex + 1).trim();
                    channel.title = TraditionalToSimplified.convert(rawTitle);
                } else {
                    // 没有逗号时使用默认标题
                    channel.title = "未知频道";
                }

                // 提取其他属性
                channel.tvgId = extractAttribute(extInfLine, "tvg-id");
                channel.tvgName = extractAttribute(extInfLine, "tvg-name");
                channel.logo = extractAttribute(extInfLine, "tvg-logo");
                channel.groupTitle = extractAttribute(extInfLine, "group-title");
            }

            // An empty title falls back to tvg-name and then to 未知频道. For example, #EXTINF:-1
            // tvg-name="X", fails the pattern because nothing follows the comma, yields an empty
            // substring, and ends up titled from "X".
            if (channel.title == null || channel.title.isEmpty()) {
                String fallback = (channel.tvgName != null) ? channel.tvgName : "未知频道";
                channel.title = TraditionalToSimplified.convert(fallback);
            }

        } catch (Exception e) {
            // Any exception still yields a channel, with the default title and whatever attributes
            // were already set, so one bad line never aborts the playlist.
            Log.e(TAG, "解析EXTINF失败: " + e.getMessage());
            channel.title = "未知频道";
        }

        return channel;
    }


    /**
     * 提取属性值
     * @param line EXTINF行
     * @param attributeName 属性名
     * @return 属性值，如果不存在则返回null
     */
    private static String extractAttribute(String line, String attributeName) {
        // Compiled on each call; the attribute names passed here contain only letters and hyphens,
        // which carry no regex meaning. The first quoted value in the line is returned, so
        // group-title="" gives an empty string, not null.
        Pattern pattern = Pattern.compile(attributeName + "=\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }









    /**
     * 将M3UChannel列表转换为VideoInfo列表
     * 保留 logo 和 group-title 信息
     */
    public static List<VideoInfo> convertToVideoInfoList(List<M3UChannel> channels) {
        // Copies title, url, logo and group one-to-one, in list order; tvgId and tvgName are not
        // carried over.
        List<VideoInfo> videoInfoList = new ArrayList<>();

        for (int i = 0; i < channels.size(); i++) {
            M3UChannel channel = channels.get(i);
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.title = channel.title;
            videoInfo.url = channel.url;
            videoInfo.logo = channel.logo;

            // 将 groupTitle 存入 VideoInfo 的 group 字段
            videoInfo.group = channel.groupTitle;

            videoInfoList.add(videoInfo);
        }

        return videoInfoList;
    }

    /**
     * 将M3UChannel列表转换为VodUrl对象
     */
    public static VodUrl convertToVodUrl(List<M3UChannel> channels) {
        // The Parcel only serves to build VodUrl through its Parcel constructor. The writes below
        // (pid, name, two typed lists of the same entries, a null string array and an empty
        // string) form the sequence that constructor is given. setDataPosition(0) rewinds so it
        // reads from the start.
        Parcel parcel = Parcel.obtain();
        try {
            // 写入频道类型和名称
            String vodPid = "m3u";
            String vodUrlName = "M3U直播源";

            parcel.writeString(vodPid);
            parcel.writeString(vodUrlName);

            // 将M3UChannel列表转换为VodUrlList列表
            List<VodUrlList> vodUrlList = new ArrayList<>();
            for (M3UChannel channel : channels) {
                VodUrlList urlInfo = new VodUrlList();
                urlInfo.setTitle(channel.title);
                urlInfo.setUrl(channel.url);
                vodUrlList.add(urlInfo);
            }

            // 写入播放地址列表
            parcel.writeTypedList(vodUrlList);

            // 写入第一项视频列表
            parcel.writeTypedList(vodUrlList);

            // 写入解析地址列表（null）
            parcel.writeStringArray(null);

            // 写入解析接口类型
            parcel.writeString("");

            // 重置读取位置
            parcel.setDataPosition(0);

            return new VodUrl(parcel);
        } finally {
            // Recycling right after construction means VodUrl must have read everything it needs
            // inside its constructor.
            parcel.recycle();
        }
    }





    /**
     * 将M3UChannel列表转换为VideoInfo列表，适用于视频分组
     * 优先按group-title分组，如果没有group-title则按数量分组
     * @param channels M3U频道列表
     * @param groupSize 每组包含的频道数量（默认50，仅在没有group-title时使用）
     * @return 分组后的VideoInfo列表
     */
    public static List<VideoInfo> convertToGroupInfoList(List<M3UParser.M3UChannel> channels, int groupSize) {
        List<VideoInfo> groupInfos = new ArrayList<>();

        if (channels == null || channels.isEmpty()) {
            return groupInfos;
        }

        // 检查是否有group-title
        boolean hasGroupTitle = false;
        // A single channel with a non-empty group-title switches the whole list to title grouping.
        for (M3UParser.M3UChannel channel : channels) {
            if (channel.groupTitle != null && !channel.groupTitle.isEmpty()) {
                hasGroupTitle = true;
                break;
            }
        }

        // 如果有group-title，按group-title分组
        if (hasGroupTitle) {
            return convertToGroupInfoListByGroupTitle(channels);
        }

        // 如果没有group-title，按数量分组
        int totalChannels = channels.size();
        // For example, 120 channels with groupSize 50 give ceil(2.4) = 3 groups, with url "50",
        // "100" and "120" and titles 分组1 to 分组3.
        int totalGroups = (int) Math.ceil((double) totalChannels / groupSize);

        for (int i = 0; i < totalGroups; i++) {
            VideoInfo groupInfo = new VideoInfo();
            int endIndex = Math.min((i + 1) * groupSize, totalChannels);
            // url carries the group's exclusive end index as a string; its start is the previous
            // group's end, or 0 for the first group.
            groupInfo.url = String.valueOf(endIndex);
            groupInfo.title = "分组" + (i + 1);
            groupInfos.add(groupInfo);
        }

        return groupInfos;
    }

    /**
     * 按group-title分组
     * 保持原顺序，按group-title分组
     */
    private static List<VideoInfo> convertToGroupInfoListByGroupTitle(List<M3UParser.M3UChannel> channels) {
        List<VideoInfo> groupInfos = new ArrayList<>();
        // groupMap counts channels per title, and null or empty titles share the 未分组 bucket.
        Map<String, Integer> groupMap = new HashMap<>();
        Map<String, Integer> groupEndMap = new HashMap<>();

        // 统计每个group-title包含的频道数量，并记录每组最后一个频道的结束位置
        int currentEnd = 0;
        for (int i = 0; i < channels.size(); i++) {
            String groupTitle = channels.get(i).groupTitle;
            if (groupTitle == null || groupTitle.isEmpty()) {
                groupTitle = "未分组";
            }

            groupMap.put(groupTitle, groupMap.getOrDefault(groupTitle, 0) + 1);
            currentEnd = i + 1;
            // This keeps the position just after the last channel of each group in the original
            // order. For example, A,A,B,B,B gives A "2" and B "5".
            groupEndMap.put(groupTitle, currentEnd);
        }

        // 按顺序创建分组信息
        // 因为HashMap不保持顺序，我们需要按组在channels中出现的顺序重新遍历
        List<String> processedGroups = new ArrayList<>();
        int runningEnd = 0;
        for (M3UParser.M3UChannel channel : channels) {
            String groupTitle = channel.groupTitle;
            if (groupTitle == null || groupTitle.isEmpty()) {
                groupTitle = "未分组";
            }

            // Each title is handled once, at its first appearance, and its count is added to the
            // running end. For example, A,B,A,B,B gives A "2", then B "5".
            if (!processedGroups.contains(groupTitle)) {
                VideoInfo groupInfo = new VideoInfo();
                runningEnd += groupMap.get(groupTitle);
                groupInfo.url = String.valueOf(runningEnd);
                groupInfo.title = groupTitle;
                groupInfos.add(groupInfo);
                processedGroups.add(groupTitle);
            }
        }

        // 按分组顺序重排频道，使每组频道连续，与结束位置一致
        List<M3UParser.M3UChannel> ordered = new ArrayList<>(channels.size());
        // Channels are gathered group by group, keeping their relative order, and written back
        // into the caller's list, which must therefore be mutable; A,B,A,B,B becomes A,A,B,B,B.
        // Callers indexing channels by the returned end positions must use the list after this
        // call.
        for (String group : processedGroups) {
            for (M3UParser.M3UChannel c : channels) {
                String t = (c.groupTitle == null || c.groupTitle.isEmpty()) ? "未分组" : c.groupTitle;
                if (t.equals(group)) {
                    ordered.add(c);
                }
            }
        }
        // M3UChannel does not override equals, so this compares element identity position by
        // position and skips the rewrite when the order is already grouped.
        if (!ordered.equals(channels)) {
            channels.clear();
            channels.addAll(ordered);
        }

        Log.d(TAG, "按group-title分组完成，共 " + groupInfos.size() + " 个分组");
        return groupInfos;
    }

    /**
     * 将M3UChannel列表转换为VideoInfo列表，适用于视频分组（默认每50个一组）
     * @param channels M3U频道列表
     * @return 分组后的VideoInfo列表
     */
    public static List<VideoInfo> convertToGroupInfoList(List<M3UParser.M3UChannel> channels) {
        // Groups of 50 apply only when no channel carries a group-title.
        return convertToGroupInfoList(channels, 50);
    }
}

/*
 * Turns danmaku entries into a Danmakus collection for the flame danmaku engine, reading from a
 * JSON string, a JSONArray, or rows already converted to Object[]. parse picks the source, then
 * either builds every entry or, above the load limit, samples evenly across contiguous index
 * buckets. Each entry is built by setParam (JSON) or buildDanmakuFromRow (rows), which write the
 * shared item field, after which setText numbers it and sets its text. The load limit lives in
 * static fields shared by all instances, while forceWhite belongs to each instance.
 */
package com.cyrano.tvlauncher.danmu;

import android.graphics.Color;
import android.text.TextUtils;

import com.cyrano.tvlauncher.utils.CharsetDetector;
import com.cyrano.tvlauncher.utils.DanmuSettingsManager;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import org.json.JSONArray;
import org.json.JSONException;

import app.danmaku.util.DanmakuUtils;

/**
 * JSON 格式弹幕解析器
 *
 * 支持格式：[time, type, color, author, text, poolId, size]
 * - time: 弹幕时间（秒；大于 100000 时按毫秒处理）
 * - type: "top" 为顶部，"right" 为滚动，其他为底部
 * - color: "#RRGGBB" 格式
 * - author: 弹幕作者（暂未使用）
 * - text: 弹幕文字
 * - poolId: 弹幕池 ID（暂未使用）
 * - size: 可选，字体大小，如 "25px"
 */
public class DanmuParser extends BaseDanmakuParser {

    // 启动时弹幕加载上限；FULL_LOAD 为 true 时上限为 30000
    private static boolean FULL_LOAD = false;
    /**
     * Static, so a value set through setMaxDanmakuCount applies to every parser's next parse, not
     * just one instance.
     */
    private static int MAX_DANMAKU_COUNT = 8000;

    private String jsonContent;
    private JSONArray jsonDirectArray; // 直接传入的 JSONArray，省去字符串解析
    /**
     * Scratch slot for the entry built last; the builders leave it null when an entry must be
     * skipped, and callers check it before adding.
     */
    private BaseDanmaku item;
    private int index;
    private float scaleX;
    private float scaleY;

    // 预转换的弹幕数据（跳过 JSON 解析）
    private Object[][] preConvertedRows = null;

    // 强制白色模式：为 true 时所有弹幕使用白色
    // volatile：可由其他线程修改，解析线程能立即看到
    private volatile boolean forceWhite = false;

    /**
     * parse checks sources in a fixed order: preConvertedRows first, then jsonDirectArray, then
     * jsonContent.
     */
    public DanmuParser(String jsonContent) {
        this.jsonContent = jsonContent;
    }

    public DanmuParser(String jsonContent, boolean forceWhite) {
        this.jsonContent = jsonContent;
        this.forceWhite = forceWhite;
    }

    /** 直接传入 JSONArray，跳过字符串解析 */
    public DanmuParser(JSONArray jsonArray, boolean forceWhite) {
        this.jsonDirectArray = jsonArray;
        this.forceWhite = forceWhite;
    }

    /**
     * 预转换模式构造函数
     * 直接使用已转换的 Object[][] 行数据，跳过 JSONArray 遍历和字段提取
     */
    public DanmuParser(Object[][] rows, boolean forceWhite) {
        this.preConvertedRows = rows;
        this.forceWhite = forceWhite;
    }

    /**
     * 预转换路径的弹幕构建方法
     * 从已提取的字段值构建 item 并设置文本
     */
    private void buildDanmakuFromRow(Object[] row) {
        // Reset first so an early return or a failed cast leaves null and the caller skips this
        // row.
        item = null;
        if (row == null || row.length < 5) return;
        try {
            // Expected row layout is [Long time in ms, Integer type, Integer color, String text,
            // String size]; unlike setParam, time is used as given, with no seconds-to-ms
            // conversion, and the color is used as stored.
            long time = (Long) row[0];
            int type = (Integer) row[1];
            int color = (Integer) row[2];
            String text = (String) row[3];
            String sizeStr = (String) row[4];

            if (TextUtils.isEmpty(text)) return;

            float fontSize = 22;
            // Phone example: density 2.0 gives 8 + 6.66 = 14.66, inside the 12 to 22 range; on TV,
            // density 2.0 gives (2.0 - 0.6) * 25 = 35.
            if (DanmuSettingsManager.isPhoneScreen(null)) {
                fontSize = 8 + mDispDensity * 3.33f;
                if (fontSize < 12) fontSize = 12;
                if (fontSize > 22) fontSize = 22;
            } else {
                fontSize = (mDispDensity - 0.6f) * 25;
                if (fontSize < 18) fontSize = 18;
            }
            // Unlike the JSON path, size may be null here; an explicit "25px" at density 2.0
            // overrides the default with 50.
            if (sizeStr != null) {
                if (sizeStr.endsWith("px")) {
                    try {
                        fontSize = Float.parseFloat(sizeStr.replace("px", "")) * mDispDensity;
                    } catch (Exception e) {
                    }
                }
            }

            item = mContext.mDanmakuFactory.createDanmaku(type, mContext);
            item.setTime(time);
            item.setTimer(mTimer);
            item.textSize = fontSize;
            item.textColor = color;
            item.textShadowColor = 0xFF000000;
            item.flags = mContext.mGlobalFlagValues;

            setText(text);
        } catch (Exception e) {
            // A wrong element type throws ClassCastException, which lands here and drops the row.
            item = null;
        }
    }

    /** 预转换模式：从 Object[][] 解析，超出上限时按段比例采样 */
    private void parsePreConverted(Danmakus result) {
        Object[][] rows = preConvertedRows;
        int total = rows.length;
        // With FULL_LOAD on, the configured MAX_DANMAKU_COUNT is ignored and 30000 is used.
        int maxCount = FULL_LOAD ? 30000 : MAX_DANMAKU_COUNT;

        // 情况1: 未超上限，全量加载
        if (total <= maxCount) {
            for (int i = 0; i < total; i++) {
                buildDanmakuFromRow(rows[i]);
                if (item != null) {
                    result.addItem(item);
                }
            }
            return;
        }

        // 情况2: 超出上限，分段采样
        int bucketCount = Math.max(10, Math.min(100, total / 100));
        // Normally 10 to 100 buckets (one per 100 entries); a limit below 10 shrinks the count so
        // no bucket needs a quota of zero by design.
        if (bucketCount > maxCount) bucketCount = maxCount;
        if (bucketCount < 1) bucketCount = 1;

        // 计算每段密度
        int[] bucketSize = new int[bucketCount];
        for (int i = 0; i < total; i++) {
            // Widened to long so i * bucketCount cannot overflow int; buckets are contiguous index
            // slices of nearly equal size.
            int bucket = (int) ((long) i * bucketCount / total);
            if (bucket >= bucketCount) bucket = bucketCount - 1;
            bucketSize[bucket]++;
        }
        int[] quota = new int[bucketCount];
        int assigned = 0;
        for (int b = 0; b < bucketCount; b++) {
            // Example: 20000 rows, limit 8000 gives 100 buckets of 200, each with quota round(8000
            // * 200 / 20000) = 80.
            quota[b] = (int) Math.round((double) maxCount * bucketSize[b] / total);
            assigned += quota[b];
        }
        // 纠正舍入误差
        int diff = maxCount - assigned;
        // The rounding gap, positive or negative, goes to the first largest bucket; a negative
        // total is clamped at zero.
        if (diff != 0) {
            int maxIdx = 0;
            for (int b = 1; b < bucketCount; b++) {
                if (bucketSize[b] > bucketSize[maxIdx]) maxIdx = b;
            }
            quota[maxIdx] += diff;
            if (quota[maxIdx] < 0) quota[maxIdx] = 0;
        }

        // 直接从 Object[][] 按段采样
        int globalOffset = 0;
        for (int b = 0; b < bucketCount; b++) {
            int count = bucketSize[b];
            if (count == 0) continue;
            // Capped at the bucket size, so a corrected quota larger than its bucket yields fewer
            // than maxCount entries.
            int toTake = Math.min(quota[b], count);
            if (toTake <= 0) { globalOffset += count; continue; }

            // Example: count 200, toTake 80 gives step 2.5, picking offsets 0, 2, 5, 7 up to 197
            // within the bucket.
            double step = (double) count / toTake;
            for (int j = 0; j < toTake; j++) {
                int idx = globalOffset + (int) (j * step);
                // Guards keep floating-point truncation from stepping into the next bucket or past
                // the array.
                if (idx >= globalOffset + count) idx = globalOffset + count - 1;
                if (idx >= total) idx = total - 1;

                buildDanmakuFromRow(rows[idx]);
                if (item != null) {
                    result.addItem(item);
                }
            }
            globalOffset += count;
        }

    }

    /** 预转换文本：解码 HTML 实体（静态方法，可在其他线程安全调用） */
    public static String preConvertText(String text) {
        // Decodes &amp; first, so "&amp;lt;" ends up as "<". Null becomes "".
        if (text == null) return "";
        if (text.contains("&amp;")) text = text.replace("&amp;", "&");
        if (text.contains("&quot;")) text = text.replace("&quot;", "\"");
        if (text.contains("&gt;")) text = text.replace("&gt;", ">");
        if (text.contains("&lt;")) text = text.replace("&lt;", "<");
        return text;
    }

    /**
     * 判断是否为百分比数字
     */
    private boolean isPercentageNumber(String numberString) {
        if (numberString != null && numberString.contains(".")) {
            return true;
        }
        return false;
    }

    /**
     * Any exception, such as Color.parseColor rejecting a malformed color string when forceWhite
     * is off, is caught below and drops the entry.
     */
    private void setParam(JSONArray node) {
        try {
            // 预验证：检查数组长度是否足够
            if (node.length() < 5) {
                item = null;
                return;
            }

            // JSON 格式: [time, type, color, author, text, poolId, size]
            double time = node.optDouble(0, 0);   // 时间（秒）
            // Defaults apply only when an element is missing; a missing type defaults to "right",
            // which means a scrolling entry.
            String typeStr = node.optString(1, "right");   // 类型
            String colorStr = node.optString(2, "#FFFFFF");   // 颜色
            String author = node.optString(3, "");       // 作者，暂不使用
            String text = node.optString(4, "");         // 内容
            String poolId = node.optString(5, "");       // 弹幕池 ID，暂不使用
            String sizeStr = node.optString(6, "");      // 可选字体大小

            // 修复 JSON 文本编码
            text = CharsetDetector.fixJsonEncoding(text);
            // 解码 Unicode 转义字符
            text = CharsetDetector.decodeUnicode(text);

            // 验证弹幕内容
            if (TextUtils.isEmpty(text)) {
                item = null;
                return;
            }

            // 判断弹幕类型
            int type = 4; // 默认底部
            // Any string other than "top" or "right", such as "bottom" or "scroll", becomes a
            // bottom entry.
            if ("top".equals(typeStr)) {
                type = 5; // 顶部
            } else if ("right".equals(typeStr)) {
                type = 1; // 滚动
            } else {
                type = 4; // 底部
            }

            // 验证时间值
            if (time > 100000) {
                // 已是毫秒
            } else if (time > 0) {
                // Example: 12.5 becomes 12500 ms, while 150000 is already treated as ms; zero or
                // negative times drop the entry.
                time = time * 1000;
            } else {
                item = null;
                return;
            }

            float fontSize = 22;

            // 根据屏幕类型设置默认字体大小
            if (DanmuSettingsManager.isPhoneScreen(null)) {
                // 手机：按屏幕密度计算，限制在 12 到 22 之间
                fontSize = 8 + mDispDensity * 3.33f;
                if (fontSize < 12) fontSize = 12;
                if (fontSize > 22) fontSize = 22;
            } else {
                // 电视：按屏幕密度计算，最小 18
                fontSize = (mDispDensity - 0.6f) * 25;
                if (fontSize < 18) fontSize = 18;
            }

            // 如果指定了字体大小，解析并应用
            if (sizeStr.endsWith("px")) {
                try {
                    fontSize = Float.parseFloat(sizeStr.replace("px", "")) * mDispDensity;
                } catch (Exception e) {
                    // 使用默认字体大小
                }
            }

            // 解析颜色
            // forceWhite=true 时强制白色，否则使用原始颜色
            int color = forceWhite ? 0xFFFFFFFF : Color.parseColor(colorStr);

            // 创建弹幕
            item = mContext.mDanmakuFactory.createDanmaku(type, mContext);
            item.setTime((long) time);
            item.setTimer(mTimer);
            item.textSize = fontSize;
            item.textColor = color;
            item.textShadowColor = 0xFF000000; // 黑色描边
            item.flags = mContext.mGlobalFlagValues; // 全局标志

            // 设置弹幕文本
            setText(text);

        } catch (Exception e) {
            item = null;
        }
    }

    /**
     * Example: with item text ["a","b","c","d","hi"], the entry's text is replaced by "hi".
     */
    private void setSpecial() {
        String specialStr = String.valueOf(item.text);
        String[] texts;
        try {
            // item.text is parsed as a JSON array. It needs at least 5 elements and a non-empty
            // fifth one, otherwise the plain text already set is kept.
            JSONArray node = new JSONArray(specialStr);
            texts = new String[node.length()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = node.getString(i);
            }
        } catch (JSONException e) {
            return;
        }

        if (texts.length < 5 || TextUtils.isEmpty(texts[4])) {
            return;
        }

        DanmakuUtils.setText(item, texts[4]);
    }

    /**
     * Must run after item has been created by setParam or buildDanmakuFromRow, since it writes
     * into item.
     */
    private void setText(String text) {
        // index counts every built item, including ones later discarded, so kept items can
        // have gaps in index.
        item.index = index++;

        // 在添加到 item 之前解码 HTML 实体
        String decodedText = decodeXmlString(text);
        DanmakuUtils.setText(item, decodedText);

        String startText = "[";
        String endText = "]";
        // Any text wrapped in [ ] goes through setSpecial. If it is not a valid array of that
        // shape, the entry keeps its plain text.
        if (text.startsWith(startText) && text.endsWith(endText)) {
            // The bracket test uses the raw text, while setSpecial reads item.text after it has
            // been set from the decoded text.
            setSpecial();
        }
    }

    /**
     * 解码 HTML 实体字符
     */
    private String decodeXmlString(String title) {
        // Order matters: &amp; is decoded first, so "&amp;gt;" becomes ">".
        if (title.contains("&amp;")) {
            title = title.replace("&amp;", "&");
        }
        if (title.contains("&quot;")) {
            title = title.replace("&quot;", "\"");
        }
        if (title.contains("&gt;")) {
            title = title.replace("&gt;", ">");
        }
        if (title.contains("&lt;")) {
            title = title.replace("&lt;", "<");
        }
        return title;
    }

    /**
     * super.setDisplayer runs first so mDispWidth and mDispHeight already reflect the new
     * displayer when the scales are computed.
     */
    @Override
    public BaseDanmakuParser setDisplayer(IDisplayer disp) {
        super.setDisplayer(disp);
        scaleX = mDispWidth / 682.0f;
        scaleY = mDispHeight / 438.0f;
        return this;
    }

    /**
     * 设置全量加载模式（true = 上限提高到 30000 条）
     */
    public static void setFullLoad(boolean fullLoad) {
        // Static, so it affects every parser instance on its next parse.
        FULL_LOAD = fullLoad;
    }

    /**
     * 设置启动时弹幕加载上限（仅接受正数）
     */
    public static void setMaxDanmakuCount(int count) {
        if (count > 0) {
            MAX_DANMAKU_COUNT = count;
        }
    }

    /**
     * Entries whose fields fail validation are silently left out, so the result can hold fewer
     * items than the limit allows.
     */
    @Override
    protected Danmakus parse() {
        Danmakus result = new Danmakus(0);

        // 预转换模式
        if (preConvertedRows != null) {
            parsePreConverted(result);
            return result;
        }

        try {
            // 优先用直接传入的 JSONArray，否则解析 JSON 字符串
            JSONArray dataArray = jsonDirectArray != null ? jsonDirectArray : new JSONArray(jsonContent);
            // The outer catch below only sees a JSONException from parsing jsonContent;
            // per-element failures are caught inside the loops.
            int total = dataArray.length();
            int maxCount = FULL_LOAD ? 30000 : MAX_DANMAKU_COUNT;

            // 情况1: 未超上限，全量加载
            if (total <= maxCount) {
                for (int i = 0; i < total; i++) {
                    try {
                        // An element that is not an array throws JSONException and is skipped
                        // without stopping the loop.
                        JSONArray node = dataArray.getJSONArray(i);
                        if (node.length() >= 5) {
                            setParam(node);
                            if (item != null) {
                                result.addItem(item);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            } else {
                // 情况2: 分段采样（JSON 路径）
                int bucketCount = Math.max(10, Math.min(100, total / 100));
                // Same bucket sizing, quotas and step sampling as parsePreConverted, applied to
                // JSON elements.
                if (bucketCount > maxCount) bucketCount = maxCount;
                if (bucketCount < 1) bucketCount = 1;

                // 第一遍：计算每段数量
                int[] bucketSize = new int[bucketCount];
                for (int i = 0; i < total; i++) {
                    int bucket = (int) ((long) i * bucketCount / total);
                    if (bucket >= bucketCount) bucket = bucketCount - 1;
                    bucketSize[bucket]++;
                }
                // 按比例分配提取数量（长段多分配，短段少分配）
                int[] quota = new int[bucketCount];
                int assigned = 0;
                for (int b = 0; b < bucketCount; b++) {
                    quota[b] = (int) Math.round((double) maxCount * bucketSize[b] / total);
                    assigned += quota[b];
                }
                // 纠正舍入误差，给最密的段补差值
                int diff = maxCount - assigned;
                if (diff != 0) {
                    int maxIdx = 0;
                    for (int b = 1; b < bucketCount; b++) {
                        if (bucketSize[b] > bucketSize[maxIdx]) maxIdx = b;
                    }
                    quota[maxIdx] += diff;
                    if (quota[maxIdx] < 0) quota[maxIdx] = 0;
                }

                // 第二遍：按段加载，步长均匀采样
                int globalOffset = 0;
                for (int b = 0; b < bucketCount; b++) {
                    int count = bucketSize[b];
                    if (count == 0) continue;
                    int toTake = Math.min(quota[b], count);
                    if (toTake <= 0) { globalOffset += count; continue; }

                    // 步长：从该段均匀选取 toTake 条
                    double step = (double) count / toTake;
                    for (int j = 0; j < toTake; j++) {
                        int idx = globalOffset + (int) (j * step);
                        if (idx >= globalOffset + count) idx = globalOffset + count - 1;
                        if (idx >= total) idx = total - 1;
                        try {
                            JSONArray node = dataArray.getJSONArray(idx);
                            if (node.length() >= 5) {
                                setParam(node);
                                if (item != null) result.addItem(item);
                            }
                        } catch (JSONException ignored) {}
                    }
                    globalOffset += count;
                }
            }

        } catch (JSONException e) {
            // JSON 字符串解析失败时返回空结果
        } finally {
            // 解析完成后释放引用
            jsonDirectArray = null;
            // Runs even when parsing fails; preConvertedRows is not cleared, so only the row path
            // can be parsed again.
            jsonContent = null;
        }

        return result;
    }

    public boolean isForceWhite() {
        return forceWhite;
    }

    /**
     * 更新强制白色标志（下次 parse 时生效）
     */
    public void setForceWhite(boolean forceWhite) {
        // Read only by setParam, so it affects JSON-path entries built afterwards; rows keep their
        // stored color.
        this.forceWhite = forceWhite;
    }

    /**
     * Same effect as setForceWhite; colors of entries already built stay unchanged.
     */
    public void refreshColors(boolean forceWhite) {
        this.forceWhite = forceWhite;
    }

    /**
     * Nothing to free here; parse itself drops the JSON references in its finally block.
     */
    @Override
    public void release() {

    }
}

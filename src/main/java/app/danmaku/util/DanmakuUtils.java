/*
 * Static helpers for danmaku items that share no state between calls. compareByTime orders items
 * with nulls first, then by time, then by index, then by hash code. willCollide decides whether a
 * later item clashes with an earlier one of the same type. It passes the geometric checks to
 * collidesAt, which takes both items' rectangles at one instant and hands them to isLaneOverlap.
 * buildDrawingCache sizes a cache from the item's paint size and renders the item into it, and
 * setText stores text and splits it into lines.
 */
package app.danmaku.util;

import android.text.TextUtils;

import master.flame.danmaku.danmaku.model.AbsDisplayer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DrawingCache;
import master.flame.danmaku.danmaku.model.android.DrawingCacheHolder;

public class DanmakuUtils {

    /**
     * Plain int product, so a large result such as 2000 * 2000 * 1000 wraps past the int range.
     */
    public static int product3(int t,int e,int r ){
        return t*e*r;
    }
    /**
     * Only types 1 and 6 can report overlap, and differing types or any other type yield false.
     * For type 1, entry 0 of B below entry 2 of A counts as overlap; for type 6, entry 2 of B
     * above entry 0 of A does.
     */
    private static boolean isLaneOverlap(int laneA, int laneB, float[] rectA, float[] rectB){
        boolean isOverlap = false;
        if(laneA != laneB)
            return isOverlap;
        if(laneA == 1){
            if(rectB[0] < rectA[2])
                isOverlap = true;
        }else if(laneA == 6){
            if(rectB[2] > rectA[0])
                isOverlap = true;
        }
        return isOverlap;
    }
    /**
     * Ties fall through in steps, so two items both at time 500 with indices 3 and 7 return -1
     * without reaching the hash-code comparison.
     */
    public static final int compareByTime(BaseDanmaku d1,BaseDanmaku d2){
        if(d1 == d2)
            return 0;
        if(d1 == null)
            return -1;
        if(d2 == null)
            return 1;
        long timeDiff = d1.getTime() -d2.getTime();
        if(timeDiff>0) {
            return 1;
        }else if(timeDiff<0){
            return -1;
        }
        int indexDiff = d1.index - d2.index;
        if(indexDiff!=0){
            return indexDiff>=0?1:-1;
        }
        return Integer.compare(d1.hashCode(), d2.hashCode());
    }
    /**
     * A type mismatch, or a later item already outside, means no collision is reported, whatever
     * the timing.
     */
    public static boolean willCollide(IDisplayer displayer,BaseDanmaku later,BaseDanmaku first,long maxHideTime,long currentTime){
        int laneA = later.getType();
        int laneB = first.getType();
        boolean willCollide = false;
        if(laneA != laneB)
            return willCollide;
        if(later.isOutside())
            return willCollide;
        long timeDiff = first.getActualTime() - later.getActualTime();
        // A first item starting no later than the later one always blocks it, e.g. first at 800
        // and later at 1000.
        if(timeDiff <= 0)
            return true;
        // With first at 1000, later at 800 and maxHideTime 500, the 200 gap is inside the window,
        // provided neither item has timed out.
        if(Math.abs(timeDiff)<maxHideTime && !later.isTimeOut() && !first.isTimeOut()){
            // Types 5 and 4 collide without any geometry. Other types are tested at currentTime
            // and at the moment the later item ends, which is its actual time plus its duration.
            if(laneA == 5 || laneA == 4)
                return true;
            else if(collidesAt(displayer,later,first,currentTime) || collidesAt(displayer,later,first,later.getActualTime()+ later.getDuration()))
                return true;
            else
                return willCollide;
        }else
            return willCollide;
    }



    private static boolean collidesAt(IDisplayer displayer,BaseDanmaku later,BaseDanmaku first,long time){
        float[] laterRect = later.getRectAtTime(displayer,time);
        float[] firstRect = first.getRectAtTime(displayer,time);
        if (laterRect == null || firstRect == null) {
            return false;
        }
        return isLaneOverlap(later.getType(), first.getType(), laterRect, firstRect);
    }

    /**
     * Passing the same item twice returns false, while two distinct items that both have null text
     * return true.
     */
    public static final boolean isTextEqual(BaseDanmaku d1,BaseDanmaku d2){
        if(d1 == d2)
            return false;
        CharSequence text1 = d1.text;
        CharSequence text2 = d2.text;
        if(text1==text2)
            return true;
        if(text1 == null)
            return false;
        return text1.equals(text2);
    }
    /**
     * Reuses the given cache or creates one. Sizes round up, so a paint size of 10.2 by 20.0
     * builds an 11 by 20 cache at the displayer's density.
     */
    public static DrawingCache buildDrawingCache(BaseDanmaku danmaku, IDisplayer displayer, DrawingCache cache, int bitsPerPixel){
        if (cache == null) {
            cache = new DrawingCache();
        }
        int width = (int) Math.ceil(danmaku.paintWidth);
        int height = (int) Math.ceil(danmaku.paintHeight);

        cache.build(width, height, displayer.getDensityDpi(), false, bitsPerPixel);

        DrawingCacheHolder holderCache = cache.get();
        // When the cache yields no holder, drawing is skipped, but the cache is still returned.
        if (holderCache != null) {
            // The displayer must be an AbsDisplayer, or this cast throws ClassCastException.
            AbsDisplayer renderer = (AbsDisplayer) displayer;
            renderer.drawDanmaku(danmaku, holderCache.canvas, 0, 0, true);
            if (displayer.isHardwareAccelerated()) {
                holderCache.splitWith(displayer.getWidth(), displayer.getHeight(), displayer.getMaximumCacheWidth(), displayer.getMaximumCacheHeight());
            }
        }

        return cache;
    }

    /**
     * Lines are only assigned when the text contains "/n", so otherwise lines keeps whatever value
     * it had before.
     */
    public static void setText(BaseDanmaku danmaku, CharSequence text) {
        danmaku.text = text;
        // "/n" in the text separates the lines
        if (!TextUtils.isEmpty(text) && text.toString().contains("/n")) {
            String textAt = String.valueOf(danmaku.text);
            // The -1 limit keeps trailing empty parts, so "a/n" becomes ["a", ""].
            String[] textArr = textAt.split("/n", -1);
            if (textArr.length > 1) {
                danmaku.lines = textArr;
            }
        }
    }

}

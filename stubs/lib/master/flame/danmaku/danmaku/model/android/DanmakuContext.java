/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.controller.DanmakuFilters;
import master.flame.danmaku.danmaku.model.GlobalFlagValues;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

/**
 * The settings and shared state of one danmaku view.
 */
public class DanmakuContext {
    public final DanmakuFilters mDanmakuFilters = new DanmakuFilters();
    public final GlobalFlagValues mGlobalFlagValues = new GlobalFlagValues();
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    private boolean alignBottom;
    /** Scrolling danmakus cross the view in this many times the base duration. */
    public float scrollSpeedFactor = 1;
    /** Opacity of the text, 0 to 1. */
    public float transparency = 1;
    public float scaleTextSize = 1;
    /** Lines danmakus may use; 0 for as many as fit. */
    public int maximumLines;
    public SimpleTextCacheStuffer cacheStuffer = new SimpleTextCacheStuffer();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setDanmakuTransparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setMaximumLines(int lines) {
        maximumLines = lines;
        return this;
    }

    /** Draws the danmakus' text with this stuffer (which decides how its outline is drawn). */
    public DanmakuContext setCacheStuffer(SimpleTextCacheStuffer stuffer) {
        cacheStuffer = stuffer;
        return this;
    }

    /** Lay danmakus out from the bottom of the view up. */
    public DanmakuContext alignBottom(boolean alignBottom) {
        this.alignBottom = alignBottom;
        return this;
    }

    public boolean isAlignBottom() {
        return alignBottom;
    }
}

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.controller.DanmakuFilters;
import master.flame.danmaku.danmaku.model.GlobalFlagValues;

/**
 * The settings and shared state of one danmaku view.
 */
public class DanmakuContext {
    public final DanmakuFilters mDanmakuFilters = new DanmakuFilters();
    public final GlobalFlagValues mGlobalFlagValues = new GlobalFlagValues();
    private boolean alignBottom;

    /** Lay danmakus out from the bottom of the view up. */
    public DanmakuContext alignBottom(boolean alignBottom) {
        this.alignBottom = alignBottom;
        return this;
    }

    public boolean isAlignBottom() {
        return alignBottom;
    }
}

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

/**
 * The filters that hide danmakus. The first pass hides none; the layout pass hides a danmaku that
 * would overlap another or lie past the context's maximum number of lines.
 */
public class DanmakuFilters {

    /** Marks the danmaku as looked at, and whether a filter hides it. */
    public void filter(BaseDanmaku danmaku, int index, int totalsizeInScreen, DanmakuTimer timer, boolean fromCachingTask, DanmakuContext config) {
        danmaku.passedFilter = true;
        danmaku.filtered = false;
    }

    /** Whether a filter that needs the danmaku's layout (its line, whether it would overlap) hides it. */
    public boolean filterSecondary(BaseDanmaku danmaku, int lines, int totalsizeInScreen, DanmakuTimer timer, boolean willHit, DanmakuContext config) {
        return willHit || (config.maximumLines > 0 && lines >= config.maximumLines);
    }

    /** Forgets what the filters kept from earlier danmakus. */
    public void clear() {
    }
}

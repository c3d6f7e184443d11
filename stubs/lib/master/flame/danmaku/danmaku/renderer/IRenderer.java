/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.renderer;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.ICacheManager;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.Danmakus;

/**
 * Draws the danmakus of one frame.
 */
public interface IRenderer {

    interface OnDanmakuShownListener {
        void onDanmakuShown(BaseDanmaku danmaku);
    }

    /**
     * What one frame drew: counts by danmaku type, cache hits and misses, and the danmakus on screen.
     */
    class RenderingState {
        public DanmakuTimer timer = new DanmakuTimer();
        public boolean isRunningDanmakus;
        public int indexInScreen;
        public int totalSizeInScreen;
        public int totalDanmakuCount;
        public int cacheHitCount;
        public int cacheMissCount;
        public BaseDanmaku lastDanmaku;
        public final Danmakus runningDanmakus = new Danmakus();
        private final int[] countByType = new int[8];

        /** Adds to the count of this type of danmaku and returns it. */
        public int addCount(int type, int count) {
            return countByType[type] += count;
        }

        public int addTotalCount(int count) {
            return totalDanmakuCount += count;
        }

        public void appendToRunningDanmakus(BaseDanmaku danmaku) {
            runningDanmakus.addItem(danmaku);
        }
    }

    void draw(IDisplayer displayer, IDanmakus danmakus, long startRenderTime, RenderingState renderingState);

    void clear();

    void clearRetainer();

    void release();

    void setVerifierEnabled(boolean enabled);

    void setCacheManager(ICacheManager cacheManager);

    void setOnDanmakuShownListener(OnDanmakuShownListener listener);

    void alignBottom(boolean enable);
}

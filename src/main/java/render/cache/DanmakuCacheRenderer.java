package render.cache;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.ICacheManager;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.IDrawingCache;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.renderer.IRenderer;
import master.flame.danmaku.danmaku.renderer.Renderer;
import master.flame.danmaku.danmaku.renderer.android.DanmakusRetainer;

/**
 * Draws danmaku items in order, placing each through the Retainer and sending items without a
 * usable drawing cache to the cache manager.
 */
public class DanmakuCacheRenderer extends Renderer {
    private ICacheManager callback;
    private DanmakuTimer trackCallback;
    private DanmakusRetainer.Verifier filter;
    private IRenderer.OnDanmakuShownListener handler;
    // Hides low-priority items that the secondary filters reject.
    private final DanmakusRetainer.Verifier cacheFilter = new DanmakusRetainer.Verifier() {
        @Override
        public boolean skipLayout(BaseDanmaku danmaku, float top, int line, boolean willHit) {
            // Only priority-0 items can be hidden here; the item is marked invisible as well as
            // skipped.
            if (danmaku.priority == 0 && DanmakuCacheRenderer.this.context.mDanmakuFilters.filterSecondary(danmaku, line, 0, trackCallback, willHit, DanmakuCacheRenderer.this.context)) {
                danmaku.setVisibility(false);
                return true;
            }
            return false;
        }
    };
    private final DanmakuContext context;
    private final DanmakusRetainer cache;
    private CacheFillTask task = new CacheFillTask();

    private class CacheFillTask extends IDanmakus.DefaultConsumer<BaseDanmaku> {
        private BaseDanmaku current;
        public IDisplayer node;
        public IRenderer.RenderingState parent;
        public long time;

        @Override
        public void after() {
            // Records the last item visited in the state once a pass ends.
            parent.lastDanmaku = current;
            super.after();
        }

        @Override
        public int accept(BaseDanmaku danmaku) {
            this.current = danmaku;
            // Timed-out items are recycled before any filtering; 2 is returned only while the
            // state is running.
            if (danmaku.isTimeOut()) {
                this.node.recycle(danmaku);
                return !this.parent.isRunningDanmakus ? 0 : 2;
            }
            if (!this.parent.isRunningDanmakus && danmaku.isOffset()) {
                return 0;
            }
            // Each item is filtered once, with the on-screen counters as they stand before this
            // item is counted.
            if (!danmaku.hasPassedFilter()) {
                DanmakuCacheRenderer.this.context.mDanmakuFilters.filter(danmaku, parent.indexInScreen, parent.totalSizeInScreen, parent.timer, false, DanmakuCacheRenderer.this.context);
            }
            if (danmaku.getActualTime() < this.time) {
                return 0;
            }
            // Higher-priority items are drawn even when filtered.
            if (danmaku.priority == 0 && danmaku.isFiltered()) {
                return 0;
            }
            // Late items are not drawn; they are queued for the cache manager only if their cache
            // is missing or empty. This is the only path that returns 1.
            if (danmaku.isLate()) {
                IDrawingCache<?> drawingCache = danmaku.getDrawingCache();
                if (DanmakuCacheRenderer.this.callback != null && (drawingCache == null || drawingCache.get() == null)) {
                    DanmakuCacheRenderer.this.callback.addDanmaku(danmaku);
                }
                return 1;
            }
            // Only type 1 items advance the on-screen index.
            if (danmaku.getType() == 1) {
                this.parent.indexInScreen++;
            }
            // Measure and prepare must come before place, which lays the item out with its size.
            if (!danmaku.isMeasured()) {
                danmaku.measure(this.node, false);
            }
            if (!danmaku.isPrepared()) {
                danmaku.prepare(this.node, false);
            }
            // The verifier is null when disabled, so placement then skips nothing.
            DanmakuCacheRenderer.this.cache.fix(danmaku, this.node, DanmakuCacheRenderer.this.filter);
            if (danmaku.isShown()) {
                // Items with lines set are drawn even when their bottom lies below the display
                // height.
                if (danmaku.lines != null || danmaku.getBottom() <= this.node.getHeight()) {
                    int flag = danmaku.draw(this.node);
                    // Flag 1 counts a cache hit, flag 2 a miss that also queues the item; other
                    // values count neither.
                    if (flag == 1) {
                        this.parent.cacheHitCount++;
                    } else if (flag == 2) {
                        this.parent.cacheMissCount++;
                        if (DanmakuCacheRenderer.this.callback != null) {
                            DanmakuCacheRenderer.this.callback.addDanmaku(danmaku);
                        }
                    }
                    this.parent.addCount(danmaku.getType(), 1);
                    this.parent.addTotalCount(1);
                    this.parent.appendToRunningDanmakus(danmaku);
                    // Fires onShown once per value of this marker; with no listener the marker is
                    // left unchanged.
                    if (DanmakuCacheRenderer.this.handler != null && danmaku.firstShownFlag != DanmakuCacheRenderer.this.context.mGlobalFlagValues.FIRST_SHOWN_RESET_FLAG) {
                        danmaku.firstShownFlag = DanmakuCacheRenderer.this.context.mGlobalFlagValues.FIRST_SHOWN_RESET_FLAG;
                        DanmakuCacheRenderer.this.handler.onDanmakuShown(danmaku);
                    }
                }
            }
            return 0;
        }
    }

    public DanmakuCacheRenderer(DanmakuContext g3DRendererConfig) {
        this.context = g3DRendererConfig;
        this.cache = new DanmakusRetainer(g3DRendererConfig.isAlignBottom());
    }

    @Override
    public void clear() {
        clearRetainer();
        this.context.mDanmakuFilters.clear();
    }

    @Override
    public void release() {
        this.cache.release();
        this.context.mDanmakuFilters.clear();
    }

    @Override
    public void alignBottom(boolean enabled) {
        if (this.cache != null) {
            this.cache.alignBottom(enabled);
        }
    }

    /**
     * One task object is reused, so draw must not run concurrently or re-entrantly.
     */
    @Override
    public void draw(IDisplayer displayer, IDanmakus danmakus, long startTime, IRenderer.RenderingState state) {
        // Kept so the verifier can pass the current timer to filterSecondary.
        this.trackCallback = state.timer;
        this.task.node = displayer;
        this.task.parent = state;
        this.task.time = startTime;
        danmakus.forEachSync(this.task);
    }

    @Override
    public void setOnDanmakuShownListener(IRenderer.OnDanmakuShownListener listener) {
        this.handler = listener;
    }

    @Override
    public void setCacheManager(ICacheManager cacheManager) {
        this.callback = cacheManager;
    }

    @Override
    public void clearRetainer() {
        this.cache.clear();
    }

    @Override
    public void setVerifierEnabled(boolean enable) {
        this.filter = enable ? this.cacheFilter : null;
    }
}

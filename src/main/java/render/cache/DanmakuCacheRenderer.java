package render.cache;

import master.flame.danmaku.danmaku.model.android.ILil_2;

import model.CacheManager;
import model.Danmaku;
import model.Danmakus;
import model.Displayer;
import model.DrawingCache;
import model.PlaybackTimer;
import renderer.BaseRenderer;
import renderer.Renderer;

/**
 * Draws danmaku items in order, placing each through the Retainer and sending items without a
 * usable drawing cache to the cache manager.
 */
public class DanmakuCacheRenderer extends BaseRenderer {
    private CacheManager callback;
    private PlaybackTimer trackCallback;
    private Retainer.Verifier filter;
    private Renderer.OnShownListener handler;
    // Hides low-priority items that the secondary filters reject.
    private final Retainer.Verifier cacheFilter = new Retainer.Verifier() {
        @Override
        public boolean shouldSkip(Danmaku danmaku, float top, int line, boolean willHit) {
            // Only priority-0 items can be hidden here; the item is marked invisible as well as
            // skipped.
            if (danmaku.priority == 0 && DanmakuCacheRenderer.this.context.o8o0.filterSecondary(danmaku, line, 0, trackCallback, willHit, DanmakuCacheRenderer.this.context)) {
                danmaku.setVisible(false);
                return true;
            }
            return false;
        }
    };
    private final ILil_2 context;
    private final Retainer cache;
    private CacheFillTask task = new CacheFillTask();

    private class CacheFillTask extends Danmakus.Consumer<Danmaku> {
        private Danmaku current;
        public Displayer node;
        public Renderer.State parent;
        public long time;

        @Override
        public void after() {
            // Records the last item visited in the state once a pass ends.
            parent.lastItem = current;
            super.after();
        }

        @Override
        public int accept(Danmaku danmaku) {
            this.current = danmaku;
            // Timed-out items are recycled before any filtering; 2 is returned only while the
            // state is running.
            if (danmaku.isTimeOut()) {
                this.node.recycle(danmaku);
                return !this.parent.running ? 0 : 2;
            }
            if (!this.parent.running && danmaku.isOffset()) {
                return 0;
            }
            // Each item is filtered once, with the on-screen counters as they stand before this
            // item is counted.
            if (!danmaku.hasPassedFilter()) {
                DanmakuCacheRenderer.this.context.o8o0.filter(danmaku, parent.indexInScreen, parent.totalInScreen, parent.timer, false, DanmakuCacheRenderer.this.context);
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
                DrawingCache drawingCache = danmaku.getDrawingCache();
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
            DanmakuCacheRenderer.this.cache.place(danmaku, this.node, DanmakuCacheRenderer.this.filter);
            if (danmaku.isShown()) {
                // Items with lines set are drawn even when their bottom lies below the display
                // height.
                if (danmaku.lines != null || danmaku.getBottom() <= this.node.getHeight()) {
                    int flag = danmaku.draw(this.node);
                    // Flag 1 counts a cache hit, flag 2 a miss that also queues the item; other
                    // values count neither.
                    if (flag == 1) {
                        this.parent.cacheHits++;
                    } else if (flag == 2) {
                        this.parent.cacheMisses++;
                        if (DanmakuCacheRenderer.this.callback != null) {
                            DanmakuCacheRenderer.this.callback.addDanmaku(danmaku);
                        }
                    }
                    this.parent.addCount(danmaku.getType(), 1);
                    this.parent.addTotal(1);
                    this.parent.addRunning(danmaku);
                    // Fires onShown once per value of this marker; with no listener the marker is
                    // left unchanged.
                    if (DanmakuCacheRenderer.this.handler != null && danmaku.firstShownFlag != DanmakuCacheRenderer.this.context.〇oO00O.ILil) {
                        danmaku.firstShownFlag = DanmakuCacheRenderer.this.context.〇oO00O.ILil;
                        DanmakuCacheRenderer.this.handler.onShown(danmaku);
                    }
                }
            }
            return 0;
        }
    }

    public DanmakuCacheRenderer(ILil_2 g3DRendererConfig) {
        this.context = g3DRendererConfig;
        this.cache = new Retainer(g3DRendererConfig.ILil());
    }

    @Override
    public void clear() {
        clearRetainer();
        this.context.o8o0.clear();
    }

    @Override
    public void release() {
        this.cache.release();
        this.context.o8o0.clear();
    }

    @Override
    public void setRetainerEnabled(boolean enabled) {
        if (this.cache != null) {
            this.cache.setEnabled(enabled);
        }
    }

    /**
     * One task object is reused, so draw must not run concurrently or re-entrantly.
     */
    @Override
    public void draw(Displayer displayer, Danmakus danmakus, long startTime, Renderer.State state) {
        // Kept so the verifier can pass the current timer to filterSecondary.
        this.trackCallback = state.timer;
        this.task.node = displayer;
        this.task.parent = state;
        this.task.time = startTime;
        danmakus.forEachItem(this.task);
    }

    @Override
    public void setOnShownListener(Renderer.OnShownListener listener) {
        this.handler = listener;
    }

    @Override
    public void setCacheManager(CacheManager cacheManager) {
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

/*
 * Draws a frame of danmaku items by running one reusable consumer over the collection: draw stores
 * the displayer, rendering state and start time in that consumer, then forEachSync feeds it the
 * items one by one. Each accepted item is filtered, measured, prepared and placed by a
 * DanmakusRetainer, drawn if it is shown and fits the displayer height, and counted in the state.
 * Items with no usable drawing cache are handed to the cache manager. The optional verifier,
 * switched by setVerifierEnabled, lets the retainer hide low-priority items that the secondary
 * filters reject. Each draw overwrites the consumer's fields, so overlapping draws would share
 * them.
 */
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

public class DanmakuCacheRenderer extends Renderer {
    private ICacheManager cacheManager;
    /**
     * Set from state.timer on every draw and read by cacheFilter, so it stays null until the first
     * draw.
     */
    private DanmakuTimer timer;
    /**
     * Null unless setVerifierEnabled(true) was called; passed to retainer.fix for every item that
     * reaches layout.
     */
    private DanmakusRetainer.Verifier verifier;
    private IRenderer.OnDanmakuShownListener onDanmakuShownListener;
    // Hides low-priority items that the secondary filters reject.
    private final DanmakusRetainer.Verifier cacheFilter = new DanmakusRetainer.Verifier() {
        @Override
        public boolean skipLayout(BaseDanmaku danmaku, float top, int line, boolean willHit) {
            // Only priority-0 items can be hidden here; line and willHit come from the retainer's
            // layout and are forwarded to the filter.
            if (danmaku.priority == 0 && DanmakuCacheRenderer.this.context.mDanmakuFilters.filterSecondary(danmaku, line, 0, timer, willHit, DanmakuCacheRenderer.this.context)) {
                danmaku.setVisibility(false);
                return true;
            }
            return false;
        }
    };
    private final DanmakuContext context;
    private final DanmakusRetainer retainer;
    /**
     * One consumer reused across all draws; draw rewrites its public fields before each pass.
     */
    private CacheFillTask fillTask = new CacheFillTask();

    private class CacheFillTask extends IDanmakus.DefaultConsumer<BaseDanmaku> {
        /**
         * Last item given to accept; after() copies it into state.lastDanmaku.
         */
        private BaseDanmaku current;
        public IDisplayer displayer;
        public IRenderer.RenderingState state;
        public long time;

        @Override
        public void after() {
            state.lastDanmaku = current;
            super.after();
        }

        @Override
        public int accept(BaseDanmaku danmaku) {
            this.current = danmaku;
            // Timed-out items are recycled before any filtering; ACTION_REMOVE is returned only
            // while the state is running.
            if (danmaku.isTimeOut()) {
                this.displayer.recycle(danmaku);
                return !this.state.isRunningDanmakus ? ACTION_CONTINUE : ACTION_REMOVE;
            }
            // Outside a running-items pass, items already marked offset are skipped without
            // filtering or drawing.
            if (!this.state.isRunningDanmakus && danmaku.isOffset()) {
                return ACTION_CONTINUE;
            }
            // Filters run only for items that have not passed them yet; the result is read back
            // through isFiltered below.
            if (!danmaku.hasPassedFilter()) {
                DanmakuCacheRenderer.this.context.mDanmakuFilters.filter(danmaku, state.indexInScreen, state.totalSizeInScreen, state.timer, false, DanmakuCacheRenderer.this.context);
            }
            // Items whose actual time is before the pass start are skipped: with startTime 1000,
            // an item at 900 is skipped and one at 1000 goes on.
            if (danmaku.getActualTime() < this.time) {
                return ACTION_CONTINUE;
            }
            // Filtered items are skipped only at priority 0; items with any other priority are
            // drawn even if a filter matched.
            if (danmaku.priority == 0 && danmaku.isFiltered()) {
                return ACTION_CONTINUE;
            }
            // Late items are not drawn; they are queued for the cache manager only if their cache
            // is missing or empty. This is the only path that returns ACTION_BREAK.
            if (danmaku.isLate()) {
                IDrawingCache<?> drawingCache = danmaku.getDrawingCache();
                if (DanmakuCacheRenderer.this.cacheManager != null && (drawingCache == null || drawingCache.get() == null)) {
                    DanmakuCacheRenderer.this.cacheManager.addDanmaku(danmaku);
                }
                return ACTION_BREAK;
            }
            // Type 1 items raise indexInScreen, which the filter call above reads for the items
            // that follow.
            if (danmaku.getType() == 1) {
                this.state.indexInScreen++;
            }
            // Measuring and preparing happen at most once per item, and both come before
            // retainer.fix, so the retainer always gets a measured, prepared item.
            if (!danmaku.isMeasured()) {
                danmaku.measure(this.displayer, false);
            }
            if (!danmaku.isPrepared()) {
                danmaku.prepare(this.displayer, false);
            }
            // The retainer assigns the position; with cacheFilter as verifier it may set the item
            // invisible, which the isShown check below then sees.
            DanmakuCacheRenderer.this.retainer.fix(danmaku, this.displayer, DanmakuCacheRenderer.this.verifier);
            if (danmaku.isShown()) {
                // Items with lines set are drawn at any height; others only if their bottom is
                // within the displayer height, e.g. bottom 720 on a 720-high displayer is drawn,
                // 721 is not.
                if (danmaku.lines != null || danmaku.getBottom() <= this.displayer.getHeight()) {
                    int flag = danmaku.draw(this.displayer);
                    // CACHE_RENDERING counts a cache hit, TEXT_RENDERING a miss that also queues
                    // the item; other values count neither.
                    if (flag == IDisplayer.CACHE_RENDERING) {
                        this.state.cacheHitCount++;
                    } else if (flag == IDisplayer.TEXT_RENDERING) {
                        this.state.cacheMissCount++;
                        if (DanmakuCacheRenderer.this.cacheManager != null) {
                            DanmakuCacheRenderer.this.cacheManager.addDanmaku(danmaku);
                        }
                    }
                    this.state.addCount(danmaku.getType(), 1);
                    this.state.addTotalCount(1);
                    this.state.appendToRunningDanmakus(danmaku);
                    // The listener fires once per reset cycle: stamping the item with the global
                    // reset value makes later frames skip it until that global value changes.
                    if (DanmakuCacheRenderer.this.onDanmakuShownListener != null && danmaku.firstShownFlag != DanmakuCacheRenderer.this.context.mGlobalFlagValues.FIRST_SHOWN_RESET_FLAG) {
                        danmaku.firstShownFlag = DanmakuCacheRenderer.this.context.mGlobalFlagValues.FIRST_SHOWN_RESET_FLAG;
                        DanmakuCacheRenderer.this.onDanmakuShownListener.onDanmakuShown(danmaku);
                    }
                }
            }
            return ACTION_CONTINUE;
        }
    }

    public DanmakuCacheRenderer(DanmakuContext context) {
        this.context = context;
        // Bottom alignment is read from the context once here; alignBottom changes it later.
        this.retainer = new DanmakusRetainer(context.isAlignBottom());
    }

    @Override
    public void clear() {
        // Clears both the retainer's layout and the context's filters, which are shared with every
        // other user of the same context.
        clearRetainer();
        this.context.mDanmakuFilters.clear();
    }

    @Override
    public void release() {
        // Unlike clear, this releases the retainer instead of only clearing it.
        this.retainer.release();
        this.context.mDanmakuFilters.clear();
    }

    @Override
    public void alignBottom(boolean enabled) {
        if (this.retainer != null) {
            this.retainer.alignBottom(enabled);
        }
    }

    @Override
    public void draw(IDisplayer displayer, IDanmakus danmakus, long startTime, IRenderer.RenderingState state) {
        this.timer = state.timer;
        this.fillTask.displayer = displayer;
        this.fillTask.state = state;
        this.fillTask.time = startTime;
        // The consumer's return values (continue, remove, break) steer the iteration, so a late
        // item ends the pass early.
        danmakus.forEachSync(this.fillTask);
    }

    @Override
    public void setOnDanmakuShownListener(IRenderer.OnDanmakuShownListener listener) {
        this.onDanmakuShownListener = listener;
    }

    @Override
    public void setCacheManager(ICacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void clearRetainer() {
        this.retainer.clear();
    }

    @Override
    public void setVerifierEnabled(boolean enable) {
        // Enabling installs cacheFilter; disabling passes null to the retainer, so no item is
        // hidden during layout.
        this.verifier = enable ? this.cacheFilter : null;
    }
}

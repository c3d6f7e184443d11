/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.renderer.IRenderer;
import render.cache.DanmakuCacheRenderer;

/**
 * Shows a parser's danmakus against its own clock, which start, pause, resume and seekTo move;
 * each frame draws those whose time has come through the renderer, until released.
 */
public class DanmakuView extends View {
    private final DanmakuTimer timer = new DanmakuTimer();
    private IDanmakus danmakus;
    private AndroidDisplayer displayer;
    private DanmakuCacheRenderer renderer;
    private long position;
    private long startedAt = -1;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Parses the danmakus for this context, sized for this view (or the screen before layout). */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        // Parses at once on the calling thread, while the library's view prepares on its own
        // handler thread and reports through a callback.
        displayer = new AndroidDisplayer(config);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        displayer.update(null, getWidth() > 0 ? getWidth() : dm.widthPixels, getHeight() > 0 ? getHeight() : dm.heightPixels, dm.density);
        danmakus = parser.setConfig(config).setTimer(timer).setDisplayer(displayer).getDanmakus();
        renderer = new DanmakuCacheRenderer(config);
        renderer.setVerifierEnabled(true);
        invalidate();
    }

    public boolean isPrepared() {
        return danmakus != null;
    }

    public void start(long positionMs) {
        seekTo(positionMs);
        resume();
    }

    public long getCurrentTime() {
        return startedAt < 0 ? position : position + SystemClock.uptimeMillis() - startedAt;
    }

    /**
     * Takes effect at once here, while the library's view hands the seek to its draw handler.
     */
    public void seekTo(long ms) {
        position = ms;
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
        if (renderer != null) {
            renderer.clearRetainer();
        }
        invalidate();
    }

    public void pause() {
        position = getCurrentTime();
        startedAt = -1;
    }

    public void resume() {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    public boolean isPaused() {
        return startedAt < 0;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void release() {
        danmakus = null;
        renderer = null;
        startedAt = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (danmakus == null) {
            return;
        }
        displayer.update(canvas, getWidth(), getHeight(), getResources().getDisplayMetrics().density);
        IRenderer.RenderingState state = new IRenderer.RenderingState();
        state.timer = timer;
        timer.currMillisecond = getCurrentTime();
        renderer.draw(displayer, danmakus, 0, state);
        if (startedAt >= 0) {
            postInvalidateOnAnimation();
        }
    }
}

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.AbsDisplayer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Measures danmakus and draws their text on a canvas, at the context's text scale and opacity;
 * the context's stuffer draws each line's outline first.
 */
public class AndroidDisplayer extends AbsDisplayer<Canvas> {
    private static final int PADDING = 4;
    private final DanmakuContext config;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvas;
    private int width;
    private int height;
    private float density = 1;

    public AndroidDisplayer(DanmakuContext config) {
        this.config = config;
    }

    /** The canvas to draw on next, and the size and density of the view it belongs to. */
    public void update(Canvas canvas, int width, int height, float density) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getDensityDpi() {
        return (int) (density * 160);
    }

    @Override
    public float getDensity() {
        return density;
    }

    /**
     * Always false here, whatever the canvas is; the library's displayer reports whether its
     * canvas is hardware accelerated.
     */
    @Override
    public boolean isHardwareAccelerated() {
        return false;
    }

    @Override
    public int getMaximumCacheWidth() {
        return width;
    }

    @Override
    public int getMaximumCacheHeight() {
        return height;
    }

    private String[] lines(BaseDanmaku danmaku) {
        return danmaku.lines != null ? danmaku.lines : new String[]{String.valueOf(danmaku.text)};
    }

    private void setUp(BaseDanmaku danmaku) {
        paint.setTextSize(danmaku.textSize * config.scaleTextSize);
        paint.setColor(danmaku.textColor);
        paint.setAlpha((int) (255 * config.transparency));
    }

    @Override
    public void measure(BaseDanmaku danmaku, boolean fromWorkerThread) {
        setUp(danmaku);
        float w = 0;
        for (String line : lines(danmaku)) {
            w = Math.max(w, paint.measureText(line));
        }
        danmaku.paintWidth = w + 2 * PADDING;
        danmaku.paintHeight = lines(danmaku).length * paint.getFontSpacing() + 2 * PADDING;
    }

    /**
     * Does nothing in this stub, while the library's displayer has its stuffer prepare the danmaku
     * here.
     */
    @Override
    public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
    }

    /**
     * Always draws the text and answers TEXT_RENDERING, even when the danmaku has a drawing cache,
     * which the library's displayer would draw, answering CACHE_RENDERING.
     */
    @Override
    public int draw(BaseDanmaku danmaku) {
        drawDanmaku(danmaku, canvas, danmaku.getLeft(), danmaku.getTop(), false);
        return TEXT_RENDERING;
    }

    @Override
    public void recycle(BaseDanmaku danmaku) {
        danmaku.cache = null;
    }

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, boolean fromWorkerThread) {
        setUp(danmaku);
        float y = top + PADDING - paint.ascent();
        for (String line : lines(danmaku)) {
            config.cacheStuffer.drawStroke(danmaku, line, canvas, left + PADDING, y, paint);
            canvas.drawText(line, left + PADDING, y, paint);
            y += paint.getFontSpacing();
        }
        config.cacheStuffer.drawStroke(danmaku, null, canvas, left, top, paint);
    }
}

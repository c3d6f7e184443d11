/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * The surface that danmakus are measured for and drawn on.
 */
public interface IDisplayer {
    /** draw's answers: the drawing cache served, or it was missing and the text was drawn. */
    int CACHE_RENDERING = 1;
    int TEXT_RENDERING = 2;

    int getWidth();

    int getHeight();

    int getDensityDpi();

    /** The display's density, 1 at 160 dots per inch. */
    float getDensity();

    boolean isHardwareAccelerated();

    int getMaximumCacheWidth();

    int getMaximumCacheHeight();

    /** Sets the danmaku's paintWidth and paintHeight. */
    void measure(BaseDanmaku danmaku, boolean fromWorkerThread);

    void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

    int draw(BaseDanmaku danmaku);

    /** Frees what was kept for drawing the danmaku, such as its drawing cache. */
    void recycle(BaseDanmaku danmaku);
}

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.IDrawingCache;

/**
 * A danmaku's drawing kept in a bitmap.
 */
public class DrawingCache implements IDrawingCache<DrawingCacheHolder> {
    private final DrawingCacheHolder holder = new DrawingCacheHolder();

    public void build(int w, int h, int density, boolean checkSizeEquals, int bitsPerPixel) {
        holder.buildCache(w, h, density, checkSizeEquals, bitsPerPixel);
    }

    @Override
    public DrawingCacheHolder get() {
        return holder.bitmap == null ? null : holder;
    }
}

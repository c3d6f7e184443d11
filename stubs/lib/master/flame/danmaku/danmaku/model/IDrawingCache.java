/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * A danmaku drawn once and kept, so that it can be drawn again quickly.
 */
public interface IDrawingCache<T> {
    /** What was drawn, or null when nothing is kept. */
    T get();
}

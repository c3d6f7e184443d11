/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * A displayer that draws on canvases of type T.
 */
public abstract class AbsDisplayer<T> implements IDisplayer {

    public abstract void drawDanmaku(BaseDanmaku danmaku, T canvas, float left, float top, boolean fromWorkerThread);
}

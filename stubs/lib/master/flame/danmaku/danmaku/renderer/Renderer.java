/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.renderer;

/**
 * The base of renderers.
 */
public abstract class Renderer implements IRenderer {
}

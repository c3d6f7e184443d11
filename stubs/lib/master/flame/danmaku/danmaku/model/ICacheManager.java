/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * Builds drawing caches for danmakus handed to it.
 */
public interface ICacheManager {
    void addDanmaku(BaseDanmaku danmaku);
}

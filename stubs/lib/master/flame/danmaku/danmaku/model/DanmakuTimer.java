/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * The playback time that danmakus are shown against.
 */
public class DanmakuTimer {
    public long currMillisecond;
}

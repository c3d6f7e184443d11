/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * Values that change when every danmaku must be treated as new again.
 */
public class GlobalFlagValues {
    /** Danmakus whose firstShownFlag differs from this are reported as shown once more. */
    public int FIRST_SHOWN_RESET_FLAG = 0;
}

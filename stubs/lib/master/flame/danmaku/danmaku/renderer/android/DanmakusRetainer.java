/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.renderer.android;

import java.util.Arrays;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;

/**
 * Lays danmakus out in lines, one danmaku shown in a line at a time, from the top (or the bottom)
 * of the display. A danmaku keeps its line while it is shown.
 */
public class DanmakusRetainer {

    public interface Verifier {
        /** Whether to leave the danmaku out instead of placing it at this top, in this line. */
        boolean skipLayout(BaseDanmaku danmaku, float fixedTop, int lines, boolean willHit);
    }

    private boolean alignBottom;
    private BaseDanmaku[] lines = new BaseDanmaku[0];

    public DanmakusRetainer(boolean alignBottom) {
        this.alignBottom = alignBottom;
    }

    public void alignBottom(boolean alignBottom) {
        this.alignBottom = alignBottom;
    }

    public void fix(BaseDanmaku danmaku, IDisplayer displayer, Verifier verifier) {
        int count = Math.max(1, (int) (displayer.getHeight() / Math.max(1f, danmaku.paintHeight)));
        if (lines.length != count) {
            lines = Arrays.copyOf(lines, count);
        }
        int line = indexOf(danmaku);
        boolean willHit = false;
        if (line < 0) {
            line = freeLine();
            // Every line is taken: it goes over the first one.
            willHit = line < 0;
            line = Math.max(line, 0);
        }
        float top = alignBottom ? displayer.getHeight() - (line + 1) * danmaku.paintHeight : line * danmaku.paintHeight;
        if (verifier != null && verifier.skipLayout(danmaku, top, line, willHit)) {
            return;
        }
        if (!willHit) {
            lines[line] = danmaku;
        }
        danmaku.layout(displayer, displayer.getWidth(), top);
        danmaku.setVisibility(true);
    }

    private int indexOf(BaseDanmaku danmaku) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == danmaku) {
                return i;
            }
        }
        return -1;
    }

    private int freeLine() {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null || !lines[i].isShown()) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        Arrays.fill(lines, null);
    }

    public void release() {
        clear();
    }
}

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

/**
 * Makes danmakus of the library's types: 1 scrolls from right to left, 4 stays at the bottom and
 * 5 at the top, centred. Each shows for the base duration, which the context's scroll speed factor
 * lengthens for scrolling ones.
 */
public class DanmakuFactory {
    public static final long BASE_DURATION = 3800;

    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        long duration = type == 1 ? (long) (BASE_DURATION * context.scrollSpeedFactor) : BASE_DURATION;
        return new TextDanmaku(type, duration);
    }

    static final class TextDanmaku extends BaseDanmaku {
        private final int type;
        private float left;
        private float top;

        TextDanmaku(int type, long duration) {
            this.type = type;
            this.duration = duration;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public float getLeft() {
            return left;
        }

        @Override
        public float getTop() {
            return top;
        }

        @Override
        public float getRight() {
            return left + paintWidth;
        }

        @Override
        public float getBottom() {
            return top + paintHeight;
        }

        /** Where its left edge is at that time: a scrolling one enters at the right and leaves at the left. */
        private float leftAt(IDisplayer displayer, long time) {
            if (type != 1) {
                return (displayer.getWidth() - paintWidth) / 2;
            }
            float done = (float) (time - getActualTime()) / duration;
            return displayer.getWidth() - (displayer.getWidth() + paintWidth) * done;
        }

        @Override
        public float[] getRectAtTime(IDisplayer displayer, long time) {
            if (!isMeasured() || time < getActualTime() || time - getActualTime() >= duration) {
                return null;
            }
            float x = leftAt(displayer, time);
            return new float[]{x, top, x + paintWidth, top + paintHeight};
        }

        /** Takes the line's top from the layout; a bottom danmaku counts its line from the bottom. */
        @Override
        public void layout(IDisplayer displayer, float x, float y) {
            top = type == 4 ? displayer.getHeight() - y - paintHeight : y;
            left = leftAt(displayer, timer.currMillisecond);
        }
    }
}

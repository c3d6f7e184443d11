/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model;

/**
 * One danmaku: its text, when it shows and for how long, and where it is drawn.
 */
public abstract class BaseDanmaku {
    public CharSequence text;
    /** The text's size in pixels, its colour and the colour of its shadow or outline. */
    public float textSize;
    public int textColor;
    public int textShadowColor;
    /** The view's shared flags (DanmakuContext.mGlobalFlagValues). */
    public GlobalFlagValues flags;
    /** The text split into lines, or null for one line. */
    public String[] lines;
    /** The measured size; -1 until measured. */
    public float paintWidth = -1;
    public float paintHeight = -1;
    /** Orders danmakus of the same time. */
    public int index;
    /** 0 for ordinary danmakus, which filters may hide; higher ones are always drawn. */
    public int priority;
    /** The GlobalFlagValues.FIRST_SHOWN_RESET_FLAG at which it was last first shown. */
    public int firstShownFlag = -1;
    /** Moves the danmaku later (or earlier) than its own time. */
    public long timeOffset;
    /** The drawing of it kept as a bitmap, or null. */
    public IDrawingCache<?> cache;
    /** Set once the filters have looked at it, and whether they hid it. */
    public boolean passedFilter;
    public boolean filtered;

    protected long duration;
    private long time;
    protected DanmakuTimer timer;
    private boolean visible;
    private boolean prepared;

    public abstract int getType();

    public abstract float getLeft();

    public abstract float getTop();

    public abstract float getRight();

    public abstract float getBottom();

    /** Its rectangle (left, top, right, bottom) at that time, or null when it is not on screen. */
    public abstract float[] getRectAtTime(IDisplayer displayer, long time);

    /** Places it at that top, moving it along the screen for the timer's time. */
    public abstract void layout(IDisplayer displayer, float x, float y);

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTimer(DanmakuTimer timer) {
        this.timer = timer;
    }

    public long getDuration() {
        return duration;
    }

    public long getActualTime() {
        return time + timeOffset;
    }

    public boolean isOffset() {
        return timeOffset != 0;
    }

    /** Its time has not come yet. */
    public boolean isLate() {
        return timer.currMillisecond < getActualTime();
    }

    /** Its time has passed. */
    public boolean isTimeOut() {
        return timer.currMillisecond - getActualTime() >= duration;
    }

    public boolean isOutside() {
        return isLate() || isTimeOut();
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean isShown() {
        return visible && !isOutside();
    }

    public boolean hasPassedFilter() {
        return passedFilter;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public IDrawingCache<?> getDrawingCache() {
        return cache;
    }

    public boolean isMeasured() {
        return paintWidth >= 0 && paintHeight >= 0;
    }

    public void measure(IDisplayer displayer, boolean fromWorkerThread) {
        displayer.measure(this, fromWorkerThread);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void prepare(IDisplayer displayer, boolean fromWorkerThread) {
        displayer.prepareDrawing(this, fromWorkerThread);
        prepared = true;
    }

    /** Draws it; the displayer tells whether its drawing cache served (see IDisplayer.draw). */
    public int draw(IDisplayer displayer) {
        return displayer.draw(this);
    }
}

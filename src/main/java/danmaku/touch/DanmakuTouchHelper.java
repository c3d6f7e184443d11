/*
 * Turns touch events on a danmaku view into click callbacks. onTouchEvent passes each event to a
 * GestureDetector. On a down, its listener records the view's current X and Y offsets. On a
 * confirmed single tap or a long press, it collects the visible danmakus whose bounds meet a box
 * around the touch point and hands them to the view's OnDanmakuClickListener. A single tap that no
 * danmaku click consumes falls back to the listener's view click.
 */
package danmaku.touch;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * 弹幕点击事件处理类
 */
public class DanmakuTouchHelper {
    private IDanmakuView danmakuView;
    private final GestureDetector gestureDetector;
    private RectF hitRect;
    private float downXOff;
    private float downYOff;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // With no view or no listener the down is reported as unhandled to the caller of
            // onTouchEvent.
            if (danmakuView == null || danmakuView.getOnDanmakuClickListener() == null)
                return false;
            // The offsets read here serve as the half-width and half-height of the hit box built
            // in findDanmakusAt.
            downXOff = danmakuView.getXOff();
            downYOff = danmakuView.getYOff();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (danmakuView.getOnDanmakuClickListener() == null) return;
            // The offsets are refreshed here too, because the box around the press point is built
            // from them.
            downXOff = danmakuView.getXOff();
            downYOff = danmakuView.getYOff();
            IDanmakus danmakus = findDanmakusAt(e.getX(), e.getY());
            if (danmakus != null && !danmakus.isEmpty()) {
                performDanmakuClick(danmakus, true);
            }
        }

        // The danmaku listener is tried first. If nothing was hit or that listener returns false,
        // dispatchViewClick decides what the detector reports.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            IDanmakus danmakus = findDanmakusAt(e.getX(), e.getY());
            boolean consumed = false;
            if (danmakus != null && !danmakus.isEmpty()) {
                consumed = performDanmakuClick(danmakus, false);
            }
            if (!consumed) {
                consumed = dispatchViewClick();
            }
            return consumed;
        }
    };

    private DanmakuTouchHelper(IDanmakuView danmakuView) {
        this.danmakuView = danmakuView;
        hitRect = new RectF();
        gestureDetector = new GestureDetector(((View) danmakuView).getContext(), gestureListener);
    }

    /**
     * Picks onDanmakuLongClick or onDanmakuClick by longClick. With no listener it returns false,
     * which lets a single tap fall through to the view click.
     */
    private boolean performDanmakuClick(final IDanmakus danmakus, boolean longClick) {
        IDanmakuView.OnDanmakuClickListener listener = danmakuView.getOnDanmakuClickListener();
        if (listener != null) {
            return longClick ? listener.onDanmakuLongClick(danmakus) : listener.onDanmakuClick(danmakus);
        }
        return false;
    }

    private boolean dispatchViewClick() {
        IDanmakuView.OnDanmakuClickListener listener = danmakuView.getOnDanmakuClickListener();
        if (listener != null) {
            return listener.onViewClick(danmakuView);
        }
        return false;
    }

    /**
     * Walks the visible danmakus synchronously and returns a new collection, possibly empty, of
     * each danmaku whose rectangle overlaps the box spanning x ± downXOff and y ± downYOff. For
     * example, a tap at (100, 50) with offsets 10 and 5 is tested against the box from (90, 45) to
     * (110, 55).
     */
    private IDanmakus findDanmakusAt(final float x, final float y) {
        final IDanmakus result = new master.flame.danmaku.danmaku.model.android.Danmakus();
        hitRect.setEmpty();
        IDanmakus danmakuList = danmakuView.getCurrentVisibleDanmakus();
        if (danmakuList != null && !danmakuList.isEmpty()) {
            danmakuList.forEachSync(new IDanmakus.DefaultConsumer<BaseDanmaku>() {
                @Override
                public int accept(BaseDanmaku danmaku) {
                    if (danmaku == null) return ACTION_CONTINUE;
                    // hitRect is set again for every danmaku because intersect overwrites it with
                    // the overlap whenever the two rectangles meet.
                    hitRect.set(danmaku.getLeft(), danmaku.getTop(), danmaku.getRight(), danmaku.getBottom());
                    if (hitRect.intersect(x - downXOff, y - downYOff, x + downXOff, y + downYOff)) {
                        result.addItem(danmaku);
                    }
                    // Returning ACTION_CONTINUE keeps the walk going, so every overlapping danmaku
                    // is collected and not just the first.
                    return ACTION_CONTINUE;
                }
            });
        }
        return result;
    }

    /**
     * Each call builds a new helper. The constructor casts the view to View to get its context, so
     * the argument must be an Android View.
     */
    public static synchronized DanmakuTouchHelper create(IDanmakuView danmakuView) {
        return new DanmakuTouchHelper(danmakuView);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}

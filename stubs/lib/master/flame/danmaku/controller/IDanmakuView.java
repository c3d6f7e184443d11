/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * A view that shows danmakus.
 */
public interface IDanmakuView {

    interface OnDanmakuClickListener {
        boolean onDanmakuClick(IDanmakus danmakus);

        boolean onDanmakuLongClick(IDanmakus danmakus);

        boolean onViewClick(IDanmakuView view);
    }

    OnDanmakuClickListener getOnDanmakuClickListener();

    /** How far from a touch, across and down, a danmaku still counts as touched. */
    float getXOff();

    float getYOff();

    IDanmakus getCurrentVisibleDanmakus();
}

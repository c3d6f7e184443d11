/*
 * Replaces the text outline with a soft shadow: drawStroke draws nothing itself and only sets the
 * paint's shadow layer, clearing it when there is no line text.
 */
package com.cyrano.tvlauncher.danmu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.SimpleTextCacheStuffer;

/**
 * 弹幕缓存绘制类：以阴影代替描边
 */
public class TvDanmakuCacheStuffer extends SimpleTextCacheStuffer {

    /**
     * 描边弹幕：不绘制描边，只为画笔设置阴影
     */
    @Override
    public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        if (lineText == null) {
            paint.clearShadowLayer();
            return;
        }
        // Radius 3 with zero offset and black at alpha 140 of 255.
        paint.setShadowLayer(3, 0, 0, Color.argb(140, 0, 0, 0));
    }
}

/*
 * Draws translucent gradient bands of one fixed colour along the left, right, top and bottom edges
 * and at the bottom of a poster row, caching them in a bitmap the size of the view. Setters and
 * invalidateOverlay mark the cache stale and request a redraw. onDraw then calls ensureOverlay,
 * which rebuilds the bitmap only when the size has changed or the cache is stale. Each pixel takes
 * the largest alpha of the bands covering it, and each band eases between zero and its maximum
 * alpha with smoothstep. The bitmap is recycled on detach and rebuilt on the next draw.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 全局叠加层视图 —— 统一绘制透明渐变覆层。
 *
 * <h3>overlay 区域（均可独立启用）</h3>
 * <ul>
 *   <li>左侧导航渐变</li>
 *   <li>右侧内容渐变</li>
 *   <li>顶部/底部渐变</li>
 *   <li><b>合并海报渐变</b>: 使用 setPosterRowPosition 设置直接的坐标，绘制跨越全宽的统一渐变带</li>
 * </ul>
 */
public class UnifiedOverlayView extends View {

    /**
     * Colour channels are split once in the static block and combined with each pixel's alpha in
     * ensureOverlay.
     */
    private static final int OVERLAY_R;
    private static final int OVERLAY_G;
    private static final int OVERLAY_B;

    static {
        int color = Color.parseColor("#252545");
        OVERLAY_R = Color.red(color);
        OVERLAY_G = Color.green(color);
        OVERLAY_B = Color.blue(color);
    }

    /**
     * Sizes are in pixels. Alpha is shifted into the top byte of a pixel, so it is meant as
     * 0..255.
     */
    private int leftWidth = 940;
    private int leftMaxAlpha = 180;

    private int bottomHeight = 340;
    private int bottomMaxAlpha = 120;

    private int topHeight = 60;
    private int topMaxAlpha = 40;

    /**
     * No setter exists for the right band, so it always uses these values.
     */
    private int rightWidth = 100;
    private int rightMaxAlpha = 30;

    /**
     * A value of -1 turns the poster band off. Only posterRowBottom positions the band;
     * posterRowTop just has to be non-negative.
     */
    private int posterRowTop = -1;
    private int posterRowBottom = -1;
    private int posterGradientHeight = 60;
    private int posterGradientMaxAlpha = 140;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap overlayBitmap;
    private int cachedW, cachedH;
    /**
     * Every setter, a size change and detach set this to false. ensureOverlay sets it to true
     * after a rebuild.
     */
    private boolean overlayValid = false;

    public UnifiedOverlayView(Context context) { super(context); }
    public UnifiedOverlayView(Context context, AttributeSet attrs) { super(context, attrs); }
    public UnifiedOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBottomOverlay(int heightPx, int maxAlpha) {
        bottomHeight = heightPx;
        bottomMaxAlpha = maxAlpha;
        overlayValid = false;
        invalidate();
    }

    public void setLeftOverlay(int widthPx, int maxAlpha) {
        leftWidth = widthPx;
        leftMaxAlpha = maxAlpha;
        overlayValid = false;
        invalidate();
    }

    public void setPosterRowPosition(int posterTopY, int posterBottomY) {
        this.posterRowTop = posterTopY;
        this.posterRowBottom = posterBottomY;
        overlayValid = false;
        invalidate();
    }

    public void invalidateOverlay() {
        overlayValid = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        overlayValid = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        overlayValid = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // A view of zero size would make createBitmap throw, so drawing waits until the view has a
        // size.
        if (w == 0 || h == 0) return;
        ensureOverlay();
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
        }
    }

    /**
     * 尺寸或参数变化时重建覆层位图，逐行计算各方向渐变的最大 alpha。
     */
    private void ensureOverlay() {
        int w = getWidth(), h = getHeight();
        if (w == cachedW && h == cachedH && overlayValid) return;
        cachedW = w;
        cachedH = h;

        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
        }
        // A new bitmap starts fully transparent, so rows the loop skips stay clear.
        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        int[] rowBuf = new int[w];
        for (int y = 0; y < h; y++) {
            int aBottom = 0;
            int aTop = 0;
            int aPoster = 0;

            if (y < topHeight) {
                // With topHeight 60, y=0 gives t=1 and alpha 40, and y=30 gives t=0.5, smoothstep
                // 0.5 and alpha 20.
                float tt = 1f - y / (float) topHeight;
                aTop = (int) (topMaxAlpha * smoothstep(tt));
            }
            if (y >= h - bottomHeight) {
                // For h=1080 and a height of 340, the band starts at y=740, and y=910 gives t=0.5
                // and alpha 60.
                float tb = (y - (h - bottomHeight)) / (float) bottomHeight;
                aBottom = (int) (bottomMaxAlpha * smoothstep(tb));
            }
            if (posterRowTop >= 0 && posterRowBottom >= 0) {
                // The band covers posterRowBottom-60 through posterRowBottom inclusive and reaches
                // full alpha at the row's bottom. For example, a bottom of 600 gives 540..600,
                // with y=570 at alpha 70.
                int fadeStart = posterRowBottom - posterGradientHeight;
                int fadeEnd = posterRowBottom;
                if (y >= fadeStart && y <= fadeEnd) {
                    float tp = (y - fadeStart) / (float) posterGradientHeight;
                    aPoster = (int) (posterGradientMaxAlpha * smoothstep(tp));
                }
            }
            // Overlapping bands take the maximum rather than the sum, so no pixel exceeds the
            // largest band maximum.
            int vAlpha = Math.max(aTop, Math.max(aBottom, aPoster));

            // When any horizontal band is enabled, every row is scanned even if its vertical alpha
            // is 0.
            boolean hasHorizOverlay = (leftWidth > 0 && leftMaxAlpha > 0)
                                   || (rightWidth > 0 && rightMaxAlpha > 0);
            boolean needRow = hasHorizOverlay || vAlpha > 0;
            if (!needRow) continue;

            boolean rowHasAlpha = false;
            for (int x = 0; x < w; x++) {
                int aLeft = 0;
                int aRight = 0;
                if (leftWidth > 0 && leftMaxAlpha > 0 && x < leftWidth) {
                    // With leftWidth 940, x=0 gives alpha 180 and x=470 gives 90.
                    float tl = 1f - x / (float) leftWidth;
                    aLeft = (int) (leftMaxAlpha * smoothstep(tl));
                }
                if (rightWidth > 0 && rightMaxAlpha > 0 && x >= w - rightWidth) {
                    // Alpha is 0 at x=w-100 and rises to 29 at the last column, because x<w keeps
                    // t below 1.
                    float tr = (x - (w - rightWidth)) / (float) rightWidth;
                    aRight = (int) (rightMaxAlpha * smoothstep(tr));
                }

                int alpha = Math.max(vAlpha, Math.max(aLeft, aRight));
                if (alpha > 0) {
                    // Packs alpha with the fixed RGB into one ARGB int. setPixels takes
                    // unpremultiplied colours, so the RGB is not scaled by alpha.
                    rowBuf[x] = (alpha << 24) | (OVERLAY_R << 16) | (OVERLAY_G << 8) | OVERLAY_B;
                    rowHasAlpha = true;
                } else {
                    rowBuf[x] = 0;
                }
            }
            // Only rows with some alpha are written. Clearing the buffer afterwards leaves the
            // next row starting from zeros.
            if (rowHasAlpha) {
                overlayBitmap.setPixels(rowBuf, 0, w, 0, y, w, 1);
                java.util.Arrays.fill(rowBuf, 0);
            }
        }

        overlayValid = true;
    }

    /**
     * Clamps t to 0..1 and eases it as 3t²−2t³, which gives 0.5 at t=0.5 and flat slopes at both
     * ends.
     */
    private static float smoothstep(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return t * t * (3f - 2f * t);
    }
}

/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry serves: only the
 * members that this project calls, written from its callers.
 */
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The bitmap a danmaku is drawn into, its canvas, and its tiles when it is too large to draw whole.
 */
public class DrawingCacheHolder {
    public Bitmap bitmap;
    public Canvas canvas;
    public int width;
    public int height;
    /** Rows of tiles of the bitmap, or null when it is drawn whole. */
    public Bitmap[][] bitmapArray;

    /**
     * Makes a blank bitmap of this size, or clears the current one when it already has it and
     * checkSizeEquals is set. 32 bits per pixel give ARGB_8888, others ARGB_4444.
     */
    void buildCache(int w, int h, int density, boolean checkSizeEquals, int bitsPerPixel) {
        if (bitmap != null && (checkSizeEquals ? w == width && h == height : w <= width && h <= height)) {
            bitmap.eraseColor(0);
            return;
        }
        recycle();
        width = Math.max(1, w);
        height = Math.max(1, h);
        bitmap = Bitmap.createBitmap(width, height, bitsPerPixel == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);
        if (density > 0) {
            bitmap.setDensity(density);
        }
        canvas = new Canvas(bitmap);
    }

    /**
     * Cuts the bitmap into tiles no larger than the cache limits (and the display), for canvases
     * that cannot take it whole.
     */
    public void splitWith(int dispWidth, int dispHeight, int maximumCacheWidth, int maximumCacheHeight) {
        bitmapArray = null;
        if (bitmap == null || (width <= maximumCacheWidth && height <= maximumCacheHeight)) {
            return;
        }
        int tileWidth = Math.max(1, Math.min(maximumCacheWidth, dispWidth));
        int tileHeight = Math.max(1, Math.min(maximumCacheHeight, dispHeight));
        int cols = (width + tileWidth - 1) / tileWidth;
        int rows = (height + tileHeight - 1) / tileHeight;
        bitmapArray = new Bitmap[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int x = c * tileWidth;
                int y = r * tileHeight;
                bitmapArray[r][c] = Bitmap.createBitmap(bitmap, x, y, Math.min(tileWidth, width - x), Math.min(tileHeight, height - y));
            }
        }
    }

    void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        canvas = null;
        bitmapArray = null;
        width = 0;
        height = 0;
    }
}

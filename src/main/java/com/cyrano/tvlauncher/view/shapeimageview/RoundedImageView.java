/*
 * Draws an ImageView clipped to a rounded rectangle with fixed 6 dp corners. onSizeChanged
 * rebuilds the clip path for each new size, and onDraw clips the canvas to that path around the
 * normal image drawing.
 */
package com.cyrano.tvlauncher.view.shapeimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips itself to rounded corners, so image loaders give it no corner transform.
 */
public class RoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 6f;

    private final Path clipPath = new Path();
    private final float cornerRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted to pixels once: at density 2.0 the 6 dp radius becomes 12 px.
        cornerRadius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first, or each resize would add one more rectangle to the same path.
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving before clipping and restoring to that count afterwards lifts the clip again, so
        // it only affects this view's own image.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}

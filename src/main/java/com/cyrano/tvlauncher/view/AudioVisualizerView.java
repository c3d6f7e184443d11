/*
 * Draws four small rounded bars, bottom-aligned and centred horizontally, whose heights drift
 * toward random targets on a timer so they look like an audio level meter. startAnimation turns
 * drawing on and posts frameRunnable, which reposts itself about every 150 ms while both
 * isAnimating and isAttached are true. Each pass eases barHeights toward targetHeights, picks new
 * targets and invalidates, and onDraw then paints barHeights. Detaching stops the animation, and
 * window visibility changes pause or resume the posted runnable. All pixel sizes come from dp
 * values scaled by display density once, at construction.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 音频可视化动画 - 电视友好版本
 */
public class AudioVisualizerView extends View {
    
    private static final int BAR_COUNT = 4;
    private static final int BAR_WIDTH_DP = 2;
    private static final int BAR_GAP_DP = 1;
    private static final int MIN_HEIGHT_DP = 3;
    private static final int MAX_HEIGHT_DP = 14;
    private static final long FRAME_INTERVAL_MS = 150;  // 约 6-7 FPS
    
    private static final int COLOR_TOP = Color.parseColor("#00D4AA");
    private static final int COLOR_BOTTOM = Color.parseColor("#00A884");
    
    private Paint paint;
    private Random random;
    /**
     * The runnable only runs and reschedules itself while both this flag and isAttached are true.
     */
    private boolean isAnimating = false;
    private boolean isAttached = false;
    private int barWidth;
    private int barGap;
    private int minHeight;
    private int maxHeight;

    /**
     * Current drawn heights in pixels; each frame moves them 30% of the way toward targetHeights.
     */
    private float[] barHeights;
    private float[] targetHeights;
    private RectF rectF;

    private long lastFrameTime;
    private LinearGradient cachedGradient;
    /**
     * Packs the bar's x shifted left 16 bits with its truncated height, e.g. x=10 and height 20.5
     * give (10<<16)|20 = 655380.
     */
    private int lastGradientHash;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // 安全检查：如果 View 未附加或已停止，直接返回
            if (!isAnimating || !isAttached) return;

            long now = SystemClock.uptimeMillis();
            // After startAnimation posts with lastFrameTime set to the current time, the first run
            // usually sees under 150 ms elapsed, so it only reschedules and the first real update
            // comes on the next run.
            if (now - lastFrameTime >= FRAME_INTERVAL_MS) {
                lastFrameTime = now;

                // 更新高度
                for (int i = 0; i < BAR_COUNT; i++) {
                    float diff = targetHeights[i] - barHeights[i];
                    // Eases toward the target, e.g. a bar at 6 px with target 20 px becomes 6 +
                    // 14*0.3 = 10.2 px. Targets change every frame, so the bars keep moving and
                    // never settle.
                    barHeights[i] += diff * 0.3f;
                }
                // New targets are picked after easing, so the next frame moves toward fresh
                // values.
                updateTargetHeights();

                invalidate();
            }

            // 再次检查状态后再安排下一帧
            if (isAnimating && isAttached) {
                postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };
    
    public AudioVisualizerView(Context context) {
        super(context);
        init(context);
    }
    
    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AudioVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        random = new Random();
        
        barHeights = new float[BAR_COUNT];
        targetHeights = new float[BAR_COUNT];
        rectF = new RectF();
        
        float density = context.getResources().getDisplayMetrics().density;
        // Casting to int truncates: at density 1.5 this gives width 3, gap 1 (from 1.5), min 4
        // (from 4.5) and max 21 px.
        barWidth = (int) (BAR_WIDTH_DP * density);
        barGap = (int) (BAR_GAP_DP * density);
        minHeight = (int) (MIN_HEIGHT_DP * density);
        maxHeight = (int) (MAX_HEIGHT_DP * density);
        
        // Bars start flat at the minimum and grow once the animation begins.
        for (int i = 0; i < BAR_COUNT; i++) {
            barHeights[i] = minHeight;
            targetHeights[i] = minHeight;
        }
        
        // 动画开始前不绘制
        setWillNotDraw(true);
    }
    
    private void updateTargetHeights() {
        for (int i = 0; i < BAR_COUNT; i++) {
            // The factor lies in [0.3, 1.0), so with min 4 and max 21 a target falls between 9.1
            // and just under 21 px.
            float factor = 0.3f + random.nextFloat() * 0.7f;
            targetHeights[i] = minHeight + (maxHeight - minHeight) * factor;
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        // Removes any pending frame and turns drawing off, so nothing keeps running after the view
        // leaves its window.
        stopAnimation();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();

        // Centres the group of bars, e.g. width 40 and group width 3*4+1*3 = 15 gives (40-15)/2 =
        // 12 by integer division.
        int startX = (width - (barWidth * BAR_COUNT + barGap * (BAR_COUNT - 1))) / 2;

        // 优化：减少渐变对象创建
        for (int i = 0; i < BAR_COUNT; i++) {
            int x = startX + i * (barWidth + barGap);
            float barHeight = barHeights[i];

            // 只在位置或高度变化时才重新创建渐变
            int currentHash = ((int) x << 16) | (int) barHeight;
            // The key is compared with the one from the bar drawn just before, so the shader
            // already on paint is reused only when position and height both match.
            if (currentHash != lastGradientHash || cachedGradient == null) {
                // The gradient runs vertically from the bar's top down to the view bottom, so each
                // bar shows the full top-to-bottom color range.
                cachedGradient = new LinearGradient(
                    x, height - barHeight, x, height,
                    COLOR_TOP, COLOR_BOTTOM,
                    Shader.TileMode.CLAMP
                );
                lastGradientHash = currentHash;
                paint.setShader(cachedGradient);
            }

            rectF.set(x, height - barHeight, x + barWidth, height);
            // A corner radius of half the bar width gives fully rounded ends.
            canvas.drawRoundRect(rectF, barWidth / 2f, barWidth / 2f, paint);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same group width as onDraw, and maxHeight so the tallest bar fits; resolveSize
        // then applies the parent's constraints.
        int desiredWidth = barWidth * BAR_COUNT + barGap * (BAR_COUNT - 1);
        int desiredHeight = maxHeight;

        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding the window drops the pending frame. Showing it posts the runnable at once, and
        // its interval check decides whether the bars advance.
        if (visibility != VISIBLE && isAnimating) {
            removeCallbacks(frameRunnable);
        } else if (visibility == VISIBLE && isAnimating) {
            post(frameRunnable);
        }
    }

    public void startAnimation() {
        // Calling this again while running does nothing, so only one chain of posted frames
        // exists.
        if (!isAnimating) {
            isAnimating = true;
            // 启用绘制
            setWillNotDraw(false);
            updateTargetHeights();
            lastFrameTime = SystemClock.uptimeMillis();
            post(frameRunnable);
        }
    }
    
    public void stopAnimation() {
        // Has no effect when the animation is not running.
        if (isAnimating) {
            isAnimating = false;
            removeCallbacks(frameRunnable);
            // 禁用绘制以节省资源
            setWillNotDraw(true);
        }
    }
}

/*
 * Recolors a background view from a cover image: applyDynamicLighting throttles calls, averages a
 * small cross of pixels around the bitmap's center on one worker thread, and posts a three-stop
 * diagonal gradient built from that color to the main thread. Results close to the last applied
 * color are skipped. setThemeByCategory paints fixed palettes instead, and resetToDefault restores
 * a drawable resource. The disable flag blocks both gradient paths, while low-end mode lengthens
 * the throttle and widens the sampling step.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cyrano.tvlauncher.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 根据封面图主色动态调整页面背景渐变
 */
public class DynamicLightingManager {
    
    private View auroraBackground;
    private Context context;
    private Handler mainHandler;
    /**
     * One worker thread, so extractions run one at a time in the order they were submitted.
     */
    private ExecutorService executorService;
    
    // 默认背景色
    private static final int DEFAULT_START_COLOR = Color.parseColor("#050505");
    private static final int DEFAULT_CENTER_COLOR = Color.parseColor("#050505");
    private static final int DEFAULT_END_COLOR = Color.parseColor("#050505");
    
    /**
     * Last applied color, written on the worker thread and compared with each new result.
     */
    private int lastDominantColor = 0;
    private static final long UPDATE_INTERVAL = 500; // 毫秒
    private static final long UPDATE_INTERVAL_LOW_END = 2000; // 低端模式，毫秒
    private static final int SAMPLE_STEP = 20; // 采样步长（像素）
    private static final int SAMPLE_STEP_LOW_END = 40; // 低端模式采样步长（像素）
    
    /**
     * Set before the work runs, so a call inside the interval is dropped, not deferred.
     */
    private long lastUpdateTime = 0;
    private boolean lowEndMode = false; // 低端设备模式
    private boolean backgroundDisabled = false; // 是否禁用动态背景

    public DynamicLightingManager(Context context, View auroraBackground, View ambientLighting) {
        this.context = context;
        this.auroraBackground = auroraBackground;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 按比例调整饱和度和亮度，亮度上限为0.4
     */
    private int adjustColorForTV(int color, float satScale, float valScale) {
        // Hue is kept; e.g. pure red (s 1, v 1) with 0.8 and 0.35 becomes s 0.8, v 0.35, a dark
        // red.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = hsv[1] * satScale;
        hsv[2] = Math.min(hsv[2] * valScale, 0.4f);
        return Color.HSVToColor(hsv);
    }

    /**
     * 用主色生成三段渐变并设为背景
     */
    private void applyAuroraGradient(int dominantColor) {
        if (auroraBackground == null) return;
        View v = auroraBackground;
        // The center stop is the most saturated and brightest of the three, so the top-left to
        // bottom-right sweep glows in the middle.
        int startColor = adjustColorForTV(dominantColor, 0.6f, 0.25f);
        int centerColor = adjustColorForTV(dominantColor, 0.8f, 0.35f);
        int endColor = adjustColorForTV(dominantColor, 0.5f, 0.2f);
        GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{startColor, centerColor, endColor}
        );
        v.setBackground(gradient);
    }

    /**
     * 按系数压暗颜色
     */
    private int darkenColor(int color, float factor) {
        int r = (int)(Color.red(color) * factor);
        int g = (int)(Color.green(color) * factor);
        int b = (int)(Color.blue(color) * factor);
        return Color.rgb(
            Math.max(0, Math.min(255, r)),
            Math.max(0, Math.min(255, g)),
            Math.max(0, Math.min(255, b))
        );
    }

    /**
     * 沿图片中心的横线和竖线采样，取平均色
     */
    private int extractDominantColorFast(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        // The cross reaches a tenth of the shorter side on each side of the center; e.g. a 400x600
        // bitmap gives center (200,300) and radius 40, so step 20 reads x 160..240 (5 pixels) and
        // y 260..340 without 300 (4 pixels), 9 in all, while the low-end step 40 reads 3 plus 2.
        int radius = Math.min(width, height) / 10;
        
        long totalR = 0, totalG = 0, totalB = 0;
        int count = 0;
        int sampleStep = lowEndMode ? SAMPLE_STEP_LOW_END : SAMPLE_STEP;
        
        for (int x = centerX - radius; x <= centerX + radius; x += sampleStep) {
            if (x >= 0 && x < width) {
                int pixel = bitmap.getPixel(x, centerY);
                totalR += Color.red(pixel);
                totalG += Color.green(pixel);
                totalB += Color.blue(pixel);
                count++;
            }
        }
        // 中心点已在横线上采过，跳过
        for (int y = centerY - radius; y <= centerY + radius; y += sampleStep) {
            if (y >= 0 && y < height && y != centerY) {
                int pixel = bitmap.getPixel(centerX, y);
                totalR += Color.red(pixel);
                totalG += Color.green(pixel);
                totalB += Color.blue(pixel);
                count++;
            }
        }
        
        // Reached when no sample fell inside the bitmap; avoids dividing by zero.
        if (count == 0) return DEFAULT_CENTER_COLOR;
        return Color.rgb((int)(totalR/count), (int)(totalG/count), (int)(totalB/count));
    }

    /**
     * 各通道差值都小于30时视为相近
     */
    private boolean isColorSimilar(int color1, int color2) {
        int rDiff = Math.abs(Color.red(color1) - Color.red(color2));
        int gDiff = Math.abs(Color.green(color1) - Color.green(color2));
        int bDiff = Math.abs(Color.blue(color1) - Color.blue(color2));
        // E.g. (100,50,50) and (120,70,40) differ by 20, 20, 10 and count as similar; any one
        // channel 30 or more apart makes them different.
        return rDiff < 30 && gDiff < 30 && bDiff < 30;
    }

    /**
     * 按亮度判断是否为浅色
     */
    private boolean isLightColor(int color) {
        // Rec. 601 luma weights scaled to 0..1; true when luminance exceeds 0.5, e.g. gray 128
        // gives about 0.502 and counts as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return 1 - luminance < 0.5;
    }

    /**
     * 从封面图提取主色并在后台线程计算后应用到背景
     * 
     * @param bitmap 封面图
     */
    public void applyDynamicLighting(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        if (backgroundDisabled) {
            return;
        }

        // 节流：低端模式更新间隔更长
        long interval = lowEndMode ? UPDATE_INTERVAL_LOW_END : UPDATE_INTERVAL;
        long currentTime = System.currentTimeMillis();
        // E.g. in normal mode a call 300 ms after an accepted one is ignored, and one 600 ms after
        // is processed.
        if (currentTime - lastUpdateTime < interval) {
            return;
        }
        lastUpdateTime = currentTime;

        executorService.execute(() -> {
            try {
                int dominantColor = extractDominantColorFast(bitmap);
                // lastDominantColor starts at 0, so a first cover averaging below 30 in every
                // channel is skipped too.
                if (isColorSimilar(dominantColor, lastDominantColor)) {
                    return;
                }
                lastDominantColor = dominantColor;
                final boolean isLight = isLightColor(dominantColor);
                mainHandler.post(() -> {
                    applyAuroraGradient(dominantColor);
                    adjustShadows(isLight);
                });
            } catch (Exception e) {
                // Any failure while sampling, such as the bitmap being recycled meanwhile,
                // restores the default drawable.
                mainHandler.post(this::resetToDefault);
            }
        });
    }

    private void adjustShadows(boolean isLight) {
    }

    public void applyThemeColor(int dominantColor) {
        resetToDefault();
    }

    /**
     * 关闭后台线程
     */
    public void release() {
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets queued extractions finish, and their posted updates can still reach
            // the view.
            executorService.shutdown();
        }
    }

    /**
     * 恢复默认背景图
     */
    public void resetToDefault() {
        if (auroraBackground == null) return;
        // Runs even when dynamic backgrounds are disabled.
        auroraBackground.setBackgroundResource(R.drawable.bg);
    }

    /**
     * 按分类设置背景渐变
     */
    public void setThemeByCategory(String category) {
        if (backgroundDisabled) {
            return;
        }
        
        int startColor, centerColor, endColor;
        
        // English keys and their Chinese labels share a palette; null and unknown categories get
        // the uniform near-black default. This path is not throttled and runs on the caller's
        // thread.
        if (category == null) {
            startColor = DEFAULT_START_COLOR;
            centerColor = DEFAULT_CENTER_COLOR;
            endColor = DEFAULT_END_COLOR;
        } else if (category.equals("movie") || category.equals("电影")) {
            startColor = Color.parseColor("#1A1A2E");
            centerColor = Color.parseColor("#16213E");
            endColor = Color.parseColor("#0F3460");
        } else if (category.equals("tv") || category.equals("电视剧")) {
            startColor = Color.parseColor("#0D3328");
            centerColor = Color.parseColor("#134E4A");
            endColor = Color.parseColor("#1A3A3A");
        } else if (category.equals("variety") || category.equals("综艺")) {
            startColor = Color.parseColor("#3D1F1F");
            centerColor = Color.parseColor("#5C2A2A");
            endColor = Color.parseColor("#4A2525");
        } else if (category.equals("anime") || category.equals("动漫")) {
            startColor = Color.parseColor("#2D1B4E");
            centerColor = Color.parseColor("#4A1C6B");
            endColor = Color.parseColor("#3D1859");
        } else {
            startColor = DEFAULT_START_COLOR;
            centerColor = DEFAULT_CENTER_COLOR;
            endColor = DEFAULT_END_COLOR;
        }
        
        if (auroraBackground != null) {
            GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, centerColor, endColor}
            );
            auroraBackground.setBackground(gradient);
        }
    }

    public void resetToDefault(int fallbackColor) {
        resetToDefault();
    }

    public void setBackgroundDisabled(boolean disabled) {
        // Does not clear a background already applied.
        this.backgroundDisabled = disabled;
    }

    public void setLowEndMode(boolean lowEndMode) {
        // Takes effect on the next call: 2000 ms interval and 40-pixel step.
        this.lowEndMode = lowEndMode;
    }
}

/*
 * Builds 1920x1080 backdrop bitmaps: fetches an image through Volley, cover-scales it into a
 * right-hand region, fills everything else with one main color and feathers the picture's edges
 * into that fill. A load request goes from the caller to the Volley listener on the main thread,
 * then to a single worker thread that picks the color (Palette, nine-point average or a fixed
 * color) and draws. The finished bitmap is posted back to the main thread for the ImageView and
 * callback. currentLoadingUrl and isCancelled are checked at every hop, so only the newest request
 * reaches the view. A two-entry LRU cache keeps finished backgrounds with their colors until
 * release is called.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cyrano.tvlauncher.application.MyVolley;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundImageLoader {
    
    private Context context;
    private ImageLoader imageLoader;
    private Handler mainHandler;
    private ExecutorService executorService;
    /**
     * Handle of the last job submitted to the single worker; cancelCurrentTask interrupts it if it
     * has not finished yet.
     */
    private Future<?> currentTask;
    /**
     * Opaque black until a color is first computed; used for a cached bitmap that has no
     * colorCache entry, and reused when the same URL is requested again.
     */
    private int lastMainColor = 0xFF000000;
    private String lastImageUrl = "";
    /**
     * Atomic because the main thread sets it and the worker thread reads it; every stage of a load
     * returns early once it is true.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    
    /**
     * URL whose result may still be shown; each stage compares its own URL against it, so a
     * slower, older load cannot overwrite a newer one.
     */
    private String currentLoadingUrl = "";
    
    private static final int MAX_CACHE_SIZE = 2;
    /**
     * The third argument makes this an access-order map, so iteration starts at the least recently
     * read or written entry, which eviction removes first; it holds finished backgrounds keyed by
     * URL.
     */
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>(4, 0.75f, true);
    /**
     * Main color of each cached background, removed together with its bitmap on eviction.
     */
    private final Map<String, Integer> colorCache = new HashMap<>();

    // 界面布局参数 - 固定值（图片区域从840px开始）
    private static final int SCREEN_WIDTH = 1920;
    /**
     * Size of every generated background and the maximum decode size passed to Volley in
     * loadBackgroundImage.
     */
    private static final int SCREEN_HEIGHT = 1080;
    private static final int TOP_NAV_HEIGHT = 0;
    private static final int MARGIN = 40;
    private static final int BOTTOM_POSTER_HEIGHT = 280;
    private static final int LEFT_CONTENT_WIDTH = 840;
    
    // 图片区域（背景填充区域）
    private static final int IMAGE_AREA_LEFT = 840; // 图片区域左边界
    /**
     * With IMAGE_AREA_LEFT this gives a region 1040 px wide; with top 0 and bottom 800 it is 800
     * px tall, an aspect ratio of 1.3.
     */
    private static final int IMAGE_AREA_RIGHT = 1880;  // 图片区域右边界（留出40px边距）
    private static final int IMAGE_AREA_TOP = TOP_NAV_HEIGHT;
    private static final int IMAGE_AREA_BOTTOM = 800;
    
    // 边缘渐变效果
    private static final int FADE_SIZE = 350;  // 渐变宽度
    
    /**
     * Shared by both fade helpers, which swap its shader before each rectangle; only the single
     * worker thread draws with it, so the fades of two builds never interleave.
     */
    private final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Callbacks from the worker path are posted to the main thread; onError receives a message
     * string, which is null when the exception carried none.
     */
    public interface BackgroundLoadCallback {
        void onSuccess(Bitmap background, int mainColor);
        void onError(String error);
    }

    /**
     * The Volley loader comes from the application-wide MyVolley; the single-thread executor runs
     * all background builds one after another, and mainHandler brings results back to the UI
     * thread.
     */
    public BackgroundImageLoader(Context context) {
        this.context = context;
        this.imageLoader = MyVolley.getImageLoader();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Paints the whole canvas with mainColor, draws the source cover-scaled into the image area,
     * then feathers its edges and corners. With a 1920x1080 source the ratio 1.78 exceeds 1.3, so
     * height becomes 800 and width 1422; offsetX is (1040-1422)/2 = -191, so drawing starts at
     * x=649 and the overflow is split evenly on both sides.
     */
    private Bitmap createFastBackground(Bitmap sourceImage, int mainColor) {
        Bitmap background = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        
        canvas.drawColor(mainColor);
        
        int imageAreaWidth = IMAGE_AREA_RIGHT - IMAGE_AREA_LEFT;
        int imageAreaHeight = IMAGE_AREA_BOTTOM - IMAGE_AREA_TOP;
        
        // A source wider than the region gets the region's height and overflows sideways;
        // otherwise it gets the width and overflows vertically, e.g. a 1000x1500 portrait becomes
        // 1040x1560 drawn from y=-380.
        float sourceRatio = (float) sourceImage.getWidth() / sourceImage.getHeight();
        int scaleWidth, scaleHeight;
        
        // 按比例铺满图片区域（超出部分居中溢出）
        if (sourceRatio > imageAreaWidth / (float) imageAreaHeight) {
            scaleHeight = imageAreaHeight;
            scaleWidth = (int) (imageAreaHeight * sourceRatio);
        } else {
            scaleWidth = imageAreaWidth;
            scaleHeight = (int) (imageAreaWidth / sourceRatio);
        }
        
        int offsetX = (imageAreaWidth - scaleWidth) / 2;
        int offsetY = (imageAreaHeight - scaleHeight) / 2;

        // Offsets are zero or negative, so the picture may start left of IMAGE_AREA_LEFT or above
        // the top and can run past the canvas edge; the canvas clips whatever falls outside.
        int drawLeft = IMAGE_AREA_LEFT + offsetX;
        int drawTop = IMAGE_AREA_TOP + offsetY;
        
        Bitmap scaledImage = Bitmap.createScaledBitmap(sourceImage, scaleWidth, scaleHeight, true);
        canvas.drawBitmap(scaledImage, drawLeft, drawTop, null);
        
        // Both ends keep mainColor's RGB and differ only in alpha, so the fades blend the solid
        // fill into the picture without tinting it toward black.
        int fadeStartColor = Color.argb(255, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
        int fadeEndColor = Color.argb(0, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
        

        fadePaint.setStyle(Paint.Style.FILL);

        // Fades are measured from the drawn picture's bounds, not from the image area, so parts of
        // them may land off-canvas when the picture overflows. Edge strips are drawn first, and
        // the corner gradients then paint over the corner squares where the strips overlap.
        int imageRight = drawLeft + scaleWidth;
        int imageBottom = drawTop + scaleHeight;

        // 绘制四边渐变
        drawEdgeFade(canvas, drawLeft, drawTop, imageRight, imageBottom, fadeStartColor, fadeEndColor);

        // - 绘制四角圆形渐变（填充渐变边角盲区，避免白色露出）
        drawCornerFade(canvas, drawLeft, drawTop, imageRight, imageBottom, fadeStartColor, fadeEndColor);

        // createScaledBitmap can return the source itself when no resize is needed; only a
        // separate copy is recycled, leaving the caller's source bitmap intact.
        if (scaledImage != sourceImage) {
            scaledImage.recycle();
        }

        // The caller owns the returned bitmap and must recycle it when it is no longer shown.
        return background;
    }

    /**
     * 绘制四角圆形渐变 - 使用原生RadialGradient
     */
    private void drawCornerFade(Canvas canvas, int left, int top, int right, int bottom, int fadeStartColor, int fadeEndColor) {
        // Each corner gets a radial gradient that is opaque at the corner point and transparent at
        // 350 px; CLAMP keeps the rest of the 700x700 square transparent. Where the disc falls on
        // the plain fill it paints mainColor over mainColor, so only the part over the picture
        // visibly changes.
        int fadeRadius = 350;

        // 左上角圆形渐变
        fadePaint.setShader(new android.graphics.RadialGradient(
            left, top, fadeRadius,
            fadeStartColor, fadeEndColor,
            android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(left - fadeRadius, top - fadeRadius, left + fadeRadius, top + fadeRadius, fadePaint);

        // 右上角圆形渐变
        fadePaint.setShader(new android.graphics.RadialGradient(
            right, top, fadeRadius,
            fadeStartColor, fadeEndColor,
            android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(right - fadeRadius, top - fadeRadius, right + fadeRadius, top + fadeRadius, fadePaint);

        // 左下角圆形渐变
        fadePaint.setShader(new android.graphics.RadialGradient(
            left, bottom, fadeRadius,
            fadeStartColor, fadeEndColor,
            android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(left - fadeRadius, bottom - fadeRadius, left + fadeRadius, bottom + fadeRadius, fadePaint);

        // 右下角圆形渐变
        fadePaint.setShader(new android.graphics.RadialGradient(
            right, bottom, fadeRadius,
            fadeStartColor, fadeEndColor,
            android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(right - fadeRadius, bottom - fadeRadius, right + fadeRadius, bottom + fadeRadius, fadePaint);
    }

    /**
     * 绘制四边渐变 - 使用原生LinearGradient
     */
    private void drawEdgeFade(Canvas canvas, int left, int top, int right, int bottom, int fadeStartColor, int fadeEndColor) {
        // Each strip is 350 px deep, opaque at its own edge of the picture and transparent at its
        // inner side; the right and bottom strips swap the two colors because their gradient
        // coordinates run from the inside out. Left and right strips span the full height, top and
        // bottom strips the full width.
        int fadeSize = FADE_SIZE;

        // 左侧渐变
        fadePaint.setShader(new android.graphics.LinearGradient(left, 0, left + fadeSize, 0, fadeStartColor, fadeEndColor, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, left + fadeSize, bottom, fadePaint);

        // 上侧渐变
        fadePaint.setShader(new android.graphics.LinearGradient(0, top, 0, top + fadeSize, fadeStartColor, fadeEndColor, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, top + fadeSize, fadePaint);

        // 右侧渐变
        fadePaint.setShader(new android.graphics.LinearGradient(right - fadeSize, 0, right, 0, fadeEndColor, fadeStartColor, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(right - fadeSize, top, right, bottom, fadePaint);

        // 下侧渐变
        fadePaint.setShader(new android.graphics.LinearGradient(0, bottom - fadeSize, 0, bottom, fadeEndColor, fadeStartColor, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(left, bottom - fadeSize, right, bottom, fadePaint);
    }
    
    /**
     * Runs Palette on a copy at most 200 px wide, so fewer pixels are analysed, and takes the
     * first swatch found in the order vibrant, muted, dark vibrant, dark muted. If none exists or
     * Palette throws, it samples the full-size bitmap instead.
     */
    private int extractMainColorWithPalette(Bitmap bitmap) {
        try {
            Bitmap scaled = bitmap;
            if (bitmap.getWidth() > 200 || bitmap.getHeight() > 200) {
                int size = Math.min(bitmap.getWidth(), 200);
                // Height keeps the aspect ratio, so 1000x500 becomes 200x100. Only the width is
                // capped: a 100x400 image stays at its own size.
                scaled = Bitmap.createScaledBitmap(bitmap, size, (int)(bitmap.getHeight() * ((float)size / bitmap.getWidth())), false);
            }
            
            Palette palette = Palette.from(scaled).generate();
            Palette.Swatch vibrant = palette.getVibrantSwatch();
            if (vibrant != null) {
                return vibrant.getRgb();
            }
            Palette.Swatch muted = palette.getMutedSwatch();
            if (muted != null) {
                return muted.getRgb();
            }
            Palette.Swatch darkVibrant = palette.getDarkVibrantSwatch();
            if (darkVibrant != null) {
                return darkVibrant.getRgb();
            }
            Palette.Swatch darkMuted = palette.getDarkMutedSwatch();
            if (darkMuted != null) {
                return darkMuted.getRgb();
            }
            return fastExtractMainColor(bitmap);
        } catch (Exception e) {
            return fastExtractMainColor(bitmap);
        }
    }
    
    /**
     * Averages RGB over nine fixed points: four corners, four edge midpoints and the center. Alpha
     * is ignored and the result is opaque. The bitmap must be at least 1x1.
     */
    private int fastExtractMainColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        int[][] points = {
            {0, 0}, {width/2, 0}, {width-1, 0},
            {0, height/2}, {width/2, height/2}, {width-1, height/2},
            {0, height-1}, {width/2, height-1}, {width-1, height-1}
        };
        
        long totalR = 0, totalG = 0, totalB = 0;
        int sampleCount = 0;
        
        for (int[] point : points) {
            int color = bitmap.getPixel(point[0], point[1]);
            totalR += Color.red(color);
            totalG += Color.green(color);
            totalB += Color.blue(color);
            sampleCount++;
        }
        
        if (sampleCount > 0) {
            int avgR = (int)(totalR / sampleCount);
            int avgG = (int)(totalG / sampleCount);
            int avgB = (int)(totalB / sampleCount);
            return Color.rgb(avgR, avgG, avgB);
        }
        
        return 0xFF000000;
    }

    /**
     * Reads an int preference. A missing key defaults to 1, so automatic coloring is on unless the
     * key holds another value, and any failure while reading also counts as on.
     */
    private boolean isAutoColorEnabled() {
        try {
            return context.getSharedPreferences("cyrano", Context.MODE_PRIVATE)
                    .getInt("modern_theme_image_theme_color", 1) == 1;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * On a cache hit the stored background is shown at once. Otherwise the image is requested from
     * Volley, handed to the worker to pick a color and build the background, and the result is
     * posted back for caching, display and the callback. The cache-hit path touches the ImageView
     * directly, so calls belong on the main thread.
     */
    public void loadBackgroundImage(String imageUrl, ImageView imageView, BackgroundLoadCallback callback) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            if (callback != null) {
                callback.onError("图片URL为空");
            }
            return;
        }

        // Calling get on the access-order map also marks this entry as most recently used,
        // protecting it from the next eviction.
        if (bitmapCache.containsKey(imageUrl)) {
            Bitmap cachedBitmap = bitmapCache.get(imageUrl);
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                // The hit cancels any build in progress and leaves isCancelled set, so earlier
                // work is discarded instead of replacing the cached image.
                cancelCurrentTask();
                currentLoadingUrl = imageUrl;
                imageView.setImageBitmap(cachedBitmap);
                if (callback != null) {
                    Integer cachedColor = colorCache.get(imageUrl);
                    callback.onSuccess(cachedBitmap, cachedColor != null ? cachedColor : lastMainColor);
                }
                return;
            }
        }

        // Cancel before switching URLs, then clear the flag so this request's own stages can
        // proceed.
        cancelCurrentTask();
        
        // 设置当前正在加载的URL
        currentLoadingUrl = imageUrl;
        isCancelled.set(false);

        // Captured on the calling thread at request time; when true and lastImageUrl still
        // matches on the worker, the worker reuses lastMainColor and skips Palette extraction.
        final boolean sameAsLast = imageUrl.equals(lastImageUrl);

        // The last two arguments cap decoding at 1920x1080. Volley may call onResponse first with
        // isImmediate true and a null bitmap when nothing is cached yet; the null check then waits
        // for the second call that carries the real bitmap.
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                    return; // 已取消或不是当前需要的图片
                }
                
                Bitmap sourceBitmap = response.getBitmap();
                if (sourceBitmap == null) {
                    return;
                }
                
                // The guard is repeated after color extraction and again after drawing, because
                // each step can take a while and a newer request may arrive in between; a
                // background that is no longer wanted is recycled at once.
                currentTask = executorService.submit(() -> {
                    try {
                        if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                            return; // 再次检查是否取消
                        }
                        
                        final int mainColor;
                        if (sameAsLast && imageUrl.equals(lastImageUrl)) {
                            mainColor = lastMainColor;
                        } else {
                            if (isAutoColorEnabled()) {
                                mainColor = extractMainColorWithPalette(sourceBitmap);
                            } else {
                                mainColor = android.graphics.Color.parseColor("#252545"); // 自动取色关闭时的默认深蓝色
                            }
                            // Stored for the next same-URL request and as the fallback color for
                            // cache hits.
                            lastMainColor = mainColor;
                            lastImageUrl = imageUrl;
                        }

                        if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                            return; // 检查是否取消
                        }

                        Bitmap background = createFastBackground(sourceBitmap, mainColor);
                        
                        if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                            if (background != null && !background.isRecycled()) {
                                background.recycle();
                            }
                            return; // 检查是否取消
                        }
                        
                        // The cache and the view change only on the main thread, so the worker
                        // never touches bitmapCache or colorCache.
                        mainHandler.post(() -> {
                            if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                                if (background != null && !background.isRecycled()) {
                                    background.recycle();
                                }
                                return;
                            }
                            
                            // 管理缓存 - LRU策略
                            if (bitmapCache.size() >= MAX_CACHE_SIZE) {
                                // 移除最久未使用的条目
                                String oldestKey = bitmapCache.keySet().iterator().next();
                                // With MAX_CACHE_SIZE 2, adding a third URL removes the first key
                                // in access order, the least recently used. If the ImageView still
                                // shows that bitmap, it is detached before recycling so the view
                                // never draws a recycled bitmap.
                                Bitmap oldBitmap = bitmapCache.remove(oldestKey);
                                colorCache.remove(oldestKey);
                                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                                    // 检查imageView是否还在使用这个Bitmap
                                    android.graphics.drawable.Drawable current = imageView.getDrawable();
                                    if (current instanceof android.graphics.drawable.BitmapDrawable) {
                                        Bitmap currentBitmap = ((android.graphics.drawable.BitmapDrawable) current).getBitmap();
                                        if (currentBitmap == oldBitmap) {
                                            // ImageView正在使用这个Bitmap，先清空
                                            imageView.setImageDrawable(null);
                                        }
                                    }
                                    oldBitmap.recycle();
                                }
                            }
                            // Eviction runs before put, so the map holds at most two entries
                            // afterwards.
                            bitmapCache.put(imageUrl, background);
                            colorCache.put(imageUrl, mainColor);
                            
                            // 设置到ImageView
                            imageView.setImageBitmap(background);
                            
                            if (callback != null) {
                                callback.onSuccess(background, mainColor);
                            }
                        });
                    } catch (Exception e) {
                        // A failure in color extraction or drawing is reported on the main thread
                        // unless the load was cancelled by then.
                        mainHandler.post(() -> {
                            if (!isCancelled.get() && callback != null) {
                                callback.onError(e.getMessage());
                            }
                        });
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley delivers errors on the main thread; cancellation suppresses the report,
                // but a change of URL alone does not.
                if (!isCancelled.get() && callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        }, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Same pipeline with a color supplied by the caller: no preference check, no Palette, no cache
     * lookup or storage, and lastMainColor is left unchanged. This Volley call passes no size
     * limit, so the source is decoded at full size before createFastBackground scales it.
     */
    public void loadBackgroundImageWithFixedColor(String imageUrl, ImageView imageView, int mainColor, BackgroundLoadCallback callback) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            if (callback != null) {
                callback.onError("图片URL为空");
            }
            return;
        }

        cancelCurrentTask();
        
        // 设置当前正在加载的URL
        currentLoadingUrl = imageUrl;
        isCancelled.set(false);

        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                    return;
                }
                
                Bitmap sourceBitmap = response.getBitmap();
                if (sourceBitmap == null) {
                    return;
                }
                
                currentTask = executorService.submit(() -> {
                    try {
                        if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                            return;
                        }
                        
                        if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                            return;
                        }
                        
                        Bitmap background = createFastBackground(sourceBitmap, mainColor);
                        
                        if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                            if (background != null && !background.isRecycled()) {
                                background.recycle();
                            }
                            return;
                        }
                        
                        // 处理完成，设置到主线程
                        mainHandler.post(() -> {
                            if (isCancelled.get() || !imageUrl.equals(currentLoadingUrl)) {
                                if (background != null && !background.isRecycled()) {
                                    background.recycle();
                                }
                                return;
                            }
                            
                            // Backgrounds from this method are shown but never cached, so a later
                            // cache hit in loadBackgroundImage replaces them in the view.
                            imageView.setImageBitmap(background);
                            
                            if (callback != null) {
                                callback.onSuccess(background, mainColor);
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(() -> {
                            // Unlike loadBackgroundImage, this error path also requires the URL to
                            // still be current.
                            if (!isCancelled.get() && imageUrl.equals(currentLoadingUrl) && callback != null) {
                                callback.onError("处理图片失败: " + e.getMessage());
                            }
                        });
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are reported even after cancellation.
                if (callback != null) {
                    callback.onError("加载图片失败: " + error.getMessage());
                }
            }
        });
    }

    /**
     * The flag is set before interrupting, so every pending stage, including the Volley listener
     * and runnables already posted, sees it. Future.cancel(true) interrupts a running task or
     * stops a queued one. The Volley request itself keeps going, and its later response is dropped
     * by the flag or URL checks.
     */
    public void cancelCurrentTask() {
        isCancelled.set(true);
        if (currentTask != null && !currentTask.isDone()) {
            currentTask.cancel(true);
        }
    }

    /**
     * Recycles every cached background, so the ImageView must no longer draw one of them, then
     * shuts the executor down; after that no new build can be submitted.
     */
    public void release() {
        cancelCurrentTask();
        
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}

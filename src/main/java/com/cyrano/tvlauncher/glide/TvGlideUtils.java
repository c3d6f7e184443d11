/*
 * Loads images into a TV launcher's image views with Glide, and lets callers clear caches, pause
 * or resume requests, and preload images in the background. Each public loader sets its own
 * placeholder, decode size, pixel format, transform, cache policy and priority for one kind of
 * screen element. Most loaders follow the same path. They reject an unusable URL by showing a
 * fallback drawable, build a RequestOptions, and start the request with either the application
 * context or the caller's context. If any exception is thrown, they show the same fallback. Some
 * choices depend on PerformanceConfig switches, on whether the target is a RoundedImageView, and
 * on whether the view has been measured yet. The callback loaders report back through
 * OnImageLoadCallback, and all preloads share one fixed pool of three threads that lives as long
 * as the class.
 */
package com.cyrano.tvlauncher.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.PerformanceConfig;
import com.cyrano.tvlauncher.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TV Glide 图片加载工具类
 * 统一管理图片加载逻辑
 */
public class TvGlideUtils {
    
    // 卡片目标尺寸
    private static final int CARD_WIDTH = 240;
    /**
     * Together with the width this gives 240x360 px, the 2:3 decode bound used only by
     * loadCardImage.
     */
    private static final int CARD_HEIGHT = 360;
    
    // 详情页 Poster 目标尺寸
    private static final int POSTER_WIDTH = 280;
    /**
     * The 280x420 poster bound, also 2:3, is used only by loadWithCallback.
     */
    private static final int POSTER_HEIGHT = 420;
    
    // 列表封面优化：缩小尺寸减少内存
    private static final int LIST_IMAGE_WIDTH = 200;
    /**
     * The 200x300 list bound is shared by loadForList, loadLazy and loadForListOriginal.
     */
    private static final int LIST_IMAGE_HEIGHT = 300;
    
    // 日志 TAG
    private static final String TAG = "TvGlideUtils";
    
        // 预加载线程池
    private static final ExecutorService sPreloadExecutor = Executors.newFixedThreadPool(3);
    
    // 将 dp 转换为 px
    private static int dpToPx(int dp) {
        // Uses a fixed factor of 2 that does not depend on the screen's density. For a whole dp
        // value, the added 0.5 is dropped by the int cast, so 6 dp becomes 12 px and 8 dp becomes
        // 16 px.
        return (int) (dp * 2.0f + 0.5f);
    }
    
    // 判断 URL 是否有效
    private static boolean isUrlInvalid(String url) {
        // Returns true for null, for an empty string, for the text null even when surrounded by
        // spaces, and for exactly about:blank. A string of only spaces is treated as valid,
        // because only its trimmed form is compared with the text null.
        return url == null || url.isEmpty() || "null".equals(url.trim()) || "about:blank".equals(url);
    }
    
    // 截断 URL 用于日志显示
    private static String truncateUrl(String url) {
        if (url == null) return "null";
        // Keeps the first 80 characters and appends an ellipsis. A 100-character URL becomes 83
        // characters, and one of exactly 80 characters is returned unchanged.
        return url.length() > 80 ? url.substring(0, 80) + "..." : url;
    }
    
    
    /**
     * Builds a new listener for every request. Both callbacks return false, so Glide still puts
     * the loaded image or the error drawable into the target itself.
     */
    private static RequestListener<Drawable> createDefaultListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            new StringBuilder().append("Image load SUCCESS: ").append(model).append(" from ").append(dataSource);
            return false; // false 表示继续 Glide 默认的显示行为
        }
            
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            new StringBuilder().append("Image load FAILED: ").append(model);
            return false; // false 表示继续 Glide 默认的错误处理行为
        }
        };
    }
    
    
    /**
     * 加载图片到 ImageView（通用方法）
     *
     * @param context 上下文
     * @param url     图片 URL 或本地路径
     * @param view    目标 ImageView
     */
    public static void load(Context context, String url, ImageView view) {
        try {
            new StringBuilder().append("load image: ").append(url != null ? truncateUrl(url) : "null");
            
            // URL 预检查 - 避免无效 URL 导致超时
            if (isUrlInvalid(url)) {
                // The fallback is set straight away and no Glide request is started for an invalid
                // URL.
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // 使用性能配置的开关
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.default_film_img)
                    .error(R.drawable.default_film_img)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(!PerformanceConfig.isMemoryCacheEnabled())
                    .sizeMultiplier(PerformanceConfig.getSizeMultiplier())
                    .dontAnimate();
            
            // RGB_565 stores two bytes per pixel instead of four, which halves decoded bitmap
            // memory. sizeMultiplier scales the measured target size, so 0.5 on a 400x600 view
            // asks for roughly 200x300.
            if (PerformanceConfig.useRgb565()) {
                options = options.format(DecodeFormat.PREFER_RGB_565);
            }
            
            // Using the application context ties the request to the application-wide request
            // manager. It is not paused or cancelled when the hosting Activity stops.
            Glide.with(context.getApplicationContext())
                    .load(url)
                    .apply(options)
                    .listener(createDefaultListener())
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("Glide exception: ").append(e.getMessage());
            // Only synchronous errors raised while building or starting the request end up here.
            // Failures during the load itself are shown through the error drawable set above.
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 加载封面到 ImageView（不指定尺寸，不裁剪）
     *
     * @param context 上下文
     * @param url     图片 URL 或本地路径
     * @param view    目标 ImageView
     */
    public static void loadOriginalSize(Context context, String url, ImageView view) {
        try {
            new StringBuilder().append("loadOriginalSize image: ").append(url != null ? truncateUrl(url) : "null");
            
            // URL 预检查 - 避免无效 URL 导致超时
            if (isUrlInvalid(url)) {
                // Every invalid URL is handled the same way as in load, without contacting Glide.
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // 使用 fitCenter 保持宽高比，不裁剪图片
            // 不使用 override，让 Glide 根据 ImageView 自适应大小
            
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.default_film_img)
                    .error(R.drawable.default_film_img)
                    .fitCenter() // 保持宽高比，不裁剪
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true) // 不用内存缓存
                    .dontAnimate(); // 关闭动画
            
            // This uses the caller's context, so with an Activity the request follows that
            // Activity's lifecycle. With no override, the decode size comes from the view's
            // measured size. Because the memory cache is skipped, every call decodes again from
            // disk or network.
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .listener(createDefaultListener())
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("Glide exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 加载封面到 ImageView（带圆角）
     *
     * @param context  上下文
     * @param url      图片 URL
     * @param view     目标 ImageView
     * @param cornerDp 圆角大小（dp）
     */
    public static void loadPoster(Context context, String url, ImageView view, int cornerDp) {
        try {
            // URL 预检查
            if (isUrlInvalid(url)) {
                // An invalid URL shows the fallback and starts no request.
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // 检查目标控件类型，如果是 RoundedImageView 则让其自己处理圆角
            boolean isRoundedImageView = view instanceof com.cyrano.tvlauncher.view.shapeimageview.RoundedImageView;
            
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.default_film_img)
                    .error(R.drawable.default_film_img)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    // RoundedImageView 使用 ARGB_8888，否则使用 RGB_565
                    .format(isRoundedImageView ? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565);
            
            // 只有当目标不是 RoundedImageView 时才使用 Glide 的圆角变换
            if (!isRoundedImageView) {
                // The radius is converted to pixels with the fixed factor, so a cornerDp of 8
                // gives a 16 px radius baked into the bitmap.
                int cornerRadiusPx = dpToPx(cornerDp);
                options = options.transform(new RoundedCorners(cornerRadiusPx));
            }
            
            // 如果 View 还没测量，使用默认尺寸
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                // An unmeasured view would make Glide wait for layout to learn the target size.
                // The fixed 300x450 bound, a 2:3 portrait box, is used instead so decoding can
                // start at once.
                options = options.override(300, 450); // 默认上限
            }
            
            // No listener is attached here, so results only appear through the placeholder, error
            // drawable and target.
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("loadPoster exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 加载电视剧/电影卡片图片
     * 固定尺寸 240x360px，带圆角
     *
     * @param context  上下文
     * @param url      图片 URL
     * @param view     目标 ImageView
     * @param cornerDp 圆角大小（dp）
     */
    public static void loadCardImage(Context context, String url, ImageView view, int cornerDp) {
        try {
            // URL 预检查
            if (isUrlInvalid(url)) {
                // An invalid URL shows the fallback and starts no request.
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // The radius is applied to the 240x360 decode, so a cornerDp of 4 becomes 8 px.
            // asBitmap decodes straight to a Bitmap, so an animated source shows only its first
            // frame. IMMEDIATE priority lets these loads be scheduled ahead of the HIGH logo loads
            // and the NORMAL avatar and lazy loads.
            int cornerRadiusPx = dpToPx(cornerDp);
            
            // 创建请求选项 - 使用固定尺寸，节省内存
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.default_film_img)
                    .error(R.drawable.default_film_img)
                    // 主页卡片使用适度尺寸
                    .override(CARD_WIDTH, CARD_HEIGHT) // 240x360px
                    .transform(new RoundedCorners(cornerRadiusPx))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .format(DecodeFormat.PREFER_RGB_565) // 卡片不需要 Alpha，RGB_565 节省 50% 内存
                    .dontAnimate()
                    // 主页卡片优先级最高
                    .priority(Priority.IMMEDIATE);
            
            // 把 options 应用到具体的加载对象上
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("loadCardImage exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 加载首页 List 横版 Poster（严格使用 URL，错误回退 fl_re_4）
     */
    public static void loadCategoryHorizontalPoster(Context context, String url, ImageView view) {
        try {
            new StringBuilder().append("loadCategoryHorizontalPoster image: ").append(url != null ? truncateUrl(url) : "null");
            if (isUrlInvalid(url)) {
                // fl_re_4 is the single fallback here for an invalid URL, the placeholder, the
                // error drawable and any thrown exception.
                view.setImageResource(R.drawable.fl_re_4);
                return;
            }
            
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.fl_re_4)
                    .error(R.drawable.fl_re_4)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate();
            
            // A context-aware low-memory check decides the format. When it is off, ARGB_8888 is
            // requested explicitly instead of leaving Glide's default.
            options = options.format(PerformanceConfig.useLowMemPosterFormat(context) ?
                    DecodeFormat.PREFER_RGB_565 :
                    DecodeFormat.PREFER_ARGB_8888);
            
            // A RoundedImageView draws its own shape, so no Glide transform is added. Glide then
            // sizes the image from the view when it has been measured, or from a square fallback
            // when it has not.
            if (view instanceof com.cyrano.tvlauncher.view.shapeimageview.RoundedImageView) {
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                if (viewWidth == 0 || viewHeight == 0) {
                    // 使用性能档位决定 override
                    int overrideSize = PerformanceConfig.getPosterFallbackSize(context);
                    // The decode is bounded by a square whose side comes from the device's
                    // performance tier, so the request does not wait for layout.
                    options = options.override(overrideSize, overrideSize);
                } else {
                    // View 已测量，使用实际尺寸
                    new StringBuilder()
                            .append("loadCategoryHorizontalPoster: viewSize=").append(viewWidth).append("x").append(viewHeight)
                            .append(", no override");
                }
            } else {
                int cornerDp = 6;
                int cornerPx = dpToPx(cornerDp);
                // FitCenter runs before RoundedCorners, so the 12 px corners, from 6 dp, are
                // rounded on the scaled image, which is not cropped.
                options = options.transform(new FitCenter(), new RoundedCorners(cornerPx));
            }
            
            // The application context keeps this load alive across Activity stops, just as in
            // loadCardImage.
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("loadCategoryHorizontalPoster exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.fl_re_4);
        }
    }
    
    /**
     * 加载分类背景图片（按屏幕尺寸，centerCrop）
     *
     * @param context   上下文
     * @param url       图片 URL
     * @param imageView 目标 ImageView
     * @param callback  加载回调
     */
    public static void loadCategoryWallpaper(Context context, String url, ImageView imageView, final OnImageLoadCallback callback) {
        try {
            // URL 预检查
            if (isUrlInvalid(url)) {
                // For an invalid URL only the callback is told, with a null exception. The call
                // happens synchronously on the caller's thread, and the view keeps whatever it
                // already shows.
                if (callback != null) {
                    callback.onLoadFailed(null);
                }
                return;
            }
            
            // 使用实际屏幕尺寸加载背景
            int targetWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The decode is bounded by the full display size, for example 1920x1080 on a 1080p
            // panel. centerCrop then fills that box and trims whatever overflows.
            int targetHeight = context.getResources().getDisplayMetrics().heightPixels;
            
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(targetWidth, targetHeight)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            
            if (PerformanceConfig.useRgb565()) {
                options = options.format(DecodeFormat.PREFER_RGB_565);
            }
            
            // No placeholder or error drawable is set, so this caller learns the outcome only
            // through the callback.
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (callback != null) {
                                // Glide calls this listener before it applies the result to the
                                // view. Posting defers the callback until after the listener has
                                // returned false and Glide has finished handling the target.
                                imageView.post(() -> callback.onLoadFailed(e));
                            }
                            return false;
                        }
                        
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (callback != null) {
                                // The success callback is also posted, so it runs after the
                                // drawable has been placed in the view.
                                imageView.post(() -> callback.onLoadSuccess(resource));
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("loadCategoryWallpaper exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            if (callback != null) {
                // An exception while building the request is reported synchronously, with a null
                // exception, just like an invalid URL.
                callback.onLoadFailed(null);
            }
        }
    }
    
    /**
     * 图片加载回调接口
     */
    public interface OnImageLoadCallback {
        void onLoadSuccess(Drawable resource);
        /**
         * The exception may be null when there is no GlideException, for example for an invalid
         * URL or a synchronous exception.
         */
        void onLoadFailed(GlideException e);
    }
    
    /**
     * 加载首页推荐图片（真实图片，带圆角）
     */
    public static void loadHomeRecommend(Context context, String url, ImageView view) {
        // Uses CenterCrop for views that are not a RoundedImageView.
        loadHomeRecommend(context, url, view, false);
    }
    
    /**
     * Follows the same steps as loadCategoryHorizontalPoster, except that the crop mode for plain
     * views can be chosen.
     */
    public static void loadHomeRecommend(Context context, String url, ImageView view, boolean forceFitCenter) {
        try {
            new StringBuilder().append("loadHomeRecommend image: ").append(url != null ? truncateUrl(url) : "null");
            if (isUrlInvalid(url)) {
                // An invalid URL shows fl_re_4 and starts no request.
                view.setImageResource(R.drawable.fl_re_4);
                return;
            }
            
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.fl_re_4)
                    .error(R.drawable.fl_re_4)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate();
            
            options = options.format(PerformanceConfig.useLowMemPosterFormat(context) ?
                    DecodeFormat.PREFER_RGB_565 :
                    DecodeFormat.PREFER_ARGB_8888);
            
            if (view instanceof com.cyrano.tvlauncher.view.shapeimageview.RoundedImageView) {
                // A RoundedImageView that has been measured gets no override, so Glide uses its
                // real size. One that has not been measured gets a square bound from
                // PerformanceConfig.
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    int overrideSize = PerformanceConfig.getPosterFallbackSize(context);
                    options = options.override(overrideSize, overrideSize);
                }
            } else {
                int cornerDp = 6;
                int cornerPx = dpToPx(cornerDp);
                // FitCenter shows the whole image letterboxed inside the target, while CenterCrop
                // fills the target and crops the edges. Whichever is chosen runs before the 12 px
                // corner rounding.
                options = options.transform(forceFitCenter ? new FitCenter() : new CenterCrop(), new RoundedCorners(cornerPx));
            }
            
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("loadHomeRecommend exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.fl_re_4);
        }
    }

    /**
     * 加载评论/详情头像
     * 性能优化：控制头像尺寸
     *
     * @param context 上下文
     * @param url     头像 URL
     * @param view    目标 ImageView
     * @param sizeDp  头像尺寸（dp）
     */
    public static void loadAvatar(Context context, String url, ImageView view, int sizeDp) {
        try {
            // URL 预检查
            if (isUrlInvalid(url)) {
                // darker_gray is a framework colour resource, so invalid URLs, the placeholder and
                // failures all show a flat grey fill.
                view.setImageResource(android.R.color.darker_gray);
                return;
            }
            
            // A sizeDp of 40 gives an 80x80 px decode square. centerCrop makes sure a photo that
            // is not square still fills it.
            int sizePx = dpToPx(sizeDp);
            
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(sizePx, sizePx)
                    .placeholder(android.R.color.darker_gray)
                    .error(android.R.color.darker_gray)
                    .priority(Priority.NORMAL)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false);
            
            // The caller's context ties the avatar request to that context's lifecycle.
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("loadAvatar exception: ").append(e.getMessage());
            // An exception here shows the grey fill.
            view.setImageResource(android.R.color.darker_gray);
        }
    }

    /**
     * 加载GIF图片
     *
     * @param context 上下文
     * @param resId   GIF 资源ID
     * @param view    目标 ImageView
     */
    public static void loadGif(Context context, int resId, ImageView view) {
        try {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA);  // GIF 需要缓存原始数据
            
            // asGif makes Glide decode an animated GifDrawable from the resource id. A resource
            // that is not a GIF makes the load fail.
            Glide.with(context)
                    .asGif()
                    .load(resId)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("loadGif exception: ").append(e.getMessage());
            // No fallback image is set on an exception, so the view keeps what it showed before.
            Logger.e("捕获异常", e);
        }
    }
    
    /**
     * 加载频道台标 Logo
     *
     * 性能优化点：
     * 1. RESOURCE 缓存策略：只缓存解码后的资源，省略原始数据缓存
     * 2. override(100x100)：节省内存
     * 3. RGB_565 格式：降低内存占用
     * 4. 高优先级：台标优先加载
     *
     * @param context   上下文
     * @param url       台标图片 URL
     * @param imageView 目标 ImageView
     */
    public static void loadChannelLogo(Context context, String url, ImageView imageView) {
        try {
            if (isUrlInvalid(url)) {
                // An invalid URL shows the empty icon and starts no request.
                imageView.setImageResource(R.drawable.ic_img_empty);
                return;
            }

            // 性能优化：定义台标的目标尺寸
            final int logoSize = 100;
            
            // The RESOURCE disk strategy stores only the transformed 100x100 result. A repeat load
            // at that size skips decoding the source, but any other size must fetch the source
            // again.
            RequestOptions options = new RequestOptions()
                    .fitCenter()  // 完整显示图标，不裁剪
                    .placeholder(R.drawable.ic_img_empty)  // 加载占位图
                    .error(R.drawable.ic_img_empty)  // 加载错误时占位
                    .override(logoSize, logoSize)  // 锁定解码尺寸（关键优化）
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // 只缓存解码后资源（省内存）
                    .skipMemoryCache(false)  // 允许内存缓存（多个 ImageView 复用时有加速）
                    .format(DecodeFormat.PREFER_RGB_565)  // 使用 RGB_565
                    .priority(Priority.HIGH);  // 高优先级，确保台标优先加载

            // ImageView 还在测量中时，使用默认的 100x100
            if (imageView.getWidth() == 0 || imageView.getHeight() == 0) {
                options = options.override(logoSize, logoSize);
            }

            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        // On success the view is forced visible. On failure its visibility is left
                        // as it was.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // 加载成功时显示控件
                            imageView.setVisibility(View.VISIBLE);
                            return false;  // 返回 false，继续执行 .into()
                        }

                        // Because this returns false after setting the empty icon, Glide still
                        // applies the error drawable next.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // 加载失败时显示占位图
                            imageView.setImageResource(R.drawable.ic_img_empty);
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("loadChannelLogo exception: ").append(e.getMessage());
            imageView.setImageResource(R.drawable.ic_img_empty);
        }
    }
    
    /**
     * 列表页图片加载（优化版）
     * - 缩小尺寸到200x300px，节省内存
     * - 按性能配置使用 RGB_565 格式
     *
     * @param context 上下文
     * @param url     图片 URL
     * @param view    目标 ImageView
     */
    public static void loadForList(Context context, String url, ImageView view) {
        try {
            // An invalid URL shows the fallback and starts no request.
            if (isUrlInvalid(url)) {
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // sizeMultiplier also scales the override, so a multiplier of 0.5 decodes toward
            // 100x150 instead of 200x300.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.default_film_img)
                    .error(R.drawable.default_film_img)
                    .override(LIST_IMAGE_WIDTH, LIST_IMAGE_HEIGHT) // 缩小到200x300
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) // 避免重复下载
                    .skipMemoryCache(!PerformanceConfig.isMemoryCacheEnabled())
                    .sizeMultiplier(PerformanceConfig.getSizeMultiplier())
                    .dontAnimate()
                    .priority(Priority.IMMEDIATE);
            
            // RGB_565 is used only when PerformanceConfig enables it, which is not the case for
            // loadLazy.
            if (PerformanceConfig.useRgb565()) {
                options = options.format(DecodeFormat.PREFER_RGB_565);
            }
            
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            // An exception shows the fallback.
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 列表页专用：懒加载模式
     * - 固定尺寸 200x300px
     * - NORMAL 优先级
     *
     * @param context 上下文
     * @param url     图片 URL
     * @param view    目标 ImageView
     * @param useLowQuality 为 false 时只显示占位图，为 true 时加载图片
     */
    public static void loadLazy(Context context, String url, ImageView view, boolean useLowQuality) {
        try {
            // An invalid URL shows the fallback whatever the quality flag says.
            if (isUrlInvalid(url)) {
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // When useLowQuality is false, no request is made at all and the placeholder is set
            // directly.
            if (!useLowQuality) {
                // 只显示占位图
                view.setImageResource(R.drawable.default_film_img);
            } else {
                // 使用真实图片URL，但优先级设为NORMAL（比IMMEDIATE低）
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.default_film_img)
                        .error(R.drawable.default_film_img)
                        .override(LIST_IMAGE_WIDTH, LIST_IMAGE_HEIGHT)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .dontAnimate()
                        .priority(Priority.NORMAL); // 默认优先级
                
                // NORMAL priority lets IMMEDIATE loads from loadForList and loadCardImage be
                // scheduled first. Here the memory cache is always used and RGB_565 is always
                // requested, whatever PerformanceConfig says.
                Glide.with(context.getApplicationContext())
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(view);
            }
            
        } catch (Exception e) {
            new StringBuilder().append("loadLazy exception: ").append(e.getMessage());
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 列表页专用：原始模式（保持图片原始比例，不强制裁剪）
     */
    public static void loadForListOriginal(Context context, String url, ImageView view) {
        try {
            // An invalid URL shows the fallback and starts no request.
            if (isUrlInvalid(url)) {
                view.setImageResource(R.drawable.default_film_img);
                return;
            }
            
            // 设置 override 但保持原始宽高比（fitCenter）
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.default_film_img)
                    .error(R.drawable.default_film_img)
                    .override(LIST_IMAGE_WIDTH, LIST_IMAGE_HEIGHT)   // 200x300px
                    .fitCenter()  // 关键：保持原图宽高比，不裁切不拉伸
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .priority(Priority.IMMEDIATE);
            
            // fitCenter keeps the aspect ratio inside 200x300, so a 400x400 source ends up as
            // 200x200. Because the memory cache is skipped, each bind decodes again from the disk
            // cache or the network.
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            new StringBuilder().append("Glide exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            view.setImageResource(R.drawable.default_film_img);
        }
    }
    
    /**
     * 暂停所有Glide请求
     */
    public static void pauseAllRequests(Context context) {
        try {
            // Only requests started with the application context are paused here, such as those
            // from loadCardImage and loadForList. Requests started with an Activity context belong
            // to that Activity's manager and keep running.
            Glide.with(context.getApplicationContext()).pauseRequests();
        } catch (Exception e) {
            new StringBuilder().append("pauseAllRequests exception: ").append(e.getMessage());
        }
    }
    
    /**
     * 恢复所有Glide请求
     */
    public static void resumeAllRequests(Context context) {
        try {
            // Application-scoped requests paused by pauseAllRequests stay paused until this runs.
            Glide.with(context.getApplicationContext()).resumeRequests();
        } catch (Exception e) {
            new StringBuilder().append("resumeAllRequests exception: ").append(e.getMessage());
        }
    }
    
    /**
     * 智能预加载：在后台预加载即将显示的图片
     */
    public static void preload(Context context, String url) {
        try {
            // Invalid single URLs are dropped before a list is built.
            if (isUrlInvalid(url)) return;
            List<String> urls = new ArrayList<>();
            urls.add(url);
            // Even one URL goes through the batch path and the shared pool.
            preloadImages(context, urls);
        } catch (Exception e) {
            new StringBuilder().append("preload exception: ").append(e.getMessage());
        }
    }
    
    public static void preloadImages(Context context, List<String> urls) {
        // A null or empty list returns before anything is queued.
        if (urls == null || urls.isEmpty()) return;
        
        new StringBuilder().append("Starting batch preload: ").append(urls.size()).append(" images");
        
        // The whole list runs as one task on the shared three-thread pool, so up to three batches
        // proceed at once and the rest wait in the pool's queue. The list is read later on a pool
        // thread, so the caller must not change it after passing it in.
        sPreloadExecutor.execute(() -> {
            int successCount = 0;
            int failCount = 0;
            
            for (String url : urls) {
                if (isUrlInvalid(url)) continue;
                
                try {
                    // preload only starts the request and returns, so successCount counts requests
                    // started, not images that finished downloading.
                    Glide.with(context.getApplicationContext())
                            .load(url)
                            .preload();
                    successCount++;
                    new StringBuilder().append("Preloaded: ").append(truncateUrl(url));
                    
                    // 避免过于密集的预加载导致卡顿
                    Thread.sleep(50);
                } catch (Exception e) {
                    // An InterruptedException from the 50 ms pause also lands here. That URL is
                    // then counted as both started and failed, and the loop moves on to the next
                    // URL.
                    failCount++;
                    new StringBuilder().append("Preload failed: ").append(truncateUrl(url));
                }
            }
            
            new StringBuilder()
                    .append("Batch preload complete: ").append(successCount).append(" success, ")
                    .append(failCount).append(" failed");
        });
    }
    
    /**
     * 带回调的加载 - 用于需要加载结果的场景
     */
    public static void loadWithCallback(Context context, String url, ImageView imageView, final OnImageLoadCallback callback) {
        try {
            if (isUrlInvalid(url)) {
                // For an invalid URL, the fallback image is set and the failure callback is called
                // synchronously with a null exception.
                imageView.setImageResource(R.drawable.hao260x366);
                if (callback != null) {
                    callback.onLoadFailed(null);
                }
                return;
            }
            
                        // centerCrop fills a fixed 280x420 box. A 1000x1000 source is scaled to
                        // 420x420, and then its width is trimmed to 280.
                        RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.hao260x366)
                    .error(R.drawable.hao260x366)
                    .centerCrop()
                    .override(POSTER_WIDTH, POSTER_HEIGHT); // 强制宽 280px，高 420px，限制内存
            
            // The caller's context ties this request to that context's lifecycle.
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            new StringBuilder().append("Image load FAILED: ").append(model);
                            if (e != null) {
                                Logger.e("捕获异常", e);
                            }
                            if (callback != null) {
                                // Posting runs the callback after Glide has applied the error
                                // drawable to the view.
                                imageView.post(() -> callback.onLoadFailed(e));
                            }
                            return false;
                        }
                        
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            new StringBuilder().append("Image load SUCCESS: ").append(model).append(" from ").append(dataSource);
                            if (callback != null) {
                                // Posting runs the callback after the loaded drawable is in the
                                // view.
                                imageView.post(() -> callback.onLoadSuccess(resource));
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("loadWithCallback exception: ").append(e.getMessage());
            Logger.e("捕获异常", e);
            if (callback != null) {
                // An exception while building the request reports failure synchronously, with a
                // null exception.
                callback.onLoadFailed(null);
            }
        }
    }
    
    /**
     * 清理缓存 - 用于内存优化
     */
    public static void clearMemoryCache(Context context) {
        try {
            // Glide's clearMemory empties the memory cache and bitmap pool and must be called on
            // the main thread. Called from another thread it throws, and this catch swallows the
            // exception.
            Glide.get(context).clearMemory();
        } catch (Exception e) {
            new StringBuilder().append("clearMemoryCache exception: ").append(e.getMessage());
        }
    }
    
    /**
     * 异步清理内存缓存 - 防止页面跳转卡顿
     */
    public static void clearMemoryCacheAsync(Context context) {
        try {
            // ThreadManager's background runner carries the wait, so the caller returns at once.
            ThreadManager.runOnBackground(() -> {
                try {
                    // 延迟 100ms 清理，让 Activity 跳转动画先执行完
                    Thread.sleep(100);
                    
                    // 在主线程清理内存缓存
                    new Handler(context.getMainLooper()).post(() -> {
                        try {
                            // This post through the main looper is required because clearMemory
                            // only accepts the main thread.
                            Glide.get(context).clearMemory();
                        } catch (Exception e) {
                            new StringBuilder().append("clearMemoryCacheAsync on UI thread failed: ").append(e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    new StringBuilder().append("clearMemoryCacheAsync exception: ").append(e.getMessage());
                }
            });
        } catch (Exception ex) {
            new StringBuilder().append("clearMemoryCacheAsync exception: ").append(ex.getMessage());
        }
    }
    
    /**
     * 清理磁盘缓存 - 释放长期存储
     */
    public static void clearDiskCache(Context context) {
        // Glide's clearDiskCache must not run on the main thread, so the whole call is moved to a
        // background task. Errors are swallowed, and nothing reports when the clear has finished.
        ThreadManager.runOnBackground(() -> {
            try {
                Glide.get(context).clearDiskCache();
            } catch (Exception e) {
                new StringBuilder().append("clearDiskCache exception: ").append(e.getMessage());
            }
        });
    }
    
    /**
     * 安全地清理图片资源
     * 在 Activity 销毁时调用，释放 Bitmap 占用的内存
     */
    public static void clear(Context context, ImageView imageView) {
        // Cancels any pending load for the view and hands its resource back to Glide. A new load
        // is needed before the view shows an image from Glide again.
        try {
            // Glide.with rejects a destroyed Activity, so the application-wide request manager
            // is used here. It hands the view's request to whichever manager tracks it.
            Glide.with(context.getApplicationContext()).clear(imageView);
        } catch (Exception e) {
            new StringBuilder().append("clear exception: ").append(e.getMessage());
        }
    }
}

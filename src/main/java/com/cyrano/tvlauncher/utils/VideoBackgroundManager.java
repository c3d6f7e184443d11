/*
 * Plays a video behind an Activity's views, either filling the target container or as a small
 * window with faded edges, and keeps one state record per Activity in a WeakHashMap on a lazily
 * created singleton. Both apply methods validate input, stop any earlier video for that Activity,
 * store the URL and config, then post the view creation to the main looper after PRELOAD_DELAY_MS.
 * That posted work calls applyVideoBackgroundInternal, which builds a container, fills it through
 * the full-screen or small-window setup and inserts it as the first child of the target. The first
 * apply registers the manager as an application lifecycle callback, so pausing and resuming an
 * Activity pauses and restarts its video when autoPauseWhenHidden is set, and destroying it
 * releases the player and drops its record. The singleton and the map have no locking, and all
 * view work runs on the main thread.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrano.tvlauncher.R;

import java.util.Map;
import java.util.WeakHashMap;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频背景管理器
 * <p>
 * 支持全屏背景和小窗预览两种模式
 * 首次应用视频背景时注册生命周期回调，管理所有 Activity 的视频背景生命周期
 */
public class VideoBackgroundManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "VideoBackgroundManager";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static VideoBackgroundManager instance;

    /** 小窗模式尺寸 */
    private static final int SMALL_WINDOW_WIDTH = 520;
    private static final int SMALL_WINDOW_HEIGHT = 350;
    private static final int SMALL_WINDOW_LEFT_MARGIN = 420;
    private static final int SMALL_WINDOW_TOP_MARGIN = 50;
    private static final int SMALL_WINDOW_RIGHT_MARGIN = 20;
    private static final int SMALL_WINDOW_BOTTOM_MARGIN = 140;
    /**
     * Read by ShadowMaskView as dp values and converted to pixels with the display density.
     */
    private static final int SMALL_WINDOW_SHADOW_SIZE = 60;
    private static final int SMALL_WINDOW_CORNER_RADIUS = 16;

    /** 预加载延迟（ms） */
    private static final long PRELOAD_DELAY_MS = 300;

    /** 最大视频背景数量 */
    private static final int MAX_VIDEO_BACKGROUNDS = 3;

    /** 显示模式枚举 */
    public enum DisplayMode {
        /**
         * FULL_SCREEN stacks video, dark overlay and cover image across the whole target;
         * SMALL_WINDOW places the video in an EdgeBlendView at fixed dp offsets.
         */
        FULL_SCREEN,
        SMALL_WINDOW
    }

    /** 视频配置数据类 */
    public static class VideoConfig {
        /**
         * Public mutable fields whose defaults match the fallbacks in fromPreferences, so a
         * missing preference and a default-constructed config behave the same.
         */
        public boolean muted = true;
        public boolean loop = true;
        public String scale = "fitXY";
        public float speed = 1.0f;
        public String hwdecode = "auto";
        public int buffer = 5;
        public int preload = 3;
        public boolean useSurfaceView = true;
        /**
         * Gates the pause and restart done in onActivityPaused and onActivityResumed; when false
         * those callbacks leave the player and isVisible untouched.
         */
        public boolean autoPauseWhenHidden = true;
        /**
         * Copied into the per-Activity record at apply time and also read by createVideoView to
         * pick the render type.
         */
        public DisplayMode displayMode = DisplayMode.FULL_SCREEN;

        public VideoConfig() {}

        /**
         * Leaves useSurfaceView, autoPauseWhenHidden and displayMode at their defaults.
         */
        public VideoConfig(boolean muted, boolean loop, String scale, float speed,
                           String hwdecode, int buffer, int preload) {
            this.muted = muted;
            this.loop = loop;
            this.scale = scale;
            this.speed = speed;
            this.hwdecode = hwdecode;
            this.buffer = buffer;
            this.preload = preload;
        }

        /**
         * Reads every key as prefix plus a fixed suffix, so several configs can share one
         * preferences file; for example, prefix "main_" reads the mute flag from
         * "main_video_muted". Flags are stored as ints, and SharedPreferences throws
         * ClassCastException if a key holds another type.
         */
        public static VideoConfig fromPreferences(SharedPreferences prefs, String prefix) {
            VideoConfig config = new VideoConfig();
            // Only the value 1 means true, so 0, 2 or any other stored int turns the flag off.
            config.muted = prefs.getInt(prefix + "video_muted", 1) == 1;
            config.loop = prefs.getInt(prefix + "video_loop", 1) == 1;
            config.scale = prefs.getString(prefix + "video_scale", "fitXY");
            config.speed = prefs.getFloat(prefix + "video_speed", 1.0f);
            config.hwdecode = prefs.getString(prefix + "video_hwdecode", "auto");
            config.buffer = prefs.getInt(prefix + "video_buffer", 5);
            config.preload = prefs.getInt(prefix + "video_preload", 3);
            config.useSurfaceView = prefs.getInt(prefix + "video_surfaceview", 1) == 1;
            config.autoPauseWhenHidden = prefs.getInt(prefix + "video_autopause", 1) == 1;
            // Only 1 selects SMALL_WINDOW; 0 and every other value fall back to FULL_SCREEN.
            config.displayMode = prefs.getInt(prefix + "video_display_mode", 0) == 1
                    ? DisplayMode.SMALL_WINDOW : DisplayMode.FULL_SCREEN;
            return config;
        }
    }

    /** 每个 Activity 的视频背景数据 */
    private static class VideoBackgroundData {
        /**
         * Set when a video is applied and cleared by stop, so a repeat apply of the same URL is
         * skipped only while a video is live.
         */
        String currentVideoUrl;
        /**
         * Null until the delayed creation runs, and set back to null once the player is released.
         */
        IjkVideoView videoView;
        FrameLayout videoContainer;
        /**
         * Tracks what this class last asked the player to do, not a live query of the player.
         */
        boolean isPlaying = false;
        /**
         * Written only by the lifecycle callbacks, and only when autoPauseWhenHidden is set.
         */
        boolean isVisible = true;
        /**
         * Holds the pending delayed creation so that a stop or a new apply can cancel it before it
         * runs.
         */
        Handler preloadHandler;
        /**
         * Null until the first apply, which is why the lifecycle callbacks check it before reading
         * autoPauseWhenHidden.
         */
        VideoConfig videoConfig;
        DisplayMode displayMode = DisplayMode.FULL_SCREEN;
        /**
         * Wall-clock time in ms of the latest apply.
         */
        long createTime;
    }

    /** Activity -> 视频背景数据映射 */
    private Map<Activity, VideoBackgroundData> activityVideoMap = new WeakHashMap<>();

    /**
     * Set once registration succeeds and never reset, so the manager registers with the
     * Application at most once.
     */
    private boolean isLifecycleRegistered = false;

    /**
     * Lazy and unsynchronized, so the first call is expected on a single thread.
     */
    public static VideoBackgroundManager getInstance() {
        if (instance == null) {
            instance = new VideoBackgroundManager();
        }
        return instance;
    }

    /**
     * 为指定 Activity 应用视频背景（使用默认配置）
     */
    public boolean applyVideoBackground(Activity activity, String videoUrl) {
        // A fresh default config gives a muted, looping, full-screen video.
        return applyVideoBackground(activity, videoUrl, new VideoConfig());
    }

    /**
     * 为指定 Activity 应用视频背景
     *
     * @param activity 目标 Activity
     * @param videoUrl 视频 URL
     * @param config   视频配置
     * @return 是否成功
     */
    public boolean applyVideoBackground(Activity activity, String videoUrl, VideoConfig config) {
        // Rejects missing input before any state is touched, so no record is created and no
        // callback is registered.
        if (activity == null || videoUrl == null || videoUrl.isEmpty()) {
            return false;
        }

        // Done on every apply, but only the first call with an Application actually registers.
        registerLifecycleCallbacks(activity);

        VideoBackgroundData data = getOrCreateData(activity);

        // 如果URL相同且正在播放，检查视频视图是否还在界面中
        if (videoUrl.equals(data.currentVideoUrl) && data.isPlaying && data.videoView != null) {
            // A detached view with the same URL falls through to a full rebuild; an attached one
            // makes the call a no-op.
            if (data.videoView.getParent() == null) {
                // 视频视图已被移除，重新创建
                Logger.d(TAG, "视频背景视图被移除，重新创建");
            } else {
                // Returns without re-posting, so the config passed in this call is ignored while
                // the same URL keeps playing.
                return true;
            }
        }

        // 停止之前的视频
        stopVideoBackground(activity);

        // 设置当前视频地址和配置
        data.currentVideoUrl = videoUrl;
        // A null config gets the defaults, so later reads of data.videoConfig never see null after
        // an apply.
        data.videoConfig = config != null ? config : new VideoConfig();
        // Snapshot of the mode, so changing the config object later does not move the video
        // between modes.
        data.displayMode = data.videoConfig.displayMode;
        data.createTime = System.currentTimeMillis();

        // 延迟创建视频视图
        if (data.preloadHandler != null) {
            // Cancels a creation still waiting from an earlier apply so that two containers are
            // never built.
            data.preloadHandler.removeCallbacksAndMessages(null);
        }
        // Binding to the main looper keeps the view work on the UI thread whatever thread the
        // caller is on.
        data.preloadHandler = new Handler(Looper.getMainLooper());
        data.preloadHandler.postDelayed(() -> {
            // The Activity may finish during the 300 ms delay; building views then would attach
            // them to a dead window.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            try {
                android.view.Window window = activity.getWindow();
                View decorView = window.getDecorView();
                // android.R.id.content is the parent of the Activity's layout, and inserting at
                // index 0 there puts the video behind that layout.
                ViewGroup contentView = decorView.findViewById(android.R.id.content);
                applyVideoBackgroundInternal(activity, contentView, videoUrl, data);
            } catch (Exception e) {
                Logger.e(TAG, "应用视频背景失败: " + e.getMessage());
            }
        }, PRELOAD_DELAY_MS);

        // True here means the creation was posted, not that the video is on screen.
        return true;
    }

    /**
     * 将视频应用到指定视图容器（使用默认配置）
     */
    public boolean applyVideoBackgroundToView(Activity activity, View targetView, String videoUrl) {
        return applyVideoBackgroundToView(activity, targetView, videoUrl, new VideoConfig());
    }

    /**
     * 将视频应用到指定视图容器
     */
    public boolean applyVideoBackgroundToView(Activity activity, View targetView,
                                               String videoUrl, VideoConfig config) {
        // Same flow as applyVideoBackground, except that the video goes into targetView rather
        // than the Activity's content root.
        if (activity == null || targetView == null || videoUrl == null || videoUrl.isEmpty()) {
            return false;
        }

        registerLifecycleCallbacks(activity);

        VideoBackgroundData data = getOrCreateData(activity);

        // 如果URL相同且正在播放，检查视频视图是否还在界面中
        if (videoUrl.equals(data.currentVideoUrl) && data.isPlaying && data.videoView != null) {
            if (data.videoView.getParent() == null) {
                // 视频视图已被移除，重新创建
                Logger.d(TAG, "视频背景视图被移除，重新创建");
            } else {
                return true;
            }
        }

        stopVideoBackground(activity);

        data.currentVideoUrl = videoUrl;
        data.videoConfig = config != null ? config : new VideoConfig();
        data.displayMode = data.videoConfig.displayMode;
        data.createTime = System.currentTimeMillis();

        if (data.preloadHandler != null) {
            data.preloadHandler.removeCallbacksAndMessages(null);
        }
        data.preloadHandler = new Handler(Looper.getMainLooper());
        data.preloadHandler.postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            try {
                // A target that is not a ViewGroup is skipped without a log, even though the call
                // already returned true.
                if (targetView instanceof ViewGroup) {
                    applyVideoBackgroundInternal(activity, (ViewGroup) targetView, videoUrl, data);
                }
            } catch (Exception e) {
                Logger.e(TAG, "应用视频背景到视图失败: " + e.getMessage());
            }
        }, PRELOAD_DELAY_MS);

        return true;
    }

    /**
     * 停止指定 Activity 的视频背景
     */
    public void stopVideoBackground(Activity activity) {
        // Leaves the record and its config in the map, so lifecycle callbacks still find it but
        // see a null videoView.
        if (activity == null) {
            return;
        }

        VideoBackgroundData data = activityVideoMap.get(activity);
        if (data == null) {
            return;
        }

        // Cancelling here means a stop issued during the delay prevents the video from ever
        // appearing.
        if (data.preloadHandler != null) {
            data.preloadHandler.removeCallbacksAndMessages(null);
            data.preloadHandler = null;
        }

        // The container is detached before the player is released, so the view leaves the
        // hierarchy first.
        if (data.videoContainer != null && data.videoContainer.getParent() != null) {
            ((ViewGroup) data.videoContainer.getParent()).removeView(data.videoContainer);
        }
        if (data.videoView != null) {
            data.videoView.stopPlayback();
            data.videoView.release(true);
            data.videoView = null;
        }
        // Clearing the URL and isPlaying means the next apply with the same URL rebuilds instead
        // of returning early.
        data.videoContainer = null;
        data.isPlaying = false;
        data.currentVideoUrl = null;

        Logger.d(TAG, "视频背景已停止: " + activity.getClass().getSimpleName());
    }

    /**
     * 暂停指定 Activity 的视频背景
     */
    public void pauseVideo(Activity activity) {
        // Acts only when the player itself reports playing, so a second pause does nothing.
        if (activity == null) {
            return;
        }
        VideoBackgroundData data = activityVideoMap.get(activity);
        if (data != null && data.videoView != null && data.videoView.isPlaying()) {
            data.videoView.pause();
            data.isPlaying = false;
            Logger.d(TAG, "视频背景已暂停: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * 恢复指定 Activity 的视频背景
     */
    public void resumeVideo(Activity activity) {
        if (activity == null) {
            return;
        }
        VideoBackgroundData data = activityVideoMap.get(activity);
        // Acts only when the player reports not playing, and does nothing before the delayed
        // creation has made a view.
        if (data != null && data.videoView != null && !data.videoView.isPlaying()) {
            data.videoView.start();
            data.isPlaying = true;
            Logger.d(TAG, "视频背景已恢复: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * 完全移除指定 Activity 的视频背景
     */
    public void removeVideoBackground(Activity activity) {
        // Removing the entry after stopping means the lifecycle callbacks ignore this Activity
        // from now on.
        if (activity == null) {
            return;
        }
        stopVideoBackground(activity);
        activityVideoMap.remove(activity);
        Logger.d(TAG, "视频背景已从Activity移除: " + activity.getClass().getSimpleName());
    }

    /**
     * 停止所有视频背景
     */
    public void stopVideoBackground() {
        // Repeats the per-Activity stop steps for every entry but keeps the entries, so their
        // configs stay for the lifecycle callbacks.
        for (Map.Entry<Activity, VideoBackgroundData> entry : activityVideoMap.entrySet()) {
            Activity activity = entry.getKey();
            VideoBackgroundData data = entry.getValue();
            if (data == null) {
                continue;
            }
            if (data.preloadHandler != null) {
                data.preloadHandler.removeCallbacksAndMessages(null);
                data.preloadHandler = null;
            }
            if (data.videoContainer != null && data.videoContainer.getParent() != null) {
                ((ViewGroup) data.videoContainer.getParent()).removeView(data.videoContainer);
            }
            if (data.videoView != null) {
                data.videoView.stopPlayback();
                data.videoView.release(true);
                data.videoView = null;
            }
            data.videoContainer = null;
            data.isPlaying = false;
            data.currentVideoUrl = null;
            Logger.d(TAG, "视频背景已停止: " + activity.getClass().getSimpleName());
        }
    }

    // ==================== 内部方法 ====================

    private void registerLifecycleCallbacks(Activity activity) {
        // Needs an Activity with an Application; if getApplication returns null the flag stays
        // false and a later call tries again.
        if (!isLifecycleRegistered && activity != null) {
            Application application = activity.getApplication();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(this);
                isLifecycleRegistered = true;
                Logger.d(TAG, "Activity生命周期回调已注册");
            }
        }
    }

    /**
     * Keys are weak, so a record disappears once its Activity is otherwise unreachable, even
     * without onActivityDestroyed.
     */
    private VideoBackgroundData getOrCreateData(Activity activity) {
        VideoBackgroundData data = activityVideoMap.get(activity);
        if (data == null) {
            data = new VideoBackgroundData();
            activityVideoMap.put(activity, data);
        }
        return data;
    }

    /**
     * Order matters: remove any old container, build and fill a new one, attach it, then set the
     * path and start, so the player view is in the window before playback starts.
     */
    private void applyVideoBackgroundInternal(Activity activity, ViewGroup targetViewGroup,
                                              String videoUrl, VideoBackgroundData data) {
        cleanupActivityContainer(activity, data);

        data.videoContainer = new FrameLayout(activity);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the container covers the whole target.
        data.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        if (data.displayMode == DisplayMode.SMALL_WINDOW) {
            setupSmallWindowMode(activity, data);
        } else {
            setupFullScreenMode(activity, data);
        }

        // Index 0 draws the container under every existing child of the target.
        targetViewGroup.addView(data.videoContainer, 0);

        data.videoView.setVideoPath(videoUrl);
        // Errors are logged per Activity; returning true reports them to the player view as
        // handled.
        data.videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Logger.e(TAG, "视频背景播放错误: " + activity.getClass().getSimpleName()
                    + " what=" + what + ", extra=" + extra);
            return true;
        });
        data.videoView.start();
        // Set as soon as start is requested, before the prepared callback has run.
        data.isPlaying = true;

        Logger.d(TAG, "视频背景已创建并播放: " + activity.getClass().getSimpleName() + " -> " + videoUrl);
    }

    /**
     * 全屏模式
     */
    private void setupFullScreenMode(Activity activity, VideoBackgroundData data) {
        // Children are stacked video, overlay, cover image; later children draw on top, so the
        // cover hides the video until it is prepared.
        data.videoView = createVideoView(activity, data.videoConfig);
        data.videoView.setResizeMode(3);

        setupIjkPlayerOptions(data.videoConfig);

        data.videoContainer.addView(data.videoView);

        // 暗色遮罩层
        View overlay = new View(activity);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // ARGB color with partial alpha over black, so the video shows through darkened.
        overlay.setBackgroundColor(Color.parseColor("#66000000"));
        overlay.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        data.videoContainer.addView(overlay);

        ImageView coverImage = new ImageView(activity);
        coverImage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cover art comes from a drawable resource and fills the container until the video is
        // ready.
        coverImage.setBackgroundResource(R.drawable.bg_splash_premium);
        coverImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        data.videoContainer.addView(coverImage);

        // 设置准备监听器
        data.videoView.setOnPreparedListener(mp -> {
            // 准备完成后淡出封面图
            coverImage.animate().alpha(0f).setDuration(300).withEndAction(() -> {
                // GONE after the 300 ms fade so the cover no longer takes part in drawing.
                coverImage.setVisibility(View.GONE);
                coverImage.setImageBitmap(null);
            }).start();

            // Loop, mute and speed are applied in the prepared callback, since they act on the
            // player that only exists once preparation ends.
            mp.setLooping(data.videoConfig.loop);
            if (data.videoConfig.muted) {
                mp.setVolume(0f, 0f);
            }
            // Speed is changed only for a value other than 1.0 and only when the player is an
            // IjkMediaPlayer; other players keep normal speed.
            if (data.videoConfig.speed != 1.0f && mp instanceof IjkMediaPlayer) {
                ((IjkMediaPlayer) mp).setSpeed(data.videoConfig.speed);
            }

            Logger.d(TAG, "视频背景准备完成，开始播放: " + activity.getClass().getSimpleName());
        });
    }

    /**
     * 小窗模式
     */
    private void setupSmallWindowMode(Activity activity, VideoBackgroundData data) {
        // Fixed dp sizes converted per device; at density 1.5 the window is 600 x 338 px (225 x
        // 1.5 = 337.5, rounded) placed 900 px from the left and 150 px from the top.
        int windowWidth = dpToPx(activity, 400);
        int windowHeight = dpToPx(activity, 225);
        int leftMargin = dpToPx(activity, 600);
        int topMargin = dpToPx(activity, 100);

        // 边缘融合容器
        EdgeBlendView edgeBlendView = new EdgeBlendView(activity);
        FrameLayout.LayoutParams windowParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        windowParams.setMargins(leftMargin, topMargin, 0, 0);
        edgeBlendView.setLayoutParams(windowParams);
        data.videoContainer.addView(edgeBlendView);

        // Placing the video inside EdgeBlendView lets that view's mask fade the video's edges.
        data.videoView = createVideoView(activity, data.videoConfig);
        data.videoView.setResizeMode(3);
        // Kept fully transparent until the prepared callback fades it in over 500 ms, so no black
        // frame shows before the first picture.
        data.videoView.setAlpha(0f); // 初始透明，准备完成后淡入

        setupIjkPlayerOptions(data.videoConfig);

        edgeBlendView.addView(data.videoView);

        // 设置准备监听器
        data.videoView.setOnPreparedListener(mp -> {
            data.videoView.animate().alpha(1f).setDuration(500).start();

            mp.setLooping(data.videoConfig.loop);
            if (data.videoConfig.muted) {
                mp.setVolume(0f, 0f);
            }
            if (data.videoConfig.speed != 1.0f && mp instanceof IjkMediaPlayer) {
                ((IjkMediaPlayer) mp).setSpeed(data.videoConfig.speed);
            }

            Logger.d(TAG, "视频背景准备完成，开始播放: " + activity.getClass().getSimpleName());
        });
    }

    /**
     * 创建视频播放视图
     */
    private IjkVideoView createVideoView(Activity activity, VideoConfig config) {
        IjkVideoView videoView = new IjkVideoView(activity);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        // 小窗模式与全屏模式使用不同的渲染方式
        boolean smallWindow = config != null && config.displayMode == DisplayMode.SMALL_WINDOW;

        if (smallWindow) {
            videoView.setRender(2);
        } else {
            videoView.setRender(1);
        }

        return videoView;
    }

    /**
     * 配置IJK播放器选项
     */
    private void setupIjkPlayerOptions(VideoConfig config) {
        // native_profileBegin errors are caught as Throwable, so a failing native call does not
        // abort view setup.
        try {
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable t) {
            // 忽略异常
        }
        // 解码方式在此处不做切换
        if ("enable".equals(config.hwdecode)) {
        } else if ("disable".equals(config.hwdecode)) {
        }
    }

    /**
     * 清理 Activity 的旧视频容器
     */
    private void cleanupActivityContainer(Activity activity, VideoBackgroundData data) {
        // Only detaches the old container; releasing its player is left to stopVideoBackground,
        // which the apply methods call first.
        if (data.videoContainer != null && data.videoContainer.getParent() != null) {
            ((ViewGroup) data.videoContainer.getParent()).removeView(data.videoContainer);
            Logger.d(TAG, "清理Activity的旧视频容器: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * Rounds to the nearest pixel; for example 225 dp at density 2.0 gives 450 px, and at 1.5
     * gives 338.
     */
    private int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // ==================== ActivityLifecycleCallbacks ====================

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Restarts the video only when the config asks for auto-pause; isVisible is updated inside
        // the same gate.
        VideoBackgroundData data = activityVideoMap.get(activity);
        if (data != null && data.videoConfig != null && data.videoConfig.autoPauseWhenHidden) {
            if (data.videoView != null && !data.videoView.isPlaying()) {
                data.videoView.start();
                data.isPlaying = true;
                Logger.d(TAG, "Activity恢复，视频背景自动播放: " + activity.getClass().getSimpleName());
            }
            data.isVisible = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Mirrors onActivityResumed: pauses only a playing video and only when autoPauseWhenHidden
        // is set.
        VideoBackgroundData data = activityVideoMap.get(activity);
        if (data != null && data.videoConfig != null && data.videoConfig.autoPauseWhenHidden) {
            if (data.videoView != null && data.videoView.isPlaying()) {
                data.videoView.pause();
                data.isPlaying = false;
                Logger.d(TAG, "Activity暂停，视频背景自动暂停: " + activity.getClass().getSimpleName());
            }
            data.isVisible = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Stops and drops the record so the released player and its views do not outlive the
        // Activity.
        if (activityVideoMap.containsKey(activity)) {
            Logger.d(TAG, "Activity销毁，自动清理视频背景: " + activity.getClass().getSimpleName());
            stopVideoBackground(activity);
            activityVideoMap.remove(activity);
        }
    }

    // ==================== 小窗相关视图 ====================

    /**
     * 小窗边缘融合视图
     * 使用 PorterDuffXfermode(DST_IN) + 渐变遮罩实现边缘平滑融入背景
     * 原理：子视图内容作为 Destination，遮罩作为 Source，DST_IN 按遮罩的 Alpha 保留内容
     */
    private static class EdgeBlendView extends FrameLayout {

        /**
         * Built in onSizeChanged at the view's exact size and recycled on detach; while it is null
         * or recycled, children draw unmasked.
         */
        private Bitmap maskBitmap;
        /**
         * Share of the shorter side used for the fade band on each edge.
         */
        private static final float FADE_RATIO = 0.25f; // 边缘融合宽度占最小边的比例

        public EdgeBlendView(Context context) {
            super(context);
            // A transparent background means only the masked children produce pixels.
            setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Builds an alpha mask: opaque white in the middle, linear fades along each edge and
         * radial fades in the corners. Example: w=600, h=338 gives fadeSize=(int)(338 x 0.25)=84,
         * so the opaque rectangle spans x 84 to 516 and y 84 to 254.
         */
        private void createMask(int w, int h) {
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(maskBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            int fadeSize = (int) (Math.min(w, h) * FADE_RATIO);

            // 1. 中心不透明区域（白色，Alpha=255）
            paint.setColor(Color.WHITE);
            RectF centerRect = new RectF(fadeSize, fadeSize, w - fadeSize, h - fadeSize);
            canvas.drawRect(centerRect, paint);

            // 2. 四边直线渐变（白→透明）
            // 左边
            paint.setShader(new LinearGradient(fadeSize, 0, 0, 0,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            // The gradient runs from white at x=fadeSize to transparent at x=0, so alpha drops
            // toward the outer edge.
            canvas.drawRect(0, fadeSize, fadeSize, h - fadeSize, paint);
            // 右边
            paint.setShader(new LinearGradient(w - fadeSize, 0, w, 0,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(w - fadeSize, fadeSize, w, h - fadeSize, paint);
            // 上边
            paint.setShader(new LinearGradient(0, fadeSize, 0, 0,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(fadeSize, 0, w - fadeSize, fadeSize, paint);
            // 下边
            paint.setShader(new LinearGradient(0, h - fadeSize, 0, h,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(fadeSize, h - fadeSize, w - fadeSize, h, paint);

            // 3. 四角圆形渐变补全
            // 左上
            paint.setShader(new RadialGradient(fadeSize, fadeSize, fadeSize,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            // Each corner gradient is centred on the inner corner of the band with radius
            // fadeSize; CLAMP holds the transparent end color beyond that radius, so the outer
            // corner pixel at about 1.41 x fadeSize is fully transparent.
            canvas.drawRect(0, 0, fadeSize, fadeSize, paint);
            // 右上
            paint.setShader(new RadialGradient(w - fadeSize, fadeSize, fadeSize,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(w - fadeSize, 0, w, fadeSize, paint);
            // 左下
            paint.setShader(new RadialGradient(fadeSize, h - fadeSize, fadeSize,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(0, h - fadeSize, fadeSize, h, paint);
            // 右下
            paint.setShader(new RadialGradient(w - fadeSize, h - fadeSize, fadeSize,
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(w - fadeSize, h - fadeSize, w, h, paint);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Falls back to a plain draw before the first size change and after detach, when there
            // is no mask.
            if (maskBitmap == null || maskBitmap.isRecycled()) {
                super.dispatchDraw(canvas);
                return;
            }

            // 使用离屏 Layer 包住子视图绘制
            Paint pt = new Paint();
            pt.setAntiAlias(true);
            // The offscreen layer isolates the children's pixels so DST_IN trims only them, not
            // what lies under this view.
            int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), pt);

            // 绘制子视图（Destination）
            super.dispatchDraw(canvas);

            // 使用 PorterDuffXfermode(DST_IN) 以遮罩的 Alpha 裁剪已绘制的内容
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // DST_IN keeps each already-drawn pixel scaled by the mask's alpha at that spot, which
            // is what fades the edges.
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            maskPaint.setXfermode(null);

            // Restoring the layer composites the masked result back onto the parent canvas.
            canvas.restoreToCount(layerId);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Bitmap.createBitmap throws for a zero width or height, so sizes of zero are skipped.
            if (w > 0 && h > 0) {
                createMask(w, h);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Frees the native pixel memory once the view leaves the window.
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
        }
    }

    /**
     * 小窗阴影遮罩视图
     * 在小窗四周绘制渐变阴影
     */
    private static class ShadowMaskView extends View {
        /**
         * Draws translucent black gradients along the view's edges and corners, with sizes taken
         * from the dp constants.
         */
        private Paint shadowPaint;
        private RectF bounds;
        private int shadowSize;
        private int cornerRadius;

        public ShadowMaskView(Context context) {
            super(context);
            init(context);
        }

        private static int dpToPxStatic(Context context, int dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        }

        private void init(Context context) {
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setStyle(Paint.Style.FILL);
            bounds = new RectF();
            // Converted once at construction, so a later density change is not reflected.
            shadowSize = dpToPxStatic(context, SMALL_WINDOW_SHADOW_SIZE);
            cornerRadius = dpToPxStatic(context, SMALL_WINDOW_CORNER_RADIUS);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Corners are drawn first and the edge strips after, so the strips paint over the
            // corner ovals where they overlap.
            int w = getWidth();
            int h = getHeight();

            // 绘制四个角的阴影（用圆形渐变替代复杂 Path）

            // 左上角
            drawCornerShadow(canvas, 0, 0, cornerRadius * 2, cornerRadius * 2,
                    Color.parseColor("#80000000"), Color.parseColor("#00000000"));

            // 右上角
            drawCornerShadow(canvas, w - cornerRadius * 2, 0, cornerRadius * 2, cornerRadius * 2,
                    Color.parseColor("#80000000"), Color.parseColor("#00000000"));

            // 左下角
            drawCornerShadow(canvas, 0, h - cornerRadius * 2, cornerRadius * 2, cornerRadius * 2,
                    Color.parseColor("#80000000"), Color.parseColor("#00000000"));

            // 右下角
            drawCornerShadow(canvas, w - cornerRadius * 2, h - cornerRadius * 2, cornerRadius * 2, cornerRadius * 2,
                    Color.parseColor("#80000000"), Color.parseColor("#00000000"));

            // 上边阴影
            drawEdgeShadow(canvas, 0, 0, w, shadowSize, Color.parseColor("#60000000"), Color.parseColor("#00000000"), true);
            // 下边阴影
            drawEdgeShadow(canvas, 0, h - shadowSize, w, shadowSize, Color.parseColor("#00000000"), Color.parseColor("#60000000"), true);
            // 左边阴影
            drawEdgeShadow(canvas, 0, 0, shadowSize, h, Color.parseColor("#60000000"), Color.parseColor("#00000000"), false);
            // 右边阴影
            drawEdgeShadow(canvas, w - shadowSize, 0, shadowSize, h, Color.parseColor("#00000000"), Color.parseColor("#60000000"), false);
        }

        /**
         * 绘制角落阴影，在给定矩形内画椭圆径向渐变
         */
        private void drawCornerShadow(Canvas canvas, float left, float top, float right, float bottom,
                                      int centerColor, int edgeColor) {
            // Paints an oval with a radial gradient from centerColor at its centre to edgeColor at
            // the radius.
            RectF shadowRect = new RectF(left, top, right, bottom);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            float radius = Math.max(right - left, bottom - top) / 2;
            // RadialGradient throws for a radius that is not positive, so an empty rectangle falls
            // back to radius 1.
            if (radius <= 0) radius = 1;
            p.setShader(new RadialGradient(
                    (left + right) / 2, (top + bottom) / 2,
                    radius, centerColor, edgeColor, Shader.TileMode.CLAMP));
            canvas.drawOval(shadowRect, p);
        }

        /**
         * 绘制边缘渐变阴影条
         */
        private void drawEdgeShadow(Canvas canvas, float left, float top, float width, float height,
                                    int startColor, int endColor, boolean horizontal) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Horizontal strips get a gradient along y, and vertical strips get one along x.
            if (horizontal) {
                p.setShader(new LinearGradient(
                        left, top, left, height,
                        startColor, endColor, Shader.TileMode.CLAMP));
            } else {
                p.setShader(new LinearGradient(
                        left, top, width, top,
                        startColor, endColor, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(left, top, left + width, top + height, p);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Kept in step with the view's current size.
            bounds.set(0, 0, w, h);
        }
    }
}

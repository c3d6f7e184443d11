package com.cyrano.tvlauncher.vod;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.Clock;
import com.cyrano.tvlauncher.utils.CryptoKeys;
import com.cyrano.tvlauncher.utils.DanmuSettingsManager;
import com.cyrano.tvlauncher.utils.FocusAnimationUtil;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.NavButtonManager;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.vod.domain.VodUrl;
import com.cyrano.tvlauncher.vod.domain.VodUrlList;
import com.cyrano.tvlauncher.vod.player.IVodPlayer;
import com.cyrano.tvlauncher.vod.player.IjkVodPlayer;

import java.util.List;

/**
 * 点播全屏控制模块
 * 负责：全屏切换、全屏控制栏、分集选择、选集面板、播放器参数菜单
 */
public class VodFullscreenController {

    // ==================== Callback 接口 ====================

    public interface Callback {
        // 全屏状态变化通知
        void onFullscreenChanged(boolean isFullscreen);
        // 用户手动切集时调用
        void playEpisodeManually(int index);
        void playEpisode(int index);
        // 自动切集
        void playNextEpisode();
        // 解码方式切换后重新播放当前剧集
        void replayCurrentEpisodeKeepPosition();
        // 播放位置跳转通知
        void onPlayerSeekTo(int pos);
        // 播放暂停/恢复通知
        void onPlayerPause();
        void onPlayerResume();
        // 获取播放器引用
        IVodPlayer getPlayer();
        // 获取视频名称
        String getVodName();
        String getCurrentEpisodeTitle();
        // 获取小窗模式相关视图
        View getVideoBox();
        FrameLayout getPlayerContainer();
        View getPlayerControlView();
        View getContentView();
        View getSmallWindowClickView();
        TextView getBtnFullscreen();
        SeekBar getSmallWindowSeekBar();
        TextView getSmallWindowCurrentTime();
        TextView getSmallWindowTotalTime();
        // 获取集数列表信息
        List<VodUrlList> getCurrentEpisodes();
        int getCurrentEpisodeIndex();
        int getCurrentPlayIndex();
        // 播放源列表
        List<VodUrl> getSourceList();
        int getCurrentSourceIndex();
        void switchSource(int sourceIndex);
        int getTrialLimitPosition();
        // 获取/设置播放配置
        boolean isDanmakuEnabled();
        boolean toggleDanmaku();
        int getCurrentKernel();
        void switchKernel(int kernelType);
        boolean isSmallWindowEnabled();
        SharedPreferences getSharedPreferences();
        // 弹幕设置
        void applyDanmuSettings();
        boolean isDanmuWindowEnabled();
        void setDanmuWindowEnabled(boolean enabled);
        // 通知比例变化
        void onRatioChanged(int ratio);
        // 通知片尾跳过触发
        void onSkipTailTriggered();
        // 播放器是否已准备好
        boolean isPlayerPrepared();
    }

    private final Activity activity;
    private final Callback callback;

    // ==================== 比例 ====================
    public static final int RATIO_ORIGINAL = 0;
    public static final int RATIO_16_9 = 1;
    public static final int RATIO_4_3 = 2;
    public static final int RATIO_FULL_STRETCH = 3;
    public static final int RATIO_FULL_CROP = 4;

    // ==================== 全屏相关 ====================
    private boolean isFullscreen = false;
    private int currentRatio = RATIO_ORIGINAL;
    private float currentSpeed = 1.0f;
    private int currentDecodeMode = DECODE_HARDWARE;

    // ==================== 视图引用 ====================
    // 全屏控制
    private View llFullscreenControl;
    private TextView tvFsTitle;
    private TextView tvFsEpisode;
    private TextView tvFsClock;
    private SeekBar sbFsProgress;
    private ImageView ivFsStatus;
    private View llFsStatusContainer;
    private TextView tvFsSeekHint;
    private ImageView ivFsPlayPause;
    private TextView tvFsCurrentTime;
    private TextView tvFsTotalTime;
    // 视频画质右上角显示
    private TextView tvFsQuality;

    // 片头片尾跳过
    private int skipHeadTime = 0;        // 片头跳过时间（毫秒），0表示不跳过
    private int skipTailTime = 0;        // 片尾跳过时间（毫秒），0表示不跳过
    private boolean hasTriggeredHeadSkip = false;  // 是否已触发过片头跳过（防止重复触发）
    private boolean hasTriggeredTailSkip = false;  // 是否已触发过片尾跳过（防止重复触发）
    private int tailSkipConfirm = 0;               // 片尾跳过防误触计数（连续3次满足条件才真正触发）

    // 播放源切换
    private View llFsSourceContent;
    private LinearLayout llFsSourceContainer;

    // 底栏/状态
    private View llFsTopBar;
    private View llFsBottomBar;
    private View flFsFunctionPanel;      // 全屏功能面板根容器
    private View flFsOptionsArea;        // 选项内容区域（FrameLayout容器）
    private LinearLayout llFsRatioContent;
    private LinearLayout llFsDecodeContent;
    private LinearLayout llFsKernelContent;
    private View svFsFuncButtons;        // 功能按钮区域根ScrollView
    private LinearLayout llFsFuncButtons; // 功能按钮横向列表容器
    private View llFsEpisodeContent;     // 选集内容（带分段标签）
    private LinearLayout llFsSpeedContent; // 倍速选择区域
    private LinearLayout llFsEpisodeRangeContainer;
    private LinearLayout llFsEpisodeGridContainer;

    // 倍速选择按钮
    private TextView btnFsPanelSpeed05;
    private TextView btnFsPanelSpeed075;
    private TextView btnFsPanelSpeed10;
    private TextView btnFsPanelSpeed125;
    private TextView btnFsPanelSpeed15;
    private TextView btnFsPanelSpeed20;

    // 功能按钮
    private TextView btnFsFuncEpisode;
    private TextView btnFsFuncSwitchSource;
    private TextView btnFsFuncDanmaku;
    private TextView btnFsFuncSpeed;
    private TextView btnFsFuncRatio;
    private TextView btnFsFuncDecode;

    // 片头片尾跳过
    private TextView btnFsFuncSkipHead;
    private TextView btnFsFuncSkipTail;
    private View llFsSkipHeadContent;
    private View llFsSkipTailContent;
    private TextView btnFsSkipHeadSet;
    private TextView btnFsSkipHeadReset;
    private TextView tvFsSkipHeadTime;
    private TextView btnFsSkipTailSet;
    private TextView btnFsSkipTailReset;
    private TextView tvFsSkipTailTime;

    // 弹窗内容
    private View llFsDanmuContent;
    private TextView btnFsDanmuToggle;
    private TextView btnFsDanmuWhite;
    private TextView btnFsDanmuWindow;
    private TextView btnFsDanmuReset;
    private TextView btnFsDanmuSpeed;
    private TextView btnFsDanmuAlpha;
    private TextView btnFsDanmuSize;
    private TextView btnFsDanmuLine;

    // 内核/解码
    private TextView btnFsFuncKernel;

    // 弹幕设置管理
    private DanmuSettingsManager danmuSettingsManager;

    // 时钟（全屏控制区显示时钟）
    private Clock clock;

    // ==================== 常量 ====================
    private static final int GESTURE_HINT_HIDE_DELAY = 800; // 提示自动隐藏延迟（毫秒）
    private static final int AUTO_HIDE_DELAY = 6000;
    private static final int AUTO_HIDE_CHECK_INTERVAL = 1000;
    // key键快进相关
    private static final long SEEK_BY_KEY_COOLDOWN = 1200L; // 手动seek后的冷却时间（毫秒），期间progress回调使用目标位置

    // 每个选集标签包含的集数
    private static final int EPISODES_PER_TAG = 10;

    // 解码模式
    public static final int DECODE_HARDWARE = 0;
    public static final int DECODE_SOFTWARE = 1;

    // 选项区域当前展示的选项类型
    private static final int OPTION_NONE = 0;
    private static final int OPTION_EPISODE = 1;
    private static final int OPTION_SPEED = 2;
    private static final int OPTION_RATIO = 3;
    private static final int OPTION_DECODE = 4;
    private static final int OPTION_KERNEL = 5;
    private static final int OPTION_SOURCE = 7;
    private static final int OPTION_SKIP_HEAD = 8;
    private static final int OPTION_SKIP_TAIL = 9;
    private static final int OPTION_DANMU = 10;

    // 倍速值
    private static final float[] SPEED_VALUES = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private static final int[] PANEL_SPEED_BUTTON_IDS = {
        R.id.btn_fs_panel_speed_05,
        R.id.btn_fs_panel_speed_075,
        R.id.btn_fs_panel_speed_10,
        R.id.btn_fs_panel_speed_125,
        R.id.btn_fs_panel_speed_15,
        R.id.btn_fs_panel_speed_20
    };

    // 比例标签
    public static final String[] RATIO_LABELS = {"原始", "16:9", "4:3", "拉伸", "裁剪"};

    // SharedPreferences key
    private static final String SP_KEY_PLAY_DECODE = "play_decode";
    private static final String SP_KEY_PLAY_RATIO = "play_ratio";
    private static final String SP_KEY_VIDEO_RATIO_LEGACY = "video_ratio";
    private static final String SP_KEY_DECODE_MODE = "vod_decode_mode";
    private static final String SP_KEY_MIS_HW_DECODE = "mIsHwDecode";

    // 比例值字符串（用于SharedPreferences存储）
    private static final String[] RATIO_VALUE_STRINGS = {"原始比例", "16:9缩放", "4:3缩放", "全屏拉伸", "全屏裁剪"};

    // ==================== 定时器 ====================
    private Handler autoHideHandler;
    private Runnable autoHideCheckRunnable;
    private Runnable seekHintHideRunnable;

    private boolean isFsControlVisible = false;
    private boolean isFunctionPanelVisible = false;

    // 最后一次用户交互时间（用于自动隐藏）
    private long lastInteractionTime = 0L;
    // 最后一次按键/手势seek时间（用于冷却判断）
    private long lastSeekByKeyTime = 0L;
    // seek目标位置，-1表示无
    private int targetSeekPosition = -1;

    // 选项内容区域展示状态
    private int currentOptionType = OPTION_NONE;
    // 选集标签：当前显示的标签索引
    private int currentEpisodeTagIndex = 0;

    // 功能面板焦点恢复支持
    // 最后聚焦的功能按钮ID（用于恢复焦点）
    private int lastFocusedFuncButtonId = 0;
    // 上次选中的选项类型（默认EPISODE，后续记录）
    private int lastFocusedOptionType = OPTION_EPISODE;
    // 是否正在恢复焦点（防止恢复过程中触发再次保存）
    private boolean isRestoringFocus = false;
    // 全屏前焦点View引用（退出全屏时恢复）
    private View mFocusBeforeFullscreen;
    // 全屏前小窗窗口LayoutParams（退出全屏时恢复）
    private android.widget.FrameLayout.LayoutParams mSmallWindowParams;

    // 生命周期标记：onDestroy后置为true，阻止所有postDelayed回调
    private volatile boolean isReleased = false;

    // 弹幕子选项焦点记忆
    // 最后聚焦的弹幕子选项按钮ID（用于返回子选项列表时恢复焦点）
    private int lastFocusedDanmuBtnId = 0;

    // ==================== 当前内核/解码状态 ====================
    public static final int KERNEL_IJK = 0;
    public static final int KERNEL_EXO = 1;
    public static final int KERNEL_SYSTEM = 2;

    // 当前内核
    private int currentKernel = KERNEL_IJK;

    // 弹幕开关状态
    private boolean isDanmakuEnabled = true;

    // ==================== 精简进度条 ====================
    // 全屏模式极简进度条
    private ProgressBar miniProgressBar;
    // 精简进度条样式设置
    private boolean miniProgressEnabled = true;

    // 进度条拖动状态（防止进度条自动更新打断拖动）
    private boolean isUserSeekingFs = false;
    private int seekBarStartProgress = 0; // 拖动开始时的进度

    // ==================== 手势相关字段 ====================
    private static final int TAP_TIMEOUT = 300;           // 单击判定超时（300ms）
    private static final int DOUBLE_TAP_TIMEOUT = 300;    // 双击间隔
    private static final int TOUCH_SLOP = 48;             // 触摸滑动阈值（像素）

    // 手势类型
    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_SEEK = 1;         // 快进/快退
    private static final int TOUCH_MODE_BRIGHTNESS = 2;   // 亮度调节
    private static final int TOUCH_MODE_VOLUME = 3;       // 音量调节

    private int touchMode = TOUCH_MODE_NONE;
    private float touchStartX, touchStartY;
    private long touchStartTime;
    private int touchStartPosition;
    // 双击检测
    private long lastTapTime = 0;
    private float lastTapX, lastTapY;
    private Handler gestureHandler = new Handler();
    private boolean isTouchSeeking = false;
    private float gestureBrightness;
    private int gestureVolume;

    private AudioManager audioManager;
    private float originalBrightness = -1f;
    private Runnable pendingSingleTapRunnable;
    // 手势滑动中目标进度（松手时执行跳转）
    private int gestureTargetPosition;
    // 缓冲进度（由updateBufferProgress()刷新）
    private int lastBufferPercent = 0;
    private Runnable gestureHintHideRunnable;

    // ==================== 构造方法 ====================
    public VodFullscreenController(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    // ==================== Getter & Setter ====================
    public boolean isFullscreen() { return isFullscreen; }
    public boolean isControlVisible() { return isFsControlVisible; }
    public boolean isFunctionPanelVisible() { return isFunctionPanelVisible; }
    public int getCurrentRatio() { return currentRatio; }
    public float getCurrentSpeed() { return currentSpeed; }
    public int getSkipHeadTime() { return skipHeadTime; }
    public int getSkipTailTime() { return skipTailTime; }

    public void setSkipHeadTime(int time) {
        skipHeadTime = time;
        updateSkipHeadDisplay();
    }

    public void setSkipTailTime(int time) {
        skipTailTime = time;
        updateSkipTailDisplay();
    }

    /**
     * 同步解码方式显示
     */
    public void syncDecodeDisplay(int mode) {
        currentDecodeMode = mode;
        if (btnFsFuncDecode != null) {
            btnFsFuncDecode.setText("解码:" + (mode == DECODE_HARDWARE ? "硬解" : "软解"));
        }
        updateDecodeSelection();
    }

    /**
     * 同步内核显示
     */
    public void syncKernelDisplay(int kernel) {
        currentKernel = kernel;
        if (btnFsFuncKernel != null) {
            btnFsFuncKernel.setText("内核:" + getKernelShortName(kernel));
        }
        updateKernelSelection();
    }

    // ==================== 初始化 ====================
    public void initViews() {
        llFullscreenControl = activity.findViewById(R.id.ll_fullscreen_control);
        tvFsTitle = (TextView) activity.findViewById(R.id.tv_fs_title);
        tvFsEpisode = (TextView) activity.findViewById(R.id.tv_fs_episode);
        tvFsClock = (TextView) activity.findViewById(R.id.tv_fs_clock);
        sbFsProgress = (SeekBar) activity.findViewById(R.id.sb_fs_progress);
        ivFsStatus = (ImageView) activity.findViewById(R.id.iv_fs_status);
        llFsStatusContainer = activity.findViewById(R.id.ll_fs_status_container);
        tvFsSeekHint = (TextView) activity.findViewById(R.id.tv_fs_seek_hint);
        ivFsPlayPause = (ImageView) activity.findViewById(R.id.iv_fs_play_pause);
        tvFsQuality = (TextView) activity.findViewById(R.id.tv_fs_quality);

        // 底栏当前/总时间
        tvFsCurrentTime = (TextView) activity.findViewById(R.id.tv_fs_current_time);
        tvFsTotalTime = (TextView) activity.findViewById(R.id.tv_fs_total_time);

        // 播放源切换区域
        llFsSourceContent = activity.findViewById(R.id.ll_fs_source_content);
        llFsSourceContainer = (LinearLayout) activity.findViewById(R.id.ll_fs_source_container);

        llFsTopBar = activity.findViewById(R.id.ll_fs_top_bar);
        llFsBottomBar = activity.findViewById(R.id.ll_fs_bottom_bar);

        // 功能面板控件初始化
        flFsFunctionPanel = activity.findViewById(R.id.fl_fs_function_panel);
        flFsOptionsArea = activity.findViewById(R.id.fl_fs_options_area);
        llFsRatioContent = (LinearLayout) activity.findViewById(R.id.ll_fs_ratio_content);
        llFsDecodeContent = (LinearLayout) activity.findViewById(R.id.ll_fs_decode_content);
        llFsKernelContent = (LinearLayout) activity.findViewById(R.id.ll_fs_kernel_content);
        svFsFuncButtons = activity.findViewById(R.id.sv_fs_func_buttons);
        llFsFuncButtons = (LinearLayout) activity.findViewById(R.id.ll_fs_func_buttons);
        llFsEpisodeContent = activity.findViewById(R.id.ll_fs_episode_content);
        llFsSpeedContent = (LinearLayout) activity.findViewById(R.id.ll_fs_speed_content);
        llFsEpisodeRangeContainer = (LinearLayout) activity.findViewById(R.id.ll_fs_episode_range_container);
        llFsEpisodeGridContainer = (LinearLayout) activity.findViewById(R.id.ll_fs_episode_grid_container);

        // 倍速按钮初始化
        btnFsPanelSpeed05 = (TextView) activity.findViewById(R.id.btn_fs_panel_speed_05);
        btnFsPanelSpeed075 = (TextView) activity.findViewById(R.id.btn_fs_panel_speed_075);
        btnFsPanelSpeed10 = (TextView) activity.findViewById(R.id.btn_fs_panel_speed_10);
        btnFsPanelSpeed125 = (TextView) activity.findViewById(R.id.btn_fs_panel_speed_125);
        btnFsPanelSpeed15 = (TextView) activity.findViewById(R.id.btn_fs_panel_speed_15);
        btnFsPanelSpeed20 = (TextView) activity.findViewById(R.id.btn_fs_panel_speed_20);

        // 功能按钮初始化
        btnFsFuncEpisode = (TextView) activity.findViewById(R.id.btn_fs_func_episode);
        btnFsFuncSwitchSource = (TextView) activity.findViewById(R.id.btn_fs_func_switch_source);
        btnFsFuncSkipHead = (TextView) activity.findViewById(R.id.btn_fs_func_skip_head);
        btnFsFuncSkipTail = (TextView) activity.findViewById(R.id.btn_fs_func_skip_tail);
        btnFsFuncDanmaku = (TextView) activity.findViewById(R.id.btn_fs_func_danmaku);
        btnFsFuncSpeed = (TextView) activity.findViewById(R.id.btn_fs_func_speed);
        btnFsFuncRatio = (TextView) activity.findViewById(R.id.btn_fs_func_ratio);
        btnFsFuncDecode = (TextView) activity.findViewById(R.id.btn_fs_func_decode);
        btnFsFuncKernel = (TextView) activity.findViewById(R.id.btn_fs_func_kernel);

        // 跳过片头/片尾内容区域初始化
        llFsSkipHeadContent = activity.findViewById(R.id.ll_fs_skip_head_content);
        llFsSkipTailContent = activity.findViewById(R.id.ll_fs_skip_tail_content);
        btnFsSkipHeadSet = (TextView) activity.findViewById(R.id.btn_fs_skip_head_set);
        btnFsSkipHeadReset = (TextView) activity.findViewById(R.id.btn_fs_skip_head_reset);
        tvFsSkipHeadTime = (TextView) activity.findViewById(R.id.tv_fs_skip_head_time);
        btnFsSkipTailSet = (TextView) activity.findViewById(R.id.btn_fs_skip_tail_set);
        btnFsSkipTailReset = (TextView) activity.findViewById(R.id.btn_fs_skip_tail_reset);
        tvFsSkipTailTime = (TextView) activity.findViewById(R.id.tv_fs_skip_tail_time);

        // 弹幕内容区域初始化
        llFsDanmuContent = activity.findViewById(R.id.ll_fs_danmu_content);
        btnFsDanmuToggle = (TextView) activity.findViewById(R.id.btn_fs_danmu_toggle);
        btnFsDanmuWhite = (TextView) activity.findViewById(R.id.btn_fs_danmu_white);
        btnFsDanmuWindow = (TextView) activity.findViewById(R.id.btn_fs_danmu_window);
        btnFsDanmuReset = (TextView) activity.findViewById(R.id.btn_fs_danmu_reset);
        btnFsDanmuSpeed = (TextView) activity.findViewById(R.id.btn_fs_danmu_speed);
        btnFsDanmuAlpha = (TextView) activity.findViewById(R.id.btn_fs_danmu_alpha);
        btnFsDanmuSize = (TextView) activity.findViewById(R.id.btn_fs_danmu_size);
        btnFsDanmuLine = (TextView) activity.findViewById(R.id.btn_fs_danmu_line);

        // 创建弹幕设置管理器
        danmuSettingsManager = new DanmuSettingsManager(activity);

        // 初始化精简进度条
        miniProgressBar = (ProgressBar) activity.findViewById(R.id.mini_progress_bar_fullscreen);
        initMiniProgressSettings();

        currentRatio = readRatioFromSp(callback.getSharedPreferences());
        currentDecodeMode = readDecodeModeFromSp(callback.getSharedPreferences());
        isDanmakuEnabled = callback.isDanmakuEnabled();
        currentKernel = callback.getCurrentKernel();
        // 初始化内核显示
        if (btnFsFuncKernel != null) {
            btnFsFuncKernel.setText("内核:" + getKernelShortName(currentKernel));
        }

        // 应用进度条样式
        applyProgressBarStyle();
        // 初始化按钮点击事件
        initListeners();
        // 初始化手势监听
        initGestureListener();
    }

    /**
     * 初始化精简进度条设置
     */
    private void initMiniProgressSettings() {
        SharedPreferences sp = callback.getSharedPreferences();
        miniProgressEnabled = sp.getBoolean("mini_progress_enabled", false);
        String color = sp.getString("mini_progress_color", "青色");
        updateMiniProgressDrawable(color);
    }

    /**
     * 应用全屏底部进度条样式
     */
    private void applyProgressBarStyle() {
        if (sbFsProgress == null) return;
        SharedPreferences sp = callback.getSharedPreferences();
        String style = sp.getString("progress_bar_style", "橙红渐变");
        int progressDrawableRes;
        int thumbDrawableRes;
        if ("经典红".equals(style)) {
            progressDrawableRes = R.drawable.seek_bar_classic_red;
            thumbDrawableRes = R.drawable.thumb_fs_progress_red;
        } else if ("默认蓝".equals(style)) {
            progressDrawableRes = R.drawable.seek_bar_default_blue;
            thumbDrawableRes = R.drawable.thumb_fs_progress_blue;
        } else {
            // 橙红渐变 (默认)
            progressDrawableRes = R.drawable.seek_bar_fullscreen;
            thumbDrawableRes = R.drawable.thumb_fs_progress;
        }
        sbFsProgress.setProgressDrawable(
            activity.getResources().getDrawable(progressDrawableRes));
        sbFsProgress.setThumb(
            activity.getResources().getDrawable(thumbDrawableRes));
    }

    private int readDecodeModeFromSp(SharedPreferences sp) {
        if (sp == null) return DECODE_HARDWARE;
        // 优先读取 mIsHwDecode（int类型，1=硬解，其他=软解）
        if (sp.contains(SP_KEY_MIS_HW_DECODE)) {
            int mIsHwDecode = sp.getInt(SP_KEY_MIS_HW_DECODE, 1);
            return mIsHwDecode == 1 ? DECODE_HARDWARE : DECODE_SOFTWARE;
        }
        // 回退：读取字符串key play_decode
        String playDecode = sp.getString(SP_KEY_PLAY_DECODE, "");
        if ("软解码".equals(playDecode)) return DECODE_SOFTWARE;
        if ("硬解码".equals(playDecode)) return DECODE_HARDWARE;
        // 回退：int类型key
        return sp.getInt(SP_KEY_DECODE_MODE, DECODE_HARDWARE);
    }

    private int readRatioFromSp(SharedPreferences sp) {
        if (sp == null) return RATIO_ORIGINAL;
        // 优先读取 play_ratio（字符串key）
        String playRatio = sp.getString(SP_KEY_PLAY_RATIO, "");
        if (playRatio != null && !playRatio.isEmpty()) {
            for (int i = 0; i < RATIO_VALUE_STRINGS.length; i++) {
                if (RATIO_VALUE_STRINGS[i].equals(playRatio)) return i;
            }
        }
        // 回退：读取旧的 video_ratio（int key）
        return sp.getInt(SP_KEY_VIDEO_RATIO_LEGACY, RATIO_ORIGINAL);
    }

    private void updateMiniProgressDrawable(String color) {
        if (miniProgressBar == null) return;
        int drawableRes;
        switch (color) {
            case "橙色":
                drawableRes = R.drawable.mini_progress_orange;
                break;
            case "白色":
                drawableRes = R.drawable.mini_progress_white;
                break;
            case "青色":
                drawableRes = R.drawable.mini_progress_cyan;
                break;
            case "粉紫渐变":
            default:
                drawableRes = R.drawable.mini_progress_bar;
                break;
        }
        miniProgressBar.setProgressDrawable(activity.getResources().getDrawable(drawableRes));
    }

    // ==================== 事件监听器 ====================
    private void initListeners() {
        // 播放/暂停按钮
        ivFsPlayPause.setOnClickListener(v -> togglePlayPause());

        // 倍速按钮（选项区域）
        for (int i = 0; i < PANEL_SPEED_BUTTON_IDS.length; i++) {
            final int index = i;
            View btn = activity.findViewById(PANEL_SPEED_BUTTON_IDS[i]);
            if (btn != null) {
                btn.setOnClickListener(v -> {
                    setSpeed(SPEED_VALUES[index]);
                    updateFunctionPanelSpeedSelection();
                });
            }
        }

        // 功能按钮点击事件
        btnFsFuncEpisode.setOnClickListener(v -> showOptionArea(OPTION_EPISODE, false));
        btnFsFuncSwitchSource.setOnClickListener(v -> showOptionArea(OPTION_SOURCE, false));
        btnFsFuncSkipHead.setOnClickListener(v -> showOptionArea(OPTION_SKIP_HEAD, false));
        btnFsFuncSkipHead.setOnLongClickListener(v -> {
            // 长按重置片头跳过
            skipHeadTime = 0;
            updateSkipHeadDisplay();
            Utils.showToast(activity, "片头已重置", R.drawable.toast_smile);
            return true;
        });
        btnFsFuncSkipTail.setOnClickListener(v -> showOptionArea(OPTION_SKIP_TAIL, false));
        btnFsFuncSkipTail.setOnLongClickListener(v -> {
            // 长按重置片尾跳过
            skipTailTime = 0;
            updateSkipTailDisplay();
            Utils.showToast(activity, "片尾已重置", R.drawable.toast_smile);
            return true;
        });
        btnFsFuncDanmaku.setOnClickListener(v -> showOptionArea(OPTION_DANMU, false));
        btnFsFuncSpeed.setOnClickListener(v -> showOptionArea(OPTION_SPEED, false));
        btnFsFuncRatio.setOnClickListener(v -> showOptionArea(OPTION_RATIO, false));
        btnFsFuncDecode.setOnClickListener(v -> showOptionArea(OPTION_DECODE, false));
        btnFsFuncKernel.setOnClickListener(v -> showOptionArea(OPTION_KERNEL, false));

        // 功能按钮获焦时展开对应选项面板（包括选集）
        View.OnFocusChangeListener funcFocusListener = (v, hasFocus) -> {
            if (hasFocus && !isRestoringFocus) {
                int optionType = getOptionTypeForFunctionButton(v.getId());
                if (isFunctionPanelVisible && optionType != OPTION_NONE
                        && currentOptionType != optionType) {
                    showOptionArea(optionType, false);
                }
                // 焦点移动时刷新自动隐藏计时（防止快速连续按方向键时误判为空闲）
                if (isFunctionPanelVisible) {
                    onUserInteraction();
                }
            }
        };
        btnFsFuncEpisode.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncSwitchSource.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncSkipHead.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncSkipTail.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncDanmaku.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncSpeed.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncRatio.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncDecode.setOnFocusChangeListener(funcFocusListener);
        btnFsFuncKernel.setOnFocusChangeListener(funcFocusListener);

        // 片头/片尾设置按钮
        if (btnFsSkipHeadSet != null) {
            btnFsSkipHeadSet.setOnClickListener(v -> {
                onSkipHeadClick();
                updateSkipHeadOptionDisplay();
            });
        }
        if (btnFsSkipHeadReset != null) {
            btnFsSkipHeadReset.setOnClickListener(v -> {
                skipHeadTime = 0;
                updateSkipHeadDisplay();
                updateSkipHeadOptionDisplay();
                Utils.showToast(activity, "片头已重置", R.drawable.toast_smile);
            });
        }
        if (btnFsSkipTailSet != null) {
            btnFsSkipTailSet.setOnClickListener(v -> {
                onSkipTailClick();
                updateSkipTailOptionDisplay();
            });
        }
        if (btnFsSkipTailReset != null) {
            btnFsSkipTailReset.setOnClickListener(v -> {
                skipTailTime = 0;
                updateSkipTailDisplay();
                updateSkipTailOptionDisplay();
                Utils.showToast(activity, "片尾已重置", R.drawable.toast_smile);
            });
        }

        // 弹幕子选项按钮
        if (btnFsDanmuToggle != null) {
            btnFsDanmuToggle.setOnClickListener(v -> {
                toggleDanmakuDisplay();
                updateDanmuOptionDisplay();
                onUserInteraction();
            });
        }
        if (btnFsDanmuWhite != null) {
            btnFsDanmuWhite.setOnClickListener(v -> {
                boolean current = danmuSettingsManager.isWhiteEnabled();
                danmuSettingsManager.saveWhiteEnabled(!current);
                updateDanmuOptionDisplay();
                if (callback.isDanmakuEnabled()) applyDanmuSettings();
                onUserInteraction();
            });
        }
        if (btnFsDanmuWindow != null) {
            btnFsDanmuWindow.setOnClickListener(v -> {
                boolean current = callback.isDanmuWindowEnabled();
                callback.setDanmuWindowEnabled(!current);
                updateDanmuOptionDisplay();
                onUserInteraction();
            });
        }
        if (btnFsDanmuReset != null) {
            btnFsDanmuReset.setOnClickListener(v -> {
                danmuSettingsManager.resetToDefault();
                updateDanmuOptionDisplay();
                if (callback.isDanmakuEnabled()) applyDanmuSettings();
                Utils.showToast(activity, "弹幕设置已恢复默认", R.drawable.toast_smile);
            });
        }
        if (btnFsDanmuSpeed != null) {
            btnFsDanmuSpeed.setOnClickListener(v -> {
                int current = danmuSettingsManager.getSpeed();
                int[] result = new int[1];
                if (DanmuSettingsManager.getSpeedNext(current, result)) {
                    danmuSettingsManager.saveSpeed(result[0]);
                    updateDanmuOptionDisplay();
                    applyDanmuSettings();
                }
            });
        }
        if (btnFsDanmuAlpha != null) {
            btnFsDanmuAlpha.setOnClickListener(v -> {
                int current = danmuSettingsManager.getAlpha();
                int[] result = new int[1];
                if (DanmuSettingsManager.getAlphaNext(current, result)) {
                    danmuSettingsManager.saveAlpha(result[0]);
                    updateDanmuOptionDisplay();
                    applyDanmuSettings();
                }
            });
        }
        if (btnFsDanmuSize != null) {
            btnFsDanmuSize.setOnClickListener(v -> {
                float current = danmuSettingsManager.getSize();
                float[] result = new float[1];
                if (DanmuSettingsManager.getSizeNext(current, result)) {
                    danmuSettingsManager.saveSize(result[0]);
                    updateDanmuOptionDisplay();
                    applyDanmuSettings();
                }
            });
        }
        if (btnFsDanmuLine != null) {
            btnFsDanmuLine.setOnClickListener(v -> {
                int current = danmuSettingsManager.getLine();
                int[] result = new int[1];
                if (DanmuSettingsManager.getLineNext(current, result)) {
                    danmuSettingsManager.saveLine(result[0]);
                    updateDanmuOptionDisplay();
                    applyDanmuSettings();
                }
            });
        }

        // 弹幕子选项按钮焦点监听（记忆最后聚焦的子选项）
        View.OnFocusChangeListener danmuFocusListener = (v, hasFocus) -> {
            if (hasFocus && !isRestoringFocus) {
                lastFocusedDanmuBtnId = v.getId();
            }
        };
        if (btnFsDanmuToggle != null) btnFsDanmuToggle.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuWhite != null) btnFsDanmuWhite.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuWindow != null) btnFsDanmuWindow.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuReset != null) btnFsDanmuReset.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuSpeed != null) btnFsDanmuSpeed.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuAlpha != null) btnFsDanmuAlpha.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuSize != null) btnFsDanmuSize.setOnFocusChangeListener(danmuFocusListener);
        if (btnFsDanmuLine != null) btnFsDanmuLine.setOnFocusChangeListener(danmuFocusListener);

        // 比例按钮（选项区域）
        activity.findViewById(R.id.btn_fs_ratio_original).setOnClickListener(v -> setRatio(RATIO_ORIGINAL));
        activity.findViewById(R.id.btn_fs_ratio_169).setOnClickListener(v -> setRatio(RATIO_16_9));
        activity.findViewById(R.id.btn_fs_ratio_43).setOnClickListener(v -> setRatio(RATIO_4_3));
        activity.findViewById(R.id.btn_fs_ratio_stretch).setOnClickListener(v -> setRatio(RATIO_FULL_STRETCH));
        activity.findViewById(R.id.btn_fs_ratio_crop).setOnClickListener(v -> setRatio(RATIO_FULL_CROP));

        // 解码按钮（选项区域）
        activity.findViewById(R.id.btn_fs_decode_hard).setOnClickListener(v -> setDecodeMode(DECODE_HARDWARE));
        activity.findViewById(R.id.btn_fs_decode_soft).setOnClickListener(v -> setDecodeMode(DECODE_SOFTWARE));

        // 内核切换按钮（选项区域）
        activity.findViewById(R.id.btn_fs_kernel_ijk).setOnClickListener(v -> {
            if (currentKernel == KERNEL_IJK) {
                Utils.showToast(activity, "当前已使用IJK内核", R.drawable.toast_smile);
                return;
            }
            setKernel(KERNEL_IJK);
        });
        activity.findViewById(R.id.btn_fs_kernel_exo).setOnClickListener(v -> {
            if (currentKernel == KERNEL_EXO) {
                Utils.showToast(activity, "当前已使用ExoPlayer内核", R.drawable.toast_smile);
                return;
            }
            setKernel(KERNEL_EXO);
        });
        activity.findViewById(R.id.btn_fs_kernel_system).setOnClickListener(v -> {
            if (currentKernel == KERNEL_SYSTEM) {
                Utils.showToast(activity, "当前已使用系统内核", R.drawable.toast_smile);
                return;
            }
            setKernel(KERNEL_SYSTEM);
        });

        // 进度条拖动监听
        sbFsProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && callback.isPlayerPrepared()) {
                    // 手动拖动时实时更新当前时间文字
                    tvFsCurrentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeekingFs = true;
                seekBarStartProgress = seekBar.getProgress(); // 记录拖动开始时进度
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                IVodPlayer player = callback.getPlayer();
                int pos = seekBar.getProgress();
                if (callback.isPlayerPrepared() && player != null) {
                    // 试看限制：拖动后不能超过限制位置
                    int trialLimit = callback.getTrialLimitPosition();
                    if (trialLimit > 0 && pos > trialLimit) {
                        pos = trialLimit;
                        seekBar.setProgress(pos);
                    }
                    player.seekTo(pos);
                    callback.onPlayerSeekTo(pos);
                    // 显示拖动快进/快退提示
                    int duration = player.getDuration();
                    boolean isForward = pos > seekBarStartProgress;
                    int iconRes = isForward ? R.drawable.inter_play_player_forward_ic : R.drawable.inter_play_player_rewind_ic;
                    showGestureHint(formatTime(pos) + " / " + formatTime(duration), iconRes);
                }
                isUserSeekingFs = false;
            }
        });
    }

    /**
     * 初始化手势监听器（全屏时处理触摸手势）
     */
    private void initGestureListener() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        View clickView = callback.getSmallWindowClickView();
        if (clickView == null) {
            clickView = callback.getPlayerContainer();
        }
        if (clickView == null) {
            return;
        }

        // 仅在全屏且无选项/功能面板时处理手势
        clickView.setOnTouchListener((v, event) -> {
            if (!isFullscreen) return false;
            if (isAnyPopupVisible()) return false;
            // 功能面板显示时手势不拦截
            if (isFunctionPanelVisible) return false;
            return handleGesture(event);
        });
    }

    // ==================== 手势处理方法 ====================

    /**
     * 处理手势事件 - 分离的触摸处理方法
     */
    private boolean handleGesture(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                return onTouchUp(event);
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel();
                return true;
        }
        return true;
    }

    /**
     * 触摸按下
     */
    private void onTouchDown(MotionEvent event) {
        touchStartX = event.getX();
        touchStartY = event.getY();
        touchStartTime = System.currentTimeMillis();
        touchMode = TOUCH_MODE_NONE;
        isTouchSeeking = false;

        // 记录起始进度
        IVodPlayer player = callback.getPlayer();
        touchStartPosition = (player != null && callback.isPlayerPrepared()) ? player.getCurrentPosition() : 0;

        // 停止自动隐藏检查
        stopAutoHideCheck();
        // 取消手势提示自动隐藏
        cancelGestureHintHide();
    }

    /**
     * 触摸移动
     */
    private void onTouchMove(MotionEvent event) {
        float curX = event.getX();
        float curY = event.getY();
        float dx = curX - touchStartX;
        float dy = curY - touchStartY;

        // 判断手势类型（首次超过阈值时）
        if (touchMode == TOUCH_MODE_NONE) {
            if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
                int screenWidth = getTouchScreenWidth();
                if (Math.abs(dx) > Math.abs(dy)) {
                    // 横向滑动：快进/快退
                    touchMode = TOUCH_MODE_SEEK;
                    isTouchSeeking = true;
                } else if (screenWidth > 0 && touchStartX < screenWidth / 2) {
                    // 左侧滑动：亮度
                    touchMode = TOUCH_MODE_BRIGHTNESS;
                    gestureBrightness = getCurrentBrightness();
                } else {
                    // 右侧滑动：音量
                    touchMode = TOUCH_MODE_VOLUME;
                    gestureVolume = getCurrentVolume();
                }
            }
        }

        // 处理滑动
        switch (touchMode) {
            case TOUCH_MODE_SEEK:
                handleSeekGesture(dx);
                break;
            case TOUCH_MODE_BRIGHTNESS:
                handleBrightnessGesture(dy);
                break;
            case TOUCH_MODE_VOLUME:
                handleVolumeGesture(dy);
                break;
        }
    }

    /**
     * 触摸抬起
     */
    private boolean onTouchUp(MotionEvent event) {
        long duration = System.currentTimeMillis() - touchStartTime;
        float dx = event.getX() - touchStartX;
        float dy = event.getY() - touchStartY;

        // 快速点击（短时间+小位移）
        if (Math.abs(dx) < TOUCH_SLOP && Math.abs(dy) < TOUCH_SLOP && duration < TAP_TIMEOUT) {
            // 检测双击
            long currentTime = System.currentTimeMillis();
            if (lastTapTime > 0
                    && currentTime - lastTapTime < DOUBLE_TAP_TIMEOUT
                    && Math.abs(event.getX() - lastTapX) < TOUCH_SLOP
                    && Math.abs(event.getY() - lastTapY) < TOUCH_SLOP) {
                // 双击：显示/隐藏功能面板
                lastTapTime = 0;
                if (pendingSingleTapRunnable != null) {
                    gestureHandler.removeCallbacks(pendingSingleTapRunnable);
                    pendingSingleTapRunnable = null;
                }
                if (isFunctionPanelVisible) {
                    hideFunctionPanel();
                } else {
                    showFunctionPanelForEpisode();
                }
            } else {
                // 首次点击，延迟处理单击
                lastTapTime = currentTime;
                lastTapX = event.getX();
                lastTapY = event.getY();
                if (pendingSingleTapRunnable != null) {
                    gestureHandler.removeCallbacks(pendingSingleTapRunnable);
                }
                pendingSingleTapRunnable = new Runnable() {
                    @Override
                    public void run() {
                        pendingSingleTapRunnable = null;
                        if (!isFsControlVisible) {
                            IVodPlayer player = callback.getPlayer();
                            if (player != null && callback.isPlayerPrepared()) {
                                if (player.isPlaying()) {
                                    player.pause();
                                    showFullscreenControl();
                                    showFsStatusIcon("PAUSE");
                                    callback.onPlayerPause();
                                } else {
                                    player.start();
                                    hideFsStatusIcon();
                                    hideFullscreenControl();
                                    callback.onPlayerResume();
                                }
                            }
                        } else {
                            hideFullscreenControl();
                        }
                    }
                };
                gestureHandler.postDelayed(pendingSingleTapRunnable, DOUBLE_TAP_TIMEOUT);
            }
        } else if (isTouchSeeking) {
            // 手势操作结束：执行最终跳转到手势目标位置
            IVodPlayer player = callback.getPlayer();
            if (player != null && callback.isPlayerPrepared()) {
                int duration2 = player.getDuration();
                if (duration2 > 0) {
                    int finalPos = Math.max(0, Math.min(duration2, gestureTargetPosition));
                    int trialLimit = callback.getTrialLimitPosition();
                    if (trialLimit > 0 && finalPos > trialLimit) {
                        finalPos = trialLimit;
                    }
                    targetSeekPosition = finalPos;
                    player.seekTo(finalPos);
                    callback.onPlayerSeekTo(finalPos);
                    lastSeekByKeyTime = System.currentTimeMillis(); // 复用keyseek冷却，保护progress更新
                    sbFsProgress.setProgress(finalPos);
                    tvFsCurrentTime.setText(formatTime(finalPos));
                }
            }
            isTouchSeeking = false;
        }
        touchMode = TOUCH_MODE_NONE;
        // 手势完成后恢复控制栏自动隐藏计时
        if (isFsControlVisible) {
            onUserInteraction();
        }
        return true;
    }

    /**
     * 触摸取消
     */
    private void onTouchCancel() {
        touchMode = TOUCH_MODE_NONE;
        isTouchSeeking = false;
        // 取消手势提示自动隐藏
        cancelGestureHintHide();
        // 恢复控制区自动隐藏计时
        if (isFsControlVisible) {
            onUserInteraction();
        }
    }

    /**
     * 处理快进/快退手势 - 更新目标位置并显示时间提示
     */
    private void handleSeekGesture(float dx) {
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return;
        int duration = player.getDuration();
        if (duration <= 0) return;
        int screenWidth = getTouchScreenWidth();
        if (screenWidth <= 0) return;
        // 滑动距离转换为时间偏移
        long offset = (long)(dx / screenWidth * duration);
        gestureTargetPosition = (int) Math.max(0, Math.min(duration, touchStartPosition + offset));
        // 快进时显示前进图标，快退时显示后退图标
        boolean isForward = dx > 0;
        int iconRes = isForward ? R.drawable.inter_play_player_forward_ic : R.drawable.inter_play_player_rewind_ic;
        showGestureHint(formatTime(gestureTargetPosition) + " / " + formatTime(duration), iconRes);
    }

    /**
     * 处理亮度手势
     */
    private void handleBrightnessGesture(float dy) {
        int screenHeight = getTouchScreenHeight();
        if (screenHeight <= 0) return;
        float deltaBrightness = -dy * 255f / screenHeight * 1.0f;
        float brightness = Math.max(0, Math.min(255, gestureBrightness + deltaBrightness));

        // 应用到窗口
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);

        int percent = (int)(brightness / 255f * 100);
        showGestureHint("亮度 " + percent + "%");
    }

    /**
     * 处理音量手势
     */
    private void handleVolumeGesture(float dy) {
        if (audioManager == null) return;
        int screenHeight = getTouchScreenHeight();
        if (screenHeight <= 0) return;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume <= 0) return;
        int volume = Math.max(0, Math.min(maxVolume, (int)(gestureVolume + -dy * maxVolume / screenHeight * 1.0f)));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int percent = (int)(volume * 100f / maxVolume);
        showGestureHint("音量 " + percent + "%");
    }

    /**
     * 获取触摸区域宽度（用于手势判断）- 使用当前窗口尺寸
     */
    private int getTouchScreenWidth() {
        int width = activity.getWindow().getDecorView().getWidth();
        if (width <= 0) {
            // fallback到显示指标
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    /**
     * 获取触摸区域高度
     */
    private int getTouchScreenHeight() {
        int height = activity.getWindow().getDecorView().getHeight();
        if (height <= 0) {
            height = activity.getResources().getDisplayMetrics().heightPixels;
        }
        return height;
    }

    /**
     * 获取当前亮度（0~255）
     */
    private float getCurrentBrightness() {
        try {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            float brightness = params.screenBrightness;
            if (brightness < 0) {
                // 跟随系统亮度时使用默认值
                return 128;
            }
            return brightness * 255f;
        } catch (Exception e) {
            return 128;
        }
    }

    /**
     * 获取当前音量
     */
    private int getCurrentVolume() {
        if (audioManager == null) return 0;
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 显示手势操作提示（亮度/音量），带自动隐藏
     */
    private void showGestureHint(String text) {
        showGestureHint(text, 0);
    }

    /**
     * 显示手势操作提示（带可选图标），带自动隐藏
     * @param iconResId 图标资源ID，0表示不显示图标
     */
    private void showGestureHint(String text, int iconResId) {
        if (llFsStatusContainer == null || tvFsSeekHint == null) return;
        if (ivFsStatus != null) {
            if (iconResId > 0) {
                ivFsStatus.setImageResource(iconResId);
                ivFsStatus.setVisibility(View.VISIBLE);
            } else {
                ivFsStatus.setVisibility(View.GONE);
            }
        }
        tvFsSeekHint.setText(text);
        tvFsSeekHint.setVisibility(View.VISIBLE);
        // 居中显示
        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) llFsStatusContainer.getLayoutParams();
        containerParams.gravity = Gravity.CENTER;
        llFsStatusContainer.setLayoutParams(containerParams);
        llFsStatusContainer.setVisibility(View.VISIBLE);
        // 取消之前的隐藏任务
        cancelGestureHintHide();
        // 设置自动隐藏
        gestureHintHideRunnable = new Runnable() {
            @Override
            public void run() {
                llFsStatusContainer.setVisibility(View.GONE);
                tvFsSeekHint.setVisibility(View.GONE);
                if (ivFsStatus != null) {
                    ivFsStatus.setVisibility(View.GONE);
                }
                gestureHintHideRunnable = null;
            }
        };
        llFsStatusContainer.postDelayed(gestureHintHideRunnable, GESTURE_HINT_HIDE_DELAY);
    }

    /**
     * 取消手势提示的自动隐藏
     */
    private void cancelGestureHintHide() {
        if (gestureHintHideRunnable != null && llFsStatusContainer != null) {
            llFsStatusContainer.removeCallbacks(gestureHintHideRunnable);
            gestureHintHideRunnable = null;
        }
    }

    /**
     * 保存原始亮度（进入全屏时调用）
     */
    private void saveOriginalBrightness() {
        try {
            originalBrightness = activity.getWindow().getAttributes().screenBrightness;
        } catch (Exception e) {
            originalBrightness = -1f; // -1表示使用系统默认
        }
    }

    /**
     * 恢复原始亮度（退出全屏时调用）
     */
    private void restoreBrightness() {
        try {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = originalBrightness;
            activity.getWindow().setAttributes(params);
        } catch (Exception e) {
            Logger.d("VodFsController", "restoreBrightness error: " + e.getMessage());
        }
    }

    // ==================== 全屏控制 ====================
    public void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    public void enterFullscreen() {
        if (isFullscreen) return;
        isFullscreen = true;
        Logger.d("VodFsController", "enterFullscreen");

        // 进入全屏时保存当前亮度
        saveOriginalBrightness();

        // 保存全屏前的焦点（退出全屏时恢复）
        mFocusBeforeFullscreen = activity.getCurrentFocus();

        // 保存全屏前的小窗窗口LayoutParams（退出全屏时恢复）
        mSmallWindowParams = (FrameLayout.LayoutParams) callback.getPlayerContainer().getLayoutParams();

        // 隐藏内容区域
        callback.getContentView().setVisibility(View.INVISIBLE);

        // 进入全屏时，显示播放器容器（即使小窗被禁用）
        View pc = callback.getPlayerContainer();
        pc.setVisibility(View.VISIBLE);
        // 保证video_box在全屏时可见
        callback.getVideoBox().setVisibility(View.VISIBLE);

        // 设置全屏时播放器容器填充整个屏幕
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        playerParams.setMargins(0, 0, 0, 0);
        pc.setLayoutParams(playerParams);

        // 隐藏小窗控制条
        View pcv = callback.getPlayerControlView();
        if (pcv != null) {
            pcv.setVisibility(View.GONE);
        }
        llFullscreenControl.setVisibility(View.VISIBLE);

        // 移除小窗模式下的聚焦描边
        View smallWindowClickView = callback.getSmallWindowClickView();
        if (smallWindowClickView != null) {
            smallWindowClickView.setBackground(null);
        }

        // 更新标题和剧集名
        updateFsInfo();

        // 隐藏系统UI
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // 隐藏所有操作栏，等待按键呼出
        hideFullscreenControl();

        // 初始化进度条（设置max和当前progress）
        final IVodPlayer player = callback.getPlayer();
        if (callback.isPlayerPrepared() && player != null) {
            int currentPos = player.getCurrentPosition();
            int duration = player.getDuration();
            if (duration > 0) {
                sbFsProgress.setMax(duration);
                sbFsProgress.setProgress(currentPos);
                // 初始化缓冲进度
                int buffer = player.getBufferPercentage();
                if (buffer > 0) {
                    sbFsProgress.setSecondaryProgress((int)(duration * buffer / 100f));
                }
                tvFsCurrentTime.setText(formatTime(currentPos));
                tvFsTotalTime.setText(formatTime(duration));
            }
        }

        // 按已保存的比例重新设置画面显示
        pc.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.setResizeMode(currentRatio);
                }
            }
        });

        // 重置UI状态（防止从上次全屏的残留状态进入）
        hideFunctionPanel();
        updatePlayPauseIcon(player != null && player.isPlaying());

        // 同步功能面板的当前状态（防止显示旧值）
        if (player != null) {
            currentSpeed = player.getSpeed();
        }

        // 同步解码方式到播放器
        if (player != null) {
            player.setDecodeMode(currentDecodeMode);
        }

        // 同步弹幕开关状态
        isDanmakuEnabled = callback.isDanmakuEnabled();

        // 同步内核状态
        currentKernel = callback.getCurrentKernel();

        // 启动时钟
        startClockUpdate();

        callback.onFullscreenChanged(true);
    }

    public void exitFullscreen() {
        if (!isFullscreen) return;
        isFullscreen = false;
        Logger.d("VodFsController", "exitFullscreen");

        // 退出全屏时恢复原始亮度
        restoreBrightness();

        // 停止时钟
        stopClockUpdate();

        llFullscreenControl.setVisibility(View.GONE);
        hideFunctionPanel();
        isFsControlVisible = false;
        hideMiniProgress();

        // 恢复全屏前的状态
        callback.getContentView().setVisibility(View.VISIBLE);

        // 小窗启用时恢复小窗，否则隐藏播放器容器
        View pc = callback.getPlayerContainer();
        if (callback.isSmallWindowEnabled()) {
            // 小窗模式启用时，恢复小窗位置
            if (mSmallWindowParams != null) {
                pc.setLayoutParams(mSmallWindowParams);
            }
            // 恢复小窗尺寸后，重新应用画面比例
            final IVodPlayer player = callback.getPlayer();
            pc.post(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        player.setResizeMode(currentRatio);
                    }
                }
            });
        } else {
            // 小窗模式禁用：退出全屏后隐藏播放器容器
            pc.setVisibility(View.GONE);
            // 同时暂停视频
            IVodPlayer player = callback.getPlayer();
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        // 恢复系统UI
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // 恢复小窗模式下的聚焦描边
        View smallWindowClickView = callback.getSmallWindowClickView();
        if (smallWindowClickView != null && callback.isSmallWindowEnabled()) {
            smallWindowClickView.setBackgroundResource(R.drawable.selector_small_window_focus);
        }

        // 恢复进入全屏前的焦点
        if (mFocusBeforeFullscreen != null) {
            mFocusBeforeFullscreen.requestFocus();
            mFocusBeforeFullscreen = null;
        } else {
            // 如果没有保存的焦点，fallback到全屏按钮
            View btnFs = callback.getBtnFullscreen();
            if (btnFs != null) btnFs.requestFocus();
        }

        callback.onFullscreenChanged(false);
    }

    /**
     * 返回键处理：功能面板显示时关闭面板，否则退出全屏
     */
    public boolean onKeyDown(int keyCode) {
        if (!isFullscreen) return false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFunctionPanelVisible) {
                hideFunctionPanel();
                return true;
            }
            exitFullscreen();
            return true;
        }
        return false;
    }

    // ==================== 全屏控制栏 ====================

    public void updateFsInfo() {
        tvFsTitle.setText(callback.getVodName() != null ? callback.getVodName() : "");
        int episodeNum = callback.getCurrentEpisodeIndex() + 1;
        tvFsEpisode.setText("第" + episodeNum + "集");
    }

    public void showFullscreenControl() {
        isFsControlVisible = true;
        llFsTopBar.setVisibility(View.VISIBLE);
        llFsBottomBar.setVisibility(View.VISIBLE);

        IVodPlayer player = callback.getPlayer();
        boolean isPlaying = player != null && player.isPlaying();
        if (!isPlaying) {
            showFsStatusIcon("PAUSE");
        }
        updatePlayPauseIcon(isPlaying);
        hideMiniProgress();

        onUserInteraction();
    }

    public void hideFullscreenControl() {
        isFsControlVisible = false;
        stopAutoHideCheck();
        llFsTopBar.setVisibility(View.GONE);
        llFsBottomBar.setVisibility(View.GONE);
        hideFunctionPanel();

        // 播放中（非暂停状态）时隐藏状态栏图标
        IVodPlayer player = callback.getPlayer();
        boolean isPlaying = player != null && player.isPlaying();
        if (isPlaying) {
            hideFsStatusIcon();
        }
        // 控制栏隐藏后显示精简进度条
        showMiniProgress();
    }

    public void showFsStatusIcon(String status) {
        showFsStatusIcon(status, null);
    }

    public void showFsStatusIcon(String status, String extra) {
        if (ivFsStatus == null) return;
        if (llFsStatusContainer == null) return;
        if ("PAUSE".equals(status)) {
            ivFsStatus.setImageResource(R.drawable.inter_play_player_pause_ic);
            // 暂停状态图标居中显示
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) llFsStatusContainer.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            llFsStatusContainer.setLayoutParams(lp);
            if (tvFsSeekHint != null) tvFsSeekHint.setVisibility(View.GONE);
            llFsStatusContainer.setVisibility(View.VISIBLE);
        } else {
            // 非暂停状态：隐藏状态栏图标
            hideFsStatusIcon();
        }
    }

    public void hideFsStatusIcon() {
        if (llFsStatusContainer == null) return;
        llFsStatusContainer.setVisibility(View.GONE);
    }

    /**
     * 显示播放器tip（如试看提示）
     * @param tipText 要显示的文字
     * @param durationMs 显示时长（毫秒）
     */
    public void showPlayerTip(String tipText, long durationMs) {
        if (llFsStatusContainer == null || tvFsSeekHint == null) return;
        if (ivFsStatus != null) ivFsStatus.setVisibility(View.GONE);
        tvFsSeekHint.setText(tipText);
        tvFsSeekHint.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) llFsStatusContainer.getLayoutParams();
        containerParams.gravity = Gravity.CENTER;
        llFsStatusContainer.setLayoutParams(containerParams);
        llFsStatusContainer.setVisibility(View.VISIBLE);
        // 取消之前的隐藏任务
        if (seekHintHideRunnable != null) {
            llFsStatusContainer.removeCallbacks(seekHintHideRunnable);
        }
        // 设置自动隐藏
        final long finalDurationMs = durationMs;
        seekHintHideRunnable = new Runnable() {
            @Override
            public void run() {
                llFsStatusContainer.setVisibility(View.GONE);
                tvFsSeekHint.setVisibility(View.GONE);
                seekHintHideRunnable = null;
            }
        };
        llFsStatusContainer.postDelayed(seekHintHideRunnable, finalDurationMs);
    }

    // ==================== 全屏功能面板 ====================

    public void showFunctionPanel() {
        // 隐藏控制栏（但不退出全屏），显示功能面板
        if (isFsControlVisible) {
            isFsControlVisible = false;
            stopAutoHideCheck();
            llFsTopBar.setVisibility(View.GONE);
            llFsBottomBar.setVisibility(View.GONE);
        }
        isFunctionPanelVisible = true;
        flFsFunctionPanel.setVisibility(View.VISIBLE);
        // 恢复焦点期间不执行焦点状态保存
        isRestoringFocus = true;
        // 恢复上次的选项类型
        showOptionArea(lastFocusedOptionType, false); // 焦点由下方延迟任务控制
        updateFunctionButtonSelection(); // 更新功能按钮选中状态
        // 延迟恢复焦点
        if (showFuncPanelFocusRunnable != null) {
            flFsFunctionPanel.removeCallbacks(showFuncPanelFocusRunnable);
        }
        showFuncPanelFocusRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    View target;
                    // 优先聚焦上次选中的功能按钮
                    if (lastFocusedFuncButtonId != 0) {
                        target = activity.findViewById(lastFocusedFuncButtonId);
                        // 如果按钮不存在或不可见，fallback到选集按钮
                        if (target == null || target.getVisibility() != View.VISIBLE) {
                            target = btnFsFuncEpisode;
                        }
                        if (target != null) target.requestFocus();
                    } else {
                        if (btnFsFuncEpisode != null) btnFsFuncEpisode.requestFocus();
                    }
                } finally {
                    isRestoringFocus = false;
                    // 恢复焦点完成后刷新自动隐藏计时
                    onUserInteraction();
                }
            }
        };
        flFsFunctionPanel.postDelayed(showFuncPanelFocusRunnable, 80);
    }

    // 功能面板焦点恢复：缓存runnable以便onDestroy清理
    private Runnable showFuncPanelFocusRunnable;
    // 选集面板焦点恢复：缓存runnable以便onDestroy清理
    private Runnable showFuncPanelForEpFocusRunnable;

    public void hideFunctionPanel() {
        // 隐藏面板前保存当前焦点（用于下次打开时恢复）
        if (!isRestoringFocus) {
            saveFocusState();
        }
        isFunctionPanelVisible = false;
        if (flFsFunctionPanel != null) {
            flFsFunctionPanel.setVisibility(View.GONE);
        }
        hideOptionArea();
        // 重置自动隐藏计时
        onUserInteraction();
    }

    // ==================== 分段选集 ====================

    /**
     * 刷新选集标签（第一行）和当前标签的集数（第二行）
     * 标签数量根据集数动态变化
     */
    private void refreshEpisodePanel() {
        if (llFsEpisodeRangeContainer == null || llFsEpisodeGridContainer == null) return;
        llFsEpisodeRangeContainer.removeAllViews();
        llFsEpisodeGridContainer.removeAllViews();

        List<VodUrlList> episodes = callback.getCurrentEpisodes();
        if (episodes == null || episodes.isEmpty()) return;

        final int total = episodes.size();
        final int tagCount = (total + EPISODES_PER_TAG - 1) / EPISODES_PER_TAG;

        // 生成标签按钮
        for (int i = 0; i < tagCount; i++) {
            final int tagIndex = i;
            int start = i * EPISODES_PER_TAG + 1;
            int end = Math.min((i + 1) * EPISODES_PER_TAG, total);
            String tagText = start + "-" + end;

            TextView tagView = new TextView(activity);
            tagView.setText(tagText);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_16));
            tagView.setTextColor(0xFFFFFFFF);
            tagView.setGravity(Gravity.CENTER);
            tagView.setBackgroundResource(R.drawable.bg_fs_func_btn);

            // 设置下横线指示器（选中时显示）
            if (i == currentEpisodeTagIndex) {
                Drawable indicator = activity.getResources().getDrawable(R.drawable.bg_tag_bottom_indicator);
                indicator.setBounds(0, 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_20),
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_3));
                tagView.setCompoundDrawables(null, null, null, indicator);
                tagView.setCompoundDrawablePadding(0);
            } else {
                tagView.setCompoundDrawables(null, null, null, null);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_36));
            lp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_8);
            tagView.setLayoutParams(lp);
            tagView.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_16), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_16), 0);

            tagView.setFocusable(true);
            tagView.setFocusableInTouchMode(true);
            tagView.setClickable(true);
            tagView.setId(BASE_TAG_BTN_ID + tagIndex);

            // 焦点缩放动画
            tagView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    FocusAnimationUtil.scaleToFocus(v, 1.04f, false);
                } else {
                    FocusAnimationUtil.scaleToNormal(v, false);
                }
            });

            // 标签点击：切换到对应标签并刷新集数
            tagView.setOnClickListener(v -> {
                if (currentEpisodeTagIndex != tagIndex) {
                    currentEpisodeTagIndex = tagIndex;
                    refreshEpisodePanel();
                    focusEpisodeGrid(0);
                }
            });

            tagView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (tagIndex < tagCount - 1) {
                        View nextTab = llFsEpisodeRangeContainer.getChildAt(tagIndex + 1);
                        if (nextTab != null) nextTab.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (tagIndex > 0) {
                        View prevTab = llFsEpisodeRangeContainer.getChildAt(tagIndex - 1);
                        if (prevTab != null) prevTab.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (llFsEpisodeGridContainer != null && llFsEpisodeGridContainer.getChildCount() > 0) {
                        // 尝试聚焦到当前播放集，找不到则聚焦第一个
                        int currentGridIdx = callback.getCurrentEpisodeIndex() - currentEpisodeTagIndex * EPISODES_PER_TAG;
                        if (currentGridIdx >= 0 && currentGridIdx < llFsEpisodeGridContainer.getChildCount()) {
                            View target = llFsEpisodeGridContainer.getChildAt(currentGridIdx);
                            if (target != null) { target.requestFocus(); return true; }
                        }
                        llFsEpisodeGridContainer.getChildAt(0).requestFocus();
                        return true;
                    }
                }
                return false;
            });

            llFsEpisodeRangeContainer.addView(tagView);
        }

        // 生成当前标签对应的集数按钮
        final int start = currentEpisodeTagIndex * EPISODES_PER_TAG;
        final int end = Math.min(start + EPISODES_PER_TAG, total);
        final int currentPlayingIndex = callback.getCurrentEpisodeIndex();

        for (int i = start; i < end; i++) {
            final VodUrlList episode = episodes.get(i);
            final boolean isCurrentPlaying = (i == currentPlayingIndex);
            final int episodeIndex = i;

            // 使用 item_vod_episode 布局（带播放中图标）
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_vod_episode, llFsEpisodeGridContainer, false);

            TextView episodeName = (TextView) itemView.findViewById(R.id.tv_episode_text);
            episodeName.setText(episode.getTitle());
            episodeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_16));

            // 使用右边距实现间隔
            LinearLayout.LayoutParams epLp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            epLp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_8);
            itemView.setLayoutParams(epLp);

            // 设置焦点和点击
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
            itemView.setClickable(true);
            itemView.setId(BASE_EP_BTN_ID + (i - start)); // 为每个分集按钮固定ID，用于焦点导航

            // 显示/隐藏播放中图标并设置状态
            ImageView iv_playing = (ImageView) itemView.findViewById(R.id.iv_episode_playing);
            if (isCurrentPlaying) {
                itemView.setSelected(true);
                itemView.setBackgroundResource(R.drawable.bg_episode_btn);
                episodeName.setTextColor(0xFFFFFFFF);
                if (iv_playing != null) {
                    iv_playing.setImageResource(R.drawable.anim_playing_indicator_new);
                    iv_playing.setVisibility(View.VISIBLE);
                    Drawable drawable = iv_playing.getDrawable();
                    if (drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).start();
                    }
                }
            } else {
                itemView.setSelected(false);
                itemView.setBackgroundResource(R.drawable.bg_fs_option_item);
                episodeName.setTextColor(0xFFFFFFFF);
                if (iv_playing != null) {
                    iv_playing.setVisibility(View.GONE);
                    Drawable drawable = iv_playing.getDrawable();
                    if (drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).stop();
                    }
                    iv_playing.setImageDrawable(null);
                }
            }

            // 焦点缩放动画
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    FocusAnimationUtil.scaleToFocus(v, 1.04f, false);
                } else {
                    FocusAnimationUtil.scaleToNormal(v, false);
                }
            });

            // 存储集数索引到view
            itemView.setTag("episode_" + i);
            itemView.setOnClickListener(v -> {
                if (episodeIndex == callback.getCurrentEpisodeIndex()) {
                    // 当前集：点击直接重播（跳到0时间并继续播放）
                    IVodPlayer player = callback.getPlayer();
                    if (player != null) {
                        player.seekTo(0);
                        player.start();
                    }
                    Utils.showToast(activity, "重播", R.drawable.toast_smile);
                    hideFunctionPanel();
                } else {
                    // 其他集：切换播放
                    callback.playEpisodeManually(episodeIndex);
                    hideFunctionPanel();
                }
            });

            llFsEpisodeGridContainer.addView(itemView);
        }

        // 设置标签行和集数行的上下导航
        View firstItem = llFsEpisodeGridContainer.getChildCount() > 0
                ? llFsEpisodeGridContainer.getChildAt(0) : null;
        // 当前标签按钮（供集数行向上导航用）
        View currentTab = llFsEpisodeRangeContainer.getChildCount() > currentEpisodeTagIndex
                ? llFsEpisodeRangeContainer.getChildAt(currentEpisodeTagIndex) : null;

        // 标签设置 nextFocusDown -> 第一集
        if (firstItem != null) {
            for (int i = 0; i < llFsEpisodeRangeContainer.getChildCount(); i++) {
                View tab = llFsEpisodeRangeContainer.getChildAt(i);
                if (tab != null) tab.setNextFocusDownId(firstItem.getId());
            }
        }

        // 集数设置 nextFocusUp -> 当前标签
        if (currentTab != null) {
            for (int i = 0; i < llFsEpisodeGridContainer.getChildCount(); i++) {
                llFsEpisodeGridContainer.getChildAt(i).setNextFocusUpId(currentTab.getId());
            }
        }

        if (firstItem != null && !isViewInFunctionButtonRow(activity.getCurrentFocus())) {
            firstItem.requestFocus();
        }
    }

    /**
     * 聚焦集数行中指定位置的按钮（-1表示最后一个）
     */
    private void focusEpisodeGrid(final int targetPosition) {
        llFsEpisodeGridContainer.post(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                int childCount = llFsEpisodeGridContainer.getChildCount();
                if (childCount > 0) {
                    // 左划时 targetPosition=-1，应该选中最后一个
                    int target;
                    if (targetPosition == -1) {
                        target = childCount - 1;
                    } else {
                        target = Math.min(targetPosition, childCount - 1);
                    }
                    View targetView = llFsEpisodeGridContainer.getChildAt(target);
                    if (targetView != null) {
                        targetView.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * 刷新播放源列表
     */
    private void refreshSourcePanel() {
        if (llFsSourceContainer == null) return;
        llFsSourceContainer.removeAllViews();

        List<VodUrl> sources = callback.getSourceList();
        if (sources == null || sources.isEmpty()) return;

        final int currentSourceIndex = callback.getCurrentSourceIndex();
        for (int i = 0; i < sources.size(); i++) {
            VodUrl source = sources.get(i);
            TextView sourceView = new TextView(activity);
            String name = source.getName();
            if (TextUtils.isEmpty(name)) {
                name = "源" + (i + 1);
            }
            sourceView.setText(name);
            sourceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_16));
            sourceView.setTextColor(0xFFFFFFFF);
            sourceView.setGravity(Gravity.CENTER);
            sourceView.setBackgroundResource(R.drawable.bg_fs_option_item);
            if (i == currentSourceIndex) {
                setCheckIcon(sourceView);
                sourceView.setSelected(true);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_44));
            lp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_8);
            sourceView.setLayoutParams(lp);
            sourceView.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_16), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_16), 0);

            sourceView.setFocusable(true);
            sourceView.setFocusableInTouchMode(true);
            sourceView.setClickable(true);
            sourceView.setSingleLine(true);
            sourceView.setNextFocusUpId(R.id.btn_fs_func_switch_source);

            final int sourceIndex = i;
            sourceView.setOnClickListener(v -> {
                if (sourceIndex == currentSourceIndex) {
                    Utils.showToast(activity, "当前已使用此线路", R.drawable.toast_smile);
                } else {
                    callback.switchSource(sourceIndex);
                    hideFunctionPanel();
                }
            });

            llFsSourceContainer.addView(sourceView);
        }
    }

    /**
     * 直接设置倍速（不弹窗）
     */
    public void setSpeed(float speed) {
        if (Math.abs(speed - currentSpeed) < 0.001f) {
            Utils.showToast(activity, "当前已使用此倍速", R.drawable.toast_smile);
            return;
        }
        setSpeedSilent(speed);
        updateFunctionPanelSpeedSelection();
        Utils.showToast(activity, "倍速: " + formatSpeedText(speed), R.drawable.toast_smile);
    }

    /**
     * 静默设置倍速（不弹Toast）
     */
    public void setSpeedSilent(float speed) {
        currentSpeed = speed;
        if (btnFsFuncSpeed != null) btnFsFuncSpeed.setText("倍速:" + formatSpeedText(speed));
        IVodPlayer player = callback.getPlayer();
        if (player != null) player.setSpeed(speed);
    }

    /**
     * 直接设置比例（不弹窗）
     */
    public void setRatio(int ratio) {
        if (ratio == currentRatio) {
            Utils.showToast(activity, "当前已使用此比例", R.drawable.toast_smile);
            return;
        }
        setRatioSilent(ratio);
        updateRatioSelection();
    }

    /**
     * 静默设置比例（不弹Toast）
     */
    public void setRatioSilent(int ratio) {
        currentRatio = ratio;
        if (btnFsFuncRatio != null) btnFsFuncRatio.setText("比例:" + RATIO_LABELS[ratio]);

        // 应用到播放器
        IVodPlayer player = callback.getPlayer();
        if (player != null) {
            player.setResizeMode(ratio);
        }

        // 保存比例设置
        SharedPreferences sp = callback.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        if (ratio >= 0 && ratio < RATIO_VALUE_STRINGS.length) {
            editor.putString(SP_KEY_PLAY_RATIO, RATIO_VALUE_STRINGS[ratio]);
        }
        editor.apply();

        callback.onRatioChanged(ratio);
    }

    /**
     * 直接设置解码方式（不弹窗）
     */
    public void setDecodeMode(int mode) {
        if (mode == currentDecodeMode) {
            Utils.showToast(activity, "当前已使用此解码模式", R.drawable.toast_smile);
            return;
        }
        currentDecodeMode = mode;
        if (btnFsFuncDecode != null) btnFsFuncDecode.setText("解码:" + (mode == DECODE_HARDWARE ? "硬解" : "软解"));
        updateDecodeSelection();

        // 应用解码模式到播放器
        IVodPlayer player = callback.getPlayer();
        if (player != null) {
            player.setDecodeMode(mode);
        }

        // 保存设置到 SharedPreferences
        SharedPreferences sp = callback.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // mIsHwDecode key（int: 1=硬解，0=软解）
        editor.putInt(SP_KEY_MIS_HW_DECODE, mode == DECODE_HARDWARE ? 1 : 0);
        // 字符串 key
        editor.putString(SP_KEY_PLAY_DECODE, mode == DECODE_HARDWARE ? "硬解码" : "软解码");
        editor.apply();

        Utils.showToast(activity, "解码: " + (mode == DECODE_HARDWARE ? "硬解" : "软解"), R.drawable.toast_smile);

        // IJK内核：切换解码方式后，重播当前集以应用新配置
        if (player != null && player instanceof IjkVodPlayer) {
            Logger.d("VodFsController", "解码模式切换，重播当前集以应用新配置: " + (mode != DECODE_HARDWARE ? "软解" : "硬解"));
            callback.replayCurrentEpisodeKeepPosition();
        }
    }

    /**
     * 直接设置内核（不弹窗）
     */
    public void setKernel(int kernel) {
        if (kernel == currentKernel) {
            Utils.showToast(activity, "当前已使用此内核", R.drawable.toast_smile);
            return;
        }
        currentKernel = kernel;
        if (btnFsFuncKernel != null) btnFsFuncKernel.setText("内核:" + getKernelShortName(kernel));
        updateKernelSelection();

        Utils.showToast(activity, "正在切换到" + getKernelFullName(kernel) + "内核", R.drawable.toast_smile);
        callback.switchKernel(kernel);
    }

    /**
     * 切换弹幕开关
     */
    private void toggleDanmakuDisplay() {
        isDanmakuEnabled = callback.toggleDanmaku();

        if (btnFsFuncDanmaku != null) btnFsFuncDanmaku.setText("弹幕:" + (isDanmakuEnabled ? "开" : "关"));

        String msg = "弹幕已" + (isDanmakuEnabled ? "开启" : "关闭");
        Utils.showToast(activity, msg, R.drawable.toast_smile);
    }

    private void updateRatioSelection() {
        int[] ratioIds = {R.id.btn_fs_ratio_original, R.id.btn_fs_ratio_169, R.id.btn_fs_ratio_43,
                          R.id.btn_fs_ratio_stretch, R.id.btn_fs_ratio_crop};
        int[] ratioValues = {RATIO_ORIGINAL, RATIO_16_9,
                             RATIO_4_3, RATIO_FULL_STRETCH, RATIO_FULL_CROP};

        for (int i = 0; i < ratioIds.length; i++) {
            TextView btn = activity.findViewById(ratioIds[i]);
            if (btn != null) {
                if (ratioValues[i] == currentRatio) {
                    setCheckIcon(btn);
                    btn.setSelected(true);
                } else {
                    removeCheckIcon(btn);
                    btn.setSelected(false);
                }
            }
        }
    }

    private void updateDecodeSelection() {
        TextView btnHard = activity.findViewById(R.id.btn_fs_decode_hard);
        TextView btnSoft = activity.findViewById(R.id.btn_fs_decode_soft);
        if (btnHard != null) {
            if (currentDecodeMode == DECODE_HARDWARE) {
                setCheckIcon(btnHard);
                btnHard.setSelected(true);
            } else {
                removeCheckIcon(btnHard);
                btnHard.setSelected(false);
            }
        }
        if (btnSoft != null) {
            if (currentDecodeMode == DECODE_SOFTWARE) {
                setCheckIcon(btnSoft);
                btnSoft.setSelected(true);
            } else {
                removeCheckIcon(btnSoft);
                btnSoft.setSelected(false);
            }
        }
    }

    private void updateKernelSelection() {
        TextView btnIjk = activity.findViewById(R.id.btn_fs_kernel_ijk);
        TextView btnExo = activity.findViewById(R.id.btn_fs_kernel_exo);
        TextView btnSystem = activity.findViewById(R.id.btn_fs_kernel_system);
        if (btnIjk != null) {
            if (currentKernel == KERNEL_IJK) {
                setCheckIcon(btnIjk);
                btnIjk.setSelected(true);
            } else {
                removeCheckIcon(btnIjk);
                btnIjk.setSelected(false);
            }
        }
        if (btnExo != null) {
            if (currentKernel == KERNEL_EXO) {
                setCheckIcon(btnExo);
                btnExo.setSelected(true);
            } else {
                removeCheckIcon(btnExo);
                btnExo.setSelected(false);
            }
        }
        if (btnSystem != null) {
            if (currentKernel == KERNEL_SYSTEM) {
                setCheckIcon(btnSystem);
                btnSystem.setSelected(true);
            } else {
                removeCheckIcon(btnSystem);
                btnSystem.setSelected(false);
            }
        }
    }

    private String getKernelShortName(int kernel) {
        switch (kernel) {
            case KERNEL_EXO: return "Exo";
            case KERNEL_SYSTEM: return "系统";
            default: return "IJK";
        }
    }

    private String getKernelFullName(int kernel) {
        switch (kernel) {
            case KERNEL_EXO: return "ExoPlayer";
            case KERNEL_SYSTEM: return "系统";
            default: return "IJK";
        }
    }

    private String formatSpeedText(float speed) {
        if (Math.abs(speed - (int)speed) < 0.001f) {
            return (int)speed + ".0x";
        }
        String str = String.valueOf(speed);
        if (str.endsWith("0")) {
            str = str.substring(0, str.length() - 1);
        }
        return str + "x";
    }

    private void updateFunctionPanelSpeedSelection() {
        TextView[] btns = {btnFsPanelSpeed05, btnFsPanelSpeed075, btnFsPanelSpeed10, btnFsPanelSpeed125, btnFsPanelSpeed15, btnFsPanelSpeed20};
        for (int i = 0; i < btns.length; i++) {
            if (btns[i] != null) {
                boolean isSel = Math.abs(SPEED_VALUES[i] - currentSpeed) < 0.001f;
                btns[i].setSelected(isSel);
                if (isSel) {
                    setCheckIcon(btns[i]);
                } else {
                    removeCheckIcon(btns[i]);
                }
            }
        }
    }

    /**
     * 更新精简进度条（全屏）
     * 随播放进度刷新
     */
    public void updateMiniProgress() {
        if (miniProgressBar == null || !miniProgressEnabled || !isFullscreen) return;
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return;
        int currentPos = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            int progress = (int) (currentPos * 100L / duration);
            miniProgressBar.setProgress(progress);
            // 更新缓冲进度
            int bufferPercent = player.getBufferPercentage();
            miniProgressBar.setSecondaryProgress(bufferPercent);
        }
    }

    private static final int BASE_TAG_BTN_ID = 0x200000;   // 标签按钮 ID 基址
    private static final int BASE_EP_BTN_ID  = 0x300000;   // 集数按钮 ID 基址

    public void showMiniProgress() {
        if (miniProgressBar != null && miniProgressEnabled && isFullscreen) {
            miniProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideMiniProgress() {
        if (miniProgressBar != null) {
            miniProgressBar.setVisibility(View.GONE);
        }
    }

    public void updateProgress(int currentPos, int duration) {
        if (!isUserSeekingFs && isFullscreen) {
            // seek 后短时间内保持显示目标位置，避免进度回跳
            boolean inSeekCooldown = System.currentTimeMillis() - lastSeekByKeyTime < SEEK_BY_KEY_COOLDOWN;
            if (inSeekCooldown) {
                if (targetSeekPosition >= 0 && duration > 0) {
                    if (sbFsProgress.getMax() != duration) sbFsProgress.setMax(duration);
                    sbFsProgress.setProgress(targetSeekPosition);
                    tvFsCurrentTime.setText(formatTime(targetSeekPosition));
                    tvFsTotalTime.setText(formatTime(duration));
                }
                return;
            }
            // 已到达目标位置附近(偏差<=2秒)，清空目标，使用实际位置
            if (targetSeekPosition >= 0) {
                if (Math.abs(currentPos - targetSeekPosition) <= 2000) {
                    targetSeekPosition = -1;
                } else {
                    // 偏差过大：继续显示目标位置，并再延长约1秒冷却
                    lastSeekByKeyTime = System.currentTimeMillis() - SEEK_BY_KEY_COOLDOWN + 1000L;
                    if (duration > 0) {
                        if (sbFsProgress.getMax() != duration) sbFsProgress.setMax(duration);
                        sbFsProgress.setProgress(targetSeekPosition);
                        tvFsCurrentTime.setText(formatTime(targetSeekPosition));
                        tvFsTotalTime.setText(formatTime(duration));
                    }
                    return; // 跳过后续 setProgress，避免回退
                }
            }
            if (duration > 0) {
                // 实时更新最大进度
                if (sbFsProgress.getMax() != duration) sbFsProgress.setMax(duration);
                // 更新主进度
                sbFsProgress.setProgress(currentPos);
                // 更新缓冲进度
                if (lastBufferPercent > 0) {
                    sbFsProgress.setSecondaryProgress((int) (duration * lastBufferPercent / 100f));
                }
                tvFsCurrentTime.setText(formatTime(currentPos));
                tvFsTotalTime.setText(formatTime(duration));
            }

            // 画质标签为空时才尝试填充
            if (tvFsQuality != null && tvFsQuality.getVisibility() == View.VISIBLE) {
                if (tvFsQuality.getText().toString().isEmpty()) {
                    updateVideoQuality();
                }
            }
        }
        // 检查是否需要跳过片尾（防误触：需连续满足3次progress回调才真正触发）
        if (!isUserSeekingFs) {
            checkSkipTail();
        }
        // 同步刷新精简进度条
        updateMiniProgress();
    }

    /**
     * 同步更新缓冲进度到底部进度条
     */
    public void updateBufferProgress(int bufferPercent) {
        lastBufferPercent = bufferPercent;
        if (isFullscreen && sbFsProgress != null) {
            if (bufferPercent >= 0) {
                IVodPlayer player = callback.getPlayer();
                int duration = (player != null) ? player.getDuration() : 0;
                if (duration > 0) {
                    if (sbFsProgress.getMax() != duration) sbFsProgress.setMax(duration);
                    sbFsProgress.setSecondaryProgress((int) (duration * bufferPercent / 100f));
                }
            }
        }
    }

    // ==================== 选中图标 ====================
    private void setCheckIcon(TextView tv) {
        if (tv == null) return;
        removeCheckIcon(tv);
        CharSequence text = tv.getText();
        String str = text.toString();

        // 在文本前添加选中图标
        Drawable d = activity.getResources().getDrawable(R.drawable.vodplayer_dynamic_setting_radio_item_check_icon_normal);
        int size = (int)(tv.getTextSize() + 0.5f);
        d.setBounds(0, 0, size, size);

        SpannableStringBuilder ssb = new SpannableStringBuilder("\u2009" + str);
        // 使用自定义的居中ImageSpan
        ssb.setSpan(new CenteredImageSpan(d, tv), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);
    }

    private void removeCheckIcon(TextView tv) {
        if (tv == null) return;
        CharSequence text = tv.getText();
        String str = text.toString();
        // 首字符为细空格时即为选中图标占位，移除之
        if (str.startsWith("\u2009")) {
            tv.setText(str.substring(1));
        }
    }

    /**
     * 按目标高度等比缩放图标
     */
    private Drawable scaleDrawable(int resId, int targetHeight) {
        Drawable drawable = activity.getResources().getDrawable(resId);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            drawable.setBounds(0, 0, (int) (intrinsicWidth * ((float) targetHeight / intrinsicHeight) + 0.5f), targetHeight);
        } else {
            drawable.setBounds(0, 0, targetHeight, targetHeight);
        }
        return drawable;
    }

    /**
     * 自定义居中ImageSpan
     */
    private static class CenteredImageSpan extends ImageSpan {
        private final TextView textView;

        public CenteredImageSpan(Drawable d, TextView tv) {
            super(d);
            this.textView = tv;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                  int start, int end, float x, int top, int y, int bottom,
                  Paint paint) {
            Drawable drawable = getDrawable();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int transY = (y + fm.descent + y + fm.ascent) / 2 - drawable.getBounds().height() / 2;
            canvas.save();
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    // ==================== 视频画质显示 ====================
    private void updateVideoQuality() {
        if (tvFsQuality == null) return;

        // 检查 vod_resolution_display 开关是否启用
        int resolutionEnabled = SharePreferenceDataUtil.getSharedIntData(activity, "vod_resolution_display", 1);
        if (resolutionEnabled != 1) {
            tvFsQuality.setVisibility(View.GONE);
            tvFsQuality.setText("");
            return;
        }

        // 读取加密的自定义画质文字
        String enFakeText = SharePreferenceDataUtil.getSharedStringData(activity, "vod_quality_fake_text", "");
        if (enFakeText != null && !enFakeText.isEmpty()) {
            String fakeText = Rc4.decry_RC4(enFakeText, CryptoKeys.RC4_KEY);
            if (fakeText != null && !fakeText.isEmpty() && !"null".equalsIgnoreCase(fakeText)) {
                tvFsQuality.setVisibility(View.VISIBLE);
                tvFsQuality.setText(fakeText);
                return;
            }
        }

        // 无自定义画质文字时显示实际分辨率
        tvFsQuality.setVisibility(View.VISIBLE);

        // 获取播放器视频尺寸
        IVodPlayer player = callback.getPlayer();
        if (player == null) return;
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            String resolution = videoWidth + "x" + videoHeight;
            tvFsQuality.setText(resolution);
        } else {
            // 视频尺寸暂时未知，显示空
            tvFsQuality.setText("");
        }
    }

    public void onPlayerPrepared() {
        // 播放器prepare完成后检测片头跳过
        checkSkipHead();
        if (!isFullscreen) return;
        hideFsStatusIcon();
        // 更新视频画质右上角显示
        updateVideoQuality();
    }

    // ==================== 时间格式化 ====================
    public static String formatTime(int ms) {
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatTimeShort(int ms) {
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    // ==================== 播放/暂停 ====================
    private void togglePlayPause() {
        IVodPlayer player = callback.getPlayer();
        if (player != null && callback.isPlayerPrepared()) {
            if (player.isPlaying()) {
                player.pause();
                showFsStatusIcon("PAUSE");
                updatePlayPauseIcon(false);
                callback.onPlayerPause();
            } else {
                player.start();
                hideFsStatusIcon();
                updatePlayPauseIcon(true);
                callback.onPlayerResume();
            }
        } else if (player != null) {
            // 播放器未就绪：重新播放当前集
            callback.playEpisodeManually(callback.getCurrentEpisodeIndex());
        }
    }

    private void updatePlayPauseIcon(boolean playing) {
        if (ivFsPlayPause == null) return;
        if (playing) {
            ivFsPlayPause.setImageResource(R.drawable.pause_mouseover);
        } else {
            ivFsPlayPause.setImageResource(R.drawable.play_mouseover);
        }
    }

    // ==================== 系统时钟 ====================
    /**
     * 启动时钟实时更新（进入全屏时调用）
     */
    private void startClockUpdate() {
        if (tvFsClock == null) return;
        if (clock == null) {
            clock = Clock.create(tvFsClock, "HH:mm");
        }
        clock.start();
    }

    /**
     * 停止时钟（退出全屏或销毁时调用）
     */
    private void stopClockUpdate() {
        if (clock != null) {
            clock.stop();
        }
    }

    // ==================== 自动隐藏机制 ====================
    /** 用户交互时调用：记录最后交互时间，并启动自动隐藏检查 */
    private void onUserInteraction() {
        lastInteractionTime = System.currentTimeMillis();
        startAutoHideCheck();
    }

    private void startAutoHideCheck() {
        // 防止重复创建 Runnable
        if (autoHideCheckRunnable != null) return;
        
        if (autoHideHandler == null) {
            autoHideHandler = new Handler();
        }
        autoHideCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // 控制栏/面板都隐藏了，无需继续检查
                if (!isFunctionPanelVisible && !isFsControlVisible) {
                    autoHideCheckRunnable = null; // 清理状态
                    return;
                }
                long idleTime = System.currentTimeMillis() - lastInteractionTime;
                if (idleTime >= AUTO_HIDE_DELAY) {
                    // 空闲超时，自动隐藏
                    if (isFunctionPanelVisible) {
                        hideFunctionPanel();
                    } else if (isFsControlVisible) {
                        hideFullscreenControl();
                    }
                    autoHideCheckRunnable = null; // 清理状态
                } else {
                    // 未超时，继续下次检查
                    autoHideHandler.postDelayed(this, AUTO_HIDE_CHECK_INTERVAL);
                }
            }
        };
        autoHideHandler.postDelayed(autoHideCheckRunnable, AUTO_HIDE_CHECK_INTERVAL);
    }

    private void stopAutoHideCheck() {
        if (autoHideHandler != null && autoHideCheckRunnable != null) {
            autoHideHandler.removeCallbacks(autoHideCheckRunnable);
            autoHideCheckRunnable = null; // 清理状态，允许下次重新启动
        }
    }

    // ==================== 释放资源 ====================
    /**
     * 释放资源
     */
    public void onDestroy() {
        // 标记已销毁，阻止所有 postDelayed 回调执行
        isReleased = true;

        // 停止所有延迟任务
        if (llFsStatusContainer != null) {
            if (seekHintHideRunnable != null) {
                llFsStatusContainer.removeCallbacks(seekHintHideRunnable);
                seekHintHideRunnable = null;
            }
        }
        if (llFsStatusContainer != null) {
            if (gestureHintHideRunnable != null) {
                llFsStatusContainer.removeCallbacks(gestureHintHideRunnable);
                gestureHintHideRunnable = null;
            }
        }
        stopAutoHideCheck();
        if (pendingSingleTapRunnable != null) {
            gestureHandler.removeCallbacks(pendingSingleTapRunnable);
            pendingSingleTapRunnable = null;
        }

        // 功能面板焦点恢复runnable
        if (flFsFunctionPanel != null) {
            if (showFuncPanelFocusRunnable != null) {
                flFsFunctionPanel.removeCallbacks(showFuncPanelFocusRunnable);
                showFuncPanelFocusRunnable = null;
            }
            // 选集面板焦点恢复runnable
            if (showFuncPanelForEpFocusRunnable != null) {
                flFsFunctionPanel.removeCallbacks(showFuncPanelForEpFocusRunnable);
                showFuncPanelForEpFocusRunnable = null;
            }
        }

        // 停止时钟
        stopClockUpdate();
        if (clock != null) {
            clock.release();
            clock = null;
        }
    }

    // ==================== 弹幕调整方法 ====================

    /** 应用弹幕设置 */
    private void applyDanmuSettings() {
        callback.applyDanmuSettings();
    }

    /** 更新弹幕子选项按钮状态显示 */
    private void updateDanmuOptionDisplay() {
        if (danmuSettingsManager == null) return;
        // 弹幕开关
        if (btnFsDanmuToggle != null) {
            isDanmakuEnabled = callback.isDanmakuEnabled();
            btnFsDanmuToggle.setText("弹幕");
            btnFsDanmuToggle.setNextFocusUpId(R.id.btn_fs_func_danmaku); // 保持上面指向弹幕功能按钮
            int boolIcon = isDanmakuEnabled ? R.drawable.channel_icon_setup_switch_on : R.drawable.channel_icon_setup_switch_off;
            float d = activity.getResources().getDisplayMetrics().density;
            int iconSizePx = (int)(18 * d + 0.5f);
            btnFsDanmuToggle.setCompoundDrawables(null, null, scaleDrawable(boolIcon, iconSizePx), null);
            btnFsDanmuToggle.setCompoundDrawablePadding((int)(6 * d + 0.5f));
            btnFsDanmuToggle.setSelected(isDanmakuEnabled);
        }
        // 白色弹幕
        if (btnFsDanmuWhite != null) {
            boolean isWhite = danmuSettingsManager.isWhiteEnabled();
            btnFsDanmuWhite.setText("白色弹幕");
            int boolIcon = isWhite ? R.drawable.channel_icon_setup_switch_on : R.drawable.channel_icon_setup_switch_off;
            float d = activity.getResources().getDisplayMetrics().density;
            int iconSizePx = (int)(18 * d + 0.5f);
            btnFsDanmuWhite.setCompoundDrawables(null, null, scaleDrawable(boolIcon, iconSizePx), null);
            btnFsDanmuWhite.setCompoundDrawablePadding((int)(6 * d + 0.5f));
            btnFsDanmuWhite.setSelected(isWhite);
        }
        // 小窗弹幕
        if (btnFsDanmuWindow != null) {
            boolean isWindowEnabled = callback.isDanmuWindowEnabled();
            btnFsDanmuWindow.setText("小窗弹幕");
            int boolIcon = isWindowEnabled ? R.drawable.channel_icon_setup_switch_on : R.drawable.channel_icon_setup_switch_off;
            float d = activity.getResources().getDisplayMetrics().density;
            int iconSizePx = (int)(18 * d + 0.5f);
            btnFsDanmuWindow.setCompoundDrawables(null, null, scaleDrawable(boolIcon, iconSizePx), null);
            btnFsDanmuWindow.setCompoundDrawablePadding((int)(6 * d + 0.5f));
            btnFsDanmuWindow.setSelected(isWindowEnabled);
        }
        // 速度
        if (btnFsDanmuSpeed != null) btnFsDanmuSpeed.setText("速度:" + DanmuSettingsManager.getSpeedLabel(danmuSettingsManager.getSpeed()));
        // 透明度
        if (btnFsDanmuAlpha != null) btnFsDanmuAlpha.setText("透明度:" + DanmuSettingsManager.getAlphaLabel(danmuSettingsManager.getAlpha()));
        // 字体大小
        if (btnFsDanmuSize != null) btnFsDanmuSize.setText("大小:" + DanmuSettingsManager.getSizeLabel(danmuSettingsManager.getSize()));
        // 行数
        if (btnFsDanmuLine != null) btnFsDanmuLine.setText("行数:" + DanmuSettingsManager.getLineLabel(danmuSettingsManager.getLine()));
    }

    // ==================== 任意弹框是否可见 ====================
    /**
     * 判断当前是否有选项面板显示着
     */
    public boolean isAnyPopupVisible() {
        return isOptionAreaVisible();
    }

    // ==================== 选项面板可见性判断 ====================
    /**
     * 判断选项面板是否可见
     */
    private boolean isOptionAreaVisible() {
        return currentOptionType != OPTION_NONE;
    }

    // ==================== 统一按键处理 ====================
    private boolean isViewInFunctionButtonRow(View view) {
        if (view == null || llFsFuncButtons == null) return false;
        ViewParent current = view.getParent();
        while (current != null) {
            if (current == llFsFuncButtons) return true;
            current = current.getParent();
        }
        return false;
    }

    private boolean isViewInOptionArea(View view) {
        if (view == null || flFsOptionsArea == null) return false;
        ViewParent current = view.getParent();
        while (current != null) {
            if (current == flFsOptionsArea) return true;
            current = current.getParent();
        }
        return false;
    }

    private boolean isViewChildOf(View view, ViewGroup parent) {
        if (view == null || parent == null) return false;
        ViewParent current = view.getParent();
        while (current != null) {
            if (current == parent) return true;
            current = current.getParent();
        }
        return false;
    }

    /**
     * 处理遥控器按键事件（全屏时）
     * - 功能面板隐藏时：MENU=功能面板，下=选集面板，上=片头/片尾跳过面板（按播放进度），
     *   左/右=快退/快进10秒，OK/回车=播放/暂停
     * - 功能面板显示时：MENU/返回关闭面板；在功能按钮行与选项区域间导航，到边界时播放边界动画
     *
     * @return true 表示事件已处理，false 表示事件未处理
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || !isFullscreen) return false;
        int keyCode = event.getKeyCode();

        // === 功能面板显示时：返回键/MENU键关闭面板 ===
        if (isFunctionPanelVisible) {
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
                hideFunctionPanel();
                return true;
            }
            // 每次按键都刷新交互时间，防止快速连续按键时误判为空闲而自动隐藏
            onUserInteraction();
        } else {
            // 功能面板隐藏状态下的按键处理
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showFunctionPanel();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                showFunctionPanelForEpisode();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // 上键：根据当前播放进度打开功能面板
                // 前半段 → 打开片头跳过
                // 后半段（进度 >= 50%）→ 打开片尾跳过
                IVodPlayer player = callback.getPlayer();
                if (player == null || !callback.isPlayerPrepared()) {
                    // 播放器未就绪，默认打开片头
                    showFunctionPanelForSkipHead();
                    return true;
                }
                int currentPos = player.getCurrentPosition();
                int duration = player.getDuration();
                if (duration > 0 && currentPos >= duration / 2) {
                    // 进度 >= 50%（后半段），打开片尾
                    showFunctionPanelForSkipTail();
                } else {
                    // 进度 < 50%（前半段），打开片头
                    showFunctionPanelForSkipHead();
                }
                return true;
            }
            // 左右键：快退/快进（10秒）
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return onSeekByKey(keyCode);
            }
            // OK/中键：播放/暂停
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                IVodPlayer player = callback.getPlayer();
                if (player != null && !player.isPlaying()) {
                    // 未播放：开始播放
                    player.start();
                    hideFsStatusIcon();
                    updatePlayPauseIcon(true);
                    if (isFsControlVisible) {
                        hideFullscreenControl();
                    }
                    callback.onPlayerResume();
                } else {
                    // 播放中：暂停
                    if (player != null) player.pause();
                    showFullscreenControl();
                    showFsStatusIcon("PAUSE");
                    updatePlayPauseIcon(false);
                    callback.onPlayerPause();
                }
                return true;
            }
            // 其他按键：继续分发
            return false;
        }

        // === 以下是功能面板显示时的逻辑 ===
        View currentFocus = activity.getCurrentFocus();

        // 判断当前焦点所在区域
        boolean isInOptionArea = (currentFocus != null && isViewInOptionArea(currentFocus));
        boolean isInFuncButton = (currentFocus != null && isViewInFunctionButtonRow(currentFocus));
        boolean isInEpisodeRangeContainer = currentFocus != null && isViewChildOf(currentFocus, llFsEpisodeRangeContainer);
        boolean isInEpisodeGridContainer = currentFocus != null && isViewChildOf(currentFocus, llFsEpisodeGridContainer);

        // 下键：选项区域 → 回到对应功能按钮（选集标签行除外，交给系统导航到集数行）
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isInOptionArea && currentOptionType != OPTION_DANMU) {
            if (currentOptionType == OPTION_EPISODE && isInEpisodeRangeContainer) {
                return false;
            }
            View funcBtn = getFunctionButtonForOption(currentOptionType);
            if (funcBtn != null) {
                funcBtn.requestFocus();
            }
            return true;
        }
        // 下键：OPTION_DANMU 从弹幕按钮行 → 回到功能按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isInOptionArea && currentOptionType == OPTION_DANMU) {
            View funcBtn = getFunctionButtonForOption(currentOptionType);
            if (funcBtn != null) {
                funcBtn.requestFocus();
            }
            return true;
        }
        // 下键：功能按钮行 → 不处理
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isInFuncButton) {
            return false;
        }

        // 上键：选项区域内拦截；选集面板中集数行可上移到标签行
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isInOptionArea && currentOptionType != OPTION_DANMU) {
            if (currentOptionType != OPTION_EPISODE) {
                return true;
            }
            if (isInEpisodeGridContainer) {
                return false;
            }
            if (isInEpisodeRangeContainer) {
                return true;
            }
        }

        // 上键：弹幕按钮行（OPTION_DANMU）→ 拦截
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isInOptionArea && currentOptionType == OPTION_DANMU) {
            return true;
        }

        // 上键：功能按钮行 → 展开当前选项并聚焦到选项区域
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isInFuncButton) {
            showOptionArea(currentOptionType, false);
            restoreOptionFocusByType(currentOptionType);
            return true;
        }

        // 左/右键：在集数行两端时，切到前/后一个分集标签
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && currentFocus != null && currentFocus.getParent() == llFsEpisodeGridContainer) {
            int focusIndex = llFsEpisodeGridContainer.indexOfChild(currentFocus);
            int childCount = llFsEpisodeGridContainer.getChildCount();
            List<VodUrlList> episodes = callback.getCurrentEpisodes();
            int tagCount = episodes != null ? (episodes.size() + EPISODES_PER_TAG - 1) / EPISODES_PER_TAG : 0;

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // 右键：到达集数行最右侧，切到后一个分集标签
                if (focusIndex == childCount - 1 && currentEpisodeTagIndex < tagCount - 1) {
                    currentEpisodeTagIndex++;
                    refreshEpisodePanel();
                    focusEpisodeGrid(0);
                    return true;
                }
                // 最后一个标签的最后一集：播放右边界动画
                if (focusIndex == childCount - 1 && currentEpisodeTagIndex == tagCount - 1) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // 左键：到达集数行最左侧，切到前一个分集标签
                if (focusIndex == 0 && currentEpisodeTagIndex > 0) {
                    currentEpisodeTagIndex--;
                    refreshEpisodePanel();
                    focusEpisodeGrid(-1);
                    return true;
                }
                // 第一个标签的第一集：播放左边界动画
                if (focusIndex == 0 && currentEpisodeTagIndex == 0) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
                    return true;
                }
            }
            return false;
        }

        // 左/右键：选项面板内按钮到达边界时播放边界动画
        ViewGroup buttonParent = (ViewGroup) (currentFocus != null ? currentFocus.getParent() : null);
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && isInOptionArea && buttonParent instanceof LinearLayout) {
            int index = buttonParent.indexOfChild(currentFocus);
            int childCount = buttonParent.getChildCount();
            boolean overEdge = false;
            int moveDirection = 0;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0) {
                overEdge = true;
                moveDirection = NavButtonManager.BOUNDARY_LEFT;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && index == childCount - 1) {
                overEdge = true;
                moveDirection = NavButtonManager.BOUNDARY_RIGHT;
            }
            if (overEdge) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, moveDirection);
                return true;
            }
            return false;
        }

        // 左/右键：功能按钮行到达边界时播放边界动画
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && isInFuncButton && llFsFuncButtons != null) {
            int index = llFsFuncButtons.indexOfChild(currentFocus);
            int childCount = llFsFuncButtons.getChildCount();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && index == childCount - 1) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * 根据功能按钮ID获取对应的选项类型
     */
    private int getOptionTypeForFunctionButton(int buttonId) {
        if (buttonId == R.id.btn_fs_func_episode) {
            return OPTION_EPISODE;
        } else if (buttonId == R.id.btn_fs_func_switch_source) {
            return OPTION_SOURCE;
        } else if (buttonId == R.id.btn_fs_func_speed) {
            return OPTION_SPEED;
        } else if (buttonId == R.id.btn_fs_func_ratio) {
            return OPTION_RATIO;
        } else if (buttonId == R.id.btn_fs_func_decode) {
            return OPTION_DECODE;
        } else if (buttonId == R.id.btn_fs_func_kernel) {
            return OPTION_KERNEL;
        } else if (buttonId == R.id.btn_fs_func_skip_head) {
            return OPTION_SKIP_HEAD;
        } else if (buttonId == R.id.btn_fs_func_skip_tail) {
            return OPTION_SKIP_TAIL;
        } else if (buttonId == R.id.btn_fs_func_danmaku) {
            return OPTION_DANMU;
        }
        return OPTION_NONE;
    }

    /**
     * 呼出功能面板并展开选集，聚焦到当前播放集
     */
    private void showFunctionPanelForEpisode() {
        // 隐藏控制栏（但不退出全屏），显示功能面板
        if (isFsControlVisible) {
            isFsControlVisible = false;
            stopAutoHideCheck();
            llFsTopBar.setVisibility(View.GONE);
            llFsBottomBar.setVisibility(View.GONE);
        }
        isFunctionPanelVisible = true;
        flFsFunctionPanel.setVisibility(View.VISIBLE);
        // 根据当前播放集切换到对应的选集标签
        int currentEp = callback.getCurrentEpisodeIndex();
        if (currentEp >= 0) {
            int targetTagIndex = currentEp / EPISODES_PER_TAG;
            if (targetTagIndex != currentEpisodeTagIndex) {
                currentEpisodeTagIndex = targetTagIndex;
            }
        }
        isRestoringFocus = true; // 恢复焦点期间不保存焦点状态
        lastFocusedOptionType = OPTION_EPISODE; // 强制选集选项类型
        showOptionArea(OPTION_EPISODE, false); // 焦点由下方延迟任务控制
        updateFunctionButtonSelection(); // 更新功能按钮选中状态
        // 延迟聚焦到当前播放集
        if (showFuncPanelForEpFocusRunnable != null) {
            flFsFunctionPanel.removeCallbacks(showFuncPanelForEpFocusRunnable);
        }
        showFuncPanelForEpFocusRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int curEp = currentEp;
                    int currentGridIpVal = curEp - currentEpisodeTagIndex * EPISODES_PER_TAG;
                    if (currentGridIpVal >= 0 && currentGridIpVal < llFsEpisodeGridContainer.getChildCount()) {
                        View target = llFsEpisodeGridContainer.getChildAt(currentGridIpVal);
                        if (target != null) { target.requestFocus(); }
                    } else if (llFsEpisodeGridContainer.getChildCount() > 0) {
                        llFsEpisodeGridContainer.getChildAt(0).requestFocus();
                    }
                } finally {
                    isRestoringFocus = false;
                    // 恢复焦点完成后刷新自动隐藏计时
                    onUserInteraction();
                }
            }
        };
        flFsFunctionPanel.postDelayed(showFuncPanelForEpFocusRunnable, 80);
    }

    /**
     * 呼出功能面板并展开片头跳过，同时以当前位置设置片头
     */
    private void showFunctionPanelForSkipHead() {
        if (isFsControlVisible) {
            isFsControlVisible = false;
            stopAutoHideCheck();
            llFsTopBar.setVisibility(View.GONE);
            llFsBottomBar.setVisibility(View.GONE);
        }
        onSkipHeadClick();
        isFunctionPanelVisible = true;
        flFsFunctionPanel.setVisibility(View.VISIBLE);
        isRestoringFocus = true;
        lastFocusedOptionType = OPTION_SKIP_HEAD;
        showOptionArea(OPTION_SKIP_HEAD, false);
        updateFunctionButtonSelection();
        if (showFuncPanelFocusRunnable != null) {
            flFsFunctionPanel.removeCallbacks(showFuncPanelFocusRunnable);
        }
        showFuncPanelFocusRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (btnFsFuncSkipHead != null) {
                        btnFsFuncSkipHead.requestFocus();
                    }
                } finally {
                    isRestoringFocus = false;
                    onUserInteraction();
                }
            }
        };
        flFsFunctionPanel.postDelayed(showFuncPanelFocusRunnable, 80);
    }

    /**
     * 呼出功能面板并展开片尾跳过，同时以当前位置设置片尾
     */
    private void showFunctionPanelForSkipTail() {
        if (isFsControlVisible) {
            isFsControlVisible = false;
            stopAutoHideCheck();
            llFsTopBar.setVisibility(View.GONE);
            llFsBottomBar.setVisibility(View.GONE);
        }
        onSkipTailClick();
        isFunctionPanelVisible = true;
        flFsFunctionPanel.setVisibility(View.VISIBLE);
        isRestoringFocus = true;
        lastFocusedOptionType = OPTION_SKIP_TAIL;
        showOptionArea(OPTION_SKIP_TAIL, false);
        updateFunctionButtonSelection();
        if (showFuncPanelFocusRunnable != null) {
            flFsFunctionPanel.removeCallbacks(showFuncPanelFocusRunnable);
        }
        showFuncPanelFocusRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (btnFsFuncSkipTail != null) {
                        btnFsFuncSkipTail.requestFocus();
                    }
                } finally {
                    isRestoringFocus = false;
                    onUserInteraction();
                }
            }
        };
        flFsFunctionPanel.postDelayed(showFuncPanelFocusRunnable, 80);
    }

    // ==================== 片头跳过 ====================
    /**
     * 片头跳过按钮点击：设置当前时间为片头跳过时间
     */
    private void onSkipHeadClick() {
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return;
        int currentPos = player.getCurrentPosition();
        int duration = player.getDuration();
        // 校验：只能在前半段设置片头跳过（currentPos <= duration/2）
        if (currentPos < 0 || (duration > 0 && currentPos > duration / 2)) {
            Utils.showToast(activity, "只能在视频前半段设置片头", R.drawable.toast_smile);
            return;
        }
        skipHeadTime = currentPos;
        updateSkipHeadDisplay();
        Utils.showToast(activity, "片头已设置 " + formatTimeShort(skipHeadTime), R.drawable.toast_smile);
    }

    /**
     * 更新片头跳过按钮显示
     */
    private void updateSkipHeadDisplay() {
        if (btnFsFuncSkipHead == null) return;
        if (skipHeadTime > 0) {
            btnFsFuncSkipHead.setText("跳片头 " + formatTimeShort(skipHeadTime));
        } else {
            btnFsFuncSkipHead.setText("跳片头");
        }
    }

    /**
     * 更新片头跳过选项区域显示
     */
    private void updateSkipHeadOptionDisplay() {
        if (tvFsSkipHeadTime != null) {
            tvFsSkipHeadTime.setText(skipHeadTime > 0 ? formatTimeShort(skipHeadTime) : "未设置");
        }
        if (btnFsSkipHeadSet != null) {
            btnFsSkipHeadSet.setNextFocusUpId(R.id.btn_fs_func_skip_head);
        }
        if (btnFsSkipHeadReset != null) {
            btnFsSkipHeadReset.setNextFocusUpId(R.id.btn_fs_func_skip_head);
        }
    }

    /**
     * 在播放器 prepared 回调中调用，检测是否需要跳过片头
     */
    public void checkSkipHead() {
        if (hasTriggeredHeadSkip) return; // 已触发过片头跳过，不再重复触发
        hasTriggeredHeadSkip = true; // 标记已触发过，防止后续重复触发
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return;
        if (skipHeadTime <= 0) return; // 未设置片头，不跳过
        int currentPos = player.getCurrentPosition();
        if (currentPos < skipHeadTime) {
            player.seekTo(skipHeadTime);
            callback.onPlayerSeekTo(skipHeadTime);
            sbFsProgress.setProgress(skipHeadTime);
            tvFsCurrentTime.setText(formatTime(skipHeadTime));
            Utils.showToast(activity, "已跳过片头", R.drawable.toast_smile);
            Logger.d("VodFsController", "checkSkipHead: 跳过片头 " + formatTime(skipHeadTime));
        }
    }

    // ==================== 片尾跳过 ====================
    /**
     * 片尾跳过按钮点击：以当前位置到结尾的时长作为片尾跳过时间
     */
    private void onSkipTailClick() {
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return;
        int currentPos = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration <= 0) return;
        // 校验：只能在后半段设置片尾跳过（currentPos >= duration/2）
        if (currentPos < 0 || currentPos < duration / 2) {
            Utils.showToast(activity, "只能在视频后半段设置片尾", R.drawable.toast_smile);
            return;
        }
        skipTailTime = duration - currentPos; // 到片尾的距离
        if (skipTailTime < 0) skipTailTime = 0;
        updateSkipTailDisplay();
        Utils.showToast(activity, "片尾已设置 " + formatTimeShort(skipTailTime), R.drawable.toast_smile);
    }

    /**
     * 更新片尾跳过按钮显示
     */
    private void updateSkipTailDisplay() {
        if (btnFsFuncSkipTail == null) return;
        if (skipTailTime > 0) {
            btnFsFuncSkipTail.setText("跳片尾 " + formatTimeShort(skipTailTime));
        } else {
            btnFsFuncSkipTail.setText("跳片尾");
        }
    }

    /**
     * 更新片尾跳过选项区域显示
     */
    private void updateSkipTailOptionDisplay() {
        if (tvFsSkipTailTime != null) {
            tvFsSkipTailTime.setText(skipTailTime > 0 ? formatTimeShort(skipTailTime) : "未设置");
        }
        if (btnFsSkipTailSet != null) {
            btnFsSkipTailSet.setNextFocusUpId(R.id.btn_fs_func_skip_tail);
        }
        if (btnFsSkipTailReset != null) {
            btnFsSkipTailReset.setNextFocusUpId(R.id.btn_fs_func_skip_tail);
        }
    }

    /**
     * 在 updateProgress 中检测是否需要跳过片尾
     * skipTailTime 表示到片尾的距离（毫秒），即：当播放位置进入最后 skipTailTime 毫秒时触发跳转下一集
     * 内置防误触：连续3次progress回调满足条件才真正触发（避免seek时误判为片尾区）
     */
    public void checkSkipTail() {
        if (hasTriggeredTailSkip) return; // 已触发过片尾跳过，不再重复触发
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return;
        if (skipTailTime <= 0) return; // 不跳过
        int currentPos = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration <= 0) return;
        // skipTailTime超过总时长一半时不生效
        if (skipTailTime > duration / 2) {
            tailSkipConfirm = 0;
            return;
        }
        int skipTailThreshold = duration - skipTailTime; // 到片尾的阈值位置
        if (currentPos >= skipTailThreshold) {
            // 防误触：连续3次progress回调都满足条件才真正触发
            tailSkipConfirm++;
            if (tailSkipConfirm < 3) {
                Logger.d("VodFsController", "checkSkipTail: 进入片尾区间待确认(" + tailSkipConfirm + "/3) pos=" + currentPos + ", tailStart=" + skipTailThreshold);
                return;
            }
            // 连续3次确认，触发自动切集
            hasTriggeredTailSkip = true; // 标记已触发过片尾跳过，防止重复触发
            tailSkipConfirm = 0; // 重置确认计数
            Logger.d("VodFsController", "checkSkipTail: 跳过片尾 pos=" + currentPos + ", tailStart=" + skipTailThreshold);
            Utils.showToast(activity, "已跳过片尾，即将播放下一集", R.drawable.toast_smile);
            callback.onSkipTailTriggered();
            playNextEpisodeManual();
        } else {
            // 当前位置不满足条件，重置确认计数
            tailSkipConfirm = 0;
        }
    }

    // ==================== 按键/选集切换 ====================
    /**
     * 按键快进或快退
     * @param keyCode KEYCODE_DPAD_LEFT(21)=快退, KEYCODE_DPAD_RIGHT(22)=快进
     * @return true=已处理, false=面板可见等不应快进的状态
     */
    public boolean onSeekByKey(int keyCode) {
        if (isAnyPopupVisible() || isFunctionPanelVisible) {
            return false; // 弹窗/面板可见时不快进
        }
        IVodPlayer player = callback.getPlayer();
        if (player == null || !callback.isPlayerPrepared()) return false;

        // 显示全屏控制栏（进度条等）
        if (!isFsControlVisible) {
            showFullscreenControl();
        }
        doSeekByKey(player, keyCode);
        return true;
    }
    /**
     * 执行快进/快退（10秒），连续按键时基于上次目标位置累加
     */
    private void doSeekByKey(IVodPlayer player, int keyCode) {
        int pos = targetSeekPosition >= 0 ? targetSeekPosition : player.getCurrentPosition();
        int duration = player.getDuration();
        int newPos;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            newPos = Math.max(0, pos - 10000);
        } else {
            newPos = Math.min(duration, pos + 10000);
            // 试看限制
            int trialLimit = callback.getTrialLimitPosition();
            if (trialLimit > 0 && newPos > trialLimit) newPos = trialLimit;
        }
        targetSeekPosition = newPos;
        player.seekTo(newPos);
        callback.onPlayerSeekTo(newPos);
        lastSeekByKeyTime = System.currentTimeMillis();
        sbFsProgress.setProgress(newPos);
        tvFsCurrentTime.setText(formatTime(newPos));
        // 显示快进/快退提示
        showSeekHint(keyCode, newPos, duration);
        onUserInteraction();
    }

    /** 显示快进/快退提示（1.5秒后隐藏） */
    private void showSeekHint(int keyCode, int newPos, int duration) {
        if (llFsStatusContainer == null || tvFsSeekHint == null) return;
        if (ivFsStatus != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                ivFsStatus.setImageResource(R.drawable.inter_play_player_rewind_ic);
            } else {
                ivFsStatus.setImageResource(R.drawable.inter_play_player_forward_ic);
            }
            ivFsStatus.setVisibility(View.VISIBLE);
        }
        tvFsSeekHint.setText(formatTime(newPos) + " / " + formatTime(duration));
        tvFsSeekHint.setVisibility(View.VISIBLE);
        // 显示在屏幕中央
        FrameLayout.LayoutParams containerLp = (FrameLayout.LayoutParams) llFsStatusContainer.getLayoutParams();
        containerLp.gravity = Gravity.CENTER;
        llFsStatusContainer.setLayoutParams(containerLp);
        llFsStatusContainer.setVisibility(View.VISIBLE);
        // 1.5秒后自动隐藏
        if (seekHintHideRunnable != null) {
            llFsStatusContainer.removeCallbacks(seekHintHideRunnable);
        }
        seekHintHideRunnable = new Runnable() {
            @Override
            public void run() {
                llFsStatusContainer.setVisibility(View.GONE);
                tvFsSeekHint.setVisibility(View.GONE);
                seekHintHideRunnable = null;
            }
        };
        llFsStatusContainer.postDelayed(seekHintHideRunnable, 1500);
    }

    /** 片尾跳过触发后播放下一集 */
    private void playNextEpisodeManual() {
        List<VodUrlList> episodes = callback.getCurrentEpisodes();
        if (episodes == null || episodes.isEmpty()) return;
        int nextIndex = callback.getCurrentEpisodeIndex() + 1;
        if (nextIndex < episodes.size()) {
            callback.playEpisodeManually(nextIndex);
            updateFsInfo();
        } else {
            Toast.makeText(activity, "已经是最后一集", Toast.LENGTH_SHORT).show();
        }
    }

    // ==================== 选项面板 ====================
    /**
     * 显示选项内容区域
     * @param optionType 选项类型
     * @param focusFirst 是否自动聚焦到选项
     */
    private void showOptionArea(int optionType, boolean focusFirst) {
        currentOptionType = optionType;

        // 隐藏所有选项内容
        if (llFsEpisodeContent != null) llFsEpisodeContent.setVisibility(View.GONE);
        if (llFsSpeedContent != null) llFsSpeedContent.setVisibility(View.GONE);
        if (llFsRatioContent != null) llFsRatioContent.setVisibility(View.GONE);
        if (llFsDecodeContent != null) llFsDecodeContent.setVisibility(View.GONE);
        if (llFsKernelContent != null) llFsKernelContent.setVisibility(View.GONE);
        if (llFsSourceContent != null) llFsSourceContent.setVisibility(View.GONE);
        if (llFsSkipHeadContent != null) llFsSkipHeadContent.setVisibility(View.GONE);
        if (llFsSkipTailContent != null) llFsSkipTailContent.setVisibility(View.GONE);
        if (llFsDanmuContent != null) llFsDanmuContent.setVisibility(View.GONE);

        // 根据类型显示对应内容和设置焦点
        switch (optionType) {
            case OPTION_EPISODE:
                llFsEpisodeContent.setVisibility(View.VISIBLE);
                refreshEpisodePanel();
                if (focusFirst) {
                    focusEpisodeArea();
                }
                break;
            case OPTION_SPEED:
                llFsSpeedContent.setVisibility(View.VISIBLE);
                updateFunctionPanelSpeedSelection();
                if (focusFirst && !isRestoringFocus) {
                    focusSpeedArea();
                }
                break;
            case OPTION_RATIO:
                llFsRatioContent.setVisibility(View.VISIBLE);
                updateRatioSelection();
                if (focusFirst && !isRestoringFocus) {
                    focusRatioArea();
                }
                break;
            case OPTION_DECODE:
                llFsDecodeContent.setVisibility(View.VISIBLE);
                updateDecodeSelection();
                if (focusFirst && !isRestoringFocus) {
                    focusDecodeArea();
                }
                break;
            case OPTION_KERNEL:
                llFsKernelContent.setVisibility(View.VISIBLE);
                updateKernelSelection();
                if (focusFirst && !isRestoringFocus) {
                    focusKernelArea();
                }
                break;
            case OPTION_SOURCE:
                llFsSourceContent.setVisibility(View.VISIBLE);
                refreshSourcePanel();
                if (focusFirst && !isRestoringFocus) {
                    focusSourceArea();
                }
                break;
            case OPTION_SKIP_HEAD:
                llFsSkipHeadContent.setVisibility(View.VISIBLE);
                updateSkipHeadOptionDisplay();
                if (focusFirst && !isRestoringFocus) {
                    focusFirstInContainer(llFsSkipHeadContent);
                }
                break;
            case OPTION_SKIP_TAIL:
                llFsSkipTailContent.setVisibility(View.VISIBLE);
                updateSkipTailOptionDisplay();
                if (focusFirst && !isRestoringFocus) {
                    focusFirstInContainer(llFsSkipTailContent);
                }
                break;
            case OPTION_DANMU:
                llFsDanmuContent.setVisibility(View.VISIBLE);
                updateDanmuOptionDisplay();
                if (focusFirst && !isRestoringFocus) {
                    focusFirstInContainer(llFsDanmuContent);
                }
                break;
        }

        // 更新功能按钮选中状态
        updateFunctionButtonSelection();
    }

    /**
     * 显示选项内容区域（自动聚焦）
     */
    private void showOptionArea(int optionType) {
        showOptionArea(optionType, true);
    }

    /**
     * 隐藏选项内容区域
     */
    private void hideOptionArea() {
        currentOptionType = OPTION_NONE;
        if (llFsEpisodeContent != null) llFsEpisodeContent.setVisibility(View.GONE);
        if (llFsSpeedContent != null) llFsSpeedContent.setVisibility(View.GONE);
        if (llFsRatioContent != null) llFsRatioContent.setVisibility(View.GONE);
        if (llFsDecodeContent != null) llFsDecodeContent.setVisibility(View.GONE);
        if (llFsKernelContent != null) llFsKernelContent.setVisibility(View.GONE);
        if (llFsSourceContent != null) llFsSourceContent.setVisibility(View.GONE);
        if (llFsSkipHeadContent != null) llFsSkipHeadContent.setVisibility(View.GONE);
        if (llFsSkipTailContent != null) llFsSkipTailContent.setVisibility(View.GONE);
        if (llFsDanmuContent != null) llFsDanmuContent.setVisibility(View.GONE);

        // 更新功能按钮选中状态
        updateFunctionButtonSelection();
    }

    // ==================== 选项面板焦点聚焦方法 ====================
    private void focusEpisodeArea() {
        llFsEpisodeContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                // 优先聚焦到当前播放集
                int currentGridIp = callback.getCurrentEpisodeIndex() - currentEpisodeTagIndex * EPISODES_PER_TAG;
                if (currentGridIp >= 0 && currentGridIp < llFsEpisodeGridContainer.getChildCount()) {
                    View target = llFsEpisodeGridContainer.getChildAt(currentGridIp);
                    if (target != null) {
                        target.requestFocus();
                        return;
                    }
                }
                // 回退到第一个按钮
                if (llFsEpisodeGridContainer.getChildCount() > 0) {
                    llFsEpisodeGridContainer.getChildAt(0).requestFocus();
                }
            }
        }, 50);
    }

    private void focusSpeedArea() {
        llFsSpeedContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                View btn = findSpeedButtonByValue(currentSpeed);
                if (btn != null) {
                    btn.requestFocus();
                } else if (btnFsPanelSpeed10 != null) {
                    btnFsPanelSpeed10.requestFocus();
                }
            }
        }, 100);
    }

    private void focusRatioArea() {
        llFsRatioContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                View btn = null;
                if (currentRatio == RATIO_ORIGINAL) {
                    btn = activity.findViewById(R.id.btn_fs_ratio_original);
                } else if (currentRatio == RATIO_16_9) {
                    btn = activity.findViewById(R.id.btn_fs_ratio_169);
                } else if (currentRatio == RATIO_4_3) {
                    btn = activity.findViewById(R.id.btn_fs_ratio_43);
                } else if (currentRatio == RATIO_FULL_STRETCH) {
                    btn = activity.findViewById(R.id.btn_fs_ratio_stretch);
                } else if (currentRatio == RATIO_FULL_CROP) {
                    btn = activity.findViewById(R.id.btn_fs_ratio_crop);
                } else {
                    // 兜底：原始比例按钮
                    btn = activity.findViewById(R.id.btn_fs_ratio_original);
                }
                if (btn != null) btn.requestFocus();
            }
        }, 100);
    }

    private void focusDecodeArea() {
        llFsDecodeContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                View btn = activity.findViewById(currentDecodeMode == DECODE_SOFTWARE
                    ? R.id.btn_fs_decode_soft : R.id.btn_fs_decode_hard);
                if (btn != null) btn.requestFocus();
            }
        }, 100);
    }

    private void focusKernelArea() {
        llFsKernelContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                int targetId = currentKernel == KERNEL_IJK ? R.id.btn_fs_kernel_ijk :
                             currentKernel == KERNEL_EXO ? R.id.btn_fs_kernel_exo :
                             currentKernel == KERNEL_SYSTEM ? R.id.btn_fs_kernel_system : R.id.btn_fs_kernel_ijk;
                // 确保目标按钮存在且可聚焦
                View targetBtn = activity.findViewById(targetId);
                if (targetBtn == null || !targetBtn.isFocusable()) {
                    targetBtn = activity.findViewById(R.id.btn_fs_kernel_ijk); // fallback
                }
                if (targetBtn != null) targetBtn.requestFocus();
            }
        }, 100);
    }

    private void focusSourceArea() {
        llFsSourceContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                int idx = callback.getCurrentSourceIndex();
                if (idx >= 0 && idx < llFsSourceContainer.getChildCount()) {
                    View target = llFsSourceContainer.getChildAt(idx);
                    if (target != null) {
                        target.requestFocus();
                        return;
                    }
                }
                if (llFsSourceContainer.getChildCount() > 0) {
                    llFsSourceContainer.getChildAt(0).requestFocus();
                }
            }
        }, 50);
    }

    /** 根据取值查找对应的倍速按钮（容错精度问题） */
    private View findSpeedButtonByValue(float speed) {
        for (int i = 0; i < SPEED_VALUES.length; i++) {
            if (Math.abs(SPEED_VALUES[i] - speed) < 0.001f) {
                return activity.findViewById(PANEL_SPEED_BUTTON_IDS[i]);
            }
        }
        return null;
    }

    /** 聚焦容器中第一个可聚焦子View */
    private void focusFirstInContainer(View container) {
        if (container == null) return;
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                View target = findFirstFocusable(container);
                if (target != null) {
                    target.requestFocus();
                }
            }
        }, 50);
    }

    /** 递归查找第一个可聚焦子View */
    private View findFirstFocusable(View root) {
        if (root == null) return null;
        if (root.isFocusable()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findFirstFocusable(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 聚焦到弹幕子选项（优先上次聚焦的按钮） */
    private void focusDanmuArea() {
        if (llFsDanmuContent == null) return;
        llFsDanmuContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isReleased) return;
                // 优先恢复到上次聚焦的弹幕子选项
                View target = null;
                if (lastFocusedDanmuBtnId != 0) {
                    target = activity.findViewById(lastFocusedDanmuBtnId);
                }
                if (target == null || target.getVisibility() != View.VISIBLE) {
                    target = findFirstFocusable(llFsDanmuContent);
                }
                if (target != null) target.requestFocus();
            }
        }, 50);
    }

    // ==================== 焦点状态管理 ====================
    /**
     * 保存当前焦点状态，用于下次打开时恢复
     */
    private void saveFocusState() {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) return;
        // 判断当前焦点是功能按钮还是选项按钮
        if (isViewInFunctionButtonRow(currentFocus)) {
            // 当前焦点是功能按钮
            lastFocusedFuncButtonId = currentFocus.getId();
            lastFocusedOptionType = currentOptionType;
        } else if (isViewInOptionArea(currentFocus)) {
            // 当前焦点是选项按钮，保存对应的功能按钮状态
            View funcBtn = getFunctionButtonForOption(currentOptionType);
            if (funcBtn != null) {
                lastFocusedFuncButtonId = funcBtn.getId();
            }
            // 保存当前选项类型，以便下次打开时恢复面板类型
            lastFocusedOptionType = currentOptionType;
        }
    }

    /**
     * 根据选项类型获取对应的功能按钮
     */
    private View getFunctionButtonForOption(int optionType) {
        switch (optionType) {
            case OPTION_EPISODE:
                return btnFsFuncEpisode;
            case OPTION_SOURCE:
                return btnFsFuncSwitchSource;
            case OPTION_SPEED:
                return btnFsFuncSpeed;
            case OPTION_RATIO:
                return btnFsFuncRatio;
            case OPTION_DECODE:
                return btnFsFuncDecode;
            case OPTION_KERNEL:
                return btnFsFuncKernel;
            case OPTION_SKIP_HEAD:
                return btnFsFuncSkipHead;
            case OPTION_SKIP_TAIL:
                return btnFsFuncSkipTail;
            case OPTION_DANMU:
                return btnFsFuncDanmaku;
            default:
                return null;
        }
    }

    /**
     * 根据选项类型恢复选项区域焦点，复用已有 focus* 方法
     */
    private void restoreOptionFocusByType(int optionType) {
        switch (optionType) {
            case OPTION_EPISODE:
                focusEpisodeArea(); break;
            case OPTION_SPEED:
                focusSpeedArea(); break;
            case OPTION_RATIO:
                focusRatioArea(); break;
            case OPTION_DECODE:
                focusDecodeArea(); break;
            case OPTION_KERNEL:
                focusKernelArea(); break;
            case OPTION_SOURCE:
                focusSourceArea(); break;
            case OPTION_SKIP_HEAD:
                focusFirstInContainer(llFsSkipHeadContent); break;
            case OPTION_SKIP_TAIL:
                focusFirstInContainer(llFsSkipTailContent); break;
            case OPTION_DANMU:
                focusDanmuArea(); break;
            default:
                break;
        }
    }

    /**
     * 更新功能按钮选中状态显示（底部下划线）
     */
    private void updateFunctionButtonSelection() {
        // 清除所有按钮的选中状态
        resetFuncButtonIndicator(btnFsFuncEpisode);
        resetFuncButtonIndicator(btnFsFuncSwitchSource);
        resetFuncButtonIndicator(btnFsFuncSkipHead);
        resetFuncButtonIndicator(btnFsFuncSkipTail);
        resetFuncButtonIndicator(btnFsFuncDanmaku);
        resetFuncButtonIndicator(btnFsFuncSpeed);
        resetFuncButtonIndicator(btnFsFuncRatio);
        resetFuncButtonIndicator(btnFsFuncDecode);
        resetFuncButtonIndicator(btnFsFuncKernel);

        // 根据当前选项类型设置对应按钮
        View targetBtn = getFunctionButtonForOption(currentOptionType);
        if (targetBtn instanceof TextView) {
            setFuncButtonIndicator((TextView) targetBtn);
        }
    }

    /**
     * 设置功能按钮的下划线指示器（底部绘制，不改变布局）
     */
    private void setFuncButtonIndicator(TextView btn) {
        if (btn == null) return;
        Drawable indicator = activity.getResources().getDrawable(R.drawable.bg_tag_bottom_indicator);
        indicator.setBounds(0, 0,
                activity.getResources().getDimensionPixelSize(R.dimen.sm_30),
                activity.getResources().getDimensionPixelSize(R.dimen.sm_4));
        btn.setCompoundDrawables(null, null, null, indicator);
        btn.setCompoundDrawablePadding(0);
    }

    /**
     * 重置功能按钮的选中状态（移除底部指示器）
     * 弹幕开关/白色弹幕按钮保持原有图标
     */
    private void resetFuncButtonIndicator(TextView btn) {
        if (btn == null) return;
        removeCheckIcon(btn); // 先移除打勾图标
        // 弹幕开关/白色弹幕按钮保持原始图标，不移除
        if (btn != btnFsDanmuToggle && btn != btnFsDanmuWhite) {
            btn.setCompoundDrawables(null, null, null, null);
        }
    }

    // ==================== 设置辅助方法 ====================
    /**
     * 重置片头/片尾跳过状态（换集时调用）
     */
    public void resetSkipTriggers() {
        hasTriggeredHeadSkip = false;
        hasTriggeredTailSkip = false;
        tailSkipConfirm = 0;
        // 同步更新播放器比例（保留用户选择的比例）
        IVodPlayer player = callback.getPlayer();
        if (player != null) {
            player.setResizeMode(currentRatio);
        }
    }

    /**
     * seekComplete 回调时清空目标位置
     */
    public void onSeekComplete() {
        targetSeekPosition = -1;
        lastSeekByKeyTime = 0;
    }

    /**
     * 是否正在拖动全屏进度条
     */
    public boolean isUserSeeking() {
        return isUserSeekingFs;
    }

    /**
     * 通知选集数据源变化，在主线程刷新选集面板
     */
    public void notifyEpisodeDataSetChanged() {
        activity.runOnUiThread(() -> {
            if (isFunctionPanelVisible && currentOptionType == OPTION_EPISODE) {
                refreshEpisodePanel();
            }
        });
    }
}

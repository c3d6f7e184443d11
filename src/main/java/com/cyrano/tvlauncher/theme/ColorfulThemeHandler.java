/*
 * Runs the colorful home theme of a TV launcher. It looks up the home screen's views in initViews
 * and wires click and focus listeners in initClickListeners. It then routes each D-pad key through
 * onKeyDown. That method first lets the live window, group list and channel list handle the key
 * while live content shows, then maps the focused id to a screen area and calls per-direction
 * handlers that move focus between the top nav, the category row, the detail buttons, the posters
 * and the bottom buttons. The content area switches between home recommendations, live content and
 * an embedded category fragment by toggling container visibility, and category fragments sit in an
 * access-ordered cache trimmed to a configured size.
 */
package com.cyrano.tvlauncher.theme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.HistoryActivity;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.UserActivity;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.fragment.ColorfulHomeCategoryFragment;
import com.cyrano.tvlauncher.fragment.HomeCategoryFragment;
import com.cyrano.tvlauncher.utils.AnimationUtil;
import com.cyrano.tvlauncher.utils.BackgroundImageLoader;
import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.CategoryPrefetcher;
import com.cyrano.tvlauncher.utils.CategorySwitchDebouncer;
import com.cyrano.tvlauncher.utils.DynamicLightingManager;
import com.cyrano.tvlauncher.utils.HomeTheme;
import com.cyrano.tvlauncher.utils.LiveWindowManager;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.NavButtonManager;
import com.cyrano.tvlauncher.utils.PerformanceConfig;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.view.UnifiedOverlayView;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.RankActivity;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 炫彩风格主题处理器
 *
 * 负责炫彩主题的视图初始化、点击监听、方向键焦点导航，以及首页推荐 / 分类内容 / 直播内容之间的切换。
 */
public class ColorfulThemeHandler implements IThemeHandler {

    /**
     * Set by getDefaultFocusView, initViews and initClickListeners. Most methods use it without a
     * null check, so one of those must run before key routing, content switching or lifecycle
     * callbacks.
     */
    private HomeActivity activity;
    private BackgroundImageLoader backgroundImageLoader;
    /**
     * Created in setupPlayButtonFocusNavigation, which initViews calls, and set to null in
     * onDestroy. Every use in this class checks for null first, so after destroy all live-window
     * handling is skipped.
     */
    private LiveWindowManager liveWindowManager;
    /**
     * Built only when the theme background view exists. It is switched into low-end mode on
     * devices with less than 2 GiB of memory.
     */
    private DynamicLightingManager lightingManager;
    /**
     * The category fragment shown most recently in the embedded container. trimCategoryFragments
     * never evicts it, hideHomeCategoryFragment hides it, and the back and first-row handlers
     * query it.
     */
    private HomeCategoryFragment currentCategoryFragment;
    /**
     * The third constructor argument, true, puts this map in access order, so iteration runs from
     * least to most recently used and both get and put move a key to the end. That ordering is
     * what makes trimCategoryFragments evict the oldest entries first. The keys are typeEn
     * strings, which are also the fragment tags.
     */
    private final LinkedHashMap<String, HomeCategoryFragment> cachedCategoryFragments =
            new LinkedHashMap<>(8, 0.75f, true);
    /**
     * A value of -1 means not yet read. getMaxCachedCategoryFragments loads it once from
     * PerformanceConfig and keeps it for the handler's lifetime.
     */
    private int maxCachedCategoryFragments = -1;
    private FrameLayout tab_home_container;
    private TextView tv_tab_home, tv_featured_year, tv_featured_type;
    private TextView tv_favorite_text;
    private ImageView iv_favorite_icon, iv_featured_bg;
    private FrameLayout fl_play_button, fl_favorite_button, fl_loading;
    private LinearLayout ll_detail_content, ll_poster_section;
    /**
     * Each lastFocused* button field holds the view that last gained focus in its group. Click
     * listeners compare the clicked view against it to tell a first click, which only takes focus,
     * from a second click, which acts.
     */
    private View lastFocusedPlayButton, lastFocusedFavoriteButton, lastFocusedInfoContainer;
    /**
     * lastFocusedCategoryView is the category-row view to return to. The home tab's focus listener
     * and setLastFocusedCategoryView set it. focusToCategory, the first-row UP handler, onResume
     * and onLiveCategoryFocus read it.
     */
    private View lastFocusedPosterView, lastFocusedCategoryView;
    /**
     * Changed only by the up/down handlers, the home tab focus listener and handleBackKey, and
     * read through getCurrentRow. Left/right moves leave it unchanged.
     */
    private int currentRow = ROW_TOP_NAV; // 1=顶部导航, 2=分类导航, 3=详情内容, 4=海报轮播, 5=底部功能
    /**
     * lastFocusedLeftNav is shared by all top nav buttons, so a second click on any one of them
     * acts only if that same button was the last nav button focused. themeBackground is the
     * backdrop that applyBackgroundTheme may repaint.
     */
    private View lastFocusedLeftNav, lastFocusedDetailView, themeBackground;
    /**
     * A null Boolean means not read yet. Each getter fills its own value from preferences on first
     * call, and clearCache resets all four so the next call reads them again.
     */
    private Boolean cachedModernTheme, cachedCarouselEnabled;
    private Boolean cachedNetworkBgEnabled;
    private Boolean cachedImageThemeColorEnabled;

    /**
     * Told the on-screen top and bottom of the poster row once layout has finished.
     */
    private UnifiedOverlayView unifiedOverlay;
    /**
     * Computed once in initViews from /proc/meminfo.
     */
    private boolean isLowEndDevice;

    // 焦点区域常量
    private static final int AREA_UNKNOWN = 0;      // 未知区域
    /**
     * Results of getFocusArea, used only for routing and never stored. AREA_CATEGORY_CONTENT is
     * detected from the focused view's ancestors rather than from its id.
     */
    private static final int AREA_TOP_NAV = 1;      // 顶部导航区
    private static final int AREA_CATEGORY = 2;     // 分类导航区
    private static final int AREA_DETAIL = 3;       // 内容详情区
    private static final int AREA_POSTER = 4;       // 海报轮播区
    private static final int AREA_BOTTOM_FUNC = 5;  // 底部功能区
    private static final int AREA_CATEGORY_CONTENT = 6; // 分类内容区

    // 行索引常量
    private static final int ROW_TOP_NAV = 1;      // 导航栏行
    /**
     * Values kept in currentRow. They share numbers with the matching AREA_* constants but are
     * tracked separately: moving focus into category content, for example, leaves currentRow at
     * its previous value.
     */
    private static final int ROW_CATEGORY = 2;      // 分类导航行
    private static final int ROW_DETAIL = 3;        // 播放详情行
    private static final int ROW_POSTER = 4;        // 海报轮播行
    private static final int ROW_BOTTOM_FUNC = 5;   // 底部功能行

    // 分类视频区开关：enable=true，表示分类视频区已启用
    // 启用：检查 home_video_category_jump_enable，0=页内显示分类内容，1=跳转独立分类页
    // 关闭（enable=false）：不判断跳转开关，不加载分类内容
    private boolean sectionEnabled = true;

    // 离开页面时焦点是否停在分类按钮（非首页按钮）上
    private boolean mLeftFocusOnCategoryBtn = false;

    // ========== 按钮外观 ==========

    public static RadioButton createColorfulCategoryButton(Activity activity, int id, String text, int width, int height) {
        RadioButton radioButton = new RadioButton(activity);
        radioButton.setId(id);
        radioButton.setText(text);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_24));
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(width, height);
        radioButton.setLayoutParams(layoutParams);
        // The null call removes the default radio circle. The transparent color resource then
        // leaves an empty indicator in its place.
        radioButton.setButtonDrawable(null);
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        radioButton.setGravity(Gravity.CENTER);
        // The marquee repeats practically without end; it only scrolls when the text is wider than
        // the button.
        radioButton.setMarqueeRepeatLimit(Integer.MAX_VALUE);
        radioButton.setSingleLine(true);
        radioButton.setBackground(activity.getResources().getDrawable(R.drawable.home_top_item_bgs));
        radioButton.setFocusable(true);
        return radioButton;
    }

    // -------------------------------------------------------------------------
    // IThemeHandler 实现（基础能力）
    // -------------------------------------------------------------------------

    @Override public String getThemeName()  { return "炫彩主题"; }
    @Override public int    getThemeStyle() { return 0; }
    /**
     * Derived once from the current home style and cached until clearCache. It needs activity to
     * be set.
     */
    @Override public boolean isModernTheme() {
        if (cachedModernTheme == null) cachedModernTheme = HomeTheme.isModern(HomeTheme.getCurrentStyle(activity));
        return cachedModernTheme;
    }
    @Override public boolean shouldDelayLoadRecommendData() { return true; }
    @Override public boolean shouldSkipLegacyCategoryInit() { return false; }
    /**
     * Stored carousel style 1 or 2 enables autoplay and any other value disables it. A missing key
     * defaults to 2, so autoplay is on unless another value is stored.
     */
    @Override public boolean shouldEnableAutoPlay() {
        if (cachedCarouselEnabled == null) {
            int style = SharePreferenceDataUtil.getSharedIntData(activity, "modern_theme_poster_carousel", 2);
            cachedCarouselEnabled = style == 1 || style == 2;
        }
        return cachedCarouselEnabled;
    }
    /** 获取海报轮播间隔（毫秒），默认8秒，小于1秒时取默认值 */
    @Override public long getCarouselDuration() {
        // The stored value is treated as milliseconds and not cached, so every call reads
        // preferences. For example, 5000 returns 5000, while 500 or 0 falls back to 8000.
        int seconds = SharePreferenceDataUtil.getSharedIntData(activity, "modern_theme_carousel_duration", 8000);
        return seconds >= 1000 ? seconds : 8000;
    }
    /**
     * A missing key defaults to 1; only the exact value 1 counts as enabled.
     */
    @Override public boolean isNetworkBgEnabled() {
        if (cachedNetworkBgEnabled == null)
            cachedNetworkBgEnabled = SharePreferenceDataUtil.getSharedIntData(activity, "modern_theme_network_bg", 1) == 1;
        return cachedNetworkBgEnabled;
    }
    @Override public boolean isImageThemeColorEnabled() {
        if (cachedImageThemeColorEnabled == null)
            cachedImageThemeColorEnabled = SharePreferenceDataUtil.getSharedIntData(activity, "modern_theme_image_theme_color", 1) == 1;
        return cachedImageThemeColorEnabled;
    }
    /**
     * Resets only the four preference-backed Booleans. maxCachedCategoryFragments and
     * sectionEnabled keep their values.
     */
    @Override public void clearCache() {
        cachedModernTheme = null; cachedCarouselEnabled = null;
        cachedNetworkBgEnabled = null; cachedImageThemeColorEnabled = null;
    }
    /**
     * Also stores the activity, so it is safe as the first call. It prefers the home tab when that
     * tab has been looked up and is VISIBLE; before initViews it is null and the search nav button
     * is returned instead.
     */
    @Override public View getDefaultFocusView(Activity activityMain) {
        this.activity = (HomeActivity) activityMain;
        return (tab_home_container != null && tab_home_container.getVisibility() == View.VISIBLE)
            ? tab_home_container : this.activity.findViewById(R.id.fl_nav_search);
    }

    // 背景加载委托给 BackgroundThemeManager；没有分类壁纸和用户壁纸时使用默认背景
    @Override
    public void applyBackgroundTheme(Activity activityMain) {
        int _style = HomeTheme.getCurrentStyle(activityMain);
        Logger.d("[COLORFUL_THEME] applyBackgroundTheme: style=" + _style);
        BackgroundThemeManager _bm = BackgroundThemeManager.getInstance(activityMain);
        // A home background config version other than "0", or a non-negative page theme index,
        // means the home page has its own background. Only then is BackgroundThemeManager asked to
        // apply it for the current style.
        boolean _hasDpadBg = !"0".equals(_bm.getCurrentBgConfigVersion("home"));
        int _pageThemeIdx = _bm.getPageThemeIndex("home");
        if (_hasDpadBg || _pageThemeIdx >= 0) {
            _bm.applyHomeBackground(activityMain, _style);
        }
        HomeActivity homeActivity = (HomeActivity) activityMain;

        // themeBackground exists only after initViews. The default drawable is skipped while a
        // category wallpaper shows and when the user has set a wallpaper, so neither gets
        // overwritten here.
        if (themeBackground != null) {
            if (homeActivity.isCategoryWallpaperShowing()) {
                return;
            }
            if (!homeActivity.hasUserWallpaper()) {
                themeBackground.setBackgroundResource(R.drawable.bg);
            }
        }
    }

    @Override
    public void applyCategoryButtonStyle(Activity activityMain, RadioButton button) {
        // Uses the same selector as createColorfulCategoryButton, so restyled buttons match
        // freshly built ones.
        button.setBackground(activityMain.getResources().getDrawable(R.drawable.home_top_item_bgs));
    }

    // ====================================================================
    // 视图初始化与点击监听
    // ====================================================================

    @Override
    public void initViews(Activity activityMain) {
        this.activity = (HomeActivity) activityMain;
        tab_home_container = (FrameLayout) activity.findViewById(R.id.tab_home_container);
        tv_tab_home = (TextView) activity.findViewById(R.id.tv_tab_home);
        tv_featured_year = (TextView) activity.findViewById(R.id.tv_featured_year);
        tv_featured_type = (TextView) activity.findViewById(R.id.tv_featured_type);
        // Fills view fields owned by the activity. The nav user icon is looked up only if the
        // activity has not already set it.
        activity.tv_user_status = (TextView) activity.findViewById(R.id.tv_user_status);
        if (activity.iv_nav_user_icon == null) {
            activity.iv_nav_user_icon = (ImageView) activity.findViewById(R.id.iv_nav_user_icon);
        }
        fl_play_button = (FrameLayout) activity.findViewById(R.id.fl_play_button);
        fl_favorite_button = (FrameLayout) activity.findViewById(R.id.fl_favorite_button);
        iv_favorite_icon = (ImageView) activity.findViewById(R.id.iv_favorite_icon);
        tv_favorite_text = (TextView) activity.findViewById(R.id.tv_favorite_text);
        ll_detail_content = (LinearLayout) activity.findViewById(R.id.ll_detail_content);
        ll_poster_section = (LinearLayout) activity.findViewById(R.id.ll_poster_section);
        iv_featured_bg = (ImageView) activity.findViewById(R.id.iv_featured_bg);
        fl_loading = (FrameLayout) activity.findViewById(R.id.fl_loading);
        themeBackground = activity.findViewById(R.id.theme_background);
        unifiedOverlay = (UnifiedOverlayView) activity.findViewById(R.id.unified_overlay);
        // Evaluated before the lighting manager is built so low-end mode can be applied right
        // away.
        isLowEndDevice = detectLowEndDevice();
        if (themeBackground != null) {
            lightingManager = new DynamicLightingManager(activity, themeBackground, null);
            if (isLowEndDevice) {
                lightingManager.setLowEndMode(true);
            }
        }
        if (unifiedOverlay != null) {
            View posterSection = activity.findViewById(R.id.ll_poster_section);
            if (posterSection != null) {
                // 布局完成后把海报行的屏幕位置告诉覆盖层
                posterSection.post(() -> {
                    int[] location = new int[2];
                    posterSection.getLocationOnScreen(location);
                    int top = location[1];
                    unifiedOverlay.setPosterRowPosition(top, posterSection.getHeight() + top);
                });
            }
        }
        backgroundImageLoader = new BackgroundImageLoader(activity);
        setupLoadingAnimation();
        // Besides wiring the focus chain, this creates liveWindowManager. initClickListeners
        // depends on it, so initViews must run before initClickListeners.
        setupPlayButtonFocusNavigation();

        // Read from the activity at init time only; later changes to the activity's setting are
        // not picked up until initViews runs again.
        sectionEnabled = activity.isSectionEnabled();
        Logger.d("[COLORFUL] 分类视频区开关: section_enable=" + (sectionEnabled ? 1 : 0));

        // 刷新用户状态
        activity.updateUserStatus();
    }

    @Override
    public void initClickListeners(Activity activityMain) {
        this.activity = (HomeActivity) activityMain;
        setupPlayButtonClick();
        setupFavoriteButtonClick();
        setupInfoContainerClick();
        setupHomeTabListener();
        setupNavButtonClick();
        // Live window events and the live list are set up only if initViews already created the
        // manager.
        if (liveWindowManager != null) {
            liveWindowManager.setupLiveWindowEvents();
            liveWindowManager.initLiveList();
        }
        // Runs after the individual nav listeners are installed, with the theme key "colorful".
        NavButtonManager.applyNavConfig(activity, "colorful");
    }

    /** 通过 /proc/meminfo 判断总内存是否低于 2GB */
    private boolean detectLowEndDevice() {
        boolean lowEnd = false;
        try {
            RandomAccessFile file = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, which on Linux is the MemTotal entry in kB. Stripping
            // non-digits leaves the number: "MemTotal: 1998848 kB" becomes 1998848, which is below
            // 2097152 (2 GiB in kB), so the device counts as low-end.
            String line = file.readLine();
            file.close();
            if (Long.parseLong(line.replaceAll("[^0-9]", "")) < 2097152L) {
                lowEnd = true;
            }
        } catch (Exception e) {
        }
        return lowEnd;
    }

    private int findIndexInArray(int[] values, int target) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    private void setupLoadingAnimation() {
        ImageView iv_loading = (ImageView) activity.findViewById(R.id.iv_loading);
        if (iv_loading != null) {
            // The frame animation starts only when the drawable is an AnimationDrawable; any other
            // drawable stays static.
            Drawable drawable = iv_loading.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    /** 播放按钮：第一次点击获取焦点，第二次点击播放 */
    private void setupPlayButtonClick() {
        if (fl_play_button == null) return;

        fl_play_button.setOnClickListener(v -> {
            // The focus listener below also sets lastFocusedPlayButton, so when the button already
            // holds D-pad focus the first click plays at once. The two-step path applies only when
            // the button lacks focus, as with touch.
            if (lastFocusedPlayButton == v) {
                activity.playCurrentFeatured();
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedPlayButton = v;
            }
        });

        // Gaining focus records the button and runs the jelly animation; losing focus scales it
        // back to normal.
        fl_play_button.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                lastFocusedPlayButton = v;
                AnimationUtil.jellyEffect(v);
            } else {
                AnimationUtil.scaleToNormal(v);
            }
        });
    }

    /** 收藏按钮：第一次点击获取焦点，第二次点击切换收藏 */
    private void setupFavoriteButtonClick() {
        if (fl_favorite_button == null) return;

        fl_favorite_button.setOnClickListener(v -> {
            // Same two-step rule as the play button: if the button already has focus, the click
            // toggles the favorite.
            if (lastFocusedFavoriteButton == v) {
                activity.toggleFavoriteCurrent();
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedFavoriteButton = v;
            }
        });

        fl_favorite_button.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                lastFocusedFavoriteButton = v;
                AnimationUtil.jellyEffect(v);
            } else {
                AnimationUtil.scaleToNormal(v);
            }
        });
    }

    /** 信息容器（评分所在的父布局）：第一次点击获取焦点，第二次点击显示详情 */
    private void setupInfoContainerClick() {
        // The info container is the parent of the score text. setupPlayButtonFocusNavigation
        // assigns this same parent the id ll_info_container, which the detail key handlers match.
        View ll_info_container = (LinearLayout) activity.findViewById(R.id.tv_featured_score).getParent();
        if (ll_info_container == null) return;

        // A plain LinearLayout is neither focusable nor clickable by default, so both are switched
        // on before the listeners are attached.
        ll_info_container.setFocusable(true);
        ll_info_container.setClickable(true);
        ll_info_container.setOnClickListener(v -> {
            if (lastFocusedInfoContainer == v) {
                activity.showVideoDetails();
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedInfoContainer = v;
            }
        });

        ll_info_container.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                lastFocusedInfoContainer = v;
                AnimationUtil.jellyEffect(v);
            } else {
                AnimationUtil.scaleToNormal(v);
            }
        });
    }

    private void setupHomeTabListener() {
        if (tab_home_container == null) return;

        tab_home_container.setBackgroundResource(R.drawable.selector_category_gradient);
        // The cast assumes the tab sits in a LinearLayout. Default params of sm_120 by sm_56 are
        // built only when none are set, and the sm_12 right margin is applied in both cases.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab_home_container.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_120),
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_56));
        }
        layoutParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_12);
        tab_home_container.setLayoutParams(layoutParams);

        // Focusing the home tab is enough to switch back to recommendations. Moving the D-pad onto
        // it from a category or live view changes the content without a click.
        tab_home_container.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                currentRow = ROW_CATEGORY;
                v.setSelected(true);
                AnimationUtil.jellyEffect(v);
                lastFocusedCategoryView = v;
                // 首页按钮获得焦点时，从直播 / 分类内容切回首页推荐
                if (isLiveContentVisible() || isCategoryContentVisible()) {
                    showHomeContent();
                    activity.onHomeButtonClick();
                }
            } else {
                v.setSelected(false);
                AnimationUtil.scaleToNormal(v);
            }
        });

        tab_home_container.setOnClickListener(v -> {
            // requestFocusFromTouch is tried first and plain requestFocus only if it fails. The
            // activity then gets selection index 0 and the home click.
            if (!v.requestFocusFromTouch()) {
                v.requestFocus();
            }
            activity.updateAllCategorySelection(0);
            activity.onHomeButtonClick();
        });

        // Gives the framework's own focus search a downward target, matching what handleDownKey
        // does from the category row.
        tab_home_container.setNextFocusDownId(R.id.fl_play_button);
    }

    /** 将焦点送回首页按钮，requestFocus 失败时用 requestFocusFromTouch 兜底 */
    private void requestHomeFocus() {
        if (tab_home_container == null) {
            Logger.w("[COLORFUL] requestHomeFocus: tab_home_container为null");
            return;
        }
        // Both focusability flags are set first so the requests below can succeed whatever state
        // the tab was left in. requestFocusFromTouch is used only if plain requestFocus returns
        // false.
        tab_home_container.setFocusable(true);
        tab_home_container.setFocusableInTouchMode(true);
        if (!tab_home_container.requestFocus()) {
            Logger.w("[COLORFUL] requestHomeFocus: requestFocus失败，尝试requestFocusFromTouch");
            tab_home_container.requestFocusFromTouch();
        }
    }

    // ====================================================================
    // 炫彩主题专属的 onKeyDown 导航系统
    // ====================================================================

    /** 判断焦点所在区域 */
    private int getFocusArea(int focusId) {
        // 顶部导航区
        if (isInTopNavRow(focusId)) return AREA_TOP_NAV;

        // 分类导航区
        if (isInCategoryRow(focusId)) return AREA_CATEGORY;

        // 内容详情区（播放、收藏、信息）与海报轮播区
        if (isInDetailRow(focusId)) return AREA_DETAIL;
        if (isInPosterRow(focusId)) return AREA_POSTER;

        // 底部功能区
        if (isInBottomFuncRow(focusId)) return AREA_BOTTOM_FUNC;

        // 检查实际焦点 View 是否在分类内容容器内
        android.view.View realFocus = activity.getCurrentFocus();
        // This check uses the actual focused view rather than the id, because items inside
        // category content are recognized by their container.
        if (isViewInCategoryContent(realFocus)) return AREA_CATEGORY_CONTENT;

        return AREA_UNKNOWN;
    }

    /** 检查 focusId 是否在顶部导航区 */
    @Override
    public boolean isInTopNavRow(int focusId) {
        return NavButtonManager.isNavButton(focusId);
    }

    /** 判断 View 是否在分类内容区域内（检查父容器链） */
    private boolean isViewInCategoryContent(View focusedView) {
        // A hidden container always gives false, so views left inside it never count. The walk
        // stops at the container, at a non-View parent (the view root) or at null.
        android.view.View categoryContainer = activity.findViewById(R.id.fl_embedded_category_container);
        if (categoryContainer == null || categoryContainer.getVisibility() != View.VISIBLE) return false;
        // 向上遍历父容器链，检查是否在分类内容容器内
        android.view.ViewParent parent = focusedView.getParent();
        while (parent != null) {
            if (parent == categoryContainer) return true;
            if (!(parent instanceof android.view.View)) return false;
            parent = parent.getParent();
        }
        return false;
    }

    /** 检查 focusId 是否在分类导航行 */
    @Override
    public boolean isInCategoryRow(int focusId) {
        // Matches the home tab, the category container and its scroll view, then the ids of the
        // container's direct children. Views nested inside a button do not match.
        if (focusId == R.id.tab_home_container ||
            focusId == R.id.ll_category_container ||
            focusId == R.id.hsv_category_nav) {
            return true;
        }
        // 检查是否是分类按钮
        android.view.ViewGroup ll_category = activity.findViewById(R.id.ll_category_container);
        if (ll_category != null) {
            for (int i = 0; i < ll_category.getChildCount(); i++) {
                if (ll_category.getChildAt(i).getId() == focusId) return true;
            }
        }
        return false;
    }

    /** 检查 focusId 是否在内容详情区 */
    private boolean isInDetailRow(int focusId) {
        // The ll_info_container id exists on the info box only after
        // setupPlayButtonFocusNavigation has assigned it.
        return focusId == R.id.fl_play_button ||
               focusId == R.id.fl_favorite_button ||
               focusId == R.id.ll_info_container;
    }

    /** 检查 focusId 是否在海报轮播区 */
    private boolean isInPosterRow(int focusId) {
        // 检查是否是海报卡片
        for (int i = 0; i <= 5; i++) {
            // Resolves fl_poster_0 through fl_poster_5 by name on every call. Names that resolve
            // to 0 do not exist and are skipped, so a layout with fewer posters still works.
            int resId = activity.getResources().getIdentifier("fl_poster_" + i, "id", activity.getPackageName());
            if (resId != 0 && resId == focusId) return true;
        }
        return false;
    }

    /** 检查 focusId 是否在内容区（播放详情 + 海报轮播） */
    @Override
    public boolean isInContentRow(int focusId) { return isInDetailRow(focusId) || isInPosterRow(focusId); }

    /** 检查 focusId 是否在底部功能区 */
    @Override
    public boolean isInBottomFuncRow(int focusId) {
        // Exactly four bottom buttons; their left/right order is fixed in the bottom handlers.
        return focusId == R.id.rb_recommend ||
               focusId == R.id.rb_Internet ||
               focusId == R.id.rb_video_type ||
               focusId == R.id.rb_settings;
    }

    @Override
    public boolean handleTopNavKey(int keyCode, int focusId) {
        // Routes any area, not only the top nav. The area is recomputed from focusId and the four
        // D-pad keys reach the same handlers onKeyDown uses; other keys return false. Back and
        // live-window handling happen only in onKeyDown.
        int currentArea = getFocusArea(focusId);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleUpKey(focusId, currentArea);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleDownKey(focusId, currentArea);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleLeftKey(focusId, currentArea);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleRightKey(focusId, currentArea);
        }
        return false;
    }

    @Override
    public boolean handleBottomFuncKey(int keyCode, int focusId) {
        // Only left/right inside the bottom row is handled here. Other keys and other areas return
        // false so the caller's default handling runs.
        int currentArea = getFocusArea(focusId);

        if (currentArea != AREA_BOTTOM_FUNC) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleBottomFuncLeftKey(focusId);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleBottomFuncRightKey(focusId);
        }
        return false;
    }

    @Override
    public boolean handleContentKey(int keyCode, int focusId) {
        return false; // 由各区域方法处理
    }

    @Override
    public boolean handleCategoryKey(int keyCode, int focusId) {
        return false; // 由各区域方法处理
    }

    /** 判断当前是否显示了分类内容 */
    private boolean isCategoryContentVisible() {
        android.view.View fl_embedded_category_container = activity.findViewById(R.id.fl_embedded_category_container);
        return fl_embedded_category_container != null && fl_embedded_category_container.getVisibility() == View.VISIBLE;
    }

    /** 处理上方向键 */
    private boolean handleUpKey(int focusId, int area) {
        // Each case updates currentRow to the row it targets before moving focus.
        Logger.d("[COLORFUL_NAV] handleUpKey: area=" + getAreaName(area));

        switch (area) {
            case AREA_TOP_NAV: // 导航区按上 → 边界动画
                // The top nav is the first row, so UP only plays the boundary animation and
                // consumes the key.
                NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, focusId, KeyEvent.KEYCODE_DPAD_UP);
                return true;

            case AREA_CATEGORY: // 分类按上 → 第一个可见的导航按钮
                currentRow = ROW_TOP_NAV;
                // With no visible nav button this returns false and the default focus search runs,
                // though currentRow has already been set to the top row.
                View firstNavChild = NavButtonManager.getFirstVisibleNavButton(activity);
                if (firstNavChild != null) {
                    firstNavChild.requestFocus();
                    return true;
                }
                return false;

            case AREA_DETAIL: // 详情区按上 → 分类
                currentRow = ROW_CATEGORY;
                return focusToCategory();

            case AREA_POSTER: // 海报按上 → 播放按钮
                currentRow = ROW_DETAIL;
                return requestFocusSafe(R.id.fl_play_button);

            case AREA_BOTTOM_FUNC: // 底部功能区按上 → 海报轮播
                currentRow = ROW_POSTER;
                // Always targets the first poster, whichever bottom button had focus.
                return requestFocusSafeByName("fl_poster_0");
        }
        // Category content and unknown areas return false here. onKeyDown tries
        // handleCategoryContentFocus before calling this, and otherwise the framework's focus
        // search takes over.
        return false;
    }

    /** 处理下方向键 */
    private boolean handleDownKey(int focusId, int area) {
        Logger.d("[COLORFUL_NAV] handleDownKey: area=" + getAreaName(area));

        switch (area) {
            case AREA_TOP_NAV: // 导航区按下 → 首页按钮或分类按钮
                // The visible home tab wins. Otherwise focusToCategory restores the last category
                // button or falls back further.
                currentRow = ROW_CATEGORY;
                { android.view.View tc = activity.findViewById(R.id.tab_home_container);
                  if (tc != null && tc.getVisibility() == View.VISIBLE) { tc.requestFocus(); return true; } }
                return focusToCategory();

            case AREA_CATEGORY: // 分类按下 → 直播窗口 / 分类内容 / 播放详情行
                // Checked in order: live window or overlay, then the first item of category
                // content, then the play button. Each step runs only if the one before it did not
                // take focus.
                if (isLiveContentVisible()) {
                    if (liveWindowManager != null && liveWindowManager.focusLiveWindowOrOverlay()) {
                        return true;
                    }
                }
                if (isCategoryContentVisible()) {
                    if (currentCategoryFragment != null
                            && currentCategoryFragment.focusToFirstItem()) {
                        Logger.d("[COLORFUL_NAV] 分类导航下键导航到分类内容区第一行第一个item");
                        return true;
                    }
                }
                // 回落到播放详情行
                currentRow = ROW_DETAIL;
                return requestFocusSafe(R.id.fl_play_button);

            case AREA_DETAIL: // 详情区按下 → 海报
                currentRow = ROW_POSTER;
                return requestFocusSafeByName("fl_poster_0");

            case AREA_POSTER: // 海报按下 → 底部功能区
                currentRow = ROW_BOTTOM_FUNC;
                // The first bottom button is always the target, whichever poster had focus.
                return requestFocusSafe(R.id.rb_recommend);

            case AREA_BOTTOM_FUNC: // 底部功能区按下 → 消费掉
                // Nothing lies below the bottom row, so the key is swallowed to keep focus on
                // screen.
                return true;
        }
        return false;
    }

    // ========== 辅助方法 ==========

    /** 安全地请求焦点 */
    private boolean requestFocusSafe(int resId) {
        // Returns requestFocus's own result. A missing view or one that is INVISIBLE or GONE gives
        // false without trying. Callers pass this value back up, so false lets the key fall
        // through to default handling.
        View v = activity.findViewById(resId);
        if (v != null && v.getVisibility() == View.VISIBLE) {
            boolean result = v.requestFocus();
            Logger.d("[COLORFUL_NAV] requestFocusSafe: id=" + resId + ", result=" + result);
            return result;
        }
        Logger.w("[COLORFUL_NAV] requestFocusSafe: 视图不存在或不可见, id=" + resId);
        return false;
    }

    /** 通过资源名称安全地请求焦点 */
    private boolean requestFocusSafeByName(String resName) {
        // getIdentifier returns 0 for an unknown name, which is logged and reported as false.
        int resId = activity.getResources().getIdentifier(resName, "id", activity.getPackageName());
        if (resId != 0) {
            return requestFocusSafe(resId);
        }
        Logger.w("[COLORFUL_NAV] requestFocusSafeByName: 资源未找到, name=" + resName);
        return false;
    }

    /** 获取区域名称（调试用） */
    private String getAreaName(int area) {
        // Used only to make the navigation log lines readable.
        switch (area) {
            case AREA_TOP_NAV: return "顶部导航";
            case AREA_CATEGORY: return "分类导航";
            case AREA_DETAIL: return "内容详情";
            case AREA_POSTER: return "海报轮播";
            case AREA_BOTTOM_FUNC: return "底部功能";
            case AREA_CATEGORY_CONTENT: return "分类内容";
            default: return "未知";
        }
    }

    /** 获取按键名称（调试用） */
    private String getKeyCodeName(int keyCode) {
        // Used only for logging; keys other than the four D-pad directions print their numeric
        // code.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return "上";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "下";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "左";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "右";
            default: return String.valueOf(keyCode);
        }
    }

    /**
     * 点击分类按钮时的行为。
     * @return true = 拦截（不跳转独立分类页），false = 不拦截（跳转独立分类页）
     */
    @Override
    public boolean handleCategoryClick(Activity activity, String typeEn, String typeName) {
        // 直播分类：页内显示直播内容
        if (typeEn != null && typeEn.equals("LIVE")) {
            // LIVE is intercepted even when the category section is disabled. showLiveContent runs
            // only if live content is not already showing.
            Logger.d("[COLORFUL] 检测到直播分类点击: typeEn=" + typeEn + "，焦点保持在按钮上");
            if (!isLiveContentVisible()) {
                showLiveContent();
            }
            return true;  // 拦截跳转
        }

        // 常规分类按钮处理
        if (sectionEnabled) {
            // Read from preferences on each click with a default of 0. Section on with a stored 1
            // returns false, so the caller jumps; section on with any other value returns true and
            // content stays in the page; section off returns false.
            boolean jumpEnable = SharePreferenceDataUtil.getSharedIntData(activity,
                    "home_video_category_jump_enable", 0) == 1;
            if (jumpEnable) {
                Logger.d("[COLORFUL] 分类按钮跳转开关已开启，跳转独立分类页: typeEn=" + typeEn);
                return false;  // 不拦截，调用方跳转
            }
            Logger.d("[COLORFUL] 分类视频区已启用，点击保持在当前页面: typeEn=" + typeEn);
            return true;  // 拦截，页内显示
        }
        return false;  // 分类视频区未开启
    }

    /**
     * 分类按钮焦点切换回调：
     * LIVE → 显示直播内容；HOME → 显示首页推荐内容；其他分类 → 切换内嵌 Fragment 显示对应分类视频
     */
    public void onLiveCategoryFocus(final String typeEn) {
        if (typeEn != null && typeEn.equals("LIVE")) {
            if (!isLiveContentVisible()) {
                showLiveContent();
            }
        } else if (typeEn != null && typeEn.equals("HOME")) {
            // HOME restores recommendations only when live or category content is showing, which
            // avoids needless visibility changes.
            if (isLiveContentVisible() || isCategoryContentVisible()) {
                showHomeContent();
            }
        } else if (sectionEnabled) {
            // Prefetching starts before the debounced fragment load, so data may already be
            // loading when the fragment is created.
            CategoryPrefetcher.preload(activity == null ? null : activity.getApplicationContext(), typeEn);
            View focus = lastFocusedCategoryView;
            // typeName comes from the tag_type_name tag on lastFocusedCategoryView, so that field
            // must already point at the button that gained focus. Without a String tag, or with a
            // null typeEn, no content is shown.
            final String typeName = (focus != null && focus.getTag(R.id.tag_type_name) instanceof String)
                    ? (String) focus.getTag(R.id.tag_type_name)
                    : null;
            if (typeEn != null && typeName != null) {
                showCategoryContent(typeEn, typeName);
            }
        } else {
            // With the section disabled, a regular category only switches live content back to
            // home and never loads category content.
            if (isLiveContentVisible()) {
                showHomeContent();
            }
        }
    }

    /**
     * 切换到分类内容：隐藏首页推荐内容和直播内容，显示分类容器，防抖后加载 Fragment。
     */
    private void showCategoryContent(final String typeEn, String typeName) {
        Logger.d("[COLORFUL] 焦点切换到分类: typeEn=" + typeEn + ", typeName=" + typeName);

        // 直播分类壁纸正在显示时先关闭
        if (activity.isLiveCategoryWallpaperShowing()) {
            // The live category wallpaper belongs only to live mode, so it is removed before
            // category content appears.
            activity.hideCategoryWallpaper();
        }

        VoiceCommandHelper.setLiveWindowVoiceMode(activity, false);

        View fl_content_area = activity.findViewById(R.id.rl_content_area);
        if (fl_content_area != null) {
            // The home area, posters, live content and filter bar are hidden so only the embedded
            // category container remains.
            fl_content_area.setVisibility(View.GONE);
        }

        // 隐藏海报轮播区
        View posterSection = activity.findViewById(R.id.ll_poster_section);
        if (posterSection != null) {
            posterSection.setVisibility(View.GONE);
        }

        View ll_live_content = activity.findViewById(R.id.ll_live_content);
        if (ll_live_content != null) {
            ll_live_content.setVisibility(View.GONE);
        }

        View rl_embedded_filter = activity.findViewById(R.id.rl_embedded_filter);
        if (rl_embedded_filter != null) {
            rl_embedded_filter.setVisibility(View.GONE);
        }

        // 显示分类内容容器
        View fl_embedded_category_container = activity.findViewById(R.id.fl_embedded_category_container);
        if (fl_embedded_category_container != null) {
            fl_embedded_category_container.setVisibility(View.VISIBLE);
        }

        // 显示背景
        View background = activity.findViewById(R.id.theme_background);
        // Forced VISIBLE and opaque because showLiveContent hides it. The default drawable is set
        // only when no category wallpaper is showing.
        if (background != null) {
            background.setVisibility(View.VISIBLE);
            if (!activity.isCategoryWallpaperShowing()) {
                background.setBackgroundResource(R.drawable.bg);
            }
            background.setAlpha(1f);
        }

        View iv_featured_bg = activity.findViewById(R.id.iv_featured_bg);
        if (iv_featured_bg != null) {
            iv_featured_bg.setVisibility(View.GONE);
        }
        // The live preview is hidden above, so its small player is released.
        if (liveWindowManager != null) {
            liveWindowManager.releaseSmallPlayer();
        }

        // 焦点快速移动时防抖，稳定后再加载 Fragment
        CategorySwitchDebouncer.debounce(typeEn, typeName, new Runnable() {
            @Override
            public void run() {
                loadHomeCategoryFragment(typeEn, typeName);
            }
        });
    }

    /**
     * 切换内嵌的 HomeCategoryFragment 显示指定分类内容：
     *  - 隐藏 / 显示复用
     *  - 记录到 LRU 缓存并淘汰超限的 Fragment
     *  - FragmentTransaction 用 commitAllowingStateLoss 提交
     *
     * typeEn = "HOME" 不走此方法，由 showHomeContent() 处理
     */
    private void loadHomeCategoryFragment(String typeEn, String typeName) {
        // Nothing happens without an activity or a type. The FragmentManager check guards the
        // rest.
        if (activity == null || typeEn == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) return;

        // Fast path: the same type is current and still attached. The get call only refreshes its
        // LRU position, and the fragment is re-shown if it was hidden.
        if (currentCategoryFragment != null
                && typeEn.equals(currentCategoryFragment.getTypeEn())
                && currentCategoryFragment.isAdded()) {
            cachedCategoryFragments.get(typeEn); // 触发 LRU 顺序更新
            if (currentCategoryFragment.isHidden()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.show(currentCategoryFragment);
                ft.commitAllowingStateLoss();
                Logger.d("[COLORFUL] 重新显示被隐藏的 HomeCategoryFragment: " + typeEn);
            }
            Logger.d("[COLORFUL] 复用当前 HomeCategoryFragment: " + typeEn);
            return;
        }

        // One transaction hides the previous fragment and shows or adds the new one, so the
        // container shows a single category.
        FragmentTransaction ft = fm.beginTransaction();
        if (currentCategoryFragment != null && currentCategoryFragment.isAdded()) {
            ft.hide(currentCategoryFragment);
        }

        // Fragments are tagged with typeEn, so this can return one already dropped from the map
        // whose delayed removal has not yet run. In that case it is shown again, or re-added if it
        // was already detached.
        HomeCategoryFragment fragment =
                (HomeCategoryFragment) fm.findFragmentByTag(typeEn);
        if (fragment == null) {
            fragment = ColorfulHomeCategoryFragment.newInstance(typeEn, typeName);
            ft.add(R.id.fl_embedded_category_container, fragment, typeEn);
            Logger.d("[COLORFUL] 创建并添加 HomeCategoryFragment: " + typeEn);
        } else if (fragment.isAdded()) {
            ft.show(fragment);
            Logger.d("[COLORFUL] 显示已有 HomeCategoryFragment: " + typeEn);
        } else {
            ft.add(R.id.fl_embedded_category_container, fragment, typeEn);
            Logger.d("[COLORFUL] 重新添加 HomeCategoryFragment: " + typeEn);
        }
        // The map entry is written before trimming so the new fragment counts toward the limit;
        // trimCategoryFragments is told to keep it.
        currentCategoryFragment = fragment;
        cachedCategoryFragments.put(typeEn, fragment); // LRU put
        trimCategoryFragments(fm, typeEn);             // 超限则淘汰最老的 Fragment
        // commitAllowingStateLoss allows the commit even after the activity's state has been
        // saved, accepting that this change may be lost on restore.
        ft.commitAllowingStateLoss();

        // Runs the transaction now so the fragment is attached before this method returns. A
        // failure is only logged.
        try { fm.executePendingTransactions(); } catch (Exception e) {
            Logger.w("[COLORFUL] executePendingTransactions 失败: " + e.getMessage());
        }
    }

    /**
     * 判断当前是否显示了直播内容
     * @return true 表示直播内容正在显示
     */
    private boolean isLiveContentVisible() {
        // Only VISIBLE counts; INVISIBLE or GONE live content is treated as not showing.
        View ll_live_content = activity.findViewById(R.id.ll_live_content);
        return ll_live_content != null && ll_live_content.getVisibility() == View.VISIBLE;
    }

    /** 判断 View 是否是分类容器中的按钮 */
    private boolean isCategoryButton(View view) {
        // Compares view identity against direct children of the category container; a null view
        // gives false.
        if (view == null) return false;
        android.view.ViewGroup ll_category = activity.findViewById(R.id.ll_category_container);
        if (ll_category == null) return false;
        int childCount = ll_category.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (ll_category.getChildAt(i) == view) return true;
        }
        return false;
    }

    // ====================================================================
    // 分类按钮左/右键边界处理
    // ====================================================================

    /**
     * 分类按钮左右移动：
     * - 找到当前按钮在分类容器中的位置，向对应方向找第一个可见的兄弟按钮
     * - 没有可见的兄弟按钮 → 边界动画
     */
    private boolean handleCategoryBoundaryAnimation(int focusId, int direction) {
        android.view.ViewGroup ll_category = activity.findViewById(R.id.ll_category_container);
        View currentFocus = activity.getCurrentFocus();

        // 对 tab_home_container 特殊处理：定位到其在分类容器中的位置
        int currentIndex;
        // Both branches search the container's direct children by id. The home tab has its own
        // branch only so it can go on to the boundary animation even when it is not among the
        // children.
        if (focusId == R.id.tab_home_container) {
            currentIndex = -1;
            if (ll_category != null) {
                for (int i = 0; i < ll_category.getChildCount(); i++) {
                    if (ll_category.getChildAt(i).getId() == R.id.tab_home_container) {
                        currentIndex = i;
                        break;
                    }
                }
            }
        } else {
            currentIndex = -1;
            if (ll_category != null) {
                for (int i = 0; i < ll_category.getChildCount(); i++) {
                    View child = ll_category.getChildAt(i);
                    if (child != null && child.getId() == focusId) {
                        currentIndex = i;
                        break;
                    }
                }
            }
        }

        // Any other id not found among the children, such as a poster id routed here from the
        // poster area, returns false so the framework's focus search handles it.
        if (currentIndex == -1 && focusId != R.id.tab_home_container) {
            return false;
        }

        // Example: children [home, A, B (GONE), C] with focus on C and LEFT give index 3; B is
        // skipped because it is not VISIBLE, so A takes focus. With focus on home at index 0 there
        // is no earlier child, so the left boundary animation plays and the key is consumed.
        if (direction == KeyEvent.KEYCODE_DPAD_LEFT) {
            // 尝试从 currentIndex-1 向前找可见的兄弟分类按钮
            if (currentIndex != -1 && ll_category != null) {
                for (int i = currentIndex - 1; i >= 0; i--) {
                    View sibling = ll_category.getChildAt(i);
                    if (sibling != null && sibling.getVisibility() == View.VISIBLE) {
                        sibling.requestFocus();
                        return true;
                    }
                }
            }
            // 没有可见的兄弟了 → 边界动画
            if (currentFocus != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
            }
            return true;
        }

        if (direction == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 尝试从 currentIndex+1 向后找可见的兄弟分类按钮
            if (currentIndex != -1 && ll_category != null) {
                for (int i = currentIndex + 1; i < ll_category.getChildCount(); i++) {
                    View sibling = ll_category.getChildAt(i);
                    if (sibling != null && sibling.getVisibility() == View.VISIBLE) {
                        sibling.requestFocus();
                        return true;
                    }
                }
            }
            // 没有可见的兄弟了 → 边界动画
            if (currentFocus != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
            }
            return true;
        }

        // Only LEFT and RIGHT are handled; any other key returns false.
        return false;
    }

    /**
     * 对外暴露当前焦点行。1 顶栏，2 分类，3 详情，4 海报，5 底部功能
     */
    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * 分类内容或直播内容可见时，或离开页面时焦点停在分类按钮上时，由本主题自行恢复焦点。
     */
    @Override
    public boolean isManagingOwnFocusRestore(Activity activity) {
        // The visibility checks use the Activity passed in, not the stored field.
        View fl_embedded_category_container =
                activity.findViewById(R.id.fl_embedded_category_container);
        if (fl_embedded_category_container != null
                && fl_embedded_category_container.getVisibility() == View.VISIBLE) {
            return true;
        }
        View ll_live_content = activity.findViewById(R.id.ll_live_content);
        if (ll_live_content != null && ll_live_content.getVisibility() == View.VISIBLE) {
            return true;
        }
        // A remembered button counts only if it is not the home tab and is still shown.
        // mLeftFocusOnCategoryBtn is true only between onPause and onResume.
        return mLeftFocusOnCategoryBtn
                && lastFocusedCategoryView != null
                && lastFocusedCategoryView != this.tab_home_container
                && lastFocusedCategoryView.isShown();
    }

    // ====================================================================
    // 左 / 右键处理
    // ====================================================================
    private boolean handleLeftKey(int focusId, int area) {
        Logger.d("[COLORFUL_NAV] handleLeftKey: area=" + getAreaName(area) + ", focusId=" + focusId);
        switch (area) {
            case AREA_TOP_NAV:
                return handleNavLeftKey(focusId);
            case AREA_CATEGORY:
            // The poster area shares the category routine; when the poster id is not a category
            // child, that routine returns false and default focus search moves between posters.
            case AREA_POSTER:
                return handleCategoryBoundaryAnimation(focusId, KeyEvent.KEYCODE_DPAD_LEFT);
            case AREA_DETAIL:
                return handleDetailLeftKey(focusId);
            case AREA_BOTTOM_FUNC:
                return handleBottomFuncLeftKey(focusId);
        }
        // Category content and unknown areas return false here, as do the same areas for RIGHT.
        return false;
    }

    private boolean handleRightKey(int focusId, int area) {
        Logger.d("[COLORFUL_NAV] handleRightKey: area=" + getAreaName(area) + ", focusId=" + focusId);
        switch (area) {
            case AREA_TOP_NAV:
                return handleNavRightKey(focusId);
            case AREA_CATEGORY:
            case AREA_POSTER:
                return handleCategoryBoundaryAnimation(focusId, KeyEvent.KEYCODE_DPAD_RIGHT);
            case AREA_DETAIL:
                return handleDetailRightKey(focusId);
            case AREA_BOTTOM_FUNC:
                return handleBottomFuncRightKey(focusId);
        }
        return false;
    }

    /** 导航栏左键：不能再左移时触发边界动画 */
    private boolean handleNavLeftKey(int focusId) {
        // A step of -1 moves to the previous visible nav button. The key is consumed whether or
        // not focus moved, with the boundary animation when it could not.
        boolean moved = NavButtonManager.moveNavFocus(activity, focusId, -1);
        if (!moved) {
            Logger.d("[COLORFUL_NAV] 导航栏左键：已在最左边，触发边界动画");
            NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, focusId, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        return true;
    }

    /** 导航栏右键：不能再右移时触发边界动画 */
    private boolean handleNavRightKey(int focusId) {
        // A step of +1 moves to the next visible nav button, with the same consume-always rule as
        // LEFT.
        boolean moved = NavButtonManager.moveNavFocus(activity, focusId, 1);
        if (!moved) {
            Logger.d("[COLORFUL_NAV] 导航栏右键：已在最右边，触发边界动画");
            NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, focusId, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        return true;
    }

    /** 详情区左键：信息 → 收藏 → 播放 → 信息 循环 */
    private boolean handleDetailLeftKey(int focusId) {
        // Example: LEFT on play goes to the info container, wrapping the row. This mirrors the
        // nextFocus ids set in setupPlayButtonFocusNavigation, so framework search and this
        // handler agree.
        if (focusId == R.id.ll_info_container) {
            return requestFocusSafe(R.id.fl_favorite_button);
        }
        if (focusId == R.id.fl_favorite_button) {
            return requestFocusSafe(R.id.fl_play_button);
        }
        if (focusId == R.id.fl_play_button) {
            return requestFocusSafe(R.id.ll_info_container);
        }
        return false;
    }

    /** 详情区右键：播放 → 收藏 → 信息 → 播放 循环 */
    private boolean handleDetailRightKey(int focusId) {
        // The reverse cycle of the LEFT handler: RIGHT on the info container wraps back to play.
        if (focusId == R.id.fl_play_button) {
            return requestFocusSafe(R.id.fl_favorite_button);
        }
        if (focusId == R.id.fl_favorite_button) {
            return requestFocusSafe(R.id.ll_info_container);
        }
        if (focusId == R.id.ll_info_container) {
            return requestFocusSafe(R.id.fl_play_button);
        }
        return false;
    }

    /** 底部功能区左键：设置 → 片库 → 网络 → 推荐，最左边时消费掉 */
    private boolean handleBottomFuncLeftKey(int focusId) {
        // rb_recommend, and any id outside the three checked, falls through to the final return,
        // which consumes the key without moving focus.
        if (focusId == R.id.rb_settings) {
            return requestFocusSafe(R.id.rb_video_type);
        }
        if (focusId == R.id.rb_video_type) {
            return requestFocusSafe(R.id.rb_Internet);
        }
        if (focusId == R.id.rb_Internet) {
            return requestFocusSafe(R.id.rb_recommend);
        }
        Logger.d("[COLORFUL_NAV] 底部功能区左键：已在最左边");
        return true;
    }

    /** 底部功能区右键：推荐 → 网络 → 片库 → 设置，最右边时消费掉 */
    private boolean handleBottomFuncRightKey(int focusId) {
        // rb_settings falls through to the final return, so RIGHT at the end is swallowed.
        if (focusId == R.id.rb_recommend) {
            return requestFocusSafe(R.id.rb_Internet);
        }
        if (focusId == R.id.rb_Internet) {
            return requestFocusSafe(R.id.rb_video_type);
        }
        if (focusId == R.id.rb_video_type) {
            return requestFocusSafe(R.id.rb_settings);
        }
        Logger.d("[COLORFUL_NAV] 底部功能区右键：已在最右边");
        return true;
    }

    /**
     * 辅助：焦点切换到分类按钮
     * @return true 表示处理成功
     */
    private boolean focusToCategory() {
        // Fallbacks in order: the last category button if still shown, the visible home tab, the
        // container's first child, then the scroll view. Each target is requested without checking
        // the result, and only an empty container with no scroll view returns false.
        if (lastFocusedCategoryView != null && lastFocusedCategoryView.isShown()) {
            lastFocusedCategoryView.requestFocus();
            return true;
        }
        android.view.ViewGroup ll_category = activity.findViewById(R.id.ll_category_container);
        if (ll_category != null && ll_category.getChildCount() > 0) {
            // 优先找 tab_home_container
            View homeBtn = activity.findViewById(R.id.tab_home_container);
            if (homeBtn != null && homeBtn.getVisibility() == View.VISIBLE) {
                homeBtn.requestFocus();
                return true;
            }
            ll_category.getChildAt(0).requestFocus();
            return true;
        }
        // 回落到分类滚动容器
        View hsv = activity.findViewById(R.id.hsv_category_nav);
        if (hsv != null) {
            hsv.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * 分类内容区上键处理：从第一行 item 回到分类按钮。
     */
    private boolean handleCategoryContentFocus(int keyCode, View focusedView) {
        // Only UP is handled, and only when the fragment reports focus in its first row. Other
        // rows and keys return false so default search moves within the grid.
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
        if (currentCategoryFragment != null && currentCategoryFragment.isFocusInFirstRow()) {
            // 优先回到上一个分类按钮
            if (lastFocusedCategoryView != null && lastFocusedCategoryView.isShown()) {
                Logger.d("[COLORFUL_CATEGORY_CONTENT] 第一行上键返回到分类按钮");
                lastFocusedCategoryView.requestFocus();
                return true;
            }
            // 降级到首页 tab
            if (tab_home_container != null && tab_home_container.isShown()) {
                tab_home_container.requestFocus();
                return true;
            }
        }
        return false;
    }

    // ====================================================================
    // 直播窗口内键盘焦点移动
    // ====================================================================

    /**
     * 直播小窗口内方向键焦点导航。
     * 上键→直播分类按钮，下键→控制按钮，左键→边界动画，右键→分组列表，确认→全屏播放
     */
    private boolean handleLiveWindowFocus(int keyCode, View focusedView) {
        if (liveWindowManager == null) return false;

        // VIP 遮罩可见时不拦截
        if (liveWindowManager.isVipOverlayVisible()) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusedView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, focusedView, NavButtonManager.BOUNDARY_LEFT);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 右键 → 分组列表当前分组，找不到时退到第一项或列表本身
                if (liveWindowManager.getGroupList() != null && liveWindowManager.getGroupAdapter() != null
                        && liveWindowManager.getGroupAdapter().getItemCount() > 0) {
                    RecyclerView groupList = liveWindowManager.getGroupList();
                    View groupItem = groupList.getLayoutManager().findViewByPosition(liveWindowManager.getCurrentGroupIndex());
                    if (groupItem != null) {
                        groupItem.requestFocus();
                    } else {
                        View firstItem = groupList.getLayoutManager().findViewByPosition(0);
                        if (firstItem != null) firstItem.requestFocus();
                        else groupList.requestFocus();
                    }
                    return true;
                }
                if (focusedView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, focusedView, NavButtonManager.BOUNDARY_RIGHT);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                // 上键 → 返回直播分类按钮
                View liveCategoryBtn = findLiveCategoryButton();
                if (liveCategoryBtn != null) {
                    liveCategoryBtn.requestFocus();
                    return true;
                }
                // 未找到分类按钮 → 触发边界动画
                if (focusedView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, focusedView, NavButtonManager.BOUNDARY_UP);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // 下键 → 接口按钮，其次线路按钮
                if (liveWindowManager.getInterfaceButton() != null
                        && liveWindowManager.getInterfaceButton().getVisibility() == View.VISIBLE) {
                    liveWindowManager.getInterfaceButton().requestFocus();
                    return true;
                }
                if (liveWindowManager.getLineButton() != null
                        && liveWindowManager.getLineButton().getVisibility() == View.VISIBLE) {
                    liveWindowManager.getLineButton().requestFocus();
                    return true;
                }
                // 没有可切换的按钮时，触发边界动画
                if (focusedView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, focusedView, NavButtonManager.BOUNDARY_DOWN);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 确认 → 切换全屏
                liveWindowManager.enterFullScreenLive();
                return true;
        }
        return false;
    }

    /**
     * 频道列表的方向键焦点导航：
     *  上键 → 移到上一个 item，若已是第一个则回到第一个分类按钮
     *  下键 → 移到下一个 item，若已是最后一个则不动
     *  左键 → 回到分组列表当前分组
     *  确认 → 播放选中频道
     *
     * @return true 表示已处理，false 表示不处理（交给默认逻辑）
     */
    private boolean handleChannelFocusVertical(int keyCode, View focusedView) {
        if (liveWindowManager == null) return false;
        RecyclerView rvChannel = liveWindowManager.getChannelList();
        LiveChannelAdapter adapter = liveWindowManager.getChannelAdapter();
        if (rvChannel == null || adapter == null) return false;

        int itemCount = adapter.getItemCount();
        if (itemCount == 0) return false;

        // 从 currentFocus view 获取当前 item position
        View currentItemView = findRecyclerViewItemView(focusedView, rvChannel);
        int currentPos = (currentItemView != null)
                ? rvChannel.getChildAdapterPosition(currentItemView)
                : RecyclerView.NO_POSITION;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (currentPos == 0) {
                    // 最顶端 → 回到直播分类按钮
                    ViewGroup catContainer = activity.findViewById(R.id.ll_category_container);
                    // The key is consumed even when no live button exists.
                    if (catContainer != null && catContainer.getChildCount() > 0) {
                        View firstBtn = findLiveCategoryButton();
                        if (firstBtn != null) {
                            firstBtn.requestFocus();
                        }
                    }
                    return true;
                }
                // The target position is saved for the current group before scrolling. The 50 ms
                // delay gives smoothScrollToPosition time to lay out the row; if it still is not
                // attached, focus stays where it was.
                if (currentPos > 0) {
                    final int targetPos = currentPos - 1;
                    liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), targetPos);
                    rvChannel.smoothScrollToPosition(targetPos);
                    rvChannel.postDelayed(() -> {
                        View lc = rvChannel.getLayoutManager().findViewByPosition(targetPos);
                        if (lc != null) lc.requestFocus();
                    }, 50);
                    return true;
                }
                // Reached only with NO_POSITION, which leaves the key to default handling.
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Example with 10 channels: position 4 moves to 5; position 9 returns true and
                // stays put; an unknown position (-1) returns false.
                if (currentPos >= 0 && currentPos < itemCount - 1) {
                    final int targetPos = currentPos + 1;
                    liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), targetPos);
                    rvChannel.smoothScrollToPosition(targetPos);
                    rvChannel.postDelayed(() -> {
                        View lc = rvChannel.getLayoutManager().findViewByPosition(targetPos);
                        if (lc != null) lc.requestFocus();
                    }, 50);
                    return true;
                }
                // 已在最后一个 → 不动
                return (currentPos == itemCount - 1);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 频道列表右键：消费掉
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 左键 → 分组列表当前分组
                if (liveWindowManager.getGroupList() != null) {
                    RecyclerView rvGroup = liveWindowManager.getGroupList();
                    int groupIndex = liveWindowManager.getCurrentGroupIndex();
                    View groupItem = rvGroup.getLayoutManager().findViewByPosition(groupIndex);
                    if (groupItem != null) {
                        groupItem.requestFocus();
                    } else {
                        rvGroup.scrollToPosition(groupIndex);
                        rvGroup.postDelayed(() -> {
                            View target = rvGroup.getLayoutManager().findViewByPosition(groupIndex);
                            if (target != null) target.requestFocus();
                            else rvGroup.requestFocus();
                        }, 50);
                    }
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 确认 → 播放选中频道
                if (currentPos >= 0) {
                    liveWindowManager.setCurrentChannelIndex(currentPos);
                    adapter.setSelectedPosition(currentPos);
                    liveWindowManager.playChannel(currentPos);
                }
                return true;
        }
        return false;
    }

    /** 从当前焦点 View 遍历找到所在的 RecyclerView item */
    private View findRecyclerViewItemView(View v, RecyclerView rv) {
        // Returns the direct child of rv that contains v, which is the row's root view. Null when
        // either argument is null or v is not inside rv.
        if (v == null || rv == null) return null;
        if (v.getParent() == rv) return v;
        android.view.ViewParent parent = v.getParent();
        while (parent != null) {
            if (parent == rv) return v;
            if (!(parent instanceof View)) return null;
            v = (View) parent;
            parent = v.getParent();
        }
        return null;
    }

    /**
     * 分组列表的方向键焦点导航：
     *  上键 → 移到上一个分组并加载其频道，若已是第一个则回到第一个分类按钮
     *  下键 → 移到下一个分组并加载其频道，若已是最后一个则不动
     *  左键 → 直播小窗口
     *  右键 → 频道列表第一项
     *
     * @return true 表示已处理，false 表示不处理（交给默认逻辑）
     */
    private boolean handleGroupFocusVertical(int keyCode, View focusedView) {
        if (liveWindowManager == null) return false;
        RecyclerView rvGroup = liveWindowManager.getGroupList();
        LiveGroupAdapter adapter = liveWindowManager.getGroupAdapter();
        if (rvGroup == null || adapter == null) return false;

        int itemCount = adapter.getItemCount();
        if (itemCount == 0) return false;

        // 从 currentFocus view 获取当前 item position
        View currentItemView = findRecyclerViewItemView(focusedView, rvGroup);
        int currentPos = (currentItemView != null)
                ? rvGroup.getChildAdapterPosition(currentItemView)
                : RecyclerView.NO_POSITION;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (currentPos == 0) {
                    // 最顶端 → 回到直播分类按钮
                    ViewGroup catContainer = activity.findViewById(R.id.ll_category_container);
                    if (catContainer != null && catContainer.getChildCount() > 0) {
                        View firstBtn = findLiveCategoryButton();
                        if (firstBtn != null) {
                            firstBtn.requestFocus();
                        }
                    }
                    return true;
                }
                // The highlight moves and the new group's saved focus (channel 0) is stored at
                // once. Switching the current group, loading its channels and focusing the row
                // wait 100 ms so the scroll has started first.
                if (currentPos > 0) {
                    final int targetPos = currentPos - 1;
                    adapter.setSelectedPosition(targetPos);
                    rvGroup.smoothScrollToPosition(targetPos);
                    liveWindowManager.saveFocusPosition(targetPos, 0);

                    // 延迟加载频道 + 请求焦点
                    rvGroup.postDelayed(() -> {
                        liveWindowManager.setCurrentGroupIndex(targetPos);
                        liveWindowManager.loadChannelsByGroup(targetPos);
                        View target = rvGroup.getLayoutManager().findViewByPosition(targetPos);
                        if (target != null) target.requestFocus();
                    }, 100);
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Example with 5 groups: position 2 moves to 3 and loads group 3's channels;
                // position 4 returns true and stays; an unknown position returns false.
                if (currentPos >= 0 && currentPos < itemCount - 1) {
                    final int targetPos = currentPos + 1;
                    adapter.setSelectedPosition(targetPos);
                    rvGroup.smoothScrollToPosition(targetPos);
                    liveWindowManager.saveFocusPosition(targetPos, 0);

                    // 延迟加载频道 + 请求焦点
                    rvGroup.postDelayed(() -> {
                        liveWindowManager.setCurrentGroupIndex(targetPos);
                        liveWindowManager.loadChannelsByGroup(targetPos);
                        View target = rvGroup.getLayoutManager().findViewByPosition(targetPos);
                        if (target != null) target.requestFocus();
                    }, 100);
                    return true;
                }
                // 已在最后一个 → 不动
                return (currentPos == itemCount - 1);

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 左键 → 回到直播小窗口
                if (liveWindowManager.focusLiveWindowOrOverlay()) {
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 右键 → 频道列表第一项
                if (liveWindowManager.getChannelList() != null && liveWindowManager.getChannelAdapter() != null
                        && liveWindowManager.getChannelAdapter().getItemCount() > 0) {
                    RecyclerView channelList = liveWindowManager.getChannelList();
                    View firstItem = channelList.getLayoutManager().findViewByPosition(0);
                    if (firstItem != null) firstItem.requestFocus();
                    else channelList.requestFocus();
                    return true;
                }
                return false;
        }
        return false;
    }

    /** 查找直播分类按钮 View */
    private View findLiveCategoryButton() {
        // Returns the first VISIBLE child whose tag_type_en tag equals "LIVE"; hidden LIVE buttons
        // are ignored.
        android.view.ViewGroup ll_category = activity.findViewById(R.id.ll_category_container);
        if (ll_category == null) return null;
        for (int i = 0; i < ll_category.getChildCount(); i++) {
            View child = ll_category.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                Object typeEn = child.getTag(R.id.tag_type_en);
                if (typeEn != null && typeEn.equals("LIVE")) return child;
            }
        }
        return null;
    }

    // ====================================================================
    // 内容切换
    // ====================================================================

    /**
     * 显示直播视图，隐藏首页推荐内容和分类内容
     */
    private void showLiveContent() {
        Logger.d("[COLORFUL] 显示直播内容");

        if (liveWindowManager != null) {
            // Data loading is ensured before the already-visible early return, so repeated calls
            // still trigger it.
            liveWindowManager.ensureLiveDataLoaded();
        }

        // 如果直播内容已经显示，无需重复操作
        View _existing = activity.findViewById(R.id.ll_live_content);
        if (_existing != null && _existing.getVisibility() == View.VISIBLE) {
            return;
        }

        // 隐藏首页内容背景
        View _themeBg = activity.findViewById(R.id.theme_background);
        // The home backdrop and featured image are hidden so the live category wallpaper shown
        // next is not covered.
        if (_themeBg != null) {
            _themeBg.setVisibility(View.GONE);
        }

        View _featBg = activity.findViewById(R.id.iv_featured_bg);
        if (_featBg != null) {
            _featBg.setVisibility(View.GONE);
        }

        activity.showLiveCategoryWallpaper();
        VoiceCommandHelper.setLiveWindowVoiceMode(activity, true);

        // 隐藏首页内容
        View fl_content_area = activity.findViewById(R.id.rl_content_area);
        if (fl_content_area != null) {
            fl_content_area.setVisibility(View.GONE);
        }

        View posterSection = activity.findViewById(R.id.ll_poster_section);
        if (posterSection != null) {
            posterSection.setVisibility(View.GONE);
        }

        View rl_embedded_filter = activity.findViewById(R.id.rl_embedded_filter);
        if (rl_embedded_filter != null) {
            rl_embedded_filter.setVisibility(View.GONE);
        }

        // 隐藏嵌入式分类内容Fragment容器
        View fl_embedded_category_container = activity.findViewById(R.id.fl_embedded_category_container);
        if (fl_embedded_category_container != null) {
            fl_embedded_category_container.setVisibility(View.GONE);
        }

        // 隐藏分类内容的 HomeCategoryFragment
        hideHomeCategoryFragment();
        // 显示直播内容
        View ll_live_content = activity.findViewById(R.id.ll_live_content);
        if (ll_live_content != null) {
            ll_live_content.setVisibility(View.VISIBLE);
        }

        // 通过 liveWindowManager 显示直播视图并恢复播放器
        if (liveWindowManager != null) {
            // Live views are shown and the player resumed only after the container is visible.
            liveWindowManager.showLiveViews();
            liveWindowManager.onResume();
        }

        // 将焦点转移到直播分类按钮
        View categoryBtn = findLiveCategoryButton();
        if (categoryBtn != null) {
            categoryBtn.requestFocus();
        }
    }

    /**
     * 恢复首页推荐内容（切回首页时调用）
     */
    private void showHomeContent() {
        Logger.d("[COLORFUL] 显示首页推荐内容");

        // The live wallpaper is removed first, and live voice mode is turned off before the home
        // views return.
        if (activity.isLiveCategoryWallpaperShowing()) {
            activity.hideCategoryWallpaper();
        }

        VoiceCommandHelper.setLiveWindowVoiceMode(activity, false);

        // 恢复背景
        View _themeBg = activity.findViewById(R.id.theme_background);
        if (_themeBg != null) {
            _themeBg.setVisibility(View.VISIBLE);
            // Alpha is reset to 1 in case the backdrop was faded or hidden while live content
            // showed.
            _themeBg.setAlpha(1f);
        }

        View _featBg = activity.findViewById(R.id.iv_featured_bg);
        if (_featBg != null) _featBg.setVisibility(View.VISIBLE);

        // 恢复首页内容
        View fl_content_area = activity.findViewById(R.id.rl_content_area);
        if (fl_content_area != null) {
            fl_content_area.setVisibility(View.VISIBLE);
        }

        View posterSection = activity.findViewById(R.id.ll_poster_section);
        if (posterSection != null) {
            posterSection.setVisibility(View.VISIBLE);
        }

        // 隐藏直播内容
        View ll_live_content = activity.findViewById(R.id.ll_live_content);
        if (ll_live_content != null) {
            ll_live_content.setVisibility(View.GONE);
        }

        // 隐藏嵌入式分类内容Fragment容器
        View fl_embedded_category_container = activity.findViewById(R.id.fl_embedded_category_container);
        if (fl_embedded_category_container != null) {
            fl_embedded_category_container.setVisibility(View.GONE);
        }

        // 隐藏分类内容的 HomeCategoryFragment
        hideHomeCategoryFragment();

        // 释放直播小窗播放器
        if (liveWindowManager != null) {
            liveWindowManager.releaseSmallPlayer();
        }
    }

    /**
     * 炫彩主题的 onKeyDown 导航入口。
     * @param event 按键事件
     * @param currentFocusId 当前焦点View的ID
     * @return true 表示事件已处理，false 表示不处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event, int currentFocusId) {
        // Only ACTION_DOWN events are handled; any other action returns false.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        View focusedView = activity.getCurrentFocus();
        // With nothing focused, not even Back is handled.
        if (focusedView == null) {
            Logger.w("[COLORFUL_NAV] onKeyDown: 当前无焦点");
            return false;
        }

        // 返回键优先处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackKey();
        }

        // 直播内容可见时：直播小窗口 / 分组列表 / 频道列表 先处理
        if (isLiveContentVisible() && liveWindowManager != null) {
            // The live manager classifies the real focused view: 3 is the small window, 4 the
            // group list, 5 the channel list. Other values, or a handler returning false, fall
            // through to the general routing below.
            int liveArea = liveWindowManager.getFocusArea(focusedView);
            if (liveArea > 0) {
                switch (liveArea) {
                    case 3: // 直播小窗口
                        if (handleLiveWindowFocus(keyCode, focusedView)) return true;
                        break;
                    case 4: // 分组列表
                        if (handleGroupFocusVertical(keyCode, focusedView)) return true;
                        break;
                    case 5: // 频道列表
                        if (handleChannelFocusVertical(keyCode, focusedView)) return true;
                        break;
                }
            }
        }

        // 走炫彩主题的通用路由
        int currentArea = getFocusArea(currentFocusId);
        Logger.d("[COLORFUL_NAV] onKeyDown: keyCode=" + getKeyCodeName(keyCode) +
                ", focusId=" + currentFocusId + ", area=" + getAreaName(currentArea));

        // 分类内容区：第一行上键回到分类按钮
        if (currentArea == AREA_CATEGORY_CONTENT) {
            // Only UP from the first row is taken here; other keys in category content continue to
            // the default routing, which returns false for this area.
            if (handleCategoryContentFocus(keyCode, focusedView)) {
                return true;
            }
        }

        // 默认路由
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleUpKey(currentFocusId, currentArea);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleDownKey(currentFocusId, currentArea);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleLeftKey(currentFocusId, currentArea);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleRightKey(currentFocusId, currentArea);
        }

        // Non-D-pad keys, including Center outside the live views, are left to the caller.
        return false;
    }

    /**
     * 返回键处理：
     * 分类内容可见 → 列表回顶或回到首页；直播内容可见 → 回到首页；
     * 焦点在首页按钮 → 弹出退出确认；否则聚焦首页按钮
     * @return true 表示已处理，false 表示不处理
     */
    private boolean handleBackKey() {
        Logger.d("[COLORFUL] handleBackKey");

        // 0. 分类内容可见时：列表不在顶部则先回到第一个元素
        View fl_embedded_category_container = activity.findViewById(R.id.fl_embedded_category_container);
        // Order: category content first, then live content, then focus position. The first
        // matching case consumes the key.
        if (fl_embedded_category_container != null && fl_embedded_category_container.getVisibility() == View.VISIBLE) {
            // From deep in a category list it takes two Back presses to reach home: the first
            // returns to the first item, the second restores recommendations.
            if (currentCategoryFragment != null
                    && currentCategoryFragment.backToFirstItemIfNeeded()) {
                Logger.d("[COLORFUL] 返回键：列表不在顶部，回到第一个元素");
                return true;
            }
            Logger.d("[COLORFUL] 返回键：分类内容可见，回到首页");
            showHomeContent();
            requestHomeFocus();
            // currentRow is set by hand because requestHomeFocus may not trigger the tab's focus
            // listener when the tab already has focus.
            currentRow = ROW_CATEGORY;
            return true;
        }
        // 1. 直播内容可见时，回到首页推荐内容
        if (isLiveContentVisible()) {
            Logger.d("[COLORFUL] 返回键：直播页面可见，回到首页");
            showHomeContent();
            requestHomeFocus();
            currentRow = ROW_CATEGORY;
            return true;
        }
        // 2. 焦点已在 tab_home_container（首页按钮）时 → 弹出退出确认弹窗
        View activeFocus = activity.getCurrentFocus();
        if (activeFocus != null && activeFocus.getId() == R.id.tab_home_container) {
            Logger.d("[COLORFUL] 返回键：焦点在首页按钮，弹出退出确认弹窗");
            if (activity instanceof HomeActivity) {
                activity.showExitDialogPublic();
                return true;
            }
            return false;
        }
        // 3. 焦点不在首页按钮：聚焦首页按钮
        Logger.d("[COLORFUL] 返回键：焦点不在首页按钮，聚焦首页按钮");
        // From any other focus Back moves to the home tab and is consumed, so a second Back from
        // there opens the exit dialog.
        requestHomeFocus();
        return true;
    }

    private int getMaxCachedCategoryFragments() {
        // Read from PerformanceConfig on first use and kept afterwards.
        if (maxCachedCategoryFragments < 0) {
            maxCachedCategoryFragments = PerformanceConfig
                    .getCategoryFragmentCacheSize(activity == null ? null : activity.getApplicationContext());
        }
        return maxCachedCategoryFragments;
    }

    /**
     * Example with a limit of 3 and map order A, B, C, D, where D is new and current: A is the
     * oldest unprotected entry and is dropped, leaving B, C, D. Entries for the current fragment's
     * type or keepTypeEn are skipped, so if only protected entries remain the loop ends and the
     * map may stay over the limit.
     */
    private void trimCategoryFragments(FragmentManager fm, String keepTypeEn) {
        int maxSize = getMaxCachedCategoryFragments();
        if (cachedCategoryFragments.size() <= maxSize) {
            return;
        }
        List<HomeCategoryFragment> evictedFragments = new ArrayList<>();
        Iterator<Map.Entry<String, HomeCategoryFragment>> iterator =
                cachedCategoryFragments.entrySet().iterator();
        while (cachedCategoryFragments.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, HomeCategoryFragment> entry = iterator.next();
            String key = entry.getKey();
            // 不淘汰当前激活的 Fragment
            if (currentCategoryFragment != null && key.equals(currentCategoryFragment.getTypeEn())) continue;
            if (key.equals(keepTypeEn)) continue;
            // 先从 LinkedHashMap 中移除，稍后再执行 FragmentTransaction.remove()
            evictedFragments.add(entry.getValue());
            iterator.remove();
        }
        if (evictedFragments.isEmpty()) {
            return;
        }
        // 延迟 800ms 再移除 Fragment，避免与当前切换的事务挤在一起
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable re-checks the activity and each fragment. A fragment that
                // became current again or is no longer added is skipped, and a transaction is
                // committed only if at least one remove was queued.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm == null) return;
                FragmentTransaction ft = fm.beginTransaction();
                boolean committed = false;
                for (HomeCategoryFragment fragment : evictedFragments) {
                    if (fragment != null && fragment.isAdded() && fragment != currentCategoryFragment) {
                        Logger.d("[COLORFUL] 空闲窗口淘汰分类Fragment释放内存: " + fragment.getTypeEn());
                        ft.remove(fragment);
                        committed = true;
                    }
                }
                if (committed) {
                    ft.commitAllowingStateLoss();
                }
            }
        }, 800L);

    }

    private void hideHomeCategoryFragment() {
        // Cancelling first keeps a debounced load from showing a category after a switch to home
        // or live.
        CategorySwitchDebouncer.cancel();

        if (currentCategoryFragment != null && currentCategoryFragment.isAdded()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(currentCategoryFragment);  // hide 而非 remove，真正释放交给 trimCategoryFragments
                ft.commitAllowingStateLoss();
            }
        }
    }

    // ==================== 生命周期 ====================

    @Override
    public void onPause() {
        // Records whether focus was on a real category button rather than the home tab before
        // leaving. The live player is paused only while live content is showing.
        View currentFocus = activity != null ? activity.getCurrentFocus() : null;
        mLeftFocusOnCategoryBtn = isCategoryButton(currentFocus) && currentFocus != tab_home_container;
        if (isLiveContentVisible()) {
            if (liveWindowManager != null) {
                liveWindowManager.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        // Live playback and its remembered focus are restored only when live content is showing.
        if (isLiveContentVisible()) {
            if (liveWindowManager != null) {
                liveWindowManager.onResume();
                liveWindowManager.restoreLiveFocus();
            }
        }
        // 离开前焦点在分类按钮上时，回来后恢复到该按钮
        if (!isLiveContentVisible() && !isCategoryContentVisible() && mLeftFocusOnCategoryBtn) {
            if (lastFocusedCategoryView != null && lastFocusedCategoryView.isShown()) {
                lastFocusedCategoryView.requestFocus();
                Logger.d("[COLORFUL] onResume: 恢复焦点到分类按钮");
            }
        }
        // Always cleared, so the flag never outlives one pause/resume cycle.
        mLeftFocusOnCategoryBtn = false;
    }

    @Override
    public void onStop() {
        // Forwarded unconditionally, unlike onPause, which only runs while live content is
        // showing.
        if (liveWindowManager != null) {
            liveWindowManager.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // Setting the field to null makes every later live-window branch in this class a no-op.
        if (liveWindowManager != null) {
            liveWindowManager.onDestroy();
            liveWindowManager = null;
        }
    }

    // ==================== 导航栏按钮点击监听器设置 ====================

    /**
     * 设置导航栏按钮点击监听器
     * 第一次点击：移动焦点到当前按钮
     * 第二次点击：执行点击行为
     */
    private void setupNavButtonClick() {
        // All five nav buttons share lastFocusedLeftNav, so focus on one and a click on another
        // still counts as a first click.
        setupNavUserClick();
        setupNavSearchClick();
        setupNavHistoryClick();
        setupNavLiveClick();
        setupNavRankClick();
    }
    private void setupNavRankClick() {
        android.widget.FrameLayout fl_nav_rank =
                activity.findViewById(R.id.fl_nav_rank);
        android.widget.ImageView iv_nav_rank =
                activity.findViewById(R.id.iv_nav_rank);

        // Without the rank button nothing is wired; a missing icon only skips the image swaps.
        if (fl_nav_rank == null) return;

        fl_nav_rank.setOnClickListener(v -> {
            if (lastFocusedLeftNav == v) {
                Intent intent = new Intent(activity, RankActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedLeftNav = v;
            }
        });

        fl_nav_rank.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The nav index is the button's place among the visible ones, in the configured
                // order; row 1 is the top bar.
                activity.setCurrentRow(1);
                activity.setCurrentNavIndex(NavButtonManager.indexOfVisibleNavButton(activity, v.getId()));
                lastFocusedLeftNav = v;
                v.setSelected(true);
                if (iv_nav_rank != null) {
                    iv_nav_rank.setImageResource(R.drawable.instant_video_feed_rec_focus);
                }
            } else {
                v.setSelected(false);
                if (iv_nav_rank != null) {
                    iv_nav_rank.setImageResource(R.drawable.instant_video_feed_rec);
                }
            }
        });
    }
    private void setupNavUserClick() {
        android.widget.FrameLayout fl_nav_user = activity.findViewById(R.id.fl_nav_user);
        android.widget.ImageView iv_nav_user_icon = activity.findViewById(R.id.iv_nav_user_icon);
        android.widget.TextView tv_user_status = activity.findViewById(R.id.tv_user_status);

        if (fl_nav_user == null) return;

        fl_nav_user.setOnClickListener(v -> {
            if (lastFocusedLeftNav == v) {
                // 第二次点击：执行点击行为
                String userStatus = (tv_user_status != null) ? tv_user_status.getText().toString() : "我的";

                if (userStatus.equals("开通会员")) {
                    Intent intent = new Intent(activity, EmpowerActivity.class);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, UserActivity.class);
                    activity.startActivity(intent);
                }
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                // 第一次点击：移动焦点到当前按钮
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedLeftNav = v;
            }
        });

        fl_nav_user.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activity.setCurrentRow(1);
                activity.setCurrentNavIndex(NavButtonManager.indexOfVisibleNavButton(activity, v.getId()));
                lastFocusedLeftNav = v;
                v.setSelected(true);

                // 按用户状态切换图标
                if (iv_nav_user_icon != null && tv_user_status != null) {
                    String userStatus = tv_user_status.getText().toString();
                    if (userStatus.equals("开通会员")) {
                        iv_nav_user_icon.setImageResource(R.drawable.channel_top_bar_vip_s);
                    } else {
                        iv_nav_user_icon.setImageResource(R.drawable.channel_top_login_f);
                    }
                }
            } else {
                v.setSelected(false);
                if (iv_nav_user_icon != null && tv_user_status != null) {
                    String userStatus = tv_user_status.getText().toString();
                    if (userStatus.equals("开通会员")) {
                        iv_nav_user_icon.setImageResource(R.drawable.channel_top_bar_vip_d);
                    } else {
                        iv_nav_user_icon.setImageResource(R.drawable.channel_top_login_d);
                    }
                }
            }
        });
    }
    private void setupNavHistoryClick() {
        android.widget.FrameLayout fl_nav_history = activity.findViewById(R.id.fl_nav_history);
        android.widget.ImageView iv_nav_history = activity.findViewById(R.id.iv_nav_history);

        if (fl_nav_history == null) return;

        fl_nav_history.setOnClickListener(v -> {
            if (lastFocusedLeftNav == v) {
                // A null username blocks the page: a toast shows and the user page opens instead,
                // without the fade transition.
                if (activity.getUsername() == null) {
                    activity.showToast(R.string.Please_log_in_to_your_account_first, R.drawable.toast_err);
                    activity.startActivity(new Intent(activity, UserActivity.class));
                    return;
                }
                Intent intent = new Intent(activity, HistoryActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedLeftNav = v;
            }
        });

        fl_nav_history.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activity.setCurrentRow(1);
                activity.setCurrentNavIndex(NavButtonManager.indexOfVisibleNavButton(activity, v.getId()));
                lastFocusedLeftNav = v;
                v.setSelected(true);
                if (iv_nav_history != null) {
                    iv_nav_history.setImageResource(R.drawable.channel_top_record_f);
                }
            } else {
                v.setSelected(false);
                if (iv_nav_history != null) {
                    iv_nav_history.setImageResource(R.drawable.channel_top_record_d);
                }
            }
        });
    }

    private void setupNavLiveClick() {
        android.widget.FrameLayout fl_nav_live = activity.findViewById(R.id.fl_nav_live);
        android.widget.ImageView iv_nav_live = activity.findViewById(R.id.iv_nav_live);

        if (fl_nav_live == null) return;

        fl_nav_live.setOnClickListener(v -> {
            if (lastFocusedLeftNav == v) {
                if (activity.getUsername() == null) {
                    activity.showToast(R.string.Please_log_in_to_your_account_first, R.drawable.toast_err);
                    activity.startActivity(new Intent(activity, UserActivity.class));
                    return;
                }
                // The second gate is VIP status. An empty value or "0" shows a toast and opens
                // EmpowerActivity; only a logged-in VIP reaches LivePlayerActivity.
                String userStatus = activity.getVipStatus();
                if (TextUtils.isEmpty(userStatus) || userStatus.equals("0")) {
                    activity.showToast("请先开通VIP会员", R.drawable.toast_err);
                    activity.startActivity(new Intent(activity, EmpowerActivity.class));
                    return;
                }
                Intent intent = new Intent(activity, LivePlayerActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedLeftNav = v;
            }
        });

        fl_nav_live.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activity.setCurrentRow(1);
                activity.setCurrentNavIndex(NavButtonManager.indexOfVisibleNavButton(activity, v.getId()));
                lastFocusedLeftNav = v;
                v.setSelected(true);
                if (iv_nav_live != null) {
                    iv_nav_live.setImageResource(R.drawable.channel_top_movie_s);
                }
            } else {
                v.setSelected(false);
                if (iv_nav_live != null) {
                    iv_nav_live.setImageResource(R.drawable.channel_top_movie_d);
                }
            }
        });
    }

    private void setupNavSearchClick() {
        android.widget.FrameLayout fl_nav_search = activity.findViewById(R.id.fl_nav_search);
        android.widget.ImageView iv_nav_search = activity.findViewById(R.id.iv_nav_search);

        if (fl_nav_search == null) return;

        fl_nav_search.setOnClickListener(v -> {
            if (lastFocusedLeftNav == v) {
                // Same login gate as history. Search opens with the TYPE extra set to "ALL".
                if (activity.getUsername() == null) {
                    activity.showToast(R.string.Please_log_in_to_your_account_first, R.drawable.toast_err);
                    activity.startActivity(new Intent(activity, UserActivity.class));
                    return;
                }
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.putExtra("TYPE", "ALL");
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                lastFocusedLeftNav = v;
            }
        });

        fl_nav_search.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activity.setCurrentRow(1);
                activity.setCurrentNavIndex(NavButtonManager.indexOfVisibleNavButton(activity, v.getId()));
                lastFocusedLeftNav = v;
                v.setSelected(true);
                if (iv_nav_search != null) {
                    iv_nav_search.setImageResource(R.drawable.channel_top_search_f);
                }
            } else {
                v.setSelected(false);
                if (iv_nav_search != null) {
                    iv_nav_search.setImageResource(R.drawable.channel_top_search_d);
                }
            }
        });
    }

    /**
     * 设置播放 / 收藏 / 信息三个容器之间的左右焦点链，创建直播窗口管理器，并让分类导航裁剪子视图。
     */
    private void setupPlayButtonFocusNavigation() {
        if (fl_play_button != null && fl_favorite_button != null) {
            // 评分所在的父布局作为信息容器，补上 id 以便指定焦点链
            android.widget.LinearLayout ll_info_container =
                (android.widget.LinearLayout) activity.findViewById(R.id.tv_featured_score).getParent();
            if (ll_info_container != null) {
                // Assigning this id at runtime is what lets isInDetailRow, the detail key handlers
                // and these nextFocus ids refer to the info box. Without the score view's parent,
                // none of the links are set.
                ll_info_container.setId(R.id.ll_info_container);
                // 播放 → 收藏 → 信息 → 播放 水平循环
                fl_play_button.setNextFocusLeftId(R.id.ll_info_container);
                fl_play_button.setNextFocusRightId(R.id.fl_favorite_button);
                fl_favorite_button.setNextFocusLeftId(R.id.fl_play_button);
                fl_favorite_button.setNextFocusRightId(R.id.ll_info_container);
                ll_info_container.setNextFocusLeftId(R.id.fl_favorite_button);
                ll_info_container.setNextFocusRightId(R.id.fl_play_button);
                // 第一张海报按上回到播放按钮
                android.view.View firstPoster = activity.findViewById(R.id.fl_poster_0);
                // The first poster's UP target matches what handleUpKey does from the poster area.
                if (firstPoster != null) firstPoster.setNextFocusUpId(R.id.fl_play_button);
            }
        }

        // Created whether or not the detail buttons exist; initViews must run before anything uses
        // it.
        liveWindowManager = new LiveWindowManager(activity);
        liveWindowManager.initViews();

        // 分类导航裁剪子视图
        View hsv_category_nav = activity.findViewById(R.id.hsv_category_nav);
        if (hsv_category_nav instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) hsv_category_nav;
            // Both category views clip to their bounds and padding, so children cannot draw
            // outside the navigation strip.
            group.setClipChildren(true);
            group.setClipToPadding(true);
        }
        View ll_category_container = activity.findViewById(R.id.ll_category_container);
        if (ll_category_container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) ll_category_container;
            group.setClipChildren(true);
            group.setClipToPadding(true);
        }
    }

    /**
     * 记录最近获得焦点的分类按钮，用于焦点恢复。
     */
    public void setLastFocusedCategoryView(View v) {
        // Called from outside this class. The stored view feeds focusToCategory, the first-row UP
        // handler, the onResume restore and the typeName lookup in onLiveCategoryFocus.
        this.lastFocusedCategoryView = v;
    }

}

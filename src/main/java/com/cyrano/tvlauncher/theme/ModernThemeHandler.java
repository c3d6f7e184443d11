package com.cyrano.tvlauncher.theme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrano.tvlauncher.AboutActivity;
import com.cyrano.tvlauncher.ClearActivity;
import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.HistoryActivity;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.PlaySettingActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.ThemeSettingActivity;
import com.cyrano.tvlauncher.UserActivity;
import com.cyrano.tvlauncher.adapter.FragAdapter;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.fragment.HomeCategoryFragment;
import com.cyrano.tvlauncher.fragment.ModernHomeCategoryFragment;
import com.cyrano.tvlauncher.fragment.RecommendFragment;
import com.cyrano.tvlauncher.utils.CategoryPrefetcher;
import com.cyrano.tvlauncher.utils.CategorySwitchDebouncer;
import com.cyrano.tvlauncher.utils.LiveWindowManager;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.NavButtonManager;
import com.cyrano.tvlauncher.utils.PerformanceConfig;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.RankActivity;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 现代主题处理器
 * 
 * 【功能说明】
 * 实现多行结构的现代主题焦点路由：
 * 第一行：导航按钮行（搜索、最近、直播、排行、我的）
 * 第二行：首页 + 分类按钮行
 * 第三行：内容区（推荐内容 / 分类内容 / 直播内容）
 * 第四行：底部功能按钮行（头像、主题、播放、清理、关于）
 * 
 * 【焦点路由规则】
 * - 第一行 ↑ → 触发边界动画
 * - 第一行 ←→ → 行内左右移动
 * - 第一行 ↓ → 第二行
 * - 第二行 ↑↓ → 第一行/第三行
 * - 第三行 ↑ → 第二行（仅内容首行）
 * - 第三行 ↓ → 交给系统处理
 * - 第四行 ←→ → 循环左右
 */
public class ModernThemeHandler implements IThemeHandler {
    
    // ========== 多行状态管理 ==========
    private static final int ROW_TOP_NAV = 1;      // 导航按钮行
    private static final int ROW_CATEGORY = 2;     // 分类按钮行
    private static final int ROW_CONTENT = 3;      // 内容区
    private static final int ROW_BOTTOM_FUNC = 4;  // 底部功能按钮行
    /**
     * Only written, by the key handlers and the home tab focus listener, and read back through
     * getCurrentRow; key routing never consults it and classifies the focused id with the
     * isIn...Row predicates on every key instead.
     */
    private int currentRow = ROW_TOP_NAV;
    
    // Activity 引用
    private Activity activity;
    
    // 开关状态
    private boolean sectionEnabled = true;
    /**
     * Loaded in initViews from the shared preference home_video_category_jump_enable, where 1
     * means on and the default 0 means off. With sectionEnabled true, it decides in
     * handleCategoryClick whether a non-live category opens inside the home page (false) or is
     * left to the caller as a standalone page (true).
     */
    private boolean categoryJumpEnabled = false;

    
    // 直播窗口管理器
    private LiveWindowManager liveWindowManager;
    
    // 最后聚焦的分类按钮（用于从内容返回分类）
    private View lastFocusedCategoryView;
    
    // 最后聚焦的内容区视图（用于从分类向下移动时恢复焦点）
    private View lastFocusedContentView;
    
    // 分类Fragment管理
    private HomeCategoryFragment currentCategoryFragment;
    /**
     * Access-ordered map (third constructor argument true): each get or put moves the entry to the
     * tail, so iterating from the head visits the least recently used category first, which is the
     * order trimCategoryFragments evicts in. Keys are typeEn values; 8 and 0.75f are only the
     * initial capacity and load factor, not a size limit.
     */
    private final LinkedHashMap<String, HomeCategoryFragment> cachedCategoryFragments =
            new LinkedHashMap<String, HomeCategoryFragment>(8, 0.75f, true);
    /**
     * -1 means not yet read; getMaxCachedCategoryFragments replaces it with PerformanceConfig's
     * value on first use and keeps that value for the life of this handler.
     */
    private int maxCachedCategoryFragments = -1;
    
    // 底部按钮引用
    private View homeUser;
    /**
     * The bottom-row views are captured once in initViews and stay null until then, so
     * getDefaultFocusView's last fallback returns null if it is reached before initViews.
     */
    private View homeThemeSetting;
    private View homePlaySet;
    private View homeClear;
    private View homeWallpaper;

    /**
     * 暂停时焦点是否停在分类按钮（非首页按钮）上，
     * onResume 时据此把焦点恢复回分类按钮。
     */
    private boolean mLeftFocusOnCategoryBtn = false;
    
    @Override
    public void applyBackgroundTheme(Activity activity) {
        // 使用统一的背景主题应用方法，支持白天/黑夜模式主题图
        ThemeBackgroundHelper.applyHomeBackground(activity, "[MODERN_THEME]");
    }
    
    @Override
    public void clearCache() {}
    
    @Override
    public void applyCategoryButtonStyle(Activity activity, RadioButton button) {
        // 现代主题：透明背景 + 文字高亮
        button.setBackground(activity.getResources().getDrawable(R.drawable.home_top_item_bg));
        // A transparent button drawable removes the radio indicator, so only the background
        // drawable and the text color mark the button's state.
        button.setButtonDrawable(android.R.color.transparent);
        button.setTextColor(Color.parseColor("#CCFFFFFF"));
    }
    
    @Override
    public View getDefaultFocusView(Activity activity) {
        // The activity is cached here as well as in initViews and initClickListeners, so the field
        // is set even if this runs before either of them; the row predicates and focus helpers all
        // read it.
        this.activity = activity;
        // 默认聚焦到首页标签
        View homeTab = activity.findViewById(R.id.tv_tab_home);
        // The home tab is used only when VISIBLE; the search button is returned whatever its
        // visibility, and homeUser is null if initViews has not run yet.
        if (homeTab != null && homeTab.getVisibility() == View.VISIBLE) {
            return homeTab;
        }
        // 备选：聚焦第一行第一个按钮
        View firstNav = activity.findViewById(R.id.fl_nav_search);
        if (firstNav != null) {
            return firstNav;
        }
        // 最后备选：底部功能按钮
        return homeUser;
    }
    
    @Override
    public boolean shouldDelayLoadRecommendData() {
        return true;
    }
    
    @Override
    public boolean shouldSkipLegacyCategoryInit() {
        return true;
    }
    
    @Override
    public boolean shouldEnableAutoPlay() {
        // 现代主题不自动播放轮播
        return false;
    }
    
    @Override
    public long getCarouselDuration() {
        // Returned as the carousel interval even though shouldEnableAutoPlay reports false for
        // this theme.
        return 8000L;
    }
    
    @Override
    public boolean isImageThemeColorEnabled() {
        return false;
    }
    
    @Override
    public int getThemeStyle() {
        return 2; // 现代主题样式
    }
    
    @Override
    public String getThemeName() {
        return "现代主题";
    }
    
    /**
     * 是否启用网络图片背景（现代主题不使用网络背景）
     */
    @Override
    public boolean isNetworkBgEnabled() {
        return false;
    }
    
    @Override
    public boolean isInTopNavRow(int id) {
        // Membership of the top row is decided entirely by NavButtonManager.isNavButton.
        return NavButtonManager.isNavButton(id);
    }
    
    @Override
    public boolean isInCategoryRow(int id) {
        // 使用 findViewById 实时判断分类按钮（不缓存列表）
        if (id == R.id.tv_tab_home) return true;
        // The home tab and the two category containers count as row two directly; any other id
        // must belong to a direct child of ll_category_container, so a view nested inside a
        // category button does not match.
        if (id == R.id.ll_category_container || id == R.id.hsv_category_nav) return true;
        
        // Looked up on every call rather than cached, so category buttons added or removed at
        // runtime are seen; the activity field must already be set.
        ViewGroup categoryContainer = activity.findViewById(R.id.ll_category_container);
        if (categoryContainer == null) return false;
        
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            if (categoryContainer.getChildAt(i).getId() == id) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isInBottomFuncRow(int id) {
        // Fixed ids, regardless of visibility; left and right movement uses
        // getVisibleBottomButtons instead, which does filter by visibility.
        return id == R.id.home_user 
                || id == R.id.home_theme_setting
                || id == R.id.home_play_set
                || id == R.id.home_clear
                || id == R.id.home_wallpaper;
    }
    
    @Override
    public boolean isInContentRow(int id) {
        // 第三行内容区：直播窗口/Fragment内容或ViewPager
        
        // 1. 直播窗口元素直接返回true
        if (id == R.id.fl_live_window || id == R.id.rv_group_list || id == R.id.rv_channel_list 
            || id == R.id.ll_live_content || id == R.id.pager || id == R.id.main_scroll_view) {
            return true;
        }
        // 2. ViewPager 存在时，只看该视图是否在 ViewPager 中
        View pagerView = activity.findViewById(R.id.pager);
        // When a view with id pager exists and is a ViewGroup, the answer comes only from a
        // recursive search of its descendants, so the focus test below runs only when no such
        // pager exists. An id found nowhere under the pager returns false here even if current
        // focus is in the category content.
        if (pagerView instanceof ViewGroup) {
            return isViewOrChild((ViewGroup) pagerView, id);
        }
        // 3. 检查当前焦点是否在分类Fragment内容中
        View currentFocus = activity.getCurrentFocus();
        // This last fallback ignores the id and tests the activity's current focus instead.
        if (isViewInCategoryContent(currentFocus)) {
            return true;
        }
        return false;
    }
    
    /**
     * 检查视图是否在父容器中
     */
    private boolean isViewOrChild(ViewGroup parent, int targetId) {
        // Depth-first search over every descendant, not only direct children; a targetId of
        // View.NO_ID matches the first descendant that has no id.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getId() == targetId) {
                return true;
            }
            if (child instanceof ViewGroup && isViewOrChild((ViewGroup) child, targetId)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event, int currentId) {
        // Only ACTION_DOWN is handled; key-up and other actions return false so the framework
        // processes them.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        
        // 优先处理直播窗口焦点
        if (isLiveContentVisible() && liveWindowManager != null) {
            View currentFocusView = activity.getCurrentFocus();
            // The area value is dispatched only for 3, 4 and 5 (live window, group list and
            // channel list, per the branch labels); any other value, including 0 or below, falls
            // through to the category and generic handling.
            int focusArea = liveWindowManager.getFocusArea(currentFocusView);
            
            // 如果焦点在直播区域，交给对应区域处理
            if (focusArea > 0) {
                // 根据焦点区域委托到不同的处理方法
                if (focusArea == 3) { // 直播窗口
                    return handleLiveWindowFocus(keyCode, currentFocusView);
                } else if (focusArea == 4) { // 分组列表
                    return handleGroupFocus(keyCode, currentFocusView);
                } else if (focusArea == 5) { // 频道列表
                    return handleChannelFocus(keyCode, currentFocusView);
                }
            }
        }
        
        // 优先处理分类模式下的内容区焦点
        if (isCategoryContentVisible()) {
            // Only the Up key can be consumed here. If handleCategoryContentFocus returns false
            // the key continues to the direction switch, so Up from a lower grid row still passes
            // through handleUpKey before reaching the system.
            View focusedView = activity.getCurrentFocus();
            if (isViewInCategoryContent(focusedView)) {
                // 委托给 handleCategoryContentFocus 处理分类内容焦点
                if (handleCategoryContentFocus(keyCode, focusedView)) {
                    return true;
                }
            }
        }
        
        // currentId comes from the caller and is used only for row classification; the live and
        // category branches above work from the activity's current focus instead.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleLeftKey(currentId);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleRightKey(currentId);
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleUpKey(currentId);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleDownKey(currentId);
            case KeyEvent.KEYCODE_BACK:
                return handleBackKey();
            default:
                return false;
        }
    }
    
    /**
     * 处理左键
     */
    private boolean handleLeftKey(int currentId) {
        // 第一行：导航行内移动
        if (isInTopNavRow(currentId)) {
            currentRow = ROW_TOP_NAV;
            // Horizontal moves in the top row go through handleTopNavKey, which consumes the key
            // even at either end of the row.
            return handleTopNavKey(KeyEvent.KEYCODE_DPAD_LEFT, currentId);
        }
        // 第四行：底部功能行内循环
        if (isInBottomFuncRow(currentId)) {
            currentRow = ROW_BOTTOM_FUNC;
            return handleBottomFuncKey(KeyEvent.KEYCODE_DPAD_LEFT, currentId);
        }
        // Left and right are intercepted only in the top and bottom rows; in the category row and
        // the content area false lets the system's own focus search move horizontally.
        return false;
    }
    
    /**
     * 处理右键
     */
    private boolean handleRightKey(int currentId) {
        // 第一行：导航行内移动
        if (isInTopNavRow(currentId)) {
            currentRow = ROW_TOP_NAV;
            return handleTopNavKey(KeyEvent.KEYCODE_DPAD_RIGHT, currentId);
        }
        // 第四行：底部功能行内循环
        if (isInBottomFuncRow(currentId)) {
            currentRow = ROW_BOTTOM_FUNC;
            return handleBottomFuncKey(KeyEvent.KEYCODE_DPAD_RIGHT, currentId);
        }
        return false;
    }
    
    /**
     * 处理上键
     */
    private boolean handleUpKey(int currentId) {
        // 第四行 ↑ 留给系统处理
        if (isInBottomFuncRow(currentId)) {
            // Up from the bottom row is not intercepted, leaving the framework to pick the target.
            return false;
        }
        // 第三行（内容区）↑ → 第二行（分类按钮）
        if (isInContentRow(currentId)) {
            // Inside embedded category content only the first grid row jumps up; on any other row
            // false lets the grid move focus itself.
            if (isViewInCategoryContent(activity.getCurrentFocus())) {
                // 在分类内容中，只有在第一行才跳到分类按钮
                HomeCategoryFragment fragment = currentCategoryFragment;
                // The remembered category button is used only if isShown (attached, with it and
                // every ancestor visible); otherwise focusToCategory walks its own fallbacks.
                if (fragment != null && fragment.isFocusInFirstRow()) {
                    currentRow = ROW_CATEGORY;
                    // 恢复到最后聚焦的分类按钮
                    if (lastFocusedCategoryView != null && lastFocusedCategoryView.isShown()) {
                        lastFocusedCategoryView.requestFocus();
                        return true;
                    }
                    return focusToCategory();
                }
                return false;
            }
            // 推荐内容首行（iv_re_0、iv_re_1）按↑键跳到分类按钮
            else if (currentId == R.id.iv_re_0 || currentId == R.id.iv_re_1) {
                // Only iv_re_0 and iv_re_1 are treated as the top of the recommendation content;
                // any other content id returns false.
                currentRow = ROW_CATEGORY;
                return focusToCategory();
            }
            // 其他内容区不做处理，让系统处理
            return false;
        }
        // 第二行（分类按钮）↑ → 第一行（导航按钮）
        if (isInCategoryRow(currentId)) {
            // Up from the category row goes to the first visible nav button, not the one above the
            // current category; with no visible nav button the key is left to the system.
            currentRow = ROW_TOP_NAV;
            // 聚焦到第一个可见的导航按钮
            View firstNav = NavButtonManager.getFirstVisibleNavButton(activity);
            if (firstNav != null) {
                firstNav.requestFocus();
                return true;
            }
            return false;
        }
        // 第一行 ↑ → 触发边界动画
        if (isInTopNavRow(currentId)) {
            // Up from the top row is consumed even when the view cannot be found, so the framework
            // never moves focus upward from here; the animation only signals the edge.
            View currentView = activity.findViewById(currentId);
            if (currentView != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentView, NavButtonManager.BOUNDARY_UP);
            }
            return true; // 消费事件并触发动画
        }
        return false;
    }
    
    /**
     * 处理下键
     */
    private boolean handleDownKey(int currentId) {
        // 第一行 ↓ → 第二行
        if (isInTopNavRow(currentId)) {
            // Down always goes through focusToCategory, which prefers the last category button
            // over the home tab.
            currentRow = ROW_CATEGORY;
            return focusToCategory();
        }
        // 第二行 ↓ → 第三行（内容区）
        if (isInCategoryRow(currentId)) {
            // The row is recorded before focusToContent, whose result is returned as is; false
            // lets the system search downward.
            currentRow = ROW_CONTENT;
            return focusToContent();
        }
        // 第三行 ↓ 留给系统处理
        if (isInContentRow(currentId)) {
            return false;
        }
        // 第四行 ↓ → 触发边界动画（已经在最底部）
        if (isInBottomFuncRow(currentId)) {
            // The bottom row is the last row, so Down there is consumed and only plays the edge
            // animation.
            View currentView = activity.findViewById(currentId);
            if (currentView != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentView, NavButtonManager.BOUNDARY_DOWN);
            }
            return true; // 消费事件并触发动画
        }
        return false;
    }
    
    /**
     * 处理返回键
     */
    private boolean handleBackKey() {
        // 如果当前在分类内容模式，返回到首页
        if (isCategoryContentVisible()) {
            // 分类视频列表先回到第一个项目
            HomeCategoryFragment fragment = currentCategoryFragment;
            // Back is resolved in a fixed order: category content, live panel, a non-first pager
            // page, focus away from the home tab, and only then the exit dialog. Example: deep in
            // a category grid, the first Back may only return the fragment to its first item (when
            // backToFirstItemIfNeeded reports true), the next shows home content and focuses the
            // home tab, and the one after that opens the exit dialog.
            if (fragment != null && fragment.backToFirstItemIfNeeded()) {
                return true;
            }
            // showHomeContent runs before the home tab is focused, so when the tab's focus
            // listener fires it finds both panels hidden and does not switch the content area a
            // second time.
            showHomeContent();
            View homeTab = this.activity.findViewById(R.id.tv_tab_home);
            if (homeTab != null) {
                homeTab.requestFocus();
            }
            ((HomeActivity) this.activity).onHomeButtonClick();
            return true;
        }
        // 如果当前在直播页面，返回到首页
        if (isLiveContentVisible()) {
            showHomeContent();
            View homeTab = this.activity.findViewById(R.id.tv_tab_home);
            if (homeTab != null) {
                homeTab.requestFocus();
            }
            ((HomeActivity) this.activity).onHomeButtonClick();
            return true;
        }
        // 如果不在第一个ViewPager项（首页），返回到首页项
        ViewPager pager = (ViewPager) this.activity.findViewById(R.id.pager);
        if (pager != null && pager.getCurrentItem() != 0) {
            // Passing false jumps straight to the first page without a scroll animation.
            pager.setCurrentItem(0, false);
            View homeTab = this.activity.findViewById(R.id.tv_tab_home);
            if (homeTab != null) {
                homeTab.requestFocus();
            }
            ((HomeActivity) this.activity).onHomeButtonClick();
            return true;
        }
        // 如果在首页但焦点不在首页按钮上，先将焦点聚焦到首页按钮
        View currentFocus = this.activity.getCurrentFocus();
        View homeTab = this.activity.findViewById(R.id.tv_tab_home);
        // A null current focus skips this step and goes straight to the exit dialog.
        if (currentFocus != null && currentFocus != homeTab) {
            Logger.d("[MODERN] 返回键：焦点不在首页按钮，先聚焦首页按钮");
            if (homeTab != null) {
                homeTab.requestFocus();
            }
            return true;
        }
        // 在首页按钮上，弹出退出确认弹窗
        Logger.d("[MODERN] 返回键：焦点在首页按钮，弹出退出确认弹窗");
        // If the activity is not a HomeActivity, false lets the framework handle Back.
        if (this.activity instanceof HomeActivity) {
            ((HomeActivity) this.activity).showExitDialogPublic();
            return true;
        }
        return false;
    }
    
    /**
     * 判断视图是否在分类内容区域中
     */
    private boolean isViewInCategoryContent(View view) {
        // Walks the view's ancestors, starting from its parent, looking for
        // fl_category_content_modern, so the container itself does not count as inside. Only the
        // container's own visibility is checked, not whether its ancestors are shown.
        if (view == null) {
            return false;
        }
        View categoryContent = activity.findViewById(R.id.fl_category_content_modern);
        if (categoryContent == null || categoryContent.getVisibility() != View.VISIBLE) {
            return false;
        }
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == categoryContent) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
    
    /**
     * 处理分类内容区域的焦点移动
     * @param keyCode 按键码
     * @param currentFocusView 当前焦点视图（未使用）
     * @return 是否已处理
     */
    private boolean handleCategoryContentFocus(int keyCode, View currentFocusView) {
        // Only Up on the first grid row is taken. For any other key or row, or when neither the
        // remembered category button nor the home tab is shown, false sends the key on to the
        // direction switch in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 只有在第一行时才允许向上跳转到分类按钮
            HomeCategoryFragment fragment = currentCategoryFragment;
            if (fragment != null && fragment.isFocusInFirstRow()) {
                View targetCategoryView = lastFocusedCategoryView;
                if (targetCategoryView != null && targetCategoryView.isShown()) {
                    Logger.d("[MODERN_CATEGORY_CONTENT] 第一行上键返回到分类按钮");
                    targetCategoryView.requestFocus();
                    return true;
                }
                // 如果没有记录的按钮，尝试聚焦到首页按钮
                View homeTab = activity.findViewById(R.id.tv_tab_home);
                if (homeTab != null && homeTab.isShown()) {
                    homeTab.requestFocus();
                    return true;
                }
            }
        }
        // 其他方向交给系统处理
        return false;
    }
    
    /**
     * 处理直播窗口焦点移动
     */
    private boolean handleLiveWindowFocus(int keyCode, View currentFocusView) {
        // Past the two early checks, every direction key and Center/Enter is consumed, so the
        // framework never moves focus out of the live window on its own.
        if (liveWindowManager == null) return false;
        
        // VIP 覆盖层可见时，不拦截任何导航按键
        if (liveWindowManager.isVipOverlayVisible()) {
            // While the VIP overlay is shown, keys are left untouched so the overlay's own views
            // keep control of focus.
            return false;
        }
        
        switch (keyCode) {
            // Up targets the visible button tagged LIVE in the category row; without one, the edge
            // animation plays and the key is still consumed.
            case KeyEvent.KEYCODE_DPAD_UP:
                // 直播窗口 → 直播分类按钮
                View liveButton = findLiveCategoryButton();
                if (liveButton != null) {
                    liveButton.requestFocus();
                    return true;
                }
                // 如果分类按钮不可用，触发边界动画
                if (currentFocusView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocusView, NavButtonManager.BOUNDARY_UP);
                }
                return true;
            // Down prefers the interface button and only then the line button, each only when
            // VISIBLE.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // 直播窗口 → 接口按钮 / 线路按钮
                if (liveWindowManager.getInterfaceButton() != null && liveWindowManager.getInterfaceButton().getVisibility() == View.VISIBLE) {
                    liveWindowManager.getInterfaceButton().requestFocus();
                    return true;
                }
                if (liveWindowManager.getLineButton() != null && liveWindowManager.getLineButton().getVisibility() == View.VISIBLE) {
                    liveWindowManager.getLineButton().requestFocus();
                    return true;
                }
                // 如果按钮都不可用，触发边界动画
                if (currentFocusView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocusView, NavButtonManager.BOUNDARY_DOWN);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 直播窗口左侧无可聚焦元素，触发边界动画
                if (currentFocusView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocusView, NavButtonManager.BOUNDARY_LEFT);
                }
                return true;
            // findViewByPosition returns null for positions not currently laid out, hence the
            // chain: the current group's item, then item 0, then the RecyclerView itself. Example:
            // with current group index 12 and only items 0 to 8 laid out, item 0 gets focus.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 直播窗口右 → 分组列表
                if (liveWindowManager.getGroupList() != null && liveWindowManager.getGroupAdapter() != null
                        && liveWindowManager.getGroupAdapter().getItemCount() > 0) {
                    RecyclerView rvGroup = liveWindowManager.getGroupList();
                    // 优先聚焦到当前选中的分组（currentGroupIndex）
                    View groupItem = rvGroup.getLayoutManager()
                            .findViewByPosition(liveWindowManager.getCurrentGroupIndex());
                    if (groupItem != null) {
                        groupItem.requestFocus();
                    } else {
                        View firstGroupItem = rvGroup.getLayoutManager().findViewByPosition(0);
                        if (firstGroupItem != null) {
                            firstGroupItem.requestFocus();
                        } else {
                            rvGroup.requestFocus();
                        }
                    }
                    return true;
                }
                // 如果分组列表不可用，触发边界动画
                if (currentFocusView != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocusView, NavButtonManager.BOUNDARY_RIGHT);
                }
                return true;
            // Center and Enter both go to full-screen live playback through enterFullScreenLive.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 直播窗口：确认键进入全屏
                liveWindowManager.enterFullScreenLive();
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 处理分组列表焦点移动
     * - 首项上键跳到第一个分类按钮，末项下键无效果
     * - 上/下：切换+滚动+保存索引+延迟加载频道列表并聚焦，左：直播窗口或VIP按钮，右：频道列表第一项
     */
    private boolean handleGroupFocus(int keyCode, View currentFocusView) {
        // The position comes from the focused view's ancestor that is a direct child of the group
        // list; it stays -1 when focus is not inside an item, and then Up and Down return false.
        if (liveWindowManager == null) return false;
        
        RecyclerView rvGroup = liveWindowManager.getGroupList();
        LiveGroupAdapter groupAdapter = liveWindowManager.getGroupAdapter();
        
        if (rvGroup == null || groupAdapter == null) return false;
        
        int itemCount = groupAdapter.getItemCount();
        if (itemCount == 0) return false;
        
        // 确定当前焦点项的位置
        int currentPosition = -1;
        View itemView = findRecyclerViewItemView(currentFocusView, rvGroup);
        if (itemView != null) {
            currentPosition = rvGroup.getChildAdapterPosition(itemView);
        }
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // At the first group, Up moves to the LIVE category button, and the key is
                // consumed whether or not that button exists.
                if (currentPosition == 0) {
                    // 已经在第一个项目，按Up → 跳到直播分类按钮
                    View categoryButton = findLiveCategoryButton();
                    if (categoryButton != null) {
                        categoryButton.requestFocus();
                        return true;
                    }
                    return true; // 消费事件
                } else if (currentPosition > 0) {
                    // 上移一项
                    int newPosition = currentPosition - 1;
                    // The highlight, the scroll and the saved position change at once, with the
                    // channel position reset to 0 for the new group; the current group index, the
                    // channel load and the focus request wait 100 ms so the target row can be laid
                    // out first. Example: Up on group 3 selects group 2 and saves (2, 0)
                    // immediately, then loads group 2's channels.
                    groupAdapter.setSelectedPosition(newPosition);
                    rvGroup.smoothScrollToPosition(newPosition);
                    liveWindowManager.saveFocusPosition(newPosition, 0);
                    rvGroup.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liveWindowManager.setCurrentGroupIndex(newPosition);
                            liveWindowManager.loadChannelsByGroup(newPosition);
                            // 延迟聚焦，等待Adapter渲染完成
                            View targetItemView = rvGroup.getLayoutManager().findViewByPosition(newPosition);
                            if (targetItemView != null) {
                                targetItemView.requestFocus();
                            }
                        }
                    }, 100);
                    return true;
                }
                return false;
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down is bounded by itemCount - 1: at the last group it is consumed without
                // moving, and at -1 it returns false.
                if (currentPosition >= 0 && currentPosition < itemCount - 1) {
                    // 下移一项
                    int newPosition = currentPosition + 1;
                    groupAdapter.setSelectedPosition(newPosition);
                    rvGroup.smoothScrollToPosition(newPosition);
                    liveWindowManager.saveFocusPosition(newPosition, 0);
                    rvGroup.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liveWindowManager.setCurrentGroupIndex(newPosition);
                            liveWindowManager.loadChannelsByGroup(newPosition);
                            // 延迟聚焦，等待Adapter渲染完成
                            View targetItemView = rvGroup.getLayoutManager().findViewByPosition(newPosition);
                            if (targetItemView != null) {
                                targetItemView.requestFocus();
                            }
                        }
                    }, 100);
                    return true;
                } else if (currentPosition == itemCount - 1) {
                    // 已经在最后一个项目，按Down无效果
                    return true; // 无效果但消费按键
                }
                return false;
                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 进入直播窗口区域或VIP按钮区域
                if (liveWindowManager.focusLiveWindowOrOverlay()) {
                    return true;
                }
                return false;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 跳到频道列表第一项
                if (liveWindowManager.getChannelList() != null && liveWindowManager.getChannelAdapter() != null 
                    && liveWindowManager.getChannelAdapter().getItemCount() > 0) {
                    // Right always enters the channel list at position 0, not at a saved channel
                    // position.
                    RecyclerView rvChannel = liveWindowManager.getChannelList();
                    View channelItem = rvChannel.getLayoutManager().findViewByPosition(0);
                    if (channelItem != null) {
                        channelItem.requestFocus();
                    } else {
                        rvChannel.requestFocus();
                    }
                    return true;
                }
                return false;
        }
        // Keys without a case here, Center and Enter included, return false.
        return false;
    }
    
    /**
     * 处理频道列表焦点移动
     * - 首项上键跳到第一个分类按钮，末项下键循环回第一项
     * - 上/下：切换+滚动+延迟聚焦+保存索引，左：返回当前分组项，右：消费按键，确认：播放
     */
    private boolean handleChannelFocus(int keyCode, View currentFocusView) {
        // Unlike the group list, moving through channels does not change the adapter's selection;
        // only the saved focus position changes until Center or Enter plays a channel. Focus
        // retries here wait 50 ms.
        if (liveWindowManager == null) return false;
        
        RecyclerView rvChannel = liveWindowManager.getChannelList();
        LiveChannelAdapter channelAdapter = liveWindowManager.getChannelAdapter();
        
        if (rvChannel == null || channelAdapter == null) return false;
        
        int itemCount = channelAdapter.getItemCount();
        if (itemCount == 0) return false;
        
        // 确定当前焦点项的位置
        int currentPosition = -1;
        View itemView = findRecyclerViewItemView(currentFocusView, rvChannel);
        if (itemView != null) {
            currentPosition = rvChannel.getChildAdapterPosition(itemView);
        }
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // At the first channel, Up moves to the LIVE category button, consuming the key
                // even when no such button exists.
                if (currentPosition == 0) {
                    // 已经在第一个项目，按Up → 跳到直播分类按钮
                    View firstCategory = findLiveCategoryButton();
                    if (firstCategory != null) {
                        firstCategory.requestFocus();
                        return true;
                    }
                    return true;
                } else if (currentPosition > 0) {
                    // 上移一项
                    int newPosition = currentPosition - 1;
                    // The saved position pairs the current group index with the new channel index.
                    liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), newPosition);
                    rvChannel.smoothScrollToPosition(newPosition);
                    rvChannel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 延迟聚焦，等待Adapter渲染完成
                            View targetItemView = rvChannel.getLayoutManager().findViewByPosition(newPosition);
                            if (targetItemView != null) {
                                targetItemView.requestFocus();
                            }
                        }
                    }, 50);
                    return true;
                }
                return false;
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (currentPosition >= 0 && currentPosition < itemCount - 1) {
                    // 下移一项
                    int newPosition = currentPosition + 1;
                    liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), newPosition);
                    rvChannel.smoothScrollToPosition(newPosition);
                    rvChannel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 延迟聚焦，等待Adapter渲染完成
                            View targetItemView = rvChannel.getLayoutManager().findViewByPosition(newPosition);
                            if (targetItemView != null) {
                                targetItemView.requestFocus();
                            }
                        }
                    }, 50);
                    return true;
                }
                // 其他情况（最后一项或位置未知）→ 循环返回到第一项
                liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), 0);
                // Reached at the last item and also when the position is unknown (-1); both wrap
                // to channel 0. Example: with 10 channels, Down on index 9 saves (group, 0),
                // scrolls to the top and focuses item 0 after 50 ms.
                rvChannel.smoothScrollToPosition(0);
                rvChannel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View firstItem = rvChannel.getLayoutManager().findViewByPosition(0);
                        if (firstItem != null) {
                            firstItem.requestFocus();
                        }
                    }
                }, 50);
                return true;
                
            // Left returns to the item of the current group; when it is not laid out, an immediate
            // scrollToPosition is issued and focus is retried after 50 ms, falling back to the
            // list itself.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 返回当前分组项
                if (liveWindowManager.getGroupList() != null) {
                    RecyclerView rvGroup = liveWindowManager.getGroupList();
                    int groupPosition = liveWindowManager.getCurrentGroupIndex();
                    View groupItem = rvGroup.getLayoutManager().findViewByPosition(groupPosition);
                    if (groupItem != null) {
                        groupItem.requestFocus();
                    } else {
                        // 分组项未渲染：先滚动到该位置，再延迟聚焦
                        rvGroup.scrollToPosition(groupPosition);
                        rvGroup.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View targetItemView = rvGroup.getLayoutManager().findViewByPosition(groupPosition);
                                if (targetItemView != null) {
                                    targetItemView.requestFocus();
                                } else {
                                    rvGroup.requestFocus();
                                }
                            }
                        }, 50);
                    }
                    return true;
                }
                return false;
                
            // Right is swallowed because nothing lies to the right of the channel list.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 右方向键：频道列表右侧无元素，消费按键
                return true;
                
            // Center and Enter play only when the focused item's position is known, setting the
            // manager's index and the adapter's highlight before playChannel; the key is consumed
            // either way.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 确认键播放频道
                if (currentPosition >= 0) {
                    // 设置currentChannelIndex并播放频道
                    liveWindowManager.setCurrentChannelIndex(currentPosition);
                    channelAdapter.setSelectedPosition(currentPosition);
                    liveWindowManager.playChannel(currentPosition);
                }
                return true;
        }
        return false;
    }
    
    /**
     * 从视图向上查找其在 RecyclerView 中的直接子项
     */
    private View findRecyclerViewItemView(View view, RecyclerView recyclerView) {
        // Climbs from the view to the ancestor that is a direct child of the RecyclerView and
        // returns that item root; a text view inside an item layout yields the item layout.
        // Returns null when the chain ends or meets a non-View parent without reaching the list.
        if (view == null || recyclerView == null) {
            return null;
        }
        if (view.getParent() == recyclerView) {
            return view;
        }
        // Each pass moves view up one level, so the loop's update step reads the parent of the new
        // view.
        for (ViewParent parent = view.getParent(); parent != null; parent = view.getParent()) {
            if (parent == recyclerView) {
                return view;
            }
            if (!(parent instanceof View)) {
                return null;
            }
            view = (View) parent;
        }
        return null;
    }
    
    /**
     * 将焦点移到分类按钮
     * 优先聚焦到当前选中的分类（lastFocusedCategoryView 或首页按钮）
     */
    private boolean focusToCategory() {
        // 如果有记录的最后聚焦分类按钮，优先使用
        if (lastFocusedCategoryView != null && lastFocusedCategoryView.isShown()) {
            // Fallback order: remembered category button, VISIBLE home tab, the checked radio
            // button or first child of the category container, then the horizontal category
            // scroller.
            lastFocusedCategoryView.requestFocus();
            return true;
        }
        // 否则聚焦到首页按钮（默认选中项）
        View homeTab = activity.findViewById(R.id.tv_tab_home);
        if (homeTab != null && homeTab.getVisibility() == View.VISIBLE) {
            homeTab.requestFocus();
            return true;
        }
        // 如果首页按钮不可见，尝试找分类按钮
        ViewGroup categoryContainer = activity.findViewById(R.id.ll_category_container);
        if (categoryContainer != null && categoryContainer.getChildCount() > 0) {
            if (categoryContainer instanceof RadioGroup) {
                // 找到当前选中的 RadioButton
                RadioGroup rg = (RadioGroup) categoryContainer;
                // getCheckedRadioButtonId returns -1 when nothing is checked; the lookup then
                // yields null and the first child is focused.
                int checkedId = rg.getCheckedRadioButtonId();
                View checked = activity.findViewById(checkedId);
                if (checked != null) {
                    checked.requestFocus();
                    return true;
                }
                // 如果没有选中的，聚焦到第一个
                View firstRadio = rg.getChildAt(0);
                if (firstRadio != null) {
                    firstRadio.requestFocus();
                    return true;
                }
            } else {
                View firstCategory = categoryContainer.getChildAt(0);
                firstCategory.requestFocus();
                return true;
            }
        }
        // 最后备选：聚焦到分类导航容器
        View categoryNav = activity.findViewById(R.id.hsv_category_nav);
        if (categoryNav != null) {
            categoryNav.requestFocus();
            return true;
        }
        // The key is reported as consumed even when no target was found.
        return true;
    }
    
    /**
     * 将焦点移到内容区
     */
    private boolean focusToContent() {
        // 如果当前在直播模式，直接聚焦到直播窗口或VIP按钮
        if (isLiveContentVisible() && liveWindowManager != null) {
            // 优先恢复最后聚焦的视图
            if (lastFocusedContentView != null && lastFocusedContentView.isShown()) {
                // In live mode the remembered content view wins over the manager's default; if
                // neither takes focus the method goes on to the generic steps below.
                lastFocusedContentView.requestFocus();
                return true;
            }
            // 如果没有记录的视图，使用默认焦点逻辑（直播窗口或VIP按钮）
            if (liveWindowManager.focusLiveWindowOrOverlay()) {
                return true;
            }
        }
        // 如果在分类模式，聚焦到分类内容的第一项
        if (isCategoryContentVisible()) {
            HomeCategoryFragment fragment = currentCategoryFragment;
            // In category mode the fragment's first item is tried before the remembered
            // recommendation view.
            if (fragment != null && fragment.focusToFirstItem()) {
                return true;
            }
        }
        // 优先聚焦到最后聚焦的视图（从分类下移时恢复到之前的推荐内容）
        if (lastFocusedContentView != null && lastFocusedContentView.isShown()) {
            // Restores the recommendation item that was focused before the user moved up to the
            // categories.
            lastFocusedContentView.requestFocus();
            return true;
        }
        // 聚焦到推荐内容的第一个可聚焦项（iv_re_0 是第一个推荐内容项）
        View firstRecommendItem = activity.findViewById(R.id.iv_re_0);
        // Only the item's own visibility needs to be VISIBLE.
        if (firstRecommendItem != null && firstRecommendItem.getVisibility() == View.VISIBLE) {
            firstRecommendItem.requestFocus();
            return true;
        }
        // 如果 iv_re_0 不可用，尝试ViewPager
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager != null) {
            // A pager that already holds a focused child counts as success without moving focus.
            View focusedChild = pager.getFocusedChild();
            if (focusedChild != null) {
                return true; // 已经有子View聚焦
            }
            // 尝试从当前ViewPager项向下聚焦
            View currentPage = pager.getChildAt(pager.getCurrentItem());
            // The pager child is picked using the current item index as a child index, and
            // focusSearch looks downward from that page.
            if (currentPage != null) {
                View nextFocus = currentPage.focusSearch(View.FOCUS_DOWN);
                if (nextFocus != null) {
                    nextFocus.requestFocus();
                    return true;
                }
            }
        }
        // false leaves the downward move to the system.
        return false;
    }
    
    /**
     * 将焦点移到第四行第一个可见元素
     */
    private boolean focusToFirstVisibleBottomButton() {
        // Picks index 0 of getVisibleBottomButtons, the first visible button in that method's
        // fixed order.
        int[] visibleButtons = getVisibleBottomButtons();
        if (visibleButtons.length > 0) {
            return requestFocusSafe(visibleButtons[0]);
        }
        return false;
    }

    private void hideHomeCategoryFragment() {
        // The debouncer holds the runnable from showCategoryContent that calls
        // loadHomeCategoryFragment, so it is cancelled before the fragment is hidden.
        CategorySwitchDebouncer.cancel();
        Fragment fragment = currentCategoryFragment;
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        FragmentManager manager =
                ((HomeActivity) activity).getSupportFragmentManager();
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(currentCategoryFragment);
        // commitAllowingStateLoss lets the hide go through even after the activity's state has
        // been saved; the change is then not part of that saved state.
        transaction.commitAllowingStateLoss();
    }
    
    /**
     * 请求焦点到视图
     */
    private boolean requestFocusSafe(int viewId) {
        // Only the view's own visibility is tested; a view that is absent or not VISIBLE gets no
        // focus request and false is returned.
        View view = activity.findViewById(viewId);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.requestFocus();
            return true;
        }
        return false;
    }
    
    /**
     * 获取当前可见的底部功能按钮
     * 顺序：头像、播放设置、主题设置、清理缓存、关于
     */
    private int[] getVisibleBottomButtons() {
        // This array order defines the left and right cycle and differs from isInBottomFuncRow:
        // play settings comes before theme settings. Example: with home_theme_setting hidden the
        // result is user, play_set, clear, wallpaper, so Right from play_set lands on clear.
        List<Integer> ids = new ArrayList<>();
        // 检查各按钮可见性并添加到列表（保持顺序）
        int[] bottomBtns = {
            R.id.home_user,
            R.id.home_play_set,
            R.id.home_theme_setting,
            R.id.home_clear,
            R.id.home_wallpaper
        };
        for (int id : bottomBtns) {
            View btn = activity.findViewById(id);
            if (btn != null && btn.getVisibility() == View.VISIBLE) {
                ids.add(id);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
    
    /**
     * 查找索引
     */
    private int findIndexInArray(int[] array, int target) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        // -1 means not found; handleBottomFuncKey then leaves the key unhandled.
        return -1;
    }
    
    /**
     * 处理分类按钮点击
     */
    @Override
    public boolean handleCategoryClick(Activity activity, String typeEn, String typeName) {
        // Returns true when this handler dealt with the click itself and false when the caller
        // should open the standalone category page.
        Logger.d("[MODERN] handleCategoryClick: typeEn=" + typeEn + ", sectionEnabled=" + sectionEnabled + ", categoryJumpEnabled=" + categoryJumpEnabled);
        // 直播分类特殊处理：显示直播内容区
        if (typeEn != null && typeEn.equals("LIVE")) {
            // LIVE only switches the content area, and only when the live panel is not already
            // visible; focus stays on the button.
            Logger.d("[MODERN] 检测到直播分类点击: typeEn=" + typeEn + "，焦点保持在按钮上");
            // 点击直播按钮时，显示直播内容（保持焦点在按钮上，不自动跳转）
            if (!isLiveContentVisible()) {
                showLiveContent();
            }
            return true; // 直播分类已处理，返回 true
        }
        
        // 非直播分类：检查是否启用 section
        if (sectionEnabled) {
            // 检查分类按钮跳转开关
            if (categoryJumpEnabled) {
                Logger.d("[MODERN] 分类按钮跳转开关已开启，跳转独立分类页: typeEn=" + typeEn);
                return false; // 返回 false，由调用方跳转独立分类页
            } else {
                // 分类按钮跳转开关已关闭：在首页内嵌加载分类视频区域
                // 检查是否已显示分类内容
                if (isCategoryContentVisible()) {
                    // 已经显示分类内容，不重复加载
                    Logger.d("[MODERN] 分类内容已显示，不重复加载");
                    // While any category content is visible the click returns true without
                    // loading, whichever typeEn was clicked; switching between categories goes
                    // through onLiveCategoryFocus instead.
                    return true;
                }
                // 显示分类内容区域
                Logger.d("[MODERN] 在首页内嵌加载分类视频区: typeEn=" + typeEn);
                // A null typeEn also reaches here; the deferred loadHomeCategoryFragment then
                // returns without loading anything.
                showCategoryContent(typeEn, typeName);
                return true; // 已在内嵌区域处理，返回 true
            }
        } else {
            // section 关闭：由调用方跳转独立分类页
            Logger.d("[MODERN] sectionEnabled=false，跳转VodTypeActivity: typeEn=" + typeEn);
            return false; 
        }
    }
    
    /**
     * 显示分类内容区域
     */
    private void showCategoryContent(final String finalTypeEn, final String finalTypeName) {
        // Wallpaper, voice mode and panel visibility change on every call, while the fragment swap
        // itself is deferred through the debouncer.
        Logger.d("[MODERN] 焦点切换到分类: typeEn=" + finalTypeEn + ", typeName=" + finalTypeName);
        
        // 隐藏直播分类背景（如果正在显示）
        if (((HomeActivity) activity).isLiveCategoryWallpaperShowing()) {
            ((HomeActivity) activity).hideCategoryWallpaper();
        }

        // 退出直播大窗口语音模式
        VoiceCommandHelper.setLiveWindowVoiceMode(activity, false);

        // 隐藏推荐内容区和直播内容区，显示分类内容区
        View mainScrollView = activity.findViewById(R.id.main_scroll_view);
        if (mainScrollView != null) {
            mainScrollView.setVisibility(View.GONE);
        }
        View liveContent = activity.findViewById(R.id.ll_live_content);
        if (liveContent != null) {
            liveContent.setVisibility(View.GONE);
        }
        View categoryContent = activity.findViewById(R.id.fl_category_content_modern);
        if (categoryContent != null) {
            categoryContent.setVisibility(View.VISIBLE);
        }
        // The small live player is released because the live panel has just been hidden.
        if (liveWindowManager != null) {
            liveWindowManager.releaseSmallPlayer();
        }

        // typeEn and typeName travel with the runnable, so the fragment loaded is the one named
        // when the debouncer runs it.
        CategorySwitchDebouncer.debounce(finalTypeEn, finalTypeName, new Runnable() {
            @Override
            public void run() {
                loadHomeCategoryFragment(finalTypeEn, finalTypeName);
            }
        });
    }

    private void loadHomeCategoryFragment(String typeEn, String typeName) {
        // Nothing happens without an activity or a typeEn.
        if (activity == null || typeEn == null) {
            return;
        }

        FragmentManager manager = ((HomeActivity) activity).getSupportFragmentManager();
        if (manager == null) {
            return;
        }

        // Re-selecting the current category only marks it recently used and re-shows it if hidden;
        // if its fragment is no longer added, control falls through to the general path below.
        if (currentCategoryFragment != null
                && typeEn.equals(currentCategoryFragment.getTypeEn())) {
            if (currentCategoryFragment.isAdded()) {
                // 更新 LRU 访问顺序（通过 get 操作触发 accessOrder 排序）
                cachedCategoryFragments.get(typeEn);
                if (currentCategoryFragment.isHidden()) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.show(currentCategoryFragment);
                    transaction.commitAllowingStateLoss();
                }
                return;
            }
        }

        FragmentTransaction transaction = manager.beginTransaction();
        // The previous fragment is hidden, not removed, so its views and state survive for a later
        // return.
        if (currentCategoryFragment != null && currentCategoryFragment.isAdded()) {
            transaction.hide(currentCategoryFragment);
        }

        // Fragments are tagged "modern_" plus typeEn, so this lookup also finds one dropped from
        // the map but not yet removed by the delayed trim; such a fragment is shown or re-added
        // rather than recreated.
        HomeCategoryFragment fragment = (HomeCategoryFragment) manager.findFragmentByTag("modern_" + typeEn);
        if (fragment == null) {
            fragment = ModernHomeCategoryFragment.newInstance(typeEn, typeName);
            transaction.add(R.id.fl_category_content_modern, fragment, "modern_" + typeEn);
        } else {
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.fl_category_content_modern, fragment, "modern_" + typeEn);
            }
        }

        // current and the map are updated before trimming so the trim protects the new fragment;
        // this transaction is committed after the trim, whose removals are posted separately.
        currentCategoryFragment = fragment;
        cachedCategoryFragments.put(typeEn, fragment);
        trimCategoryFragments(manager, typeEn);
        transaction.commitAllowingStateLoss();
    }

    private void trimCategoryFragments(FragmentManager manager, String newTypeEn) {
        final int maxCount = getMaxCachedCategoryFragments();
        // No work while the map holds at most the configured count.
        if (cachedCategoryFragments.size() <= maxCount) {
            return;
        }

        final List<HomeCategoryFragment> toRemove = new ArrayList<>();
        Iterator<Map.Entry<String, HomeCategoryFragment>> iterator = cachedCategoryFragments.entrySet().iterator();
        // Walks from the least recently used entry, dropping entries until the size reaches
        // maxCount and skipping the current and the new type; if only protected entries remain,
        // the map stays above the limit. Example: limit 3, entries A, B, C, D with D new: only A
        // is dropped.
        while (cachedCategoryFragments.size() > maxCount && iterator.hasNext()) {
            Map.Entry<String, HomeCategoryFragment> entry = iterator.next();
            String typeEn = entry.getKey();
            // 不能移除当前显示的 Fragment 和即将操作的 Fragment
            if ((currentCategoryFragment != null && typeEn.equals(currentCategoryFragment.getTypeEn()))
                    || typeEn.equals(newTypeEn)) {
                continue;
            }
            // Removed from the map now, but from the FragmentManager only after the 800 ms delay
            // below.
            toRemove.add(entry.getValue());
            iterator.remove();
        }
        if (toRemove.isEmpty()) {
            return;
        }

        // 延迟 800ms 后释放被淘汰的 Fragment
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity must still be alive when the delayed task runs, and each fragment
                // is checked again. Example: if A is evicted and the user returns to A within 800
                // ms, findFragmentByTag reuses it, it becomes currentCategoryFragment and the task
                // leaves it in place.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    FragmentManager manager = ((HomeActivity) activity).getSupportFragmentManager();
                    if (manager == null) {
                        return;
                    }
                    FragmentTransaction transaction = manager.beginTransaction();
                    boolean hasChanges = false;
                    for (HomeCategoryFragment fragment : toRemove) {
                        if (fragment != null && fragment.isAdded()
                                && fragment != currentCategoryFragment) {
                            Logger.d("[MODERN] 空闲窗口淘汰分类Fragment释放内存: "
                                    + fragment.getTypeEn());
                            transaction.remove(fragment);
                            hasChanges = true;
                        }
                    }
                    // The transaction is committed only when at least one fragment was queued for
                    // removal.
                    if (hasChanges) {
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        }, 800);
    }

    private int getMaxCachedCategoryFragments() {
        if (maxCachedCategoryFragments < 0) {
            // A null context is passed when there is no activity; any non-negative result is kept,
            // so later calls skip PerformanceConfig.
            maxCachedCategoryFragments = PerformanceConfig.getCategoryFragmentCacheSize(
                    activity != null ? activity.getApplicationContext() : null);
        }
        return maxCachedCategoryFragments;
    }
    
    /**
     * 显示首页内容区域
     */
    private void showHomeContent() {
        Logger.d("[MODERN] 显示首页推荐内容");
        
        // 隐藏直播分类背景（如果正在显示）
        if (((HomeActivity) activity).isLiveCategoryWallpaperShowing()) {
            ((HomeActivity) activity).hideCategoryWallpaper();
        }
        
        // 退出直播大窗口语音模式
        VoiceCommandHelper.setLiveWindowVoiceMode(activity, false);
        
        // 显示推荐内容区，隐藏分类内容区和直播内容区
        View mainScrollView = activity.findViewById(R.id.main_scroll_view);
        // Order: category wallpaper off, voice mode off, recommendation view visible, live and
        // category containers gone, category fragment hidden, small player released.
        if (mainScrollView != null) {
            mainScrollView.setVisibility(View.VISIBLE);
        }
        
        View liveContent = activity.findViewById(R.id.ll_live_content);
        if (liveContent != null) {
            liveContent.setVisibility(View.GONE);
        }
        
        View categoryContent = activity.findViewById(R.id.fl_category_content_modern);
        if (categoryContent != null) {
            categoryContent.setVisibility(View.GONE);
        }
        // The category fragment is hidden, not removed, so returning to the same category can
        // reuse it through loadHomeCategoryFragment.
        hideHomeCategoryFragment();
        
        // 释放小播放器
        if (liveWindowManager != null) {
            liveWindowManager.releaseSmallPlayer();
        }
    }
    
    /**
     * 显示直播内容区域
     */
    private void showLiveContent() {
        Logger.d("[MODERN] 显示直播内容");
        if (liveWindowManager != null) {
            // Live data loading is requested before the early return, so it also runs when the
            // panel is already visible, as when the LIVE button gains focus again.
            liveWindowManager.ensureLiveDataLoaded();
        }
        // 已经显示直播内容则不重复切换
        View liveContent = activity.findViewById(R.id.ll_live_content);
        // When the live panel is already visible, the rest of the switch (containers, wallpaper,
        // voice mode, player views, focus) is skipped.
        if (liveContent != null && liveContent.getVisibility() == View.VISIBLE) {
            return;
        }
        View mainScrollView = activity.findViewById(R.id.main_scroll_view);
        if (mainScrollView != null) {
            mainScrollView.setVisibility(View.GONE);
        }
        View categoryContent = activity.findViewById(R.id.fl_category_content_modern);
        if (categoryContent != null) {
            categoryContent.setVisibility(View.GONE);
        }
        // Any pending category load is cancelled and the shown category fragment hidden before the
        // live panel appears.
        hideHomeCategoryFragment();
        View liveContentView = activity.findViewById(R.id.ll_live_content);
        if (liveContentView != null) {
            liveContentView.setVisibility(View.VISIBLE);
        }
        ((HomeActivity) activity).showLiveCategoryWallpaper();
        // 进入直播大窗口语音模式
        VoiceCommandHelper.setLiveWindowVoiceMode(activity, true);
        if (liveWindowManager != null) {
            // showLiveViews and the manager's onResume run on every switch into live mode.
            liveWindowManager.showLiveViews();
            liveWindowManager.onResume();
        }
        // 焦点保持在直播分类按钮上
        View liveButton = findLiveCategoryButton();
        // Focus returns to the LIVE button, the view that triggers this switch through its focus
        // or click; entering the live window itself takes a Down key through focusToContent.
        if (liveButton != null) {
            liveButton.requestFocus();
        }
    }
    
    /**
     * 查找可见的直播分类按钮（tag_type_en 为 LIVE）
     */
    private View findLiveCategoryButton() {
        // Returns the first VISIBLE direct child of the category container whose tag_type_en tag
        // equals "LIVE", or null.
        ViewGroup categoryContainer = (ViewGroup) activity.findViewById(R.id.ll_category_container);
        if (categoryContainer == null) {
            return null;
        }
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            View child = categoryContainer.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                Object tag = child.getTag(R.id.tag_type_en);
                if (tag != null && tag.equals("LIVE")) {
                    return child;
                }
            }
        }
        return null;
    }
    
    /**
     * 清除所有分类按钮的选中状态
     */
    private void clearCategoryButtonSelection() {
        ViewGroup categoryContainer = (ViewGroup) activity.findViewById(R.id.ll_category_container);
        if (categoryContainer == null) {
            return;
        }
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            // Clears the selected state of every direct child of the category container.
            categoryContainer.getChildAt(i).setSelected(false);
        }
    }
    
    /**
     * 切换到推荐页（ViewPager 第一项）
     */
    private void switchToRecommendPage() {
        // Jumps without animation, and only when the pager is not already on page 0.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager != null && pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0, false);
        }
    }
    
    /**
     * 检查分类内容区域是否可见
     */
    private boolean isCategoryContentVisible() {
        // Only the container's own visibility is compared; a VISIBLE container inside a hidden
        // parent still counts.
        View categoryContent = activity.findViewById(R.id.fl_category_content_modern);
        return categoryContent != null && categoryContent.getVisibility() == View.VISIBLE;
    }
    
    /**
     * 检查直播内容区域是否可见
     */
    private boolean isLiveContentVisible() {
        View liveContent = activity.findViewById(R.id.ll_live_content);
        return liveContent != null && liveContent.getVisibility() == View.VISIBLE;
    }
    
    /**
     * 视图是否是分类容器中的按钮
     */
    private boolean isCategoryButton(View view) {
        // Identity comparison with the direct children of ll_category_container; unlike
        // isInCategoryRow it gives the home tab and the containers no special treatment.
        if (view == null) {
            return false;
        }
        ViewGroup categoryContainer = (ViewGroup) activity.findViewById(R.id.ll_category_container);
        if (categoryContainer == null) {
            return false;
        }
        int childCount = categoryContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (categoryContainer.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 分类按钮获得焦点时调用（由 HomeActivity 调用）
     * 直播分类显示直播页面，其他分类在 section 开启时加载内嵌分类内容。
     */
    public boolean onLiveCategoryFocus(String typeEn) {
        // 直播分类：显示直播内容区
        if (typeEn != null && typeEn.equals("LIVE")) {
            Logger.d("[MODERN] 直播分类聚焦，显示直播页面");
            // LIVE always switches to the live panel and returns true; every other path returns
            // false.
            showLiveContent();
            return true;
        }

        // With sections on, the category is prefetched and then shown inline. The type name is
        // read from the tag_type_name tag of lastFocusedCategoryView, so
        // setLastFocusedCategoryView must be called for the newly focused button before this, or
        // the previous button's name is used; with no name found nothing is shown.
        if (sectionEnabled) {
            CategoryPrefetcher.preload(activity != null ? activity.getApplicationContext() : null, typeEn);
            // 获取 typeName（从当前按钮的 tag 中获取）
            String typeName = null;
            if (lastFocusedCategoryView != null) {
                Object tag = lastFocusedCategoryView.getTag(R.id.tag_type_name);
                if (tag instanceof String) {
                    typeName = (String) tag;
                }
            }
            if (typeEn != null && typeName != null) {
                showCategoryContent(typeEn, typeName);
                return false;
            }
        } else if (isLiveContentVisible()) {
            // 如果内容区显示的是直播内容，隐藏并切换到首页
            showHomeContent();
        }
        
        // With sections off, moving focus from LIVE to another category takes the live panel away
        // and shows home content, then returns false.
        return false;
    }
    
    @Override
    public void onResume() {
        // 恢复小窗口播放
        if (liveWindowManager != null) {
            // The live manager resumes before any focus decision; when the live panel is visible
            // its own focus is restored.
            liveWindowManager.onResume();
            // 直播内容可见时恢复焦点
            if (isLiveContentVisible()) {
                liveWindowManager.restoreLiveFocus();
            }
        }

        // 暂停前焦点在分类按钮上时，恢复焦点到分类按钮
        if (!isLiveContentVisible() && !isCategoryContentVisible()
                && mLeftFocusOnCategoryBtn
                && lastFocusedCategoryView != null && lastFocusedCategoryView.isShown()) {
            // Focus returns to the category button only when neither live nor category content is
            // showing, onPause found focus on a non-home category button, and that button is still
            // shown.
            lastFocusedCategoryView.requestFocus();
            Logger.d("[MODERN] onResume: 恢复焦点到分类按钮");
        }
        // The flag is cleared on every resume, so one pause leads to at most one restore.
        mLeftFocusOnCategoryBtn = false;
    }
    
    @Override
    public void onPause() {
        // 记录暂停时焦点是否在分类按钮（非首页按钮）上，供 onResume 恢复
        View focusBeforePause = activity != null ? activity.getCurrentFocus() : null;
        View homeTabBeforePause = activity != null ? activity.findViewById(R.id.tv_tab_home) : null;
        // True only when the focused view is a direct child of the category container and not the
        // home tab; with no activity or no focus it is false.
        mLeftFocusOnCategoryBtn = isCategoryButton(focusBeforePause) && focusBeforePause != homeTabBeforePause;

        if (liveWindowManager != null) {
            liveWindowManager.onPause();
        }
    }

    @Override
    public void onStop() {
        if (liveWindowManager != null) {
            liveWindowManager.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (liveWindowManager != null) {
            liveWindowManager.onDestroy();
            // Nulled after destroying it, so later lifecycle and key calls skip every live branch.
            liveWindowManager = null;
        }
    }
    
    @Override
    public void initViews(Activity activity) {
        this.activity = activity;
        // 初始化底部按钮引用
        homeUser = activity.findViewById(R.id.home_user);
        homeThemeSetting = activity.findViewById(R.id.home_theme_setting);
        homePlaySet = activity.findViewById(R.id.home_play_set);
        homeClear = activity.findViewById(R.id.home_clear);
        homeWallpaper = activity.findViewById(R.id.home_wallpaper);
        
        // 初始化 VIP 状态显示
        TextView tvUserStatus = (TextView) activity.findViewById(R.id.tv_user_status);
        ImageView ivNavUserIcon = (ImageView) activity.findViewById(R.id.iv_nav_user_icon);
        // The status views are handed to HomeActivity's public fields only when the activity is
        // one.
        if (activity instanceof HomeActivity) {
            HomeActivity hActivity = (HomeActivity) activity;
            hActivity.tv_user_status = tvUserStatus;
            hActivity.iv_nav_user_icon = ivNavUserIcon;
        }
        
        // 初始化 ViewPager（推荐内容区）
        initViewPager();
        
        // 初始化直播窗口管理器
        liveWindowManager = new LiveWindowManager(activity);
        // A new LiveWindowManager is created on every call, after the pager is set up.
        liveWindowManager.initViews();
        
        // 读取开关设置
        if (activity instanceof HomeActivity) {
            // For an activity that is not a HomeActivity, sectionEnabled stays true and
            // categoryJumpEnabled stays false.
            sectionEnabled = ((HomeActivity) activity).isSectionEnabled();
            // 读取分类按钮跳转开关
            categoryJumpEnabled = SharePreferenceDataUtil.getSharedIntData(activity, "home_video_category_jump_enable", 0) == 1;
        }
    }
    
    @Override
    public void initClickListeners(Activity activity) {
        this.activity = activity;
        setupNavClickListeners();
        setupHomeTabListener();
        setupBottomMenuClickListeners();
        // Live events and the live list are set up only if initViews has already created the
        // manager.
        if (liveWindowManager != null) {
            liveWindowManager.setupLiveWindowEvents();
            liveWindowManager.initLiveList();
        }
        // The nav configuration and focus listeners for the modern layout are applied after the
        // click listeners are set.
        NavButtonManager.applyNavConfig(activity, "modern");
        NavButtonManager.setupNavFocusListeners(activity);
    }
    
    /**
     * 第一行导航按钮点击：已聚焦时打开对应页面，否则先获取焦点
     */
    private void setupNavClickListeners() {
        View navSearch = activity.findViewById(R.id.fl_nav_search);
        if (navSearch != null) {
            navSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two-step click shared by every button here: a click on an unfocused view,
                    // such as a touch, only makes it focusable and focuses it, and a click while
                    // focused opens the page with a fade transition.
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, SearchActivity.class);
                        intent.putExtra("TYPE", "ALL");
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        View navHistory = activity.findViewById(R.id.fl_nav_history);
        if (navHistory != null) {
            navHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, HistoryActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        View navLive = activity.findViewById(R.id.fl_nav_live);
        if (navLive != null) {
            navLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        // The gate runs only for a HomeActivity: a null username shows a toast and
                        // opens UserActivity, an empty or "0" VIP status shows a toast and opens
                        // EmpowerActivity, and otherwise LivePlayerActivity opens.
                        if (activity instanceof HomeActivity) {
                            HomeActivity homeActivity = (HomeActivity) activity;
                            // 未登录：提示并跳转用户页
                            if (homeActivity.getUsername() == null) {
                                homeActivity.showToast(R.string.Please_log_in_to_your_account_first, R.drawable.toast_err);
                                activity.startActivity(new Intent(activity, UserActivity.class));
                                return;
                            }
                            // 非 VIP：提示并跳转开通页
                            String vipStatus = homeActivity.getVipStatus();
                            if (TextUtils.isEmpty(vipStatus) || vipStatus.equals("0")) {
                                homeActivity.showToast("请先开通VIP会员", R.drawable.toast_err);
                                activity.startActivity(new Intent(activity, EmpowerActivity.class));
                                return;
                            }
                        }
                        Intent intent = new Intent(activity, LivePlayerActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        View navRank = activity.findViewById(R.id.fl_nav_rank);
        if (navRank != null) {
            navRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, RankActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        View navUser = activity.findViewById(R.id.fl_nav_user);
        // tv_user_status is looked up once at setup and read at click time: exactly "开通会员" opens
        // EmpowerActivity, any other text opens UserActivity, and if the view is absent "我的" is
        // used, which also opens UserActivity.
        final TextView tvUserStatus = (TextView) activity.findViewById(R.id.tv_user_status);
        if (navUser != null) {
            navUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        // 状态文字为“开通会员”时跳转开通页，否则跳转用户页
                        String status = tvUserStatus != null ? tvUserStatus.getText().toString() : "我的";
                        if (status.equals("开通会员")) {
                            Intent intent = new Intent(activity, EmpowerActivity.class);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, UserActivity.class);
                            activity.startActivity(intent);
                        }
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
    }
    
    /**
     * 首页按钮的焦点和点击监听
     */
    private void setupHomeTabListener() {
        View homeTab = activity.findViewById(R.id.tv_tab_home);
        if (homeTab == null) {
            return;
        }
        // The modern home tab is the word itself, the size of a category button, not the frame around it.
        ((View) homeTab.getParent()).setFocusable(false);
        homeTab.setFocusable(true);
        // New FrameLayout params fill the parent in both directions apart from a right margin of
        // sm_12, with the text centred.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_12);
        homeTab.setLayoutParams(params);
        ((TextView) homeTab).setGravity(Gravity.CENTER);
        homeTab.setBackgroundResource(R.drawable.home_top_item_bg);
        homeTab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus the tab marks itself selected, records itself as the last category
                    // view and clears the category buttons' selection; if live or category content
                    // is showing it takes the content area back to home. Losing focus only clears
                    // its selected state.
                    currentRow = ROW_CATEGORY;
                    v.setSelected(true);
                    clearCategoryButtonSelection();
                    lastFocusedCategoryView = v;
                    if (isLiveContentVisible() || isCategoryContentVisible()) {
                        showHomeContent();
                    }
                } else {
                    v.setSelected(false);
                }
            }
        });
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A focused click resets selection through updateAllCategorySelection(0), shows
                // home content if needed, moves the pager to page 0 and then notifies the
                // activity.
                if (v.hasFocus()) {
                    ((HomeActivity) activity).updateAllCategorySelection(0);
                    if (isLiveContentVisible() || isCategoryContentVisible()) {
                        showHomeContent();
                    }
                    switchToRecommendPage();
                    ((HomeActivity) activity).onHomeButtonClick();
                } else {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                }
            }
        });
    }
    
    /**
     * 第四行底部功能按钮点击：已聚焦时打开对应页面，否则先获取焦点
     */
    private void setupBottomMenuClickListeners() {
        // Each bottom button uses the same two-step click as the top row: focus first, open on a
        // focused click.
        if (homeUser != null) {
            homeUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, UserActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        if (homeThemeSetting != null) {
            homeThemeSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, ThemeSettingActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        if (homePlaySet != null) {
            homePlaySet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, PlaySettingActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        if (homeClear != null) {
            homeClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, ClearActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
        // The home_wallpaper button opens AboutActivity.
        if (homeWallpaper != null) {
            homeWallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(activity, AboutActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }
    }
    
    /**
     * 初始化 ViewPager（推荐内容区）
     */
    private void initViewPager() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager == null) {
            return;
        }
        
        // 创建 ViewPager Fragment
        List<Fragment> fragments = new ArrayList<>();
        
        // The pager holds a single RecommendFragment, which is also handed to HomeActivity.
        RecommendFragment recommendFragment = new RecommendFragment();
        fragments.add(recommendFragment);
        
        // 设置 FragAdapter
        if (activity instanceof HomeActivity) {
            FragmentManager fm = 
                    ((HomeActivity) activity).getSupportFragmentManager();
            // The adapter, the offscreen limit of 1 and the recommendFragment field are set only
            // for a HomeActivity.
            pager.setAdapter(new FragAdapter(fm, fragments));
            // 限制 ViewPager 只保留当前页及相邻一页
            pager.setOffscreenPageLimit(1);
            // 设置 RecommendFragment 引用
            ((HomeActivity) activity).recommendFragment = recommendFragment;
        }
    }
    
    /**
     * 处理顶部导航按键
     * 根据按键方向和目标视图ID执行焦点移动和动画
     */
    @Override
    public boolean handleTopNavKey(int keyCode, int targetViewId) {
        // 左键：向左移动焦点
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // 尝试向左移动焦点
            if (!NavButtonManager.moveNavFocus(activity, targetViewId, -1)) {
                // 已经在最左端，触发边界动画
                NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, targetViewId, keyCode);
            }
            // Left and right are always consumed: moveNavFocus with -1 or +1 moves along the row,
            // and when it reports false the row end is reached and the edge check runs instead.
            return true;
        }
        
        // 右键：向右移动焦点
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 尝试向右移动焦点
            if (!NavButtonManager.moveNavFocus(activity, targetViewId, 1)) {
                // 已经在最右端，触发边界动画
                NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, targetViewId, keyCode);
            }
            return true;
        }
        
        // 上键：触发边界动画
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, targetViewId, keyCode);
            return true;
        }
        
        // Down returns false here; onKeyDown's Down path goes through handleDownKey instead.
        return false;
    }
    
    /**
     * 处理底部功能按钮按键
     * 根据按键方向和目标视图ID执行焦点移动
     */
    @Override
    public boolean handleBottomFuncKey(int keyCode, int targetViewId) {
        // 获取当前可见的底部功能按钮
        int[] visibleBottomButtons = getVisibleBottomButtons();
        // Returns false when no bottom button is visible or the target is not among them, for
        // example a hidden button or an id from another row.
        if (visibleBottomButtons.length == 0) {
            return false;
        }
        
        int currentIndex = findIndexInArray(visibleBottomButtons, targetViewId);
        if (currentIndex == -1) {
            return false;
        }
        
        // 左移或右移（循环）
        int newIndex;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            newIndex = (currentIndex + 1) % visibleBottomButtons.length;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Adding the length before the modulo keeps the left step non-negative. Example: with
            // 5 visible buttons, Left from index 0 gives (0 - 1 + 5) % 5 = 4, and Right from index
            // 4 gives (4 + 1) % 5 = 0.
            newIndex = (currentIndex - 1 + visibleBottomButtons.length) % visibleBottomButtons.length;
        } else {
            return false;
        }
        
        // 聚焦到新的按钮
        int targetId = visibleBottomButtons[newIndex];
        requestFocusSafe(targetId);
        // Consumed even if requestFocusSafe found the target not VISIBLE.
        return true;
    }
    
    // ==================== 状态属性访问方法 ====================
    
    /**
     * 获取当前行状态
     * @return 行常量 (ROW_TOP_NAV=1, ROW_CATEGORY=2, ROW_CONTENT=3, ROW_BOTTOM_FUNC=4)
     */
    public int getCurrentRow() {
        return currentRow;
    }
    
    /**
     * 设置最后聚焦的分类视图
     */
    public void setLastFocusedCategoryView(View view) {
        // Stored as given; every use checks isShown first, so a detached or hidden view is
        // skipped.
        this.lastFocusedCategoryView = view;
    }
    
    /**
     * 设置最后聚焦的内容区视图
     */
    public void setLastFocusedContentView(View view) {
        // Read by focusToContent, and only used while the view isShown.
        this.lastFocusedContentView = view;
    }
    
    /**
     * 是否为现代主题
     */
    @Override
    public boolean isModernTheme() {
        return true;
    }

    /**
     * 判断是否正在管理自己的焦点恢复逻辑
     * 
     * @return true 如果正在管理焦点，其他恢复逻辑应跳过
     */
    @Override
    public boolean isManagingOwnFocusRestore(Activity activity) {
        // 如果分类内容正在显示，说明正在管理焦点
        if (isCategoryContentVisible()) {
            return true;
        }
        
        // 如果直播内容正在显示，说明正在管理焦点
        if (isLiveContentVisible()) {
            return true;
        }
        
        // 暂停时焦点在非首页的分类按钮上，由 onResume 自行恢复
        View homeTab = activity.findViewById(R.id.tv_tab_home);
        // Mirrors the condition onResume restores on, so other restore logic stands aside; the
        // live and category cases already returned true above.
        if (mLeftFocusOnCategoryBtn
                && lastFocusedCategoryView != null
                && lastFocusedCategoryView.isShown()
                && lastFocusedCategoryView != homeTab) {
            Logger.d("[MODERN] isManagingOwnFocusRestore: 分类按钮需要自行恢复焦点");
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean handleCategoryKey(int keyCode, int direction) {
        // Always false; this handler routes category-row keys through onKeyDown.
        return false;
    }
    
    @Override
    public boolean handleContentKey(int keyCode, int direction) {
        // Always false; content-area keys are routed through onKeyDown as well.
        return false;
    }
}

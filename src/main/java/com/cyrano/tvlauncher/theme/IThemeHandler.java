package com.cyrano.tvlauncher.theme;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

/**
 * 主题处理器接口
 *
 * 设计模式：策略模式（Strategy Pattern），每种主题风格对应一个实现。
 */
public interface IThemeHandler {
    /** 获取主题风格枚举值 */
    int getThemeStyle();

    /** 获取默认焦点视图 */
    View getDefaultFocusView(Activity activity);

    /** 是否支持图片主题自动取色 */
    boolean isImageThemeColorEnabled();

    /** 是否启用自动轮播 */
    boolean shouldEnableAutoPlay();

    /** 跳过旧版分类初始化 */
    boolean shouldSkipLegacyCategoryInit();

    /** 延迟加载推荐数据 */
    boolean shouldDelayLoadRecommendData();

    /** 网络背景图是否启用 */
    boolean isNetworkBgEnabled();

    /** 获取轮播间隔 (毫秒) */
    long getCarouselDuration();

    /** 是否为现代主题 */
    boolean isModernTheme();

    /** 获取主题名称 */
    String getThemeName();

    /** 应用背景主题到当前 Activity */
    void applyBackgroundTheme(Activity activity);

    /** 分类按钮主题样式 */
    void applyCategoryButtonStyle(Activity activity, RadioButton rb);

    /** 分类按钮点击回调 */
    boolean handleCategoryClick(Activity activity, String label, String categoryId);

    /** 底部功能行按键分发 */
    boolean handleBottomFuncKey(int keyCode, int action);

    /** 内容行按键分发 */
    boolean handleContentKey(int keyCode, int action);

    /** 分类行按键分发 */
    boolean handleCategoryKey(int keyCode, int action);

    /** 顶部导航行按键分发 */
    boolean handleTopNavKey(int keyCode, int action);

    /** 判断是否由主题处理器管理焦点恢复 */
    boolean isManagingOwnFocusRestore(Activity activity);

    /** 判断位置是否属于底部功能行 */
    boolean isInBottomFuncRow(int pos);

    /** 判断位置是否属于内容行 */
    boolean isInContentRow(int pos);

    /** 判断位置是否属于分类行 */
    boolean isInCategoryRow(int pos);

    /** 判断位置是否属于顶部导航行 */
    boolean isInTopNavRow(int pos);

    /** 视图初始化 */
    void initViews(Activity activity);

    /** 点击监听器初始化 */
    void initClickListeners(Activity activity);

    /** 生命周期 onResume */
    void onResume();

    /** 生命周期 onPause */
    void onPause();

    /** 生命周期 onStop */
    void onStop();

    /** 生命周期 onDestroy */
    void onDestroy();

    /** 按键事件分发 */
    boolean onKeyDown(int keyCode, KeyEvent event, int type);

    /** 清理缓存 */
    void clearCache();
}

package com.cyrano.tvlauncher.vod.theme;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 详情页主题处理器接口
 * 
 * 每个主题通过实现此接口提供布局与 UI 相关的处理。
 */
public interface IVodThemeHandler {

    /**
     * 获取主题风格常量
     * @return VodTheme.STYLE_xxx
     */
    int getThemeStyle();

    /**
     * 获取主题名称 (用于显示与日志)
     */
    String getThemeName();

    /**
     * 获取当前主题对应的布局资源 ID (正常/默认模式)
     * @return 布局资源 ID
     */
    int getLayoutResId();

    /**
     * 获取极简系统全屏模式对应的布局资源 ID
     */
    int getSimpleLayoutResId();

    /**
     * 初始化视图（在 setContentView 之后调用）
     * @param activity 当前 Activity
     */
    void initViews(Activity activity);

    /**
     * 应用背景主题
     * @param activity 当前 Activity
     */
    void applyBackgroundTheme(Activity activity);

    /**
     * 应用选集按钮样式
     * @param buttonView 按钮视图
     * @param textNum 显示集数的文本
     * @param isActive 是否是当前播放的集数
     */
    void applyEpisodeButtonStyle(View buttonView, TextView textNum, boolean isActive);

    /**
     * 应用线路按钮样式  
     * @param textView 线路文本
     * @param isSelected 是否是当前线路
     */
    void applySourceButtonStyle(TextView textView, boolean isSelected);

    /**
     * 获取默认焦点视图
     * @param activity 当前 Activity
     * @return 默认应该获取焦点的视图
     */
    View getDefaultFocusView(Activity activity);

    /**
     * 处理按键事件
     * @param keyCode 按键代码
     * @param event 按键事件
     * @param focusedId 当前焦点视图 ID
     * @return 是否已处理该事件
     */
    boolean onKeyDown(int keyCode, android.view.KeyEvent event, int focusedId);

    /**
     * 生命周期回调：onResume
     */
    void onResume();

    /**
     * 生命周期回调：onPause
     */
    void onPause();

    /**
     * 生命周期回调：onDestroy
     */
    void onDestroy();
}

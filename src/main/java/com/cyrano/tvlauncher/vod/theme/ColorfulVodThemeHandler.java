/*
 * Supplies the default detail-page theme by returning the two detail layouts and restyling episode
 * and source buttons. Its other hooks are empty, so the activity's own setup, background and key
 * handling run unchanged. getThemeStyle returns STYLE_COLORFUL, the value VodThemeHandlerFactory
 * checks when it decides whether to reuse its cached handler.
 */
package com.cyrano.tvlauncher.vod.theme;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

/**
 * 炫彩主题处理器
 * 
 * 这是默认主题，沿用详情页原有的布局与样式。
 */
public class ColorfulVodThemeHandler implements IVodThemeHandler {
    
    private static final String TAG = "ColorfulVodThemeHandler";
    
    @Override
    public int getThemeStyle() {
        // VodThemeHandlerFactory reuses its cached instance only while this value equals the
        // requested style.
        return VodTheme.STYLE_COLORFUL;
    }
    
    @Override
    public String getThemeName() {
        return "炫彩主题";
    }
    
    @Override
    public int getLayoutResId() {
        return R.layout.activity_vod_detail;
    }

    @Override
    public int getSimpleLayoutResId() {
        return R.layout.activity_vod_detail_simple;
    }
    
    @Override
    public void initViews(Activity activity) {
        // 无需额外初始化，Activity 中的原有逻辑会正常执行
    }
    
    @Override
    public void applyBackgroundTheme(Activity activity) {
        // 使用 layout 中定义的原始背景，不做修改
    }
    
    /**
     * Each branch undoes what the other one sets (text colour, indicator image and its
     * visibility), so the same recycled button view can be switched between active and inactive
     * any number of times.
     */
    @Override
    public void applyEpisodeButtonStyle(View buttonView, TextView textNum, boolean isActive) {
        // 使用原有的胶囊样式设置
        buttonView.setSelected(isActive);
        buttonView.setBackgroundResource(R.drawable.bg_episode_btn);
        
        // The playing indicator is optional. When the button layout has no such child, only the
        // text colour changes.
        ImageView ivPlaying = buttonView.findViewById(R.id.iv_episode_playing);
        if (isActive) {
            textNum.setTextColor(0xFFFFFFFF);
            if (ivPlaying != null) {
                // The image is set before it is read back, so the drawable started below is the
                // one just loaded. A drawable that is not an AnimationDrawable is simply shown
                // without animating.
                ivPlaying.setImageResource(R.drawable.anim_playing_indicator_new);
                ivPlaying.setVisibility(View.VISIBLE);
                Drawable d = ivPlaying.getDrawable();
                if (d instanceof AnimationDrawable) {
                    ((AnimationDrawable) d).start();
                }
            }
        } else {
            // A colour state list, unlike the fixed white used for the active branch, lets the
            // number's colour follow the view's state.
            android.content.res.ColorStateList colors = textNum.getResources()
                    .getColorStateList(R.drawable.selector_text_color_capsule);
            textNum.setTextColor(colors);
            if (ivPlaying != null) {
                ivPlaying.setVisibility(View.GONE);
                Drawable d = ivPlaying.getDrawable();
                if (d instanceof AnimationDrawable) {
                    ((AnimationDrawable) d).stop();
                }
                // The animation is stopped before the image is cleared, so no animation keeps
                // running on a hidden view. The next active call loads the drawable again.
                ivPlaying.setImageDrawable(null);
            }
        }
    }
    
    @Override
    public void applySourceButtonStyle(TextView view, boolean isActive) {
        view.setBackgroundResource(R.drawable.bg_episode_btn);
        if (isActive) {
            view.setTextColor(0xFF4D8FD6); // 当前线路高亮色
        } else {
            view.setTextColor(0xFFFFFFFF);
        }
    }
    
    @Override
    public View getDefaultFocusView(Activity activity) {
        // 炫彩主题下默认焦点在播放按钮
        return activity.findViewById(R.id.btn_play);
    }
    
    /**
     * Returning false leaves every key to the activity. The third argument is not read.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event, int keyCode2) {
        // 炫彩主题使用默认的按键处理逻辑
        return false;
    }
    
    /**
     * The handler keeps no per-instance state, so none of the lifecycle hooks has anything to
     * start or release.
     */
    @Override
    public void onResume() {
        // 无需额外处理
    }
    
    @Override
    public void onPause() {
        // 无需额外处理
    }
    
    @Override
    public void onDestroy() {
        // 无需额外处理
    }
}

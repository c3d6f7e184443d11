/*
 * Animates a view between a focused state and a normal state over 200 ms with deceleration. The
 * focused state scales the view about its center, and from Lollipop on it also raises
 * translationZ. Every call first cancels the animation tracked for that view in a static map, then
 * starts from the view's current scale and Z, so an interrupted animation reverses smoothly. The
 * new set is stored in the map until its listener removes it on end or cancel.
 */
package com.cyrano.tvlauncher.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;
import java.util.Map;

/**
 * 焦点动画工具类
 * 居中放大 + Z 轴提升
 */
public class FocusAnimationUtil {

    /** 动画时长 200ms */
    private static final long DURATION = 200;

    /** 焦点状态放大比例 */
    private static final float SCALE_FOCUS = 1.07f;

    /** 正常状态 */
    private static final float SCALE_NORMAL = 1.0f;

    /** Z轴提升（海拔）：聚焦时 translationZ 升到 8，产生阴影暗示聚焦 */
    private static final float Z_FOCUS = 8f;

    /** Z轴（正常状态） */
    private static final float Z_NORMAL = 0f;

    /** 标记当前正在执行的动画,防止快速切换时冲突 */
    private static final Map<View, AnimatorSet> runningAnimations = new HashMap<>();
    
    /**
     * 取消视图上的动画
     */
    private static void cancelRunningAnimation(View view) {
        AnimatorSet anim = runningAnimations.get(view);
        // Cancelling fires the old set's listener at once, which removes its entry. The remove
        // below covers a set that is tracked but no longer running.
        if (anim != null && anim.isRunning()) {
            anim.cancel();
        }
        runningAnimations.remove(view);
    }
    
    public static void scaleToFocus(View view) {
        scaleToFocus(view, SCALE_FOCUS);
    }

    public static void scaleToNormal(View view) {
        scaleToNormal(view, true);
    }
    
    /**
     * 带自定义缩放比例的焦点动画
     * @param view 目标视图
     * @param scale 缩放比例
     */
    public static void scaleToFocus(View view, float scale) {
        scaleToFocus(view, scale, true);
    }

    /**
     * 恢复正常状态。
     * @param withZ 是否同步恢复 translationZ
     */
    public static void scaleToNormal(View view, boolean withZ) {
        if (view == null) return;
        // Must come before the new set is put in the map, so the old set's cancel callback cannot
        // remove the new entry.
        cancelRunningAnimation(view);
        // Scaling pivots on the center so the view grows evenly on all sides.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        // Starts from the current scale: a focus animation stopped at 1.04 goes 1.04 to 1.0 over
        // the full 200 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), SCALE_NORMAL);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), SCALE_NORMAL);
        AnimatorSet set = new AnimatorSet();
        // translationZ exists only from Lollipop on. Older devices animate scale alone, and
        // withZ=false leaves Z where it is.
        if (withZ && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator translationZ = ObjectAnimator.ofFloat(view, "translationZ", view.getTranslationZ(), Z_NORMAL);
            set.playTogether(scaleX, scaleY, translationZ);
        } else {
            set.playTogether(scaleX, scaleY);
        }
        set.setDuration(DURATION);
        set.setInterpolator(new DecelerateInterpolator());
        // The listener clears the entry on end or cancel, so the map only holds views that are
        // still animating.
        runningAnimations.put(view, set);
        set.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { runningAnimations.remove(view); }
            @Override public void onAnimationCancel(Animator a) { runningAnimations.remove(view); }
        });
        set.start();
    }

    /**
     * 带自定义缩放比例和 Z 轴控制的焦点动画
     */
    public static void scaleToFocus(View view, float scale, boolean withZ) {
        if (view == null) return;
        cancelRunningAnimation(view);
        
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);

        // 缩放动画
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(
                view, "scaleX", view.getScaleX(), scale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(
                view, "scaleY", view.getScaleY(), scale);

        // Z 轴提升动画
        AnimatorSet animSet = new AnimatorSet();
        // Raises Z to 8 from its current value, mirroring scaleToNormal, which lowers it back to
        // 0.
        if (withZ && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator translationZ = ObjectAnimator.ofFloat(
                    view, "translationZ", view.getTranslationZ(), Z_FOCUS);
            animSet.playTogether(scaleX, scaleY, translationZ);
        } else {
            animSet.playTogether(scaleX, scaleY);
        }

        animSet.setDuration(DURATION);
        animSet.setInterpolator(new DecelerateInterpolator());

        runningAnimations.put(view, animSet);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                runningAnimations.remove(view);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                runningAnimations.remove(view);
            }
        });

        animSet.start();
    }

    /** 海报焦点放大（等同于普通焦点） */
    public static void posterFocusIn(View view) {
        // Uses the default 1.07 scale with Z lift.
        scaleToFocus(view);
    }

    /** 海报恢复正常 */
    public static void posterFocusOut(View view) {
        scaleToNormal(view);
    }

}

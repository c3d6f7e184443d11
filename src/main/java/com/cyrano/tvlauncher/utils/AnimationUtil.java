/*
 * Runs short scale and alpha animations on launcher views and binds them to focus changes. Every
 * effect except breathe passes its AnimatorSet to trackAnimation, which cancels the view's
 * previous set and records the new one in a static map shared by all views. When that set ends or
 * is cancelled, the entry is removed and a main-thread handler drops the view's hardware layer two
 * seconds later. The set*Animation helpers install a focus listener that picks a focus-in effect,
 * then on focus loss runs scaleToNormal or resets alpha. clearAllAnimations cancels every tracked
 * set and every pending layer cleanup.
 */
package com.cyrano.tvlauncher.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 动画工具类 - 提供多种微妙的动画效果
 * 动画结束后延迟关闭硬件层
 */
public class AnimationUtil {

    /**
     * Base duration in milliseconds, scaled with integer arithmetic: DURATION * 9 / 4 gives 450 ms
     * and DURATION * 3 / 2 gives 300 ms.
     */
    private static final int DURATION = 200;
    private static final float SCALE_FOCUS = 1.02f;
    private static final float SCALE_NORMAL = 1.0f;
    
    // 动画管理器 - 记录每个 view 正在运行的动画
    private static final Map<View, AnimatorSet> runningAnimations = new HashMap<>();
    
    // 硬件层清理延迟（ms）
    private static final long LAYER_CLEANUP_DELAY = 2000;
    
    // 预创建Handler，避免重复创建
    private static final Handler cleanupHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Interpolators keep no per-animation state, so every animator shares one static instance of
     * each. The float arguments are overshoot tensions: larger values swing further past the end
     * value before settling.
     */
    private static final Interpolator DECELERATE = new DecelerateInterpolator();
    private static final Interpolator OVERSHOOT = new OvershootInterpolator();
    private static final Interpolator OVERSHOOT_2 = new OvershootInterpolator(2.0f);
    private static final Interpolator OVERSHOOT_08 = new OvershootInterpolator(0.8f);
    private static final Interpolator OVERSHOOT_15 = new OvershootInterpolator(1.5f);
    private static final Interpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();
    
    /**
     * Cached low-end result shared by the whole process. deviceChecked stays false until a view
     * with a non-null context is seen, and until then isLowEndDevice reads as false.
     */
    private static boolean isLowEndDevice = false;
    private static boolean deviceChecked = false;

    /**
     * 呼吸效果 - 模拟生物呼吸的温柔动画
     */
    public static void breathe(final View view) {
        // This effect is not passed to trackAnimation, so it neither cancels nor is cancelled by
        // another effect on the same view, and clearAllAnimations does not stop it. Its own
        // listener schedules the layer cleanup when it ends.
        if (view == null) return;
        
        enableHardwareLayer(view);
        // Centres the pivot so the view grows evenly on all sides. Before layout, getWidth and
        // getHeight return 0, which pins the pivot to the top-left corner instead.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // A single animator drives scaleX, scaleY and alpha through shared keyframes. Over 600 ms
        // the view peaks at 1.015 scale and dips to 0.9 alpha at the midpoint, then returns to 1.0
        // on both.
        ObjectAnimator scaleX = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.015f, 1.0f),
            PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.015f, 1.0f),
            PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.9f, 1.0f)
        );
        
        scaleX.setDuration(600);
        scaleX.setInterpolator(ACCELERATE_DECELERATE);
        scaleX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleLayerCleanup(view);
            }
        });
        scaleX.start();
    }

    /**
     * 呼吸到焦点 - 轻微的呼吸脉冲效果
     */
    public static void breatheToFocus(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Ends at scale 1.02, the value scaleToNormal starts from, so a later focus loss shrinks
        // back without a jump. Alpha starts at 0.9, matching what setBreatheAnimation sets on
        // focus loss.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.02f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.02f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.9f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 取消指定 view 正在运行的动画
     */
    private static void cancelRunningAnimation(View view) {
        // Cancelling fires trackAnimation's listeners on that set, and they already remove the
        // entry. The explicit remove also covers an entry whose set is no longer running.
        if (view == null) return;
        
        AnimatorSet running = runningAnimations.get(view);
        if (running != null && running.isRunning()) {
            running.cancel();
        }
        runningAnimations.remove(view);
    }

    /**
     * 清理全部动画并释放资源
     */
    public static void clearAllAnimations() {
        // Iterates over a copy because cancel triggers trackAnimation's listeners, which remove
        // entries from runningAnimations. Iterating the live values would throw
        // ConcurrentModificationException.
        for (AnimatorSet animatorSet : new ArrayList<>(runningAnimations.values())) {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }
        }
        runningAnimations.clear();
        // A null token removes every pending cleanup runnable, so views waiting for cleanup keep
        // whatever layer type they currently have.
        cleanupHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 弹性效果 - 带有过度反弹的动画
     */
    public static void elastic(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Keyframes are spread evenly over 300 ms: up to 1.1, down to 0.95, up to 1.02, then back
        // to 1.0. The overshoot interpolator shapes progress across that whole curve.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.1f, 0.95f, 1.02f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.1f, 0.95f, 1.02f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION * 3 / 2);
        animatorSet.setInterpolator(OVERSHOOT);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 弹性到焦点 - 带有弹性效果的焦点动画
     */
    public static void elasticToFocus(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Peaks at 1.08 and settles at 1.02 over 250 ms, so the resting focused scale matches the
        // value scaleToNormal starts from.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.08f, 1.02f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.08f, 1.02f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION * 5 / 4);
        animatorSet.setInterpolator(OVERSHOOT_2);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * Puts the view on a hardware layer for the animation. On low-end devices the view is left as
     * it is, and scheduleLayerCleanup also does nothing there, so the two stay paired.
     */
    private static void enableHardwareLayer(View view) {
        if (view != null && !isLowEndDevice(view)) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * 发光效果 - 透明度闪动并轻微放大
     */
    public static void glow(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        // No pivot is set here, so scaling uses whatever pivot the view currently has.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.7f, 1.0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.05f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.05f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha, scaleX, scaleY);
        animatorSet.setDuration(DURATION * 3 / 2);
        animatorSet.setInterpolator(ACCELERATE_DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 发光到焦点 - 发光效果的焦点动画
     */
    public static void glowToFocus(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        // Starts from 0.85 alpha, the value setGlowAnimation applies on focus loss, and ends at
        // 1.02 scale to match scaleToNormal's start.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.85f, 1.0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.02f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.02f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha, scaleX, scaleY);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * Only the first call with a usable context asks MemoryManager. That answer is then reused for
     * every view for the rest of the process.
     */
    private static boolean isLowEndDevice(View referenceView) {
        if (!deviceChecked && referenceView != null && referenceView.getContext() != null) {
            isLowEndDevice = MemoryManager.isLowEndDevice(referenceView.getContext());
            deviceChecked = true;
        }
        return isLowEndDevice;
    }

    /**
     * 果冻效果 - 模拟果冻的弹性
     */
    public static void jellyEffect(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Six keyframes over 450 ms: squash to 0.88, stretch to 1.12, then 0.95 and 1.05 before
        // resting at 1.0. scaleX and scaleY share values, so the view keeps its proportions.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 
            1.0f, 0.88f, 1.12f, 0.95f, 1.05f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 
            1.0f, 0.88f, 1.12f, 0.95f, 1.05f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION * 9 / 4);
        animatorSet.setInterpolator(OVERSHOOT_15);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * Same end state as breatheToFocus, but the 0.8-tension overshoot lets the scale pass slightly
     * beyond 1.02 before settling there.
     */
    public static void posterFocusIn(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.02f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.02f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.9f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(OVERSHOOT_08);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * Counterpart to posterFocusIn. It always starts from 1.02 whatever the current scale, and it
     * leaves alpha untouched.
     */
    public static void posterFocusOut(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.02f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.02f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 脉动效果 - 一次轻微的放大缩小
     */
    public static void pulse(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Returns to 1.0, so unlike pulseToFocus it leaves no focused scale behind.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.03f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.03f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(ACCELERATE_DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 脉动到焦点 - 脉动效果的焦点动画
     */
    public static void pulseToFocus(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Overshoots to 1.03 and settles at 1.02, the focused scale the other focus-in effects
        // also end on.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.03f, 1.02f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.03f, 1.02f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 平滑放大 - 焦点效果
     */
    public static void scaleToFocus(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // Plain focus-in that grows to 1.02 over 200 ms with alpha untouched. setFocusAnimation,
        // setFocusAnimationWithAlpha and topNavFocusIn all use it.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.02f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.02f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * Shared focus-loss animation for most listeners below. Because it always starts at 1.02,
     * losing focus partway through a focus-in effect snaps the view to 1.02 first. It animates
     * scale only, so any alpha set by the caller stays.
     */
    public static void scaleToNormal(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.02f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.02f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 延迟后禁用硬件层
     */
    private static void scheduleLayerCleanup(final View view) {
        // Returns early on low-end devices, mirroring enableHardwareLayer, which never set a layer
        // there.
        if (view == null || isLowEndDevice(view)) return;
        
        // Each end or cancel posts its own runnable, so several can be pending for one view. The
        // checks inside make the later ones do nothing once the layer is gone.
        cleanupHandler.postDelayed(() -> {
            if (view.getLayerType() == View.LAYER_TYPE_HARDWARE) {
                // 只在动画完成后才关闭硬件层，避免影响动画过程
                AnimatorSet running = runningAnimations.get(view);
                // If a newer set for this view started within the 2000 ms delay and is still
                // running, the layer is kept. That set's own end schedules another check.
                if (running == null || !running.isRunning()) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        }, LAYER_CLEANUP_DELAY);
    }

    /**
     * 闪烁效果 - 模拟光线闪烁
     */
    public static void shine(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        // Animates alpha only, with keyframes spaced over 400 ms: 0.6, back to 1.0, 0.8, then 1.0
        // again. Scale and pivot are not touched.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 
            1.0f, 0.6f, 1.0f, 0.8f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha);
        animatorSet.setDuration(DURATION * 2);
        animatorSet.setInterpolator(ACCELERATE_DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 闪烁到焦点 - 闪烁效果的焦点动画
     */
    public static void shineToFocus(View view) {
        if (view == null) return;
        
        enableHardwareLayer(view);
        // Fades from 0.85 to 1.0, matching the alpha setShineAnimation sets on focus loss. Scale
        // is untouched, and that helper's focus-loss branch resets only alpha.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.85f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha);
        animatorSet.setDuration(DURATION);
        animatorSet.setInterpolator(DECELERATE);
        
        trackAnimation(view, animatorSet);
        animatorSet.start();
    }

    /**
     * 在动画启动时记录并在结束后清理
     */
    private static void trackAnimation(final View view, final AnimatorSet animatorSet) {
        if (view == null || animatorSet == null) return;
        
        // Order matters: cancelling first lets the old set's listener remove its entry before the
        // new set is put. Putting first would let that removal delete the new entry.
        cancelRunningAnimation(view);
        runningAnimations.put(view, animatorSet);
        
        // Animator calls onAnimationEnd after onAnimationCancel, so a cancelled set runs both
        // callbacks. The removal and the cleanup post therefore happen twice, and both tolerate
        // the repeat.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimations.remove(view);
                scheduleLayerCleanup(view);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                runningAnimations.remove(view);
                scheduleLayerCleanup(view);
            }
        });
    }

    /**
     * 为 View 设置呼吸焦点动画
     */
    public static void setBreatheAnimation(final View view) {
        if (view == null) return;
        
        // A view holds a single focus listener, so calling this replaces any listener set earlier,
        // including one from another set*Animation helper.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                breatheToFocus(v);
            } else {
                // Alpha is set directly because scaleToNormal does not animate it, so the view
                // rests dimmed at 0.9, the start value of breatheToFocus.
                v.setAlpha(0.9f);
                scaleToNormal(v);
            }
        });
    }

    /**
     * 为 View 设置弹性焦点动画
     */
    public static void setElasticAnimation(final View view) {
        if (view == null) return;
        
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                elasticToFocus(v);
            } else {
                // Focus loss only restores scale, and elasticToFocus never changes alpha, so alpha
                // needs no reset here.
                scaleToNormal(v);
            }
        });
    }

    /**
     * 为按钮或 View 设置焦点动画效果: 放大
     */
    public static void setFocusAnimation(final View view) {
        if (view == null) return;
        
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scaleToFocus(v);
            } else {
                scaleToNormal(v);
            }
        });
    }

    /**
     * 为按钮或 View 设置完整焦点动画 (包含透明度)
     */
    public static void setFocusAnimationWithAlpha(final View view) {
        if (view == null) return;
        
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scaleToFocus(v);
                // scaleToFocus and scaleToNormal do not touch alpha, so these alpha changes are
                // instant rather than animated: 1.0 when focused, 0.8 when not.
                v.setAlpha(1.0f);
            } else {
                scaleToNormal(v);
                v.setAlpha(0.8f);
            }
        });
    }

    /**
     * 为 View 设置发光焦点动画
     */
    public static void setGlowAnimation(final View view) {
        if (view == null) return;
        
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                glowToFocus(v);
            } else {
                // 0.85 is the start value of glowToFocus, so regaining focus fades up from where
                // the view rests.
                v.setAlpha(0.85f);
                scaleToNormal(v);
            }
        });
    }

    /**
     * 为 View 设置脉动焦点动画
     */
    public static void setPulseAnimation(final View view) {
        if (view == null) return;
        
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                pulseToFocus(v);
            } else {
                scaleToNormal(v);
            }
        });
    }

    /**
     * 为 View 设置闪烁焦点动画
     */
    public static void setShineAnimation(final View view) {
        if (view == null) return;
        
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                shineToFocus(v);
            } else {
                // Cancels first so a running shineToFocus fade cannot overwrite the 0.85 alpha on
                // its next frame. Cancelling also schedules the layer cleanup through
                // trackAnimation's listener.
                cancelRunningAnimation(v);
                v.setAlpha(0.85f);
            }
        });
    }

    /**
     * 顶部导航按钮焦点动画
     */
    public static void topNavFocusIn(View view) {
        if (view == null) return;
        // Delegates to scaleToFocus, so top navigation buttons share the 1.02 focus scale and its
        // tracking.
        scaleToFocus(view);
    }

    /**
     * Pairs with topNavFocusIn, shrinking from 1.02 back to 1.0 through scaleToNormal.
     */
    public static void topNavFocusOut(View view) {
        if (view == null) return;
        scaleToNormal(view);
    }
}

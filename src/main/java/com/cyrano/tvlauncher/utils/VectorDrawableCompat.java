package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Vector Drawable 兼容加载工具类
 * 
 * 在 Android 5.0 以下使用 AppCompatResources 或 ContextCompat 替代 setImageResource()
 */
public class VectorDrawableCompat {
    
    private static final String TAG = "VectorDrawableCompat";
    
    /**
     * 安全加载 Vector Drawable（兼容低版本 Android）
     * 
     * @param context 上下文
     * @param resId   Vector Drawable 资源 ID
     * @return Drawable 对象，加载失败返回 null
     */
    public static Drawable getVectorDrawable(Context context, int resId) {
        if (context == null) {
            return null;
        }
        
        try {
            // 方案1：Android 5.0+ 直接使用 ContextCompat.getDrawable()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ContextCompat.getDrawable(context, resId);
            }
            
            // 方案2：Android 5.0 以下使用 AppCompatResources
            try {
                return AppCompatResources.getDrawable(context, resId);
            } catch (Exception e) {
                Log.e(TAG, "AppCompatResources 加载失败，尝试 ContextCompat: " + e.getMessage());
                // 降级方案：使用 ContextCompat
                return ContextCompat.getDrawable(context, resId);
            }

        } catch (Exception e) {
            Log.e(TAG, "加载 Vector Drawable 失败: resId=" + resId, e);
            return null;
        }
    }
    
    /**
     * 安全设置 ImageView 的 Vector Drawable
     * 
     * @param imageView 目标 ImageView
     * @param resId     Vector Drawable 资源 ID
     */
    public static void setVectorDrawable(ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }
        
        try {
            Drawable drawable = getVectorDrawable(imageView.getContext(), resId);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else {
                Log.e(TAG, "无法获取 Vector Drawable: resId=" + resId);
                // 降级：设置透明图片
                imageView.setImageResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置 Vector Drawable 异常: resId=" + resId, e);
            // 确保不会因为异常导致应用崩溃
            try {
                imageView.setImageResource(android.R.color.transparent);
            } catch (Exception ex) {
                // 即使这里也失败，也不能抛出异常
            }
        }
    }
    
    /**
     * 兼容旧版本的 setImageResource，按系统版本选择加载方式
     * 
     * @param imageView 目标 ImageView
     * @param resId     资源 ID（可以是普通图片或 Vector Drawable）
     */
    public static void safeSetImageResource(ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }
        
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Android 5.0 以下：使用兼容方式
                setVectorDrawable(imageView, resId);
            } else {
                // Android 5.0+：直接使用标准方式
                imageView.setImageResource(resId);
            }
        } catch (Exception e) {
            Log.e(TAG, "safeSetImageResource 异常: resId=" + resId, e);
            try {
                // 降级：设置透明图片
                imageView.setImageResource(android.R.color.transparent);
            } catch (Exception ex) {
                // 即使这里也失败，也不能抛出异常
            }
        }
    }
    
    /**
     * 给 Drawable 着色
     * 
     * 用于给现有 Drawable 动态着色
     * 
     * @param drawable 原始 Drawable
     * @param color    颜色值
     * @return 着色后的 Drawable，失败时返回原 Drawable
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        
        try {
            // 使用 DrawableCompat 兼容所有版本
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(wrappedDrawable, color);
            return wrappedDrawable;
        } catch (Exception e) {
            return drawable;
        }
    }
}

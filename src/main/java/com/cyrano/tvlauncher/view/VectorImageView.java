/*
 * An AppCompatImageView that routes drawable loading through the project's VectorDrawableCompat
 * helper. The constructors that take attributes read a resource from the VectorImageView styleable
 * and hand it to setVectorResource. That method and the setImageResource override both fall back
 * to the transparent color when loading fails. The override tries the helper only below API 21 and
 * uses the normal path otherwise.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.VectorDrawableCompat;

/**
 * 支持 Vector Drawable 的 ImageView
 * <p>
 * 在 Android 5.0 以下版本，ImageView.setImageResource() 可能无法正确加载 Vector Drawable。
 * 此类通过 VectorDrawableCompat 工具类来正确加载和显示 Vector Drawable。
 * </p>
 */
public class VectorImageView extends AppCompatImageView {

    private static final String TAG = "VectorImageView";

    /**
     * The code-only constructor reads no attributes; call setVectorResource afterwards to set an
     * image.
     */
    public VectorImageView(Context context) {
        super(context);
    }

    public VectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VectorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorImageView);
            // Reads the styleable's first attribute; -1 marks it as unset, and then the view keeps
            // whatever the superclass constructor loaded.
            int resId = a.getResourceId(0, -1);
            // Recycled before loading, so the TypedArray is returned even if loading throws.
            a.recycle();

            if (resId != -1) {
                setVectorResource(resId);
            }
        } catch (Exception e) {
            // 忽略初始化失败
        }
    }

    /**
     * 设置 Vector Drawable 资源
     * <p>
     * 使用此方法可以确保在所有 Android 版本上都能正确显示 Vector Drawable
     * </p>
     *
     * @param resId Vector Drawable 资源 ID
     */
    public void setVectorResource(int resId) {
        try {
            Drawable drawable = VectorDrawableCompat.getVectorDrawable(getContext(), resId);
            // A null result from the helper is handled like a failure and clears the image to
            // transparent.
            if (drawable != null) {
                setImageDrawable(drawable);
            } else {
                // 回退到透明图
                setImageResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public void setImageResource(int resId) {
        try {
            // 在 Android 5.0 以下版本，尝试使用 VectorDrawableCompat 加载
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21 the helper is tried first, and a null result falls through to the
                // platform loader.
                Drawable drawable = VectorDrawableCompat.getVectorDrawable(getContext(), resId);
                if (drawable != null) {
                    setImageDrawable(drawable);
                    return;
                }
            }
            // 其余情况使用默认方式
            super.setImageResource(resId);
        } catch (Exception e) {
            // 回退到透明图
            setImageResource(android.R.color.transparent);
        }
    }
}

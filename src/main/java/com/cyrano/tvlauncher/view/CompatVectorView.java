/*
 * Shows a vector drawable through VectorDrawableCompat.setVectorDrawable, taking the resource id
 * from the first attribute of the VectorImageView styleable or from setVectorSrc. The scale type
 * in effect before applying is restored afterwards. If applying fails, the image becomes
 * transparent. On API levels below 21 it is applied again on attach. The one-argument constructor
 * reads no attributes, so setVectorSrc is its only way to get a vector.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.VectorDrawableCompat;

/**
 * 兼容 Vector Drawable 的 ImageView
 */
public class CompatVectorView extends ImageView {

    private static final String TAG = "CompatVectorView";
    /**
     * -1 means no vector, and applyVectorDrawable returns early.
     */
    private int vectorSrcResId = -1;

    public CompatVectorView(Context context) {
        super(context);
    }

    public CompatVectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CompatVectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        try {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VectorImageView);
            // Reads index 0 of the styleable, defaulting to -1 when the attribute is absent.
            vectorSrcResId = ta.getResourceId(0, -1);
            ta.recycle();
            applyVectorDrawable();
        } catch (Exception e) {
            // Any failure while reading attributes leaves the view with no vector.
            vectorSrcResId = -1;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // The super call is inside the try, so exceptions thrown during attach are swallowed
            // too.
            super.onAttachedToWindow();
            // API < 21 时在附加到窗口后重新应用
            if (Build.VERSION.SDK_INT < 21) {
                applyVectorDrawable();
            }
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 动态设置 vector drawable 资源
     */
    public void setVectorSrc(int resId) {
        this.vectorSrcResId = resId;
        applyVectorDrawable();
    }

    private void applyVectorDrawable() {
        if (vectorSrcResId == -1) return;

        try {
            // 保存当前的 ScaleType
            ScaleType scaleType = getScaleType();

            // Placed between saving and restoring the scale type, so the scale type stays as it
            // was configured.
            VectorDrawableCompat.setVectorDrawable(this, vectorSrcResId);

            // 恢复 ScaleType
            setScaleType(scaleType);

        } catch (Exception e) {
            // On failure shows a transparent color instead of a broken image.
            setImageResource(android.R.color.transparent);
        }
    }
}

/*
 * Builds a dimmed overlay holding a centered update card, fills it with version text and release
 * notes, and turns remote-control key presses into focus moves and button clicks. Callers set the
 * content and mode through the setters, attach an OnUpdateListener, and call focusUpdateNowButton
 * once the view is shown. The two buttons only forward their clicks to that listener. The key
 * handler reads two pieces of shared state: isForceUpdate, set by setForceUpdate, and the
 * visibility of the progress area, which showDownloadProgress turns on. From then on
 * updateDownloadProgress drives the bar, the percent text and the size text.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

import java.text.DecimalFormat;

/**
 * 升级对话框视图
 */
public class UpdateDialogView extends FrameLayout {
    
    private TextView tvNewVersionLabel; // 顶部标签：版本号
    private TextView tvCurrentVersion;  // 当前版本（未使用，始终为 null）
    private TextView tvUpdateContent;   // 更新内容
    private TextView tvForceUpdateTip;  // 强制更新提示
    private TextView btnUpdateLater;    // 稍后更新按钮
    private TextView btnUpdateNow;      // 立即更新按钮
    private ScrollView svUpdateContent; // 更新内容滚动视图
    private LinearLayout llDownloadProgress; // 下载进度区域
    private LinearLayout llButtons;     // 按钮区域
    private ProgressBar pbDownload;     // 下载进度条
    private TextView tvDownloadPercent; // 下载百分比
    private TextView tvDownloadSize;    // 下载文件大小
    
    /**
     * Receives both button callbacks; while it is null, clicks on either button do nothing.
     */
    private OnUpdateListener listener;
    /**
     * Read by dispatchKeyEvent to choose between the locked single-button key handling and normal
     * focus navigation.
     */
    private boolean isForceUpdate = false;
    
    /**
     * Both methods are reached through the buttons' click handlers, whether from a touch or from
     * performClick in the key handler, so a confirm key and a tap end in the same callback.
     */
    public interface OnUpdateListener {
        void onUpdateLater();
        void onUpdateNow();
    }
    
    public UpdateDialogView(Context context) {
        super(context);
        initView();
    }
    
    /**
     * Runs once from the constructor, before any setter can be called, because every field is
     * looked up here; the inflated card becomes this overlay's child.
     */
    private void initView() {
        // 半透明背景
        setBackgroundColor(0x99000000);
        
        // 加载布局
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.ios_update_dialog, this, false);
        
        // 计算宽度：不超过 sm_520，且不超过屏幕宽度的70%
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.sm_520);
        // Example: on a 1000 px wide screen the cap is 700 px, and the card gets whichever is
        // smaller, 700 or sm_520 in pixels; the 0.7 product is truncated toward zero.
        int viewWidth = Math.min(maxWidth, (int)(screenWidth * 0.7)); // 最多占70%
        
        // 设置布局参数：宽度如上，内容自适应高度
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                viewWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The card is centered with a fixed width and wrapping height, so the translucent
        // background of this overlay shows around it.
        layoutParams.gravity = android.view.Gravity.CENTER;
        addView(rootView, layoutParams);
        
        // 获取视图控件
        tvNewVersionLabel = rootView.findViewById(R.id.tv_new_version_label);
        // 不显示当前版本
        tvCurrentVersion = null;
        tvUpdateContent = rootView.findViewById(R.id.tv_update_content);
        tvForceUpdateTip = rootView.findViewById(R.id.tv_force_update_tip);
        btnUpdateLater = rootView.findViewById(R.id.btn_update_later);
        btnUpdateNow = rootView.findViewById(R.id.btn_update_now);
        svUpdateContent = rootView.findViewById(R.id.sv_update_content);
        llDownloadProgress = rootView.findViewById(R.id.ll_download_progress);
        llButtons = rootView.findViewById(R.id.ll_buttons);
        pbDownload = rootView.findViewById(R.id.pb_download);
        tvDownloadPercent = rootView.findViewById(R.id.tv_download_percent);
        tvDownloadSize = rootView.findViewById(R.id.tv_download_size);
        
        // 设置按钮点击事件
        btnUpdateNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUpdateNow();
                }
            }
        });
        
        btnUpdateLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUpdateLater();
                }
            }
        });
        
        // 设置可获得焦点（电视端需要）
        setFocusable(true);
        // A focusable, clickable overlay can hold focus itself and consumes touches that land
        // outside the card.
        setClickable(true);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are acted on; key-up and other actions keep the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        
        int keyCode = event.getKeyCode();
        
        // 下载中，拦截方向键和确认键
        if (llDownloadProgress != null && llDownloadProgress.getVisibility() == View.VISIBLE) {
            // 其他按键（如返回键）交给系统处理
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // While the progress area is visible the d-pad and confirm keys are consumed so
                // the hidden buttons can't be reached; Back and other keys fall through on the
                // next line.
                return true; // 拦截按键
            }
            return super.dispatchKeyEvent(event);
        }
        
        // 强制更新模式：只有"立即更新"按钮可以获得焦点
        if (isForceUpdate) {
            // 禁止上下左右键，只保留确认键
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // In force mode every direction key is consumed, so focus cannot wander off the
                // single visible button.
                return true; // 拦截
            }
            
            // 确认键：直接触发"立即更新"按钮
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Confirm clicks Update Now regardless of which view currently has focus.
                if (btnUpdateNow != null) {
                    btnUpdateNow.performClick();
                    return true;
                }
            }
            // Any other key, such as Back, keeps its default handling in force mode.
            return super.dispatchKeyEvent(event);
        }
        
        // 普通更新模式：处理焦点导航
        View currentFocus = findFocus();
        
        // 如果焦点在更新内容区域，且内容可以滚动，优先处理上下键滚动
        if (currentFocus == svUpdateContent && svUpdateContent != null) {
            // With focus on the notes, Up and Down scroll through the default dispatch until an
            // edge; at the top Up is swallowed, at the bottom Down jumps to Update Now, and
            // Left/Right are swallowed. Confirm is not handled here and reaches the final block,
            // which moves focus to Update Now.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // 向上滚动
                if (svUpdateContent.canScrollVertically(-1)) {
                    return super.dispatchKeyEvent(event); // 让系统处理滚动
                } else {
                    // 已经滚动到顶部，不继续向上
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // 向下滚动
                if (svUpdateContent.canScrollVertically(1)) {
                    return super.dispatchKeyEvent(event); // 让系统处理滚动
                } else {
                    // 已经滚动到底部，移动到"立即更新"按钮
                    if (btnUpdateNow != null) {
                        btnUpdateNow.requestFocus();
                    }
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // 在更新内容区域，左右键不进行焦点切换
                return true;
            }
        }
        
        // 如果焦点在按钮上，处理按钮间的焦点导航
        if (currentFocus == btnUpdateNow || currentFocus == btnUpdateLater) {
            // 向上键：移动到更新内容区域
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && svUpdateContent != null) {
                // Up from either button returns focus to the notes; if the scroll view is missing,
                // Up falls through to the final block instead.
                svUpdateContent.requestFocus();
                return true;
            }
            
            // 向下键：留在当前按钮，不进行焦点切换
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true; // 拦截，保持焦点在当前按钮
            }
            
            // 左右键：在按钮间切换
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left and Right both toggle between the two buttons, so either key reaches the
                // other one.
                if (btnUpdateNow != null && btnUpdateLater != null) {
                    // 在稍后更新和立即更新之间切换
                    if (currentFocus == btnUpdateNow) {
                        btnUpdateLater.requestFocus();
                    } else {
                        btnUpdateNow.requestFocus();
                    }
                }
                return true;
            }
            
            // 确认键：执行对应按钮的点击事件
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Confirm clicks whichever button holds focus, which forwards to the listener.
                if (currentFocus == btnUpdateNow && btnUpdateNow != null) {
                    btnUpdateNow.performClick();
                    return true;
                } else if (currentFocus == btnUpdateLater && btnUpdateLater != null) {
                    btnUpdateLater.performClick();
                    return true;
                }
            }
        }
        
        // 如果焦点不在任何按钮上，且按下方向键或确认键，将焦点移动到"立即更新"按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // 确保按钮能获取焦点
            if (btnUpdateNow != null) {
                // Any remaining direction or confirm key, with focus elsewhere or nowhere, pulls
                // focus to Update Now; the key is consumed even if the button is missing.
                btnUpdateNow.requestFocus();
            }
            return true; // 拦截按键，避免其他控件获取焦点
        }
        
        // Keys outside the d-pad and confirm set, such as Back or volume, keep their default
        // handling.
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * 聚焦到立即更新按钮（用于对话框显示时）
     */
    public void focusUpdateNowButton() {
        // Focus is requested now and again after the next global layout pass, since the card may
        // not be laid out when this is called; the listener then removes itself so later layouts
        // don't keep pulling focus back.
        if (btnUpdateNow != null) {
            // 请求焦点
            btnUpdateNow.requestFocus();
            // 设置可获得焦点
            btnUpdateNow.setFocusable(true);
            btnUpdateNow.setFocusableInTouchMode(true);
            // 监听布局完成后再次请求焦点
            btnUpdateNow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (btnUpdateNow != null) {
                        btnUpdateNow.requestFocus();
                    }
                    // 只监听一次
                    if (btnUpdateNow != null) {
                        btnUpdateNow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }
    
    /**
     * 设置当前版本号
     * @param version 版本名称，如 "1.0.2"
     */
    public void setCurrentVersion(String version) {
        if (tvCurrentVersion != null) {
            tvCurrentVersion.setText(version);
        }
    }
    
    /**
     * 设置是否强制更新
     * @param forceUpdate true为强制更新，false为普通更新
     */
    public void setForceUpdate(boolean forceUpdate) {
        // Stored first so the key handler switches mode at once; calling again with false restores
        // the two-button row.
        this.isForceUpdate = forceUpdate;
        
        if (forceUpdate) {
            // 强制更新：隐藏"稍后更新"按钮，只显示"立即更新"按钮
            if (btnUpdateLater != null) {
                btnUpdateLater.setVisibility(View.GONE);
            }
            // 将"立即更新"按钮设为固定宽度，移除左边距
            if (btnUpdateNow != null) {
                // The cast requires the button's parent to be a LinearLayout. Force mode gives the
                // button a fixed sm_200 width with no weight and drops the left margin the
                // two-button row uses.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnUpdateNow.getLayoutParams();
                layoutParams.width = (int) getResources().getDimension(R.dimen.sm_200);
                layoutParams.weight = 0;
                layoutParams.leftMargin = 0;
                btnUpdateNow.setLayoutParams(layoutParams);
            }
            // 按钮居中
            if (llButtons != null) {
                llButtons.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            }
            // 显示强制更新提示
            if (tvForceUpdateTip != null) {
                tvForceUpdateTip.setVisibility(View.VISIBLE);
            }
        } else {
            // 普通更新：显示两个按钮
            if (btnUpdateLater != null) {
                btnUpdateLater.setVisibility(View.VISIBLE);
            }
            // 恢复"立即更新"按钮的原始布局
            if (btnUpdateNow != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnUpdateNow.getLayoutParams();
                // Width 0 with weight 1 lets the row's weights share out the space, and the sm_14
                // margin comes back; these values are written here rather than saved earlier, so a
                // change to the button's layout needs the same change here.
                layoutParams.width = 0;
                layoutParams.weight = 1;
                layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.sm_14);
                btnUpdateNow.setLayoutParams(layoutParams);
            }
            // 恢复默认对齐
            if (llButtons != null) {
                llButtons.setGravity(android.view.Gravity.NO_GRAVITY);
            }
            // 隐藏强制更新提示
            if (tvForceUpdateTip != null) {
                tvForceUpdateTip.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 设置服务器版本号（显示在标签位置）
     * @param version 版本名称，如 "1.0.2"
     */
    public void setServerVersion(String version) {
        if (tvNewVersionLabel != null) {
            // "1.0.2" shows as "V1.0.2"; a null argument would show as "Vnull" through string
            // concatenation.
            tvNewVersionLabel.setText("V" + version); // 显示实际版本号，如 "V1.0.2"
        }
    }
    
    /**
     * 设置更新内容
     * @param content 更新内容
     */
    public void setUpdateContent(CharSequence content) {
        if (tvUpdateContent != null) {
            tvUpdateContent.setText(content);
            // 动态调整滚动视图高度
            svUpdateContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the check runs once per call, after the new text has been
                    // measured.
                    svUpdateContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    
                    // 获取内容实际高度
                    int contentHeight = svUpdateContent.getChildAt(0).getHeight();
                    // Only an overflow changes anything: if the scroll view's first child measures
                    // taller than sm_200 in pixels, the view is pinned to that height and scrolls;
                    // shorter text keeps its current height.
                    int maxHeight = getResources().getDimensionPixelSize(R.dimen.sm_200); // 限制最大高度
                    
                    // 如果内容高度超过最大高度，则限制为最大高度，否则使用实际高度
                    if (contentHeight > maxHeight) {
                        ViewGroup.LayoutParams params = svUpdateContent.getLayoutParams();
                        params.height = maxHeight;
                        svUpdateContent.setLayoutParams(params);
                    }
                }
            });
        }
    }
    
    /**
     * 显示下载进度
     */
    public void showDownloadProgress() {
        // 隐藏按钮区域
        if (llButtons != null) {
            // Hiding the buttons and showing this area also locks the d-pad, since
            // dispatchKeyEvent checks this area's visibility.
            llButtons.setVisibility(View.GONE);
        }
        // 显示下载进度区域
        if (llDownloadProgress != null) {
            llDownloadProgress.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 更新下载进度
     * @param current 当前进度
     * @param total 总大小
     */
    public void updateDownloadProgress(float current, float total) {
        if (pbDownload != null) {
            // Example: 30 of 120 gives 25; the result is truncated, so 119.9 of 120 shows 99, and
            // a total of zero or less shows 0. The value is on the 0–100 scale of the ProgressBar
            // default maximum.
            int progress = total > 0 ? (int)(current / total * 100) : 0;
            pbDownload.setProgress(progress);
            
            // 更新百分比
            if (tvDownloadPercent != null) {
                tvDownloadPercent.setText(progress + "%");
            }
            
            // 更新文件大小（格式：当前/总大小）
            if (tvDownloadSize != null) {
                // Both values go through formatFileSize, so 1536 of 5242880 reads "1.5 KB / 5 MB".
                String currentStr = formatFileSize(current);
                String totalStr = formatFileSize(total);
                tvDownloadSize.setText(currentStr + " / " + totalStr);
            }
        }
    }
    
    /**
     * 格式化文件大小
     * @param size 文件大小（字节）
     * @return 格式化后的字符串，如 "4 MB"
     */
    private static String formatFileSize(double size) {
        // Zero and negative sizes return early, which also keeps the logarithm below away from
        // them.
        if (size <= 0) return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB" };
        // The truncated base-1024 logarithm picks the unit: 500 gives 0 (B), 1536 gives 1 (KB),
        // 5242880 gives 2 (MB).
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // 防止数组越界，GB是最大单位（索引3）
        if (digitGroups >= units.length) {
            // Sizes of 1024 GB or more stay in GB, so 2 TB prints as 2,048 GB.
            digitGroups = units.length - 1;
        }
        // The pattern keeps up to two decimals and adds grouping separators, so 1536 bytes becomes
        // "1.5 KB".
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    public void setOnUpdateListener(OnUpdateListener listener) {
        // Replaces any earlier listener; passing null stops the callbacks.
        this.listener = listener;
    }
}

/*
 * Shows a full-screen dimmed overlay that holds a notice card with a title, a scrollable message
 * and a close button, and steers remote-control keys so focus stays inside the card. The
 * constructor inflates the card and wires the close button. Callers then set the title and
 * message, register an OnNoticeListener and call focusCloseButton. Both a close-button click and
 * the Back key end in OnNoticeListener.onClose, and the view never hides itself, so hiding or
 * removing it is up to the listener. setMessage limits the height of the scroll area after the
 * text has been laid out.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

/**
 * 极简公告弹窗（iOS 风格）
 */
public class NoticeDialogView extends FrameLayout {
    
    /**
     * Single close callback, reached from a close-button click (Enter or Center on the button goes
     * through performClick) and from the Back key.
     */
    public interface OnNoticeListener {
        void onClose();
    }
    
    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvClose;
    private ScrollView svContent;
    
    private OnNoticeListener listener;
    private boolean forceMode = true; // 强制模式标记
    
    public NoticeDialogView(Context context) {
        super(context);
        initView();
    }
    
    private void initView() {
        // 半透明遮罩
        setBackgroundColor(0x99000000);
        
        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching, so the card is added below with explicit width params that
        // replace its own.
        View view = inflater.inflate(R.layout.ios_notice_dialog, this, false);
        
        // 设置卡片宽度为屏幕宽度的70%
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        int cardMaxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.sm_520);
        // Example: on a 1920-pixel-wide screen 70% is 1344, so the card takes the smaller of 1344
        // and the pixel size of sm_520.
        int cardWidth = (int) (screenWidth * 0.7);
        // 取两者最小值：如果屏幕宽度的70%大于520dp，则使用520dp；否则使用70%宽度
        int finalWidth = Math.min(cardMaxWidth, cardWidth);
        LayoutParams cardParams = new LayoutParams(
                finalWidth,
                LayoutParams.WRAP_CONTENT
        );
        cardParams.gravity = android.view.Gravity.CENTER;
        addView(view, cardParams);
        
        // 初始化控件
        tvTitle = view.findViewById(R.id.tv_notice_dialog_title);
        tvMessage = view.findViewById(R.id.tv_notice_dialog_message);
        tvClose = view.findViewById(R.id.tv_notice_dialog_close);
        svContent = view.findViewById(R.id.sv_notice_content);
        
        // 关闭按钮点击事件
        tvClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        
        // 默认可获得焦点
        setFocusable(true);
        // Being clickable lets the dimmed area consume touches instead of passing them to views
        // behind the overlay.
        setClickable(true);
    }
    
    /**
     * 键盘事件
     * - 根据当前焦点区域决定 ScrollView 是否拦截上下键；
     * - 焦点在关闭按钮区域时：上键回到内容，下键保持在关闭按钮，仅接受确认键操作。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up and other actions pass through unchanged, so all routing below runs on key-down
        // events only.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        
        int keyCode = event.getKeyCode();
        
        // 返回键：通知关闭，并拦截事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onClose();
            }
            return true;
        }

        // 内容区域：上下键由ScrollView处理，左右键无效（只负责内容显示和滚动）
        View focused = findFocus();
        // findFocus returns the focused descendant, or null when nothing here has focus. Up and
        // Down are routed by this block only while the ScrollView itself holds focus.
        if (focused == svContent && svContent != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // 已经在顶部，继续上键无效，但不传递给父视图
                if (!svContent.canScrollVertically(-1)) {
                    return true; // 阻止继续向上传递
                }
                // 否则让ScrollView正常处理滚动
                return super.dispatchKeyEvent(event);
            }
            // At the bottom, where canScrollVertically(1) is false, Down moves focus to the close
            // button instead of scrolling. A message too short to scroll therefore needs just one
            // Down to reach the button.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // 已经在底部 → 跳到关闭按钮
                if (!svContent.canScrollVertically(1)) {
                    if (tvClose != null) {
                        tvClose.requestFocus();
                    }
                    return true;
                }
                // 否则让ScrollView正常处理滚动
                return super.dispatchKeyEvent(event);
            }
            // 左右键在内容区域无效，不处理
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true; // 阻止传递
            }
        }

        // 关闭按钮：上键回内容，左右键无效，确认键/下键捕获
        if (focused == tvClose) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && svContent != null) {
                svContent.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // 已经在最底部，继续下键无效，不传递
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // 左右键在关闭按钮上无效，不处理
                return true;
            }
            // performClick runs the same click listener as a touch, so Enter and Center also close
            // through the listener.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // 触发关闭按钮点击
                tvClose.performClick();
                return true;
            }
        }
        
        // 其他焦点状态：上下左右键都由弹窗区域消费，避免传递给背景视图
        // 如果当前焦点不在弹窗内，强制将焦点移回关闭按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // 确保焦点在关闭按钮上
            if (tvClose != null) {
                // This is reached when focus is on neither the scroll area nor the button, or with
                // Enter or Center on the scroll area. The arrow or confirm key is swallowed and
                // focus moves to the close button.
                tvClose.requestFocus();
            }
            return true; // 阻止继续向背景视图传递
        }
        
        // Keys outside the arrows, Enter, Center and Back, such as volume keys, keep normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * 将焦点设置到关闭按钮，便于取消/返回
     */
    public void focusCloseButton() {
        if (tvClose != null) {
            tvClose.setFocusable(true);
            tvClose.setFocusableInTouchMode(true);
            // Focus is requested now and again after the next layout pass. The listener removes
            // itself, so the second request happens only once.
            tvClose.requestFocus();
            // 布局完成后再次请求，确保焦点生效
            tvClose.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (tvClose != null) {
                        tvClose.requestFocus();
                    }
                    if (tvClose != null) {
                        tvClose.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    public void setTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }
    
    public void setMessage(CharSequence message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
            // 设置消息后，根据内容高度调整ScrollView
            // 使用ViewTreeObserver确保布局完成后再计算
            svContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    svContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // This is the height of the ScrollView's only child. For example, if sm_200 is
                    // 400 px, a 650-px message fixes the ScrollView at 400 px and scrolls, while a
                    // 300-px message keeps its layout height. An earlier cap is not reset here.
                    int contentHeight = svContent.getChildAt(0).getHeight();
                    int maxHeight = getResources().getDimensionPixelSize(R.dimen.sm_200);
                    if (contentHeight > maxHeight) {
                        // 内容超过最大高度，限制ScrollView高度
                        ViewGroup.LayoutParams params = svContent.getLayoutParams();
                        params.height = maxHeight;
                        svContent.setLayoutParams(params);
                    }
                }
            });
        }
    }
    
    public void setForceMode(boolean force) {
        this.forceMode = force;
    }
    
    public void setOnNoticeListener(OnNoticeListener listener) {
        this.listener = listener;
    }
}

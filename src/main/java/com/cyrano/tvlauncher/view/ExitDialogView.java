/*
 * Shows a full-screen, dimmed overlay with a centred two-button exit dialog inflated from a
 * layout, and drives it with a D-pad. Left and right toggle focus between confirm and cancel, up
 * and down are swallowed, and Enter or centre clicks the focused button, falling back to cancel.
 * Clicks go to the OnExitListener given to setOnExitListener, if one is set. The text setters and
 * focus helpers all null-check their target view before using it.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

public class ExitDialogView extends FrameLayout {

    /**
     * Both callbacks fire from button clicks, including clicks made through key handling in
     * dispatchKeyEvent.
     */
    public interface OnExitListener {
        void onConfirm();
        void onCancel();
    }

    private TextView tv_title;
    private TextView tv_subtitle;
    private TextView tv_message;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * May be null, in which case button clicks do nothing.
     */
    private OnExitListener listener;

    public ExitDialogView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Alpha 0x99 gives about 60% opaque black over everything behind the dialog.
        setBackgroundColor(0x99000000);

        // Inflated without attaching, so it can be added below with custom width and centre
        // gravity.
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.ios_exit_dialog, this, false);

        // 对话框宽度：不超过 sm_520，也不超过屏幕宽度的 70%
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.sm_520);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // E.g. a 1920 px wide screen gives 1344 px, and the smaller of that and sm_520 is used.
        int dialogWidth = Math.min(maxWidth, (int) (screenWidth * 0.7));

        LayoutParams params = new LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(dialogView, params);

        tv_title = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tv_subtitle = (TextView) dialogView.findViewById(R.id.tv_dialog_subtitle);
        tv_message = (TextView) dialogView.findViewById(R.id.tv_dialog_message);
        tv_cancel = (TextView) dialogView.findViewById(R.id.tv_dialog_cancel);
        tv_confirm = (TextView) dialogView.findViewById(R.id.tv_dialog_confirm);

        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        tv_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // Being focusable and clickable lets the overlay take focus and consume clicks outside the
        // dialog, so they do not reach views underneath.
        setFocusable(true);
        setClickable(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up and other actions go to normal dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();

        // If neither button has focus, left or right moves focus to confirm. The key is consumed
        // even when the buttons are missing.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (tv_confirm != null && tv_cancel != null) {
                if (tv_confirm.isFocused()) {
                    tv_cancel.requestFocus();
                } else {
                    tv_confirm.requestFocus();
                }
            }
            return true;
        }

        // Consumed so vertical D-pad moves cannot take focus out of the dialog.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (tv_confirm != null && tv_confirm.isFocused()) {
                tv_confirm.performClick();
                return true;
            }
            if (tv_cancel != null && tv_cancel.isFocused()) {
                tv_cancel.performClick();
                return true;
            }
            // With no button focused, Enter defaults to cancel: it focuses cancel and clicks it.
            if (tv_cancel != null) {
                tv_cancel.requestFocus();
                tv_cancel.performClick();
                return true;
            }
        }

        // Other keys, such as Back, fall through to normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    public void focusCancelButton() {
        if (tv_cancel != null) {
            tv_cancel.requestFocus();
            // Asks for focus again from the message queue, so the request also holds after layout
            // or focus changes that are already pending.
            tv_cancel.post(new Runnable() {
                @Override
                public void run() {
                    if (tv_cancel != null) {
                        tv_cancel.requestFocus();
                    }
                }
            });
        }
    }

    public void focusConfirmButton() {
        if (tv_confirm != null) {
            // Focus is requested now and again at the next global layout. The listener removes
            // itself, so it runs only once.
            tv_confirm.requestFocus();
            tv_confirm.setFocusable(true);
            tv_confirm.setFocusableInTouchMode(true);

            tv_confirm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (tv_confirm != null) {
                        tv_confirm.requestFocus();
                    }
                    if (tv_confirm != null) {
                        tv_confirm.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    public void setCancelText(String text) {
        if (tv_cancel != null) {
            tv_cancel.setText(text);
        }
    }

    public void setConfirmText(String text) {
        if (tv_confirm != null) {
            tv_confirm.setText(text);
        }
    }

    public void setMessage(String message) {
        if (tv_message != null) {
            tv_message.setText(message);
        }
    }

    public void setSubtitle(String subtitle) {
        if (tv_subtitle != null) {
            // A null or empty subtitle hides the view with GONE, so it takes no space in the
            // layout.
            if (subtitle == null || subtitle.isEmpty()) {
                tv_subtitle.setVisibility(GONE);
            } else {
                tv_subtitle.setVisibility(VISIBLE);
                tv_subtitle.setText(subtitle);
            }
        }
    }

    public void setTitle(String title) {
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    public void setOnExitListener(OnExitListener listener) {
        this.listener = listener;
    }
}

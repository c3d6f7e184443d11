/*
 * A Dialog that always opens with the DialogAnim window animation and stays open on outside
 * touches, plus a Builder that collects up to two button labels with click listeners and an
 * optional content view. The Builder's create and creates methods run the same steps on two
 * layouts, wifi_dialog and forget_dialog: inflate, set or hide each button, swap in the content
 * view, and return a dialog themed with WiFiDialog. Setters may be called in any order before
 * creating. The builder's click handlers don't dismiss the dialog, so a listener that should close
 * it must call dismiss itself.
 */
package com.cyrano.tvlauncher.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrano.tvlauncher.R;

public class WiFiDialog extends Dialog {
	public WiFiDialog(Context context) {
		super(context);
	}

	public WiFiDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public WiFiDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void show() {
        // Applied on every show, so each dialog gets the animation and outside-touch behaviour
        // whichever constructor built it.
        getWindow().setWindowAnimations(R.style.DialogAnim); // 添加动画效果
        setCanceledOnTouchOutside(false); // 设置点击外部不消失
		super.show();
	}

	/**
	 * Helper class for creating a custom dialog.
	 */
	public static class Builder {

		private Context context;
		/**
		 * A null label means the matching button is set to GONE when the dialog is created.
		 */
		private String neutralButtonText;
		private String positiveButtonText;
		private View contentView;
		private DialogInterface.OnClickListener neutralButtonClickListener;
		private DialogInterface.OnClickListener positiveButtonClickListener;

        public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog neutral button text and its listener
		 *
		 * @param neutralText
		 * @param listener
		 * @return
		 */
		public Builder setNeutralButton(int neutralText, DialogInterface.OnClickListener listener) {
            // Resolves the string resource and casts it to String, so the resource must resolve to
            // plain text rather than styled text.
            neutralButtonText = (String) context.getText(neutralText); // 设置按钮的文字
			neutralButtonClickListener = listener; // 设置接口事件
			return this;
		}

		/**
		 * Set the Dialog confirm button text and its listener
		 *
		 * @param confirmText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int confirmText, DialogInterface.OnClickListener listener) {
            positiveButtonText = (String) context.getText(confirmText); // 设置按钮的文字
			positiveButtonClickListener = listener; // 设置接口事件
			return this;
		}

		/**
		 * Set the Dialog neutral button text and its listener
		 *
		 * @param neutralButtonText
		 * @param listener
		 * @return
		 */
        public Builder setNeutralButton(String neutralButtonText, OnClickListener listener) {
			// OnClickListener here resolves to DialogInterface.OnClickListener, inherited through
			// Dialog, so both overloads store the same listener type.
			this.neutralButtonText = neutralButtonText; // 设置按钮的文字
			neutralButtonClickListener = listener; // 设置接口事件
			return this;
		}

		/**
		 * Set the Dialog confirm button text and its listener
		 *
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
			this.positiveButtonText = positiveButtonText; // 设置按钮的文字
			positiveButtonClickListener = listener; // 设置接口事件
			return this;
		}

		/**
		 * Set the Dialog content view
		 */
		public Builder setContentView(View v) {
			// The view goes into the layout's content container at creation, replacing that
			// container's own children.
			contentView = v;
			return this;
		}

		// 创建WiFi对话框
		public WiFiDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call builds a new dialog from the builder's current state.
            final WiFiDialog dialog = new WiFiDialog(context, R.style.WiFiDialog);
            View layout = inflater.inflate(R.layout.wifi_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置按钮
			if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.wifi_dialog_bt1)).setText(positiveButtonText);
                // A label without a listener shows the button but attaches no click handler to it.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.wifi_dialog_bt1)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The listener receives the dialog and BUTTON_POSITIVE, the same
                            // arguments as a standard dialog button callback.
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
				// With no positive label the first button is set to GONE, so it takes no space in
				// the layout.
				layout.findViewById(R.id.wifi_dialog_bt1).setVisibility(View.GONE);
			}
			// 设置第二个按钮
			if (neutralButtonText != null) {
                ((Button) layout.findViewById(R.id.wifi_dialog_bt2)).setText(neutralButtonText);
                if (neutralButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.wifi_dialog_bt2)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The second button reports BUTTON_NEUTRAL, so one listener shared by
                            // both buttons can tell them apart.
                            neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
            } else {
				layout.findViewById(R.id.wifi_dialog_bt2).setVisibility(View.GONE);
			}
			// 设置内容视图
			if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.wifi_dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.wifi_dialog_content)).addView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			// The dialog is returned unshown; show applies the animation and outside-touch
			// setting.
			return dialog;
		}
		// 使用 forget_dialog 布局创建对话框
		public WiFiDialog creates() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same steps as create, but using the forget_dialog layout and its bt1, bt2 and
            // content ids.
            final WiFiDialog dialog = new WiFiDialog(context, R.style.WiFiDialog);
            View layout = inflater.inflate(R.layout.forget_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置按钮
			if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.forget_dialog_bt1)).setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.forget_dialog_bt1)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
				layout.findViewById(R.id.forget_dialog_bt1).setVisibility(View.GONE);
			}
			// 设置第二个按钮
			if (neutralButtonText != null) {
                ((Button) layout.findViewById(R.id.forget_dialog_bt2)).setText(neutralButtonText);
                if (neutralButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.forget_dialog_bt2)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
            } else {
				layout.findViewById(R.id.forget_dialog_bt2).setVisibility(View.GONE);
			}
			// 设置内容视图
			if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.forget_dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.forget_dialog_content)).addView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}

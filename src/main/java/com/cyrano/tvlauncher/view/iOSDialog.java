/*
 * A Dialog on a fixed confirm layout whose four views are looked up once in the constructor. The
 * text setters write straight into those views. Each button calls the listener or, when none is
 * set, just closes the dialog. show moves focus to confirm, so a remote's centre key confirms by
 * default.
 */
package com.cyrano.tvlauncher.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

/** A confirm dialog: title, message, cancel and confirm (dialog_ios_confirm). */
public class iOSDialog extends Dialog {

    public interface OnDialogClickListener {
        void onCancel();

        void onConfirm();
    }

    private final TextView title;
    private final TextView message;
    private final TextView cancel;
    private final TextView confirm;
    private OnDialogClickListener listener;

    public iOSDialog(Context context) {
        super(context, R.style.iOSDialogStyle);
        setContentView(R.layout.dialog_ios_confirm);
        title = findViewById(R.id.tv_dialog_title);
        message = findViewById(R.id.tv_dialog_message);
        cancel = findViewById(R.id.btn_cancel);
        confirm = findViewById(R.id.btn_confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set the dialog stays open, so the listener must dismiss it
                // itself.
                if (listener != null) listener.onCancel();
                else dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as cancel: the listener is responsible for closing the dialog.
                if (listener != null) listener.onConfirm();
                else dismiss();
            }
        });
    }

    /**
     * A String argument picks this overload over Dialog.setTitle(CharSequence). It sets the
     * layout's title view, not the window title.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Focus is requested after super.show, once the dialog's window exists.
        confirm.requestFocus();
    }
}

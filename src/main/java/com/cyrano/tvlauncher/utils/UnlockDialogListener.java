/*
 * Click handler for a password dialog that unlocks category catId. It trims the typed text and
 * stops with a prompt if the text is empty; otherwise it sends the password for verification with
 * a callback that carries this listener and the password.
 */
package com.cyrano.tvlauncher.utils;

import android.widget.EditText;

// 解锁按钮点击处理 - 需要 liveWindowManager 引用
class UnlockDialogListener implements android.content.DialogInterface.OnClickListener {
    final LiveWindowManager manager;
    final EditText input;
    final int catId;

    UnlockDialogListener(LiveWindowManager manager, EditText input, int catId) {
        this.manager = manager;
        this.input = input;
        this.catId = catId;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        String password = input.getText().toString().trim();
        if (password.isEmpty()) {
            com.cyrano.tvlauncher.view.iOSToast.show(manager.activity, "请输入密码");
            return;
        }

        LiveApiHelper.verifyEncryptPassword(manager.activity, catId, password, new UnlockVerifyCallback(this, password));
    }
}

/*
 * Receives the verification result and reposts it through runOnUiThread as an
 * UnlockResultRunnable, so the UI updates run on the activity's UI thread.
 */
package com.cyrano.tvlauncher.utils;

// 解锁验证回调
class UnlockVerifyCallback implements LiveApiHelper.VerifyCallback {
    final UnlockDialogListener listener;
    final String password;

    UnlockVerifyCallback(UnlockDialogListener listener, String password) {
        this.listener = listener;
        this.password = password;
    }

    @Override
    public void onResult(boolean success, String msg) {
        listener.manager.activity.runOnUiThread(new UnlockResultRunnable(this, success, msg));
    }
}

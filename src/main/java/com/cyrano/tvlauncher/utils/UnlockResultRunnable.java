/*
 * Applies a password check result on the UI thread, reaching the manager, category and password
 * through the callback and its listener.
 */
package com.cyrano.tvlauncher.utils;

// 解锁结果更新
class UnlockResultRunnable implements Runnable {
    final UnlockVerifyCallback callback;
    final boolean success;
    final String msg;

    UnlockResultRunnable(UnlockVerifyCallback callback, boolean success, String msg) {
        this.callback = callback;
        this.success = success;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (success) {
            // On success, the category is unlocked and its state is updated before the current
            // group's channels are reloaded; channel 0 is played only if the reloaded list is not
            // empty.
            LiveApiHelper.unlockCategory(callback.listener.catId, callback.password);
            com.cyrano.tvlauncher.view.iOSToast.show(callback.listener.manager.activity, "解锁成功");
            callback.listener.manager.updateUnlockStateForCategory(callback.listener.catId);
            callback.listener.manager.loadChannelsByGroup(callback.listener.manager.currentGroupIndex);
            if (!callback.listener.manager.liveChannels.isEmpty()) {
                callback.listener.manager.doPlayChannel(0);
            }
        } else {
            com.cyrano.tvlauncher.view.iOSToast.show(callback.listener.manager.activity, msg != null ? msg : "密码错误");
        }
    }
}

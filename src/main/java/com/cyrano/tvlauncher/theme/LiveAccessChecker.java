/*
 * Gates live playback on three checks read from the "cyrano" preferences, in order: a non-empty
 * userName, an unexpired vip timestamp, then live equal to 1. The first failure opens the login or
 * recharge screen, or shows a toast, and returns RESULT_BLOCKED, so later checks never run. Only a
 * caller that gets RESULT_GRANTED should go on to start playback.
 */
package com.cyrano.tvlauncher.theme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.UserActivity;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;

/**
 * 直播权限校验工具
 *
 * 依次校验登录、VIP 有效期与直播权限，未通过时执行相应跳转或提示。
 */
public final class LiveAccessChecker {

    /** 校验通过 */
    public static final int RESULT_GRANTED = 0;

    /** 校验失败（未登录/VIP过期/无权限），已执行相应跳转 */
    public static final int RESULT_BLOCKED = 1;

    /**
     * 执行直播权限校验链：登录 → VIP → 直播权限
     *
     * @param activity 调用方 Activity（用于获取 Context 和启动 Intent）
     * @param tag      日志 TAG 前缀
     * @return RESULT_GRANTED=通过, RESULT_BLOCKED=已拦截
     */
    public static int checkLiveAccess(Activity activity, String tag) {
        SharedPreferences sp = activity.getSharedPreferences("cyrano", Activity.MODE_PRIVATE);

        // 1. 未登录 → 跳转用户页
        String userName = sp.getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            Logger.d(tag + " 直播：未登录，跳转登录页");
            activity.startActivity(new Intent(activity, UserActivity.class));
            return RESULT_BLOCKED;
        }

        // 2. VIP 过期检查（非永久用户）
        long currentTime = System.currentTimeMillis() / 1000;
        String vipStr = sp.getString("vip", "0");
        long vipTime = 0;
        try {
            vipTime = Long.parseLong(vipStr);
        } catch (NumberFormatException e) {
            Logger.e(tag + " 直播：VIP值解析失败: " + e.getMessage());
        }
        // Expired means the current time is strictly later than vipTime, and only the exact string
        // "999999999" skips this check. A missing vip defaults to "0", which counts as expired.
        if (currentTime > vipTime && !vipStr.equals("999999999")) {
            Logger.d(tag + " 直播：VIP过期，跳转充值页");
            activity.startActivity(new Intent(activity, EmpowerActivity.class));
            return RESULT_BLOCKED;
        }

        // 3. 直播权限 live=1
        int livePermission = sp.getInt("live", 0);
        if (livePermission == 1) {
            Logger.d(tag + " 直播：权限校验通过");
            return RESULT_GRANTED;
        } else {
            Logger.d(tag + " 直播：无权限，显示提示");
            Toast.makeText(activity, R.string.Not_yet_activated, Toast.LENGTH_SHORT).show();
            return RESULT_BLOCKED;
        }
    }

    /**
     * 启动 LivePlayerActivity（无 Intent extra）
     */
    public static void startFallbackLivePlayer(Activity activity) {
        // Runs no checks of its own, so it does not depend on checkLiveAccess having been called
        // first.
        activity.startActivity(new Intent(activity, LivePlayerActivity.class));
    }

    private LiveAccessChecker() {}
}

/*
 * Wraps Android runtime permission checks and requests around a fixed list of four permissions.
 * Below API 23 every permission counts as granted, no request is made and no rationale is shown.
 * From API 23 on, getDeniedPermissions checks each listed permission, and hasAllPermissions is
 * true only when none is denied.
 */
package com.cyrano.tvlauncher.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限管理器
 * 统一处理 Android 运行时权限
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    // 需要检查的危险权限列表
    public static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * 检查单个权限
     */
    public static boolean checkPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // Android 6.0 以下默认授权
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查存储权限
     */
    public static boolean checkStoragePermission(Context context) {
        // Both read and write must be granted for storage to count as available.
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 获取未授权的权限列表
     */
    public static String[] getDeniedPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }

        // Denied permissions keep the order of DANGEROUS_PERMISSIONS, so the array can be passed
        // straight to requestPermissions.
        List<String> denied = new ArrayList<>();
        for (String permission : DANGEROUS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * 检查权限请求结果，返回是否全部授权成功
     * @param grantResults 权限请求结果数组
     * @return 是否全部授权
     */
    public static boolean handlePermissionResult(int[] grantResults) {
        // An empty result array counts as not granted, so a request that returned no results is
        // never taken as success.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求权限
     * @param activity Activity
     * @param permissions 权限列表
     * @param requestCode 请求码
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // An empty array or an API level below 23 skips the request, so no result callback
        // follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * 检查是否应该显示权限说明
     * 用于用户拒绝后显示解释
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * 获取权限说明文本
     */
    public static String getPermissionDescription(String permission) {
        // The two storage permissions share one label; location and camera have labels although
        // they are not in DANGEROUS_PERMISSIONS, and any other permission gets a generic one.
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return "存储空间";
            case Manifest.permission.READ_PHONE_STATE:
                return "电话状态";
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return "位置信息";
            case Manifest.permission.CAMERA:
                return "相机";
            case Manifest.permission.RECORD_AUDIO:
                return "麦克风";
            default:
                return "相关权限";
        }
    }

    /**
     * 检查所有必要权限是否已授权
     */
    public static boolean hasAllPermissions(Context context) {
        // True when nothing is denied, and therefore always true below API 23.
        return getDeniedPermissions(context).length == 0;
    }
}

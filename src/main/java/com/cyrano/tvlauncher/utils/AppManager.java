package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * 应用管理工具类
 */
public class AppManager {
    private PackageManager pm;
    private Context mContext;

    public AppManager(Context context) {
        this.mContext = context;
        this.pm = context.getPackageManager();
    }

    /**
     * 安装APK
     *
     * @param filePath 文件的路径
     */
    public void install(String filePath) {
        File file = new File(filePath);
        try {
            // Mode 604 lets other users read the file, so the package installer can open it from
            // this app's private storage. waitFor makes chmod finish before the installer starts.
            String[] command = {"chmod", "604", file.getPath()};
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            Logger.e("捕获异常", e);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This flag is needed because mContext may not be an Activity, and such a context cannot
        // start an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * 带状态回调的安装（空实现）
     */
    public void install(String pkname, StatusCallBack callBack) {

    }

}

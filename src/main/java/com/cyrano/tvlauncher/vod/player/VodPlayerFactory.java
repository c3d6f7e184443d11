/*
 * Picks which IVodPlayer implementation to build from a kernel number, and keeps the user's kernel
 * choice in the "cyrano" SharedPreferences. createPlayer(Context) reads the preference: a kernel
 * name under PrefKeys.KERNEL_KEY wins, and the legacy int key is consulted only when that name is
 * empty. kernelNameToId and kernelIdToName convert between stored names and the numbers 0–2.
 * saveKernelToSp writes only the name form, so after any save the legacy key no longer affects the
 * result.
 */
package com.cyrano.tvlauncher.vod.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.PrefKeys;

/**
 * 播放器工厂，根据内核选择和用户偏好创建播放器。
 */
public class VodPlayerFactory {

    private static final String TAG = "VodPlayerFactory";

    /** 内核编号 */
    public static final int KERNEL_IJK = 0;
    public static final int KERNEL_EXO = 1;
    public static final int KERNEL_SYSTEM = 2;

    /** 内核名称 */
    public static final String KERNEL_NAME_IJK = "ijk";
    public static final String KERNEL_NAME_EXO = "exo";
    public static final String KERNEL_NAME_SYSTEM = "系统";

    /** 旧版SP存储key */
    private static final String SP_KEY_KERNEL_MODE_LEGACY = "vod_kernel_mode";

    /**
     * 按用户SP中的内核偏好(Constant.hd)创建播放器。
     * 支持值: ijk / exo / 系统 / IJK / EXO / 阿里 / 自动
     */
    public static IVodPlayer createPlayer(Context context) {
        int kernelMode = readKernelFromSp(context);
        return createPlayer(context, kernelMode);
    }

    /**
     * 按指定内核模式创建播放器。
     * 0=IJK, 1=EXO, 2=系统
     */
    public static IVodPlayer createPlayer(Context context, int kernelMode) {
        switch (kernelMode) {
            case KERNEL_EXO:
                try {
                    Logger.d(TAG, "创建ExoPlayer内核播放器");
                    // Only an Exception from the constructor is caught; it falls back to IJK, so
                    // the caller can get a different kernel than requested.
                    return new ExoVodPlayer(context);
                } catch (Exception e) {
                    Logger.e(TAG, "ExoPlayer创建失败，降级为IJK", e);
                    return new IjkVodPlayer(context);
                }

            case KERNEL_SYSTEM:
                Logger.d(TAG, "创建系统内核播放器");
                return new SystemVodPlayer(context);

            case KERNEL_IJK:
            // Any unknown number, including a legacy value outside 0–2, builds the IJK player.
            default:
                return new IjkVodPlayer(context);
        }
    }

    /**
     * 从SP读取内核偏好。
     * 优先键 PrefKeys.KERNEL_KEY，兼容旧键 SP_KEY_KERNEL_MODE_LEGACY。
     * 返回内核编号: 0=IJK, 1=EXO, 2=系统。
     * 默认IJK(0)。
     */
    public static int readKernelFromSp(Context context) {
        // Without a context the default is returned and nothing is read.
        if (context == null) return KERNEL_IJK;
        SharedPreferences sp = context.getSharedPreferences(
                "cyrano", Context.MODE_PRIVATE);

        // 优先读取Constant.hd使用的键
        String kernelStr = sp.getString(PrefKeys.KERNEL_KEY, "");
        // A non-empty name always wins, even an unknown one, which maps to IJK; for example "阿里"
        // gives 0 and the legacy key is never checked.
        if (kernelStr != null && !kernelStr.isEmpty()) {
            int mode = kernelNameToId(kernelStr);
            Logger.d(TAG, "读取内核选择(Constant.hd): " + kernelStr + " -> " + mode);
            return mode;
        }

        // 兼容旧版本的int键
        int kernelMode = sp.getInt(SP_KEY_KERNEL_MODE_LEGACY, KERNEL_IJK);
        Logger.d(TAG, "读取内核选择(legacy): " + kernelMode);
        return kernelMode;
    }

    /**
     * 将内核名称字符串转换为内核编号。
     *
     * @param kernelName "ijk" / "exo" / "系统" / "IJK" / "EXO" 等
     * @return 0=IJK, 1=EXO, 2=系统
     */
    public static int kernelNameToId(String kernelName) {
        if (kernelName == null) return KERNEL_IJK;
        // The case-insensitive checks already accept "IJK", "Ijk" or "EXO", while "系统" must match
        // exactly.
        if ("ijk".equalsIgnoreCase(kernelName)) return KERNEL_IJK;
        if ("exo".equalsIgnoreCase(kernelName)) return KERNEL_EXO;
        if ("系统".equals(kernelName)) return KERNEL_SYSTEM;
        if ("IJK".equals(kernelName)) return KERNEL_IJK;
        if ("EXO".equals(kernelName)) return KERNEL_EXO;
        // 阿里/自动等映射为IJK
        if ("自动".equals(kernelName) || "阿里".equals(kernelName)) return KERNEL_IJK;
        // Any other string, including "自动" and "阿里", falls back to IJK.
        return KERNEL_IJK;
    }

    /**
     * 将内核编号转换为Constant.hd使用的名称字符串。
     *
     * @param kernelId 内核编号
     * @return "ijk" / "exo" / "系统"
     */
    public static String kernelIdToName(int kernelId) {
        // Reverses kernelNameToId for the three known ids, so 2 → "系统" → 2; unknown ids become
        // "ijk".
        switch (kernelId) {
            case KERNEL_EXO:
                return KERNEL_NAME_EXO;
            case KERNEL_SYSTEM:
                return KERNEL_NAME_SYSTEM;
            case KERNEL_IJK:
            default:
                return KERNEL_NAME_IJK;
        }
    }

    /**
     * 保存内核偏好到SP（以名称写入 PrefKeys.KERNEL_KEY）。
     */
    public static void saveKernelToSp(Context context, int kernelMode) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences(
                "cyrano", Context.MODE_PRIVATE);
        String name = kernelIdToName(kernelMode);
        // apply() writes to disk in the background, but the in-memory value is visible to
        // readKernelFromSp right away. The legacy key is left as it is and is ignored from now on.
        sp.edit().putString(PrefKeys.KERNEL_KEY, name).apply();
        Logger.d(TAG, "保存内核选择: " + kernelMode + " -> " + name);
    }
}

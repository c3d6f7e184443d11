/*
 * Wraps a native library that supplies configuration strings, a device fingerprint and an
 * integrity result, and falls back to a Java-side provider for the app ID and the primary image
 * base address. The static block tries to load the library once. Each accessor checks
 * isLibraryLoaded first and turns link errors or other exceptions into false or an empty string.
 * checkConfig turns two marker strings into empty results and sets lasting flags, which stop the
 * app ID and base-address getters from trying the fallback. Values that are found are written to
 * ConfigCache, and their origin is recorded in lastSource.
 */
package com.cyrano.tvlauncher.utils;

import com.cyrano.tvlauncher.storage.persistence.caching.ConfigCache;

import ou30070.JavaVmConfigProvider;

/**
 * Native C++ 原生工具类
 * 封装 C++ 层原生能力调用
 */
public class NativeUtils {

    private static final String TAG = "NativeUtils";
    
    // SO 加载状态
    private static boolean isLibraryLoaded = false;
    private static String loadError = null;

    // ==================== 配置类型 ====================
    public static final int MEM_TYPE_HEAP = 0;
    /**
     * Type codes passed to nativeGetSystemConfig: 0 selects the base address, 2 the app ID and 3
     * the backup address.
     */
    public static final int MEM_TYPE_GLOBAL = 2;
    public static final int MEM_TYPE_COS_BACKUP = 3;

    // ==================== 防盗状态 ====================
    private static boolean isPirated = false;
    private static boolean isInvalidSignature = false;
    private static final String PIRATED_APP = "盗版应用";
    private static final String INVALID_SIGNATURE = "签名无效";
    /**
     * Volatile so getLastSource on one thread sees the origin written by the latest getAppId or
     * getCosUrl on another; each of those calls overwrites it.
     */
    private static volatile String lastSource = null;

    //  加载安全库
    static {
        // Load failures are caught so the class still initializes; native calls are then skipped,
        // and getLoadError exposes the message.
        try {
            System.loadLibrary("security");
            isLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            isLibraryLoaded = false;
            loadError = e.getMessage();
        } catch (Exception e) {
            isLibraryLoaded = false;
            loadError = e.getMessage();
        }
    }


    // ==================== Native 方法 ====================

    /**
     * 获取系统配置
     * @param type 配置类型：
     *             0 = COS_URL
     *             2 = APP_ID
     *             3 = COS_URL_BACKUP
     * @return 配置值
     */
    private static native String nativeGetSystemConfig(int type);
    private static native boolean nativeCheckSystemIntegrity();
    private static native String nativeGetDeviceFingerprint();

    /**
     * 验证应用是否有效（系统完整性校验）
     * @return true = 验证通过
     */
    public static boolean verify() {
        // Delegates to checkSystemIntegrity, so the result is false whenever the library failed to
        // load.
        return checkSystemIntegrity();
    }

    // ==================== 公开 API ====================


    /**
     * 检查配置值是否为异常标记，并设置相应标志
     */
    private static String checkConfig(String value) {
        // Marker values become an empty string, and the flags stay set for the rest of the process
        // because nothing resets them. A null native result passes through unchanged; its isEmpty
        // call in getAppId or getCosUrl then throws, is caught, and leads to the Java provider.
        if (PIRATED_APP.equals(value)) {
            isPirated = true;
            return "";
        }
        if (INVALID_SIGNATURE.equals(value)) {
            isInvalidSignature = true;
            return "";
        }
        return value;
    }

    /**
     * 检查系统完整性
     * 
     * @return true 如果系统完整性验证通过
     */
    public static boolean checkSystemIntegrity() {
        if (!isLibraryLoaded) {
            return false;
        }
        try {
            return nativeCheckSystemIntegrity();
        } catch (UnsatisfiedLinkError e) {

            return false;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * 获取设备指纹
     * 
     * @return 设备唯一标识
     */
    public static String getDeviceFingerprint() {
        if (!isLibraryLoaded) {
            return "";
        }
        try {
            return nativeGetDeviceFingerprint();
        } catch (UnsatisfiedLinkError e) {

            return "";
        } catch (Exception e) {

            return "";
        }
    }

    /**
     * 获取系统配置（通用方法）
     * 
     * @param type 配置类型
     * @return 配置值
     */
    public static String getSystemConfig(int type) {
        if (!isLibraryLoaded) {
            return "";
        }
        try {
            // The raw native value is returned without checkConfig, so marker strings come back
            // unchanged and the flags are not set.
            return nativeGetSystemConfig(type);
        } catch (UnsatisfiedLinkError e) {

            return "";
        } catch (Exception e) {

            return "";
        }
    }

    /**
     * 获取应用 ID（APP_ID）
     * 
     * @return 应用 ID，盗版/签名无效返回空字符串，SO层获取失败时改从Java层获取
     */
    public static String getAppId() {
        // ① 优先从 SO 层获取
        if (isLibraryLoaded) {
            try {
                // An empty result here means either no value or a marker. Only the flagged marker
                // case returns empty without trying the Java provider, and a flag set by an
                // earlier call for another type also counts.
                String value = checkConfig(nativeGetSystemConfig(MEM_TYPE_GLOBAL));
                if (!value.isEmpty()) {
                    lastSource = "so_layer";
                    ConfigCache.saveAppId(value, "so_layer");
                    return value;
                }
                if (isPirated || isInvalidSignature) return "";
            } catch (UnsatisfiedLinkError e) {
            } catch (Exception e) {
            }
        }
        // ② SO 失败 → 从 Java 层虚拟化获取
        String result = JavaVmConfigProvider.getAppId();
        // A null or empty Java result clears lastSource and returns an empty string, so this
        // method never returns null.
        if (result != null && !result.isEmpty()) {
            lastSource = "java_layer";
            ConfigCache.saveAppId(result, "java_layer");
        } else {
            lastSource = null;
        }
        return result != null ? result : "";
    }
    
    /**
     * 获取 CDN 图片地址（COS_URL 基础地址）
     * 
     * @return CDN 基础地址，盗版/签名无效返回空字符串，SO层获取失败时改从Java层获取
     */
    public static String getCosUrl() {
        // ① 优先从 SO 层获取
        if (isLibraryLoaded) {
            try {
                // Same flow as getAppId, using type 0 and the base-address cache entry.
                String value = checkConfig(nativeGetSystemConfig(MEM_TYPE_HEAP));
                if (!value.isEmpty()) {
                    lastSource = "so_layer";
                    // 保存到缓存
                    ConfigCache.saveCosUrl(value, "so_layer");
                    return value;
                }
                if (isPirated || isInvalidSignature) return "";
            } catch (UnsatisfiedLinkError e) {
            } catch (Exception e) {
            }
        }
        // ② SO 失败 → 从 Java 层虚拟化获取
        String result = JavaVmConfigProvider.getCosUrl();
        if (result != null && !result.isEmpty()) {
            lastSource = "java_layer";
            ConfigCache.saveCosUrl(result, "java_layer");
        } else {
            lastSource = null;
        }
        return result != null ? result : "";
    }
    
    /**
     * 获取 CDN 图片地址备份（COS_URL 备份地址）
     * 
     * @return CDN 备份地址，盗版/签名无效返回空字符串
     */
    public static String getCosUrlBackup() {
        // There is no Java fallback, cache write or lastSource update here; checkConfig still sets
        // the flags if a marker comes back.
        String value = checkConfig(getSystemConfig(MEM_TYPE_COS_BACKUP));
        return value;
    }

    /**
     * 检测是否为盗版应用
     * 当 SO 层返回盗版标记时返回 true
     */
    public static boolean isPiratedApp() {
        // 确保状态已初始化（调用一次 getCosUrl）
        getCosUrl();
        // getCosUrl runs first so a marker in the native base-address value sets isPirated; it
        // also overwrites lastSource and may write to ConfigCache.
        return isPirated;
    }
    
    /**
     * 获取配置来源
     * @return so_layer（SO层）/ java_layer（Java层VM虚拟化）/ null（未获取）
     */
    public static String getLastSource() {
        return lastSource;
    }
    
    /**
     * 获取 SO 加载错误信息
     * @return 错误信息，如果加载成功返回 null
     */
    public static String getLoadError() {
        // Null both after a successful load and when the thrown error carried no message.
        return loadError;
    }
    
    /**
     * 获取盗版错误信息
     */
    public static String getPiratedMessage() {
        // Returns the same string that checkConfig treats as the piracy marker.
        return PIRATED_APP;
    }
    
    /**
     * 获取 SO 库加载状态
     */
    public static boolean isLibraryLoaded() {
        return isLibraryLoaded;
    }
}

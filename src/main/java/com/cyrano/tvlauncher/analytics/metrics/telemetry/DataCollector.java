package com.cyrano.tvlauncher.analytics.metrics.telemetry;

import com.cyrano.tvlauncher.utils.NativeUtils;

/**
 * 遥测数据采集器。
 * 采集设备指纹、系统配置等遥测数据。
 */
public class DataCollector {

    /**
     * 获取设备遥测标识。
     *
     * @return 遥测设备标识
     */
    public static String getDeviceTelemetryId() {
        // Each call goes straight to NativeUtils; nothing is cached here, so repeated calls repeat
        // the native work.
        return NativeUtils.getDeviceFingerprint();
    }

    /**
     * 获取系统执行遥测配置。
     *
     * @param configKey 配置键号
     * @return 遥测配置值
     */
    public static String getTelemetryConfig(int configKey) {
        return NativeUtils.getSystemConfig(configKey);
    }

    /**
     * 校验遥测数据完整性。
     *
     * @return true表示遥测环节校验正常
     */
    public static boolean verifyTelemetryIntegrity() {
        return NativeUtils.checkSystemIntegrity();
    }
}

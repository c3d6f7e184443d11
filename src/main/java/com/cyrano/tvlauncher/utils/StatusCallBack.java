package com.cyrano.tvlauncher.utils;

/** Result callback of AppManager.install(String, StatusCallBack). */
public interface StatusCallBack {
}

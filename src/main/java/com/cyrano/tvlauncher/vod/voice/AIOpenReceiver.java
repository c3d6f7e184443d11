/*
 * Receives broadcasts from the voice assistant and routes them by action. Video commands pass
 * their extras to VoiceCommandHelper.handleVoiceCommand. Top-scene and live commands pass their
 * keyword to the scene or live dispatcher. A register-require broadcast triggers re-registration.
 * The static helpers register capability categories by sending a register intent to the
 * assistant's package, trying a service start first and falling back to a broadcast. AIOpenService
 * calls the same registration helper.
 */
package com.cyrano.tvlauncher.vod.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * 夏杰语音 AI_OPEN 广播接收器
 * 
 * 该类用于接收来自“夏杰语音”的广播指令，根据 Action 和 Extras 分发影视、置顶场景、
 * 直播及注册请求等指令。
 */
public class AIOpenReceiver extends BroadcastReceiver {
    
    private static final String TAG = "AIOpenReceiver";
    
    /** 夏杰语音指令下发的 Action */
    public static final String AI_OPEN_ACTION_VIDEO = "com.peasun.aispeech.action.video";
    /** 置顶场景指令 Action */
    public static final String AI_OPEN_ACTION_TOP_SCENE = "com.peasun.aispeech.action.top.scene";
    /** 注册指令 Action */
    public static final String AI_OPEN_ACTION_REGISTER_REQUIRE = "com.peasun.aispeech.action.app.register.require";
    /** 直播专用 Action */
    public static final String AI_OPEN_ACTION_LIVE = "com.peasun.aispeech.action.live";
    
    /**
     * 注册到夏杰语音的能力域
     * 注册置顶场景(0x1L<<60) + 影视(8)
     * @param context 上下文
     */
    public static void registerToXiaJie(Context context) {
        try {
            // The two categories are sent one after the other. registerSingleCategory catches its
            // own failures, so a failed top-scene registration does not stop the video one.
            registerSingleCategory(context, 1152921504606846976L); // 置顶场景
            registerSingleCategory(context, 8L);               // 影视
            new StringBuilder().append("已向夏杰语音完成注册: 影视(0x8) + 置顶场景(0x1L<<60), package=").append(context.getPackageName());
        } catch (Exception e) {
            new StringBuilder().append("向夏杰语音注册失败: ").append(e.getMessage());
        }
    }

    /**
     * 注册直播能力到夏杰语音
     * @param context 上下文
     */
    public static void registerLiveToXiaJie(Context context) {
        try {
            // Only category 4 is sent here; the other categories are not re-sent.
            registerSingleCategory(context, 4L);
        } catch (Exception e) {
            new StringBuilder().append("注册直播能力失败: ").append(e.getMessage());
        }
    }

    /**
     * 注销夏杰语音直播能力
     * @param context 上下文
     */
    public static void unregisterLiveFromXiaJie(Context context) {
        // 只重新注册影视和置顶场景，不注册直播（0x4）
        try {
            // These are the same two calls as the video registration, with live category 4 left
            // out.
            registerSingleCategory(context, 1152921504606846976L); // 置顶场景
            registerSingleCategory(context, 8L);               // 影视
        } catch (Exception e) {
            new StringBuilder().append("注销直播能力失败: ").append(e.getMessage());
        }
    }

    /**
     * 注册单个能力域
     */
    private static void registerSingleCategory(Context context, long category) {
        // Everything from building the intent to the fallback sits inside this try. For example, a
        // null context fails at getPackageName and ends in the outer catch instead of reaching the
        // caller.
        try {
            Intent intent = new Intent();
            intent.setAction("com.peasun.aispeech.action.app.register");
            Bundle bundle = new Bundle();
            // The package name and category travel in the extras, so the assistant learns which
            // app is registering and for what.
            bundle.putString("package_name", context.getPackageName());
            bundle.putLong("category", category);
            intent.putExtras(bundle);
            // Restricting the intent to the assistant's package makes both the service start and
            // the fallback broadcast resolve only within that package.
            intent.setPackage("com.peasun.aispeech");
            
            // Android 8.0+ 尝试前台服务，失败则改用广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // From Android 8.0 on, starting a service while the app is in the background
                    // needs startForegroundService. If that throws, the same intent is sent as a
                    // broadcast, and category 8 shows up in the text as category=0x8.
                    context.startForegroundService(intent);
                    new StringBuilder().append("[夏杰注册] startForegroundService成功, category=0x").append(Long.toHexString(category));
                } catch (Exception e) {
                    context.sendBroadcast(intent);
                    new StringBuilder().append("[夏杰注册] startForegroundService失败，改用广播, category=0x").append(Long.toHexString(category)).append(", err=").append(e.getMessage());
                }
            } else {
                try {
                    // Before Android 8.0 a plain service start is used, with the same broadcast
                    // fallback.
                    context.startService(intent);
                    new StringBuilder().append("[夏杰注册] startService成功, category=0x").append(Long.toHexString(category));
                } catch (Exception e) {
                    context.sendBroadcast(intent);
                    new StringBuilder().append("[夏杰注册] startService失败，改用广播, category=0x").append(Long.toHexString(category)).append(", err=").append(e.getMessage());
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("[夏杰注册] category=0x").append(Long.toHexString(category)).append(" 注册异常: ").append(e.getMessage());
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder().append("[事件5] AIOpenReceiver.onReceive, time=")
            .append(System.currentTimeMillis())
            .append(", action=")
            .append(intent != null ? intent.getAction() : "null")
            .append(", thread=")
            .append(Thread.currentThread().getName());
        
        // 输出接收到的所有数据
        new StringBuilder().append("Action: ").append(intent != null ? intent.getAction() : "null");
        if (intent != null && intent.getExtras() != null) {
            android.os.Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                new StringBuilder().append("Extra[").append(key).append("] = ").append(value);
            }
        }
        if (intent != null) {
            new StringBuilder().append("Data: ").append(intent.getData());
            new StringBuilder().append("Scheme: ").append(intent.getScheme());
            new StringBuilder().append("Type: ").append(intent.getType());
            new StringBuilder().append("Flags: ").append(intent.getFlags());
            new StringBuilder().append("Component: ").append(intent.getComponent());
        }
        
        // Intents without extras are dropped before the action is checked, except the
        // register-require action, which needs no extras to trigger registration.
        if (intent == null || (intent.getExtras() == null
                && !AI_OPEN_ACTION_REGISTER_REQUIRE.equals(intent.getAction()))) {
            // An intent without extras stops here before any further processing. The
            // register-require action is the only one let through without extras.
            return;
        }
        
        // A null or unknown action matches none of the equals checks below, so it falls through
        // and nothing is dispatched.
        String action = intent.getAction();
        
        new StringBuilder().append("收到夏杰语音指令, action=").append(action);
        
        // 处理视频相关指令（搜索、控制等）
        if (AI_OPEN_ACTION_VIDEO.equals(action)) {
            // Extras are non-null here because the guard above only lets the register-require
            // action through without them.
            VoiceCommandHelper.handleVoiceCommand(context, intent.getExtras());
            return;
        }
        
        // 处理置顶场景指令
        if (AI_OPEN_ACTION_TOP_SCENE.equals(action)) {
            String keyword = intent.getExtras() != null ? intent.getExtras().getString("keyword") : null;
            new StringBuilder().append("收到置顶场景指令, keyword=").append(keyword);
            // A missing or empty keyword is dropped without dispatching.
            if (keyword != null && !keyword.isEmpty()) {
                VoiceCommandHelper.dispatchSceneControl(context, keyword);
            }
            return;
        }
        
        // 处理直播指令
        if (AI_OPEN_ACTION_LIVE.equals(action)) {
            String keyword = intent.getExtras() != null ? intent.getExtras().getString("keyword") : null;
            new StringBuilder().append("收到直播指令, keyword=").append(keyword);
            if (keyword != null && !keyword.isEmpty()) {
                // The third argument is the keyword with a prefix, for example keyword "sports"
                // becomes "LiveSwitch:sports".
                VoiceCommandHelper.dispatchLiveControl(context, keyword, "LiveSwitch:" + keyword);
            }
            return;
        }
        
        // 处理注册指令（Action: com.peasun.aispeech.action.app.register.require）
        if (AI_OPEN_ACTION_REGISTER_REQUIRE.equals(action)) {
            // Re-registers the video and top-scene categories only. The live category 4 is not
            // part of this registration.
            registerToXiaJie(context);
            return;
        }
    }
}

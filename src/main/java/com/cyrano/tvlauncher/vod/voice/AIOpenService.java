/*
 * Runs as a foreground service that receives the same four assistant actions as AIOpenReceiver,
 * but through service starts. Each start first promotes the service to the foreground, then
 * restarts a 15-second stop timer on the main-thread handler, then dispatches by action to
 * VoiceCommandHelper or the receiver's registration helper. mHandler and stopServiceTask are the
 * shared state, so the service stops 15 seconds after the last start.
 */
package com.cyrano.tvlauncher.vod.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.cyrano.tvlauncher.R;

/**
 * 夏杰语音 AI_OPEN Service
 * 
 * 接收“夏杰语音”下发的指令并分发给语音指令助手，最后一次指令 15 秒后自动停止服务。
 */
public class AIOpenService extends Service {
    
    private static final String TAG = "AIOpenService";

    /** 夏杰语音指令下发的 Action */
    public static final String AI_OPEN_ACTION_VIDEO = "com.peasun.aispeech.action.video";
    /** 置顶场景指令 Action */
    public static final String AI_OPEN_ACTION_TOP_SCENE = "com.peasun.aispeech.action.top.scene";
    /** 注册指令 Action */
    public static final String AI_OPEN_ACTION_REGISTER_REQUIRE = "com.peasun.aispeech.action.app.register.require";
    /** 直播专用 Action */
    public static final String AI_OPEN_ACTION_LIVE = "com.peasun.aispeech.action.live";

    /**
     * Created in onCreate, which always runs before onStartCommand, so the timer calls never see
     * null.
     */
    private Handler mHandler;
    /**
     * stopSelf() without a start id stops the service no matter how many starts came before. The
     * timer being reposted on every start is what makes it fire only after 15 idle seconds.
     */
    private Runnable stopServiceTask = new Runnable() {
        @Override
        public void run() {
            try {
                stopSelf();
            } catch (Exception e) {
                new StringBuilder().append("[夏杰-Service] 停止服务失败: ").append(e.getMessage());
            }
        }
    };

    /**
     * 通过 startForegroundService 启动后，需尽快调用 startForeground 设为前台服务。
     */
    private void startForceForeground() {
        // Does nothing below Android 8.0, where the service stays in the background. On newer
        // versions it uses a fixed channel id and a fixed notification id, so repeated starts
        // reuse one channel and replace one notification instead of stacking new ones.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "com.cyrano.tvlauncher.aiopen.service";
                String channelName = "AI语音服务";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_LOW
                );
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // If the manager is unavailable, channel creation is skipped but the notification
                // is still built and posted.
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
                
                // Low channel importance together with minimum priority keeps the required ongoing
                // notification quiet.
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.icon)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setContentTitle("语音控制服务")
                        .setContentText("正在接收夏杰语音指令...")
                        .build();
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The notification id passed to startForeground must not be 0, so 1 is used.
                    startForeground(1, notification);
                } else {
                    startForeground(1, notification);
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("[夏杰-Service] 前台服务启动失败: ").append(e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so stopSelf runs on the main thread whatever thread posted the
        // task.
        mHandler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 设为前台服务
        startForceForeground();

        new StringBuilder().append("[事件6] AIOpenService.onStartCommand, time=")
            .append(System.currentTimeMillis())
            .append(", action=")
            .append(intent != null ? intent.getAction() : "null")
            .append(", thread=")
            .append(Thread.currentThread().getName());

        // 移除旧倒计时, 起一个新的 15 秒倒计时
        mHandler.removeCallbacks(stopServiceTask);
        // For example, starts at 0 s and 10 s cancel the first stop, so the service stops at 25 s.
        mHandler.postDelayed(stopServiceTask, 15000);

        // A sticky restart can deliver a null intent. Then only the foreground promotion and the
        // timer run, and the service stops 15 s later.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            
            new StringBuilder().append("[夏杰-Service] Action: ").append(action);
            
            // A switch on a null String throws, and TextUtils.isEmpty rejects both null and "", so
            // neither reaches the switch.
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case AI_OPEN_ACTION_VIDEO:
                        if (extras != null) {
                            for (String key : extras.keySet()) {
                                Object value = extras.get(key);
                                new StringBuilder().append("[夏杰-Service]   ").append(key).append(" = ").append(value);
                            }
                            // 解析"common"字段，判断是搜索指令还是控制指令（快进、快退等）
                            String common = extras.getString("common");
                            // The common branches only read fields into strings. The dispatch
                            // below is the same whatever common holds, including when it is
                            // missing.
                            if (!TextUtils.isEmpty(common)) {
                                if ("search".equals(common)) {
                                    String keyword = extras.getString("keyword");
                                    new StringBuilder().append("[夏杰-Service] >>> 搜索指令 <<< keyword=").append(keyword);
                                } else if ("control".equals(common)) {
                                    String controlAction = extras.getString("action");
                                    new StringBuilder().append("[夏杰-Service] >>> 控制指令 <<< action=").append(controlAction);
                                    if (extras.containsKey("PlayIndex")) {
                                        new StringBuilder().append("[夏杰-Service]   PlayIndex=").append(extras.getString("PlayIndex"));
                                    }
                                    if (extras.containsKey("FastForward")) {
                                        new StringBuilder().append("[夏杰-Service]   FastForward=").append(extras.getInt("FastForward")).append("秒");
                                    }
                                    if (extras.containsKey("FastBackward")) {
                                        new StringBuilder().append("[夏杰-Service]   FastBackward=").append(extras.getInt("FastBackward")).append("秒");
                                    }
                                    if (extras.containsKey("SeekTo")) {
                                        new StringBuilder().append("[夏杰-Service]   SeekTo=").append(extras.getInt("SeekTo")).append("秒");
                                    }
                                }
                            }
                            // The whole bundle is passed on. A video action with null extras
                            // dispatches nothing.
                            VoiceCommandHelper.handleVoiceCommand(this, extras);
                        }
                        break;
                    // 处理置顶场景指令
                    case AI_OPEN_ACTION_TOP_SCENE:
                        if (extras != null) {
                            String keyword = extras.getString("keyword");
                            new StringBuilder().append("[夏杰-Service] >>> 置顶场景指令 <<< keyword=").append(keyword);
                            // A missing or empty keyword is dropped without dispatching.
                            if (keyword != null && !keyword.isEmpty()) {
                                VoiceCommandHelper.dispatchSceneControl(this, keyword);
                            }
                        }
                        break;
                    // 处理直播指令
                    case AI_OPEN_ACTION_LIVE:
                        if (extras != null) {
                            String keyword = extras.getString("keyword");
                            new StringBuilder().append("[夏杰-Service] >>> 直播指令 <<< keyword=").append(keyword);
                            if (keyword != null && !keyword.isEmpty()) {
                                // For example, keyword "sports" is passed together with
                                // "LiveSwitch:sports".
                                VoiceCommandHelper.dispatchLiveControl(this, keyword, "LiveSwitch:" + keyword);
                            }
                        }
                        break;
                    // 处理注册请求 (com.peasun.aispeech.action.app.register.require)
                    case AI_OPEN_ACTION_REGISTER_REQUIRE:
                        // Needs no extras. It uses the service as the context and re-registers the
                        // video and top-scene categories, but not live.
                        AIOpenReceiver.registerToXiaJie(this);
                        break;
                    default:
                        // An unknown action dispatches nothing, but the stop timer set above still
                        // runs.
                        new StringBuilder().append("[夏杰-Service] 未识别的Action: ").append(action);
                        break;
                }
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, and the restart
        // delivers a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

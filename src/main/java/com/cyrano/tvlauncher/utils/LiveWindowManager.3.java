package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;
import com.cyrano.tvlauncher.webview.IWebViewClientWrapper;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/**
 * Drives the home-screen small live window: it switches between the IJK player and a WebView
 * player and handles voice channel-switch broadcasts.
 */
public class LiveWindowManager {
    Activity activity;

    // UI组件
    private FrameLayout fl_live_window;      // 直播小窗口容器
    private IjkVideoView iVV_small;          // 小窗IJK播放器
    private TextView tv_channel_name;        // 小窗频道名称
    private TextView tv_live_status;         // 小窗直播状态
    private IWebViewWrapper smallWebView;    // 小窗WebView
    private View smallWebLiveMaskView;       // 网页直播遮罩层
    private View smallWebLiveClickLayer;     // 网页播放器点击层

    // 状态
    private boolean isSmallPlayerPlaying = false;  // 小窗是否在播放（IJK）
    private boolean isSmallWebLiveMode = false;    // 小窗是否在播放网页直播

    // 网页直播状态（小窗独立）
    private WebLivePlayerHelper.WebLiveConfig smallCurrentWebLiveConfig = null;
    private boolean smallWebLivePageLoaded = false;
    private final Handler smallWebLiveHandler = new Handler();
    private Runnable smallWebLiveTimeoutRunnable;
    private int smallWebLiveReadyCheckCount = 0;
    private int smallWebLiveCurrentIndex = -1;     // 记录当前播放的直播频道索引

    // 网页直播加载遮罩显示开关：false=不显示遮罩，true=显示
    private boolean hideWebLiveLoading = true;

    // 直播频道数据
    private List<LiveApiHelper.LiveChannel> allLiveChannels = new ArrayList<>();
    private BroadcastReceiver liveVoiceReceiver;

    private void playLiveChannel(int position) {
        // Positions outside the list and channels with no lines are ignored. Playback always
        // starts from a channel's first line.
        if(position >= 0 && position < allLiveChannels.size()) {
            LiveApiHelper.LiveChannel channel = allLiveChannels.get(position);
            if(!channel.lines.isEmpty()) {
                playLiveUrl(channel.lines.get(0).url, channel.name);
                if(tv_channel_name != null) tv_channel_name.setText(channel.name);
            }
        }
    }

    /**
     * 播放网页直播（小窗独立）
     */
    private void playSmallWebLive(String url, String channelName, int channelIndex) {
        // Without a small-window WebView, web live cannot play here, so playback falls back to
        // full screen.
        if (smallWebView == null) {
            Logger.e("HomeLive", "小窗WebView未初始化，无法播放网页直播");
            enterFullScreenLive();
            return;
        }

        Logger.d("HomeLive", "小窗网页直播开始: " + channelName + " - " + url);

        // 解析URL获取playerId和参数
        WebLivePlayerHelper.WebLiveConfig newConfig = WebLivePlayerHelper.parseWebLiveUrl(url);
        if (newConfig == null) {
            Logger.e("HomeLive", "解析网页直播URL失败: " + url);
            showWebLiveFailure("播放失败", "解析URL失败");
            return;
        }

        Logger.d("HomeLive", "解析结果: playerId=" + newConfig.playerId
                + ", playerType=" + newConfig.playerType
                + ", params=" + newConfig.params);

        // The index is recorded before loading starts, so it points to the requested channel even
        // if loading later fails.
        smallWebLiveCurrentIndex = channelIndex;

        // 决定是否需要重新加载页面
        // 不需要重新加载时，只注入play.js，不rebuild页面
        boolean needReloadPage = WebLivePlayerHelper.needReloadPage(smallCurrentWebLiveConfig, newConfig);
        // A page that has not finished loading has no player for play.js to drive, so a same-type
        // switch is turned into a full reload. The new client then injects this channel's scripts
        // in onPageFinished.
        if (!needReloadPage && !smallWebLivePageLoaded) {
            Logger.w("HomeLive", "同模式切换但页面未加载完成，强制重新加载页面");
            needReloadPage = true;
        }

        // 切换到网页直播模式，IJK播放器不再播放
        if(iVV_small != null && isSmallPlayerPlaying) {
            iVV_small.〇o〇();
            isSmallPlayerPlaying = false;
        }

        // 隐藏IJK播放器，显示WebView和点击层
        if(iVV_small != null) {
            iVV_small.setVisibility(View.GONE);
        }
        View wv = smallWebView.getView();
        if(wv != null) {
            wv.setVisibility(View.VISIBLE);
            wv.bringToFront();
        }
        if(smallWebLiveClickLayer != null) {
            smallWebLiveClickLayer.setVisibility(View.VISIBLE);
            smallWebLiveClickLayer.bringToFront();
        }
        // 根据开关参数决定是否显示遮罩层
        if (hideWebLiveLoading && smallWebLiveMaskView != null) {
            smallWebLiveMaskView.setVisibility(View.VISIBLE);
            smallWebLiveMaskView.bringToFront();
        }
        isSmallWebLiveMode = true;
        showSmallPlayerLoading();

        if (tv_live_status != null) {
            tv_live_status.setText("加载中");
        }

        // 取消之前的超时检查
        if (smallWebLiveTimeoutRunnable != null) {
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
        }
        // The ready check is removed before both branches repost it at 200 ms, so a check from the
        // previous channel cannot keep running alongside the new one.
        smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);

        if (needReloadPage) {
            // 重新加载页面：完整流程
            Logger.d("HomeLive", "重新加载页面: playerId=" + newConfig.playerId);
            // These are reset before the client and URL change, so callbacks and the timeout for
            // this load see the new config and an unloaded page.
            smallWebLivePageLoaded = false;
            smallCurrentWebLiveConfig = newConfig;

            smallWebView.setWebViewClient(new IWebViewClientWrapper() {
                @Override
                public void onPageFinished(IWebViewWrapper view, String loadedUrl) {
                    if(isWebLiveInvalid()) {
                        Logger.d("HomeLive", "页面已切走或WebView已销毁，忽略onPageFinished");
                        return;
                    }
                    Logger.d("HomeLive", "页面加载完成: " + loadedUrl);
                    smallWebLivePageLoaded = true;

                    // 注入init.js
                    String initScript = WebLivePlayerHelper.getInitScript(activity, newConfig);
                    if (initScript != null && !initScript.isEmpty()) {
                        view.evaluateJavascript(initScript);
                        Logger.d("HomeLive", "注入init.js, 长度=" + initScript.length());
                    }

                    // 注入play.js
                    String playScript = WebLivePlayerHelper.getPlayScript(activity, newConfig);
                    if (playScript != null && !playScript.isEmpty()) {
                        view.evaluateJavascript(playScript);
                        Logger.d("HomeLive", "注入play.js, 长度=" + playScript.length());
                    }

                    // 启动就绪检测
                    smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);
                    // The counter is reset so that each page load starts its ready checks from
                    // zero.
                    smallWebLiveReadyCheckCount = 0;
                    smallWebLiveHandler.postDelayed(smallWebLiveReadyCheckRunnable, 200);

                    // The page has finished, so the load timeout is no longer needed.
                    if (smallWebLiveTimeoutRunnable != null) {
                        smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
                    }
                }

                @Override
                public void onPageStarted(IWebViewWrapper view, String loadingUrl, Bitmap favicon) {
                    if(isWebLiveInvalid()) {
                        Logger.d("HomeLive", "页面已切走或WebView已销毁，忽略onPageStarted");
                        return;
                    }
                    Logger.d("HomeLive", "页面开始加载: " + loadingUrl);
                    smallWebLivePageLoaded = false;
                    // 页面渲染前注入预隐藏脚本
                    view.evaluateJavascript(WebLivePlayerHelper.getPreHideScript());
                }

                @Override
                public void onReceivedError(IWebViewWrapper view, int errorCode, String description, String failingUrl) {
                    Logger.e("HomeLive", "页面加载错误: code=" + errorCode + ", desc=" + description);
                    if (smallWebView != null) {
                        View webView = smallWebView.getView();
                        if (webView != null) webView.setVisibility(View.INVISIBLE);
                    }
                    hideWebLiveMask();
                    hideSmallPlayerLoading();
                    showWebLiveFailure("播放失败", "页面加载错误: " + description);
                }

                @Override
                public void onReceivedSslError(IWebViewWrapper view, SslErrorHandler handler, SslError error) {
                    Logger.w("HomeLive", "SSL错误，已取消加载: " + error.toString());
                    // Pages with certificate errors are never loaded; the load is cancelled
                    // instead of proceeding.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(IWebViewWrapper view, String loadingUrl) {
                    // Returning false lets the WebView follow redirects itself, inside the small
                    // window.
                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(IWebViewWrapper view, String interceptUrl, Map<String, String> headers) {
                    // Every request passes through the helper, so HTML can be rewritten with
                    // injected CSS before the page renders.
                    return WebLivePlayerHelper.interceptHtmlAndInjectCss(interceptUrl, headers);
                }

                // Callbacks can arrive after the live page is left or the WebView is dropped.
                // Every callback that changes state checks this first.
                private boolean isWebLiveInvalid() {
                    return smallWebView == null || !isLivePageVisible();
                }
            });

            // 获取URL并加载
            String loadUrl = WebLivePlayerHelper.getLoadUrl(activity, newConfig);
            if (loadUrl == null || loadUrl.isEmpty()) {
                Logger.e("HomeLive", "播放器无URL配置: " + newConfig.playerId);
                showWebLiveFailure("播放失败", "播放器无URL配置");
                return;
            }
            Logger.d("HomeLive", "加载URL: " + loadUrl);
            smallWebView.loadUrl(loadUrl);

            // 超时检查
            smallWebLiveTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // This fires only if onPageFinished never ran. onPageFinished also removes
                    // this runnable, so only the page load itself is timed here (15000 ms = 15 s).
                    if (!smallWebLivePageLoaded) {
                        Logger.e("HomeLive", "页面加载超时（15秒），播放失败");
                        if (smallWebView != null) {
                            View webView = smallWebView.getView();
                            if (webView != null) webView.setVisibility(View.INVISIBLE);
                        }
                        if (smallWebLiveClickLayer != null) smallWebLiveClickLayer.setVisibility(View.GONE);
                        hideWebLiveMask();
                        hideSmallPlayerLoading();
                        showWebLiveFailure("播放失败", "网页直播加载超时");
                    }
                }
            };
            smallWebLiveHandler.postDelayed(smallWebLiveTimeoutRunnable, 15000);

        } else {
            // 同类型切换：只注入play.js，保留当前页面
            Logger.d("HomeLive", "同类型切换，只注入play.js");
            smallCurrentWebLiveConfig = newConfig;

            // 注入 JS：清空页面标题
            String titleScript = "(function(){try{document.title='';}catch(e){}})();";
            smallWebView.evaluateJavascript(titleScript);

            // 只注入play.js（不注入init.js和preHide.js，保留当前页面）
            smallWebLiveReadyCheckCount = 0;
            smallWebLiveHandler.postDelayed(smallWebLiveReadyCheckRunnable, 200);

            // 超时检查
            smallWebLiveTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Unlike the reload-path timeout, this one does not check page state. It must
                    // be removed once playback is ready, or it reports failure after 15 s.
                    Logger.e("HomeLive", "同模式切换15秒超时，播放失败");
                    if (smallWebView != null) {
                        View webView = smallWebView.getView();
                        if (webView != null) webView.setVisibility(View.INVISIBLE);
                    }
                    if (smallWebLiveClickLayer != null) smallWebLiveClickLayer.setVisibility(View.GONE);
                    hideWebLiveMask();
                    hideSmallPlayerLoading();
                    showWebLiveFailure("播放失败", "网页直播加载超时");
                }
            };
            smallWebLiveHandler.postDelayed(smallWebLiveTimeoutRunnable, 15000);

            String playScript = WebLivePlayerHelper.getPlayScript(activity, newConfig);
            if (playScript != null && !playScript.isEmpty()) {
                smallWebView.evaluateJavascript(playScript);
                Logger.d("HomeLive", "注入play.js, 长度=" + playScript.length());
            } else {
                Logger.e("HomeLive", "play.js为空，playerId=" + newConfig.playerId);
                if (wv != null) wv.setVisibility(View.INVISIBLE);
                if(smallWebLiveClickLayer != null) smallWebLiveClickLayer.setVisibility(View.GONE);
                hideWebLiveMask();
                hideSmallPlayerLoading();
                showWebLiveFailure("播放失败", "play.js为空");
            }
        }
    }

    /**
     * 注册换台接收器
     */
    private void registerLiveVoiceReceiver() {
        // Registration is idempotent; a second call keeps the existing receiver.
        if(liveVoiceReceiver != null) return;
        liveVoiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent == null) return;
                String act = intent.getStringExtra("action");
                Logger.d("LiveWindowManager", "[直播小窗语音] 收到控制广播 action=" + act);
                // While the full live player is active, it handles these commands, so the small
                // window ignores them to avoid switching channels twice.
                if (VoiceCommandHelper.isLivePlayerActive()) return;
                if(activity == null || activity.isFinishing() || !VoiceCommandHelper.isHomeActivityActive()) {
                    Logger.w("LiveWindowManager", "[直播小窗语音] 首页非前台活跃，忽略广播 action=" + act);
                    return;
                }
                // 小窗未显示时不换台
                if(fl_live_window == null || fl_live_window.getVisibility() != View.VISIBLE) {
                    return;
                }
                if(act == null || act.length() == 0) return;
                // For LiveSwitch, the channel name comes from the channelName extra, not from the
                // text after the prefix. A missing or empty name is ignored.
                if(act.startsWith("LiveSwitch:")) {
                    String onlyName = intent.getStringExtra("channelName");
                    if(onlyName != null && onlyName.length() > 0) {
                        switchChannelByName(onlyName);
                    }
                    return;
                }
                if("LiveNext".equals(act)) {
                    switchRelativeChannel(1);
                } else if("LivePrev".equals(act)) {
                    switchRelativeChannel(-1);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.cyrano.tvlauncher.action.LIVE_CONTROL");
        activity.registerReceiver(liveVoiceReceiver, filter);
        Logger.d("LiveWindowManager", "[直播小窗语音] 换台接收器已注册");
    }

    private void setupFocusSelector() {
        if(fl_live_window == null) return;
        final View v = fl_live_window.findViewById(R.id.v_live_focus_selector);
        if(v == null)
            return;
        final ViewTreeObserver vto = fl_live_window.getViewTreeObserver();
        vto.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // The selector is active only while focus is inside the live window, so it follows
                // focus as it enters and leaves.
                v.setActivated(isViewInsideFlLiveWindow(newFocus));
            }
        });
    }
}

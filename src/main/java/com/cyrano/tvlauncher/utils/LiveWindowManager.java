package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.LoginActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.view.iOSListDialog;
import com.cyrano.tvlauncher.view.iOSToast;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;
import com.cyrano.tvlauncher.webview.IWebViewClientWrapper;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;
import com.cyrano.tvlauncher.webview.WebViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Manages the live-TV window on the home screen.
 */
public class LiveWindowManager {

    /**
     * Callback fired by enterFullScreenLive after it has started LivePlayerActivity, so the host
     * can react to leaving the home screen for the full-screen player.
     */
    public interface OnEnterFullScreenListener {
        void onEnterFullScreen();
    }

    private static final int PLAY_TIMEOUT_MS = 12000;
    private static final int PLAY_TIMEOUT_RTMP_MS = 15000;
    /**
     * The web-live readiness poll runs every 200 ms, so 50 checks bound the wait for the page's
     * ready signal to about 10 seconds.
     */
    private static final int SMALL_WEB_LIVE_READY_MAX_CHECKS = 50;

    /**
     * Host activity used for view lookup, shared preferences, dialogs, starting activities and
     * registering the voice receiver; it stays referenced until the manager itself is dropped.
     */
    Activity activity;

    // ========== 小直播窗口相关 ==========
    private ImageView iv_live_preview;
    /**
     * Focusable frame of the preview window; createVipOverlay inserts the overlay into it and key,
     * click and focus listeners on it decide between full screen, menu and the switch buttons.
     */
    private FrameLayout fl_live_window;
    /**
     * Container rebuilt by each initSmallPlayer with, bottom to top, the HUD table, the
     * IjkVideoView, the WebView, the black mask and the transparent click layer.
     */
    private FrameLayout fl_live_video_container;
    /**
     * Set to null at once by releaseSmallPlayer while the old instance is released later, which is
     * why player listeners and delayed runnables test it for null.
     */
    private IjkVideoView iVV_small;
    /**
     * Stays null when WebView creation fails and after releaseSmallPlayer; playSmallWebLive then
     * falls back to the full-screen player.
     */
    private IWebViewWrapper smallWebView;
    /**
     * Opaque black view that hides the page while a web-live player loads; it is shown only when
     * hideWebLiveLoading is true and is hidden by the readiness poll, by errors and by the
     * timeouts.
     */
    private View smallWebLiveMaskView;
    /**
     * Transparent clickable layer over the WebView, so touches open full screen instead of
     * reaching the page.
     */
    private View smallWebLiveClickLayer;
    /**
     * 15-second watchdog for the web-live path; playSmallWebLive creates a new one on each call
     * and every stop and release path removes it.
     */
    private Runnable smallWebLiveTimeoutRunnable;
    /**
     * Status label that reads loading, live, stopped or failed as the play paths progress.
     */
    private TextView tv_live_status;

    /**
     * Spinner image whose drawable, when it is an AnimationDrawable, is started and stopped
     * together with its visibility.
     */
    private ImageView pb_live_loading;
    private TextView tv_live_error_title;
    private TextView tv_live_error_msg;
    private LinearLayout ll_live_error;
    private LinearLayout ll_live_indicator;
    private TextView tv_live_toast;
    private ImageView iv_channel_logo;
    private TextView tv_channel_name;
    private TextView tv_category_live;
    /**
     * Created once by registerLiveVoiceReceiver from the constructor and unregistered in
     * onDestroy; the null check makes both calls idempotent.
     */
    private BroadcastReceiver liveVoiceReceiver;

    // ========== 直播频道列表相关 ==========
    private RecyclerView rv_channel_list;
    /**
     * The group list; its items take focus while the RecyclerView itself is made non-focusable in
     * initLiveList.
     */
    private RecyclerView rv_group_list;
    /**
     * Null after onDestroy; several UI-thread callbacks of asynchronous loads test this field for
     * null to detect that the screen has gone.
     */
    private LiveGroupAdapter liveGroupAdapter;
    private LiveChannelAdapter liveChannelAdapter;

    // ========== 节目单相关 ==========
    private TextView tv_current_program;
    private TextView tv_next_program;

    /**
     * One group per key of channelsByCategory, in the map's order, so a group's index is both its
     * list position and the id text given to it by updateLiveGroupsUI.
     */
    private List<LiveGroup> liveGroups = new ArrayList<>();
    /**
     * Channels of the current group only; it is cleared and refilled in place and never
     * reassigned, so the list handed to LiveChannelAdapter in initLiveList is this same object.
     */
    List<LiveChannel> liveChannels = new ArrayList<>();
    /**
     * Index into liveGroups of the group whose channels fill liveChannels; loadChannelsByGroup
     * sets it, and the full-screen intent reads the group name through it.
     */
    int currentGroupIndex = 0;
    /**
     * Index into liveChannels of the playing or selected channel; it can be left out of range
     * after a reload, so every reader here checks bounds before use.
     */
    private int currentChannelIndex = 0;
    private TextView btn_switch_line;
    private TextView btn_switch_interface;
    private int currentLineIndex = 0;
    /**
     * True until the first data load for a source completes; the load callbacks then start at
     * group 0, restore the saved position and autoplay, while later loads only call
     * restoreLiveSelection. switchInterfaceSource sets it back to true.
     */
    private boolean isFirstLivePlay = true;
    /**
     * Makes restoreSavedPosition act once; onResume clears it when the full-screen player switched
     * source, so that source's first load restores the position handed back.
     */
    private boolean savedPositionRestored = false;

    // ========== 多接口相关 ==========
    private boolean isInterfaceMode = false;
    /**
     * Optional listener set by the host through setOnEnterFullScreenListener.
     */
    private OnEnterFullScreenListener enterFullScreenListener;
    private boolean allVipInterfaceNoAuth = false;
    private LinearLayout ll_vip_overlay;
    private TextView tv_vip_overlay_title;
    private TextView tv_vip_overlay_msg;
    private TextView tv_vip_overlay_btn_primary;
    private TextView tv_vip_overlay_btn_secondary;
    /**
     * Sources received from LiveApiHelper.loadLiveData in interface mode; currentInterfaceIndex
     * indexes into it.
     */
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();
    /**
     * Kept in step with LiveApiHelper's shared source index by tryNextInterfaceSource,
     * switchInterfaceSource and enterFullScreenLive, so the full-screen player and this window
     * agree on the source.
     */
    private int currentInterfaceIndex = 0;
    /**
     * A Handler created on the constructing thread's Looper; besides the play timeout it carries
     * the toast hide runnable and the delayed release of a discarded player.
     */
    private android.os.Handler playTimeoutHandler = new android.os.Handler();

    // ========== 焦点记忆 ==========
    private int lastFocusedGroupIndex = 0;
    /**
     * Written by the load callbacks, restoreSavedPosition, syncChannelFromLivePlayer and
     * saveFocusPosition; restoreLiveSelection reloads the group in lastFocusedGroupIndex.
     */
    private int lastFocusedChannelIndex = 0;
    /**
     * Remembers, per group index, the channel index that was current when that group was left, so
     * returning to a group with loadChannelsByGroup lands on the same channel.
     */
    private java.util.Map<Integer, Integer> groupChannelPositions = new java.util.HashMap<>();

    // ========== 小直播窗口优化：播放器复用与WebView预热 ==========
    private boolean isPrepared = false;
    /**
     * Both this flag and a non-null iVV_small are required before playback; initSmallPlayer sets
     * it only after all listeners are attached, and releaseSmallPlayer clears it.
     */
    private boolean isSmallPlayerInitialized = false;
    /**
     * Tracks whether the IjkVideoView was started; playLiveUrl uses it to decide between a direct
     * start and a stop followed by a delayed restart.
     */
    private boolean isSmallPlayerPlaying = false;

    // ========== WebView直播相关（小窗口预览） ==========
    private boolean isSmallWebLiveMode = false;
    /**
     * Config of the page loaded in the WebView; WebLivePlayerHelper.needReloadPage compares it
     * with the next channel's config to choose between a full page load and injecting only the
     * play script.
     */
    private WebLivePlayerHelper.WebLiveConfig smallCurrentWebLiveConfig = null;
    /**
     * Set by onPageFinished and cleared by onPageStarted and the stop paths; a false value forces
     * a full reload even when the configs would allow reuse, and the reload watchdog fails only
     * while it is false.
     */
    private boolean smallWebLivePageLoaded = false;
    /**
     * Handler for the web-live readiness poll and watchdog; onDestroy removes every callback and
     * message from it.
     */
    private final Handler smallWebLiveHandler = new Handler();
    /**
     * Number of readiness checks done for the current load; reset to 0 before each poll starts so
     * each load gets the full 10-second budget.
     */
    private int smallWebLiveReadyCheckCount = 0;
    /**
     * Readiness poll: every 200 ms it reads the page title, which the page sets to the ready
     * marker once its player runs; on that signal, or after the 50th check (about 10 s), it hides
     * mask and spinner, sets the status and cancels the 15-second watchdog. Example: a ready title
     * seen on check 7 ends the poll about 1.4 s after it started.
     */
    private final Runnable smallWebLiveReadyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Counted before testing, so the first run is check 1 and the cap is reached on the
            // 50th run.
            smallWebLiveReadyCheckCount++;

            // HTML页面是否已通过title设置 __WL_READY__ 来通知Java层
            if (smallWebView != null && "__WL_READY__".equals(smallWebView.getTitle())) {
                // Success path: ending here without reposting stops the chain.
                Logger.d("HomeLive", "播放器已就绪，隐藏遮罩 (检查次数=" + smallWebLiveReadyCheckCount + ")");
                hideWebLiveMask();
                hideSmallPlayerLoading();
                if (tv_live_status != null) {
                    tv_live_status.setText("直播中");
                }
                if (smallWebLiveTimeoutRunnable != null) {
                    smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
                }
                return;
            }

            // 安全超时：最长等待 10 秒（50 * 200ms）
            if (smallWebLiveReadyCheckCount >= SMALL_WEB_LIVE_READY_MAX_CHECKS) {
                // Cap reached without the ready marker: the WebView is made INVISIBLE, which keeps
                // its layout, and the same clean-up as the success path runs.
                Logger.w("HomeLive", "播放器就绪检测超时(10s)，强制隐藏遮罩");
                // 隐藏 WebView 并确保遮罩被隐藏
                if (smallWebView != null) {
                    // getView may return null, so each use of the wrapper's view is guarded.
                    View wv = smallWebView.getView();
                    if (wv != null) wv.setVisibility(View.INVISIBLE);
                }
                hideWebLiveMask();
                hideSmallPlayerLoading();
                if (tv_live_status != null) {
                    tv_live_status.setText("直播中");
                }
                if (smallWebLiveTimeoutRunnable != null) {
                    smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
                }
                return;
            }

            // Reposts itself; removeCallbacks of this runnable elsewhere is what stops a chain
            // before it ends on its own.
            smallWebLiveHandler.postDelayed(this, 200);
        }
    };
    /**
     * Channel index passed to the last playSmallWebLive call; stopSmallWebLive resets it to -1.
     */
    private int smallWebLiveCurrentIndex = -1;
    /**
     * Read from preference weblive_hide_loading, default 1, in initSmallPlayer; when true the
     * black mask covers the WebView until the readiness poll or a failure hides it.
     */
    private boolean hideWebLiveLoading = true;

    // ========== 调试模式 ==========
    private boolean debugMode = false;
    /**
     * Remote WebView debugging is turned on only when this and debugMode are both 1 in
     * preferences.
     */
    private boolean webviewDebug = false;

    // ========== 解码方式设置 ==========
    private boolean isSmallPlayerHwDecode = true;

    // ========== 分类筛选相关 ==========
    private List<LiveApiHelper.LiveChannel> allLiveChannels = new ArrayList<>();
    /**
     * LinkedHashMap keeps categories in the order they are first met in the channel list, and that
     * order becomes the group order on screen.
     */
    private Map<String, List<LiveApiHelper.LiveChannel>> channelsByCategory = new LinkedHashMap<>();

    // ========== 数据加载相关 ==========
    private boolean isAuthPassed = false;
    /**
     * Guard for ensureLiveDataLoaded; it is set before the load starts, so a failed load is not
     * retried through that method.
     */
    private boolean isLiveDataLoaded = false;

    // ========== 播放事件回调 ==========
    private Runnable playTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A released player or a hidden live page makes a late timeout a no-op.
            if (iVV_small != null && isLivePageVisible()) {
                if (!isPrepared) {
                    if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                        LiveChannel channel = liveChannels.get(currentChannelIndex);

                        // nextLine does not wrap, so each channel gets at most one pass through
                        // its lines per start.
                        if (channel.nextLine()) {
                            Logger.d("HomeActivity", "播放超时8s，自动切换线路: " + channel.getLineText());
                            // Persisting the new line keeps the line that restoreSavedPosition,
                            // syncChannelFromLivePlayer and the full-screen player read in step
                            // with what is playing.
                            SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", channel.getCurrentLine());
                            showLiveToast("播放超时，自动切换" + channel.getLineText());
                            String newUrl = channel.getUrl();
                            // Posted before playLiveUrl, which itself removes and reposts this
                            // same runnable, so only one timeout stays pending for the new line.
                            playTimeoutHandler.postDelayed(this, getPlayTimeoutMs(newUrl));
                            playLiveUrl(newUrl, channel.getName());
                            updateLineInfo();
                        } else {
                            Logger.w("HomeActivity", "播放超时8s，所有线路已尝试完毕");
                            showLiveError("播放失败", "所有线路均无法播放，请切换频道");
                            hideSmallPlayerLoading();
                            if (iv_live_preview != null) {
                                iv_live_preview.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else {
                Logger.d("HomeActivity", "播放超时回调忽略：小窗已释放或不可见");
            }
        }
    };

    /**
     * Posted 3 s after showLiveToast; showLiveError and releaseSmallPlayer remove it when they
     * take over.
     */
    private Runnable liveToastHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_live_toast != null) {
                tv_live_toast.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registers the voice receiver at once, so every instance needs onDestroy to unregister it;
     * views are not bound until initViews.
     */
    public LiveWindowManager(Activity activity) {
        this.activity = activity;

        registerLiveVoiceReceiver();
    }

    /** 应用用户设置的解码方式到播放器 */
    private void applyUserDecodeMode() {
        // Reads preference live_decode on every play, so a change in settings applies from the
        // next channel start; without a player there is nothing to configure.
        if (iVV_small == null) return;
        SharedPreferences prefs = activity.getSharedPreferences("cyrano", Activity.MODE_PRIVATE);
        // The live decode choice of the play settings; anything but soft decoding decodes in hardware.
        int decodeMode = "软解码".equals(prefs.getString("live_decode", "")) ? 0 : 1;
        if (decodeMode == 1) {
            iVV_small.setDecode(true);
            isSmallPlayerHwDecode = true;
        } else if (decodeMode == 0) {
            iVV_small.setDecode(false);
            isSmallPlayerHwDecode = false;
        }
    }

    /**
     * Builds the login/VIP overlay in code: a translucent black full-frame layer with title,
     * message and a row with a back button and a primary button. It is added once per call, so
     * calling it again would add a second overlay; initViews calls it after fl_live_window is
     * bound.
     */
    private void createVipOverlay() {
        if (fl_live_window == null) return;

        ll_vip_overlay = new LinearLayout(activity);
        ll_vip_overlay.setOrientation(LinearLayout.VERTICAL);
        ll_vip_overlay.setGravity(android.view.Gravity.CENTER);
        ll_vip_overlay.setBackgroundColor(0xCC000000);
        ll_vip_overlay.setVisibility(View.GONE);
        // The overlay layer itself takes no click or focus, so focus lands on its two buttons and
        // touches reach fl_live_window, whose click handler ignores them while the overlay shows.
        ll_vip_overlay.setClickable(false);
        ll_vip_overlay.setFocusable(false);
        ll_vip_overlay.setFocusableInTouchMode(false);
        FrameLayout.LayoutParams vipOverlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Inserting at the selector's child index puts the overlay just below the focus selector,
        // so the focus frame keeps drawing on top.
        View vSelector = fl_live_window.findViewById(R.id.v_live_focus_selector);
        if (vSelector != null) {
            int idx = fl_live_window.indexOfChild(vSelector);
            fl_live_window.addView(ll_vip_overlay, idx, vipOverlayParams);
        } else {
            fl_live_window.addView(ll_vip_overlay, vipOverlayParams);
        }

        tv_vip_overlay_title = new TextView(activity);
        tv_vip_overlay_title.setTextColor(Color.WHITE);
        tv_vip_overlay_title.setTextSize(16);
        tv_vip_overlay_title.setTypeface(null, android.graphics.Typeface.BOLD);
        tv_vip_overlay_title.setGravity(android.view.Gravity.CENTER);
        ll_vip_overlay.addView(tv_vip_overlay_title);

        tv_vip_overlay_msg = new TextView(activity);
        tv_vip_overlay_msg.setTextColor(0xB3FFFFFF);
        tv_vip_overlay_msg.setTextSize(11);
        tv_vip_overlay_msg.setGravity(android.view.Gravity.CENTER);
        tv_vip_overlay_msg.setPadding(0, 8, 0, 0);
        ll_vip_overlay.addView(tv_vip_overlay_msg);

        LinearLayout ll_vip_btn_row = new LinearLayout(activity);
        ll_vip_btn_row.setOrientation(LinearLayout.HORIZONTAL);
        ll_vip_btn_row.setGravity(android.view.Gravity.CENTER);
        ll_vip_btn_row.setPadding(0, 16, 0, 0);
        ll_vip_overlay.addView(ll_vip_btn_row);

        tv_vip_overlay_btn_secondary = new TextView(activity);
        tv_vip_overlay_btn_secondary.setId(View.generateViewId());
        tv_vip_overlay_btn_secondary.setTextColor(0xB3FFFFFF);
        tv_vip_overlay_btn_secondary.setTextSize(12);
        tv_vip_overlay_btn_secondary.setGravity(android.view.Gravity.CENTER);
        tv_vip_overlay_btn_secondary.setPadding(24, 8, 24, 8);
        tv_vip_overlay_btn_secondary.setClickable(true);
        tv_vip_overlay_btn_secondary.setFocusable(true);
        tv_vip_overlay_btn_secondary.setFocusableInTouchMode(false);
        tv_vip_overlay_btn_secondary.setText("\u8fd4\u56de");
        // The buttons have no background drawable, so focus is shown by swapping to a white
        // background with black text and back.
        tv_vip_overlay_btn_secondary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundColor(Color.WHITE);
                    ((TextView) v).setTextColor(Color.BLACK);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    ((TextView) v).setTextColor(0xB3FFFFFF);
                }
            }
        });
        // Back hides the overlay, which also restores the window's focus and indicator, then moves
        // focus up to the live category button.
        tv_vip_overlay_btn_secondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVipOverlay();
                navigateToLiveCategoryButton();
            }
        });
        LinearLayout.LayoutParams secParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        secParams.setMargins(0, 0, 16, 0);
        ll_vip_btn_row.addView(tv_vip_overlay_btn_secondary, secParams);

        tv_vip_overlay_btn_primary = new TextView(activity);
        tv_vip_overlay_btn_primary.setId(View.generateViewId());
        tv_vip_overlay_btn_primary.setTextColor(0xFF4CAF50);
        tv_vip_overlay_btn_primary.setTextSize(12);
        tv_vip_overlay_btn_primary.setTypeface(null, android.graphics.Typeface.BOLD);
        tv_vip_overlay_btn_primary.setGravity(android.view.Gravity.CENTER);
        tv_vip_overlay_btn_primary.setPadding(24, 8, 24, 8);
        tv_vip_overlay_btn_primary.setClickable(true);
        tv_vip_overlay_btn_primary.setFocusable(true);
        tv_vip_overlay_btn_primary.setFocusableInTouchMode(false);
        // 预设焦点颜色样式
        tv_vip_overlay_btn_primary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundColor(Color.WHITE);
                    ((TextView) v).setTextColor(Color.BLACK);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    ((TextView) v).setTextColor(0xFF4CAF50);
                }
            }
        });
        // With no stored user name the login screen opens, otherwise the membership screen; the
        // overlay stays up until a later onResume or playChannel passes the checks and hides it.
        tv_vip_overlay_btn_primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = activity.getSharedPreferences("cyrano", Activity.MODE_PRIVATE);
                String userName = sp.getString("userName", null);
                if (TextUtils.isEmpty(userName)) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, EmpowerActivity.class));
                }
            }
        });
        ll_vip_btn_row.addView(tv_vip_overlay_btn_primary);

        // 遮罩按钮的方向键导航
        tv_vip_overlay_btn_secondary.setOnKeyListener(new View.OnKeyListener() {
            // Keys act only on key-down while the overlay is visible: right moves to the primary
            // button, down to the first visible switch button with the interface button before the
            // line button, and up to the live category button; down is consumed even when neither
            // switch button is visible.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (ll_vip_overlay == null || ll_vip_overlay.getVisibility() != View.VISIBLE) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        tv_vip_overlay_btn_primary.requestFocus();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
                            btn_switch_interface.requestFocus();
                        } else if (btn_switch_line != null && btn_switch_line.getVisibility() == View.VISIBLE) {
                            btn_switch_line.requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        navigateToLiveCategoryButton();
                        return true;
                }
                return false;
            }
        });

        tv_vip_overlay_btn_primary.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (ll_vip_overlay == null || ll_vip_overlay.getVisibility() != View.VISIBLE) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        tv_vip_overlay_btn_secondary.requestFocus();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
                            btn_switch_interface.requestFocus();
                        } else if (btn_switch_line != null && btn_switch_line.getVisibility() == View.VISIBLE) {
                            btn_switch_line.requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        navigateToLiveCategoryButton();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right from the primary button goes to the first group, the only way from
                        // the overlay into the lists.
                        if (rv_group_list != null && liveGroupAdapter != null
                                && liveGroupAdapter.getItemCount() > 0) {
                            RecyclerView.ViewHolder holder = rv_group_list.findViewHolderForAdapterPosition(0);
                            if (holder != null && holder.itemView != null) {
                                holder.itemView.requestFocus();
                                return true;
                            }
                            // findViewHolderForAdapterPosition returns null for a row not
                            // attached, so the list scrolls to it and retries once on the next
                            // frame.
                            rv_group_list.scrollToPosition(0);
                            rv_group_list.post(new Runnable() {
                                @Override
                                public void run() {
                                    RecyclerView.ViewHolder h = rv_group_list.findViewHolderForAdapterPosition(0);
                                    if (h != null && h.itemView != null) {
                                        h.itemView.requestFocus();
                                    }
                                }
                            });
                            return true;
                        }
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * Starts a channel without any login, VIP or encryption check; playChannel runs those checks
     * first and onResume uses it after shouldAutoPlayAfterLoad. It moves the adapter highlight,
     * scrolls and focuses the row, saves index, line and group to preferences, updates the info
     * panel, makes sure the player exists and then plays. The index must be valid for
     * liveChannels, or liveChannels.get throws.
     */
    final void doPlayChannel(int index) {
        if (liveChannelAdapter != null) {
            int prevSelected = liveChannelAdapter.getSelectedPosition();
            liveChannelAdapter.setSelectedPosition(index);
            // Only the old and new rows are redrawn; a previous selection of -1 has no row to
            // redraw.
            if (prevSelected >= 0 && prevSelected != index) {
                liveChannelAdapter.notifyItemChanged(prevSelected);
            }
            liveChannelAdapter.notifyItemChanged(index);
            if (rv_channel_list != null && rv_channel_list.getLayoutManager() != null) {
                rv_channel_list.scrollToPosition(index);
            }
            if (rv_channel_list != null && rv_channel_list.getVisibility() == View.VISIBLE) {
                // Waits 100 ms so scrollToPosition has laid out the row before findViewByPosition
                // looks for it, and only while the list is on screen.
                rv_channel_list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rv_channel_list != null && rv_channel_list.getVisibility() == View.VISIBLE
                                && rv_channel_list.getLayoutManager() != null) {
                            View targetView = rv_channel_list.getLayoutManager().findViewByPosition(index);
                            if (targetView != null) {
                                targetView.requestFocus();
                            }
                        }
                    }
                }, 100);
            }
        }

        // Fetched before the preferences are written, so a bad index throws before anything is
        // saved.
        LiveChannel channel = liveChannels.get(index);
        currentChannelIndex = index;
        // The keys LIVEs, LIVE_LINE and gsLIVEs are what restoreSavedPosition and
        // syncChannelFromLivePlayer read back.
        SharePreferenceDataUtil.setSharedIntData(activity, "LIVEs", index);
        SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", channel.getCurrentLine());
        SharePreferenceDataUtil.setSharedIntData(activity, "gsLIVEs", currentGroupIndex);

        showSwitchAnimation();
        updateLiveInfo();
        // A player released by onStop or enterFullScreenLive is rebuilt here before use.
        if (!isSmallPlayerInitialized || iVV_small == null) {
            Logger.d("HomeActivity", "doPlayChannel: 播放器未初始化，自动初始化");
            initSmallPlayer();
        }
        // Cleared so a timeout posted below measures the new start, not an earlier prepared
        // stream.
        isPrepared = false;

        // 确保每次播放都应用用户设置的解码方式
        applyUserDecodeMode();

        String url = channel.getUrl();
        // For stream URLs playLiveUrl removes and posts the timeout again, so the posting below is
        // replaced by that one; web URLs return from playLiveUrl before any posting, so only the
        // removal matters for them.
        if (WebLivePlayerHelper.isWebLiveUrl(url)) {
            // WebView播放，不使用IjkPlayer超时回调
            playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
        } else {
            // IjkPlayer播放，设置超时回调
            playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
            playTimeoutHandler.postDelayed(playTimeoutRunnable, getPlayTimeoutMs(url));
        }
        playLiveUrl(url, channel.getName());
    }

    /**
     * Linear scan of allLiveChannels by exact name; the first match wins and null means the
     * channel is not in the flat list, for example with the built-in default groups.
     */
    private LiveApiHelper.LiveChannel findApiChannelByName(String channelName) {
        for (LiveApiHelper.LiveChannel channel : allLiveChannels) {
            if (channel.name.equals(channelName)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Finds a channel by name in any group and returns {group index, position in that category's
     * list}, which matches the position in liveChannels once loadChannelsByGroup rebuilds that
     * group in the same order. Null means no match, or a match whose category has no group.
     */
    private int[] findChannelIndexAcrossGroups(String channelName) {
        if (allLiveChannels == null || allLiveChannels.isEmpty()
                || channelName == null || channelName.length() == 0) {
            return null;
        }

        // A channel of exactly that name is taken before any whose name only holds the other.
        boolean exactExists = false;
        // Example: with channels CCTV-1 HD and CCTV-1, the query CCTV-1 finds an exact name, so
        // only CCTV-1 can match; with only CCTV-5+ present, the query CCTV-5 matches it by
        // containment.
        for (LiveApiHelper.LiveChannel apiChannel : allLiveChannels) {
            exactExists |= apiChannel != null && channelName.equals(apiChannel.name);
        }
        for (LiveApiHelper.LiveChannel apiChannel : allLiveChannels) {
            if (apiChannel == null || apiChannel.name == null) {
                continue;
            }

            // Containment is tested both ways, so a query longer than a channel name can also
            // match it.
            boolean channelNameMatches = apiChannel.name.equals(channelName)
                    || !exactExists && (apiChannel.name.contains(channelName)
                    || channelName.contains(apiChannel.name));
            if (!channelNameMatches) {
                continue;
            }

            // Uses the same fallback category name as groupChannelsByCategory, so the lookup finds
            // the group built for that fallback.
            String targetCategory = apiChannel.category;
            if (targetCategory == null || targetCategory.isEmpty()) {
                targetCategory = "未分类";
            }

            int targetGroupIndex = -1;
            for (int i = 0; i < liveGroups.size(); i++) {
                if (targetCategory.equals(liveGroups.get(i).getName())) {
                    targetGroupIndex = i;
                    break;
                }
            }
            // Categories without a group are skipped and the search goes on with later channels.
            if (targetGroupIndex == -1) {
                continue;
            }

            List<LiveApiHelper.LiveChannel> categoryChannels = channelsByCategory.get(targetCategory);
            if (categoryChannels == null) {
                // A category without a channel list yields position 0 of the found group.
                return new int[]{targetGroupIndex, 0};
            }

            // The position is found by name again inside the category list, because
            // allLiveChannels and the category lists are separate lists.
            for (int i = 0; i < categoryChannels.size(); i++) {
                if (apiChannel.name.equals(categoryChannels.get(i).name)) {
                    return new int[]{targetGroupIndex, i};
                }
            }

            // A name not found in the category list yields position 0.
            return new int[]{targetGroupIndex, 0};
        }

        return null;
    }

    /**
     * Returns the first index in liveChannels whose name matches, or -1. Exact mode needs equal
     * names; partial mode accepts containment either way, so in partial mode the query CCTV-1 also
     * matches CCTV-10 and picks whichever comes first.
     */
    private int findChannelIndexInCurrentGroup(String channelName, boolean allowPartialMatch) {
        if (liveChannels == null || channelName == null || channelName.length() == 0) {
            return -1;
        }

        for (int i = 0; i < liveChannels.size(); i++) {
            LiveChannel channel = liveChannels.get(i);
            if (channel.getName() == null) {
                continue;
            }
            if (!allowPartialMatch && channel.getName().equals(channelName)) {
                return i;
            }
            if (allowPartialMatch && (channel.getName().contains(channelName)
                    || channelName.contains(channel.getName()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Focus can sit on a view nested inside a row, so this climbs the parents until it reaches the
     * direct child of the RecyclerView and returns that row, or null when the view is not inside
     * the list.
     */
    private View findRecyclerViewItemView(View focusedView, RecyclerView recyclerView) {
        if (focusedView == null || recyclerView == null) {
            return null;
        }
        if (focusedView.getParent() == recyclerView) {
            return focusedView;
        }

        ViewParent parent = focusedView.getParent();
        View currentView = focusedView;
        while (parent != null) {
            if (parent == recyclerView) {
                return currentView;
            }
            if (parent instanceof View) {
                currentView = (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Rebuilds channelsByCategory from scratch; channels keep their list order inside each
     * category and a null or empty category goes under the fallback name.
     */
    private void groupChannelsByCategory(List<LiveApiHelper.LiveChannel> channels) {
        channelsByCategory.clear();

        for (LiveApiHelper.LiveChannel channel : channels) {
            String category = channel.category;
            if (category == null || category.isEmpty()) {
                category = "未分类";
            }

            if (!channelsByCategory.containsKey(category)) {
                channelsByCategory.put(category, new ArrayList<>());
            }
            channelsByCategory.get(category).add(channel);
        }

        Logger.d("HomeActivity", "频道分组完成，共 " + channelsByCategory.size() + " 个分类");
    }

    private void hideLiveError() {
        if (ll_live_error != null) {
            ll_live_error.setVisibility(View.GONE);
        }
    }

    /**
     * Besides hiding the overlay, it makes the window focusable and clickable again and brings
     * back the live indicator that showVipOverlay hid.
     */
    private void hideVipOverlay() {
        // Focus on an overlay button goes back to the window, not to the screen's first focusable view.
        boolean overlayHadFocus = ll_vip_overlay != null && ll_vip_overlay.hasFocus();
        if (ll_vip_overlay != null) {
            ll_vip_overlay.setVisibility(View.GONE);
        }
        if (fl_live_window != null) {
            fl_live_window.setFocusable(true);
            fl_live_window.setFocusableInTouchMode(true);
            fl_live_window.setClickable(true);
            if (overlayHadFocus) fl_live_window.requestFocus();
        }
        if (ll_live_indicator != null) {
            ll_live_indicator.setVisibility(View.VISIBLE);
        }
    }

    private void hideWebLiveMask() {
        if (smallWebLiveMaskView != null) {
            smallWebLiveMaskView.setVisibility(View.GONE);
        }
    }

    /**
     * The live page counts as visible only when the view ll_live_content exists and is VISIBLE;
     * async callbacks and delayed starts use this to skip playback after the user has left the
     * live page.
     */
    private boolean isLivePageVisible() {
        View liveContent = activity.findViewById(R.id.ll_live_content);
        return liveContent != null && liveContent.getVisibility() == View.VISIBLE;
    }

    private boolean isUserLoggedIn() {
        SharedPreferences prefs = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        String userName = prefs.getString("userName", "");
        return !TextUtils.isEmpty(userName);
    }

    private boolean isUserVip() {
        SharedPreferences prefs = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        String vip = prefs.getString("vip", "");
        if (TextUtils.isEmpty(vip)) {
            return false;
        }

        // Values containing "9999" mean a permanent membership; otherwise it is an expiry time in seconds
        if ("999999999".equals(vip) || vip.contains("9999")) {
            return true;
        }

        try {
            long expireTime = Long.parseLong(vip);
            long currentTime = System.currentTimeMillis() / 1000;
            return currentTime <= expireTime;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Walks up from the view's parent through the parent chain; a null view or unbound window
     * gives false.
     */
    private boolean isViewInsideFlLiveWindow(View view) {
        if (view == null || fl_live_window == null) {
            return false;
        }

        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == fl_live_window) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }


    /**
     * Fallback after a failed load: two fixed groups. Their channels come from channelsByCategory
     * through loadChannelsByGroup, so a group shows channels only where that map holds entries
     * under the same name.
     */
    private void loadDefaultLiveData() {
        if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
        liveGroups.clear();
        liveGroups.add(new LiveGroup("央视频道", "0"));
        liveGroups.add(new LiveGroup("卫视频道", "1"));
        if (liveGroupAdapter != null) {
            liveGroupAdapter.notifyDataSetChanged();
        }

        // On the first load group 0 and channel 0 are chosen and played if the live page is
        // visible; playChannel still applies its login and permission checks.
        if (isFirstLivePlay) {
            currentGroupIndex = 0;
            currentChannelIndex = 0;
            lastFocusedGroupIndex = 0;
            lastFocusedChannelIndex = 0;
            liveGroupAdapter.setSelectedPosition(0);
            loadChannelsByGroup(0);
            if (!liveChannels.isEmpty() && isLivePageVisible()) {
                playChannel(0);
            }
            isFirstLivePlay = false;
        } else {
            // Later loads keep the group and channel chosen by the user and replay through
            // restoreLiveSelection.
            loadChannelsByGroup(0);
            if (isLivePageVisible()) {
                restoreLiveSelection();
            }
        }
    }

    /**
     * Moves the first load after start-up to the group, channel and line that doPlayChannel
     * saved, where they exist in the list just loaded, and so does the first load of a source
     * that the full-screen player switched to (onResume). A source switched here starts at the top.
     */
    private void restoreSavedPosition() {
        if (savedPositionRestored) return;
        savedPositionRestored = true;
        // Group 0 is not reloaded, since every caller has just loaded it.
        int group = SharePreferenceDataUtil.getSharedIntData(activity, "gsLIVEs", 0);
        if (group > 0 && group < liveGroups.size()) {
            lastFocusedGroupIndex = group;
            liveGroupAdapter.setSelectedPosition(group);
            loadChannelsByGroup(group);
        }
        // Read after the group load, so the index is checked against the restored group's channel
        // count.
        int channel = SharePreferenceDataUtil.getSharedIntData(activity, "LIVEs", 0);
        if (channel >= 0 && channel < liveChannels.size()) {
            currentChannelIndex = channel;
            lastFocusedChannelIndex = channel;
            liveChannels.get(channel).setCurrentLine(SharePreferenceDataUtil.getSharedIntData(activity, "LIVE_LINE", 0));
        }
    }

    /**
     * Asks EpgHelper for the programme guide of one id; results are applied on the UI thread and
     * errors are only logged, leaving the placeholder text set by showDefaultEpgInfo.
     */
    private void loadEpgData(String epgId) {
        if (epgId == null || epgId.isEmpty()) {
            return;
        }
        EpgHelper.queryEpg(epgId, new EpgHelper.EpgCallback() {
            @Override
            public void onSuccess(final EpgHelper.EpgData epgData) {
                if (activity == null || activity.isFinishing()) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
                        final String currentProgram = epgData.getCurrentProgram();
                        final String nextProgram = epgData.getNextProgram();
                        if (tv_current_program != null) {
                            // An empty current or next title shows the same placeholder as when no
                            // guide exists.
                            tv_current_program.setText(currentProgram.isEmpty() ? "精彩节目" : currentProgram);
                        }
                        if (tv_next_program != null) {
                            tv_next_program.setText(nextProgram.isEmpty() ? "精彩节目" : nextProgram);
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                Logger.d("HomeActivity", "EPG查询失败: " + error);
            }
        });
    }

    /**
     * Loads one interface source by its type: m3u and any other type (text) go through a parser
     * callback, while weblive builds channels from data LiveApiHelper already holds. Each path
     * fills allLiveChannels, regroups, rebuilds the groups and then either starts the first play
     * or restores the user's selection; a failed parse tries the next source and then the default
     * data.
     */
    private void loadLiveFromInterface(final LiveApiHelper.InterfaceSource source) {
        if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
        Logger.d("HomeActivity", "loadLiveFromInterface: " + source.name + ", vip=" + source.vip);
        // Refreshes the switch buttons first so the interface button shows the new source name
        // while loading.
        updateActionBar();

        // The type test ignores case.
        if ("m3u".equalsIgnoreCase(source.type)) {
            M3UParser.parseFromUrl(activity, source.url, new M3UParser.M3UParseCallback() {
                @Override
                public void onSuccess(List<M3UParser.M3UChannel> channels) {
                    List<LiveApiHelper.LiveChannel> m3uChannels = new ArrayList<>();
                    int filteredCount = 0;
                    for (M3UParser.M3UChannel m3uChannel : channels) {
                        // The source's filter drops channels by title and group before any
                        // conversion.
                        if (source.shouldFilterChannel(m3uChannel.title, m3uChannel.groupTitle)) {
                            filteredCount++;
                            continue;
                        }
                        LiveApiHelper.LiveChannel channel = new LiveApiHelper.LiveChannel();
                        channel.name = m3uChannel.title;
                        channel.category = m3uChannel.groupTitle;
                        channel.epgId = m3uChannel.tvgId;
                        channel.logo = LiveApiHelper.buildLogoUrl(m3uChannel.title, m3uChannel.logo);
                        // Each parsed entry becomes a channel with one line; the list then goes
                        // through LiveApiHelper.mergeDuplicateChannels before the UI uses it.
                        LiveApiHelper.LiveChannel.LiveLine line = new LiveApiHelper.LiveChannel.LiveLine("", m3uChannel.url);
                        channel.lines.add(line);
                        // VIP, trial and category id come from the encrypted category with the
                        // same group name; updateLiveGroupsUI later reads them from the first
                        // channel of each category.
                        LiveApiHelper.EncryptedCategory cat = LiveApiHelper.getEncryptedCategoryByName(m3uChannel.groupTitle);
                        if (cat != null) {
                            channel.categoryId = cat.id;
                            channel.vip = cat.vip;
                            channel.vipLevel = cat.vipLevel;
                            channel.trialEnabled = cat.trialEnabled;
                            channel.trialTime = cat.trialTime;
                        }
                        m3uChannels.add(channel);
                    }
                    if (filteredCount > 0) {
                        Logger.e("HomeActivity", "M3U过滤: 已过滤" + filteredCount + "个频道, 剩余" + m3uChannels.size() + "个");
                    }
                    // Built on the parse callback's thread, then handed to the UI thread in one
                    // final list.
                    final List<LiveApiHelper.LiveChannel> mergedM3uChannels = LiveApiHelper.mergeDuplicateChannels(m3uChannels);

                    // The parse thread calls back here; the lists that the UI reads change on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
                            allLiveChannels.clear();
                            allLiveChannels.addAll(mergedM3uChannels);
                            groupChannelsByCategory(allLiveChannels);
                            updateLiveGroupsUI();
                            // An empty group list skips the first play and also leaves
                            // isFirstLivePlay true for the next load.
                            if (isFirstLivePlay && !liveGroups.isEmpty()) {
                                currentGroupIndex = 0;
                                currentChannelIndex = 0;
                                lastFocusedGroupIndex = 0;
                                lastFocusedChannelIndex = 0;
                                liveGroupAdapter.setSelectedPosition(0);
                                loadChannelsByGroup(0);
                                // Runs after group 0 is loaded and may move to the saved group and
                                // channel, so the playChannel below starts the restored channel.
                                restoreSavedPosition();
                                // shouldAutoPlayAfterLoad shows the login or VIP overlay as a side
                                // effect when it returns false.
                                if (!liveChannels.isEmpty() && isLivePageVisible() && shouldAutoPlayAfterLoad()) {
                                    playChannel(currentChannelIndex);
                                }
                                // Cleared even when nothing played, so later loads go through
                                // restoreLiveSelection.
                                isFirstLivePlay = false;
                            } else if (isLivePageVisible()) {
                                restoreLiveSelection();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Logger.e("HomeActivity", "M3U解析失败: " + error);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // tryNextInterfaceSource returns true only when it has started loading
                            // another source.
                            if (!tryNextInterfaceSource()) {
                                loadDefaultLiveData();
                            }
                        }
                    });
                }
            });
        } else if ("weblive".equalsIgnoreCase(source.type)) {
            // Web-live channels need API 21 or later; older systems skip to the next source or the
            // default data.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Logger.w("HomeActivity", "安卓4.x不支持网页直播, 跳过weblive接口: " + source.name);
                if (!tryNextInterfaceSource()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadDefaultLiveData();
                        }
                    });
                }
                return;
            }
            Logger.d("HomeActivity", "加载网页直播接口: " + source.name);
            // This branch changes allLiveChannels and channelsByCategory on the calling thread,
            // and only the group UI update is posted to the UI thread.
            allLiveChannels.clear();

            List<LiveApiHelper.LiveChannel> webChannels = new ArrayList<>();
            // No network parse here: channel and category lists come from LiveApiHelper directly.
            List<LiveApiHelper.WebLiveChannelInfo> webLiveInfos = LiveApiHelper.getWebLiveChannels();
            List<LiveApiHelper.WebLiveCategory> webLiveCategories = LiveApiHelper.getWebLiveCategories();

            Map<Integer, String> categoryMap = new HashMap<>();
            for (LiveApiHelper.WebLiveCategory cat : webLiveCategories) {
                categoryMap.put(cat.id, cat.name);
            }

            for (LiveApiHelper.WebLiveChannelInfo info : webLiveInfos) {
                LiveApiHelper.LiveChannel channel = new LiveApiHelper.LiveChannel();
                channel.name = info.name;
                // A channel whose category id has no known category goes under the web-live
                // fallback group.
                channel.category = categoryMap.containsKey(info.categoryId) ? categoryMap.get(info.categoryId) : "网页直播";
                channel.logo = LiveApiHelper.buildLogoUrl(info.name, info.logo);
                channel.vip = info.vip;
                // The line URL is what playLiveUrl later tests with
                // WebLivePlayerHelper.isWebLiveUrl to send it to the WebView.
                String webUrl = info.buildWebLiveUrl();
                LiveApiHelper.LiveChannel.LiveLine line = new LiveApiHelper.LiveChannel.LiveLine("", webUrl);
                channel.lines.add(line);
                webChannels.add(channel);
                Logger.d("HomeActivity", "网页直播频道: " + channel.name + " [" + channel.category + "] url=" + webUrl);
            }

            Logger.d("HomeActivity", "网页直播频道加载完成: " + webChannels.size() + " 个");
            allLiveChannels.addAll(webChannels);

            groupChannelsByCategory(allLiveChannels);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
                    updateLiveGroupsUI();
                    if (isFirstLivePlay && !liveGroups.isEmpty()) {
                        currentGroupIndex = 0;
                        currentChannelIndex = 0;
                        lastFocusedGroupIndex = 0;
                        lastFocusedChannelIndex = 0;
                        liveGroupAdapter.setSelectedPosition(0);
                        loadChannelsByGroup(0);
                        restoreSavedPosition();
                        if (!liveChannels.isEmpty() && isLivePageVisible() && shouldAutoPlayAfterLoad()) {
                            playChannel(currentChannelIndex);
                        }
                        isFirstLivePlay = false;
                    } else if (isLivePageVisible()) {
                        restoreLiveSelection();
                    }
                }
            });
        } else {
            // Any type other than m3u and weblive, including none, is parsed as a text list.
            TXTParser.parseFromUrl(activity, source.url, new TXTParser.TXTParseCallback() {
                @Override
                public void onSuccess(List<TXTParser.TXTChannel> channels) {
                    List<LiveApiHelper.LiveChannel> txtChannels = new ArrayList<>();
                    int filteredCount = 0;
                    for (TXTParser.TXTChannel txtChannel : channels) {
                        if (source.shouldFilterChannel(txtChannel.title, txtChannel.group)) {
                            filteredCount++;
                            continue;
                        }
                        LiveApiHelper.LiveChannel channel = new LiveApiHelper.LiveChannel();
                        channel.name = txtChannel.title;
                        channel.category = txtChannel.group;
                        // Text entries carry no logo, so buildLogoUrl gets only the title.
                        channel.logo = LiveApiHelper.buildLogoUrl(txtChannel.title, null);
                        LiveApiHelper.LiveChannel.LiveLine line = new LiveApiHelper.LiveChannel.LiveLine("", txtChannel.url);
                        channel.lines.add(line);
                        LiveApiHelper.EncryptedCategory cat = LiveApiHelper.getEncryptedCategoryByName(txtChannel.group);
                        if (cat != null) {
                            channel.categoryId = cat.id;
                            channel.vip = cat.vip;
                            channel.vipLevel = cat.vipLevel;
                            channel.trialEnabled = cat.trialEnabled;
                            channel.trialTime = cat.trialTime;
                        }
                        txtChannels.add(channel);
                    }
                    if (filteredCount > 0) {
                        Logger.e("HomeActivity", "TXT过滤: 已过滤" + filteredCount + "个频道, 剩余" + txtChannels.size() + "个");
                    }
                    final List<LiveApiHelper.LiveChannel> mergedTxtChannels = LiveApiHelper.mergeDuplicateChannels(txtChannels);

                    // The parse thread calls back here; the lists that the UI reads change on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
                            allLiveChannels.clear();
                            allLiveChannels.addAll(mergedTxtChannels);
                            groupChannelsByCategory(allLiveChannels);
                            updateLiveGroupsUI();
                            if (isFirstLivePlay && !liveGroups.isEmpty()) {
                                currentGroupIndex = 0;
                                currentChannelIndex = 0;
                                lastFocusedGroupIndex = 0;
                                lastFocusedChannelIndex = 0;
                                liveGroupAdapter.setSelectedPosition(0);
                                loadChannelsByGroup(0);
                                restoreSavedPosition();
                                if (!liveChannels.isEmpty() && isLivePageVisible() && shouldAutoPlayAfterLoad()) {
                                    playChannel(currentChannelIndex);
                                }
                                isFirstLivePlay = false;
                            } else if (isLivePageVisible()) {
                                restoreLiveSelection();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Logger.e("HomeActivity", "TXT解析失败: " + error);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!tryNextInterfaceSource()) {
                                loadDefaultLiveData();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Tries, in order, HomeActivity's live category button, the nav frame if it accepts focus, and
     * finally the live window itself.
     */
    private void navigateToLiveCategoryButton() {
        if (activity instanceof HomeActivity) {
            View liveBtn = ((HomeActivity) activity).getLiveCategoryButton();
            if (liveBtn != null) {
                liveBtn.requestFocus();
                return;
            }
        }
        // requestFocus returns false when the view cannot take focus, which lets the next fallback
        // run.
        View liveNavFrame = activity.findViewById(R.id.fl_nav_live);
        if (liveNavFrame != null && liveNavFrame.requestFocus()) {
            return;
        }
        if (fl_live_window != null) {
            fl_live_window.requestFocus();
        }
    }

    private void playLiveChannel(int position) {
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
        // Without a WebView the web-live channel opens in the full-screen player instead.
        if (smallWebView == null) {
            Logger.e("HomeLive", "小窗WebView未初始化，无法播放网页直播");
            enterFullScreenLive();
            return;
        }

        Logger.d("HomeLive", "小窗网页直播开始: " + channelName + " - " + url);

        // 解析URL获取playerId和参数
        WebLivePlayerHelper.WebLiveConfig newConfig = WebLivePlayerHelper.parseWebLiveUrl(url);
        // A URL that WebLivePlayerHelper cannot parse fails at once, before any view changes.
        if (newConfig == null) {
            Logger.e("HomeLive", "解析网页直播URL失败: " + url);
            showWebLiveFailure("播放失败", "解析URL失败");
            return;
        }

        Logger.d("HomeLive", "解析结果: playerId=" + newConfig.playerId
                + ", playerType=" + newConfig.playerType
                + ", params=" + newConfig.params);

        // Recorded before the reload decision; stopSmallWebLive resets it.
        smallWebLiveCurrentIndex = channelIndex;

        // 决定是否需要重新加载页面
        // 不需要重新加载时，只注入play.js，不rebuild页面
        boolean needReloadPage = WebLivePlayerHelper.needReloadPage(smallCurrentWebLiveConfig, newConfig);
        // Reusing a page needs a finished page to inject into, so a page still loading is reloaded
        // instead.
        if (!needReloadPage && !smallWebLivePageLoaded) {
            Logger.w("HomeLive", "同模式切换但页面未加载完成，强制重新加载页面");
            needReloadPage = true;
        }

        // 切换到网页直播模式，IJK播放器不再播放
        if(iVV_small != null && isSmallPlayerPlaying) {
            // The Ijk stream stops before the WebView takes over so both never play at once.
            iVV_small.stopPlayback();
            isSmallPlayerPlaying = false;
        }

        // 隐藏IJK播放器，显示WebView和点击层
        if(iVV_small != null) {
            iVV_small.setVisibility(View.GONE);
        }
        // bringToFront is applied to the WebView, then the click layer, then the mask, so the mask
        // ends on top, with the click layer under it and the page at the bottom.
        View wv = smallWebView.getView();
        if(wv != null) {
            wv.setVisibility(View.VISIBLE);
            wv.bringToFront();
        }
        // The click layer is shown for every web-live play so taps go to enterFullScreenLive
        // instead of the page.
        if(smallWebLiveClickLayer != null) {
            smallWebLiveClickLayer.setVisibility(View.VISIBLE);
            smallWebLiveClickLayer.bringToFront();
        }
        // 根据开关参数决定是否显示遮罩层
        if (hideWebLiveLoading && smallWebLiveMaskView != null) {
            // The mask is not clickable, so taps still fall through it to the click layer below.
            smallWebLiveMaskView.setVisibility(View.VISIBLE);
            smallWebLiveMaskView.bringToFront();
        }
        // Marks web mode so the next stream URL in playLiveUrl first calls stopSmallWebLive.
        isSmallWebLiveMode = true;
        // The spinner stays until the readiness poll, an error or a timeout hides it.
        showSmallPlayerLoading();

        if (tv_live_status != null) {
            tv_live_status.setText("加载中");
        }

        // 取消之前的超时检查
        if (smallWebLiveTimeoutRunnable != null) {
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
        }
        // A still-running poll from the previous channel is stopped so two chains never count
        // together.
        smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);

        // Full reload path: install a fresh client, load the page, and let onPageFinished inject
        // the scripts and start the poll; otherwise only the play script goes into the page
        // already loaded.
        if (needReloadPage) {
            // 重新加载页面：完整流程
            Logger.d("HomeLive", "重新加载页面: playerId=" + newConfig.playerId);
            // Cleared before the load so the watchdog and the reuse test see the new page as not
            // loaded.
            smallWebLivePageLoaded = false;
            smallCurrentWebLiveConfig = newConfig;

            // A new client per reload captures newConfig, so the scripts injected on page finish
            // belong to this channel.
            smallWebView.setWebViewClient(new IWebViewClientWrapper() {
                @Override
                public void onPageFinished(IWebViewWrapper view, String loadedUrl) {
                    // Callbacks arriving after the WebView is released or the live page is hidden
                    // are ignored.
                    if(isWebLiveInvalid()) {
                        Logger.d("HomeLive", "页面已切走或WebView已销毁，忽略onPageFinished");
                        return;
                    }
                    Logger.d("HomeLive", "页面加载完成: " + loadedUrl);
                    // Once set, later channel switches can reuse this page, and the 15-second
                    // watchdog no longer fails.
                    smallWebLivePageLoaded = true;

                    // 注入init.js
                    String initScript = WebLivePlayerHelper.getInitScript(activity, newConfig);
                    // The init script runs before the play script, and each is skipped when
                    // WebLivePlayerHelper returns nothing for this config.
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
                    // Restarts the count and the poll per finished page, so each load gets the
                    // full 10 s.
                    smallWebLiveReadyCheckCount = 0;
                    smallWebLiveHandler.postDelayed(smallWebLiveReadyCheckRunnable, 200);

                    // The page finished, so the load watchdog is no longer needed; the poll's own
                    // 10 s cap takes over.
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
                    // A new page start, including a redirect, marks the page unloaded again until
                    // its own onPageFinished.
                    smallWebLivePageLoaded = false;
                    // 页面渲染前注入预隐藏脚本
                    view.evaluateJavascript(WebLivePlayerHelper.getPreHideScript());
                }

                @Override
                public void onReceivedError(IWebViewWrapper view, int errorCode, String description, String failingUrl) {
                    // A load error hides the WebView and mask and shows the failure panel.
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
                    // Certificate errors are not bypassed: the load is cancelled.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(IWebViewWrapper view, String loadingUrl) {
                    // Returning false keeps every navigation inside this WebView.
                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(IWebViewWrapper view, String interceptUrl, Map<String, String> headers) {
                    // Every resource request passes through
                    // WebLivePlayerHelper.interceptHtmlAndInjectCss, which decides the response
                    // used for it.
                    return WebLivePlayerHelper.interceptHtmlAndInjectCss(interceptUrl, headers);
                }

                // True when the WebView was released or the live page is hidden.
                private boolean isWebLiveInvalid() {
                    return smallWebView == null || !isLivePageVisible();
                }
            });

            // 获取URL并加载
            String loadUrl = WebLivePlayerHelper.getLoadUrl(activity, newConfig);
            // Without a load URL the failure shows, with the new client and config already in
            // place.
            if (loadUrl == null || loadUrl.isEmpty()) {
                Logger.e("HomeLive", "播放器无URL配置: " + newConfig.playerId);
                showWebLiveFailure("播放失败", "播放器无URL配置");
                return;
            }
            Logger.d("HomeLive", "加载URL: " + loadUrl);
            // The watchdog below is posted only after loadUrl was called.
            smallWebView.loadUrl(loadUrl);

            // 超时检查
            smallWebLiveTimeoutRunnable = new Runnable() {
                // Replacing the field lets stop and release paths remove the latest watchdog.
                @Override
                public void run() {
                    // Fails only if the page never finished loading within 15 s.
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
            // 15 s after loadUrl; onPageFinished removes it when the page loads in time.
            smallWebLiveHandler.postDelayed(smallWebLiveTimeoutRunnable, 15000);

        } else {
            // 同类型切换：只注入play.js，保留当前页面
            Logger.d("HomeLive", "同类型切换，只注入play.js");
            // Updating the config keeps needReloadPage comparing against the channel now playing.
            smallCurrentWebLiveConfig = newConfig;

            // 注入 JS：清空页面标题
            String titleScript = "(function(){try{document.title='';}catch(e){}})();";
            // Clearing the title makes sure the ready marker left by the previous channel is not
            // read as this channel being ready.
            smallWebView.evaluateJavascript(titleScript);

            // 只注入play.js（不注入init.js和preHide.js，保留当前页面）
            smallWebLiveReadyCheckCount = 0;
            // The poll starts 200 ms from now, while the play script is injected at once below.
            smallWebLiveHandler.postDelayed(smallWebLiveReadyCheckRunnable, 200);

            // 超时检查
            smallWebLiveTimeoutRunnable = new Runnable() {
                // This watchdog fails without any test; the readiness poll removes it on success
                // and at its own 10 s cap, so it fires only when the poll stops running.
                @Override
                public void run() {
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
            // Posted before the play script, so an empty script still leaves it and the poll
            // pending.
            smallWebLiveHandler.postDelayed(smallWebLiveTimeoutRunnable, 15000);

            String playScript = WebLivePlayerHelper.getPlayScript(activity, newConfig);
            // The page stays as it is; only the play script for the new config is injected.
            if (playScript != null && !playScript.isEmpty()) {
                smallWebView.evaluateJavascript(playScript);
                Logger.d("HomeLive", "注入play.js, 长度=" + playScript.length());
            } else {
                // No play script for this player: the web views and mask are hidden and the
                // failure shows.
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
        // Listens for the live-control broadcast: an action starting with LiveSwitch: plays the
        // channel named in the channelName extra, while LiveNext and LivePrev step one channel
        // forward or back.
        if(liveVoiceReceiver != null) return;
        liveVoiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while VoiceCommandHelper reports the live player active,
                // while the activity is finishing or the home screen is not active, and while the
                // small window is hidden.
                if(intent == null) return;
                String act = intent.getStringExtra("action");
                Logger.d("LiveWindowManager", "[直播小窗语音] 收到控制广播 action=" + act);
                if (VoiceCommandHelper.isLivePlayerActive()) return;
                if(activity == null || activity.isFinishing() || !VoiceCommandHelper.isHomeActivityActive()) {
                    Logger.w("LiveWindowManager", "[直播小窗语音] 首页非前台活跃，忽略广播 action=" + act);
                    return;
                }
                // 小窗未显示时不换台
                if(fl_live_window == null || fl_live_window.getVisibility() != View.VISIBLE) {
                    return;
                }
                // An empty action does nothing.
                if(act == null || act.length() == 0) return;
                // Only the prefix is tested; the channel name comes from the extra, and an empty
                // name is ignored.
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
        // Registered on the host activity with this single action.
        IntentFilter filter = new IntentFilter("com.cyrano.tvlauncher.action.LIVE_CONTROL");
        activity.registerReceiver(liveVoiceReceiver, filter);
        Logger.d("LiveWindowManager", "[直播小窗语音] 换台接收器已注册");
    }

    /**
     * The focus selector view is activated whenever the newly focused view lies inside the live
     * window, lighting the frame around it.
     */
    private void setupFocusSelector() {
        if(fl_live_window == null) return;
        final View v = fl_live_window.findViewById(R.id.v_live_focus_selector);
        if(v == null)
            return;
        // The listener is added to the tree observer and never removed, so each call adds another
        // listener.
        final ViewTreeObserver vto = fl_live_window.getViewTreeObserver();
        vto.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                v.setActivated(isViewInsideFlLiveWindow(newFocus));
            }
        });
    }

    /**
     * 设置直播窗口点击监听
     */
    private void setupLiveWindowClick() {
        // Window handling set here by initViews; setupLiveWindowEvents sets new key, click and
        // focus listeners on the same views, and each view keeps only the last one set.
        if (fl_live_window != null) {
            fl_live_window.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled; key-up returns false.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    // VIP 锁定时：屏蔽 OK/Enter 键，不进入全屏
                    if (ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                        // While the overlay shows, OK and Enter are consumed so they cannot open
                        // full screen; other keys go on.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            return true;
                        }
                    }

                    // MENU opens the line and source menu even while the overlay shows.
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        // 菜单键切换接口源/线路
                        showLiveActionMenu();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 下方向键：聚焦到切换按钮
                        View firstVisible = null;
                        // The interface button is preferred; if neither button is visible the key
                        // is not consumed and default focus search runs.
                        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
                            firstVisible = btn_switch_interface;
                        } else if (btn_switch_line != null && btn_switch_line.getVisibility() == View.VISIBLE) {
                            firstVisible = btn_switch_line;
                        }
                        if (firstVisible != null) {
                            firstVisible.requestFocus();
                            return true;
                        }
                    }
                    // OK and Enter open the full-screen player.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        enterFullScreenLive();
                        return true;
                    }
                    return false;
                }
            });

            // Touch or mouse clicks open full screen unless the overlay shows.
            fl_live_window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // VIP 锁定时屏蔽触摸点击
                    if (ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) return;
                    enterFullScreenLive();
                }
            });

            // VIP 锁定时焦点转交给会员按钮
            fl_live_window.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // When the window gains focus with the overlay showing, focus moves on to the
                // primary button so OK reaches a real action.
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                        tv_vip_overlay_btn_primary.requestFocus();
                    }
                }
            });
            // The window must be focusable for remote keys to reach these listeners at all.
            fl_live_window.setClickable(true);
            fl_live_window.setFocusable(true);
            fl_live_window.setFocusableInTouchMode(true);
        }

        // 切换接口源按钮
        if (btn_switch_interface != null) {
            // The interface button opens its dialog only when there is a choice, that is more than
            // one source.
            btn_switch_interface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showInterfaceSourceDialog applies the same test, so this check only avoids
                    // building nothing.
                    if (isInterfaceMode && interfaceSources.size() > 1) {
                        showInterfaceSourceDialog();
                    }
                }
            });
            // 上方向键回到直播窗口
            btn_switch_interface.setNextFocusUpId(R.id.fl_live_window);
            // Explicit neighbours fix up, left and right moves between the two buttons and the
            // window.
            if (btn_switch_line != null) {
                btn_switch_interface.setNextFocusRightId(R.id.btn_switch_line);
            }
        }

        // 切换线路按钮
        if (btn_switch_line != null) {
            // The line dialog opens only when the current channel has more than one line.
            btn_switch_line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                        LiveChannel ch = liveChannels.get(currentChannelIndex);
                        if (ch.getLineCount() > 1) {
                            showLineSwitchDialog();
                        }
                    }
                }
            });
            // 上方向键回到直播窗口
            btn_switch_line.setNextFocusUpId(R.id.fl_live_window);
            if (btn_switch_interface != null) {
                btn_switch_line.setNextFocusLeftId(R.id.btn_switch_interface);
            }
        }
    }

    /**
     * 获取播放前的登录/VIP权限检查结果。
     * 未登录 → return false。当前接口为VIP接口且无权限 → return false。均通过 → return true。
     */
    private boolean shouldAutoPlayAfterLoad() {
        // Side effect: when it returns false it shows the overlay, which also stops the Ijk
        // stream. Category encryption is not checked here; playChannel does that.
        String userName = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            showVipOverlay("请先登录", "登录后即可观看直播内容", "登录");
            allVipInterfaceNoAuth = true;
            return false;
        }
        // Outside interface mode, or with an index out of range, only the login is checked.
        if (isInterfaceMode) {
            if (currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
                LiveApiHelper.InterfaceSource source = interfaceSources.get(currentInterfaceIndex);
                if (source.isVipInterface() && !LiveApiHelper.checkInterfacePermission(source).allowed) {
                    showVipOverlay("开通会员", "「" + source.name + "」为会员专属线路，开通VIP后即可观看", "开通会员");
                    allVipInterfaceNoAuth = true;
                    return false;
                }
            }
        }
        // Reached only after the login check and, in interface mode, the VIP check have passed.
        allVipInterfaceNoAuth = false;
        return true;
    }

    /**
     * 无EPG时显示默认提示
     */
    private void showDefaultEpgInfo() {
        if (tv_current_program != null) {
            tv_current_program.setText("精彩节目");
        }
        if (tv_next_program != null) {
            tv_next_program.setText("精彩节目");
        }
    }

    /**
     * 加密分类密码输入框
     */
    private void showEncryptPasswordDialog(final int groupIndex, final String groupName) {
        // groupIndex must be a valid index into liveGroups, since the category id is read from it
        // while building the button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("加密频道 - " + groupName);
        builder.setMessage("该频道所属分类已加密，请输入密码解锁");

        final EditText passwordInput = new EditText(activity);
        // The password input variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint("请输入密码");
        passwordInput.setPadding(40, 20, 40, 20);
        passwordInput.setTextColor(0xFF333333);
        builder.setView(passwordInput);

        // Checking the entered text is left to UnlockDialogListener, which receives this manager,
        // the input field and the category id of that group.
        builder.setPositiveButton("解锁", new UnlockDialogListener(this, passwordInput, liveGroups.get(groupIndex).getCategoryId()));
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    /**
     * 显示接口源切换对话框（磨砂风格）
     */
    private void showInterfaceSourceDialog() {
        // Same test as the callers: nothing to choose without interface mode and at least two
        // sources.
        if (!isInterfaceMode || interfaceSources == null || interfaceSources.size() <= 1) return;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_source_switch);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog takes half the screen width, e.g. 960 px on a 1920 px wide screen.
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.5);
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        LinearLayout llList = dialog.findViewById(R.id.ll_source_list);
        for (int i = 0; i < interfaceSources.size(); i++) {
            final int index = i;
            LiveApiHelper.InterfaceSource src = interfaceSources.get(i);
            // A source without a name is labelled by its 1-based position, e.g. the third one as
            // 接口3.
            String srcName = (src.name != null && !src.name.isEmpty()) ? src.name : "接口" + (i + 1);
            // Permission is checked per source while building, so a locked row reflects the state
            // when the dialog opened.
            boolean locked = !LiveApiHelper.checkInterfacePermission(src).allowed;

            LinearLayout itemLayout = new LinearLayout(activity);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Blocking descendant focus makes the row, not its text views, take focus and receive
            // the click.
            itemLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            itemLayout.setFocusable(true);
            itemLayout.setClickable(true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.sm_50));
            layoutParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.sm_8), 0, 0);
            // The first row gets no top margin, so the spacing appears only between rows.
            if (i == 0) layoutParams.topMargin = 0;
            itemLayout.setLayoutParams(layoutParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                itemLayout.setDefaultFocusHighlightEnabled(false);
            }
            int padding = (int) activity.getResources().getDimension(R.dimen.sm_16);
            itemLayout.setPadding(padding, 0, padding, 0);

            // 标题
            TextView tvLabel = new TextView(activity);
            tvLabel.setText(srcName);
            tvLabel.setTextSize(16);
            tvLabel.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            itemLayout.addView(tvLabel);

            // VIP 标签
            if (locked) {
                TextView tvLocked = new TextView(activity);
                tvLocked.setText("开通会员");
                tvLocked.setTextSize(12);
                tvLocked.setTypeface(null, android.graphics.Typeface.BOLD);
                tvLocked.setTextColor(0xFF000000);
                tvLocked.setBackgroundColor(0xFFFFD700);
                int tagPadV = (int) activity.getResources().getDimension(R.dimen.sm_4);
                // The lock tag is padded three times wider than tall, the VIP badge twice.
                int tagPadH = tagPadV * 3;
                tvLocked.setPadding(tagPadH, tagPadV, tagPadH, tagPadV);
                tvLocked.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                itemLayout.addView(tvLocked);
            } else if (src.isVipInterface()) {
                TextView vipBadge = new TextView(activity);
                vipBadge.setText("VIP");
                vipBadge.setTextSize(11);
                vipBadge.setTypeface(null, android.graphics.Typeface.BOLD);
                vipBadge.setTextColor(0xFFFFD700);
                vipBadge.setBackgroundColor(0x33FFD700);
                int vipPadV = (int) activity.getResources().getDimension(R.dimen.sm_4);
                int vipPadH = vipPadV * 2;
                vipBadge.setPadding(vipPadH, vipPadV, vipPadH, vipPadV);
                vipBadge.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                itemLayout.addView(vipBadge);
            }

            // The current source is highlighted; the other rows share the normal background, with
            // locked ones differing only by their tag.
            if (i == currentInterfaceIndex) {
                itemLayout.setBackgroundResource(R.drawable.bg_source_frosted_selected);
                tvLabel.setTextColor(0xFFFFFFFF);
            } else if (locked) {
                itemLayout.setBackgroundResource(R.drawable.bg_source_frosted_normal);
                tvLabel.setTextColor(0xFFCCCCCC);
            } else {
                itemLayout.setBackgroundResource(R.drawable.bg_source_frosted_normal);
                tvLabel.setTextColor(Color.parseColor("#CCCCCC"));
            }

            // A locked row closes the dialog and opens the membership screen instead of switching.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locked) {
                        dialog.dismiss();
                        try {
                            if (false) {
                                throw (ClassNotFoundException) null;
                            }
                            activity.startActivity(new Intent(activity, EmpowerActivity.class));
                        } catch (ClassNotFoundException e) {
                            Toast.makeText(activity, "无法打开会员页面", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    dialog.dismiss();
                    // Choosing the current source only closes the dialog.
                    if (index != currentInterfaceIndex) {
                        switchInterfaceSource(index);
                    }
                }
            });

            // Decided while building; the current row keeps its selected background when focus
            // moves over it.
            final boolean isCurrent = (i == currentInterfaceIndex);
            itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (isCurrent) return;
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.bg_source_frosted_focused);
                    } else {
                        v.setBackgroundResource(R.drawable.bg_source_frosted_normal);
                    }
                }
            });

            llList.addView(itemLayout);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * VIP接口无权限时的提示
     */
    private void showInterfaceVipTip(LiveApiHelper.InterfaceSource src, String reason) {
        // Shown when switchInterfaceSource is refused for lack of permission; the toast names the
        // source.
        Toast.makeText(activity, "「" + src.name + "」为会员专属线路，请开通VIP",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 切换线路对话框（磨砂风格）
     */
    private void showLineSwitchDialog() {
        // Nothing to show without a valid current channel that has at least two lines.
        if (currentChannelIndex < 0 || currentChannelIndex >= liveChannels.size()) return;
        final LiveChannel channel = liveChannels.get(currentChannelIndex);
        if (channel.getLineCount() <= 1) return;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_source_switch);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Same half-width layout as the source dialog.
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.5);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        LinearLayout llList = dialog.findViewById(R.id.ll_source_list);
        for (int i = 0; i < channel.getLineCount(); i++) {
            final int index = i;
            String lineName = "线路" + (i + 1);
            TextView tvItem = new TextView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.sm_50));
            layoutParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.sm_8), 0, 0);
            if (i == 0) layoutParams.topMargin = 0;
            tvItem.setLayoutParams(layoutParams);
            tvItem.setGravity(Gravity.CENTER);
            tvItem.setText(lineName);
            tvItem.setTextSize(16);
            tvItem.setFocusable(true);
            tvItem.setFocusableInTouchMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvItem.setDefaultFocusHighlightEnabled(false);
            }
            // The current line is read when the row is built and highlighted.
            if (i == channel.getCurrentLine()) {
                tvItem.setBackgroundResource(R.drawable.bg_source_frosted_selected);
                tvItem.setTextColor(0xFFFFFFFF);
            } else {
                tvItem.setBackgroundResource(R.drawable.bg_source_frosted_normal);
                tvItem.setTextColor(Color.parseColor("#CCCCCC"));
            }

            // A click on a line other than the current one switches the stream to it; the current
            // line only closes the dialog.
            tvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // getCurrentLine is read at click time, not from when the dialog was built.
                    if (index != channel.getCurrentLine()) {
                        channel.setCurrentLine(index);
                        SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", index);
                        Logger.d("HomeActivity", "手动切换线路: " + channel.getLineText());
                        // A fresh line is unprepared, so the timeout below can move on from it.
                        isPrepared = false;
                        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
                        // Posted before playLiveUrl, which removes and reposts it, leaving one
                        // pending timeout.
                        playTimeoutHandler.postDelayed(playTimeoutRunnable, getPlayTimeoutMs(channel.getUrl()));
                        playLiveUrl(channel.getUrl(), channel.getName());
                        updateLineInfo();
                        showLiveToast("已切换到" + channel.getLineText());
                    }
                }
            });

            tvItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus styling applies only to rows that are not the current line, so the
                    // selected background stays.
                    if (hasFocus && index != channel.getCurrentLine()) {
                        v.setBackgroundResource(R.drawable.bg_source_frosted_focused);
                    } else if (!hasFocus && index != channel.getCurrentLine()) {
                        v.setBackgroundResource(R.drawable.bg_source_frosted_normal);
                    }
                }
            });

            llList.addView(tvItem);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * 直播动作菜单
     */
    private void showLiveActionMenu() {
        List<String> items = new ArrayList<>();
        if (isInterfaceMode && interfaceSources != null && interfaceSources.size() > 1) {
            LiveApiHelper.InterfaceSource cur = interfaceSources.get(currentInterfaceIndex);
            items.add("切换接口源（当前: " + cur.name + "）");
        }
        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel ch = liveChannels.get(currentChannelIndex);
            if (ch.getLineCount() > 1) {
                // The count shown is getLineCount, the number of distinct non-empty lines.
                items.add("切换频道线路（当前: 线路" + (ch.getCurrentLine() + 1) + "/" + ch.getLineCount() + "）");
            }
        }

        if (items.isEmpty()) {
            showLiveToast("暂无可切换的接口或线路");
            return;
        }

        // The click is matched by the item's text prefix, so the labels and the startsWith tests
        // below must stay in step.
        final String[] arr = items.toArray(new String[0]);
        iOSListDialog dlg = new iOSListDialog(activity);
        dlg.setTitle("直播设置");
        dlg.setItems(arr, new iOSListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int menuIndex, String itemText) {
                // Both entries open the same dialogs as the switch buttons.
                if (itemText.startsWith("切换接口源")) {
                    showInterfaceSourceDialog();
                } else if (itemText.startsWith("切换频道线路")) {
                    showLineSwitchDialog();
                }
            }
        });
        dlg.show();
    }
    /**
     * 显示播放错误
     */
    private void showLiveError(String title, String message) {
        // 播放错误时隐藏提示条
        if (tv_live_toast != null) {
            // The toast and its pending hide are cleared, so the error panel and the toast never
            // show together.
            tv_live_toast.setVisibility(View.GONE);
            playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
        }
        // The status reads stopped whenever the error panel appears.
        if (tv_live_status != null) tv_live_status.setText("已停止");
        if (ll_live_error != null) {
            if (tv_live_error_title != null) tv_live_error_title.setText(title);
            if (tv_live_error_msg != null) tv_live_error_msg.setText(message);
            // Title and message are set before the panel becomes visible.
            ll_live_error.setVisibility(View.VISIBLE);
        }
    }
    /** 显示直播提示条，3秒后自动隐藏 */
    private void showLiveToast(final String message) {
        // 提示条显示时隐藏错误提示
        hideLiveError();
        // Each call restarts the 3 s hide timer, so the last message gets the full 3 s.
        if (tv_live_toast != null) {
            tv_live_toast.setText(message);
            tv_live_toast.setVisibility(View.VISIBLE);
            // The hide runs on playTimeoutHandler, which releaseSmallPlayer also clears.
            playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
            playTimeoutHandler.postDelayed(liveToastHideRunnable, 3000);
        }
    }

    /**
     * Sets the overlay texts and shows it, keeps the focus frame above it, stops the Ijk stream
     * and hides the live indicator; without the overlay built by createVipOverlay it does nothing.
     */
    private void showVipOverlay(String title, String msg, String btnText) {
        if (ll_vip_overlay == null) return;
        tv_vip_overlay_title.setText(title);
        tv_vip_overlay_msg.setText(msg);
        tv_vip_overlay_btn_primary.setText(btnText);
        ll_vip_overlay.setVisibility(View.VISIBLE);
        // The selector is brought to the front again so the focus frame draws over the overlay.
        View vFocusSelector = fl_live_window.findViewById(R.id.v_live_focus_selector);
        if (vFocusSelector != null) vFocusSelector.bringToFront();
        // stopSmallPlayer halts the IjkVideoView and shows the preview image behind the overlay.
        stopSmallPlayer();

        isAuthPassed = false;
        if (ll_live_indicator != null) {
            ll_live_indicator.setVisibility(View.GONE);
        }
    }

    private void showVipOverlayForInterface(LiveApiHelper.InterfaceSource source){
        String userName = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE)
                .getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            showVipOverlay("请先登录",
                    "「" + source.name + "」为会员线路，请先登录",
                    "登录");
        } else {
            showVipOverlay("开通会员",
                    "「" + source.name + "」为会员专属线路，开通VIP后即可观看",
                    "开通会员");
        }
    }

    private void showWebLiveFailure(String code, String msg) {
        Logger.e("HomeLive", "播放失败: " + code + " - " + msg);
        if (tv_live_status != null) {
            tv_live_status.setText("播放失败");
        }
        showLiveError(code, msg);
    }

    /**
     * Stops the stream but keeps the player built, so the next playLiveUrl starts without
     * initSmallPlayer.
     */
    private void stopSmallPlayer() {
        if (iVV_small != null) {
            iVV_small.stopPlayback();
            isSmallPlayerPlaying = false;
        }
        if (iv_live_preview != null) {
            iv_live_preview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns at once outside web mode; otherwise it cancels the watchdog and poll, blanks the
     * page, hides the web views and shows the IjkVideoView again.
     */
    private void stopSmallWebLive() {
        if (!isSmallWebLiveMode) return;
        Logger.d("HomeLive", "停止小窗网页直播");
        if (smallWebLiveTimeoutRunnable != null) {
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
        }
        smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);
        smallWebLivePageLoaded = false;
        if (smallWebView != null) {
            // Stops the current load before the client is cleared.
            smallWebView.stopLoading();
            // The client is removed before loading the blank page, so that load's page callbacks
            // no longer reach the live client and its script injection.
            smallWebView.setWebViewClientNull();
            // Loading about:blank stops the page's media while the WebView is kept for reuse.
            smallWebView.loadUrl("about:blank");
            // 隐藏网页视图
            View webView = smallWebView.getView();
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
        }
        if (smallWebLiveClickLayer != null) {
            smallWebLiveClickLayer.setVisibility(View.GONE);
        }
        hideWebLiveMask();
        // With web mode off and the config cleared, the next web-live channel always takes the
        // full reload path.
        isSmallWebLiveMode = false;
        smallCurrentWebLiveConfig = null;
        smallWebLiveCurrentIndex = -1;
        // 切换到IJK播放器
        if (iVV_small != null) {
            // The IjkVideoView is made visible again for the next stream URL.
            iVV_small.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to the next source that the user may use and loads it; it returns false when not in
     * interface mode or when already at the last source. Example: with sources A, B (VIP, no
     * permission) and C on A, B is skipped and C loads.
     */
    private boolean tryNextInterfaceSource() {
        if (!isInterfaceMode || currentInterfaceIndex >= interfaceSources.size() - 1) {
            return false;
        }

        // The index advances before the check, so a skipped source is passed over by the recursive
        // call.
        currentInterfaceIndex++;
        LiveApiHelper.InterfaceSource nextSource = interfaceSources.get(currentInterfaceIndex);

        if (nextSource.isVipInterface()) {
            if (!LiveApiHelper.checkInterfacePermission(nextSource).allowed) {
                Logger.d("HomeActivity", "自动降级跳过会员接口[" + currentInterfaceIndex + "]: " + nextSource.name);
                // Recursion moves one source further per locked VIP source.
                return tryNextInterfaceSource();
            }
        }

        Logger.d("HomeActivity", "自动降级到接口源[" + currentInterfaceIndex + "]: " + nextSource.name);
        // The shared index is updated so the full-screen player opens the same source.
        LiveApiHelper.setCurrentSourceIndex(currentInterfaceIndex);
        loadLiveFromInterface(nextSource);

        return true;
    }

    /**
     * Called from the player's error listener; it switches the current channel to its next line
     * with a new timeout, or shows the error panel and returns false when no line is left.
     */
    private boolean tryNextLine() {
        if (iVV_small == null || !isLivePageVisible()) {
            Logger.d("HomeActivity", "播放错误回调忽略：小窗已释放或不可见");
            return false;
        }

        // Without a valid current channel there is no line to try.
        if (currentChannelIndex < 0 || currentChannelIndex >= liveChannels.size()) return false;

        LiveChannel channel = liveChannels.get(currentChannelIndex);
        // nextLine also changes the channel's url, so getUrl below gives the new line.
        if (channel.nextLine()) {
            Logger.d("HomeActivity", "自动切换线路: " + channel.getLineText());
            SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", channel.getCurrentLine());
            showLiveToast("播放出错，自动切换" + channel.getLineText());
            // Cleared so the new timeout measures the new line.
            isPrepared = false;
            String nextUrl = channel.getUrl();
            playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
            playTimeoutHandler.postDelayed(playTimeoutRunnable, getPlayTimeoutMs(nextUrl));
            playLiveUrl(nextUrl, channel.getName());
            updateLineInfo();
            return true;
        } else {
            showLiveError("播放失败", "所有线路均无法播放，请切换频道");
            return false;
        }
    }

    private void unregisterLiveVoiceReceiver() {
        if (liveVoiceReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered, and the exception is
            // only logged here.
            try {
                activity.unregisterReceiver(liveVoiceReceiver);
            } catch (Exception e) {
                Logger.e("LiveWindowManager", "注销直播小窗语音接收器失败: " + e.getMessage());
            }
            liveVoiceReceiver = null;
        }
    }

    private void updateActionBar() {
        boolean hasMultipleInterfaces = isInterfaceMode && interfaceSources.size() > 1;

        // A line count above one marks the channel as switchable.
        boolean hasMultipleLines = false;
        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel channel = liveChannels.get(currentChannelIndex);
            if (channel.getLineCount() > 1) {
                hasMultipleLines = true;
            }
        }

        if (btn_switch_interface != null) {
            // The interface button shows whenever interface mode has any source, even one;
            // currentInterfaceIndex must then be in range.
            if (isInterfaceMode && interfaceSources.size() > 0) {
                btn_switch_interface.setVisibility(View.VISIBLE);
                LiveApiHelper.InterfaceSource currentSource = interfaceSources.get(currentInterfaceIndex);
                btn_switch_interface.setText(currentSource.name);
                // Dimming uses both text colour and view alpha.
                if (hasMultipleInterfaces) {
                    btn_switch_interface.setTextColor(0x99FFFFFF);
                    btn_switch_interface.setAlpha(1f);
                } else {
                    btn_switch_interface.setTextColor(0x66FFFFFF);
                    btn_switch_interface.setAlpha(0.6f);
                }
            } else {
                btn_switch_interface.setVisibility(View.GONE);
            }
        }

        if (btn_switch_line != null) {
            // The line button is only made visible here; without a valid channel it keeps its
            // previous state.
            if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                LiveChannel channel = liveChannels.get(currentChannelIndex);
                btn_switch_line.setVisibility(View.VISIBLE);
                // Lines count from 1 in the label, from 0 in the channel.
                btn_switch_line.setText("线路" + (channel.getCurrentLine() + 1) + "/" + channel.getLineCount());
                if (hasMultipleLines) {
                    btn_switch_line.setTextColor(0x99FFFFFF);
                    btn_switch_line.setAlpha(1f);
                } else {
                    btn_switch_line.setTextColor(0x66FFFFFF);
                    btn_switch_line.setAlpha(0.6f);
                }
            }
        }

        // The window's down target follows the buttons' visibility just set.
        updateLiveWindowNextFocusDown();
    }

    private void updateEpgInfo(LiveApiHelper.LiveChannel apiChannel) {
        // 优先使用epgId，没有再用频道名称
        String queryName = apiChannel.name;
        // An epgId, when present, is queried instead of the channel name.
        if (apiChannel.epgId != null && !apiChannel.epgId.isEmpty()) {
            queryName = apiChannel.epgId;
        }

        Logger.d("LiveWindow", "EPG查询: channel=" + apiChannel.name
                + " epgId=" + apiChannel.epgId
                + " queryName=" + queryName
                + " epgApi=" + LiveApiHelper.getEpgApi());

        // The placeholder shows first and an answer from loadEpgData replaces it.
        if (queryName != null && !queryName.isEmpty()) {
            showDefaultEpgInfo();
            loadEpgData(queryName);
        } else {
            showDefaultEpgInfo();
        }
    }

    /**
     * Both updateLineInfo forms only refresh the switch buttons.
     */
    private void updateLineInfo() {
        updateActionBar();
    }

    /**
     * Rebuilds liveGroups from channelsByCategory, one group per category in map order; VIP, trial
     * and category id come from the first channel of each category, and encryption and unlock
     * state are looked up by that id. Example: categories 央视 and 卫视 become groups with ids 0 and
     * 1.
     */
    private void updateLiveGroupsUI() {
        liveGroups.clear();

        Logger.d("HomeActivity", "更新分组UI: channelsByCategory共" + channelsByCategory.size() + "个分类");

        // Iteration follows the LinkedHashMap's insertion order, which fixes the group order.
        for (String categoryName : channelsByCategory.keySet()) {
            boolean isEncrypted = false;
            boolean isUnlocked = false;
            int vip = 0;
            int vipLevel = 0;
            boolean trialEnabled = false;
            int trialTime = 0;
            int categoryId = 0;

            List<LiveApiHelper.LiveChannel> channels = channelsByCategory.get(categoryName);
            if (channels != null && !channels.isEmpty()) {
                // Only the first channel is read, so all channels of a category are taken to share
                // its settings.
                LiveApiHelper.LiveChannel firstChannel = channels.get(0);
                categoryId = firstChannel.categoryId;
                vip = firstChannel.vip;
                vipLevel = firstChannel.vipLevel;
                trialEnabled = firstChannel.trialEnabled;
                trialTime = firstChannel.trialTime;
                isEncrypted = LiveApiHelper.isCategoryEncrypted(categoryId);
                isUnlocked = LiveApiHelper.isCategoryUnlocked(categoryId);
            }
            // liveGroups.size() before the add is the new group's index, used as its id.
            liveGroups.add(new LiveGroup(categoryName, String.valueOf(liveGroups.size()),
                    isEncrypted, isUnlocked, vip, vipLevel, trialEnabled, trialTime, categoryId));
        }

        if (liveGroupAdapter != null) {
            liveGroupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the name, logo, switch buttons and programme guide for currentChannelIndex; an empty
     * list or an index past the end leaves the panel as it was.
     */
    private void updateLiveInfo() {
        if (liveChannels.size() > 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel channel = liveChannels.get(currentChannelIndex);

            if (tv_channel_name != null) {
                tv_channel_name.setText(channel.getName());
                tv_channel_name.setSelected(true); // 启动跑马灯滚动效果
            }

            // An empty logo URL hides the logo view instead of showing a stale image.
            if (iv_channel_logo != null) {
                String logoUrl = channel.getLogo();
                if (logoUrl != null && !logoUrl.isEmpty()) {
                    iv_channel_logo.setVisibility(View.VISIBLE);
                    TvGlideUtils.loadChannelLogo(activity, logoUrl, iv_channel_logo);
                } else {
                    iv_channel_logo.setVisibility(View.GONE);
                }
            }

            // The flat-list entry is found by name and is needed for the guide id; without it the
            // default guide text shows.
            LiveApiHelper.LiveChannel apiChannel = findApiChannelByName(channel.getName());
            Logger.d("LiveWindow", "updateLiveInfo: channel=" + channel.getName()
                    + " apiChannel=" + (apiChannel != null ? apiChannel.name : "null")
                    + " allChannelsSize=" + allLiveChannels.size());
            // Both branches end up refreshing the switch buttons.
            if (apiChannel != null) {
                updateLineInfo(apiChannel);
                updateEpgInfo(apiChannel);
            } else {
                updateLineInfo();
                showDefaultEpgInfo();
            }
        }
    }

    /**
     * Points the window's down key at the first visible switch button, interface before line.
     */
    private void updateLiveWindowNextFocusDown() {
        if (fl_live_window == null) return;
        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
            fl_live_window.setNextFocusDownId(R.id.btn_switch_interface);
        } else if (btn_switch_line != null && btn_switch_line.getVisibility() == View.VISIBLE) {
            fl_live_window.setNextFocusDownId(R.id.btn_switch_line);
        } else {
            // -1 equals View.NO_ID, which clears the explicit target and leaves default focus
            // search.
            fl_live_window.setNextFocusDownId(-1);
        }
    }

    /**
     * Marks the first group with this category id as unlocked and refreshes its row. Channels
     * already in liveChannels keep their own unlock flag until a rebuild reads
     * LiveApiHelper.isCategoryUnlocked again.
     */
    final void updateUnlockStateForCategory(int passedCategoryId) {
        // 找到对应的分类并更新解锁状态
        for (int i = 0; i < liveGroups.size(); i++) {
            LiveGroup group = liveGroups.get(i);
            // Only the first matching group is updated; the loop breaks after it.
            if (group.getCategoryId() == passedCategoryId) {
                group.setUnlocked(true);
                // 更新适配器显示
                if (liveGroupAdapter != null) {
                    liveGroupAdapter.updateGroupUnlockState(i, true);
                }
                break;
            }
        }

    }

    /**
     * 确保直播数据已加载（使用标志位防重复）
     */
    public void ensureLiveDataLoaded() {
        // Sets the flag before loading so a second call during a slow load does not start another
        // one.
        if (!isLiveDataLoaded) {
            isLiveDataLoaded = true;
            loadLiveData();
        }
    }

    /**
     * Releases the small player first, then starts LivePlayerActivity with the current channel,
     * line, group and source as extras, and finally notifies the listener.
     */
    public void enterFullScreenLive() {
        // 释放小窗播放器资源
        releaseSmallPlayer();

        // 跳转全屏直播
        Intent intent = new Intent(activity, LivePlayerActivity.class);

        // Channel extras are added only for a valid current channel; currentGroupIndex must then
        // be valid too, since the group name is read from liveGroups.
        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel channel = liveChannels.get(currentChannelIndex);
            intent.putExtra("channel_name", channel.getName());
            intent.putExtra("channel_url", channel.getUrl());
            intent.putExtra("channel_index", currentChannelIndex);
            intent.putExtra("channel_line", channel.getCurrentLine());
            intent.putExtra("group_index", currentGroupIndex);
            intent.putExtra("group_name", liveGroups.get(currentGroupIndex).getName());
        }

        // 传递接口源信息
        if (isInterfaceMode && interfaceSources != null && currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
            // interface_index and the shared index both carry the source to the full-screen
            // player.
            intent.putExtra("interface_index", currentInterfaceIndex);
            LiveApiHelper.setCurrentSourceIndex(currentInterfaceIndex);
        }

        // Started even without channel extras, leaving the full-screen player to choose.
        activity.startActivity(intent);

        // 触发回调
        if (enterFullScreenListener != null) {
            // The listener runs after startActivity has been called.
            enterFullScreenListener.onEnterFullScreen();
        }
    }

    /**
     * 将焦点设置到当前可见区域
     */
    public boolean focusLiveWindowOrOverlay() {
        // 优先检查VIP遮罩是否可见
        if (isVipOverlayVisible()) {
            // Sends focus to the overlay's primary button when the overlay shows, otherwise to the
            // window.
            View overlayButton = getVipOverlayPrimaryButton();
            if (overlayButton != null) {
                overlayButton.requestFocus();
                return true;
            }
        }
        // 否则聚焦到直播窗口
        if (fl_live_window != null) {
            fl_live_window.requestFocus();
            // True means a target existed, not that requestFocus succeeded.
            return true;
        }
        return false;
    }

    /**
     * 判断视图属于哪个焦点区域
     */
    public int getFocusArea(View view) {
        // Classifies a focused view: 3 for the window itself, 4 for anything inside the group
        // list, 5 for anything inside the channel list, 0 for the rest, including null and the
        // window's children.
        if (view == null) return 0;

        // 直播窗口本身
        if (view.getId() == R.id.fl_live_window) return 3;

        // 检查分组列表和频道列表
        ViewParent parent = view.getParent();
        // Walks all ancestors, so views nested inside a row are classified too.
        while (parent != null) {
            if (parent == rv_group_list) return 4;
            if (parent == rv_channel_list) return 5;
            parent = parent.getParent();
        }

        return 0;
    }

    /**
     * 获取VIP遮罩主按钮（如果存在）
     */
    public View getVipOverlayPrimaryButton() {
        // Null whenever the overlay is hidden, so callers can fall back to the window.
        if (isVipOverlayVisible()) {
            return tv_vip_overlay_btn_primary;
        }
        return null;
    }

    /**
     * 处理频道列表的 focus 事件（DPAD 键码）
     *
     * @param keyCode        按键码（如 KeyEvent.KEYCODE_DPAD_LEFT）
     * @param focusedChild   当前获得焦点的子 View
     * @return true if handled, false otherwise
     */
    public boolean handleChannelFocus(int keyCode, android.view.View focusedChild) {
        // Remote keys on the channel list: up on the first row jumps to the current group, down
        // moves one row, left and right jump five rows within bounds, and OK plays the focused
        // row. Example: with 20 channels at row 3, left goes to 0 and right to 8; at row 17 right
        // goes to 19.
        if (rv_channel_list == null || liveChannelAdapter == null) return false;

        int itemCount = liveChannelAdapter.getItemCount();

        // 获取焦点在适配器中的位置
        View itemView = findRecyclerViewItemView(focusedChild, rv_channel_list);
        // A focused view outside the list gives -1: down then goes to row 0, left to 0 and right
        // to row 4, while OK does nothing.
        final int currentAdapterPosition = itemView != null ? rv_channel_list.getChildAdapterPosition(itemView) : -1;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 在第一行按上键 -> 跳转到分组
            if (currentAdapterPosition == 0) {
                // Focus goes to the current group row, or to the list when that row is not laid
                // out.
                if (rv_group_list != null) {
                    android.view.View pickView = rv_group_list.getLayoutManager().findViewByPosition(currentGroupIndex);
                    if (pickView != null) {
                        pickView.requestFocus();
                    } else {
                        rv_group_list.requestFocus();
                    }
                }
                return true;
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // 在最后一行按下键 -> 不处理
            if (currentAdapterPosition >= itemCount - 1) {
                // Down on the last row is left to default handling.
                return false;
            }

            // 向下一个频道
            int nextPosition = currentAdapterPosition + 1;
            // The scroll starts first and focus is tried after it.
            rv_channel_list.smoothScrollToPosition(nextPosition);

            // 尝试获取焦点（可能视图尚未创建）
            rv_channel_list.postDelayed(new Runnable() {
                // After 50 ms a row not yet laid out is skipped, leaving focus where it was.
                @Override
                public void run() {
                    View view = rv_channel_list.getLayoutManager().findViewByPosition(nextPosition);
                    if (view != null) {
                        view.requestFocus();
                    }
                }
            }, 50);
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // 向左跳过5个频道
            if (rv_channel_list != null) {
                int jumpSize = 5;
                // Math.max keeps the jump from going above the first row.
                int nextPosition = Math.max(0, currentAdapterPosition - jumpSize);
                rv_channel_list.smoothScrollToPosition(nextPosition);
                rv_channel_list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = rv_channel_list.getLayoutManager().findViewByPosition(nextPosition);
                        if (view != null) {
                            view.requestFocus();
                        }
                    }
                }, 50);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 向右跳过5个频道
            if (rv_channel_list != null) {
                int jumpSize = 5;
                // Math.min keeps the jump from going past the last row.
                int nextPosition = Math.min(itemCount - 1, currentAdapterPosition + jumpSize);
                rv_channel_list.smoothScrollToPosition(nextPosition);
                rv_channel_list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = rv_channel_list.getLayoutManager().findViewByPosition(nextPosition);
                        if (view != null) {
                            view.requestFocus();
                        }
                    }
                }, 50);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // 按中心/回车键 -> 播放频道并更新选中状态
            if (currentAdapterPosition >= 0) {
                // The selection and currentChannelIndex change even when playChannel then declines
                // for login, VIP or encryption.
                int adapterPos = currentAdapterPosition;
                currentChannelIndex = adapterPos;
                liveChannelAdapter.setSelectedPosition(adapterPos);
                // playChannel applies the checks before any playback.
                playChannel(adapterPos);
            }
            return true;
        }

        return false;
    }

    /**
     * 处理数据源列表的 focus 事件（DPAD 键码）
     *
     * @param keyCode        按键码
     * @param focusedChild   当前获得焦点的子 View
     * @return true if handled, false otherwise
     */
    public boolean handleGroupFocus(int keyCode, android.view.View focusedChild) {
        // Remote keys on the group list: up goes to the window or overlay, down to the channel
        // list, left and right move the selection and load that group's channels at once, without
        // playing anything.
        if (rv_group_list == null || liveGroupAdapter == null) return false;

        int itemCount = liveGroupAdapter.getItemCount();

        // 获取焦点在适配器中的位置
        View itemView = findRecyclerViewItemView(focusedChild, rv_group_list);
        // A focused view outside the list gives -1, which makes left do nothing and right go to
        // group 0.
        final int currentAdapterPosition = itemView != null ? rv_group_list.getChildAdapterPosition(itemView) : -1;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 按上键 -> 聚焦直播小窗或遮罩
            if (focusLiveWindowOrOverlay()) {
                // false lets the activity handle up when neither window nor overlay exists.
                return true; // 成功获取焦点
            }
            return false; // 未获取焦点，返回false让活动处理
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // 按下键 -> 焦点移到频道列表
            if (rv_channel_list != null && liveChannelAdapter != null
                    && liveChannelAdapter.getItemCount() > 0) {
                // 尝试获取当前选中的频道
                View channelView = rv_channel_list.getLayoutManager().findViewByPosition(currentChannelIndex);
                // currentChannelIndex is the remembered channel of the group now loaded; if its
                // row is off screen, the first row or the list takes focus.
                if (channelView != null) {
                    channelView.requestFocus();
                } else {
                    // 如果当前选中频道不可见，聚焦到第一个
                    View firstChannel = rv_channel_list.getLayoutManager().findViewByPosition(0);
                    if (firstChannel != null) {
                        firstChannel.requestFocus();
                    } else {
                        rv_channel_list.requestFocus();
                    }
                }
                return true; // 拦截事件，不让系统处理
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // 在分组中左移
            if (currentAdapterPosition > 0) {
                // Left is handled only above the first group.
                int nextPosition = currentAdapterPosition - 1;
                // Moving left or right changes the highlighted group and loads its channels, as
                // the click listener does.
                loadChannelsByGroup(nextPosition);
                // loadChannelsByGroup has already set currentGroupIndex to nextPosition, which the
                // delayed focus below uses.
                liveGroupAdapter.setSelectedPosition(nextPosition);
                rv_group_list.smoothScrollToPosition(nextPosition);
                rv_group_list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 50 ms of smooth scrolling the new group's row is focused if it is
                        // laid out.
                        android.view.View pickView = rv_group_list.getLayoutManager().findViewByPosition(currentGroupIndex);
                        if (pickView != null) {
                            pickView.requestFocus();
                        }
                    }
                }, 50);
                return true;
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 在分组中右移
            if (currentAdapterPosition < itemCount - 1) {
                // Right is handled only below the last group.
                int nextPosition = currentAdapterPosition + 1;
                loadChannelsByGroup(nextPosition);
                liveGroupAdapter.setSelectedPosition(nextPosition);
                rv_group_list.smoothScrollToPosition(nextPosition);
                rv_group_list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.view.View pickView = rv_group_list.getLayoutManager().findViewByPosition(currentGroupIndex);
                        if (pickView != null) {
                            pickView.requestFocus();
                        }
                    }
                }, 50);
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * 隐藏小窗加载动画
     */
    public void hideSmallPlayerLoading() {
        // The frame animation stops before the view hides, so it does not keep running out of
        // sight.
        if (pb_live_loading != null) {
            Drawable drawable = pb_live_loading.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
            pb_live_loading.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化直播列表（分组和频道）
     */
    public void initLiveList() {
        // 1. 初始化分组列表
        if (rv_group_list != null) {
            // 使用 LinearLayoutManager
            LinearLayoutManager groupLayoutManager = new LinearLayoutManager(activity);
            // Builds both lists and their adapters over liveGroups and liveChannels; the
            // RecyclerViews themselves refuse focus so rows take it.
            groupLayoutManager.setInitialPrefetchItemCount(10); // 预加载分组
            rv_group_list.setLayoutManager(groupLayoutManager);
            // With the list unfocusable, remote focus lands on rows.
            rv_group_list.setFocusable(false); // RecyclerView 本身不获取焦点
            rv_group_list.setFocusableInTouchMode(false);

            // 设置缓存
            rv_group_list.setItemViewCacheSize(20);

            // The adapter is given liveGroups, which later updates change in place.
            liveGroupAdapter = new LiveGroupAdapter(activity, liveGroups);
            liveGroupAdapter.setHasStableIds(true); // 启用稳定 ID
            rv_group_list.setAdapter(liveGroupAdapter);

            // 设置点击事件
            liveGroupAdapter.setOnItemClickListener(new LiveGroupAdapter.OnItemClickListener() {
                // A group click selects the group and loads its channels without starting
                // playback.
                @Override
                public void onItemClick(int position) {
                    // Set before loadChannelsByGroup, which records the channel position under the
                    // group being left.
                    currentGroupIndex = position;
                    liveGroupAdapter.setSelectedPosition(position);
                    loadChannelsByGroup(position);
                }
            });
        }

        // 2. 初始化频道列表
        if (rv_channel_list != null) {
            // 使用 LinearLayoutManager
            LinearLayoutManager channelLayoutManager = new LinearLayoutManager(activity);

            // 预加载 15 个 item
            channelLayoutManager.setInitialPrefetchItemCount(15);

            // 优化 recycle 行为
            channelLayoutManager.setRecycleChildrenOnDetach(true);

            // The channel list is set up like the group list, with a larger view cache.
            rv_channel_list.setLayoutManager(channelLayoutManager);
            rv_channel_list.setFocusable(false); // RecyclerView 本身不获取焦点
            rv_channel_list.setFocusableInTouchMode(false);

            // 增加预缓存的 View 数量
            rv_channel_list.setItemViewCacheSize(30);

            // The adapter is given liveChannels, which loadChannelsByGroup and
            // restoreLiveSelection change in place.
            liveChannelAdapter = new LiveChannelAdapter(activity, liveChannels);
            liveChannelAdapter.setHasStableIds(true); // 启用稳定 ID，减少不必要的更新
            rv_channel_list.setAdapter(liveChannelAdapter);

            // 设置点击事件
            liveChannelAdapter.setOnItemClickListener(new LiveChannelAdapter.OnItemClickListener() {
                // A channel click plays through playChannel with all its checks.
                @Override
                public void onItemClick(int position) {
                    // Set before playChannel, so the selection moves even when playback is
                    // refused.
                    currentChannelIndex = position;
                    liveChannelAdapter.setSelectedPosition(position);
                    playChannel(position);
                }
            });
        }
    }

    /**
     * 初始化首页小窗直播播放器（IjkVideoView 和 WebView）
     */
    public void initSmallPlayer() {
        // Rebuilds the player stack inside fl_live_video_container; without the container there is
        // nothing to build.
        if (fl_live_video_container == null) {
            return;
        }

        // 如果已经初始化，先释放旧的播放器
        if (isSmallPlayerInitialized && iVV_small != null) {
            // An existing player is released first, which also tears down the WebView, mask and
            // click layer.
            Logger.d("HomeActivity", "initSmallPlayer: 释放旧播放器");
            releaseSmallPlayer();
        }

        // 清空容器
        fl_live_video_container.removeAllViews();

        // Any exception in the Ijk setup leaves isSmallPlayerInitialized false, so playLiveUrl
        // gives up.
        try {
            // ========== IJK 播放器初始化 ==========
            // 1. 创建 HUD 视图（TableLayout）
            TableLayout hudView = new TableLayout(activity);
            // The HUD table goes first, so it sits under the video.
            FrameLayout.LayoutParams hudParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            hudView.setLayoutParams(hudParams);
            hudView.setVisibility(View.GONE); // 默认隐藏 HUD

            // 先添加 HUD（底层），再添加 IjkVideoView（上层）
            fl_live_video_container.addView(hudView);

            // 2. 创建 IjkVideoView
            iVV_small = new IjkVideoView(activity);
            // The video view takes no focus, which stays on the window for remote keys.
            iVV_small.setFocusable(false);
            iVV_small.setFocusableInTouchMode(false);
            iVV_small.clearFocus();

            FrameLayout.LayoutParams ijkParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            iVV_small.setLayoutParams(ijkParams);

            // 3. 配置 IJK 播放器
            iVV_small.setHudView(hudView);

            // 4. Android 5.0 以下指定渲染器
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                iVV_small.setRender(1);
            }

            // 5. 根据用户设置选择解码模式
            int mIsHwDecode = "软解码".equals(activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getString("live_decode", "")) ? 0 : 1;
            // Same decoding rule as applyUserDecodeMode: anything but soft decoding means hardware
            // decoding.
            if (mIsHwDecode == 1) {
                iVV_small.setDecode(true);
                isSmallPlayerHwDecode = true; // 保存当前硬解码状态
                Logger.d("HomeActivity", "小窗播放器：硬解码模式（用户设置）");
            } else if (mIsHwDecode == 0) {
                iVV_small.setDecode(false);
                isSmallPlayerHwDecode = false; // 保存当前硬解码状态
                Logger.d("HomeActivity", "小窗播放器：软解码模式（用户设置）");
            }

            // 6. 添加到容器
            fl_live_video_container.addView(iVV_small);

            // ========== WebView 创建（用于网页直播）==========
            try {
                // 读取调试相关配置
                SharedPreferences sp = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
                // The debug flags are read here, on each build, from integer preferences.
                debugMode = sp.getInt("debug_mode", 0) == 1;
                webviewDebug = sp.getInt("webview_debug", 0) == 1;
                // Mask default 1: the black mask covers web-live pages unless turned off.
                hideWebLiveLoading = sp.getInt("weblive_hide_loading", 1) == 1;

                Logger.d("HomeLive", "网页直播配置: debugMode=" + debugMode + ", webviewDebug=" + webviewDebug + ", hideWebLiveLoading=" + hideWebLiveLoading);

                // 创建 WebView 并配置为直播模式
                smallWebView = WebViewFactory.create(activity);
                // WebLivePlayerHelper applies its live-playback settings to the new WebView.
                WebLivePlayerHelper.configureWebViewForLive(smallWebView);

                // WebView远程调试（仅在debugMode和webviewDebug都为true时启用）
                if (debugMode && webviewDebug) {
                    // The enable call is wrapped because any failure there is only logged.
                    try {
                        WebView.setWebContentsDebuggingEnabled(true);
                        Logger.d("HomeLive", "WebView远程调试已启用（chrome://inspect）");
                    } catch (Throwable e) {
                        Logger.w("HomeLive", "启用WebView远程调试失败: " + e.getMessage());
                    }
                }
                
                // 获取View并添加到容器
                android.view.View webViewView = smallWebView.getView();
                // A wrapper without a view leaves no mask or click layer either, and web-live
                // plays then only toggle the remaining views.
                if (webViewView != null) {
                    webViewView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    // The page takes no focus, so remote keys stay with the window.
                    webViewView.setFocusable(false);
                    webViewView.setFocusableInTouchMode(false);
                    webViewView.setVisibility(View.GONE); // 默认隐藏
                    fl_live_video_container.addView(webViewView);
                    Logger.d("HomeActivity", "小窗WebView已创建（默认隐藏）");

                    // 创建全屏黑色遮罩视图
                    smallWebLiveMaskView = new View(activity);
                    // Pure black matches the look of a player that has not started yet.
                    smallWebLiveMaskView.setBackgroundColor(0xFF000000); // 纯黑色
                    FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    smallWebLiveMaskView.setLayoutParams(maskParams);
                    smallWebLiveMaskView.setVisibility(View.GONE); // 默认隐藏
                    // Taps pass through the mask to the click layer below it.
                    smallWebLiveMaskView.setClickable(false); // 不拦截点击
                    smallWebLiveMaskView.setFocusable(false);
                    fl_live_video_container.addView(smallWebLiveMaskView);

                    // 创建透明点击拦截层（覆盖整个容器）
                    smallWebLiveClickLayer = new View(activity);
                    // Fully transparent, so it only catches taps without covering the picture.
                    smallWebLiveClickLayer.setBackgroundColor(0x00000000); // 透明背景
                    smallWebLiveClickLayer.setVisibility(View.GONE); // 默认隐藏
                    smallWebLiveClickLayer.setFocusable(false);
                    smallWebLiveClickLayer.setFocusableInTouchMode(false);
                    // Consumes taps so the web page never receives them.
                    smallWebLiveClickLayer.setClickable(true); // 拦截点击事件
                    // A tap opens full screen unless the login or VIP overlay shows.
                    smallWebLiveClickLayer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 检查VIP overlay是否已显示，如果已显示则不进入全屏
                            if (ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                                return; // 已有VIP页面显示，不进入全屏
                            }
                            enterFullScreenLive();
                        }
                    });
                    // 添加到容器（在WebView之后，确保在WebView上层）
                    fl_live_video_container.addView(smallWebLiveClickLayer, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                }
            } catch (Exception e) {
                Logger.e("HomeActivity", "创建小窗WebView失败: " + e.getMessage());
                // A null WebView sends later web-live channels to the full-screen player.
                smallWebView = null;
            }

            // ========== 设置 IJK 播放器监听器 ==========
            iVV_small.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                // onPrepared marks the stream ready, cancels the timeout and hides the spinner and
                // error.
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // 检查播放器是否已释放（防止在播放器释放后访问）
                    if (iVV_small == null) {
                        // A callback from a player already released (its release runs 300 ms
                        // later) is ignored.
                        Logger.d("HomeActivity", "小窗播放器已释放，忽略onPrepared");
                        return;
                    }
                    Logger.d("HomeActivity", "小窗播放器准备完成");
                    // With isPrepared true, a timeout that still fires does nothing.
                    isPrepared = true;

                    // 取消超时检测
                    playTimeoutHandler.removeCallbacks(playTimeoutRunnable);

                    // 隐藏loading，隐藏之前创建的错误提示
                    hideSmallPlayerLoading();
                    hideLiveError(); // 确保移除之前创建的错误视图

                    // 更新状态
                    isSmallPlayerPlaying = true;

                    // 更新线路信息
                    updateLineInfo();
                }
            });

            // On error the timeout is cancelled and the next line is tried; with none left the
            // error panel and preview image show.
            iVV_small.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // 检查播放器是否已释放（防止在播放器释放后访问）
                    if (iVV_small == null) {
                        Logger.d("HomeActivity", "小窗播放器已释放，忽略onError");
                        return true; // 返回true表示已处理
                    }
                    // The decode mode is logged because errors may depend on it.
                    Logger.e("HomeActivity", "小窗播放器错误: what=" + what + ", extra=" + extra +
                               " 解码模式=" + (isSmallPlayerHwDecode ? "硬解" : "软解"));
                    playTimeoutHandler.removeCallbacks(playTimeoutRunnable);

                    // 尝试切换下一条线路
                    if (tryNextLine()) {
                        // tryNextLine has already started the new line and its timeout.
                        Logger.d("HomeActivity", "播放出错，自动切换线路");
                        return true;
                    }

                    // 所有线路都失败
                    hideSmallPlayerLoading();
                    // The player keeps its state, so the next playLiveUrl starts without a delayed
                    // restart.
                    isSmallPlayerPlaying = false;
                    showLiveError("播放失败", "所有线路均无法播放，请切换频道");

                    // 显示预览图
                    if (iv_live_preview != null) {
                        iv_live_preview.setVisibility(View.VISIBLE);
                    }

                    return true; // 已处理错误
                }
            });

            // Buffering start shows the spinner and buffering end hides it; all info codes are
            // reported as handled.
            iVV_small.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    // 检查播放器是否已释放（防止在播放器释放后访问）
                    if (iVV_small == null) {
                        return true; // 返回true表示已处理
                    }
                    // Only these two info codes are acted on.
                    if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        showSmallPlayerLoading();
                    } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        hideSmallPlayerLoading();
                    }
                    return true;
                }
            });

            // Set last, so a failure above leaves the player marked as not built.
            isSmallPlayerInitialized = true;
            Logger.d("HomeActivity", "小窗播放器初始化完成");

        } catch (Exception e) {
            Logger.e("HomeActivity", "小窗播放器初始化失败: " + e.getMessage());
            Logger.e("捕获异常", e);
        }
    }

    /**
     * Binds every view by id, then builds the overlay and sets up the selector, key and click
     * handlers and the lists; the overlay needs fl_live_window bound first.
     */
    public void initViews() {
        tv_category_live = activity.findViewById(R.id.tv_category_live);
        fl_live_window = activity.findViewById(R.id.fl_live_window);
        fl_live_video_container = activity.findViewById(R.id.fl_live_video_container);
        iv_live_preview = activity.findViewById(R.id.iv_live_preview);

        ll_live_indicator = activity.findViewById(R.id.ll_live_indicator);
        tv_live_status = activity.findViewById(R.id.tv_live_status);
        tv_channel_name = activity.findViewById(R.id.tv_channel_name);
        tv_current_program = activity.findViewById(R.id.tv_current_program);
        tv_next_program = activity.findViewById(R.id.tv_next_program);
        pb_live_loading = activity.findViewById(R.id.pb_live_loading);

        rv_group_list = activity.findViewById(R.id.rv_group_list);
        rv_channel_list = activity.findViewById(R.id.rv_channel_list);

        iv_channel_logo = activity.findViewById(R.id.iv_channel_logo);

        btn_switch_interface = activity.findViewById(R.id.btn_switch_interface);
        btn_switch_line = activity.findViewById(R.id.btn_switch_line);

        tv_live_toast = activity.findViewById(R.id.tv_live_toast);

        ll_live_error = activity.findViewById(R.id.ll_live_error);
        tv_live_error_title = activity.findViewById(R.id.tv_live_error_title);
        tv_live_error_msg = activity.findViewById(R.id.tv_live_error_msg);

        // The overlay is built before its listeners are used, though the handlers set below read
        // it only when events arrive.
        createVipOverlay();
        setupFocusSelector();
        setupLiveWindowClick();
        initLiveList();
    }

    /**
     * Makes the group current: it saves the outgoing group's channel index, rebuilds liveChannels
     * from the category list, restores the remembered channel for the new group (else 0), clears
     * the highlight, scrolls and refreshes the info panel, without playing. Example: leaving group
     * 0 at channel 4 for group 2 and coming back selects channel 4 again.
     */
    public void loadChannelsByGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= liveGroups.size()) {
            return;
        }

        // The position is saved under the group being left, before currentGroupIndex changes.
        if (currentChannelIndex >= 0) {
            groupChannelPositions.put(this.currentGroupIndex, this.currentChannelIndex);
        }

        // The group at groupPosition is looked up by name in channelsByCategory, so a name missing
        // from the map gives an empty list.
        this.currentGroupIndex = groupPosition;
        String categoryName = liveGroups.get(groupPosition).getName();
        List<LiveApiHelper.LiveChannel> channels = channelsByCategory.get(categoryName);

        List<LiveChannel> result = new ArrayList<>();
        if (channels != null) {
            // The channel number shown starts at 1.
            int index = 1;
            for (LiveApiHelper.LiveChannel ch : channels) {
                // A channel with no lines gets an empty URL; playLiveUrl then logs and returns.
                String url = ch.lines.isEmpty() ? "" : ch.lines.get(0).url;
                boolean isEncrypted = LiveApiHelper.isCategoryEncrypted(ch.categoryId);
                boolean isUnlocked = LiveApiHelper.isCategoryUnlocked(ch.categoryId);

                LiveChannel channel = new LiveChannel(
                    String.valueOf(index),
                    ch.name,
                    url,
                    ch.logo,
                    ch.vip,
                    ch.vipLevel,
                    ch.trialEnabled,
                    ch.trialTime,
                    ch.categoryId,
                    isEncrypted,
                    isUnlocked
                );

                // Remaining lines are added through addLine, which drops empty and duplicate URLs,
                // so a channel can show fewer lines than its source.
                for (int i = 1; i < ch.lines.size(); i++) {
                    channel.addLine(ch.lines.get(i).url);
                }

                result.add(channel);
                index++;
            }
        }

        // Cleared and refilled in place, never replaced.
        liveChannels.clear();
        liveChannels.addAll(result);

        // A remembered index is not checked against the new list; readers check bounds.
        int restorePosition = 0;
        if (groupChannelPositions.containsKey(groupPosition)) {
            restorePosition = groupChannelPositions.get(groupPosition);
        }
        this.currentChannelIndex = restorePosition;

        if (liveChannelAdapter != null) {
            // -1 means no row is highlighted until a channel of this group plays.
            liveChannelAdapter.setSelectedPosition(-1);
            liveChannelAdapter.notifyDataSetChanged();

            // Scrolls to the remembered row, or to the top when there is none.
            if (rv_channel_list != null && restorePosition > 0) {
                rv_channel_list.scrollToPosition(restorePosition);
            } else if (rv_channel_list != null) {
                rv_channel_list.scrollToPosition(0);
            }
        }

        // The info panel changes at once, even though the stream does not.
        updateLiveInfo();
    }

    /**
     * Starts the main data load with three outcomes: a direct channel list, a failure that falls
     * back to default data, or interface mode with a list of sources of which one is then loaded.
     */
    public void loadLiveData() {
        Logger.d("HomeActivity", "开始加载直播数据");
        // The callbacks may arrive on another thread, which is why each view change is posted with
        // runOnUiThread.
        LiveApiHelper.loadLiveData(activity, new LiveApiHelper.LiveDataCallback() {
            @Override
            public void onSuccess(List<LiveApiHelper.LiveChannel> channels, String source) {
                Logger.d("HomeActivity", "直播数据加载成功，共 " + channels.size() + " 个频道");
                // The flat list and the category map are filled on the callback's thread, before
                // the UI hop.
                allLiveChannels.clear();
                allLiveChannels.addAll(channels);
                // Grouping runs before updateLiveGroupsUI so the groups are built from the new
                // channels.
                groupChannelsByCategory(channels);

                // The screen may have closed before the answer; the null adapter test below
                // catches that.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveGroupAdapter == null) return; // the screen was closed (onDestroy) before the answer came
                        updateLiveGroupsUI();
                        // The first load chooses and possibly plays a channel; later loads only
                        // restore when the live page shows.
                        if (isFirstLivePlay) {
                            if (!liveGroups.isEmpty()) {
                                currentGroupIndex = 0;
                                currentChannelIndex = 0;
                                lastFocusedGroupIndex = 0;
                                lastFocusedChannelIndex = 0;
                                liveGroupAdapter.setSelectedPosition(0);
                                loadChannelsByGroup(0);
                                // May move to the saved group and channel before the autoplay
                                // decision.
                                restoreSavedPosition();

                                if (!liveChannels.isEmpty() && isLivePageVisible()) {
                                    if (shouldAutoPlayAfterLoad()) {
                                        playChannel(currentChannelIndex);
                                    }
                                }
                            }
                            // Cleared even when the list was empty.
                            isFirstLivePlay = false;
                        } else {
                            if (isLivePageVisible()) {
                                restoreLiveSelection();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                Logger.e("HomeActivity", "直播数据加载失败: " + error);
                // The fallback runs on the UI thread because it changes the adapters.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDefaultLiveData();
                    }
                });
            }

            @Override
            public void onInterfaceMode(List<LiveApiHelper.InterfaceSource> interfaces) {
                Logger.d("HomeActivity", "直播接口模式，共 " + interfaces.size() + " 个接口源");
                // The list is replaced with the sources just received.
                interfaceSources.clear();
                interfaceSources.addAll(interfaces);
                // Interface mode changes several paths: permission checks, the interface button
                // and the per-source autoplay rule.
                isInterfaceMode = true;
                // The shared index, set by the full-screen player or an earlier switch, picks the
                // starting source.
                currentInterfaceIndex = LiveApiHelper.getCurrentSourceIndex();
                // An index outside the list falls back to the first source.
                if (currentInterfaceIndex < 0 || currentInterfaceIndex >= interfaces.size()) {
                    currentInterfaceIndex = 0;
                }
                // With no sources nothing is loaded and the lists stay empty.
                if (!interfaces.isEmpty()) {
                    loadLiveFromInterface(interfaces.get(currentInterfaceIndex));
                }
            }
        });
    }

    // ==================== Lifecycle ====================

    public void onDestroy() {
        // Pending timers go first so none fires on released views.
        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
        playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
        // null removes every callback and message from the web handler.
        smallWebLiveHandler.removeCallbacksAndMessages(null);
        // releaseSmallPlayer runs after the timeout handler was cleared, so the 300 ms player
        // release it posts still runs.
        releaseSmallPlayer();
        // Pairs with the registration done in the constructor.
        unregisterLiveVoiceReceiver();
        if (liveGroupAdapter != null) {
            // Nulling the adapters is the signal pending load callbacks test before touching the
            // UI.
            liveGroupAdapter.setOnItemClickListener(null);
            liveGroupAdapter = null;
        }
        if (liveChannelAdapter != null) {
            liveChannelAdapter.setOnItemClickListener(null);
            liveChannelAdapter = null;
        }
        if (rv_group_list != null) {
            rv_group_list.setAdapter(null);
        }
        if (rv_channel_list != null) {
            rv_channel_list.setAdapter(null);
        }
        // The lists are emptied only after the adapters were detached.
        if (liveGroups != null) {
            liveGroups.clear();
        }
        if (liveChannels != null) {
            liveChannels.clear();
        }
    }

    public void onResume() {
        // Tells VoiceCommandHelper whether the live page is on screen when the home screen
        // returns.
        VoiceCommandHelper.setLiveWindowVisible(isLivePageVisible());
        // A source switched in the full-screen player (it sets the shared index) is loaded here,
        // and its first load takes the group, channel and line that the player handed back.
        int sharedSource = LiveApiHelper.getCurrentSourceIndex();
        // A source changed in the full-screen player is loaded here; the switch can be refused for
        // lack of permission, and then the normal path below runs.
        if (isInterfaceMode && sharedSource != currentInterfaceIndex) {
            // Cleared so the new source's first load restores the position the player handed back.
            savedPositionRestored = false;
            switchInterfaceSource(sharedSource);
            // The load just started will play, so the return flag is cleared and nothing else runs
            // here.
            if (currentInterfaceIndex == sharedSource) {
                // Reset so a later resume does not run syncChannelFromLivePlayer for the position
                // this load restores.
                SharePreferenceDataUtil.setSharedIntData(activity, "LIVE", 0);
                return;
            }
        }
        if (isInterfaceMode && interfaceSources != null && !interfaceSources.isEmpty()
                && currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
            // shouldAutoPlayAfterLoad shows the overlay itself when it refuses.
            if (shouldAutoPlayAfterLoad()) {
                isAuthPassed = true;
                hideVipOverlay();
                // A flag of 1 marks a return from the full-screen player, which
                // syncChannelFromLivePlayer reads and clears.
                if (SharePreferenceDataUtil.getSharedIntData(activity, "LIVE", 0) == 1) {
                    syncChannelFromLivePlayer();
                } else if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                    doPlayChannel(currentChannelIndex);
                }
            } else if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                // Refused: playChannel is called so its own checks decide which overlay to show.
                Logger.d("HomeActivity", "onResume: 权限不足且覆盖层可能未展示，执行playChannel走完整权限检查");
                playChannel(currentChannelIndex);
            }
            // Interface mode ends here; the rest handles direct data.
            return;
        }

        // Direct data has no source permission, so the overlay is hidden here without a login
        // check.
        isAuthPassed = true;
        allVipInterfaceNoAuth = false;
        hideVipOverlay();

        // Same return flag as in interface mode.
        int liveType = SharePreferenceDataUtil.getSharedIntData(activity, "LIVE", 0);
        if (liveType == 1) {
            syncChannelFromLivePlayer();
        } else {
            if (!isSmallPlayerInitialized && currentChannelIndex >= 0
                    && liveChannels != null && currentChannelIndex < liveChannels.size()) {
                // onStop released the player, so it is rebuilt and the current channel starts
                // through playLiveUrl directly, without playChannel's checks.
                Logger.d("HomeActivity", "onResume: 播放器已释放，重新初始化");
                initSmallPlayer();
                LiveChannel ch = liveChannels.get(currentChannelIndex);
                // The channel's current line is the one played.
                playLiveUrl(ch.getUrl(), ch.getName());
            } else if (!isSmallPlayerPlaying && isSmallPlayerInitialized) {
                // Before the first load has run, a built but idle player is only restarted;
                // afterwards restoreLiveSelection reloads the group and replays through
                // playChannel.
                if (isFirstLivePlay) {
                    resumeSmallPlayer();
                } else {
                    restoreLiveSelection();
                }
            }
        }
    }

    public void onStop() {
        if (isSmallPlayerInitialized) {
            Logger.d("HomeActivity", "onStop: 释放小窗播放器以节省内存");
            // Releasing on stop frees the decoder and WebView while the screen is hidden; onResume
            // rebuilds them.
            releaseSmallPlayer();
        }
    }

    // ==================== Playback ====================

    public void pauseSmallPlayer() {
        // Pauses only a playing IjkVideoView; a web-live page keeps running.
        if (isSmallPlayerInitialized && iVV_small != null && isSmallPlayerPlaying) {
            Logger.d("HomeActivity", "暂停小窗播放器");
            iVV_small.pause();
            isSmallPlayerPlaying = false;
        }
    }

    /**
     * Plays the channel at position.
     * Requires a logged-in user; in interface mode a VIP interface also needs
     * permission, otherwise the VIP overlay is shown instead of playing.
     */
    public void playChannel(int position) {
        // The checks run in order: login, interface VIP permission, then category encryption, and
        // each failure shows its prompt and returns without playing.
        if (position < 0 || position >= liveChannels.size()) {
            return;
        }

        // Taken before the checks, since the encryption check reads its flags.
        LiveChannel channel = liveChannels.get(position);

        // 1. Login check
        String loginUser = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE)
                .getString("userName", null);
        if (TextUtils.isEmpty(loginUser)) {
            Logger.w("HomeActivity", "直播需登录，当前未登录");
            showVipOverlay("请先登录", "登录后即可观看直播内容", "登录");
            return;
        }

        // 2. Interface-level VIP check
        if (isInterfaceMode && currentInterfaceIndex >= 0
                && currentInterfaceIndex < interfaceSources.size()) {
            LiveApiHelper.InterfaceSource curSrc = interfaceSources.get(currentInterfaceIndex);
            if (curSrc.isVipInterface()) {
                LiveApiHelper.InterfacePermissionResult permResult =
                        LiveApiHelper.checkInterfacePermission(curSrc);
                if (!permResult.allowed) {
                    Logger.w("HomeActivity", "播放接口 " + curSrc.name
                            + " 权限不足: " + permResult.reason);
                    showVipOverlay("开通会员",
                            "「" + curSrc.name + "」为会员专属线路，开通VIP后即可观看", "开通会员");
                    return;
                }
            }
        }

        // 3. Encrypted category: its password unlocks it first
        if (channel.isCategoryEncrypted() && !channel.isCategoryUnlocked()) {
            // The password prompt is for the current group, which holds this channel.
            showEncryptPasswordDialog(currentGroupIndex, liveGroups.get(currentGroupIndex).getName());
            return;
        }

        // 4. Auth passed
        isAuthPassed = true;
        // All checks passed, so any overlay from an earlier refusal is hidden before playback.
        allVipInterfaceNoAuth = false;
        hideVipOverlay();
        Logger.i("HomeActivity", "接口级会员模式，开始播放: " + channel.getName());

        // doPlayChannel does the selection, saving and playback.
        doPlayChannel(position);
    }

    /**
     * Starts playback on the small (embedded) player for a given channel.
     * Web live URLs go to the small web live player; an uninitialized player
     * is initialized first.
     */
    public void playLiveUrl(String playUrl, String channelName) {
        // Builds the player when needed; if building fails, nothing plays.
        if (!isSmallPlayerInitialized || iVV_small == null) {
            Logger.w("HomeActivity", "小窗播放器未初始化，尝试自动初始化");
            initSmallPlayer();
            if (!isSmallPlayerInitialized || iVV_small == null) {
                Logger.e("HomeActivity", "小窗播放器初始化失败，无法播放");
                return;
            }
        }

        // An empty URL, such as a channel without lines, is only logged.
        if (playUrl == null || playUrl.isEmpty()) {
            Logger.e("HomeActivity", "播放地址为空");
            return;
        }

        // Web-live URLs go to the WebView, with no Ijk timeout posted.
        if (WebLivePlayerHelper.isWebLiveUrl(playUrl)) {
            Logger.d("HomeActivity", "小窗播放网页直播: " + playUrl);
            playSmallWebLive(playUrl, channelName, currentChannelIndex);
            return;
        }

        // A stream URL after web live first tears the web page down and shows the IjkVideoView
        // again.
        if (isSmallWebLiveMode) {
            stopSmallWebLive();
        }

        Logger.d("HomeActivity", "开始播放: " + channelName + " - " + playUrl
                + " 解码=" + (isSmallPlayerHwDecode ? "硬解" : "软解"));
        // The spinner shows until onPrepared or buffering end hides it.
        showSmallPlayerLoading();
        hideLiveError();

        // The preview image is hidden so the video surface can show.
        if (iv_live_preview != null) {
            iv_live_preview.setVisibility(View.GONE);
        }

        // A running stream is stopped and the new path starts 100 ms later; meanwhile
        // isSmallPlayerPlaying stays false.
        if (isSmallPlayerPlaying) {
            iVV_small.stopPlayback();
            isSmallPlayerPlaying = false;
            // postDelayed on the old view still runs after a release, which is why the runnable
            // checks the field again.
            iVV_small.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A release or hidden page in those 100 ms cancels the start.
                    if (iVV_small != null && isLivePageVisible()) {
                        iVV_small.setVideoPath(playUrl);
                        iVV_small.start();
                        isSmallPlayerPlaying = true;
                    } else {
                        Logger.d("HomeActivity", "延迟播放取消：小窗已释放或不可见");
                    }
                }
            }, 100);
        } else {
            iVV_small.setVideoPath(playUrl);
            iVV_small.start();
            isSmallPlayerPlaying = true;
        }

        // The status reads live as soon as the start is requested, before preparation.
        if (tv_live_status != null) {
            tv_live_status.setText("直播中");
        }
        // The stream counts as unprepared until onPrepared.
        isPrepared = false;

        // Schedule play timeout detection
        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
        playTimeoutHandler.postDelayed(playTimeoutRunnable, getPlayTimeoutMs(playUrl));
    }

    /**
     * Releases the small player and clears all live data.
     */
    public void release() {
        // Besides the player, it empties all channel and group data; the voice receiver stays
        // registered.
        releaseSmallPlayer();
        liveGroups.clear();
        liveChannels.clear();
        allLiveChannels.clear();
        channelsByCategory.clear();
    }

    /**
     * 释放小窗播放器
     */
    public void releaseSmallPlayer() {
        // Cancels all timers, tears down the WebView, mask and click layer, then detaches and
        // pauses the IjkVideoView and releases it 300 ms later on the timeout handler.
        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
        playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
        // 停止直播网页模式的超时机制
        if (smallWebLiveTimeoutRunnable != null) {
            // Nulled so no later removal targets an old watchdog.
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
            smallWebLiveTimeoutRunnable = null;
        }
        // The poll count resets with the poll.
        smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);
        smallWebLiveReadyCheckCount = 0; // 重置轮询计数
        isPrepared = false;
        // 如果正在直播网页模式，停止并销毁
        if (isSmallWebLiveMode) {
            // Stops the web page before the WebView is destroyed.
            stopSmallWebLive();
        }
        // The WebView is removed from its parent before destroy and the field is nulled even when
        // destroy throws.
        if (smallWebView != null) {
            try {
                smallWebView.stopLoading();
                View webView = smallWebView.getView();
                if (webView != null && webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                // After destroy the wrapper is not used again.
                smallWebView.destroy();
            } catch (Exception e) {
                Logger.e("HomeActivity", "销毁小窗WebView失败: " + e.getMessage());
            }
            smallWebView = null;
        }
        // The mask and click layer are removed so the next initSmallPlayer adds fresh ones.
        if (smallWebLiveMaskView != null && smallWebLiveMaskView.getParent() != null) {
            ((ViewGroup) smallWebLiveMaskView.getParent()).removeView(smallWebLiveMaskView);
            smallWebLiveMaskView = null;
        }
        // 移除点击拦截层
        if (smallWebLiveClickLayer != null && smallWebLiveClickLayer.getParent() != null) {
            ((ViewGroup) smallWebLiveClickLayer.getParent()).removeView(smallWebLiveClickLayer);
            smallWebLiveClickLayer = null;
        }
        // 再次清理超时 Runnable
        if (smallWebLiveTimeoutRunnable != null) {
            // Checked a second time because stopSmallWebLive above may have run with the field
            // set.
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
            smallWebLiveTimeoutRunnable = null;
        }
        // The Ijk part runs only for a built player.
        if (isSmallPlayerInitialized && iVV_small != null) {
            Logger.d("HomeActivity", "释放小窗播放器");
            // The local reference lets the delayed release reach the player after the field is
            // nulled.
            final IjkVideoView oldPlayer = iVV_small;
            // Nulled before anything else, so listeners and delayed starts see the player as gone.
            iVV_small = null; // 立即置空，防止其他地方继续使用
            isSmallPlayerInitialized = false;
            isSmallPlayerPlaying = false;
            // 从父容器中移除
            if (oldPlayer.getParent() != null) {
                ((ViewGroup) oldPlayer.getParent()).removeView(oldPlayer);
            }
            // 先暂停出帧，稍后再释放，避免阻塞界面
            try {
                // Pausing stops frames now; the heavier release follows after 300 ms.
                if (oldPlayer.isPlaying()) {
                    oldPlayer.pause();
                }
            } catch (Throwable e) {
                Logger.e("HomeActivity", "停止出帧异常(已忽略): " + e.getMessage());
            }
            // 将release操作延迟300ms执行，让界面先响应
            playTimeoutHandler.postDelayed(new Runnable() {
                // Exceptions from the delayed release are only logged.
                @Override
                public void run() {
                    try {
                        oldPlayer.release(true);
                        Logger.d("HomeActivity", "小窗播放器延迟释放完成");
                    } catch (Throwable e) {
                        Logger.e("HomeActivity", "延迟release异常(已忽略): " + e.getMessage());
                    }
                }
            }, 300L);
        }
    }

    /**
     * 恢复直播窗口焦点
     */
    public void restoreLiveFocus() {
        // Waits 500 ms before focusing, so layout changes from returning to the screen can settle.
        if (fl_live_window != null) {
            fl_live_window.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusLiveWindowOrOverlay();
                }
            }, 500L);
        }
    }

    /**
     * 恢复直播选择
     */
    public void restoreLiveSelection() {
        // Reselects lastFocusedGroupIndex, rebuilds its channels and replays currentChannelIndex
        // through playChannel; currentChannelIndex itself is not changed here.
        Logger.d("HomeActivity", "恢复直播选择: group=" + lastFocusedGroupIndex + ", channel=" + lastFocusedChannelIndex);
        // 恢复分类选择（通过Adapter的selectedPosition字段高亮显示）
        if (liveGroupAdapter != null && lastFocusedGroupIndex >= 0 && lastFocusedGroupIndex < liveGroups.size()) {
            // 确保RecyclerView和Adapter处于正确状态
            final int groupPos = lastFocusedGroupIndex;
            // Setting the group index directly bypasses loadChannelsByGroup, so no channel
            // position is saved for the old group.
            currentGroupIndex = groupPos;
            // The highlight is applied on the next frame, after pending layout.
            if (rv_group_list != null) {
                rv_group_list.post(new Runnable() {
                    @Override
                    public void run() {
                        if (liveGroupAdapter != null) {
                            liveGroupAdapter.setSelectedPosition(groupPos);
                        }
                    }
                });
            } else {
                liveGroupAdapter.setSelectedPosition(groupPos);
            }

            // 重新加载该分类的频道
            String categoryName = liveGroups.get(lastFocusedGroupIndex).getName();
            // Built the same way as loadChannelsByGroup, but without position memory or scrolling.
            List<LiveApiHelper.LiveChannel> categoryChannels = channelsByCategory.get(categoryName);
            if (categoryChannels != null) {
                liveChannels.clear();
                int num = 1;
                for (LiveApiHelper.LiveChannel apiChannel : categoryChannels) {
                    // Lines beyond the first are added below through addLine.
                    String playUrl = apiChannel.lines.isEmpty() ? "" : apiChannel.lines.get(0).url;
                    boolean encrypted = LiveApiHelper.isCategoryEncrypted(apiChannel.categoryId);
                    boolean accessible = LiveApiHelper.isCategoryUnlocked(apiChannel.categoryId);
                    LiveChannel channel = new LiveChannel(String.valueOf(num), apiChannel.name, playUrl,
                        apiChannel.logo, apiChannel.vip, apiChannel.vipLevel, apiChannel.trialEnabled, apiChannel.trialTime, apiChannel.categoryId, encrypted, accessible);
                    // addLine drops duplicate and empty lines.
                    for (int i = 1; i < apiChannel.lines.size(); i++) {
                        channel.addLine(apiChannel.lines.get(i).url);
                    }
                    liveChannels.add(channel);
                    num++;
                }
                // 强制刷新适配器数据
                if (liveChannelAdapter != null) {
                    liveChannelAdapter.notifyDataSetChanged();
                }
            }
        }
        if (liveChannelAdapter != null && lastFocusedChannelIndex >= 0 && lastFocusedChannelIndex < liveChannels.size()) {
        }
        // 恢复播放当前选中的频道
        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            // playChannel runs all checks and may show the overlay instead of playing.
            playChannel(currentChannelIndex);
        }
    }

    /**
     * 恢复小窗播放器
     */
    public void resumeSmallPlayer() {
        // Restarts the existing path without reloading; nothing happens without a built player.
        if (isSmallPlayerInitialized && iVV_small != null) {
            Logger.d("HomeActivity", "恢复小窗播放器");
            iVV_small.start();
            isSmallPlayerPlaying = true;
        }
    }

    /**
     * Callers report the focused group and channel, which restoreLiveSelection reloads later.
     */
    public void saveFocusPosition(int groupIndex, int channelIndex) {
        this.lastFocusedGroupIndex = groupIndex;
        this.lastFocusedChannelIndex = channelIndex;
    }

    /**
     * 设置直播窗口事件
     */
    public void setupLiveWindowEvents() {
        // Sets the window's key, click and focus listeners again, replacing those from
        // setupLiveWindowClick; here down has no handler and falls to the explicit down target set
        // by updateLiveWindowNextFocusDown.
        if (fl_live_window != null) {
            // 键盘事件处理
            fl_live_window.setOnKeyListener(new View.OnKeyListener() {
                // Only key-down of OK, Enter and MENU is handled; other keys go to default
                // handling.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // OK is consumed even while the overlay blocks full screen.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            // OK键：直接进入全屏，不显示频道信息（VIP 锁定时屏蔽）
                            if (!isVipOverlayVisible()) enterFullScreenLive();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                            // 菜单键：显示直播操作菜单
                            showLiveActionMenu();
                            // MENU opens the action menu while the overlay shows too.
                            return true;
                        }
                    }
                    return false;
                }
            });
            // 触屏和鼠标点击：直接进入全屏（VIP 锁定时屏蔽）
            fl_live_window.setOnClickListener(new View.OnClickListener() {
                // Clicks are ignored while the overlay shows.
                @Override
                public void onClick(View v) {
                    if (!isVipOverlayVisible()) enterFullScreenLive();
                }
            });
            // VIP遮罩：焦点落到容器时传递给主按钮
            fl_live_window.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Focus on the window with the overlay showing moves on to the primary button.
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                        tv_vip_overlay_btn_primary.requestFocus();
                    }
                }
            });
            // 设置焦点相关属性
            fl_live_window.setClickable(true);
            // These flags are needed for the window to receive remote keys.
            fl_live_window.setFocusable(true);
            fl_live_window.setFocusableInTouchMode(true);
            // 设置初始向下导航焦点
            updateLiveWindowNextFocusDown();
        }
        // 接口源按钮配置
        if (btn_switch_interface != null) {
            // 设置向上导航目标为直播窗口
            btn_switch_interface.setNextFocusUpId(R.id.fl_live_window);
            // 设置向右导航目标为线路按钮
            if (btn_switch_line != null) {
                // Right from the interface button leads to the line button.
                btn_switch_interface.setNextFocusRightId(R.id.btn_switch_line);
            }
            // 添加按键事件处理
            btn_switch_interface.setOnKeyListener(new View.OnKeyListener() {
                // The interface button is the leftmost and lowest item: left and down play the
                // boundary animation instead of moving focus.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    // Up goes to the window or overlay; when neither exists the key is left to
                    // default handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // A false result falls through to the final return false.
                        if (focusLiveWindowOrOverlay()) return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 左侧到头，边界弹跳
                        NavButtonManager.triggerBoundaryAnimation(activity, v, NavButtonManager.BOUNDARY_LEFT);
                        // The key is consumed so focus stays on the button.
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 下键边界弹跳
                        NavButtonManager.triggerBoundaryAnimation(activity, v, NavButtonManager.BOUNDARY_DOWN);
                        // Down is consumed too.
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // OK键：仅在接口模式时弹窗选择接口
                        if (isInterfaceMode && interfaceSources != null && interfaceSources.size() > 1) {
                            // OK opens the source dialog only with more than one source, but is
                            // always consumed.
                            showInterfaceSourceDialog();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        // 线路按钮配置
        if (btn_switch_line != null) {
            // 设置向上导航目标为直播窗口
            btn_switch_line.setNextFocusUpId(R.id.fl_live_window);
            // 设置向左导航目标为换源按钮
            if (btn_switch_interface != null) {
                // Left from the line button leads to the interface button.
                btn_switch_line.setNextFocusLeftId(R.id.btn_switch_interface);
            }
            // 线路按钮键盘事件处理
            btn_switch_line.setOnKeyListener(new View.OnKeyListener() {
                // Line button keys: up to window or overlay, left to the interface button or a
                // boundary animation, down a boundary animation, right to the first group, OK the
                // line dialog.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    // Same up behaviour as the interface button.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (focusLiveWindowOrOverlay()) return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 左键：如果换源按钮可见，焦点转移到换源按钮
                        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
                            // Left moves focus only when the interface button is visible.
                            btn_switch_interface.requestFocus();
                        } else {
                            // 没有换源按钮，左侧到头，边界弹跳
                            NavButtonManager.triggerBoundaryAnimation(activity, v, NavButtonManager.BOUNDARY_LEFT);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 下键边界弹跳
                        NavButtonManager.triggerBoundaryAnimation(activity, v, NavButtonManager.BOUNDARY_DOWN);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // 右键：焦点转移到第一个分类
                        if (rv_group_list != null && liveGroupAdapter != null && liveGroupAdapter.getItemCount() > 0) {
                            // Right goes to the first group row, scrolling and retrying on the
                            // next frame when it is not laid out; with no groups the key goes to
                            // default handling.
                            RecyclerView.ViewHolder vh = rv_group_list.findViewHolderForAdapterPosition(0);
                            View target = (vh != null) ? vh.itemView : null;
                            if (target != null) {
                                target.requestFocus();
                            } else {
                                // scrollToPosition is followed by a post so the retry runs after
                                // layout.
                                rv_group_list.scrollToPosition(0);
                                rv_group_list.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder vh2 = rv_group_list.findViewHolderForAdapterPosition(0);
                                        if (vh2 != null && vh2.itemView != null) {
                                            vh2.itemView.requestFocus();
                                        }
                                    }
                                });
                            }
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // OK键：打开线路选择弹窗
                        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                            LiveChannel ch = liveChannels.get(currentChannelIndex);
                            if (ch.getLineCount() > 1) {
                                showLineSwitchDialog();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 显示直播小窗
     */
    public void showLiveViews() {
        // Makes the window and both lists visible; each missing view is skipped.
        if (fl_live_window != null) fl_live_window.setVisibility(View.VISIBLE);
        if (rv_group_list != null) rv_group_list.setVisibility(View.VISIBLE);
        if (rv_channel_list != null) rv_channel_list.setVisibility(View.VISIBLE);
    }

    /** 显示小窗播放器加载状态（转菊） */
    public void showSmallPlayerLoading() {
        // The spinner is shown and its frame animation started.
        if (pb_live_loading != null) {
            pb_live_loading.setVisibility(View.VISIBLE);
            // 启动序列帧动画
            Drawable d = pb_live_loading.getDrawable();
            if (d instanceof AnimationDrawable) {
                ((AnimationDrawable) d).start();
            }
        }
    }

    // ==================== 语音按名称切换频道 ====================

    /**
     * 根据语音识别出的频道名称匹配频道并切换播放
     * 支持三级匹配：精确匹配 → 模糊匹配（去掉台/频道后缀）→ 跨分类匹配
     *
     * @param channelName 频道名称（如"CCTV-1"、"湖南卫视"）
     */
    public void switchChannelByName(String channelName) {
        // Example: 湖南卫视台 has no exact match, so 台 is stripped and 湖南卫视 is matched by containment;
        // if that fails, all groups are searched with the full name and then the stripped one.
        if (liveChannels == null || liveChannels.isEmpty() || channelName == null || channelName.length() == 0) {
            Logger.w("LiveWindowManager", "[直播小窗语音] 无法切换: 频道列表为空或频道名为空");
            // 给用户明确的提示
            if (channelName != null && channelName.length() > 0 && activity != null && !activity.isFinishing()) {
                // The toast appears only when a name was given but no channels are loaded.
                iOSToast.show(activity, "频道数据加载中，请稍后再试");
            }
            return;
        }

        // 第一级：精确匹配 —— 当前频道列表中按频道名称查找
        int index = findChannelIndexInCurrentGroup(channelName, false);
        // Exact match in the current group wins and plays through playChannel with its checks.
        if (index >= 0) {
            Logger.d("LiveWindowManager", "[直播小窗语音] 找到频道: " + liveChannels.get(index).getName() + ", 索引=" + index);
            iOSToast.show(activity, "切换到" + liveChannels.get(index).getName());
            playChannel(index);
            return;
        }

        // 第二级：模糊匹配 —— 去掉"台"、"频道"等后缀后再匹配
        String fuzzyName = channelName.replace("台", "").replace("频道", "");
        // replace removes every occurrence of 台 and 频道, not only a trailing one; the fuzzy step
        // runs only when that changed the name and left something.
        if (fuzzyName.length() > 0 && !fuzzyName.equals(channelName)) {
            // Partial matching in the current group takes the first channel whose name contains
            // the query or is contained in it.
            index = findChannelIndexInCurrentGroup(fuzzyName, true);
            if (index >= 0) {
                Logger.d("LiveWindowManager", "[直播小窗语音] 模糊匹配到频道: " + liveChannels.get(index).getName() + ", 索引=" + index);
                iOSToast.show(activity, "切换到" + liveChannels.get(index).getName());
                playChannel(index);
                return;
            }
        }

        // 第三级：跨分类匹配 —— 先用原名查找，找不到再用去后缀的名称
        int[] result = findChannelIndexAcrossGroups(channelName);
        // The stripped name is searched across groups only when the full name found nothing.
        if (result == null && fuzzyName.length() > 0 && !fuzzyName.equals(channelName)) {
            result = findChannelIndexAcrossGroups(fuzzyName);
        }

        if (result != null) {
            // The result holds the group index and the channel's position inside that group.
            int groupIdx = result[0];
            int channelIdx = result[1];
            // 切换到目标分类
            currentGroupIndex = groupIdx;
            // The group row is highlighted and scrolled to before its channels load.
            if (liveGroupAdapter != null) {
                liveGroupAdapter.setSelectedPosition(groupIdx);
            }
            if (rv_group_list != null && rv_group_list.getLayoutManager() != null) {
                rv_group_list.smoothScrollToPosition(groupIdx);
            }
            // 加载目标分类的频道列表
            loadChannelsByGroup(groupIdx);
            // 在新分类中播放目标频道
            if (channelIdx >= 0 && channelIdx < liveChannels.size()) {
                // loadChannelsByGroup rebuilt liveChannels in category order, so the index from
                // findChannelIndexAcrossGroups points at the found channel.
                LiveChannel ch = liveChannels.get(channelIdx);
                Logger.d("LiveWindowManager", "[直播小窗语音] 跨分组命中: " + ch.getName()
                        + ", 分组=" + liveGroups.get(groupIdx).getName() + ", 索引=" + channelIdx);
                iOSToast.show(activity, "切换到" + ch.getName());
                playChannel(channelIdx);
                return;
            }
        }

        // Reached when no search found a channel, or the found position is outside the rebuilt
        // list.
        Logger.w("LiveWindowManager", "[直播小窗语音] 未找到频道: " + channelName);
        iOSToast.show(activity, "未找到频道: " + channelName);
    }

    public void switchInterfaceSource(int newSourPosition) {
        // Refused outside interface mode, for an index out of range, and for the source already
        // current.
        if (!isInterfaceMode || newSourPosition < 0 || newSourPosition >= interfaceSources.size()) return;
        if (newSourPosition == currentInterfaceIndex) return;

        LiveApiHelper.InterfaceSource targetSource = interfaceSources.get(newSourPosition);

        // VIP权限检查
        LiveApiHelper.InterfacePermissionResult permResult = LiveApiHelper.checkInterfacePermission(targetSource);
        // A source the user may not use only shows a toast; nothing changes.
        if (!permResult.allowed) {
            Logger.w("HomeActivity", "接口 " + targetSource.name + " 权限不足: " + permResult.reason);
            showInterfaceVipTip(targetSource, permResult.reason);
            return;
        }

        // Local and shared indexes change together so the full-screen player sees the same source.
        currentInterfaceIndex = newSourPosition;
        // 更新全局共享状态
        LiveApiHelper.setCurrentSourceIndex(newSourPosition);
        Logger.d("HomeActivity", "手动切换接口源[" + newSourPosition + "]: " + targetSource.name + " (vip=" + targetSource.vip + ")");

        // 切换接口后重置首次播放标志
        isFirstLivePlay = true;
        // Stops the Ijk stream while the new source loads.
        stopSmallPlayer(); // 切换接口源时停止小窗播放
        // With isFirstLivePlay true, the load's callback starts at group 0, restores the saved
        // position when allowed, and autoplays.
        loadLiveFromInterface(targetSource);
        // The interface button shows the new name at once.
        updateActionBar();
    }

    public void switchRelativeChannel(int offset) {
        // An empty list only shows a loading hint.
        if (liveChannels == null || liveChannels.isEmpty()) {
            Logger.w("LiveWindowManager", "[直播小窗语音] 无法切换: 频道列表为空");
            iOSToast.show(activity, "频道数据加载中，请稍后再试");
            return;
        }
        
        // A current index out of range, such as after clearing, is reported instead of guessed.
        if (currentChannelIndex < 0 || currentChannelIndex >= liveChannels.size()) {
            Logger.w("LiveWindowManager", "[直播小窗语音] 无法切换: 当前频道索引越界 " + currentChannelIndex);
            iOSToast.show(activity, "当前无播放频道，请先选择频道");
            return;
        }
        
        // Any index past an end goes to the other end, so LiveNext on the last of 10 channels
        // plays channel 0, LivePrev on channel 0 plays channel 9, and an offset of -3 from index 1
        // also gives the last channel.
        int newIndex = currentChannelIndex + offset;
        
        // 循环切换：到头了就从另一端开始
        if (newIndex < 0) {
            // Wraps to the last channel.
            newIndex = liveChannels.size() - 1;
        } else if (newIndex >= liveChannels.size()) {
            // Wraps to the first channel.
            newIndex = 0;
        }
        
        String direction = offset > 0 ? "下一个频道" : "上一个频道";
        
        iOSToast.show(activity, direction);
        
        // playChannel applies its checks, so a refused channel shows the overlay instead.
        playChannel(newIndex);
    }

    /**
     * Applies the group, channel and line the full-screen player left in preferences when the
     * return flag is 1, rebuilds the player and plays through playLiveUrl, without playChannel's
     * login check, then clears the flag.
     */
    public void syncChannelFromLivePlayer() {
        // 接口模式下检查接口权限
        if (isInterfaceMode && interfaceSources != null && !interfaceSources.isEmpty()) {
            // In interface mode a source the user may not use stops here, before the flag is
            // cleared.
            if (currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
                LiveApiHelper.InterfaceSource currentIface = interfaceSources.get(currentInterfaceIndex);
                LiveApiHelper.InterfacePermissionResult perm = LiveApiHelper.checkInterfacePermission(currentIface);
                // The return flag stays set in that case.
                if (!perm.allowed) {
                    Logger.w("HomeActivity", "syncChannelFromLivePlayer: 接口 " + currentIface.name + " 权限不足");
                    return;
                }
            }
        }
        
        // 检查是否从直播页返回
        int liveZero = SharePreferenceDataUtil.getSharedIntData(activity, "LIVE", 0);
        // Only a return from the full-screen player, marked by flag value 1, is synced.
        if (liveZero == 1) {
            // 从SharedPreferences读取用户选的频道、分组和线路
            int savedChIndex = SharePreferenceDataUtil.getSharedIntData(activity, "LIVEs", -1);
            // -1 defaults for channel and group mark values never saved.
            int savedLine = SharePreferenceDataUtil.getSharedIntData(activity, "LIVE_LINE", 0);
            // 读取用户选择的分组索引
            int savedGroup = SharePreferenceDataUtil.getSharedIntData(activity, "gsLIVEs", -1);
            
            Logger.d("HomeActivity", "syncChannelFromLivePlayer: savedCh=" + savedChIndex 
                    + ", savedLine=" + savedLine + ", savedGroup=" + savedGroup 
                    + ", liveGroups.size=" + liveGroups.size() + ", liveChannels.size=" + liveChannels.size());
            
            // 先恢复分组并加载频道
            if (savedGroup >= 0 && savedGroup < liveGroups.size() && savedGroup != currentGroupIndex) {
                // The group reloads only when it differs from the current one, which also changes
                // liveChannels.
                currentGroupIndex = savedGroup;
                if (liveGroupAdapter != null) {
                    liveGroupAdapter.setSelectedPosition(savedGroup);
                }
                // loadChannelsByGroup saves the old group's position and restores the new group's
                // remembered one, which the saved channel then overrides.
                loadChannelsByGroup(currentGroupIndex);
                Logger.d("HomeActivity", "恢复分组: " + currentGroupIndex + ", 频道数=" + liveChannels.size());
            }
            
            // The saved channel is checked against the list as it now is.
            if (savedChIndex >= 0 && savedChIndex < liveChannels.size()) {
                Logger.d("HomeActivity", "同步直播播放器频道: " + currentChannelIndex + " -> " + savedChIndex 
                        + ", 线路: " + savedLine + ", 分组: " + savedGroup);
                // Both the current and remembered channel move to the saved one.
                currentChannelIndex = savedChIndex;
                lastFocusedChannelIndex = savedChIndex;
                
                // 获取该频道并设置线路
                LiveChannel targetChannel = liveChannels.get(savedChIndex);
                // The saved line is applied only when the channel has that many lines.
                if (savedLine >= 0 && savedLine < targetChannel.getLineCount()) {
                    targetChannel.setCurrentLine(savedLine);
                }
                
                if (liveChannelAdapter != null) {
                    liveChannelAdapter.setSelectedPosition(currentChannelIndex);
                }
                
                // 初始化小窗播放器并播放选中的频道
                initSmallPlayer();
                // initSmallPlayer above rebuilds the player even when one exists, since it
                // releases any old one first.
                if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                    playLiveUrl(targetChannel.getUrl(), targetChannel.getName());
                    updateLiveInfo();
                }
            } else {
                Logger.w("HomeActivity", "savedChIndex=" + savedChIndex + " 越界(liveChannels.size=" + liveChannels.size() + ")，使用默认频道");
                // 初始化小窗并播放当前频道
                initSmallPlayer();
                // An out-of-range saved channel falls back to the current one.
                if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                    LiveChannel channel = liveChannels.get(currentChannelIndex);
                    playLiveUrl(channel.getUrl(), channel.getName());
                }
            }
            
            // Cleared so the next onResume does not sync again.
            SharePreferenceDataUtil.setSharedIntData(activity, "LIVE", 0);
        }
    }


    /**
     * 更新线路信息显示
     */
    private void updateLineInfo(LiveApiHelper.LiveChannel channel) {
        // Same as the no-argument form; the channel is not used.
        updateActionBar();
    }

    /**
     * 根据URL获取超时时间（毫秒）
     * RTMP 给更长超时
     */
    private int getPlayTimeoutMs(String url) {
        if (url != null && (url.startsWith("rtmp://"))) {
            return 15000; // 15秒：RTMP
        }

        return 12000; // 12秒：其他地址
    }

    /**
     * 获取试看时长，从SharePreferenceDataUtil读取
     */
    private int getTrialTime() {
        return SharePreferenceDataUtil.getSharedIntData(activity, PrefKeys.TRIAL_TIME, 0);
    }

    /**
     * 显示默认线路信息
     */
    private void showDefaultLineInfo() {
        updateActionBar();
    }

    private void showSwitchAnimation() {
    }

    /**
     * 显示VIP升级提示
     */
    private void showVipUpgradeTip(LiveChannel channel) {
        String tips = "开通会员后即可观看全部直播";
        showVipOverlay("请开通会员", tips, "开通会员");
    }

    /**
     * Accessors let HomeActivity reach the views, adapters and state for its own focus handling.
     */
    public TextView getCategoryLiveButton() { return tv_category_live; }
    public LiveChannelAdapter getChannelAdapter() { return liveChannelAdapter; }
    public RecyclerView getChannelList() { return rv_channel_list; }
    public int getCurrentChannelIndex() { return currentChannelIndex; }
    public int getCurrentGroupIndex() { return currentGroupIndex; }
    public int getCurrentInterfaceIndex() { return currentInterfaceIndex; }
    public LiveGroupAdapter getGroupAdapter() { return liveGroupAdapter; }
    public RecyclerView getGroupList() { return rv_group_list; }
    public TextView getInterfaceButton() { return btn_switch_interface; }
    public List<LiveApiHelper.InterfaceSource> getInterfaceSources() { return interfaceSources; }
    public TextView getLineButton() { return btn_switch_line; }
    /**
     * Returns the live list itself, not a copy, so callers see every later rebuild.
     */
    public List<LiveChannel> getLiveChannels() { return liveChannels; }
    public FrameLayout getLiveWindow() { return fl_live_window; }
    public boolean isFirstLivePlay() { return isFirstLivePlay; }
    public boolean isInterfaceMode() { return isInterfaceMode; }
    public boolean isSmallPlayerInitialized() { return isSmallPlayerInitialized; }
    public boolean isSmallPlayerPlaying() { return isSmallPlayerPlaying; }
    /**
     * The overlay counts as shown only while built and VISIBLE.
     */
    public boolean isVipOverlayVisible() { return ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE; }
    /** The home screen leaves the front: the small window is out of sight, and voice commands no longer mean live. */
    public void onPause() {
        // Voice commands stop treating the live window as visible while the home screen is away.
        VoiceCommandHelper.setLiveWindowVisible(false);
        // Only a playing IjkVideoView is paused; a web-live page keeps running.
        pauseSmallPlayer();
    }
    /**
     * The setters do no range check; readers in this class check bounds.
     */
    public void setCurrentChannelIndex(int ci) { currentChannelIndex = ci; }

    public void setCurrentGroupIndex(int gi) { currentGroupIndex = gi; }
    public void setOnEnterFullScreenListener(OnEnterFullScreenListener listener) { this.enterFullScreenListener = listener; }

    /**
     * 直播频道数据类
     */
    public static class LiveChannel {
        /**
         * Display number text, 1-based in list order.
         */
        private String num;      // 频道序号
        private String name;
        private String url;
        private String logo;

        // 线路列表
        private List<String> lines = new ArrayList<>();
        /**
         * lines[0] is the URL given to the constructor, and url always equals lines[currentLine],
         * because only nextLine and setCurrentLine move the index and both update url with it.
         */
        private int currentLine = 0;

        // VIP相关字段
        private int vip;           // VIP等级：大于0为VIP频道
        /**
         * VIP, trial and category values are copied from the channel data and not used by the
         * playback checks in this class.
         */
        private int vipLevel;      // VIP级别
        private boolean trialEnabled;   // 是否支持试看
        private int trialTime;          // 试看时长
        private int categoryId;         // 所属分组ID
        private boolean categoryEncrypted; // 所属分组是否加密
        private boolean categoryUnlocked;  // 所属分组是否已解锁
        
        public LiveChannel(String num, String name, String url, String logo) {
            this.num = num;
            this.name = name;
            this.url = url;
            this.logo = logo;
            // The primary URL is the first line.
            this.lines.add(url);
            this.vip = 0;
            this.vipLevel = 0;
            this.trialEnabled = false;
            this.trialTime = 0;
            this.categoryId = 0;
            this.categoryEncrypted = false;
            this.categoryUnlocked = false;
        }
        
        /**
         * 完整构造函数（包含VIP字段）
         */
        public LiveChannel(String num, String name, String url, String logo, 
                          int vip, int vipLevel, boolean trialEnabled, int trialTime,
                          int categoryId, boolean categoryEncrypted, boolean categoryUnlocked) {
            this.num = num;
            this.name = name;
            this.url = url;
            this.logo = logo;
            // Same as the short form for the line list.
            this.lines.add(url);
            this.vip = vip;
            this.vipLevel = vipLevel;
            this.trialEnabled = trialEnabled;
            this.trialTime = trialTime;
            this.categoryId = categoryId;
            this.categoryEncrypted = categoryEncrypted;
            this.categoryUnlocked = categoryUnlocked;
        }
        
        // VIP相关 Getters/Setters
        public int getVip() { return vip; }
        public int getVipLevel() { return vipLevel; }
        public boolean isTrialEnabled() { return trialEnabled; }
        public int getTrialTime() { return trialTime; }
        public int getCategoryId() { return categoryId; }
        public boolean isCategoryEncrypted() { return categoryEncrypted; }
        public boolean isCategoryUnlocked() { return categoryUnlocked; }
        public void setCategoryUnlocked(boolean unlocked) { this.categoryUnlocked = unlocked; }
        
        /**
         * Any vip value above 0 marks the channel as VIP.
         */
        public boolean isVipChannel() { return vip > 0; }

        /**
         * 添加新的线路地址
         * @param newUrl 新的线路URL
         */
        public void addLine(String newUrl) {
            // Null, empty and duplicate URLs are dropped. Example: adding u2, u2 and an empty
            // string to a channel with line u1 leaves two lines.
            if (newUrl != null && !newUrl.isEmpty() && !lines.contains(newUrl)) {
                lines.add(newUrl);
            }
        }

        /**
         * 获取线路信息显示文本
         * @return 线路显示文本
         */
        public String getLineText() {
            // A single line gives an empty label; otherwise, for example, line index 1 of 3 reads
            // 线路2/3.
            if (lines.size() <= 1) {
                return "";
            }
            return "线路" + (currentLine + 1) + "/" + lines.size();
        }

        /**
         * 切换到下一条线路
         * @return 是否成功切换
         */
        public boolean nextLine() {
            // Advances one line and returns false at the last line, without wrapping.
            if (currentLine < lines.size() - 1) {
                currentLine++;
                this.url = lines.get(currentLine);
                return true;
            }
            return false;
        }

        /**
         * 设置当前线路索引，并更新url
         * @param lineIndex 线路索引（0-based）
         */
        public void setCurrentLine(int lineIndex) {
            // Out-of-range indexes are ignored, leaving the line and url as they were.
            if (lineIndex >= 0 && lineIndex < lines.size()) {
                this.currentLine = lineIndex;
                this.url = lines.get(currentLine);
            }
        }

        // Getters
        public String getNum() { return num; }
        public String getName() { return name; }
        public String getLogo() { return logo; }
        /**
         * The URL of the current line.
         */
        public String getUrl() { return url; }
        public int getCurrentLine() { return currentLine; }
        public int getLineCount() { return lines.size(); }
    }
    
    /**
     * 直播分组数据类
     */
    public static class LiveGroup {
        /**
         * Group names are also the keys looked up in channelsByCategory.
         */
        private String name;
        /**
         * The group's position as text, assigned by updateLiveGroupsUI, or a fixed value in the
         * default data.
         */
        private String id;
        private boolean encrypted;   // 是否加密
        private boolean unlocked;    // 是否已解锁

        // VIP相关字段
        private int vip;           // VIP等级：大于0为VIP分组
        private int vipLevel;      // VIP级别
        private boolean trialEnabled;   // 是否支持试看
        private int trialTime;          // 试看时长
        private int categoryId;         // 分组ID

        /**
         * Short form used by the default data, with no encryption or VIP data.
         */
        public LiveGroup(String name, String id) {
            this.name = name;
            this.id = id;
            this.encrypted = false;
            this.unlocked = false;
            this.vip = 0;
            this.vipLevel = 0;
            this.trialEnabled = false;
            this.trialTime = 0;
            this.categoryId = 0;
        }
        
        /**
         * 完整构造函数（包含VIP字段）
         */
        public LiveGroup(String name, String id, boolean encrypted, boolean unlocked,
                        int vip, int vipLevel, boolean trialEnabled, int trialTime, int categoryId) {
            // Full form built by updateLiveGroupsUI from a category's first channel.
            this.name = name;
            this.id = id;
            this.encrypted = encrypted;
            this.unlocked = unlocked;
            this.vip = vip;
            this.vipLevel = vipLevel;
            this.trialEnabled = trialEnabled;
            this.trialTime = trialTime;
            this.categoryId = categoryId;
        }
        
        // VIP相关 Getters/Setters
        public int getVip() { return vip; }
        public int getVipLevel() { return vipLevel; }
        public boolean isTrialEnabled() { return trialEnabled; }
        public int getTrialTime() { return trialTime; }
        public int getCategoryId() { return categoryId; }
        public boolean isVipGroup() { return vip > 0; }

        public String getName() { return name; }
        public String getId() { return id; }
        public boolean isEncrypted() { return encrypted; }
        public boolean isUnlocked() { return unlocked; }
        /**
         * Changed by updateUnlockStateForCategory after a category is unlocked.
         */
        public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }
    }
}

package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.LoginActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/**
 * Manages the live-TV window on the home screen.
 */
public class LiveWindowManager {

    public interface OnEnterFullScreenListener {
        void onEnterFullScreen();
    }

    /**
     * Per-attempt wait for a non-web stream to prepare before trying the next line. The RTMP wait
     * is the longer one, 15 s against 12 s.
     */
    private static final int PLAY_TIMEOUT_MS = 12000;
    private static final int PLAY_TIMEOUT_RTMP_MS = 15000;
    /**
     * At the 200 ms poll interval, 50 checks give the 10 s cap.
     */
    private static final int SMALL_WEB_LIVE_READY_MAX_CHECKS = 50;

    Activity activity;

    // ========== 小直播窗口相关 ==========
    private ImageView iv_live_preview;
    private FrameLayout fl_live_window;
    private FrameLayout fl_live_video_container;
    private IjkVideoView iVV_small;
    private IWebViewWrapper smallWebView;
    private View smallWebLiveMaskView;
    private View smallWebLiveClickLayer;
    private Runnable smallWebLiveTimeoutRunnable;
    private TextView tv_live_status;

    private ImageView pb_live_loading;
    private TextView tv_live_error_title;
    private TextView tv_live_error_msg;
    private LinearLayout ll_live_error;
    private LinearLayout ll_live_indicator;
    private TextView tv_live_toast;
    private ImageView iv_channel_logo;
    private TextView tv_channel_name;
    private TextView tv_category_live;
    private BroadcastReceiver liveVoiceReceiver;

    // ========== 直播频道列表相关 ==========
    private RecyclerView rv_channel_list;
    private RecyclerView rv_group_list;
    private LiveGroupAdapter liveGroupAdapter;
    private LiveChannelAdapter liveChannelAdapter;

    // ========== 节目单相关 ==========
    private TextView tv_current_program;
    private TextView tv_next_program;

    private List<LiveGroup> liveGroups = new ArrayList<>();
    List<LiveChannel> liveChannels = new ArrayList<>();
    int currentGroupIndex = 0;
    private int currentChannelIndex = 0;
    private TextView btn_switch_line;
    private TextView btn_switch_interface;
    private int currentLineIndex = 0;
    private boolean isFirstLivePlay = true;

    // ========== 多接口相关 ==========
    private boolean isInterfaceMode = false;
    private OnEnterFullScreenListener enterFullScreenListener;
    private boolean allVipInterfaceNoAuth = false;
    private LinearLayout ll_vip_overlay;
    private TextView tv_vip_overlay_title;
    private TextView tv_vip_overlay_msg;
    private TextView tv_vip_overlay_btn_primary;
    private TextView tv_vip_overlay_btn_secondary;
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();
    private int currentInterfaceIndex = 0;
    /**
     * Handler() with no Looper binds to the thread that constructs this object, which must
     * therefore have a Looper. Without one, construction throws. All timeout posts run on that
     * thread.
     */
    private android.os.Handler playTimeoutHandler = new android.os.Handler();

    // ========== 焦点记忆 ==========
    private int lastFocusedGroupIndex = 0;
    private int lastFocusedChannelIndex = 0;
    /**
     * Maps a group index to the last channel position shown in that group.
     */
    private java.util.Map<Integer, Integer> groupChannelPositions = new java.util.HashMap<>();

    // ========== 小直播窗口优化：播放器复用与WebView预热 ==========
    private boolean isPrepared = false;
    private boolean isSmallPlayerInitialized = false;
    private boolean isSmallPlayerPlaying = false;

    // ========== WebView直播相关（小窗口预览） ==========
    private boolean isSmallWebLiveMode = false;
    private WebLivePlayerHelper.WebLiveConfig smallCurrentWebLiveConfig = null;
    private boolean smallWebLivePageLoaded = false;
    /**
     * Bound to the constructing thread's Looper for the same reason as playTimeoutHandler.
     */
    private final Handler smallWebLiveHandler = new Handler();
    private int smallWebLiveReadyCheckCount = 0;
    /**
     * Polls the WebView title every 200 ms after the first post. It stops only when the page
     * reports ready or the check cap is reached. The counter is never reset here, so the caller
     * must zero smallWebLiveReadyCheckCount before each new poll. Otherwise a second page gets
     * fewer checks.
     */
    private final Runnable smallWebLiveReadyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            smallWebLiveReadyCheckCount++;

            // HTML页面是否已通过title设置 __WL_READY__ 来通知Java层
            if (smallWebView != null && "__WL_READY__".equals(smallWebView.getTitle())) {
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
                Logger.w("HomeLive", "播放器就绪检测超时(10s)，强制隐藏遮罩");
                // 隐藏 WebView 并确保遮罩被隐藏
                if (smallWebView != null) {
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

            // Re-posts itself on the same handler. Any removeCallbacks on smallWebLiveHandler for
            // this runnable must happen before a new page starts, or two polls will run at once.
            smallWebLiveHandler.postDelayed(this, 200);
        }
    };
    /**
     * -1 means no web-live channel is loaded in the small window.
     */
    private int smallWebLiveCurrentIndex = -1;
    private boolean hideWebLiveLoading = true;

    // ========== 调试模式 ==========
    private boolean debugMode = false;
    private boolean webviewDebug = false;

    // ========== 解码方式设置 ==========
    private boolean isSmallPlayerHwDecode = true;

    // ========== 分类筛选相关 ==========
    private List<LiveApiHelper.LiveChannel> allLiveChannels = new ArrayList<>();
    private Map<String, List<LiveApiHelper.LiveChannel>> channelsByCategory = new LinkedHashMap<>();

    // ========== 数据加载相关 ==========
    private boolean isAuthPassed = false;
    private boolean isLiveDataLoaded = false;

    // ========== 播放事件回调 ==========
    private Runnable playTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (iVV_small != null && isLivePageVisible()) {
                if (!isPrepared) {
                    if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                        LiveChannel channel = liveChannels.get(currentChannelIndex);

                        if (channel.nextLine()) {
                            Logger.d("HomeActivity", "播放超时8s，自动切换线路: " + channel.getLineText());
                            // Saves the line that is about to be tried, so the next start resumes
                            // on it rather than on the line that timed out.
                            SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", channel.getCurrentLine());
                            showLiveToast("播放超时，自动切换" + channel.getLineText());
                            String newUrl = channel.getUrl();
                            // Re-arms itself with the timeout for the new line's URL, so each line
                            // gets its own full window. It is armed before playback starts, so the
                            // new attempt is always covered.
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

    private Runnable liveToastHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_live_toast != null) {
                tv_live_toast.setVisibility(View.GONE);
            }
        }
    };

    public LiveWindowManager(Activity activity) {
        this.activity = activity;

        // The receiver is registered at construction, before any views are bound.
        registerLiveVoiceReceiver();
    }

    /** 应用用户设置的解码方式到播放器 */
    private void applyUserDecodeMode() {
        if (iVV_small == null) return;
        SharedPreferences prefs = activity.getSharedPreferences("cyrano", Activity.MODE_PRIVATE);
        int decodeMode = prefs.getInt("mIsHwDecode", 1);
        if (decodeMode == 1) {
            iVV_small.setDecode(true);
            isSmallPlayerHwDecode = true;
        } else if (decodeMode == 0) {
            iVV_small.setDecode(false);
            isSmallPlayerHwDecode = false;
        }
    }

    /**
     * Builds the overlay once the window exists and does nothing before that. It is inserted just
     * below the focus selector view so the focus frame still draws on top of it.
     */
    private void createVipOverlay() {
        if (fl_live_window == null) return;

        ll_vip_overlay = new LinearLayout(activity);
        ll_vip_overlay.setOrientation(LinearLayout.VERTICAL);
        ll_vip_overlay.setGravity(android.view.Gravity.CENTER);
        // 0xCC is about 80% opacity, so the video stays faintly visible behind the message.
        ll_vip_overlay.setBackgroundColor(0xCC000000);
        ll_vip_overlay.setVisibility(View.GONE);
        // The overlay itself never takes clicks or focus, so D-pad focus can land only on its two
        // buttons.
        ll_vip_overlay.setClickable(false);
        ll_vip_overlay.setFocusable(false);
        ll_vip_overlay.setFocusableInTouchMode(false);
        FrameLayout.LayoutParams vipOverlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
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
        tv_vip_overlay_btn_primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored user name the user is sent to log in. Otherwise the authorization
                // screen opens.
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
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, and only while the overlay is visible. Otherwise the
                // key falls through to default focus search.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (ll_vip_overlay == null || ll_vip_overlay.getVisibility() != View.VISIBLE) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        tv_vip_overlay_btn_primary.requestFocus();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // The interface button is preferred over the line button. The key is
                        // consumed even when neither is visible, so focus stays on the overlay.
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
                        // Tries to focus the first group row. If that row is not laid out yet, the
                        // list scrolls to it and retries after the next layout. The key is still
                        // consumed if the retry finds nothing. With no groups it is not consumed.
                        if (rv_group_list != null && liveGroupAdapter != null
                                && liveGroupAdapter.getItemCount() > 0) {
                            RecyclerView.ViewHolder holder = rv_group_list.findViewHolderForAdapterPosition(0);
                            if (holder != null && holder.itemView != null) {
                                holder.itemView.requestFocus();
                                return true;
                            }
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
     * The index must be valid for liveChannels. liveChannels.get throws otherwise, and by then the
     * adapter selection and scroll have already moved to that index.
     */
    final void doPlayChannel(int index) {
        if (liveChannelAdapter != null) {
            int prevSelected = liveChannelAdapter.getSelectedPosition();
            liveChannelAdapter.setSelectedPosition(index);
            // A previous selection of -1 or the same index is not repainted. Otherwise the old and
            // new rows are both refreshed so only one shows as selected.
            if (prevSelected >= 0 && prevSelected != index) {
                liveChannelAdapter.notifyItemChanged(prevSelected);
            }
            liveChannelAdapter.notifyItemChanged(index);
            if (rv_channel_list != null && rv_channel_list.getLayoutManager() != null) {
                rv_channel_list.scrollToPosition(index);
            }
            if (rv_channel_list != null && rv_channel_list.getVisibility() == View.VISIBLE) {
                // Focus is requested 100 ms later so the row scrolled to above has a chance to be
                // laid out. findViewByPosition returns null until then, and in that case focus is
                // left where it is.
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

        LiveChannel channel = liveChannels.get(index);
        currentChannelIndex = index;
        // Saves channel, line and group together so the next start restores the same position.
        SharePreferenceDataUtil.setSharedIntData(activity, "LIVEs", index);
        SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", channel.getCurrentLine());
        SharePreferenceDataUtil.setSharedIntData(activity, "gsLIVEs", currentGroupIndex);

        showSwitchAnimation();
        updateLiveInfo();
        // The player is created on first use, so a channel can be played before the small window
        // has been set up.
        if (!isSmallPlayerInitialized || iVV_small == null) {
            Logger.d("HomeActivity", "doPlayChannel: 播放器未初始化，自动初始化");
            initSmallPlayer();
        }
        // Cleared before playback so that playTimeoutRunnable treats the new stream as not yet
        // started. Leaving it true from the previous channel would suppress line switching.
        isPrepared = false;

        // 确保每次播放都应用用户设置的解码方式
        applyUserDecodeMode();

        String url = channel.getUrl();
        // The pending timeout is removed in both branches, so at most one timeout is ever queued
        // and a stale one cannot switch lines on the new channel.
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

}

package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/**
 * Drives the live-TV window on the home screen: the group and channel lists, the small embedded
 * player, interface-source mode and the login or VIP overlay. All methods expect the activity
 * field to be set, and initViews to have run, before any other call.
 */
public class LiveWindowManager {

    Activity activity;

    // Live window views
    private TextView tv_category_live;
    private FrameLayout fl_live_window;
    private FrameLayout fl_live_video_container;
    private IjkVideoView iVV_small;
    private ImageView iv_live_preview;
    private LinearLayout ll_live_indicator;
    private TextView tv_live_status;
    private TextView tv_channel_name;
    private TextView tv_current_program;
    private TextView tv_next_program;
    private ImageView pb_live_loading;
    private RecyclerView rv_group_list;
    private RecyclerView rv_channel_list;
    private ImageView iv_channel_logo;
    private TextView btn_switch_interface;
    private TextView btn_switch_line;
    private TextView tv_live_toast;
    private LinearLayout ll_live_error;
    private TextView tv_live_error_title;
    private TextView tv_live_error_msg;

    // Adapters
    private LiveGroupAdapter liveGroupAdapter;
    private LiveChannelAdapter liveChannelAdapter;

    // Data
    private List<LiveGroup> liveGroups = new ArrayList<>();
    /**
     * Holds only the channels of the group at currentGroupIndex. It is cleared and refilled in
     * place, so the adapter can keep its reference to it.
     */
    List<LiveChannel> liveChannels = new ArrayList<>();
    int currentGroupIndex = 0;
    private int currentChannelIndex = 0;

    // API / interface mode
    private boolean isFirstLivePlay = true;
    private boolean isInterfaceMode = false;
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();
    private int currentInterfaceIndex = 0;

    // Play timeout (player buffering)
    private Handler playTimeoutHandler = new Handler();
    private boolean isPrepared = false;

    // Focus memory
    private int lastFocusedGroupIndex = 0;
    private int lastFocusedChannelIndex = 0;
    /**
     * Maps group index to the last channel index used in that group. Only positions above 0 are
     * stored, because a missing entry already restores to 0.
     */
    private Map<Integer, Integer> groupChannelPositions = new HashMap<>();

    // Small player state
    private boolean isSmallPlayerInitialized = false;
    private boolean isSmallPlayerPlaying = false;
    private boolean isSmallWebLiveMode = false;
    private final Handler smallWebLiveHandler = new Handler();
    private boolean isSmallPlayerHwDecode = true;

    // Raw channel data for category grouping
    private List<LiveApiHelper.LiveChannel> allLiveChannels = new ArrayList<>();
    private Map<String, List<LiveApiHelper.LiveChannel>> channelsByCategory = new LinkedHashMap<>();

    // Authorization state
    private boolean isAuthPassed = false;
    private boolean allVipInterfaceNoAuth = false;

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

        createVipOverlay();
        setupFocusSelector();
        setupLiveWindowClick();
        initLiveList();
    }

    /**
     * Out-of-range positions are ignored. The current channel index is saved for the old group
     * before the switch, so it must still belong to that group when this is called.
     */
    public void loadChannelsByGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= liveGroups.size()) {
            return;
        }

        if (currentChannelIndex > 0) {
            groupChannelPositions.put(this.currentGroupIndex, this.currentChannelIndex);
        }

        this.currentGroupIndex = groupPosition;
        String categoryName = liveGroups.get(groupPosition).getName();
        List<LiveApiHelper.LiveChannel> channels = channelsByCategory.get(categoryName);

        List<LiveChannel> result = new ArrayList<>();
        if (channels != null) {
            // Display numbers are 1-based strings local to the group, so the first channel of
            // every group is "1".
            int index = 1;
            for (LiveApiHelper.LiveChannel ch : channels) {
                // The first line becomes the main URL. A channel with no lines gets "" here, and
                // playLiveUrl then refuses it as an empty address.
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

                for (int i = 1; i < ch.lines.size(); i++) {
                    channel.addLine(ch.lines.get(i).url);
                }

                result.add(channel);
                index++;
            }
        }

        liveChannels.clear();
        liveChannels.addAll(result);

        int restorePosition = 0;
        if (groupChannelPositions.containsKey(groupPosition)) {
            restorePosition = groupChannelPositions.get(groupPosition);
        }
        this.currentChannelIndex = restorePosition;

        if (liveChannelAdapter != null) {
            // Clears the highlight so the old group's selected row is not carried over to a
            // different channel at the same position.
            liveChannelAdapter.setSelectedPosition(-1);
            liveChannelAdapter.notifyDataSetChanged();

            if (rv_channel_list != null && restorePosition > 0) {
                rv_channel_list.scrollToPosition(restorePosition);
            } else if (rv_channel_list != null) {
                rv_channel_list.scrollToPosition(0);
            }
        }

        updateLiveInfo();
    }

    public void loadLiveData() {
        Logger.d("HomeActivity", "开始加载直播数据");
        // The data-ready callbacks hop to the UI thread themselves before touching views. Grouping
        // by category runs on the calling thread beforehand.
        LiveApiHelper.loadLiveData(activity, new LiveApiHelper.LiveDataCallback() {
            @Override
            public void onSuccess(List<LiveApiHelper.LiveChannel> channels, String source) {
                Logger.d("HomeActivity", "直播数据加载成功，共 " + channels.size() + " 个频道");
                allLiveChannels.clear();
                allLiveChannels.addAll(channels);
                groupChannelsByCategory(channels);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLiveGroupsUI();
                        // Only the first successful load resets to group 0 and may auto-play.
                        // Later reloads keep the user's selection and restore it only while the
                        // live page is visible.
                        if (isFirstLivePlay) {
                            if (!liveGroups.isEmpty()) {
                                currentGroupIndex = 0;
                                currentChannelIndex = 0;
                                lastFocusedGroupIndex = 0;
                                lastFocusedChannelIndex = 0;
                                liveGroupAdapter.setSelectedPosition(0);
                                loadChannelsByGroup(0);

                                if (!liveChannels.isEmpty() && isLivePageVisible()) {
                                    if (shouldAutoPlayAfterLoad()) {
                                        playChannel(0);
                                    }
                                }
                            }
                            // Cleared even when no groups arrived, so an empty first load never
                            // triggers auto-play on a later reload.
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
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, default data is shown instead of leaving the lists empty.
                        loadDefaultLiveData();
                    }
                });
            }

            @Override
            public void onInterfaceMode(List<LiveApiHelper.InterfaceSource> interfaces) {
                Logger.d("HomeActivity", "直播接口模式，共 " + interfaces.size() + " 个接口源");
                interfaceSources.clear();
                interfaceSources.addAll(interfaces);
                isInterfaceMode = true;
                currentInterfaceIndex = LiveApiHelper.getCurrentSourceIndex();
                // A stored source index outside the new list falls back to 0, so a shorter list
                // never causes an out-of-range get.
                if (currentInterfaceIndex < 0 || currentInterfaceIndex >= interfaces.size()) {
                    currentInterfaceIndex = 0;
                }
                if (!interfaces.isEmpty()) {
                    loadLiveFromInterface(interfaces.get(currentInterfaceIndex));
                }
            }
        });
    }

    // ==================== Lifecycle ====================

    public void onDestroy() {
        // Pending timeout and web-live callbacks are dropped first, so none can run against the
        // player after it is released below.
        playTimeoutHandler.removeCallbacksAndMessages(null);
        smallWebLiveHandler.removeCallbacksAndMessages(null);
        releaseSmallPlayer();
        unregisterLiveVoiceReceiver();
        if (liveGroupAdapter != null) {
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
        if (liveGroups != null) {
            liveGroups.clear();
        }
        if (liveChannels != null) {
            liveChannels.clear();
        }
    }

    public void onResume() {
        // In interface mode the permission result decides the path, and the method returns early.
        // A failed check goes through playChannel, so the overlay is shown again rather than
        // playing.
        if (isInterfaceMode && interfaceSources != null && !interfaceSources.isEmpty()
                && currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
            if (shouldAutoPlayAfterLoad()) {
                isAuthPassed = true;
                hideVipOverlay();
                if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                    doPlayChannel(currentChannelIndex);
                }
            } else if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                Logger.d("HomeActivity", "onResume: 权限不足且覆盖层可能未展示，执行playChannel走完整权限检查");
                playChannel(currentChannelIndex);
            }
            return;
        }

        // Outside interface mode no VIP gate applies on resume, so any overlay left over is
        // hidden.
        isAuthPassed = true;
        allVipInterfaceNoAuth = false;
        hideVipOverlay();

        int liveType = SharePreferenceDataUtil.getSharedIntData(activity, "LIVE", 0);
        if (liveType == 1) {
            syncChannelFromLivePlayer();
        } else {
            // onStop releases the small player, so after a return from the background this branch
            // re-creates it and replays the current channel directly.
            if (!isSmallPlayerInitialized && currentChannelIndex >= 0
                    && liveChannels != null && currentChannelIndex < liveChannels.size()) {
                Logger.d("HomeActivity", "onResume: 播放器已释放，重新初始化");
                initSmallPlayer();
                LiveChannel ch = liveChannels.get(currentChannelIndex);
                playLiveUrl(ch.getUrl(), ch.getName());
            } else if (!isSmallPlayerPlaying && isSmallPlayerInitialized) {
                if (isFirstLivePlay) {
                    resumeSmallPlayer();
                } else {
                    restoreLiveSelection();
                }
            }
        }
    }

    /**
     * Releasing here means isSmallPlayerInitialized is false on the next onResume.
     */
    public void onStop() {
        if (isSmallPlayerInitialized) {
            Logger.d("HomeActivity", "onStop: 释放小窗播放器以节省内存");
            releaseSmallPlayer();
        }
    }

    // ==================== Playback ====================

    public void pauseSmallPlayer() {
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
        // The checks run in order: login first, then the interface VIP permission. Only when both
        // pass is isAuthPassed set and playback started. Failures show the overlay and leave the
        // current stream untouched.
        if (position < 0 || position >= liveChannels.size()) {
            return;
        }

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

        // 3. Auth passed
        isAuthPassed = true;
        allVipInterfaceNoAuth = false;
        hideVipOverlay();
        Logger.i("HomeActivity", "接口级会员模式，开始播放: " + channel.getName());

        doPlayChannel(position);
    }

    /**
     * Starts playback on the small (embedded) player for a given channel.
     * Web live URLs go to the small web live player; an uninitialized player
     * is initialized first.
     */
    public void playLiveUrl(String playUrl, String channelName) {
        // Lazy initialization lets callers play before the player exists. If initialization still
        // fails, the call is dropped silently apart from the log.
        if (!isSmallPlayerInitialized || iVV_small == null) {
            Logger.w("HomeActivity", "小窗播放器未初始化，尝试自动初始化");
            initSmallPlayer();
            if (!isSmallPlayerInitialized || iVV_small == null) {
                Logger.e("HomeActivity", "小窗播放器初始化失败，无法播放");
                return;
            }
        }

        if (playUrl == null || playUrl.isEmpty()) {
            Logger.e("HomeActivity", "播放地址为空");
            return;
        }

        // Web live URLs return before the loading UI and the play timeout are set up, so those are
        // left to the web-live path. It receives currentChannelIndex, not a parameter.
        if (WebLivePlayerHelper.isWebLiveUrl(playUrl)) {
            Logger.d("HomeActivity", "小窗播放网页直播: " + playUrl);
            playSmallWebLive(playUrl, channelName, currentChannelIndex);
            return;
        }

        if (isSmallWebLiveMode) {
            stopSmallWebLive();
        }

        Logger.d("HomeActivity", "开始播放: " + channelName + " - " + playUrl
                + " 解码=" + (isSmallPlayerHwDecode ? "硬解" : "软解"));
        showSmallPlayerLoading();
        hideLiveError();

        if (iv_live_preview != null) {
            iv_live_preview.setVisibility(View.GONE);
        }

        // When a stream is already playing, the new path is set 100 ms later instead of at once.
        // The delayed runnable checks again that the view exists and the page is visible, because
        // either may change within that window.
        if (isSmallPlayerPlaying) {
            iVV_small.〇o〇();
            isSmallPlayerPlaying = false;
            iVV_small.postDelayed(new Runnable() {
                @Override
                public void run() {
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

        if (tv_live_status != null) {
            tv_live_status.setText("直播中");
        }
        // Reset so the timeout below treats the new stream as not yet prepared.
        isPrepared = false;

        // Schedule play timeout detection
        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
        playTimeoutHandler.postDelayed(playTimeoutRunnable, getPlayTimeoutMs(playUrl));
    }

    /**
     * Releases the small player and clears all live data.
     */
    public void release() {
        releaseSmallPlayer();
        liveGroups.clear();
        liveChannels.clear();
        allLiveChannels.clear();
        channelsByCategory.clear();
    }

}

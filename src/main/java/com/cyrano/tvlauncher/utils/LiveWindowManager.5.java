package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/**
 * 直播窗口管理器
 * 职责：直播分组/频道/线路管理，小播放器控制，VIP遮罩管理
 */
public class LiveWindowManager {

    // 直播数据
    private List<LiveGroup> liveGroups = new ArrayList<>();

    List<LiveChannel> liveChannels = new ArrayList<>();
    int currentGroupIndex = 0;
    private int currentChannelIndex = 0;

    // 多接口源
    private boolean isInterfaceMode = false;
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();
    private int currentInterfaceIndex = 0;

    // 播放超时
    private Handler playTimeoutHandler = new Handler();
    private boolean isPrepared = false;

    // 小窗相关
    private IjkVideoView iVV_small;
    private boolean isSmallPlayerPlaying = false;
    private boolean isSmallWebLiveMode = false;
    private WebLivePlayerHelper.WebLiveConfig smallCurrentWebLiveConfig = null;
    private boolean smallWebLivePageLoaded = false;
    private final Handler smallWebLiveHandler = new Handler();
    private Runnable smallWebLiveTimeoutRunnable;
    private IWebViewWrapper smallWebView;
    private View smallWebLiveClickLayer;
    private int smallWebLiveCurrentIndex = -1;

    // 多频道源
    private List<LiveApiHelper.LiveChannel> allLiveChannels = new ArrayList<>();
    private Map<String, List<LiveApiHelper.LiveChannel>> channelsByCategory = new LinkedHashMap<>();

    // UI控件
    private LiveGroupAdapter liveGroupAdapter;
    private ImageView iv_channel_logo;
    private TextView tv_channel_name;
    private TextView tv_live_status;
    private ImageView iv_live_preview;
    private FrameLayout fl_live_window;
    private TextView btn_switch_line;
    private TextView btn_switch_interface;

    // VIP遮罩
    private LinearLayout ll_vip_overlay;
    private TextView tv_vip_overlay_title;
    private TextView tv_vip_overlay_msg;
    private TextView tv_vip_overlay_btn_primary;
    private LinearLayout ll_live_indicator;

    // 直播认证
    private boolean isAuthPassed = false;
    // 直播数据是否已加载
    private boolean isLiveDataLoaded = false;

    // RecyclerView
    private RecyclerView rv_group_list;
    private RecyclerView rv_channel_list;
    private BroadcastReceiver liveVoiceReceiver;

    Activity activity;

    // 全屏回调
    private OnEnterFullScreenListener enterFullScreenListener;

    public interface OnEnterFullScreenListener {
        void onEnterFullScreen();
    }

    private void showVipOverlay(String title, String msg, String btnText) {
        // Without the overlay this does nothing, including not stopping the player.
        if (ll_vip_overlay == null) return;
        tv_vip_overlay_title.setText(title);
        tv_vip_overlay_msg.setText(msg);
        tv_vip_overlay_btn_primary.setText(btnText);
        ll_vip_overlay.setVisibility(View.VISIBLE);
        View vFocusSelector = fl_live_window.findViewById(R.id.v_live_focus_selector);
        // Raises the focus selector so it stays drawn above the overlay.
        if (vFocusSelector != null) vFocusSelector.bringToFront();
        stopSmallPlayer();

        // Showing the overlay revokes the auth pass and hides the live indicator.
        isAuthPassed = false;
        if (ll_live_indicator != null) {
            ll_live_indicator.setVisibility(View.GONE);
        }
    }

    private void showVipOverlayForInterface(LiveApiHelper.InterfaceSource source){
        String userName = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE)
                .getString("userName", null);
        // A missing or empty userName asks for login. Otherwise it asks for VIP.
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

    private void stopSmallPlayer() {
        if (iVV_small != null) {
            iVV_small.〇o〇();
            isSmallPlayerPlaying = false;
        }
        // The preview image covers the stopped video.
        if (iv_live_preview != null) {
            iv_live_preview.setVisibility(View.VISIBLE);
        }
    }

    private void stopSmallWebLive() {
        // Does nothing unless the small window is in web-live mode.
        if (!isSmallWebLiveMode) return;
        Logger.d("HomeLive", "停止小窗网页直播");
        if (smallWebLiveTimeoutRunnable != null) {
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
        }
        // Both the timeout and the ready-check callbacks are removed, so neither fires after the
        // stop.
        smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);
        smallWebLivePageLoaded = false;
        if (smallWebView != null) {
            smallWebView.stopLoading();
            // The client is cleared before loading about:blank, so the blank page does not reach
            // the live-page callbacks.
            smallWebView.setWebViewClientNull();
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
        isSmallWebLiveMode = false;
        smallCurrentWebLiveConfig = null;
        // -1 means no web-live source is selected.
        smallWebLiveCurrentIndex = -1;
        // 切换到IJK播放器
        if (iVV_small != null) {
            iVV_small.setVisibility(View.VISIBLE);
        }
    }

    private boolean tryNextInterfaceSource() {
        // Returns false when not in interface mode or already on the last source. Each recursive
        // call advances the index first, so denied VIP sources are skipped one by one and the
        // recursion always ends at the last index.
        if (!isInterfaceMode || currentInterfaceIndex >= interfaceSources.size() - 1) {
            return false;
        }

        currentInterfaceIndex++;
        LiveApiHelper.InterfaceSource nextSource = interfaceSources.get(currentInterfaceIndex);

        if (nextSource.isVipInterface()) {
            if (!LiveApiHelper.checkInterfacePermission(nextSource).allowed) {
                Logger.d("HomeActivity", "自动降级跳过会员接口[" + currentInterfaceIndex + "]: " + nextSource.name);
                return tryNextInterfaceSource();
            }
        }

        Logger.d("HomeActivity", "自动降级到接口源[" + currentInterfaceIndex + "]: " + nextSource.name);
        // The helper's stored source index is updated before loading, so it matches the source
        // being loaded.
        LiveApiHelper.setCurrentSourceIndex(currentInterfaceIndex);
        loadLiveFromInterface(nextSource);

        return true;
    }

    private boolean tryNextLine() {
        // Error callbacks that arrive after the small player is released, or while the live page
        // is hidden, do not switch lines.
        if (iVV_small == null || !isLivePageVisible()) {
            Logger.d("HomeActivity", "播放错误回调忽略：小窗已释放或不可见");
            return false;
        }

        if (currentChannelIndex < 0 || currentChannelIndex >= liveChannels.size()) return false;

        LiveChannel channel = liveChannels.get(currentChannelIndex);
        if (channel.nextLine()) {
            Logger.d("HomeActivity", "自动切换线路: " + channel.getLineText());
            // Saves the new line index under "LIVE_LINE".
            SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", channel.getCurrentLine());
            showLiveToast("播放出错，自动切换" + channel.getLineText());
            // Clears the prepared flag and restarts the timeout before playing, so a timeout armed
            // for the previous line cannot fire against the new URL. The delay depends on the URL.
            isPrepared = false;
            String nextUrl = channel.getUrl();
            playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
            playTimeoutHandler.postDelayed(playTimeoutRunnable, getPlayTimeoutMs(nextUrl));
            playLiveUrl(nextUrl, channel.getName());
            updateLineInfo();
            return true;
        } else {
            // nextLine() returning false means no line is left to try.
            showLiveError("播放失败", "所有线路均无法播放，请切换频道");
            return false;
        }
    }

    private void unregisterLiveVoiceReceiver() {
        if (liveVoiceReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered. The field is cleared
            // anyway, so repeated calls do nothing.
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

        boolean hasMultipleLines = false;
        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel channel = liveChannels.get(currentChannelIndex);
            if (channel.getLineCount() > 1) {
                hasMultipleLines = true;
            }
        }

        if (btn_switch_interface != null) {
            if (isInterfaceMode && interfaceSources.size() > 0) {
                btn_switch_interface.setVisibility(View.VISIBLE);
                // Assumes currentInterfaceIndex is in range whenever the source list is non-empty.
                LiveApiHelper.InterfaceSource currentSource = interfaceSources.get(currentInterfaceIndex);
                btn_switch_interface.setText(currentSource.name);
                // With a single source the button stays visible but is drawn dimmer, to show there
                // is nothing to switch to.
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
            // With an out-of-range channel index the line button is not changed, not even hidden.
            if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                LiveChannel channel = liveChannels.get(currentChannelIndex);
                btn_switch_line.setVisibility(View.VISIBLE);
                // getCurrentLine() is zero-based and shown one-based. For example, line index 0 of
                // 3 lines reads "线路1/3".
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

        // Must run after the visibility changes above, because it reads the buttons' visibility.
        updateLiveWindowNextFocusDown();
    }

    private void updateEpgInfo(LiveApiHelper.LiveChannel apiChannel) {
        // 优先使用epgId，没有再用频道名称
        String queryName = apiChannel.name;
        // epgId takes priority over the channel name when it is non-empty.
        if (apiChannel.epgId != null && !apiChannel.epgId.isEmpty()) {
            queryName = apiChannel.epgId;
        }

        Logger.d("LiveWindow", "EPG查询: channel=" + apiChannel.name
                + " epgId=" + apiChannel.epgId
                + " queryName=" + queryName
                + " epgApi=" + LiveApiHelper.getEpgApi());

        // Both branches show the default EPG info. Only a non-empty query also calls loadEpgData.
        if (queryName != null && !queryName.isEmpty()) {
            showDefaultEpgInfo();
            loadEpgData(queryName);
        } else {
            showDefaultEpgInfo();
        }
    }

    private void updateLineInfo() {
        updateActionBar();
    }

    private void updateLiveGroupsUI() {
        // Groups are rebuilt from scratch in the map's insertion order. Each group's id is its
        // position as a string: "0", "1", and so on.
        liveGroups.clear();

        Logger.d("HomeActivity", "更新分组UI: channelsByCategory共" + channelsByCategory.size() + "个分类");

        for (String categoryName : channelsByCategory.keySet()) {
            boolean isEncrypted = false;
            boolean isUnlocked = false;
            int vip = 0;
            int vipLevel = 0;
            boolean trialEnabled = false;
            int trialTime = 0;
            int categoryId = 0;

            // Group attributes are copied from the category's first channel. A null or empty list
            // leaves every attribute at zero or false.
            List<LiveApiHelper.LiveChannel> channels = channelsByCategory.get(categoryName);
            if (channels != null && !channels.isEmpty()) {
                LiveApiHelper.LiveChannel firstChannel = channels.get(0);
                categoryId = firstChannel.categoryId;
                vip = firstChannel.vip;
                vipLevel = firstChannel.vipLevel;
                trialEnabled = firstChannel.trialEnabled;
                trialTime = firstChannel.trialTime;
                isEncrypted = LiveApiHelper.isCategoryEncrypted(categoryId);
                isUnlocked = LiveApiHelper.isCategoryUnlocked(categoryId);
            }
            liveGroups.add(new LiveGroup(categoryName, String.valueOf(liveGroups.size()),
                    isEncrypted, isUnlocked, vip, vipLevel, trialEnabled, trialTime, categoryId));
        }

        if (liveGroupAdapter != null) {
            liveGroupAdapter.notifyDataSetChanged();
        }
    }

    private void updateLiveInfo() {
        // Does nothing when there are no channels.
        if (liveChannels.size() > 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel channel = liveChannels.get(currentChannelIndex);

            if (tv_channel_name != null) {
                tv_channel_name.setText(channel.getName());
                tv_channel_name.setSelected(true); // 启动跑马灯滚动效果
            }

            if (iv_channel_logo != null) {
                String logoUrl = channel.getLogo();
                if (logoUrl != null && !logoUrl.isEmpty()) {
                    iv_channel_logo.setVisibility(View.VISIBLE);
                    TvGlideUtils.loadChannelLogo(activity, logoUrl, iv_channel_logo);
                } else {
                    iv_channel_logo.setVisibility(View.GONE);
                }
            }

            // Channels are matched to API entries by name. With no match, only the action bar is
            // refreshed and the default EPG is shown.
            LiveApiHelper.LiveChannel apiChannel = findApiChannelByName(channel.getName());
            Logger.d("LiveWindow", "updateLiveInfo: channel=" + channel.getName()
                    + " apiChannel=" + (apiChannel != null ? apiChannel.name : "null")
                    + " allChannelsSize=" + allLiveChannels.size());
            if (apiChannel != null) {
                updateLineInfo(apiChannel);
                updateEpgInfo(apiChannel);
            } else {
                updateLineInfo();
                showDefaultEpgInfo();
            }
        }
    }

    private void updateLiveWindowNextFocusDown() {
        if (fl_live_window == null) return;
        // Down focus goes to the interface button first, then the line button. -1 (View.NO_ID)
        // clears the explicit target and leaves focus search to the framework.
        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
            fl_live_window.setNextFocusDownId(R.id.btn_switch_interface);
        } else if (btn_switch_line != null && btn_switch_line.getVisibility() == View.VISIBLE) {
            fl_live_window.setNextFocusDownId(R.id.btn_switch_line);
        } else {
            fl_live_window.setNextFocusDownId(-1);
        }
    }

    final void updateUnlockStateForCategory(int passedCategoryId) {
        // 找到对应的分类并更新解锁状态
        for (int i = 0; i < liveGroups.size(); i++) {
            LiveGroup group = liveGroups.get(i);
            // Only the first group with a matching category id is unlocked.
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
        // The flag is set before loading, so a call made while loading is in progress does not
        // start a second load.
        if (!isLiveDataLoaded) {
            isLiveDataLoaded = true;
            loadLiveData();
        }
    }

    public void enterFullScreenLive() {
        // 释放小窗播放器资源
        releaseSmallPlayer();

        // 跳转全屏直播
        Intent intent = new Intent(activity, LivePlayerActivity.class);

        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel channel = liveChannels.get(currentChannelIndex);
            intent.putExtra("channel_name", channel.getName());
            intent.putExtra("channel_url", channel.getUrl());
            intent.putExtra("channel_index", currentChannelIndex);
            intent.putExtra("channel_line", channel.getCurrentLine());
            intent.putExtra("group_index", currentGroupIndex);
            // Assumes currentGroupIndex is valid whenever the channel index is.
            intent.putExtra("group_name", liveGroups.get(currentGroupIndex).getName());
        }

        // 传递接口源信息
        if (isInterfaceMode && interfaceSources != null && currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
            intent.putExtra("interface_index", currentInterfaceIndex);
            // Keeps LiveApiHelper's stored index in step with the index sent in the extra.
            LiveApiHelper.setCurrentSourceIndex(currentInterfaceIndex);
        }

        activity.startActivity(intent);

        // 触发回调
        if (enterFullScreenListener != null) {
            enterFullScreenListener.onEnterFullScreen();
        }
    }

    /**
     * 将焦点设置到当前可见区域
     */
    public boolean focusLiveWindowOrOverlay() {
        // 优先检查VIP遮罩是否可见
        if (isVipOverlayVisible()) {
            View overlayButton = getVipOverlayPrimaryButton();
            if (overlayButton != null) {
                overlayButton.requestFocus();
                return true;
            }
        }
        // 否则聚焦到直播窗口
        if (fl_live_window != null) {
            fl_live_window.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * 判断视图属于哪个焦点区域
     */
    public int getFocusArea(View view) {
        // Returns 0 for none, 3 for the live window, 4 for the group list and 5 for the channel
        // list. It walks up the ancestors, so views nested inside a list item still count.
        if (view == null) return 0;

        // 直播窗口本身
        if (view.getId() == R.id.fl_live_window) return 3;

        // 检查分组列表和频道列表
        ViewParent parent = view.getParent();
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
        if (isVipOverlayVisible()) {
            return tv_vip_overlay_btn_primary;
        }
        return null;
    }
}

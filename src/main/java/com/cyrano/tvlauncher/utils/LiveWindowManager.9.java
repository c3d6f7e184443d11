package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.view.iOSToast;

import java.util.ArrayList;
import java.util.List;

public class LiveWindowManager {
    // 初始Activity
    Activity activity;
    private List<LiveGroup> liveGroups = new ArrayList<>();
    List<LiveChannel> liveChannels = new ArrayList<>();
    int currentGroupIndex = 0;




    private int currentChannelIndex = 0;
    private boolean isFirstLivePlay = true;


    // 接口源相关
    private boolean isInterfaceMode = false;
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();
    private int currentInterfaceIndex = 0;
    private RecyclerView rv_group_list;
    private RecyclerView rv_channel_list;
    private FrameLayout fl_live_window;
    private LinearLayout ll_vip_overlay;
    private TextView btn_switch_line;
    private OnEnterFullScreenListener enterFullScreenListener;
    private TextView btn_switch_interface;
    private TextView tv_category_live;
    private LiveGroupAdapter liveGroupAdapter;
    private LiveChannelAdapter liveChannelAdapter;
        private int lastFocusedChannelIndex = 0;

    private boolean isSmallPlayerInitialized = false;
    private boolean isSmallPlayerPlaying = false;



    public void switchInterfaceSource(int newSourPosition) {
        // Switching is only possible in interface mode and only to an index inside the source
        // list.
        if (!isInterfaceMode || newSourPosition < 0 || newSourPosition >= interfaceSources.size()) return;
        // Choosing the active source again does nothing, so the current stream is not reloaded.
        if (newSourPosition == currentInterfaceIndex) return;

        LiveApiHelper.InterfaceSource targetSource = interfaceSources.get(newSourPosition);

        // VIP权限检查
        LiveApiHelper.InterfacePermissionResult permResult = LiveApiHelper.checkInterfacePermission(targetSource);
        // On a denied permission the active index and the global source index stay unchanged. Only
        // the VIP tip is shown.
        if (!permResult.allowed) {
            Logger.w("HomeActivity", "接口 " + targetSource.name + " 权限不足: " + permResult.reason);
            showInterfaceVipTip(targetSource, permResult.reason);
            return;
        }

        // The local index and the shared global index are updated only after the permission check
        // passes, which keeps the two in step.
        currentInterfaceIndex = newSourPosition;
        // 更新全局共享状态
        LiveApiHelper.setCurrentSourceIndex(newSourPosition);
        Logger.d("HomeActivity", "手动切换接口源[" + newSourPosition + "]: " + targetSource.name + " (vip=" + targetSource.vip + ")");

        // 切换接口后重置首次播放标志
        isFirstLivePlay = true;
        // The small window is stopped before the new source loads, so the old source's stream does
        // not keep playing while the new list arrives.
        stopSmallPlayer(); // 切换接口源时停止小窗播放
        loadLiveFromInterface(targetSource);
        updateActionBar();
    }

    public void switchRelativeChannel(int offset) {
        if (liveChannels == null || liveChannels.isEmpty()) {
            Logger.w("LiveWindowManager", "[直播小窗语音] 无法切换: 频道列表为空");
            iOSToast.show(activity, "频道数据加载中，请稍后再试");
            return;
        }
        
        // The index can be set from outside through setCurrentChannelIndex without a bounds check,
        // so it is checked here before any offset is applied.
        if (currentChannelIndex < 0 || currentChannelIndex >= liveChannels.size()) {
            Logger.w("LiveWindowManager", "[直播小窗语音] 无法切换: 当前频道索引越界 " + currentChannelIndex);
            iOSToast.show(activity, "当前无播放频道，请先选择频道");
            return;
        }
        
        // Only a single step past either end wraps to the other end, and it is not a modulo. With
        // 10 channels, index 0 and offset -1 gives 9, and index 9 and offset +1 gives 0. Index 1
        // with offset -3 gives 9, not 8.
        int newIndex = currentChannelIndex + offset;
        
        // 循环切换：到头了就从另一端开始
        if (newIndex < 0) {
            newIndex = liveChannels.size() - 1;
        } else if (newIndex >= liveChannels.size()) {
            newIndex = 0;
        }
        
        String direction = offset > 0 ? "下一个频道" : "上一个频道";
        
        iOSToast.show(activity, direction);
        
        playChannel(newIndex);
    }

    public void syncChannelFromLivePlayer() {
        // 接口模式下检查接口权限
        if (isInterfaceMode && interfaceSources != null && !interfaceSources.isEmpty()) {
            // If the stored interface index is out of range, the permission check is skipped and
            // the sync goes ahead.
            if (currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
                LiveApiHelper.InterfaceSource currentIface = interfaceSources.get(currentInterfaceIndex);
                LiveApiHelper.InterfacePermissionResult perm = LiveApiHelper.checkInterfacePermission(currentIface);
                if (!perm.allowed) {
                    Logger.w("HomeActivity", "syncChannelFromLivePlayer: 接口 " + currentIface.name + " 权限不足");
                    // Returning here leaves the "LIVE" flag at 1, so the restore is tried again on
                    // the next call.
                    return;
                }
            }
        }
        
        // 检查是否从直播页返回
        int liveZero = SharePreferenceDataUtil.getSharedIntData(activity, "LIVE", 0);
        // A value of 1 means the full-screen live page handed a selection back. It is cleared at
        // the end of this block, so the restore runs once per return.
        if (liveZero == 1) {
            // 从SharedPreferences读取用户选的频道、分组和线路
            int savedChIndex = SharePreferenceDataUtil.getSharedIntData(activity, "LIVEs", -1);
            int savedLine = SharePreferenceDataUtil.getSharedIntData(activity, "LIVE_LINE", 0);
            // 读取用户选择的分组索引
            int savedGroup = SharePreferenceDataUtil.getSharedIntData(activity, "gsLIVEs", -1);
            
            Logger.d("HomeActivity", "syncChannelFromLivePlayer: savedCh=" + savedChIndex 
                    + ", savedLine=" + savedLine + ", savedGroup=" + savedGroup 
                    + ", liveGroups.size=" + liveGroups.size() + ", liveChannels.size=" + liveChannels.size());
            
            // 先恢复分组并加载频道
            if (savedGroup >= 0 && savedGroup < liveGroups.size() && savedGroup != currentGroupIndex) {
                currentGroupIndex = savedGroup;
                if (liveGroupAdapter != null) {
                    liveGroupAdapter.setSelectedPosition(savedGroup);
                }
                loadChannelsByGroup(currentGroupIndex);
                Logger.d("HomeActivity", "恢复分组: " + currentGroupIndex + ", 频道数=" + liveChannels.size());
            }
            
            if (savedChIndex >= 0 && savedChIndex < liveChannels.size()) {
                Logger.d("HomeActivity", "同步直播播放器频道: " + currentChannelIndex + " -> " + savedChIndex 
                        + ", 线路: " + savedLine + ", 分组: " + savedGroup);
                currentChannelIndex = savedChIndex;
                lastFocusedChannelIndex = savedChIndex;
                
                // 获取该频道并设置线路
                LiveChannel targetChannel = liveChannels.get(savedChIndex);
                // A saved line index outside this channel's line count is ignored, and the channel
                // keeps its current line.
                if (savedLine >= 0 && savedLine < targetChannel.getLineCount()) {
                    targetChannel.setCurrentLine(savedLine);
                }
                
                if (liveChannelAdapter != null) {
                    liveChannelAdapter.setSelectedPosition(currentChannelIndex);
                }
                
                // 初始化小窗播放器并播放选中的频道
                initSmallPlayer();
                if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                    playLiveUrl(targetChannel.getUrl(), targetChannel.getName());
                    updateLineInfo();
                }
            } else {
                // Fallback: the player is still initialized, but it plays only if the current
                // index is valid for the loaded list.
                Logger.w("HomeActivity", "savedChIndex=" + savedChIndex + " 越界(liveChannels.size=" + liveChannels.size() + ")，使用默认频道");
                // 初始化小窗并播放当前频道
                initSmallPlayer();
                if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
                    LiveChannel channel = liveChannels.get(currentChannelIndex);
                    playLiveUrl(channel.getUrl(), channel.getName());
                }
            }
            
            // The flag is cleared even when the saved channel was out of range, so stale values
            // are not applied later.
            SharePreferenceDataUtil.setSharedIntData(activity, "LIVE", 0);
        }
    }


    /**
     * 更新线路信息显示
     */
    private void updateLineInfo(LiveApiHelper.LiveChannel channel) {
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
        // Returns 0 when no trial time has been stored.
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
     * Returns the internal list itself, not a copy. Changes made through it affect this manager.
     */
    public List<LiveChannel> getLiveChannels() { return liveChannels; }
    public FrameLayout getLiveWindow() { return fl_live_window; }
    public boolean isFirstLivePlay() { return isFirstLivePlay; }
    public boolean isInterfaceMode() { return isInterfaceMode; }
    public boolean isSmallPlayerInitialized() { return isSmallPlayerInitialized; }
    public boolean isSmallPlayerPlaying() { return isSmallPlayerPlaying; }
    /**
     * A missing overlay view counts as not visible.
     */
    public boolean isVipOverlayVisible() { return ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE; }
    public void onPause() { pauseSmallPlayer(); }
    public void setCurrentChannelIndex(int ci) { currentChannelIndex = ci; }

    public void setCurrentGroupIndex(int gi) { currentGroupIndex = gi; }
    public void setOnEnterFullScreenListener(OnEnterFullScreenListener listener) { this.enterFullScreenListener = listener; }

    public interface OnEnterFullScreenListener {
        void onEnterFullScreen();
    }
    /**
     * 直播频道数据类
     */
    public static class LiveChannel {
        private String num;      // 频道序号
        private String name;
        private String url;
        private String logo;

        // 线路列表
        private List<String> lines = new ArrayList<>();
        private int currentLine = 0;

        // VIP相关字段
        private int vip;           // VIP等级：大于0为VIP频道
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
         * Only a positive vip value marks a VIP channel. Zero and negative values do not.
         */
        public boolean isVipChannel() { return vip > 0; }

        /**
         * 添加新的线路地址
         * @param newUrl 新的线路URL
         */
        public void addLine(String newUrl) {
            // Null, empty and already-listed addresses are skipped, so line indexes stay stable
            // and unique.
            if (newUrl != null && !newUrl.isEmpty() && !lines.contains(newUrl)) {
                lines.add(newUrl);
            }
        }

        /**
         * 获取线路信息显示文本
         * @return 线路显示文本
         */
        public String getLineText() {
            // A channel with a single line shows no line label.
            if (lines.size() <= 1) {
                return "";
            }
            // currentLine is 0-based and is shown 1-based. Line index 1 of 3 lines reads "线路2/3".
            return "线路" + (currentLine + 1) + "/" + lines.size();
        }

        /**
         * 切换到下一条线路
         * @return 是否成功切换
         */
        public boolean nextLine() {
            // The lines do not wrap around. On the last line this returns false and url stays
            // unchanged.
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
            // An out-of-range index is ignored silently, and currentLine and url keep their
            // values.
            if (lineIndex >= 0 && lineIndex < lines.size()) {
                this.currentLine = lineIndex;
                this.url = lines.get(currentLine);
            }
        }

        // Getters
        public String getNum() { return num; }
        public String getName() { return name; }
        public String getLogo() { return logo; }
        public String getUrl() { return url; }
        public int getCurrentLine() { return currentLine; }
        public int getLineCount() { return lines.size(); }
    }
    
    /**
     * 直播分组数据类
     */
    public static class LiveGroup {
        private String name;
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
         * A group created this way is unencrypted, locked, non-VIP and has no trial.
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
        /**
         * Only a positive vip value marks a VIP group.
         */
        public boolean isVipGroup() { return vip > 0; }

        public String getName() { return name; }
        public String getId() { return id; }
        public boolean isEncrypted() { return encrypted; }
        public boolean isUnlocked() { return unlocked; }
        public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }
    }
}

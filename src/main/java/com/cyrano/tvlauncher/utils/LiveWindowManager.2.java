package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveWindowManager {

    Activity activity;
    private TextView tv_current_program;

    private TextView tv_next_program;

    private FrameLayout fl_live_window;
    private LinearLayout ll_live_indicator;
    private LinearLayout ll_vip_overlay;
    private LinearLayout ll_live_error;
    private View smallWebLiveMaskView;
    private LiveGroupAdapter liveGroupAdapter;
    private int currentChannelIndex = 0;
    private boolean isFirstLivePlay = true;

    private int lastFocusedGroupIndex = 0;
    private int lastFocusedChannelIndex = 0;

    private List<LiveGroup> liveGroups = new ArrayList<>();
    List<LiveChannel> liveChannels = new ArrayList<>();
    int currentGroupIndex = 0;

    private List<LiveApiHelper.LiveChannel> allLiveChannels = new ArrayList<>();
    private Map<String, List<LiveApiHelper.LiveChannel>> channelsByCategory = new LinkedHashMap<>();

    private LiveApiHelper.LiveChannel findApiChannelByName(String channelName) {
        for (LiveApiHelper.LiveChannel channel : allLiveChannels) {
            if (channel.name.equals(channelName)) {
                return channel;
            }
        }
        return null;
    }

    private int[] findChannelIndexAcrossGroups(String channelName) {
        if (allLiveChannels == null || allLiveChannels.isEmpty()
                || channelName == null || channelName.length() == 0) {
            return null;
        }

        for (LiveApiHelper.LiveChannel apiChannel : allLiveChannels) {
            if (apiChannel == null || apiChannel.name == null) {
                continue;
            }

            boolean channelNameMatches = apiChannel.name.equals(channelName)
                    || apiChannel.name.contains(channelName)
                    || channelName.contains(apiChannel.name);
            if (!channelNameMatches) {
                continue;
            }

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
            if (targetGroupIndex == -1) {
                continue;
            }

            List<LiveApiHelper.LiveChannel> categoryChannels = channelsByCategory.get(targetCategory);
            if (categoryChannels == null) {
                return new int[]{targetGroupIndex, 0};
            }

            for (int i = 0; i < categoryChannels.size(); i++) {
                if (apiChannel.name.equals(categoryChannels.get(i).name)) {
                    return new int[]{targetGroupIndex, i};
                }
            }

            return new int[]{targetGroupIndex, 0};
        }

        return null;
    }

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
            if (channel.getName().contains(channelName)
                    || channelName.contains(channel.getName())) {
                return i;
            }
        }
        return -1;
    }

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

    private void hideVipOverlay() {
        if (ll_vip_overlay != null) {
            ll_vip_overlay.setVisibility(View.GONE);
        }
        if (fl_live_window != null) {
            fl_live_window.setFocusable(true);
            fl_live_window.setFocusableInTouchMode(true);
            fl_live_window.setClickable(true);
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


    private void loadDefaultLiveData() {
        liveGroups.clear();
        liveGroups.add(new LiveGroup("央视频道", "0"));
        liveGroups.add(new LiveGroup("卫视频道", "1"));
        if (liveGroupAdapter != null) {
            liveGroupAdapter.notifyDataSetChanged();
        }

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
            loadChannelsByGroup(0);
            if (isLivePageVisible()) {
                restoreLiveSelection();
            }
        }
    }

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
                        final String currentProgram = epgData.getCurrentProgram();
                        final String nextProgram = epgData.getNextProgram();
                        if (tv_current_program != null) {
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

    private void loadLiveFromInterface(final LiveApiHelper.InterfaceSource source) {
        Logger.d("HomeActivity", "loadLiveFromInterface: " + source.name + ", vip=" + source.vip);
        updateActionBar();

        if ("m3u".equalsIgnoreCase(source.type)) {
            M3UParser.parseFromUrl(activity, source.url, new M3UParser.M3UParseCallback() {
                @Override
                public void onSuccess(List<M3UParser.M3UChannel> channels) {
                    allLiveChannels.clear();

                    List<LiveApiHelper.LiveChannel> m3uChannels = new ArrayList<>();
                    int filteredCount = 0;
                    for (M3UParser.M3UChannel m3uChannel : channels) {
                        if (source.shouldFilterChannel(m3uChannel.title, m3uChannel.groupTitle)) {
                            filteredCount++;
                            continue;
                        }
                        LiveApiHelper.LiveChannel channel = new LiveApiHelper.LiveChannel();
                        channel.name = m3uChannel.title;
                        channel.category = m3uChannel.groupTitle;
                        channel.epgId = m3uChannel.tvgId;
                        channel.logo = LiveApiHelper.buildLogoUrl(m3uChannel.title, m3uChannel.logo);
                        LiveApiHelper.LiveChannel.LiveLine line = new LiveApiHelper.LiveChannel.LiveLine("", m3uChannel.url);
                        channel.lines.add(line);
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
                    List<LiveApiHelper.LiveChannel> mergedM3uChannels = LiveApiHelper.mergeDuplicateChannels(m3uChannels);
                    allLiveChannels.addAll(mergedM3uChannels);

                    groupChannelsByCategory(allLiveChannels);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLiveGroupsUI();
                            if (isFirstLivePlay && !liveGroups.isEmpty()) {
                                currentGroupIndex = 0;
                                currentChannelIndex = 0;
                                lastFocusedGroupIndex = 0;
                                lastFocusedChannelIndex = 0;
                                liveGroupAdapter.setSelectedPosition(0);
                                loadChannelsByGroup(0);
                                if (!liveChannels.isEmpty() && isLivePageVisible() && shouldAutoPlayAfterLoad()) {
                                    playChannel(0);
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
                    Logger.e("HomeActivity", "M3U解析失败: " + error);
                    if (!tryNextInterfaceSource()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadDefaultLiveData();
                            }
                        });
                    }
                }
            });
        } else if ("weblive".equalsIgnoreCase(source.type)) {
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
            allLiveChannels.clear();

            List<LiveApiHelper.LiveChannel> webChannels = new ArrayList<>();
            List<LiveApiHelper.WebLiveChannelInfo> webLiveInfos = LiveApiHelper.getWebLiveChannels();
            List<LiveApiHelper.WebLiveCategory> webLiveCategories = LiveApiHelper.getWebLiveCategories();

            Map<Integer, String> categoryMap = new HashMap<>();
            for (LiveApiHelper.WebLiveCategory cat : webLiveCategories) {
                categoryMap.put(cat.id, cat.name);
            }

            for (LiveApiHelper.WebLiveChannelInfo info : webLiveInfos) {
                LiveApiHelper.LiveChannel channel = new LiveApiHelper.LiveChannel();
                channel.name = info.name;
                channel.category = categoryMap.containsKey(info.categoryId) ? categoryMap.get(info.categoryId) : "网页直播";
                channel.logo = LiveApiHelper.buildLogoUrl(info.name, info.logo);
                channel.vip = info.vip;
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
                    updateLiveGroupsUI();
                    if (isFirstLivePlay && !liveGroups.isEmpty()) {
                        currentGroupIndex = 0;
                        currentChannelIndex = 0;
                        lastFocusedGroupIndex = 0;
                        lastFocusedChannelIndex = 0;
                        liveGroupAdapter.setSelectedPosition(0);
                        loadChannelsByGroup(0);
                        if (!liveChannels.isEmpty() && isLivePageVisible() && shouldAutoPlayAfterLoad()) {
                            playChannel(0);
                        }
                        isFirstLivePlay = false;
                    } else if (isLivePageVisible()) {
                        restoreLiveSelection();
                    }
                }
            });
        } else {
            TXTParser.parseFromUrl(activity, source.url, new TXTParser.TXTParseCallback() {
                @Override
                public void onSuccess(List<TXTParser.TXTChannel> channels) {
                    allLiveChannels.clear();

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
                    List<LiveApiHelper.LiveChannel> mergedTxtChannels = LiveApiHelper.mergeDuplicateChannels(txtChannels);
                    allLiveChannels.addAll(mergedTxtChannels);

                    groupChannelsByCategory(allLiveChannels);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLiveGroupsUI();
                            if (isFirstLivePlay && !liveGroups.isEmpty()) {
                                currentGroupIndex = 0;
                                currentChannelIndex = 0;
                                lastFocusedGroupIndex = 0;
                                lastFocusedChannelIndex = 0;
                                liveGroupAdapter.setSelectedPosition(0);
                                loadChannelsByGroup(0);
                                if (!liveChannels.isEmpty() && isLivePageVisible() && shouldAutoPlayAfterLoad()) {
                                    playChannel(0);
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
                    if (!tryNextInterfaceSource()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadDefaultLiveData();
                            }
                        });
                    }
                }
            });
        }
    }

    private void navigateToLiveCategoryButton() {
        if (activity instanceof HomeActivity) {
            View liveBtn = ((HomeActivity) activity).getLiveCategoryButton();
            if (liveBtn != null) {
                liveBtn.requestFocus();
                return;
            }
        }
        View liveNavFrame = activity.findViewById(R.id.fl_nav_live);
        if (liveNavFrame != null) {
            liveNavFrame.requestFocus();
            return;
        }
        if (fl_live_window != null) {
            fl_live_window.requestFocus();
        }
    }
}

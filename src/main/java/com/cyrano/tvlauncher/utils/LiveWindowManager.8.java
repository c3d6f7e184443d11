package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.view.iOSToast;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

public class LiveWindowManager {

    // 动态频道数据（从 LiveApiHelper 获取，动态生成）
    private List<LiveGroup> liveGroups = new ArrayList<>();
    private LiveGroupAdapter liveGroupAdapter;
    private LiveChannelAdapter liveChannelAdapter;
    /**
     * This holds only the channels of the currently shown group, so channel indices are positions
     * within that group.
     */
    List<LiveChannel> liveChannels = new ArrayList<>();
    int currentGroupIndex = 0; // Default: first category
    private int currentChannelIndex = 0; // Default: first channel
    /** 是否处于接口模式（true=接口源，false=传统直播源） */
    private boolean isInterfaceMode = false;
    /** 接口源列表 */
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();

    /**
     * Besides the play timeout, this handler also carries the toast-hide runnable and the delayed
     * player release.
     */
    private Handler playTimeoutHandler = new Handler();
    private boolean isPrepared = false;

    // Layout related fields
    private FrameLayout fl_live_window;
    private LinearLayout ll_vip_overlay;           // VIP遮罩容器
    private IjkVideoView iVV_small;
    private android.widget.TextView tv_vip_overlay_btn_primary;
    private RecyclerView rv_group_list, rv_channel_list;
    private ImageView pb_live_loading;             // 小窗加载动画

    // 线路切换UI相关字段
    private TextView btn_switch_line;
    private TextView btn_switch_interface;
    Activity activity;

    private int lastFocusedGroupIndex = 0;
    private int lastFocusedChannelIndex = 0;
    private boolean isSmallPlayerInitialized = false;
    private boolean isSmallPlayerPlaying = false;

    // 直播网页模式相关字段
    private boolean isSmallWebLiveMode = false;
    private IWebViewWrapper smallWebView;
    private View smallWebLiveMaskView; // 直播模式下遮盖 WebView 的视图
    private View smallWebLiveClickLayer; // WebView 上方透明点击层
    /**
     * This handler is kept apart from playTimeoutHandler, so removing web-live callbacks never
     * touches the player's pending tasks.
     */
    private final Handler smallWebLiveHandler = new Handler(); // 直播网页模式用的独立 Handler
    private Runnable smallWebLiveTimeoutRunnable; // 直播网页导航超时 Runnable
    private int smallWebLiveReadyCheckCount = 0; // 就绪轮询计数器

    // 直播界面重构相关字段
    /** 按分类分组的频道数据缓存（key=分类名称，value=该分类下的频道列表） */
    private Map<String, List<LiveApiHelper.LiveChannel>> channelsByCategory = new LinkedHashMap<>();

    /** 隐藏直播提示文本 */
    private Runnable liveToastHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_live_toast != null) {
                tv_live_toast.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 释放小窗播放器
     */
    public void releaseSmallPlayer() {
        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
        playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
        // 停止直播网页模式的超时机制
        if (smallWebLiveTimeoutRunnable != null) {
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
            smallWebLiveTimeoutRunnable = null;
        }
        smallWebLiveHandler.removeCallbacks(smallWebLiveReadyCheckRunnable);
        smallWebLiveReadyCheckCount = 0; // 重置轮询计数
        isPrepared = false;
        // 如果正在直播网页模式，停止并销毁
        if (isSmallWebLiveMode) {
            stopSmallWebLive();
        }
        // Teardown order is stop loading, detach from the parent, then destroy. A failure in any
        // step is logged, and the reference is still cleared.
        if (smallWebView != null) {
            try {
                smallWebView.stopLoading();
                View webView = smallWebView.getView();
                if (webView != null && webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                smallWebView.destroy();
            } catch (Exception e) {
                Logger.e("HomeActivity", "销毁小窗WebView失败: " + e.getMessage());
            }
            smallWebView = null;
        }
        if (smallWebLiveMaskView != null && smallWebLiveMaskView.getParent() != null) {
            ((ViewGroup) smallWebLiveMaskView.getParent()).removeView(smallWebLiveMaskView);
            // The mask reference is cleared only when the view was still attached. A detached mask
            // keeps its reference.
            smallWebLiveMaskView = null;
        }
        // 移除点击拦截层
        if (smallWebLiveClickLayer != null && smallWebLiveClickLayer.getParent() != null) {
            ((ViewGroup) smallWebLiveClickLayer.getParent()).removeView(smallWebLiveClickLayer);
            smallWebLiveClickLayer = null;
        }
        // 再次清理超时 Runnable
        if (smallWebLiveTimeoutRunnable != null) {
            smallWebLiveHandler.removeCallbacks(smallWebLiveTimeoutRunnable);
            smallWebLiveTimeoutRunnable = null;
        }
        // Player state is touched only when the player was initialized. Otherwise iVV_small and
        // the playing flag are left as they are.
        if (isSmallPlayerInitialized && iVV_small != null) {
            Logger.d("HomeActivity", "释放小窗播放器");
            final IjkVideoView oldPlayer = iVV_small;
            // The field is cleared before teardown so that later calls such as resumeSmallPlayer()
            // find no player. The local copy keeps the old instance alive until its delayed
            // release runs.
            iVV_small = null; // 立即置空，防止其他地方继续使用
            isSmallPlayerInitialized = false;
            isSmallPlayerPlaying = false;
            // 从父容器中移除
            if (oldPlayer.getParent() != null) {
                ((ViewGroup) oldPlayer.getParent()).removeView(oldPlayer);
            }
            // 先暂停出帧，稍后再释放，避免阻塞界面
            try {
                // Playback is paused before the delayed release. Any Throwable is logged and
                // ignored, so the release is still posted.
                if (oldPlayer.isPlaying()) {
                    oldPlayer.pause();
                }
            } catch (Throwable e) {
                Logger.e("HomeActivity", "停止出帧异常(已忽略): " + e.getMessage());
            }
            // 将release操作延迟300ms执行，让界面先响应
            playTimeoutHandler.postDelayed(new Runnable() {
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
        if (fl_live_window != null) {
            // Focus is restored 500 ms later, and only when the live window exists.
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
        Logger.d("HomeActivity", "恢复直播选择: group=" + lastFocusedGroupIndex + ", channel=" + lastFocusedChannelIndex);
        // 恢复分类选择（通过Adapter的selectedPosition字段高亮显示）
        if (liveGroupAdapter != null && lastFocusedGroupIndex >= 0 && lastFocusedGroupIndex < liveGroups.size()) {
            // 确保RecyclerView和Adapter处于正确状态
            final int groupPos = currentGroupIndex;
            if (rv_group_list != null) {
                // Selection is posted so it runs on the list's next message-loop pass instead of
                // immediately.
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
            List<LiveApiHelper.LiveChannel> categoryChannels = channelsByCategory.get(categoryName);
            // If the category has no cached entry, liveChannels keeps its previous contents and
            // the channel below is chosen from that list.
            if (categoryChannels != null) {
                liveChannels.clear();
                // Channel numbers restart at 1 for each category and are stored as strings. For
                // example, the third channel in the group gets "3".
                int num = 1;
                for (LiveApiHelper.LiveChannel apiChannel : categoryChannels) {
                    String playUrl = apiChannel.lines.isEmpty() ? "" : apiChannel.lines.get(0).url;
                    boolean encrypted = LiveApiHelper.isCategoryEncrypted(apiChannel.categoryId);
                    boolean accessible = LiveApiHelper.isCategoryUnlocked(apiChannel.categoryId);
                    LiveChannel channel = new LiveChannel(String.valueOf(num), apiChannel.name, playUrl,
                        apiChannel.logo, apiChannel.vip, apiChannel.vipLevel, apiChannel.trialEnabled, apiChannel.trialTime, apiChannel.categoryId, encrypted, accessible);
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
            playChannel(currentChannelIndex);
        }
    }

    /**
     * 恢复小窗播放器
     */
    public void resumeSmallPlayer() {
        // This does nothing after releaseSmallPlayer(), because that method nulls iVV_small and
        // clears the initialized flag.
        if (isSmallPlayerInitialized && iVV_small != null) {
            Logger.d("HomeActivity", "恢复小窗播放器");
            iVV_small.start();
            isSmallPlayerPlaying = true;
        }
    }

    /**
     * These saved indices are read by restoreLiveSelection() and are not range-checked here.
     */
    public void saveFocusPosition(int groupIndex, int channelIndex) {
        this.lastFocusedGroupIndex = groupIndex;
        this.lastFocusedChannelIndex = channelIndex;
    }

    /**
     * 设置直播窗口事件
     */
    public void setupLiveWindowEvents() {
        if (fl_live_window != null) {
            // 键盘事件处理
            fl_live_window.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled. Key-up and other keys return false, so the default
                    // focus handling still applies.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            // OK键：直接进入全屏，不显示频道信息
                            enterFullScreenLive();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                            // 菜单键：显示直播操作菜单
                            showLiveActionMenu();
                            return true;
                        }
                    }
                    return false;
                }
            });
            // 触屏和鼠标点击：直接进入全屏
            fl_live_window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterFullScreenLive();
                }
            });
            // VIP遮罩：焦点落到容器时传递给主按钮
            fl_live_window.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                        tv_vip_overlay_btn_primary.requestFocus();
                    }
                }
            });
            // 设置焦点相关属性
            fl_live_window.setClickable(true);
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
                btn_switch_interface.setNextFocusRightId(R.id.btn_switch_line);
            }
            // 添加按键事件处理
            btn_switch_interface.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // If focusLiveWindowOrOverlay() returns false, control falls through to
                        // return false. The up target set by setNextFocusUpId then applies.
                        if (focusLiveWindowOrOverlay()) return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 左侧到头，边界弹跳
                        NavButtonManager.triggerBoundaryAnimation(activity, v, 1);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 下键边界弹跳
                        NavButtonManager.triggerBoundaryAnimation(activity, v, 4);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // OK键：仅在接口模式时弹窗选择接口
                        if (isInterfaceMode && interfaceSources != null && interfaceSources.size() > 1) {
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
                btn_switch_line.setNextFocusLeftId(R.id.btn_switch_interface);
            }
            // 线路按钮键盘事件处理
            btn_switch_line.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (focusLiveWindowOrOverlay()) return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // 左键：如果换源按钮可见，焦点转移到换源按钮
                        if (btn_switch_interface != null && btn_switch_interface.getVisibility() == View.VISIBLE) {
                            btn_switch_interface.requestFocus();
                        } else {
                            // 没有换源按钮，左侧到头，边界弹跳
                            NavButtonManager.triggerBoundaryAnimation(activity, v, 1);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 下键边界弹跳
                        NavButtonManager.triggerBoundaryAnimation(activity, v, 4);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // 右键：焦点转移到第一个分类
                        if (rv_group_list != null && liveGroupAdapter != null && liveGroupAdapter.getItemCount() > 0) {
                            // The row at position 0 may not be bound when it is scrolled
                            // off-screen. In that case the list scrolls to it and retries once on
                            // the next posted pass. If that retry also fails, focus stays where it
                            // is.
                            RecyclerView.ViewHolder vh = rv_group_list.findViewHolderForAdapterPosition(0);
                            View target = (vh != null) ? vh.itemView : null;
                            if (target != null) {
                                target.requestFocus();
                            } else {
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
                            // OK is consumed even for single-line channels. The line picker opens
                            // only when there are two or more lines.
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
        if (fl_live_window != null) fl_live_window.setVisibility(View.VISIBLE);
        if (rv_group_list != null) rv_group_list.setVisibility(View.VISIBLE);
        if (rv_channel_list != null) rv_channel_list.setVisibility(View.VISIBLE);
    }

    /** 显示小窗播放器加载状态（转菊） */
    public void showSmallPlayerLoading() {
        if (pb_live_loading != null) {
            pb_live_loading.setVisibility(View.VISIBLE);
            // 启动序列帧动画
            Drawable d = pb_live_loading.getDrawable();
            // The loading view is shown in any case, but the frame animation starts only when its
            // drawable is an AnimationDrawable.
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
        // The toast is shown only when a name was given but the channel list is empty. An empty or
        // null name returns silently.
        if (liveChannels == null || liveChannels.isEmpty() || channelName == null || channelName.length() == 0) {
            Logger.w("LiveWindowManager", "[直播小窗语音] 无法切换: 频道列表为空或频道名为空");
            // 给用户明确的提示
            if (channelName != null && channelName.length() > 0 && activity != null && !activity.isFinishing()) {
                iOSToast.show(activity, "频道数据加载中，请稍后再试");
            }
            return;
        }

        // 第一级：精确匹配 —— 当前频道列表中按频道名称查找
        int index = findChannelIndexInCurrentGroup(channelName, false);
        if (index >= 0) {
            Logger.d("LiveWindowManager", "[直播小窗语音] 找到频道: " + liveChannels.get(index).getName() + ", 索引=" + index);
            iOSToast.show(activity, "切换到" + liveChannels.get(index).getName());
            playChannel(index);
            return;
        }

        // 第二级：模糊匹配 —— 去掉"台"、"频道"等后缀后再匹配
        String fuzzyName = channelName.replace("台", "").replace("频道", "");
        // The fuzzy pass is skipped when nothing was stripped, or when stripping left an empty
        // string (for example, the input "频道").
        if (fuzzyName.length() > 0 && !fuzzyName.equals(channelName)) {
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
        // Across groups, the original name is tried first and the stripped name only if that
        // fails.
        if (result == null && fuzzyName.length() > 0 && !fuzzyName.equals(channelName)) {
            result = findChannelIndexAcrossGroups(fuzzyName);
        }

        if (result != null) {
            // The result holds the group index at [0] and the channel index within that group at
            // [1].
            int groupIdx = result[0];
            int channelIdx = result[1];
            // 切换到目标分类
            currentGroupIndex = groupIdx;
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
                LiveChannel ch = liveChannels.get(channelIdx);
                Logger.d("LiveWindowManager", "[直播小窗语音] 跨分组命中: " + ch.getName()
                        + ", 分组=" + liveGroups.get(groupIdx).getName() + ", 索引=" + channelIdx);
                iOSToast.show(activity, "切换到" + ch.getName());
                playChannel(channelIdx);
                return;
            }
        }

        Logger.w("LiveWindowManager", "[直播小窗语音] 未找到频道: " + channelName);
        iOSToast.show(activity, "未找到频道: " + channelName);
    }

}

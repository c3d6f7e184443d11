package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;
import com.cyrano.tvlauncher.webview.WebViewFactory;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 首页小窗直播管理器
 */
public class LiveWindowManager {

    Activity activity;

    // ========== UI 组件 ==========
    private ImageView pb_live_loading;
    private RecyclerView rv_channel_list;
    private RecyclerView rv_group_list;
    private LiveChannelAdapter liveChannelAdapter;
    private LiveGroupAdapter liveGroupAdapter;
    private FrameLayout fl_live_video_container;
    private ImageView iv_live_preview;

    private LinearLayout ll_vip_overlay;

    // ========== 播放器组件 ==========
    private IjkVideoView iVV_small;
    private IWebViewWrapper smallWebView; // 小窗网页直播WebView
    private View smallWebLiveMaskView; // 小窗网页直播全屏黑色遮罩（隐藏视频/Loading）
    private View smallWebLiveClickLayer; // 小窗网页直播透明点击拦截层

    // ========== 数据模型 ==========
    private List<LiveGroup> liveGroups = new ArrayList<>();
    List<LiveChannel> liveChannels = new ArrayList<>();
    /**
     * This is the selected group's adapter position. It is used to put focus back on that group
     * from the channel list.
     */
    int currentGroupIndex = 0;
    private int currentChannelIndex = 0;

    /**
     * 处理频道列表的 focus 事件（DPAD 键码）
     *
     * @param keyCode        按键码（如 KeyEvent.KEYCODE_DPAD_LEFT）
     * @param focusedChild   当前获得焦点的子 View
     * @return true if handled, false otherwise
     */
    public boolean handleChannelFocus(int keyCode, android.view.View focusedChild) {
        if (rv_channel_list == null || liveChannelAdapter == null) return false;

        int itemCount = liveChannelAdapter.getItemCount();

        // 获取焦点在适配器中的位置
        View itemView = findRecyclerViewItemView(focusedChild, rv_channel_list);
        // A position of -1 means the focused view is not a row of this list. UP and ENTER then do
        // nothing, while DOWN, LEFT and RIGHT start from -1.
        final int currentAdapterPosition = itemView != null ? rv_channel_list.getChildAdapterPosition(itemView) : -1;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 在第一行按上键 -> 跳转到分组
            if (currentAdapterPosition == 0) {
                if (rv_group_list != null) {
                    // UP on the first channel returns to the group that is currently selected. If
                    // that row is not laid out, the group list itself takes focus instead.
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
                return false;
            }

            // 向下一个频道
            int nextPosition = currentAdapterPosition + 1;
            rv_channel_list.smoothScrollToPosition(nextPosition);

            // 尝试获取焦点（可能视图尚未创建）
            rv_channel_list.postDelayed(new Runnable() {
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
                // This clamps to the first row. For example, position 3 goes to 0 rather than -2,
                // and an unknown position (-1) also goes to 0.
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
            // LEFT is consumed even at the first row, so focus never leaves the channel list
            // sideways.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 向右跳过5个频道
            if (rv_channel_list != null) {
                int jumpSize = 5;
                // This clamps to the last row. For example, with 8 channels, position 4 goes to 7
                // rather than 9.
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
                int adapterPos = currentAdapterPosition;
                currentChannelIndex = adapterPos;
                liveChannelAdapter.setSelectedPosition(adapterPos);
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
        if (rv_group_list == null || liveGroupAdapter == null) return false;

        int itemCount = liveGroupAdapter.getItemCount();

        // 获取焦点在适配器中的位置
        View itemView = findRecyclerViewItemView(focusedChild, rv_group_list);
        final int currentAdapterPosition = itemView != null ? rv_group_list.getChildAdapterPosition(itemView) : -1;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 按上键 -> 聚焦直播小窗或遮罩
            if (focusLiveWindowOrOverlay()) {
                return true; // 成功获取焦点
            }
            return false; // 未获取焦点，返回false让活动处理
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // 按下键 -> 焦点移到频道列表
            if (rv_channel_list != null && liveChannelAdapter != null
                    && liveChannelAdapter.getItemCount() > 0) {
                // 尝试获取当前选中的频道
                View channelView = rv_channel_list.getLayoutManager().findViewByPosition(currentChannelIndex);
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
                int nextPosition = currentAdapterPosition - 1;
                // Moving left or right only changes the highlighted group. Channels are reloaded
                // only by the click listener, which calls loadChannelsByGroup.
                currentGroupIndex = nextPosition;
                liveGroupAdapter.setSelectedPosition(nextPosition);
                rv_group_list.smoothScrollToPosition(nextPosition);
                rv_group_list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This reads currentGroupIndex when it runs, not nextPosition. Several
                        // LEFT/RIGHT presses within 50 ms therefore all land focus on the newest
                        // group.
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
                int nextPosition = currentAdapterPosition + 1;
                currentGroupIndex = nextPosition;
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

    // ========== 播放状态 ==========
    private Handler playTimeoutHandler = new Handler();
    private boolean isPrepared = false;
    private boolean isSmallPlayerInitialized = false;
    private boolean isSmallPlayerPlaying = false;
    
    // ========== 小窗专用标志 ==========
    private boolean hideWebLiveLoading = true; // 从配置读取，控制是否隐藏网页直播loading
    private boolean debugMode = false; // 从配置读取，控制调试模式
    private boolean webviewDebug = false; // 从配置读取，控制WebView远程调试
    private boolean isSmallPlayerHwDecode = true; // 从配置读取，控制是否硬解码（true:硬解, false:软解）

    /**
     * 隐藏小窗加载动画
     */
    public void hideSmallPlayerLoading() {
        if (pb_live_loading != null) {
            Drawable drawable = pb_live_loading.getDrawable();
            // The frame animation is stopped before hiding, so it does not keep running while the
            // view is gone.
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
            groupLayoutManager.setInitialPrefetchItemCount(10); // 预加载分组
            rv_group_list.setLayoutManager(groupLayoutManager);
            // Only the item views take focus, not the list itself. handleChannelFocus and
            // handleGroupFocus rely on this to find the focused row's adapter position.
            rv_group_list.setFocusable(false); // RecyclerView 本身不获取焦点
            rv_group_list.setFocusableInTouchMode(false);

            // 设置缓存
            rv_group_list.setItemViewCacheSize(20);

            liveGroupAdapter = new LiveGroupAdapter(activity, liveGroups);
            // Stable IDs must be enabled before setAdapter. RecyclerView rejects the change once
            // an adapter has observers.
            liveGroupAdapter.setHasStableIds(true); // 启用稳定 ID
            rv_group_list.setAdapter(liveGroupAdapter);

            // 设置点击事件
            liveGroupAdapter.setOnItemClickListener(new LiveGroupAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // A group click records the index and highlight before loading, so focus
                    // handling that reads currentGroupIndex already sees the new group.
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

            rv_channel_list.setLayoutManager(channelLayoutManager);
            rv_channel_list.setFocusable(false); // RecyclerView 本身不获取焦点
            rv_channel_list.setFocusableInTouchMode(false);

            // 增加预缓存的 View 数量
            rv_channel_list.setItemViewCacheSize(30);

            liveChannelAdapter = new LiveChannelAdapter(activity, liveChannels);
            liveChannelAdapter.setHasStableIds(true); // 启用稳定 ID，减少不必要的更新
            rv_channel_list.setAdapter(liveChannelAdapter);

            // 设置点击事件
            liveChannelAdapter.setOnItemClickListener(new LiveChannelAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // A channel click updates the same index and highlight that the Enter key path
                    // uses, then plays.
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
        // Without the container there is nothing to attach to, so the call does nothing and the
        // player stays uninitialised.
        if (fl_live_video_container == null) {
            return;
        }

        // 如果已经初始化，先释放旧的播放器
        if (isSmallPlayerInitialized && iVV_small != null) {
            Logger.d("HomeActivity", "initSmallPlayer: 释放旧播放器");
            releaseSmallPlayer();
        }

        // 清空容器
        fl_live_video_container.removeAllViews();

        try {
            // ========== IJK 播放器初始化 ==========
            // 1. 创建 HUD 视图（TableLayout）
            TableLayout hudView = new TableLayout(activity);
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
                // A different render mode is selected only below API 21.
                iVV_small.setRender(1);
            }

            // 5. 根据用户设置选择解码模式
            int mIsHwDecode = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getInt("mIsHwDecode", 1);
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
                debugMode = sp.getInt("debug_mode", 0) == 1;
                webviewDebug = sp.getInt("webview_debug", 0) == 1;
                hideWebLiveLoading = sp.getInt("weblive_hide_loading", 1) == 1;

                Logger.d("HomeLive", "网页直播配置: debugMode=" + debugMode + ", webviewDebug=" + webviewDebug + ", hideWebLiveLoading=" + hideWebLiveLoading);

                // 创建 WebView 并配置为直播模式
                smallWebView = WebViewFactory.create(activity);
                WebLivePlayerHelper.configureWebViewForLive(smallWebView);

                // WebView远程调试（仅在debugMode和webviewDebug都为true时启用）
                if (debugMode && webviewDebug) {
                    try {
                        WebView.setWebContentsDebuggingEnabled(true);
                        Logger.d("HomeLive", "WebView远程调试已启用（chrome://inspect）");
                    } catch (Throwable e) {
                        Logger.w("HomeLive", "启用WebView远程调试失败: " + e.getMessage());
                    }
                }
                
                // 获取View并添加到容器
                android.view.View webViewView = smallWebView.getView();
                // The mask and click layer are created only when the wrapper returns a view.
                if (webViewView != null) {
                    webViewView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    webViewView.setFocusable(false);
                    webViewView.setFocusableInTouchMode(false);
                    webViewView.setVisibility(View.GONE); // 默认隐藏
                    fl_live_video_container.addView(webViewView);
                    Logger.d("HomeActivity", "小窗WebView已创建（默认隐藏）");

                    // 创建全屏黑色遮罩视图
                    smallWebLiveMaskView = new View(activity);
                    smallWebLiveMaskView.setBackgroundColor(0xFF000000); // 纯黑色
                    FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    smallWebLiveMaskView.setLayoutParams(maskParams);
                    smallWebLiveMaskView.setVisibility(View.GONE); // 默认隐藏
                    // The mask is not clickable, so touches pass through it to the click layer
                    // above.
                    smallWebLiveMaskView.setClickable(false); // 不拦截点击
                    smallWebLiveMaskView.setFocusable(false);
                    fl_live_video_container.addView(smallWebLiveMaskView);

                    // 创建透明点击拦截层（覆盖整个容器）
                    smallWebLiveClickLayer = new View(activity);
                    smallWebLiveClickLayer.setBackgroundColor(0x00000000); // 透明背景
                    smallWebLiveClickLayer.setVisibility(View.GONE); // 默认隐藏
                    smallWebLiveClickLayer.setFocusable(false);
                    smallWebLiveClickLayer.setFocusableInTouchMode(false);
                    smallWebLiveClickLayer.setClickable(true); // 拦截点击事件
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
                // A WebView failure does not stop the IJK player from being set up. smallWebView
                // is null afterwards, so web live streams are unavailable.
                Logger.e("HomeActivity", "创建小窗WebView失败: " + e.getMessage());
                smallWebView = null;
            }

            // ========== 设置 IJK 播放器监听器 ==========
            iVV_small.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // 检查播放器是否已释放（防止在播放器释放后访问）
                    if (iVV_small == null) {
                        Logger.d("HomeActivity", "小窗播放器已释放，忽略onPrepared");
                        return;
                    }
                    Logger.d("HomeActivity", "小窗播放器准备完成");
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

            iVV_small.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // 检查播放器是否已释放（防止在播放器释放后访问）
                    if (iVV_small == null) {
                        Logger.d("HomeActivity", "小窗播放器已释放，忽略onError");
                        return true; // 返回true表示已处理
                    }
                    Logger.e("HomeActivity", "小窗播放器错误: what=" + what + ", extra=" + extra +
                               " 解码模式=" + (isSmallPlayerHwDecode ? "硬解" : "软解"));
                    // The timeout is cancelled before retrying, so it cannot fire while the next
                    // line is starting.
                    playTimeoutHandler.removeCallbacks(playTimeoutRunnable);

                    // 尝试切换下一条线路
                    if (tryNextLine()) {
                        Logger.d("HomeActivity", "播放出错，自动切换线路");
                        return true;
                    }

                    // 所有线路都失败
                    hideSmallPlayerLoading();
                    isSmallPlayerPlaying = false;
                    showLiveError("播放失败", "所有线路均无法播放，请切换频道");

                    // 显示预览图
                    if (iv_live_preview != null) {
                        iv_live_preview.setVisibility(View.VISIBLE);
                    }

                    // Returning true marks the error as handled by this listener.
                    return true; // 已处理错误
                }
            });

            iVV_small.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    // 检查播放器是否已释放（防止在播放器释放后访问）
                    if (iVV_small == null) {
                        return true; // 返回true表示已处理
                    }
                    // Buffering start and end toggle the loading animation. All other info codes
                    // are consumed without action.
                    if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        showSmallPlayerLoading();
                    } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        hideSmallPlayerLoading();
                    }
                    return true;
                }
            });

            // This is set only when every step above finished without an exception. After a
            // failure, the next call does not try to release a player first.
            isSmallPlayerInitialized = true;
            Logger.d("HomeActivity", "小窗播放器初始化完成");

        } catch (Exception e) {
            Logger.e("HomeActivity", "小窗播放器初始化失败: " + e.getMessage());
            Logger.e("捕获异常", e);
        }
    }
}

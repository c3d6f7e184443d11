/*
 * Lays out and drives the row of top-left navigation buttons inside the ll_nav_left container.
 * applyNavConfig reads per-theme show flags and an order string from the "cyrano" preferences. It
 * completes that order with any missing keys and rebuilds the container: other children first,
 * then the shown buttons in order, then the hidden buttons as GONE. The read-side helpers (visible
 * list, index lookup, focus moves and boundary animations) walk the container's children as they
 * stand, so they reflect the configured order only after applyNavConfig has run.
 * setupNavFocusListeners separately swaps each button's icon between its default and focused
 * drawable.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航按钮管理器
 * 负责管理主页左上角导航按钮的显示/隐藏、排序、焦点处理
 */
public class NavButtonManager {

    // 导航按钮 key 常量
    public static final String KEY_SEARCH = "search";
    public static final String KEY_HISTORY = "history";
    public static final String KEY_LIVE = "live";
    public static final String KEY_RANK = "rank";
    public static final String KEY_USER = "user";

    // 导航按钮图标资源映射
    private static final int[] NAV_BUTTON_IDS = {
            R.id.fl_nav_search, R.id.fl_nav_history, R.id.fl_nav_live, R.id.fl_nav_rank, R.id.fl_nav_user
    };
    /**
     * NAV_BUTTON_IDS, NAV_ICON_IDS, NAV_ICON_DEFAULT and NAV_ICON_FOCUS are parallel: the same
     * index names the same button, so index 4 is the user button in all four, and an entry added
     * to one needs its match at the same index in the others.
     */
    private static final int[] NAV_ICON_IDS = {
            R.id.iv_nav_search, R.id.iv_nav_history, R.id.iv_nav_live, R.id.iv_nav_rank, R.id.iv_nav_user_icon
    };

    // 默认状态图标 (未聚焦)
    private static final int[] NAV_ICON_DEFAULT = {
            R.drawable.channel_top_search_d,
            R.drawable.channel_top_record_d,
            R.drawable.channel_top_movie_d,
            R.drawable.instant_video_feed_rec,
            R.drawable.channel_top_login_d
    };

    // 聚焦状态图标
    private static final int[] NAV_ICON_FOCUS = {
            R.drawable.channel_top_search_f,
            R.drawable.channel_top_record_f,
            R.drawable.channel_top_movie_s,
            R.drawable.instant_video_feed_rec_focus,
            R.drawable.channel_top_login_f
    };

    // 边界方向常量
    public static final int BOUNDARY_LEFT = 1;
    public static final int BOUNDARY_RIGHT = 2;
    public static final int BOUNDARY_UP = 3;
    public static final int BOUNDARY_DOWN = 4;

    /**
     * 导航按钮配置
     * @param activity Activity 上下文
     * @param theme 当前主题名
     */
    public static void applyNavConfig(Activity activity, String theme) {
        // Without an activity or a theme name nothing is read or changed, because every preference
        // key below is prefixed with the theme.
        if (activity == null || TextUtils.isEmpty(theme)) return;

        SharedPreferences sp = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        // Flags are stored per theme as ints, with 1 meaning shown; e.g. for theme modern the live
        // flag is read from modern_nav_show_live. When nothing is stored, search, history and user
        // default to shown and live and rank to hidden.
        int showSearch = sp.getInt(theme + "_nav_show_search", 1);
        int showHistory = sp.getInt(theme + "_nav_show_history", 1);
        int showLive = sp.getInt(theme + "_nav_show_live", 0);
        int showRank = sp.getInt(theme + "_nav_show_rank", 0);
        int showUser = sp.getInt(theme + "_nav_show_user", 1);

        // 获取当前主题的配置
        String configKey = theme + "_nav_order";
        // The saved order is a comma-separated list of the KEY_ values, also stored per theme.
        String currentOrder = sp.getString(configKey, "");

        // 如果没有保存过配置，使用主题默认配置
        if (TextUtils.isEmpty(currentOrder)) {
            currentOrder = buildDefaultOrder(theme);
        }

        // 应用显示/隐藏
        LinearLayout llNavLeft = activity.findViewById(R.id.ll_nav_left);
        // If the layout has no nav container the method stops here, after reading preferences but
        // before any view is touched.
        if (llNavLeft == null) {
            Logger.w("[NAV_MGR]导航栏容器不存在: ll_nav_left");
            return;
        }

        // parseOrder appends any key missing from the saved string, so each of the five buttons is
        // either placed or hidden even when the saved order names only some of them.
        List<String> orderList = parseOrder(currentOrder);
        rearrangeNavButtons(llNavLeft, orderList, showSearch == 1, showHistory == 1, showLive == 1, showRank == 1, showUser == 1);

        Logger.d("[NAV_MGR]导航栏配置已应用: theme=" + theme + ", order=" + currentOrder);
    }

    /**
     * 根据主题构建默认导航栏顺序
     * colorful: search → live → history → rank → user
     * modern: search → history → rank → user → live
     * family: search → history → live → rank → user
     */
    private static String buildDefaultOrder(String theme) {
        // Any theme other than the three named, including an unknown one, falls through to the
        // same order as family.
        if ("colorful".equals(theme)) {
            return "search,live,history,rank,user";
        } else if ("family".equals(theme)) {
            return "search,history,live,rank,user";
        } else if ("modern".equals(theme)) {
            return "search,history,rank,user,live";
        }
        // 默认顺序
        return "search,history,live,rank,user";
    }

    /**
     * 解析排序字符串为列表
     */
    private static List<String> parseOrder(String order) {
        List<String> list = new ArrayList<>();
        // An empty input returns an empty list and skips the fill-in below; applyNavConfig never
        // passes one, since it replaces an empty saved order with the theme default first.
        if (TextUtils.isEmpty(order)) return list;
        String[] parts = order.split(",");
        for (String part : parts) {
            // Blank parts are dropped, so extra commas or spaces do no harm; e.g. "live, ,search"
            // gives live and search, and then history, rank and user are appended.
            String trimmed = part.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                list.add(trimmed);
            }
        }
        // 补齐默认字段
        String[] defaults = {KEY_SEARCH, KEY_HISTORY, KEY_LIVE, KEY_RANK, KEY_USER};
        // Missing keys are appended after the saved ones in the fixed search, history, live, rank,
        // user order; keys outside these five are kept here and later skipped by
        // rearrangeNavButtons.
        for (String key : defaults) {
            if (!list.contains(key)) {
                list.add(key);
            }
        }
        return list;
    }

    /**
     * 按顺序和显示状态重排导航按钮
     */
    private static void rearrangeNavButtons(LinearLayout container, List<String> order,
                                            boolean showSearch, boolean showHistory, boolean showLive,
                                            boolean showRank, boolean showUser) {
        // 获取所有按钮
        View vSearch = container.findViewById(R.id.fl_nav_search);
        View vHistory = container.findViewById(R.id.fl_nav_history);
        View vLive = container.findViewById(R.id.fl_nav_live);
        View vRank = container.findViewById(R.id.fl_nav_rank);
        View vUser = container.findViewById(R.id.fl_nav_user);

        // 先收集原始顺序下的非导航按钮子View
        List<View> nonNavChildren = new ArrayList<>();
        // Every child is removed, walking from the end so each removal does not shift indexes
        // still to be visited; only non-nav children are remembered, because the five buttons were
        // already looked up above and findViewById could no longer find them once detached.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            int id = child.getId();
            if (id != R.id.fl_nav_search && id != R.id.fl_nav_history &&
                id != R.id.fl_nav_live && id != R.id.fl_nav_rank && id != R.id.fl_nav_user) {
                nonNavChildren.add(child);
                container.removeViewAt(i);
            } else {
                // 导航按钮也移除，稍后按 order 重新添加
                container.removeViewAt(i);
            }
        }

        // 将非导航按钮重新加回最前面
        for (int i = nonNavChildren.size() - 1; i >= 0; i--) {
            // Non-nav children are inserted at index 0, so they sit ahead of every nav button
            // added next.
            container.addView(nonNavChildren.get(i), 0);
        }

        // 按 order 添加导航按钮
        List<View> hiddenButtons = new ArrayList<>();
        // Each key places its button: shown buttons are appended at once in key order, hidden ones
        // are collected and appended after this loop. A key matching no case leaves btn null and
        // is skipped.
        for (String key : order) {
            View btn = null;
            boolean visible = false;
            switch (key) {
                case KEY_SEARCH:
                    btn = vSearch;
                    visible = showSearch;
                    break;
                case KEY_HISTORY:
                    btn = vHistory;
                    visible = showHistory;
                    break;
                case KEY_LIVE:
                    btn = vLive;
                    visible = showLive;
                    break;
                case KEY_RANK:
                    btn = vRank;
                    visible = showRank;
                    break;
                case KEY_USER:
                    btn = vUser;
                    visible = showUser;
                    break;
            }
            if (btn != null) {
                if (visible) {
                    btn.setVisibility(View.VISIBLE);
                    // 设置边距
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    // When the button has no layout params a WRAP_CONTENT pair is created, so the
                    // margin can still be set.
                    if (lp == null) {
                        lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    // 容器为空时不需要左边距
                    if (container.getChildCount() > 0) {
                        // The gap goes before every button except one added to an empty container;
                        // e.g. with no other children and order search, history, search gets 0 and
                        // history gets the sm_10 size, while a non-nav child already present gives
                        // the first button the gap too.
                        lp.leftMargin = btn.getResources().getDimensionPixelSize(R.dimen.sm_10);
                    } else {
                        lp.leftMargin = 0;
                    }
                    // addView appends, so shown buttons end up in key order after the non-nav
                    // children.
                    container.addView(btn, lp);
                } else {
                    // A hidden button is re-added GONE after the visible ones, so later calls can
                    // still find it, and getVisibleNavButtons never returns it.
                    btn.setVisibility(View.GONE);
                    hiddenButtons.add(btn);
                }
            }
        }
        // Hidden buttons are appended last with their existing params; being GONE they take no
        // space in the row.
        for (View hidden : hiddenButtons) {
            container.addView(hidden);
        }
    }

    /**
     * 设置导航按钮焦点监听
     */
    public static void setupNavFocusListeners(final Activity activity) {
        // Listeners are attached by index into the parallel arrays; when a layout lacks a button
        // or its icon view, that index simply gets no listener.
        for (int i = 0; i < NAV_BUTTON_IDS.length; i++) {
            final int buttonIndex = i;
            final FrameLayout flBtn = activity.findViewById(NAV_BUTTON_IDS[i]);
            final ImageView iv = activity.findViewById(NAV_ICON_IDS[i]);

            if (flBtn != null && iv != null) {
                final int defaultRes = NAV_ICON_DEFAULT[i];
                final int focusRes = NAV_ICON_FOCUS[i];

                flBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Only the user button (index 4) on a HomeActivity checks the status
                            // text: when it reads 开通会员 the VIP drawable is shown instead of the
                            // button's own focused icon.
                            if (buttonIndex == 4 && activity instanceof HomeActivity) {
                                TextView statusView = activity.findViewById(R.id.tv_user_status);
                                if (statusView != null && statusView.getText().toString().equals("开通会员")) {
                                    iv.setImageResource(R.drawable.channel_top_bar_vip_s);
                                } else {
                                    iv.setImageResource(focusRes);
                                }
                            } else {
                                iv.setImageResource(focusRes);
                            }
                            v.setSelected(true);
                        } else {
                            // Losing focus mirrors the branch above with the unfocused drawables,
                            // re-reading the status text each time so a change made while the
                            // button held focus is picked up.
                            if (buttonIndex == 4 && activity instanceof HomeActivity) {
                                TextView statusView = activity.findViewById(R.id.tv_user_status);
                                if (statusView != null && statusView.getText().toString().equals("开通会员")) {
                                    iv.setImageResource(R.drawable.channel_top_bar_vip_d);
                                } else {
                                    iv.setImageResource(defaultRes);
                                }
                            } else {
                                iv.setImageResource(defaultRes);
                            }
                            v.setSelected(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取第一个可见的导航按钮
     */
    public static View getFirstVisibleNavButton(Activity activity) {
        // Returns null when no nav button is visible or the container is missing.
        List<View> visibleButtons = getVisibleNavButtons(activity);
        return visibleButtons.isEmpty() ? null : visibleButtons.get(0);
    }

    /**
     * 获取最后一个可见的导航按钮
     */
    public static View getLastVisibleNavButton(Activity activity) {
        List<View> visibleButtons = getVisibleNavButtons(activity);
        // Null on an empty visible list; otherwise the rightmost shown button in container order.
        return visibleButtons.isEmpty() ? null : visibleButtons.get(visibleButtons.size() - 1);
    }

    /**
     * 获取指定索引的可见导航按钮（0-based）
     */
    public static View getVisibleNavButtonByIndex(Activity activity, int index) {
        List<View> visibleButtons = getVisibleNavButtons(activity);
        // An index outside 0 to count minus 1, including a negative one, returns null rather than
        // throwing.
        if (index >= 0 && index < visibleButtons.size()) {
            return visibleButtons.get(index);
        }
        return null;
    }

    /**
     * 获取所有可见的导航按钮
     */
    public static List<View> getVisibleNavButtons(Activity activity) {
        List<View> result = new ArrayList<>();
        // A null activity or missing container gives an empty list, which every caller below
        // treats as having no buttons.
        if (activity == null) return result;
        ViewGroup llNavLeft = (LinearLayout) activity.findViewById(R.id.ll_nav_left);
        if (llNavLeft == null) return result;

        for (int i = 0; i < llNavLeft.getChildCount(); i++) {
            View child = llNavLeft.getChildAt(i);
            // Order follows the container's children, so after applyNavConfig it is the configured
            // order; GONE or INVISIBLE buttons and non-nav children are left out.
            if (child != null && child.getVisibility() == View.VISIBLE && isNavButton(child.getId())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * 获取可见导航按钮数量
     */
    public static int getVisibleNavButtonCount(Activity activity) {
        return getVisibleNavButtons(activity).size();
    }

    /**
     * 获取当前焦点在导航栏中的位置（0-based），-1表示不在导航栏
     */
    public static int indexOfVisibleNavButton(Activity activity, int viewId) {
        // The position counts visible buttons only; e.g. with order search, history, user and
        // history hidden, the user button is at index 1. A hidden or non-nav view gives -1.
        List<View> visibleButtons = getVisibleNavButtons(activity);
        for (int i = 0; i < visibleButtons.size(); i++) {
            if (visibleButtons.get(i).getId() == viewId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断 view 是否为导航按钮
     */
    public static boolean isNavButton(int viewId) {
        // Linear scan over the five ids; it matches on id alone, whatever the view's visibility.
        for (int id : NAV_BUTTON_IDS) {
            if (id == viewId) return true;
        }
        return false;
    }

    /**
     * 焦点在导航按钮间移动
     * @param activity 当前Activity
     * @param currentViewId 当前焦点View的ID
     * @param direction 方向: 大于0=向右移动, 否则向左移动
     * @return 是否成功移动
     */
    public static boolean moveNavFocus(Activity activity, int currentViewId, int direction) {
        if (activity == null) return false;

        List<View> visibleButtons = getVisibleNavButtons(activity);
        // With no visible buttons there is nowhere to move, so false is returned without
        // requesting focus.
        if (visibleButtons.isEmpty()) return false;

        // 找到当前View的索引
        int currentIndex = -1;
        for (int i = 0; i < visibleButtons.size(); i++) {
            if (visibleButtons.get(i).getId() == currentViewId) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex == -1) {
            // 当前焦点不在导航按钮上，就请求第一个
            return visibleButtons.get(0).requestFocus();
        }

        // 计算新索引
        int newIndex = currentIndex + (direction > 0 ? 1 : -1);

        // No wrap-around: left from the first or right from the last returns false. E.g. visible
        // search, history, user with focus on history and direction 1 requests focus on user; any
        // direction of zero or below counts as left.
        if (newIndex >= 0 && newIndex < visibleButtons.size()) {
            // 移动到相邻按钮
            return visibleButtons.get(newIndex).requestFocus();
        }

        return false;
    }

    /**
     * 触发边界动画
     */
    public static void triggerBoundaryAnimation(Activity activity, View view, int direction) {
        if (activity == null || view == null) return;

        Animation anim = null;
        switch (direction) {
            case BOUNDARY_LEFT:
            case BOUNDARY_RIGHT:
                // Left and right share the horizontal animation, up and down the vertical one.
                anim = AnimationUtils.loadAnimation(activity, R.anim.boundary_horizontal);
                break;
            case BOUNDARY_UP:
            case BOUNDARY_DOWN:
                anim = AnimationUtils.loadAnimation(activity, R.anim.boundary_vertical);
                break;
        }

        // A direction outside the four BOUNDARY_ values leaves anim null, so nothing plays or is
        // logged.
        if (anim == null) return;
        view.startAnimation(anim);
        Logger.d("[NAV_MGR] 边界动画触发: direction=" + direction + ", viewId=" + view.getId());
    }

    /**
     * 检查并处理边界动画，返回是否已处理（动画触发）
     * @param activity 当前Activity
     * @param viewId 当前焦点View的ID
     * @param keyCode 按键码 (KeyEvent.KEYCODE_DPAD_LEFT/RIGHT/UP)
     * @return true表示已触发边界动画，false表示未触发
     */
    public static boolean checkAndTriggerNavBoundaryAnimation(Activity activity, int viewId, int keyCode) {
        if (activity == null) return false;

        List<View> visibleButtons = getVisibleNavButtons(activity);
        if (visibleButtons.isEmpty()) return false;

        // 找到当前View的索引
        int currentIndex = -1;
        View currentView = null;
        for (int i = 0; i < visibleButtons.size(); i++) {
            if (visibleButtons.get(i).getId() == viewId) {
                currentIndex = i;
                currentView = visibleButtons.get(i);
                break;
            }
        }

        // Only a visible nav button can trigger an animation; any other view id returns false.
        if (currentIndex == -1 || currentView == null) return false;

        // 判断按键方向和边界
        switch (keyCode) {
            // Left animates only on the first visible button and right only on the last, so
            // presses between buttons fall through to false.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 按左键，如果已经在第一个按钮，触发边界动画
                if (currentIndex == 0) {
                    triggerBoundaryAnimation(activity, currentView, BOUNDARY_LEFT);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 按右键，如果已经在最后一个按钮，触发边界动画
                if (currentIndex == visibleButtons.size() - 1) {
                    triggerBoundaryAnimation(activity, currentView, BOUNDARY_RIGHT);
                    return true;
                }
                break;
            // Up animates from any visible nav button; KEYCODE_DPAD_DOWN and every other key are
            // not handled and return false.
            case KeyEvent.KEYCODE_DPAD_UP:
                // 按上键，触发边界动画
                triggerBoundaryAnimation(activity, currentView, BOUNDARY_UP);
                return true;
        }

        return false;
    }
}

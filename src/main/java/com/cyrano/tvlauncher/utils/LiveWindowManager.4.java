package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.view.iOSListDialog;

import java.util.ArrayList;
import java.util.List;

public class LiveWindowManager {

    Activity activity;

    private TextView tv_live_status;
    private TextView tv_current_program;
    private TextView tv_next_program;
    private TextView btn_switch_interface;
    private TextView btn_switch_line;
    private TextView tv_live_toast;
    private FrameLayout fl_live_window;
    private LinearLayout ll_live_error;
    private LinearLayout ll_vip_overlay;
    private TextView tv_live_error_msg;
    private TextView tv_live_error_title;
    private TextView tv_vip_overlay_btn_primary;

    List<LiveChannel> liveChannels = new ArrayList<>();
    /**
     * Index into liveChannels; every use checks the bounds first.
     */
    private int currentChannelIndex = 0;    // 当前频道索引
    private boolean isInterfaceMode = false; // 当前是否为公开接口模式
    private boolean allVipInterfaceNoAuth = false; // 当前接口需要登录/VIP且用户无权限
    // 接口数据源列表
    private List<LiveApiHelper.InterfaceSource> interfaceSources = new ArrayList<>();
    private int currentInterfaceIndex = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object; the
     * posted runnables touch views and run there.
     */
    private Handler playTimeoutHandler = new Handler();
    private boolean isPrepared = false;

    /**
     * 设置直播窗口点击监听
     */
    private void setupLiveWindowClick() {
        if (fl_live_window != null) {
            fl_live_window.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled; ACTION_UP returns false so each press acts once
                    // and the release falls through to the framework.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    // VIP 锁定时：屏蔽 OK/Enter 键，不进入全屏
                    if (ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            return true;
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        // 菜单键切换接口源/线路
                        showLiveActionMenu();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // 下方向键：聚焦到切换按钮
                        View firstVisible = null;
                        // The interface button is preferred over the line button. If neither is
                        // visible, DPAD_DOWN returns false and normal focus search runs.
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
                    // Reached for OK/Enter only when the VIP overlay is hidden.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        enterFullScreenLive();
                        return true;
                    }
                    return false;
                }
            });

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
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Whenever the window gains focus under the overlay, focus moves on to the
                    // primary overlay button, so the locked window never keeps focus. That button
                    // must exist while the overlay is visible.
                    if (hasFocus && ll_vip_overlay != null && ll_vip_overlay.getVisibility() == View.VISIBLE) {
                        tv_vip_overlay_btn_primary.requestFocus();
                    }
                }
            });
            fl_live_window.setClickable(true);
            fl_live_window.setFocusable(true);
            // Being focusable in touch mode, a tap on an unfocused window first takes focus; the
            // click fires on the next tap.
            fl_live_window.setFocusableInTouchMode(true);
        }

        // 切换接口源按钮
        if (btn_switch_interface != null) {
            btn_switch_interface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No-op unless in interface mode with at least two sources;
                    // showInterfaceSourceDialog repeats the same guard.
                    if (isInterfaceMode && interfaceSources.size() > 1) {
                        showInterfaceSourceDialog();
                    }
                }
            });
            // 上方向键回到直播窗口
            btn_switch_interface.setNextFocusUpId(R.id.fl_live_window);
            if (btn_switch_line != null) {
                btn_switch_interface.setNextFocusRightId(R.id.btn_switch_line);
            }
        }

        // 切换线路按钮
        if (btn_switch_line != null) {
            btn_switch_line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks with an out-of-range channel index, or a channel with a single line,
                    // do nothing.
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
        // Besides returning the result, this shows the overlay and sets allVipInterfaceNoAuth on
        // failure. The login check runs first, so a logged-out user gets the login prompt even on
        // a VIP interface.
        String userName = activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            showVipOverlay("请先登录", "登录后即可观看直播内容", "登录");
            allVipInterfaceNoAuth = true;
            return false;
        }
        if (isInterfaceMode) {
            // An out-of-range interface index skips the VIP check and passes. Outside interface
            // mode only login is checked.
            if (currentInterfaceIndex >= 0 && currentInterfaceIndex < interfaceSources.size()) {
                LiveApiHelper.InterfaceSource source = interfaceSources.get(currentInterfaceIndex);
                if (source.isVipInterface() && !LiveApiHelper.checkInterfacePermission(source).allowed) {
                    showVipOverlay("开通会员", "「" + source.name + "」为会员专属线路，开通VIP后即可观看", "开通会员");
                    allVipInterfaceNoAuth = true;
                    return false;
                }
            }
        }
        // The flag is cleared only when every check passes; each false path sets it.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("加密频道 - " + groupName);
        builder.setMessage("该频道所属分类已加密，请输入密码解锁");

        final EditText passwordInput = new EditText(activity);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint("请输入密码");
        passwordInput.setPadding(40, 20, 40, 20);
        passwordInput.setTextColor(0xFF333333);
        builder.setView(passwordInput);

        builder.setPositiveButton("解锁", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Exact, case-sensitive match; the input is not trimmed, so stray spaces fail.
                String input = passwordInput.getText().toString();
                String correctPwd = "PASSWORD_PLACEHOLDER";
                if (correctPwd.equals(input)) {
                    passwordVerified = true;
                    showLiveToast("解锁成功");
                    // 刷新播放 → 重置验证
                    switchChannel(true);
                } else {
                    showLiveToast("密码错误");
                    passwordVerified = false;
                }
            }
        });
        // Cancel leaves passwordVerified as it was.
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    /**
     * 显示接口源切换对话框（磨砂风格）
     */
    private void showInterfaceSourceDialog() {
        if (!isInterfaceMode || interfaceSources == null || interfaceSources.size() <= 1) return;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_source_switch);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Dialog width is half the screen width, e.g. 1920 px wide gives 960 px.
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.5);
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        LinearLayout llList = dialog.findViewById(R.id.ll_source_list);
        for (int i = 0; i < interfaceSources.size(); i++) {
            final int index = i;
            LiveApiHelper.InterfaceSource src = interfaceSources.get(i);
            // Blank names fall back to a 1-based label: the source at index 2 shows "接口3".
            String srcName = (src.name != null && !src.name.isEmpty()) ? src.name : "接口" + (i + 1);
            // Permission is read once when the dialog is built; rows do not update while it stays
            // open.
            boolean locked = !LiveApiHelper.checkInterfacePermission(src).allowed;

            LinearLayout itemLayout = new LinearLayout(activity);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Blocking descendants makes the row, not its labels, take D-pad focus.
            itemLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            itemLayout.setFocusable(true);
            itemLayout.setClickable(true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.sm_50));
            layoutParams.setMargins(0, (int) activity.getResources().getDimension(R.dimen.sm_8), 0, 0);
            // The first row gets no top margin, so spacing appears only between rows.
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
                // Tag horizontal padding is three times the vertical, e.g. 4 px gives 12 px; the
                // VIP badge below uses twice.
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

            // The selected style wins over the locked style, so a locked current source still
            // looks selected.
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

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A locked row opens the membership page and leaves currentInterfaceIndex
                    // unchanged.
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
                    // Picking the current source only closes the dialog without reloading.
                    if (index != currentInterfaceIndex) {
                        switchInterfaceSource(index);
                    }
                }
            });

            // Captured at build time; the current row keeps its selected background through focus
            // changes.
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
        Toast.makeText(activity, "「" + src.name + "」为会员专属线路，请开通VIP",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 切换线路对话框（磨砂风格）
     */
    private void showLineSwitchDialog() {
        // Same guards as the line button, so the dialog only opens for a valid channel with two or
        // more lines.
        if (currentChannelIndex < 0 || currentChannelIndex >= liveChannels.size()) return;
        final LiveChannel channel = liveChannels.get(currentChannelIndex);
        if (channel.getLineCount() <= 1) return;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_source_switch);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.5);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        LinearLayout llList = dialog.findViewById(R.id.ll_source_list);
        for (int i = 0; i < channel.getLineCount(); i++) {
            final int index = i;
            // Line labels are 1-based: index 0 is "线路1".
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
            if (i == channel.getCurrentLine()) {
                tvItem.setBackgroundResource(R.drawable.bg_source_frosted_selected);
                tvItem.setTextColor(0xFFFFFFFF);
            } else {
                tvItem.setBackgroundResource(R.drawable.bg_source_frosted_normal);
                tvItem.setTextColor(Color.parseColor("#CCCCCC"));
            }

            tvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Order matters: set and persist the line, reset isPrepared, then cancel and
                    // re-arm the timeout before playing, so a timeout from the previous line
                    // cannot fire against the new one.
                    if (index != channel.getCurrentLine()) {
                        channel.setCurrentLine(index);
                        // Stored under one "LIVE_LINE" key, not per channel.
                        SharePreferenceDataUtil.setSharedIntData(activity, "LIVE_LINE", index);
                        Logger.d("HomeActivity", "手动切换线路: " + channel.getLineText());
                        isPrepared = false;
                        playTimeoutHandler.removeCallbacks(playTimeoutRunnable);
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
                    // The current line is read at focus time, so the selected row keeps its
                    // background.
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
            // Labels must start with the prefixes tested in onItemClick; renaming them breaks
            // dispatch.
            LiveApiHelper.InterfaceSource cur = interfaceSources.get(currentInterfaceIndex);
            items.add("切换接口源（当前: " + cur.name + "）");
        }
        if (currentChannelIndex >= 0 && currentChannelIndex < liveChannels.size()) {
            LiveChannel ch = liveChannels.get(currentChannelIndex);
            if (ch.getLineCount() > 1) {
                // Shows the 1-based line out of the total, e.g. index 1 of 3 lines reads "线路2/3".
                items.add("切换频道线路（当前: 线路" + (ch.getCurrentLine() + 1) + "/" + ch.getLineCount() + "）");
            }
        }

        // With nothing to switch, a toast is shown instead of an empty menu.
        if (items.isEmpty()) {
            showLiveToast("暂无可切换的接口或线路");
            return;
        }

        final String[] arr = items.toArray(new String[0]);
        iOSListDialog dlg = new iOSListDialog(activity);
        dlg.setTitle("直播设置");
        dlg.setItems(arr, new iOSListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int menuIndex, String itemText) {
                // Dispatch goes by text prefix, not menuIndex, because the line entry sits at
                // index 0 whenever the interface entry is absent.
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
            // Hiding the toast and cancelling its pending hide keeps the error and the toast from
            // showing together; showLiveToast hides the error in turn.
            tv_live_toast.setVisibility(View.GONE);
            playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
        }
        if (tv_live_status != null) tv_live_status.setText("已停止");
        if (ll_live_error != null) {
            if (tv_live_error_title != null) tv_live_error_title.setText(title);
            if (tv_live_error_msg != null) tv_live_error_msg.setText(message);
            ll_live_error.setVisibility(View.VISIBLE);
        }
    }
    /** 显示直播提示条，3秒后自动隐藏 */
    private void showLiveToast(final String message) {
        // 提示条显示时隐藏错误提示
        hideLiveError();
        if (tv_live_toast != null) {
            tv_live_toast.setText(message);
            tv_live_toast.setVisibility(View.VISIBLE);
            // Removing before posting restarts the 3-second timer on each toast, so an earlier
            // toast's runnable cannot hide a newer message early.
            playTimeoutHandler.removeCallbacks(liveToastHideRunnable);
            playTimeoutHandler.postDelayed(liveToastHideRunnable, 3000);
        }
    }

    /**
     * Shares playTimeoutHandler with the play timeout; removeCallbacks matches by Runnable
     * instance, so cancelling this one leaves the timeout posted.
     */
    private Runnable liveToastHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_live_toast != null) {
                tv_live_toast.setVisibility(View.GONE);
            }
        }
    };
}

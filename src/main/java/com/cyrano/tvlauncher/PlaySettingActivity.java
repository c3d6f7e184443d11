/*
 * Runs the playback settings screen of a TV launcher, covering on-demand and live playback, danmu
 * display, local proxy, detail-page small window and web-view kernel. onCreate builds the layout
 * and a shared OptionListDialogView overlay, then initView binds the views, attaches row
 * listeners, loads the option arrays from resources and calls reloadPlaySettingData to show stored
 * values. Switch rows and cycling rows (decode, render mode, web kernel) change and save their
 * value at once on click. The other rows open the overlay, and a choice there goes through
 * saveSettingByTitle, which picks the preference key by matching words in the dialog title. Values
 * live in the inherited sp preferences, DanmuSettingsManager, SharePreferenceDataUtil and
 * WebViewFactory, and the proxy list can also start a ProxyTestUtil run whose report is shown in a
 * dialog.
 */
package com.cyrano.tvlauncher;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.DanmuSettingsManager;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.ProxyTestUtil;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.ThreadManager;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.view.OptionListDialogView;
import com.cyrano.tvlauncher.webview.WebViewFactory;

/**
 * sp is not declared in this class, so it comes from BaseActivity, as do the loadViewLayout,
 * findViewById, setListener and initView hooks overridden below.
 */
public class PlaySettingActivity extends BaseActivity {
	private final String TAG = "PlaySettingActivity";
	private LinearLayout rl_play_setting_content_playratio, rl_play_setting_content_decode, rl_play_setting_content_core, rl_play_setting_content_render; // 画面比例 解码方式 点播内核 渲染模式
	private LinearLayout rl_play_setting_content_live_core, rl_play_setting_content_live_decode, rl_play_setting_content_live_playratio; // 直播内核 直播解码方式 直播画面比例
	private LinearLayout rl_play_setting_content_danmu_enable, rl_play_setting_content_danmu_window, rl_play_setting_content_danmu_speed, rl_play_setting_content_danmu_alpha, rl_play_setting_content_danmu_size, rl_play_setting_content_danmu_line, rl_play_setting_content_danmu_white;
	private LinearLayout rl_play_setting_content_proxy;
	private TextView tv_play_setting_content_proxy_text;
	private LinearLayout rl_play_setting_content_detail_small_window;
	private TextView tv_play_setting_content_detail_small_window_text;
	private LinearLayout rl_play_setting_content_webview_kernel;
	private TextView tv_play_setting_content_webview_kernel_text;
	private TextView tv_play_setting_content_decode_text, tv_play_setting_content_core_text, tv_play_setting_content_live_core_text, tv_play_setting_content_playratio_text; //文本
	private TextView tv_play_setting_content_live_decode_text, tv_play_setting_content_live_playratio_text;
	private TextView tv_play_setting_content_render_text; // 渲染模式
	private TextView tv_play_setting_content_danmu_enable_text, tv_play_setting_content_danmu_window_text, tv_play_setting_content_danmu_speed_text, tv_play_setting_content_danmu_alpha_text, tv_play_setting_content_danmu_size_text, tv_play_setting_content_danmu_line_text, tv_play_setting_content_danmu_white_text;

	/**
	 * Option arrays loaded from string resources in initPlaySettingData. Most stored preferences
	 * hold the chosen option's display text rather than an index, so lookups here compare strings
	 * against these arrays.
	 */
	private String[] mAll_play_setting_decode, mAll_play_setting_playratio, mAll_play_setting_definition, mAll_play_setting_core;

	private String[] mAll_play_setting_live_core, mAll_play_setting_live_decode, mAll_play_setting_live_playratio;

	private String[] mAll_play_setting_render;

	private String[] mAll_danmu_enable, mAll_danmu_window_enable, mAll_danmu_speed, mAll_danmu_alpha, mAll_danmu_size, mAll_danmu_line, mAll_danmu_white;

	private String[] mAll_proxy_mode;

	/**
	 * One overlay instance, added in onCreate, is reused by every list dialog. Only its title,
	 * options and listener are swapped per use.
	 */
	private OptionListDialogView optionListDialog;
	private boolean isOptionDialogShowing = false;

	/**
	 * 获取当前代理模式的索引
	 * @return 0=自动代理, 1=强制本地代理, 2=禁用代理
	 */
	private int getProxyModeIndex() {
		// The disable flag is tested first, so if both flags are true the mode reads as 2. An
		// absent flag counts as false, which gives 0 when neither is set.
		boolean disableLocalProxy = SharePreferenceDataUtil.getSharedBooleanData(this, "disable_local_proxy", false);
		boolean forceLocalProxy = SharePreferenceDataUtil.getSharedBooleanData(this, "force_local_proxy", false);
		if (disableLocalProxy) {
			return 2;
		} else if (forceLocalProxy) {
			return 1;
		}
		return 0;
	}

	/**
	 * Must run after findViewById, because the reload at its end writes into the bound text views.
	 */
	private void initPlaySettingData() {
		mAll_play_setting_decode = getResources().getStringArray(R.array.play_setting_decode);
		mAll_play_setting_playratio = getResources().getStringArray(R.array.play_setting_playratio);
		mAll_play_setting_definition = getResources().getStringArray(R.array.play_setting_definition);
		mAll_play_setting_core = getResources().getStringArray(R.array.play_setting_core);
		mAll_play_setting_live_core = getResources().getStringArray(R.array.play_setting_live_core);
		mAll_play_setting_live_decode = getResources().getStringArray(R.array.play_setting_live_decode);
		mAll_play_setting_live_playratio = getResources().getStringArray(R.array.play_setting_live_playratio);
		mAll_play_setting_render = getResources().getStringArray(R.array.play_setting_render);
		mAll_danmu_enable = getResources().getStringArray(R.array.danmu_enable);
		mAll_danmu_window_enable = getResources().getStringArray(R.array.danmu_window_enable);
		mAll_danmu_speed = getResources().getStringArray(R.array.danmu_speed);
		mAll_danmu_alpha = getResources().getStringArray(R.array.danmu_alpha);
		mAll_danmu_size = getResources().getStringArray(R.array.danmu_size);
		mAll_danmu_line = getResources().getStringArray(R.array.danmu_line);
		mAll_danmu_white = getResources().getStringArray(R.array.danmu_white);
		mAll_proxy_mode = getResources().getStringArray(R.array.proxy_mode);

		reloadPlaySettingData();
	}

	private void reloadPlaySettingData() {
		// 视图尚未初始化时不刷新
		if (tv_play_setting_content_danmu_enable_text == null || tv_play_setting_content_proxy_text == null) {
			// Returning early keeps the reload from dereferencing null views if it runs before
			// findViewById has bound them. Only these two views are checked as the signal.
			return;
		}

		// 使用 DanmuSettingsManager 读取弹幕设置
		DanmuSettingsManager danmuSettings = new DanmuSettingsManager(this);
		// A fresh DanmuSettingsManager is built for each read, so the values shown are whatever it
		// holds at this moment.
		boolean danmuEnable = danmuSettings.isEnabled();
		boolean danmuWindowEnable = danmuSettings.isWindowEnabled();
		boolean danmuWhiteEnable = danmuSettings.isWhiteEnabled();
		int danmuSpeed = danmuSettings.getSpeed();
		int danmuAlpha = danmuSettings.getAlpha();
		float danmuSize = danmuSettings.getSize();
		int danmuLine = danmuSettings.getLine();

		// The decode default takes index 1, so the play_setting_decode and
		// play_setting_live_decode arrays need at least two entries. The other defaults take index
		// 0.
		String playDecode = sp.getString("play_decode", mAll_play_setting_decode[1]);
		String playRatio = sp.getString("play_ratio", mAll_play_setting_playratio[0]);
		String playDefinition = sp.getString("play_definition", mAll_play_setting_definition[0]);
		String playCode = sp.getString(PrefKeys.PLAY_CORE, mAll_play_setting_core[0]); // 播放内核

		// Render mode is stored as an int index into mAll_play_setting_render, unlike the
		// string-valued settings above, and defaults to 1.
		int renderMode = sp.getInt("render_mode", 1);

		String liveCore = sp.getString(PrefKeys.LIVE_CORE, mAll_play_setting_live_core[0]);
		String liveDecode = sp.getString("live_decode", mAll_play_setting_live_decode[1]);
		String livePlayratio = sp.getString("live_playratio", mAll_play_setting_live_playratio[0]);

		setSwitchIcon(tv_play_setting_content_danmu_enable_text, danmuEnable);
		setSwitchIcon(tv_play_setting_content_danmu_window_text, danmuWindowEnable);
		setSwitchIcon(tv_play_setting_content_danmu_white_text, danmuWhiteEnable);
		tv_play_setting_content_danmu_speed_text.setText(DanmuSettingsManager.getSpeedLabel(danmuSpeed));
		tv_play_setting_content_danmu_alpha_text.setText(DanmuSettingsManager.getAlphaLabel(danmuAlpha));
		tv_play_setting_content_danmu_size_text.setText(DanmuSettingsManager.getSizeLabel(danmuSize));
		tv_play_setting_content_danmu_line_text.setText(DanmuSettingsManager.getLineLabel(danmuLine));
		tv_play_setting_content_decode_text.setText(playDecode);
		tv_play_setting_content_playratio_text.setText(playRatio);
		tv_play_setting_content_core_text.setText(playCode);

		tv_play_setting_content_live_core_text.setText(liveCore);
		tv_play_setting_content_live_decode_text.setText(liveDecode);
		tv_play_setting_content_live_playratio_text.setText(livePlayratio);

		// 显示渲染模式
		if (renderMode < 0 || renderMode >= mAll_play_setting_render.length) {
			// A stored index outside the array, for example 5 when the array has three entries, is
			// reset to 0 and written back. This way the next read and the cycling in
			// showRenderModeDialog start from a valid value.
			renderMode = 0;
			sp.edit().putInt("render_mode", 0).commit();
		}
		tv_play_setting_content_render_text.setText(mAll_play_setting_render[renderMode]);

		// 显示本地代理模式
		int proxyMode = getProxyModeIndex();
		// If the proxy_mode array has fewer entries than the index returned, both proxy flags are
		// removed, which makes getProxyModeIndex return 0 again.
		if (proxyMode < 0 || proxyMode >= mAll_proxy_mode.length) {
			proxyMode = 0;
			sp.edit().remove("disable_local_proxy").remove("force_local_proxy").commit();
		}
		tv_play_setting_content_proxy_text.setText(mAll_proxy_mode[proxyMode]);

		// 显示详情页小窗播放开关
		boolean detailSmallWindowEnabled = sp.getBoolean("detail_small_window_enabled", true);
		// A missing key reads as true, so the small-window switch shows on until it is turned off.
		setSwitchIcon(tv_play_setting_content_detail_small_window_text, detailSmallWindowEnabled);

		// 显示网页播放内核
		tv_play_setting_content_webview_kernel_text.setText(WebViewFactory.getKernelName(this));
	}

	/**
	 * 运行代理功能测试
	 */
	private void runProxyTest() {
		// testUtil is final so both anonymous classes can capture it. The callback must be
		// attached before runAllTests starts.
		final ProxyTestUtil testUtil = new ProxyTestUtil(this);

		testUtil.setCallback(new ProxyTestUtil.TestCallback() {
			// Results for single tests are ignored here. Only the final report from generateReport
			// is shown.
			@Override
			public void onTestResult(String testName, final boolean passed, String message) {
			}

			@Override
			public void onTestComplete(final int passedCount, final int failedCount) {
				// The tests run through ThreadManager.runOnBackground, so completion is moved onto
				// the UI thread before the dialog is built.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String report = testUtil.generateReport();
						showTestResultDialog(report);
					}
				});
			}
		});

		ThreadManager.runOnBackground(new Runnable() {
			@Override
			public void run() {
				testUtil.runAllTests();
			}
		});
	}

	/**
	 * Maps a list choice to storage by checking the dialog title for keywords, in this order. The
	 * titles passed by showPlaySettingDialog all begin with "选择", so each contains one keyword. A
	 * negative position saves nothing and only logs.
	 */
	private void saveSettingByTitle(String title, int position) {
		Logger.d(TAG, "saveSettingByTitle: title=" + title + ", position=" + position);
		if (position < 0) return;
		// The editor receives only the core, decode and ratio branches. Danmu values are saved
		// through DanmuSettingsManager instead.
		SharedPreferences.Editor prefEditor = sp.edit();
		DanmuSettingsManager danmuSettings = new DanmuSettingsManager(this);
		String toastType = "";
		String value = "";

		if (title.contains("弹幕速度")) {
			// Speed is saved as the raw list position, so the danmu_speed array order must match
			// what DanmuSettingsManager expects.
			danmuSettings.saveSpeed(position);
		} else if (title.contains("弹幕透明度")) {
			// Alpha is stored as DanmuSettingsManager's percentage steps: position 0 saves 20, position 4 saves 100.
			danmuSettings.saveAlpha((position + 1) * 20); // 位置 n 对应透明度 (n+1)*20
		} else if (title.contains("弹幕字号")) {
			// Size maps the position onto DanmuSettingsManager.SIZE_VALUES. A position past that
			// array is dropped without saving, even though the text view was already updated.
			if (position < DanmuSettingsManager.SIZE_VALUES.length) {
				danmuSettings.saveSize(DanmuSettingsManager.SIZE_VALUES[position]);
			}
		} else if (title.contains("弹幕行数")) {
			// The line count is one-based. Position 0 saves 1 line and position 2 saves 3.
			danmuSettings.saveLine(position + 1);
		} else if (title.contains("点播内核")) {
			if (position < mAll_play_setting_core.length) {
				prefEditor.putString(PrefKeys.PLAY_CORE, mAll_play_setting_core[position]);
			}
		} else if (title.contains("解码方式") && !title.contains("直播")) {
			if (position < mAll_play_setting_decode.length) {
				prefEditor.putString("play_decode", mAll_play_setting_decode[position]);
				// 根据解码方式更新硬解码模式设置
				if ("软解码".equals(mAll_play_setting_decode[position])) {
					// Only the exact text "软解码" sets mIsHwDecode to 0. Any other decode option
					// sets it to 1.
					prefEditor.putInt("mIsHwDecode", 0);
				} else {
					prefEditor.putInt("mIsHwDecode", 1);
				}
			}
		} else if ((title.contains("画面比例") || title.contains("选择画面比例")) && !title.contains("直播")) {
			// "选择直播画面比例" also contains "画面比例". The "直播" exclusion sends it past this branch to the
			// live ratio branch below.
			if (position < mAll_play_setting_playratio.length) {
				toastType = "点播画面比例";
				value = mAll_play_setting_playratio[position];
				prefEditor.putString("play_ratio", mAll_play_setting_playratio[position]);
			}
		} else if (title.contains("直播内核")) {
			if (position < mAll_play_setting_live_core.length) {
				prefEditor.putString(PrefKeys.LIVE_CORE, mAll_play_setting_live_core[position]);
			}
		} else if (title.contains("直播解码方式")) {
			if (position < mAll_play_setting_live_decode.length) {
				prefEditor.putString("live_decode", mAll_play_setting_live_decode[position]);
			}
		} else if (title.contains("直播画面比例")) {
			if (position < mAll_play_setting_live_playratio.length) {
				toastType = "直播画面比例";
				value = mAll_play_setting_live_playratio[position];
				prefEditor.putString("live_playratio", mAll_play_setting_live_playratio[position]);
			}
		}
		// Commit runs on every path, including danmu and no-match paths that put nothing into the
		// editor. It writes synchronously on the calling thread.
		prefEditor.commit();
		
		// 显示设置成功提示
		if (!toastType.isEmpty()) {
			// A toast appears only for the two picture-ratio branches, the only ones that set
			// toastType.
			Utils.showToast(this, toastType + "已设置为" + value, R.drawable.toast_smile);
		}

	}

	/**
	 * 设置开关图标（ON/OFF）
	 */
	private void setSwitchIcon(TextView textView, boolean isOn) {
		// setCompoundDrawables uses the drawable's own bounds, so bounds are set from the sm_36 by
		// sm_18 dimensions first. Without that, the icon would have empty bounds and would not
		// show.
		int iconRes = isOn ? R.drawable.channel_icon_setup_switch_on : R.drawable.channel_icon_setup_switch_off;
		int width = (int) getResources().getDimension(R.dimen.sm_36);
		int height = (int) getResources().getDimension(R.dimen.sm_18);
		Drawable drawable = getResources().getDrawable(iconRes);
		drawable.setBounds(0, 0, width, height);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.sm_6));
	}

	private void setupPlaySettingListeners() {
		// Every row gets a click handler plus a focus listener that recolours its value text. Rows
		// whose handler is missing here do nothing on click.
		rl_play_setting_content_danmu_enable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹幕开关：直接切换
				showDanmuEnableDialog();
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_enable, tv_play_setting_content_danmu_enable_text);

		rl_play_setting_content_danmu_window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 小窗弹幕开关：直接切换
				showDanmuWindowEnableDialog();
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_window, tv_play_setting_content_danmu_window_text);

		rl_play_setting_content_danmu_speed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹幕速度：显示列表供选择
				showPlaySettingDialog("选择弹幕速度", mAll_danmu_speed, tv_play_setting_content_danmu_speed_text);
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_speed, tv_play_setting_content_danmu_speed_text);

		rl_play_setting_content_danmu_alpha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹幕透明度：显示列表供选择
				showPlaySettingDialog("选择弹幕透明度", mAll_danmu_alpha, tv_play_setting_content_danmu_alpha_text);
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_alpha, tv_play_setting_content_danmu_alpha_text);

		rl_play_setting_content_danmu_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹幕字号：显示列表供选择
				showPlaySettingDialog("选择弹幕字号", mAll_danmu_size, tv_play_setting_content_danmu_size_text);
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_size, tv_play_setting_content_danmu_size_text);

		rl_play_setting_content_danmu_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹幕行数：显示列表供选择
				showPlaySettingDialog("选择弹幕行数", mAll_danmu_line, tv_play_setting_content_danmu_line_text);
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_line, tv_play_setting_content_danmu_line_text);

		rl_play_setting_content_danmu_white.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 白色弹幕开关：直接切换
				showDanmuWhiteEnableDialog();
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_danmu_white, tv_play_setting_content_danmu_white_text);

		rl_play_setting_content_core.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点播内核：显示列表供选择
				showPlaySettingDialog("选择点播内核", mAll_play_setting_core, tv_play_setting_content_core_text);
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_core, tv_play_setting_content_core_text);

		rl_play_setting_content_decode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 直接点击切换解码方式
				String currentDecode = tv_play_setting_content_decode_text.getText().toString();
				// The decode row cycles instead of opening a list. The new text is saved under
				// play_decode, and mIsHwDecode is updated with the same "软解码" rule used in
				// saveSettingByTitle. Each value is committed separately.
				String newDecode = toggleDecodeDirectly(mAll_play_setting_decode, currentDecode, tv_play_setting_content_decode_text);
				// 保存设置
				sp.edit().putString("play_decode", newDecode).commit();
				// 更新硬解码模式
				if ("软解码".equals(newDecode)) {
					sp.edit().putInt("mIsHwDecode", 0).commit();
				} else {
					sp.edit().putInt("mIsHwDecode", 1).commit();
				}
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_decode, tv_play_setting_content_decode_text);

		rl_play_setting_content_playratio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点播画面比例：显示列表供选择
				showPlaySettingDialog("选择画面比例", mAll_play_setting_playratio, tv_play_setting_content_playratio_text);
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_playratio, tv_play_setting_content_playratio_text);

	// The render row cycles through modes instead of opening a list.
	rl_play_setting_content_render.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 渲染模式：直接循环切换
			showRenderModeDialog();
		}
	});
	setupFocusTextColorListener(rl_play_setting_content_render, tv_play_setting_content_render_text);
	rl_play_setting_content_live_core.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 直播内核：显示列表供选择
			showPlaySettingDialog("选择直播内核", mAll_play_setting_live_core, tv_play_setting_content_live_core_text);
		}
	});
	setupFocusTextColorListener(rl_play_setting_content_live_core, tv_play_setting_content_live_core_text);

	rl_play_setting_content_live_decode.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 直接点击切换直播解码方式
			String currentLiveDecode = tv_play_setting_content_live_decode_text.getText().toString();
			// Live decode saves only its string. Unlike on-demand decode, it leaves mIsHwDecode
			// unchanged.
			String newLiveDecode = toggleDecodeDirectly(mAll_play_setting_live_decode, currentLiveDecode, tv_play_setting_content_live_decode_text);
			// 保存设置
			sp.edit().putString("live_decode", newLiveDecode).commit();
		}
	});
	setupFocusTextColorListener(rl_play_setting_content_live_decode, tv_play_setting_content_live_decode_text);

	rl_play_setting_content_live_playratio.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 直播画面比例：显示列表供选择
			showPlaySettingDialog("选择直播画面比例", mAll_play_setting_live_playratio, tv_play_setting_content_live_playratio_text);
		}
	});
	setupFocusTextColorListener(rl_play_setting_content_live_playratio, tv_play_setting_content_live_playratio_text);

	// 本地代理模式：显示列表供选择
	rl_play_setting_content_proxy.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The proxy row opens a list with one extra entry that starts the proxy test.
			showProxyModeDialog();
		}
	});
	setupFocusTextColorListener(rl_play_setting_content_proxy, tv_play_setting_content_proxy_text);

	// 详情页小窗播放：直接切换
	rl_play_setting_content_detail_small_window.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The small-window row flips its switch directly, with no dialog shown.
			showDetailSmallWindowDialog();
		}
	});
	setupFocusTextColorListener(rl_play_setting_content_detail_small_window, tv_play_setting_content_detail_small_window_text);

		// 网页播放内核：循环切换
		rl_play_setting_content_webview_kernel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The web kernel row cycles to the next kernel. The change takes effect only after
				// the app restarts.
				showWebViewKernelDialog();
			}
		});
		setupFocusTextColorListener(rl_play_setting_content_webview_kernel, tv_play_setting_content_webview_kernel_text);
	}

	/**
	 * 显示弹幕开关对话框
	 */
	private void showDanmuEnableDialog() {
		// The danmu switch is read and written under the "danmu_enabled" key of sp, with true as
		// the default. The other danmu switches go through DanmuSettingsManager.
		boolean currentEnabled = sp.getBoolean("danmu_enabled", true);
		boolean newEnabled = !currentEnabled;
		
		setSwitchIcon(tv_play_setting_content_danmu_enable_text, newEnabled);
		SharedPreferences.Editor prefEditor = sp.edit();
		prefEditor.putBoolean("danmu_enabled", newEnabled);
		prefEditor.commit();
		
		Utils.showToast(this, "弹幕已" + (newEnabled ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	/**
	 * 显示小窗弹幕开关对话框
	 */
	private void showDanmuWindowEnableDialog() {
		DanmuSettingsManager danmuSettings = new DanmuSettingsManager(this);
		// The window and white danmu switches both read their current state from
		// DanmuSettingsManager and save it there, then update the icon and show a toast.
		boolean currentEnabled = danmuSettings.isWindowEnabled();
		boolean newEnabled = !currentEnabled;
		
		setSwitchIcon(tv_play_setting_content_danmu_window_text, newEnabled);
		danmuSettings.saveWindowEnabled(newEnabled);
		
		Utils.showToast(this, "小窗弹幕已" + (newEnabled ? "显示" : "隐藏"), R.drawable.toast_smile);
	}

	/**
	 * 显示白色弹幕开关对话框
	 */
	private void showDanmuWhiteEnableDialog() {
		DanmuSettingsManager danmuSettings = new DanmuSettingsManager(this);
		boolean currentEnabled = danmuSettings.isWhiteEnabled();
		boolean newEnabled = !currentEnabled;
		
		setSwitchIcon(tv_play_setting_content_danmu_white_text, newEnabled);
		danmuSettings.saveWhiteEnabled(newEnabled);
		
		Utils.showToast(this, "白色弹幕已" + (newEnabled ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	/**
	 * 显示详情页小窗播放开关对话框
	 */
	private void showDetailSmallWindowDialog() {
		// Missing key defaults to true, matching the default used in reloadPlaySettingData, so the
		// first press turns the feature off.
		boolean currentEnabled = sp.getBoolean("detail_small_window_enabled", true);
		boolean newEnabled = !currentEnabled;
		
		setSwitchIcon(tv_play_setting_content_detail_small_window_text, newEnabled);
		SharedPreferences.Editor prefEditor = sp.edit();
		prefEditor.putBoolean("detail_small_window_enabled", newEnabled);
		prefEditor.commit();
		
		Utils.showToast(this, "详情页小窗播放已" + (newEnabled ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	/**
	 * Fills the shared overlay and shows it with selectedIndex preselected. The caller's listener
	 * gets only onOptionSelected; cancel is handled here and never reaches it.
	 */
	private void showOptionListDialog(String title, String[] options, int selectedIndex, OptionListDialogView.OnOptionSelectedListener listener) {
		isOptionDialogShowing = true;

		optionListDialog.setTitle(title);
		optionListDialog.setOptions(options);

		// 监听选择与取消事件
		optionListDialog.setOnOptionSelectedListener(new OptionListDialogView.OnOptionSelectedListener() {
			// The wrapper calls the caller's listener first, then dismisses the overlay, so the
			// caller's save and text update happen before it closes.
			@Override
			public void onOptionSelected(int which) {
				if (listener != null) {
					listener.onOptionSelected(which);
				}

				// 关闭弹窗
				optionListDialog.dismiss();
			}

			@Override
			public void onCancel() {
				// Cancel clears the showing flag and hides the overlay by setting it GONE rather
				// than calling dismiss.
				isOptionDialogShowing = false;
				optionListDialog.setVisibility(View.GONE);
			}
		});

		optionListDialog.show(selectedIndex);
	}

	private void showPlaySettingDialog(final String title, final String[] options, final TextView targetTextView) {
		// 找到当前选中项的索引
		String currentValue = targetTextView.getText().toString();
		// Preselection matches the row's current text against the options. If no option matches,
		// entry 0 is preselected.
		int selectedIndex = 0;
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(currentValue)) {
				selectedIndex = i;
				break;
			}
		}

		final int finalSelectedIndex = selectedIndex;

		showOptionListDialog(title, options, finalSelectedIndex, new OptionListDialogView.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int which) {
				Logger.d(TAG, "showPlaySettingDialog onOptionSelected: position=" + which + ", title=" + title);
				// Out-of-range positions are ignored, so neither the text nor any preference
				// changes.
				if (which >= 0 && which < options.length) {
					targetTextView.setText(options[which]);
					saveSettingByTitle(title, which);
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * 显示本地代理模式消息框
	 */
	private void showProxyModeDialog() {
		// Builds a copy of the mode list with one action entry appended. With three modes the list
		// has four entries, and position 3 runs the test.
		String[] options = new String[mAll_proxy_mode.length + 1];
		System.arraycopy(mAll_proxy_mode, 0, options, 0, mAll_proxy_mode.length);
		options[options.length - 1] = "测试代理功能";

		String currentValue = tv_play_setting_content_proxy_text.getText().toString();
		int currentIndex = 0;
		for (int i = 0; i < mAll_proxy_mode.length; i++) {
			if (mAll_proxy_mode[i].equals(currentValue)) {
				currentIndex = i;
				break;
			}
		}

		showOptionListDialog("选择本地代理模式", options, currentIndex, new OptionListDialogView.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int which) {
				// Positions below the mode count are modes. The appended entry's position equals
				// mAll_proxy_mode.length and falls to the else branch.
				if (which < mAll_proxy_mode.length) {
					String newValue = mAll_proxy_mode[which];
					tv_play_setting_content_proxy_text.setText(newValue);

					// Each case writes both flags, the reverse of getProxyModeIndex, so a stale
					// flag from an earlier mode cannot override the new choice.
					switch (which) {
						case 0: // 自动代理
							SharePreferenceDataUtil.setSharedBooleanData(PlaySettingActivity.this, "disable_local_proxy", false);
							SharePreferenceDataUtil.setSharedBooleanData(PlaySettingActivity.this, "force_local_proxy", false);
							break;
						case 1: // 强制本地代理
							SharePreferenceDataUtil.setSharedBooleanData(PlaySettingActivity.this, "disable_local_proxy", false);
							SharePreferenceDataUtil.setSharedBooleanData(PlaySettingActivity.this, "force_local_proxy", true);
							break;
						case 2: // 禁用代理
							SharePreferenceDataUtil.setSharedBooleanData(PlaySettingActivity.this, "disable_local_proxy", true);
							SharePreferenceDataUtil.setSharedBooleanData(PlaySettingActivity.this, "force_local_proxy", false);
							break;
					}
				} else {
					runProxyTest();
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * 显示渲染模式：直接循环切换
	 */
	private void showRenderModeDialog() {
		// The current mode is read from preferences, not from the label. It advances by one and
		// wraps, so with three modes index 2 goes to 0.
		int currentMode = sp.getInt("render_mode", 1);
		// 循环切换到下一个模式
		currentMode = (currentMode + 1) % mAll_play_setting_render.length;
		
		tv_play_setting_content_render_text.setText(mAll_play_setting_render[currentMode]);
		SharedPreferences.Editor prefEditor = sp.edit();
		prefEditor.putInt("render_mode", currentMode);
		prefEditor.commit();
		
		Utils.showToast(this, "渲染模式已切换为" + mAll_play_setting_render[currentMode], R.drawable.toast_smile);
	}


	private void showTestResultDialog(String result) {
		// Reuses the confirm dialog layout as a report viewer. Both buttons dismiss the dialog,
		// and the confirm button also shows a toast.
		final Dialog dialog = new Dialog(this, R.style.iOSDialogStyle);
		dialog.setContentView(R.layout.dialog_ios_confirm);

		TextView titleView = (TextView) dialog.findViewById(R.id.tv_dialog_title);
		titleView.setText("代理功能测试结果");

		TextView messageView = (TextView) dialog.findViewById(R.id.tv_dialog_message);
		messageView.setText(result);
		// setTextSize(16) uses scaled pixel units.
		messageView.setTextSize(16);

		TextView cancelBtn = (TextView) dialog.findViewById(R.id.btn_cancel);
		cancelBtn.setText("关闭");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView confirmBtn = (TextView) dialog.findViewById(R.id.btn_confirm);
		confirmBtn.setText("查看详情");
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The third argument here is a drawable id, like the ones the other toasts
				// pass.
				Utils.showToast(PlaySettingActivity.this, "请查看logcat中的 ProxyTest 标签获取详细信息", R.drawable.toast_smile);
			}
		});

		dialog.show();
	}

	/**
	 * 显示网页播放内核：循环切换
	 */
	private void showWebViewKernelDialog() {
		// Options and values are parallel arrays indexed together, so kernelValues needs at least
		// as many entries as kernels. The current index comes from WebViewFactory, not from the
		// label text.
		String[] kernels = WebViewFactory.getKernelOptions();
		String[] kernelValues = WebViewFactory.getKernelValues();
		int currentIndex = WebViewFactory.getSelectedKernelIndex(this);
		// Wraps to the first kernel after the last one. An empty kernel list would make the modulo
		// throw ArithmeticException.
		int newIndex = (currentIndex + 1) % kernels.length;
		
		WebViewFactory.setKernelType(this, kernelValues[newIndex]);
		tv_play_setting_content_webview_kernel_text.setText(kernels[newIndex]);
		Utils.showToast(this, "嗅探内核已切换为" + kernels[newIndex] + "，重启应用后生效", R.drawable.toast_smile);
	}

	/**
	 * 直接点击循环切换选项（如解码方式）
	 * @param options 所有选项
	 * @param currentValue 当前选中值
	 * @param textView 要更新的文本视图
	 * @return 新的选中值
	 */
	private String toggleDecodeDirectly(String[] options, String currentValue, TextView textView) {
		// Starting at -1 means a current value that is not in the list moves to index 0. Otherwise
		// the index advances and wraps, so with two options index 1 goes to 0. This method does
		// not save anything; the caller stores the returned value.
		int currentIndex = -1;
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(currentValue)) {
				currentIndex = i;
				break;
			}
		}
		int newIndex = (currentIndex + 1) % options.length;
		String newValue = options[newIndex];
		textView.setText(newValue);
		Utils.showToast(this, "解码方式已切换为" + newValue, R.drawable.toast_smile);
		return newValue;
	}

	/**
	 * 直接点击循环切换选项
	 * @param title 设置项标题（用于Toast提示）
	 * @param options 所有选项
	 * @param currentValue 当前选中值
	 * @param textView 文本视图
	 */
	private void toggleOptionDirectly(String title, String[] options, String currentValue, TextView textView) {
		// Same cycling as toggleDecodeDirectly, but it takes a title for the toast, returns
		// nothing and saves nothing.
		int currentIndex = -1;
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(currentValue)) {
				currentIndex = i;
				break;
			}
		}
		int newIndex = (currentIndex + 1) % options.length;
		String newValue = options[newIndex];
		textView.setText(newValue);
		Utils.showToast(this, title + "已切换为" + newValue, R.drawable.toast_smile);
	}

	/**
	 * 直接点击切换开关
	 * @param title 设置项标题（用于Toast提示）
	 * @param currentState 当前状态
	 * @param textView 文本视图
	 */
	private void toggleSwitchDirectly(String title, boolean currentState, TextView textView) {
		// Flips the icon and shows a toast only. The new state is not written anywhere.
		boolean newState = !currentState;
		setSwitchIcon(textView, newState);
		Utils.showToast(this, title + "已" + (newState ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The overlay is created and attached before initView runs, so it exists when a row's
		// click first reaches showOptionListDialog.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting_play);

		// 设置背景
		findViewById(R.id.setting_play).setBackgroundResource(R.drawable.bg);

		// 创建自定义弹窗视图
		optionListDialog = new OptionListDialogView(this);
		// Added with addContentView at full size so it sits above the settings layout instead of
		// inside it.
		addContentView(optionListDialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		initView();
	}

	@Override
	public void onBackPressed() {
		// While the overlay is visible, Back only dismisses it and does not finish the activity.
		if (optionListDialog != null && optionListDialog.getVisibility() == View.VISIBLE) {
			optionListDialog.dismiss();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Left empty, since onCreate sets the content view directly.
	 */
	@Override
	protected void loadViewLayout() {
	}

	@Override
	protected void findViewById() {
		// Every lookup casts to LinearLayout or TextView, so the layout's view types must match
		// these casts or a ClassCastException follows.
		rl_play_setting_content_decode = (LinearLayout) findViewById(R.id.play_setting_content_decode);
		rl_play_setting_content_playratio = (LinearLayout) findViewById(R.id.play_setting_content_playratio);
		rl_play_setting_content_core = (LinearLayout) findViewById(R.id.play_setting_content_core);
		rl_play_setting_content_live_core = (LinearLayout) findViewById(R.id.play_setting_content_live_core);
		rl_play_setting_content_live_decode = (LinearLayout) findViewById(R.id.play_setting_content_live_decode);
		rl_play_setting_content_live_playratio = (LinearLayout) findViewById(R.id.play_setting_content_live_playratio);
	rl_play_setting_content_render = (LinearLayout) findViewById(R.id.play_setting_content_render);

	rl_play_setting_content_danmu_enable = (LinearLayout) findViewById(R.id.play_setting_content_danmu_enable);
	rl_play_setting_content_danmu_window = (LinearLayout) findViewById(R.id.play_setting_content_danmu_window);
	rl_play_setting_content_danmu_speed = (LinearLayout) findViewById(R.id.play_setting_content_danmu_speed);
	rl_play_setting_content_danmu_alpha = (LinearLayout) findViewById(R.id.play_setting_content_danmu_alpha);
	rl_play_setting_content_danmu_size = (LinearLayout) findViewById(R.id.play_setting_content_danmu_size);
	rl_play_setting_content_danmu_line = (LinearLayout) findViewById(R.id.play_setting_content_danmu_line);
	rl_play_setting_content_danmu_white = (LinearLayout) findViewById(R.id.play_setting_content_danmu_white);

	rl_play_setting_content_proxy = (LinearLayout) findViewById(R.id.play_setting_content_proxy);
	tv_play_setting_content_proxy_text = (TextView) findViewById(R.id.play_setting_content_proxy_text);

	rl_play_setting_content_detail_small_window = (LinearLayout) findViewById(R.id.play_setting_content_detail_small_window);
	tv_play_setting_content_detail_small_window_text = (TextView) findViewById(R.id.play_setting_content_detail_small_window_text);

		rl_play_setting_content_webview_kernel = (LinearLayout) findViewById(R.id.play_setting_content_webview_kernel);
		tv_play_setting_content_webview_kernel_text = (TextView) findViewById(R.id.play_setting_content_webview_kernel_text);


		tv_play_setting_content_decode_text = (TextView) findViewById(R.id.play_setting_content_decode_text); //解码方式
		tv_play_setting_content_core_text = (TextView) findViewById(R.id.play_setting_content_core_text); //播放内核
		tv_play_setting_content_live_core_text = (TextView) findViewById(R.id.play_setting_content_live_core_text);
		tv_play_setting_content_playratio_text = (TextView) findViewById(R.id.play_setting_content_playratio_text); //画面比例
		tv_play_setting_content_live_decode_text = (TextView) findViewById(R.id.play_setting_content_live_decode_text);
		tv_play_setting_content_live_playratio_text = (TextView) findViewById(R.id.play_setting_content_live_playratio_text);
	tv_play_setting_content_render_text = (TextView) findViewById(R.id.play_setting_content_render_text);

	tv_play_setting_content_danmu_enable_text = (TextView) findViewById(R.id.play_setting_content_danmu_enable_text);
	tv_play_setting_content_danmu_window_text = (TextView) findViewById(R.id.play_setting_content_danmu_window_text);
	tv_play_setting_content_danmu_speed_text = (TextView) findViewById(R.id.play_setting_content_danmu_speed_text);
	tv_play_setting_content_danmu_alpha_text = (TextView) findViewById(R.id.play_setting_content_danmu_alpha_text);
	tv_play_setting_content_danmu_size_text = (TextView) findViewById(R.id.play_setting_content_danmu_size_text);
	tv_play_setting_content_danmu_line_text = (TextView) findViewById(R.id.play_setting_content_danmu_line_text);
	tv_play_setting_content_danmu_white_text = (TextView) findViewById(R.id.play_setting_content_danmu_white_text);
	}

	@Override
	protected void setListener() {
		// Attaches the listeners, which need the views bound by findViewById first.
		setupPlaySettingListeners();
	}

	@Override
	protected void initView() {
		// The order matters. Views are bound first, then listeners are attached, then data is
		// loaded, since both later steps dereference the bound views.
		findViewById();
		setListener();
		initPlaySettingData();
		// 设置默认焦点
		if (rl_play_setting_content_danmu_enable != null) {
			// Posting delays the focus request until after the view hierarchy has been laid out,
			// so the first row receives focus.
			rl_play_setting_content_danmu_enable.post(new Runnable() {
				@Override
				public void run() {
					if (rl_play_setting_content_danmu_enable != null) {
						rl_play_setting_content_danmu_enable.requestFocus();
					}
				}
			});
		}
	}

	/**
	 * 设置焦点变化监听器
	 */
	private void setupFocusTextColorListener(LinearLayout layout, final TextView valueText) {
		// Value text turns white while its row has focus and returns to a fixed colour when focus
		// leaves.
		layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 得到焦点时，设置为白色
					valueText.setTextColor(Color.WHITE);
				} else {
					// 失去焦点时，设置为紫色
					valueText.setTextColor(Color.parseColor("#667EEA"));
				}
			}
		});
	}

}

/*
 * Shows and stores the launcher's look-and-sound settings in the inherited `sp` preferences, and
 * offers a grid of interface styles. onCreate sets the layout and lays one shared
 * OptionListDialogView over it, then initView finds the views, attaches listeners and loads saved
 * values in that order. Most rows change their value in place on click and commit it at once: the
 * style rows step to the next option and the switch rows flip a boolean or an "开"/"关" string. List
 * choices made in the overlay are routed to saveSettingByTitle by matching words in the dialog
 * title. Picking a different grid style asks for confirmation, writes the style keys, broadcasts
 * THEME_CHANGED and kills the process so the app relaunches.
 */
package com.cyrano.tvlauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.view.OptionListDialogView;
import com.cyrano.tvlauncher.view.iOSDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主题设置 Activity
 * 包含：主题网格 + 详情页风格 + 进度条风格 + 迷你进度条 + 开机铃声 + 按键音效 + 开机自启
 */
public class ThemeSettingActivity extends BaseActivity {

	private static final String TAG = "ThemeSettingActivity";
	
	private LinearLayout rl_theme_setting_content_detail_style;
	private TextView tv_theme_setting_content_detail_style_text;
	private LinearLayout rl_theme_setting_content_progress_style;
	private TextView tv_theme_setting_content_progress_style_text;
	private LinearLayout rl_theme_setting_content_mini_progress_enable;    // 迷你进度条开关
	private LinearLayout rl_theme_setting_content_mini_progress_color;     // 迷你进度条颜色
	private TextView tv_theme_setting_content_mini_progress_enable_text;   // 迷你进度条开关文本
	private TextView tv_theme_setting_content_mini_progress_color_text;    // 迷你进度条颜色文本
	private LinearLayout rl_theme_setting_content_ring;                    // 开机铃声
	private LinearLayout rl_theme_setting_content_piano;                   // 按键音效
	private TextView tv_theme_setting_content_ring_text;                   // 开机铃声文本
	private TextView tv_theme_setting_content_piano_text;                  // 按键音效文本
	private LinearLayout rl_theme_setting_content_boot_auto;               // 开机自启动
	private TextView tv_theme_setting_content_boot_auto_text;              // 开机自启动文本
	private LinearLayout rl_theme_setting_content_background_theme;        // 背景主题
	private TextView tv_theme_setting_content_background_theme_text;       // 背景主题文本
	/**
	 * Set in initBackgroundThemeData during onCreate; onResume reads it again to refresh the shown
	 * name.
	 */
	private BackgroundThemeManager backgroundThemeManager;
	private LinearLayout rl_theme_setting_category_style;                  // 分类风格
	private TextView tv_theme_setting_category_style_text;                 // 分类风格文本
	/**
	 * One overlay instance is reused for every list choice; each showOptionListDialog call
	 * replaces its title, options and listener.
	 */
	private OptionListDialogView optionListDialog;                         // iOS 风格选项列表
	/**
	 * Set true when the overlay opens and back to false only in its cancel path; onBackPressed
	 * checks the overlay's visibility instead.
	 */
	private boolean isOptionDialogShowing = false;

	private GridView gv_theme_grid;

	/**
	 * Loaded from string resources in the init*Data methods; the click handlers and
	 * saveSettingByTitle index into these arrays, so they must be filled before any row can be
	 * clicked.
	 */
	private String[] mAll_detail_style,mAll_progress_style,mAll_turn_off, mAll_mini_progress_enable, mAll_mini_progress_color, mAll_category_style;

	/**
	 * Left empty because onCreate calls setContentView itself and adds the overlay right after.
	 */
	@Override
	protected void loadViewLayout() {
		// 设置由 onCreate 方法完成
	}

	/**
	 * Back closes an open option list first, so the activity only finishes when no list is
	 * showing.
	 */
	@Override
	public void onBackPressed() {
		if (optionListDialog != null && optionListDialog.getVisibility() == View.VISIBLE) {
			optionListDialog.dismiss();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Caches each row container and the TextView that shows its value; listeners and init*Data
	 * dereference these fields, so this must run first.
	 */
	@Override
	protected void findViewById() {
		gv_theme_grid = (GridView) findViewById(R.id.gv_theme_grid);

		rl_theme_setting_content_detail_style = (LinearLayout) findViewById(R.id.theme_setting_content_detail_style);
		tv_theme_setting_content_detail_style_text = (TextView) findViewById(R.id.theme_setting_content_detail_style_text);
		rl_theme_setting_content_progress_style = (LinearLayout) findViewById(R.id.theme_setting_content_progress_style);
		tv_theme_setting_content_progress_style_text = (TextView) findViewById(R.id.theme_setting_content_progress_style_text);
		rl_theme_setting_content_mini_progress_enable = (LinearLayout) findViewById(R.id.theme_setting_content_mini_progress_enable);
		rl_theme_setting_content_mini_progress_color = (LinearLayout) findViewById(R.id.theme_setting_content_mini_progress_color);
		tv_theme_setting_content_mini_progress_enable_text = (TextView) findViewById(R.id.theme_setting_content_mini_progress_enable_text);
		tv_theme_setting_content_mini_progress_color_text = (TextView) findViewById(R.id.theme_setting_content_mini_progress_color_text);
		rl_theme_setting_content_ring = (LinearLayout) findViewById(R.id.theme_setting_content_ring);
		rl_theme_setting_content_piano = (LinearLayout) findViewById(R.id.theme_setting_content_piano);
		tv_theme_setting_content_ring_text = (TextView) findViewById(R.id.theme_setting_content_ring_text);
		tv_theme_setting_content_piano_text = (TextView) findViewById(R.id.theme_setting_content_piano_text);
		rl_theme_setting_content_boot_auto = (LinearLayout) findViewById(R.id.theme_setting_content_boot_auto);
		tv_theme_setting_content_boot_auto_text = (TextView) findViewById(R.id.theme_setting_content_boot_auto_text);
		rl_theme_setting_content_background_theme = (LinearLayout) findViewById(R.id.theme_setting_content_background_theme);
		tv_theme_setting_content_background_theme_text = (TextView) findViewById(R.id.theme_setting_content_background_theme_text);
		rl_theme_setting_category_style = (LinearLayout) findViewById(R.id.theme_setting_category_style);
		tv_theme_setting_category_style_text = (TextView) findViewById(R.id.theme_setting_category_style_text);
	}

	@Override
	protected void setListener() {
		setupThemeSettingListeners();
	}

	/**
	 * Order matters: views must be found before setListener attaches to them and before
	 * initThemeSettingData writes their text.
	 */
	@Override
	protected void initView() {
		findViewById();
		setListener();
		initThemeSettingData();

		// 延迟设置焦点，确保所有初始化完成
		final View firstFocus = rl_theme_setting_content_detail_style;
		if (firstFocus != null) {
			// Posting defers the request until after the pending layout pass; the isFinishing
			// check skips it if the activity is already closing.
			firstFocus.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && firstFocus.isFocusable()) {
						firstFocus.requestFocus();
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting_theme);
		View themeRoot = findViewById(R.id.setting_theme);
		// The root background is set in code rather than from the layout.
		themeRoot.setBackgroundResource(R.drawable.bg);

		// Added with MATCH_PARENT on both axes so the overlay covers the whole layout; it is
		// created before initView because the row listeners open it.
		optionListDialog = new OptionListDialogView(this);
		addContentView(optionListDialog, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));

		initView();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from BackgroundThemeActivity, opened from the background row, lands here, so
        // the shown theme name is read again.
        if (backgroundThemeManager != null && tv_theme_setting_content_background_theme_text != null) {
            String currentName = backgroundThemeManager.getCurrentThemeName(this);
            tv_theme_setting_content_background_theme_text.setText(currentName);
        }
    }

	/**
	 * 初始化主题设置信息
	 */
	private void initThemeSettingData() {
		// Each step loads its option array and writes the saved value into its row; the theme grid
		// is built last.
		initCategoryStyleData();
		initDetailStyleData();
		initProgressStyleData();
		initMiniProgressData();
		initRingPianoData();
		initBackgroundThemeData();
		initThemeGridData();
	}
	
	/**
	 * 初始化分类风格
	 */
	private void initCategoryStyleData() {
		// The array must be non-empty, since index 0 is both the default and the fallback.
		mAll_category_style = getResources().getStringArray(R.array.category_style);
		String savedStyle = sp.getString("category_style", mAll_category_style[0]);
		boolean exists = false;
		for (String item : mAll_category_style) {
			if (item.equals(savedStyle)) {
				exists = true;
				break;
			}
		}
		// A stored value no longer in the array, for example after the resource changed, is
		// replaced by the first option and committed, so the row always shows a listed option.
		if (!exists) {
			savedStyle = mAll_category_style[0];
			sp.edit().putString("category_style", savedStyle).commit();
		}
		tv_theme_setting_category_style_text.setText(savedStyle);
	}
	
	/**
	 * 初始化详情页风格
	 */
	private void initDetailStyleData() {
		mAll_detail_style = getResources().getStringArray(R.array.play_setting_detail_style);
		// Same check-and-repair as the category style: an unknown stored value falls back to the
		// first entry and is written back.
		String savedStyle = sp.getString("detail_page_style", mAll_detail_style[0]);
		boolean exists = false;
		for (String item : mAll_detail_style) {
			if (item.equals(savedStyle)) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			savedStyle = mAll_detail_style[0];
			sp.edit().putString("detail_page_style", savedStyle).commit();
		}
		tv_theme_setting_content_detail_style_text.setText(savedStyle);
	}
	
	/**
	 * 初始化进度条风格
	 */
	private void initProgressStyleData() {
		mAll_progress_style = getResources().getStringArray(R.array.play_setting_progress_style);
		// Unlike the other style rows, the default here is the second entry (index 1), both when
		// the key is missing and when the stored value is not in the array, so the array needs at
		// least two entries.
		String savedProgress = sp.getString("progress_bar_style", null);
		if (savedProgress == null) {
			savedProgress = mAll_progress_style[1];
			sp.edit().putString("progress_bar_style", savedProgress).commit();
		}
		boolean exists = false;
		for (String item : mAll_progress_style) {
			if (item.equals(savedProgress)) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			savedProgress = mAll_progress_style[1];
			sp.edit().putString("progress_bar_style", savedProgress).commit();
		}
		// After the two checks the text always matches an entry of mAll_progress_style.
		tv_theme_setting_content_progress_style_text.setText(savedProgress);
	}
	
	/**
	 * 初始化迷你进度条数据
	 */
	private void initMiniProgressData() {
		mAll_mini_progress_enable = getResources().getStringArray(R.array.mini_progress_enable);
		mAll_mini_progress_color = getResources().getStringArray(R.array.mini_progress_color);
		
		// 加载开关
		boolean miniProgressEnabled = sp.getBoolean("mini_progress_enabled", false);
		setSwitchIcon(tv_theme_setting_content_mini_progress_enable_text, miniProgressEnabled);
		
		// 加载颜色（默认取第二项）
		String savedColor = sp.getString("mini_progress_color", null);
		if (savedColor == null) {
			// The colour is not checked against the array; any stored string is shown as is.
			savedColor = mAll_mini_progress_color[1];
			sp.edit().putString("mini_progress_color", savedColor).commit();
		}
		tv_theme_setting_content_mini_progress_color_text.setText(savedColor);
	}
	
	/**
	 * 初始化铃声和音效
	 */
	private void initRingPianoData() {
		mAll_turn_off = getResources().getStringArray(R.array.setting_turn_off);
		
		// 加载开机铃声
		String openRing = sp.getString("open_ring", mAll_turn_off[0]);
		boolean ringEnabled = openRing.equals("开");
		setSwitchIcon(tv_theme_setting_content_ring_text, ringEnabled);
		
		// 加载按键音效
		String openPiano = sp.getString("open_effciency", mAll_turn_off[0]);
		boolean pianoEnabled = openPiano.equals("开");
		setSwitchIcon(tv_theme_setting_content_piano_text, pianoEnabled);
		
		// 加载开机自启动
		boolean bootAutoStart = sp.getBoolean("boot_auto_start", false);
		setSwitchIcon(tv_theme_setting_content_boot_auto_text, bootAutoStart);
	}
	
	/**
	 * 初始化背景主题名称
	 */
	private void initBackgroundThemeData() {
		// getInstance returns the shared manager; the name it reports is what the row shows.
		backgroundThemeManager = BackgroundThemeManager.getInstance(this);
		String currentName = backgroundThemeManager.getCurrentThemeName(this);
		tv_theme_setting_content_background_theme_text.setText(currentName);
	}
	
	/**
	 * 初始化主题网格数据
	 */
	private void initThemeGridData() {
		// 主题数据
		final List<Map<String, Object>> themeList = new ArrayList<>();
		
		// 风格 1: 炫彩主题
		Map<String, Object> theme1 = new HashMap<>();
		theme1.put("name", "炫彩主题");
		theme1.put("preview", R.drawable.ic_default_baby_head);
		theme1.put("style", 0);
		themeList.add(theme1);
		
		// 风格 2: 家庭主题
		Map<String, Object> theme2 = new HashMap<>();
		theme2.put("name", "家庭主题");
		theme2.put("preview", R.drawable.ic_default_baby_head);
		theme2.put("style", 1);
		themeList.add(theme2);
		
		// 风格 3: 现代主题
		Map<String, Object> theme3 = new HashMap<>();
		theme3.put("name", "现代主题");
		theme3.put("preview", R.drawable.ic_default_baby_head);
		theme3.put("style", 2);
		themeList.add(theme3);
		
		// 未来风格: 更多主题
		Map<String, Object> theme4 = new HashMap<>();
		theme4.put("name", "更多主题");
		theme4.put("preview", R.drawable.icon_comic_menu_channel_all);
		theme4.put("style", -1);
		themeList.add(theme4);

		// Allow_changing_styles defaults to 1; when it is 0 the grid keeps only the entry whose
		// style equals Interface_Style.
		int allowChanging = SharePreferenceDataUtil.getSharedIntData(this, "Allow_changing_styles", 1);
		int currentStyle = SharePreferenceDataUtil.getSharedIntData(this, "Interface_Style");
		if (allowChanging == 0) {
			// Walking backwards keeps indexes of unvisited entries valid as items are removed.
			// Example: Interface_Style 1 leaves only 家庭主题; a value matching no entry leaves the
			// grid empty.
			for (int i = themeList.size() - 1; i >= 0; i--) {
				int style = (Integer) themeList.get(i).get("style");
				if (style != currentStyle) {
					themeList.remove(i);
				}
			}
		}
		
		// 创建适配器
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return themeList.size();
			}
			
			@Override
			public Object getItem(int position) {
				return themeList.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated only when no recycled view is given; every field is set again
				// below, so reused views show no stale data.
				if (convertView == null) {
					convertView = LayoutInflater.from(ThemeSettingActivity.this)
							.inflate(R.layout.item_theme_grid, parent, false);
				}
				
				Map<String, Object> item = themeList.get(position);
				String name = (String) item.get("name");
				int previewResId = (Integer) item.get("preview");
				final int style = (Integer) item.get("style");
				
				LinearLayout ll_theme_item = (LinearLayout) convertView.findViewById(R.id.ll_theme_item);
				TextView tv_theme_name = (TextView) convertView.findViewById(R.id.tv_theme_name);
				ImageView iv_theme_preview = (ImageView) convertView.findViewById(R.id.iv_theme_preview);
				LinearLayout ll_current_tag = (LinearLayout) convertView.findViewById(R.id.ll_current_tag);
				
				// 设置文字
				tv_theme_name.setText(name);
				
				// 设置预览图
				iv_theme_preview.setImageResource(previewResId);
				
				// 显示当前标签
				if (style == currentStyle) {
					ll_current_tag.setVisibility(View.VISIBLE);
				} else {
					ll_current_tag.setVisibility(View.GONE);
				}
				
				// 设置点击事件
				ll_theme_item.setTag(position);
				// Clicks on the item layout and on the grid item both lead to selectTheme, so
				// either path behaves the same.
				ll_theme_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTheme(themeList, position);
					}
				});
				
				return convertView;
			}
		};
		
		gv_theme_grid.setAdapter(adapter);

		gv_theme_grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				selectTheme(themeList, position);
			}
		});

		gv_theme_grid.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		// When the grid gains focus its selection goes back to the first item, so D-pad movement
		// starts from the top-left tile.
		gv_theme_grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (gv_theme_grid.getChildCount() > 0) {
						gv_theme_grid.setSelection(0);
					}
				}
			}
		});

		gv_theme_grid.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled, so one press fires once.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
						int focusPosition = gv_theme_grid.getSelectedItemPosition();
						// getSelectedItemPosition gives -1 when nothing is selected; the range
						// check skips that, and returning true consumes the key only when a theme
						// was picked.
						if (focusPosition >= 0 && focusPosition < themeList.size()) {
							selectTheme(themeList, focusPosition);
							return true;
						}
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * 选择主题
	 */
	private void selectTheme(List<Map<String, Object>> themeList, int position) {
		int allowChanging = SharePreferenceDataUtil.getSharedIntData(this, "Allow_changing_styles", 1);
		if (allowChanging == 0) return;
		
		Map<String, Object> theme = themeList.get(position);
		int style = (Integer) theme.get("style");
		String themeName = (String) theme.get("name");
		
		if (style == -1) {
			// 未来风格
			Utils.showToast("该主题" + themeName + "，敬请期待", this, R.drawable.toast_smile);
		} else {
			// 当前可用风格：直接进入子设置页，否则弹确认对话框
			int currentStyle = SharePreferenceDataUtil.getSharedIntData(this, "Interface_Style");
			// Choosing the style already in use opens its sub-settings instead of switching.
			if (style == currentStyle) {
				openThemeSettings(style, themeName);
				return;
			}

			final iOSDialog dialog = new iOSDialog(this);
			dialog.setTitle("切换主题");
			dialog.setMessage("确定要切换到「" + themeName + "」吗？\n\n应用将立即重启以应用新主题。");
			dialog.setCancelText("取消");
			dialog.setConfirmText("确定");
			dialog.setOnDialogClickListener(new iOSDialog.OnDialogClickListener() {
				@Override
				public void onCancel() {
					dialog.dismiss();
				}

				@Override
				public void onConfirm() {

					// The int and string style keys and the theme name are all written before the
					// broadcast; the editor uses commit, which writes synchronously, so play_theme
					// is stored before restartApp kills the process.
					SharePreferenceDataUtil.setSharedIntData(ThemeSettingActivity.this, "Interface_Style", style);
					SharePreferenceDataUtil.setSharedStringData(ThemeSettingActivity.this, "User_Style", String.valueOf(style));
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("play_theme", themeName);
					editor.commit();
					Intent intent = new Intent("com.cyrano.tvlauncher.THEME_CHANGED");
					intent.putExtra("style", style);
					// Receivers get the new style number as the "style" extra.
					sendBroadcast(intent);
					restartApp();
				}
			});
			dialog.show();
		}
	}

	/**
	 * 打开主题子设置页
	 */
	private void openThemeSettings(int style, String themeName) {
		switch (style) {
			case 0:
				Intent modernIntent = new Intent(this, ModernThemeSettingsActivity.class);
				startActivity(modernIntent);
				break;
			case 1:
			case 2:
			case 3:
			default:
				Utils.showToast("「" + themeName + "」暂无个性设置", this, R.drawable.toast_smile);
				break;
		}
	}
	
	/**
	 * 重启应用
	 */
	private void restartApp() {
		// The package's own launch intent is used, with CLEAR_TASK and NEW_TASK so it starts in a
		// fresh task.
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		// The process is killed even when no launch intent was found, so a restart is only
		// scheduled if the intent existed.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	/**
	 * 通用直接切换选项业务逻辑（不弹框），返回切换后的新 option
	 */
	private String toggleOptionDirectly(String dialogTitle, String[] options, String currentValue, TextView textView) {
		int index = -1;
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(currentValue)) { index = i; break; }
		}
		int newIndex = (index + 1) % options.length;
		String newValue = options[newIndex];
		textView.setText(newValue);
		Utils.showToast(this, dialogTitle + "已切换为" + newValue, R.drawable.toast_smile);
		return newValue;
	}

	/**
	 * 通用直接开关逻辑（不弹框）
	 */
	private void toggleSwitchDirectly(String offText, boolean currentValue, TextView textView) {
		// Flips only the icon and shows a toast; nothing is stored here.
		boolean newValue = !currentValue;
		setSwitchIcon(textView, newValue);
		Utils.showToast(this, offText + "已" + (newValue ? "开启" : "关闭"), R.drawable.toast_smile);
	}
	
	/**
	 * 开机铃声直接开关切换
	 */
	private void toggleRingDirectly() {
		// A missing key counts as on here; the new state is stored as the string "开" or "关".
		boolean openRing = sp.getString("open_ring", "开").equals("开");
		boolean newValue = !openRing;
		setSwitchIcon(tv_theme_setting_content_ring_text, newValue);
		sp.edit().putString("open_ring", newValue ? "开" : "关").commit();
		Utils.showToast(this, "开机铃声已" + (newValue ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	/**
	 * 按键音效直接开关切换
	 */
	private void togglePianoDirectly() {
		boolean openPiano = sp.getString("open_effciency", "开").equals("开");
		boolean newValue = !openPiano;
		setSwitchIcon(tv_theme_setting_content_piano_text, newValue);
		sp.edit().putString("open_effciency", newValue ? "开" : "关").commit();
		Utils.showToast(this, "按键音效已" + (newValue ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	/**
	 * 开机自启动直接开关切换
	 */
	private void toggleBootAutoDirectly() {
		// Flips the stored boolean, updates the icon, commits, then confirms with a toast.
		boolean bootAutoStart = sp.getBoolean("boot_auto_start", false);
		boolean newValue = !bootAutoStart;
		setSwitchIcon(tv_theme_setting_content_boot_auto_text, newValue);
		sp.edit().putBoolean("boot_auto_start", newValue).commit();
		Utils.showToast(this, "开机自启已" + (newValue ? "开启" : "关闭"), R.drawable.toast_smile);
	}

	/**
	 * 显示进度条风格弹框
	 */
	private void showProgressStyleDialog() {
		// The preselected index comes from the row's current text, falling back to 0 when the text
		// is not in the array.
		String currentStyle = tv_theme_setting_content_progress_style_text.getText().toString();
		int selectedIndex = 0;
		
		for (int i = 0; i < mAll_progress_style.length; i++) {
			if (mAll_progress_style[i].equals(currentStyle)) {
				selectedIndex = i;
				break;
			}
		}
		
		showOptionListDialog("选择进度条风格", mAll_progress_style, selectedIndex, new OptionListDialogView.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int position) {
				if (position >= 0 && position < mAll_progress_style.length) {
					tv_theme_setting_content_progress_style_text.setText(mAll_progress_style[position]);
					// saveThemeSettingInfo writes all six row values from their TextViews, not
					// just the progress style.
					saveThemeSettingInfo();
				}
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * 显示迷你进度条颜色选择dialog
	 */
	private void showMiniProgressColorDialog() {
		showPlaySettingDialog("迷你进度条颜色", mAll_mini_progress_color, tv_theme_setting_content_mini_progress_color_text);
	}
	
	/**
	 * 显示迷你进度条开关 dialog
	 */
	private void showMiniProgressEnableDialog() {
		// Index 0 means enabled and 1 disabled, so mAll_mini_progress_enable must list the on
		// option first.
		boolean miniProgressEnabled = sp.getBoolean("mini_progress_enabled", true);
		int selectedIndex = miniProgressEnabled ? 0 : 1;
		
		showOptionListDialog("迷你进度条", mAll_mini_progress_enable, selectedIndex, new OptionListDialogView.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int position) {
				boolean enabled = (position == 0);
				sp.edit().putBoolean("mini_progress_enabled", enabled).commit();
				setSwitchIcon(tv_theme_setting_content_mini_progress_enable_text, enabled);
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * 显示开机铃声选择dialog
	 */
	private void showRingDialog() {
		showPlaySettingDialog("开机铃声", mAll_turn_off, tv_theme_setting_content_ring_text);
	}
	
	/**
	 * 显示按键音效选择dialog
	 */
	private void showPianoDialog() {
		showPlaySettingDialog("按键音效", mAll_turn_off, tv_theme_setting_content_piano_text);
	}
	
	/**
	 * 显示播放设置选择dialog（通用方法）
	 */
	private void showPlaySettingDialog(final String title, final String[] options, final TextView targetTextView) {
		// The title is both shown in the overlay and passed to saveSettingByTitle, which picks the
		// preference key by words in it, so titles must contain the words it matches.
		String currentValue = targetTextView.getText().toString();
		int selectedIndex = 0;
		
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(currentValue)) {
				selectedIndex = i;
				break;
			}
		}
		
		showOptionListDialog(title, options, selectedIndex, new OptionListDialogView.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position) {
                Logger.d(TAG, "showPlaySettingDialog onOptionSelected: position=" + position + ", title=" + title);
                // The bounds check guards against positions outside the options array before the
                // text is changed and saved.
                if (position >= 0 && position < options.length) {
                    targetTextView.setText(options[position]);
                    // 立即保存设置到SharedPreferences
                    saveSettingByTitle(title, position);
                }
            }
			
			@Override
			public void onCancel() {
			}
		});
	}


	
	/**
	 * 保存主题设置信息
	 */
	private void saveThemeSettingInfo() {
		// Every value is taken from the visible texts; mini_progress_enabled becomes true only
		// when its text is exactly "开启".
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("detail_page_style", tv_theme_setting_content_detail_style_text.getText().toString());
		editor.putString("progress_bar_style", tv_theme_setting_content_progress_style_text.getText().toString());
		editor.putBoolean("mini_progress_enabled", "开启".equals(tv_theme_setting_content_mini_progress_enable_text.getText().toString()));
		editor.putString("mini_progress_color", tv_theme_setting_content_mini_progress_color_text.getText().toString());
		// Ring and key-sound are stored as their displayed text, the same string format that
		// initRingPianoData compares with "开".
		editor.putString("open_ring", tv_theme_setting_content_ring_text.getText().toString());
		editor.putString("open_effciency", tv_theme_setting_content_piano_text.getText().toString());
		editor.commit();
	}

	
	/**
	 * 设置主题设置页面所有监听器
	 */
	private void setupThemeSettingListeners() {
		// 【开关项】迷你进度条开关：点击直接切换
		rl_theme_setting_content_mini_progress_enable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored boolean with false as the default, updates the icon from the
				// new value, then commits.
				boolean enabled = !sp.getBoolean("mini_progress_enabled", false);
				setSwitchIcon(tv_theme_setting_content_mini_progress_enable_text, enabled);
				sp.edit().putBoolean("mini_progress_enabled", enabled).commit();
				String stateText = enabled ? "开启" : "关闭";
				Utils.showToast(ThemeSettingActivity.this, "迷你进度条已" + stateText, R.drawable.toast_smile);
			}
		});

		// 迷你进度条颜色：点击弹出选择
		rl_theme_setting_content_mini_progress_color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMiniProgressColorDialog();
			}
		});

		// 开机铃声：点击直接开关切换
		rl_theme_setting_content_ring.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ring row flips in place rather than opening showRingDialog.
				toggleRingDirectly();
			}
		});

		rl_theme_setting_content_ring.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// 按键音效：点击直接开关切换
		rl_theme_setting_content_piano.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePianoDirectly();
			}
		});

		rl_theme_setting_content_piano.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// 开机自启动：点击直接开关切换
		rl_theme_setting_content_boot_auto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBootAutoDirectly();
			}
		});

		rl_theme_setting_content_boot_auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// 背景主题：点击直接进入设置
		rl_theme_setting_content_background_theme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The background row leaves for another activity; onResume refreshes its text when
				// the user comes back.
				openActivity(BackgroundThemeActivity.class);
			}
		});

		// Uses the shared helper instead of an inline listener; the colours are the same as the
		// other value rows.
		setupFocusTextColorListener(rl_theme_setting_content_background_theme, tv_theme_setting_content_background_theme_text);

		// 详情页风格：直接切换，不弹框
		rl_theme_setting_content_detail_style.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept so the row can be set back to it if the skip still lands on 沉浸式. Each
				// toggleOptionDirectly call shows its own toast, so a skipped step shows three
				// toasts in a row.
				String currentValue = tv_theme_setting_content_detail_style_text.getText().toString();
				String newValue = toggleOptionDirectly("详情页风格", mAll_detail_style,
					currentValue, tv_theme_setting_content_detail_style_text);
				// toggleOptionDirectly has already shown the new text. A click that lands on 沉浸式
				// moves on to the option after it; only if that is 沉浸式 again is the previous
				// value set back, and then nothing is stored.
				if ("沉浸式".equals(newValue)) {
					Utils.showToast(ThemeSettingActivity.this,
						"沉浸式详情页待开发", R.drawable.toast_err);
					newValue = toggleOptionDirectly("详情页风格", mAll_detail_style,
						newValue, tv_theme_setting_content_detail_style_text);
				}
				if ("沉浸式".equals(newValue)) {
					tv_theme_setting_content_detail_style_text.setText(currentValue);
				} else {
					// Example with options [标准, 沉浸式, 简约]: from 标准 a click moves to 沉浸式, skips on
					// to 简约, and 简约 is committed.
					sp.edit().putString("detail_page_style", newValue).commit();
				}
			}
		});

		rl_theme_setting_content_detail_style.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The focused row shows its value in white and unfocused rows in #667EEA, the
					// same scheme as setupFocusTextColorListener.
					tv_theme_setting_content_detail_style_text.setTextColor(Color.WHITE);
				} else {
					tv_theme_setting_content_detail_style_text.setTextColor(Color.parseColor("#667EEA"));
				}
			}
		});

		// 进度条风格：直接切换，不弹框
		rl_theme_setting_content_progress_style.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentValue = tv_theme_setting_content_progress_style_text.getText().toString();
				// Progress style has no skipped option, so each click cycles and commits the next
				// entry.
				String newValue = toggleOptionDirectly("进度条风格", mAll_progress_style,
					currentValue, tv_theme_setting_content_progress_style_text);
				sp.edit().putString("progress_bar_style", newValue).commit();
			}
		});

		rl_theme_setting_content_progress_style.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tv_theme_setting_content_progress_style_text.setTextColor(Color.WHITE);
				} else {
					tv_theme_setting_content_progress_style_text.setTextColor(Color.parseColor("#667EEA"));
				}
			}
		});

		rl_theme_setting_category_style.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentValue = tv_theme_setting_category_style_text.getText().toString();
				// With options [经典, 现代, 简约] and 经典 shown, a click moves to 现代, is pushed on to 简约,
				// and 简约 is stored.
				String newValue = toggleOptionDirectly("分类风格", mAll_category_style,
					currentValue, tv_theme_setting_category_style_text);
				// Same rule as the detail style: 现代 is skipped to the option after it, and is
				// never stored.
				if ("现代".equals(newValue)) {
					Utils.showToast(ThemeSettingActivity.this, 
						getString(R.string.home_style_modern_developing), R.drawable.toast_err);
					newValue = toggleOptionDirectly("分类风格", mAll_category_style,
						newValue, tv_theme_setting_category_style_text);
				}
				if ("现代".equals(newValue)) {
					tv_theme_setting_category_style_text.setText(currentValue);
				} else {
					sp.edit().putString("category_style", newValue).commit();
				}
			}
		});

		rl_theme_setting_category_style.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tv_theme_setting_category_style_text.setTextColor(Color.WHITE);
				} else {
					tv_theme_setting_category_style_text.setTextColor(Color.parseColor("#667EEA"));
				}
			}
		});
	}

	/**
	 * Same white-when-focused, #667EEA-otherwise colouring as the inline focus listeners.
	 */
	private void setupFocusTextColorListener(LinearLayout layout, final TextView valueText) {
		layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					valueText.setTextColor(Color.WHITE);
				} else {
					valueText.setTextColor(Color.parseColor("#667EEA"));
				}
			}
		});
	}

	/**
	 * Switch state is shown only as a left compound drawable; the text itself is left unchanged.
	 */
	private void setSwitchIcon(TextView textView, boolean isOn) {
		int iconRes = isOn ? R.drawable.channel_icon_setup_switch_on : R.drawable.channel_icon_setup_switch_off;
		int width = (int) getResources().getDimension(R.dimen.sm_36);
		int height = (int) getResources().getDimension(R.dimen.sm_18);
		Drawable drawable = getResources().getDrawable(iconRes);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to the
		// sm_36 by sm_18 size.
		drawable.setBounds(0, 0, width, height);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.sm_6));
	}

	/**
	 * Wraps the caller's listener: on a selection the caller runs first and the overlay is
	 * dismissed afterwards; on cancel the wrapper hides the overlay itself, so the caller's
	 * onCancel is never called.
	 */
	private void showOptionListDialog(String title, String[] options, int selectedIndex, OptionListDialogView.OnOptionSelectedListener listener) {
		isOptionDialogShowing = true;
		optionListDialog.setTitle(title);
		optionListDialog.setOptions(options);
		optionListDialog.setOnOptionSelectedListener(new OptionListDialogView.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int position) {
				if (listener != null) {
					listener.onOptionSelected(position);
				}
				optionListDialog.dismiss();
			}

			@Override
			public void onCancel() {
				isOptionDialogShowing = false;
				optionListDialog.setVisibility(View.GONE);
			}
		});
		// The overlay opens with selectedIndex highlighted; callers give 0 when the current value
		// is not found.
		optionListDialog.show(selectedIndex);
	}

	/**
	 * 根据对话框标题保存设置到SharedPreferences
	 */
	private void saveSettingByTitle(String title, int position) {
        Logger.d(TAG, "saveSettingByTitle: 被调用, title=" + title + ", position=" + position);
		// A negative position stores nothing and shows no toast.
		if (position < 0) {
			return;
		}
		final SharedPreferences.Editor editor = sp.edit();
		// settingName stays empty when no branch matches or the position is past the array end;
		// then the commit has nothing to write and no toast appears.
		String settingName = "";
		String settingValue = "";

		// 按标题包含匹配；颜色标题也包含开关标题，需先排除
		if (title.contains("迷你进度条") && !title.contains("迷你进度条颜色")) {
			if (position < mAll_mini_progress_enable.length) {
				settingName = "迷你进度条";
				editor.putBoolean("mini_progress_enabled", position == 0);
				settingValue = mAll_mini_progress_enable[position];
			}
		} else if (title.contains("迷你进度条颜色")) {
			if (position < mAll_mini_progress_color.length) {
				settingName = "迷你进度条颜色";
				editor.putString("mini_progress_color", mAll_mini_progress_color[position]);
				settingValue = mAll_mini_progress_color[position];
			}
		} else if (title.contains("详情页风格")) {
			if (position < mAll_detail_style.length) {
				settingValue = mAll_detail_style[position];
				if ("沉浸式".equals(settingValue)) {
					Utils.showToast(ThemeSettingActivity.this,
						"沉浸式详情页待开发", R.drawable.toast_err);
					return;
				}
				settingName = "详情页风格";
				editor.putString("detail_page_style", settingValue);
			}
		} else if (title.contains("进度条风格")) {
			if (position < mAll_progress_style.length) {
				settingName = "进度条风格";
				editor.putString("progress_bar_style", mAll_progress_style[position]);
				settingValue = mAll_progress_style[position];
			}
		} else if (title.contains("开机铃声")) {
			// Ring and key-sound share mAll_turn_off and differ only in the key they write.
			if (position < mAll_turn_off.length) {
				settingName = "开机铃声";
				editor.putString("open_ring", mAll_turn_off[position]);
				settingValue = mAll_turn_off[position];
			}
		} else if (title.contains("按键音效")) {
			if (position < mAll_turn_off.length) {
				settingName = "按键音效";
				editor.putString("open_effciency", mAll_turn_off[position]);
				settingValue = mAll_turn_off[position];
			}
		}

		// Commit is synchronous, so the value is stored before the toast is shown.
		editor.commit();

		// 显示保存成功提示
		if (!settingName.isEmpty()) {
			Utils.showToast(this, settingName + "已设置为" + settingValue, R.drawable.toast_smile);
		}
	}
}

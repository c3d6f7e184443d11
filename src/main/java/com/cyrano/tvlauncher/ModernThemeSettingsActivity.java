/*
 * Settings screen that shows three on/off preferences and one carousel duration as focusable rows,
 * and writes every change straight back to shared preferences. onCreate runs initView,
 * loadSettings and setupListeners in that order, because the later steps use the views bound
 * first. The on/off values are stored as int 1 or 0 and default to 1, while the duration is stored
 * in milliseconds and defaults to 8000. Status label colors are set in two places: the focus
 * listeners make a focused row white, and the update methods recolor only rows that are not
 * focused.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;

public class ModernThemeSettingsActivity extends Activity {
    private LinearLayout llBack;
    private LinearLayout llNetworkBg;
    private Switch switchNetworkBg;
    private TextView tvNetworkBgStatus;
    private LinearLayout llImageThemeColor;
    private Switch switchImageThemeColor;
    private TextView tvImageThemeColorStatus;
    private LinearLayout llPosterCarousel;
    private Switch switchPosterCarousel;
    private TextView tvPosterCarouselStatus;
    private LinearLayout llCarouselDuration;
    private TextView tvCarouselDuration;
    
    /**
     * Holds the activity itself and is assigned in onCreate before any preference read or write
     * uses it.
     */
    private Context context;
    
    // 轮播时长选项
    private final String[] durationOptions = {
        "8秒", "10秒", "15秒", "20秒", "30秒"
    };
    /**
     * Milliseconds, index-aligned with durationOptions: list position i in the picker stores
     * durationValues[i] and shows durationOptions[i], so both arrays must keep the same length and
     * order.
     */
    private final int[] durationValues = {8000, 10000, 15000, 20000, 30000};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modern_theme_settings);
        
        // This must be set before loadSettings, which passes context to every preference call.
        context = this;
        
        // loadSettings dereferences the switches and labels, so it must follow initView, and the
        // listeners are attached only after the initial state has been applied.
        initView();
        loadSettings();
        setupListeners();
    }
    
    private void initView() {
        llBack = findViewById(R.id.ll_back);
        llNetworkBg = findViewById(R.id.ll_network_bg);
        switchNetworkBg = findViewById(R.id.switch_network_bg);
        tvNetworkBgStatus = findViewById(R.id.tv_network_bg_status);
        llImageThemeColor = findViewById(R.id.ll_image_theme_color);
        switchImageThemeColor = findViewById(R.id.switch_image_theme_color);
        tvImageThemeColorStatus = findViewById(R.id.tv_image_theme_color_status);
        llPosterCarousel = findViewById(R.id.ll_poster_carousel);
        switchPosterCarousel = findViewById(R.id.switch_poster_carousel);
        tvPosterCarouselStatus = findViewById(R.id.tv_poster_carousel_status);
        llCarouselDuration = findViewById(R.id.ll_carousel_duration);
        tvCarouselDuration = findViewById(R.id.tv_carousel_duration);
        
        // The three on/off rows color their label by switch state; the duration row passes false,
        // so when unfocused it always gets the enabled color.
        setupFocusListener(llNetworkBg, tvNetworkBgStatus, true);
        setupFocusListener(llImageThemeColor, tvImageThemeColorStatus, true);
        setupFocusListener(llPosterCarousel, tvPosterCarouselStatus, true);
        setupFocusListener(llCarouselDuration, tvCarouselDuration, false);
    }
    
    /**
     * Makes a row's status label white while the row has focus, and restores its color when focus
     * leaves. A boolean row restores the enabled or disabled color from its switch; any other row
     * restores the enabled color.
     */
    private void setupFocusListener(final LinearLayout layout, final TextView statusTextView, final boolean isBooleanStatus) {
        // A missing label means no listener is attached to the row at all.
        if (statusTextView == null) return;
        
        // The switch whose state decides the unfocused status color of this row
        final Switch statusSwitch = layout == llNetworkBg ? switchNetworkBg
                : layout == llImageThemeColor ? switchImageThemeColor : switchPosterCarousel;
        
        // The switch is read at the moment focus is lost, so a toggle made while the row was
        // focused is reflected as soon as focus moves away.
        layout.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (hasFocus) {
                    statusTextView.setTextColor(Color.WHITE);
                } else {
                    if (isBooleanStatus) {
                        if (statusSwitch.isChecked()) {
                            statusTextView.setTextColor(Color.parseColor("#FF5B8DEF"));
                        } else {
                            statusTextView.setTextColor(Color.parseColor("#FF8A94A8"));
                        }
                    } else {
                        statusTextView.setTextColor(Color.parseColor("#FF5B8DEF"));
                    }
                }
            }
        });
    }
    
    /**
     * Each flag counts as enabled only when the stored int equals exactly 1. A missing key gives
     * the default 1, so the flag is on; a stored 0 or any other value, such as 2, turns it off.
     */
    private void loadSettings() {
        boolean networkBgEnabled = SharePreferenceDataUtil.getSharedIntData(context,
                "modern_theme_network_bg", 1) == 1;
        switchNetworkBg.setChecked(networkBgEnabled);
        updateNetworkBgStatus(networkBgEnabled);
        
        boolean imageThemeColorEnabled = SharePreferenceDataUtil.getSharedIntData(context,
                "modern_theme_image_theme_color", 1) == 1;
        switchImageThemeColor.setChecked(imageThemeColorEnabled);
        updateImageThemeColorStatus(imageThemeColorEnabled);
        
        boolean posterCarouselEnabled = SharePreferenceDataUtil.getSharedIntData(context,
                "modern_theme_poster_carousel", 1) == 1;
        switchPosterCarousel.setChecked(posterCarouselEnabled);
        updatePosterCarouselStatus(posterCarouselEnabled);
        
        // A stored value outside the five options, such as 12000, still displays the 8-second
        // label because of the fallback in updateCarouselDurationDisplay.
        int duration = SharePreferenceDataUtil.getSharedIntData(context,
                "modern_theme_carousel_duration", 8000);
        updateCarouselDurationDisplay(duration);
    }
    
    private void setupListeners() {
        llBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
        
        // Clicking the row flips the switch by hand. setChecked does not fire the switch's click
        // listener, so the value is saved only once.
        llNetworkBg.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean newState = !switchNetworkBg.isChecked();
                switchNetworkBg.setChecked(newState);
                saveNetworkBgSetting(newState);
            }
        });
        
        // A Switch toggles itself before its click listener runs, so isChecked already returns the
        // new state here.
        switchNetworkBg.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean checked = switchNetworkBg.isChecked();
                saveNetworkBgSetting(checked);
            }
        });
        
        llImageThemeColor.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean newState = !switchImageThemeColor.isChecked();
                switchImageThemeColor.setChecked(newState);
                saveImageThemeColorSetting(newState);
            }
        });
        
        switchImageThemeColor.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean checked = switchImageThemeColor.isChecked();
                saveImageThemeColorSetting(checked);
            }
        });
        
        llPosterCarousel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean newState = !switchPosterCarousel.isChecked();
                switchPosterCarousel.setChecked(newState);
                savePosterCarouselSetting(newState);
            }
        });
        
        switchPosterCarousel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                boolean checked = switchPosterCarousel.isChecked();
                savePosterCarouselSetting(checked);
            }
        });
        
        llCarouselDuration.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showDurationPickerDialog();
            }
        });
    }
    
    /**
     * The save methods write the same keys that loadSettings reads and then refresh the label, so
     * the label and the stored value always change together.
     */
    private void saveNetworkBgSetting(boolean enabled) {
        SharePreferenceDataUtil.setSharedIntData(context,
                "modern_theme_network_bg", enabled ? 1 : 0);
        updateNetworkBgStatus(enabled);
    }
    
    private void saveImageThemeColorSetting(boolean enabled) {
        SharePreferenceDataUtil.setSharedIntData(context,
                "modern_theme_image_theme_color", enabled ? 1 : 0);
        updateImageThemeColorStatus(enabled);
    }
    
    private void savePosterCarouselSetting(boolean enabled) {
        SharePreferenceDataUtil.setSharedIntData(context,
                "modern_theme_poster_carousel", enabled ? 1 : 0);
        updatePosterCarouselStatus(enabled);
    }
    
    /**
     * The text is always updated. The color changes only when the row is unfocused, because a
     * focused row stays white until its focus listener recomputes the color on blur.
     */
    private void updateNetworkBgStatus(boolean enabled) {
        if (enabled) {
            tvNetworkBgStatus.setText("已开启");
        } else {
            tvNetworkBgStatus.setText("已关闭");
        }
        if (!llNetworkBg.hasFocus()) {
            if (enabled) {
                tvNetworkBgStatus.setTextColor(Color.parseColor("#FF5B8DEF"));
            } else {
                tvNetworkBgStatus.setTextColor(Color.parseColor("#FF8A94A8"));
            }
        }
    }
    
    private void updateImageThemeColorStatus(boolean enabled) {
        if (enabled) {
            tvImageThemeColorStatus.setText("已开启");
        } else {
            tvImageThemeColorStatus.setText("已关闭");
        }
        if (!llImageThemeColor.hasFocus()) {
            if (enabled) {
                tvImageThemeColorStatus.setTextColor(Color.parseColor("#FF5B8DEF"));
            } else {
                tvImageThemeColorStatus.setTextColor(Color.parseColor("#FF8A94A8"));
            }
        }
    }
    
    private void updatePosterCarouselStatus(boolean enabled) {
        if (enabled) {
            tvPosterCarouselStatus.setText("已开启");
        } else {
            tvPosterCarouselStatus.setText("已关闭");
        }
        if (!llPosterCarousel.hasFocus()) {
            if (enabled) {
                tvPosterCarouselStatus.setTextColor(Color.parseColor("#FF5B8DEF"));
            } else {
                tvPosterCarouselStatus.setTextColor(Color.parseColor("#FF8A94A8"));
            }
        }
    }
    
    /**
     * Maps a known millisecond value to its label. An unknown value leaves the initial 8-second
     * label, so the label alone cannot tell a stored 8000 from an unrecognized value.
     */
    private void updateCarouselDurationDisplay(int durationMs) {
        String displayText = "8秒";
        switch (durationMs) {
            case 8000:
                displayText = "8秒";
                break;
            case 10000:
                displayText = "10秒";
                break;
            case 15000:
                displayText = "15秒";
                break;
            case 20000:
                displayText = "20秒";
                break;
            case 30000:
                displayText = "30秒";
                break;
        }
        tvCarouselDuration.setText(displayText);
    }
    
    /**
     * Opens a list dialog of the duration options. Choosing an item by click or by the center or
     * enter key saves its milliseconds value, refreshes the row label and closes the dialog.
     */
    private void showDurationPickerDialog() {
        final Dialog dialog = new Dialog(this, R.style.iOSDialogStyle);
        dialog.setContentView(R.layout.dialog_list);
        
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        tvTitle.setText("选择轮播切换时长");
        
        ListView lvList = dialog.findViewById(R.id.lv_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dialog_list, durationOptions);
        lvList.setAdapter(adapter);
        
        // The current choice is recovered by matching the row's label text. For example, the label
        // for 15 seconds gives index 2; if no label matches, index 0 is used.
        String currentSelected = tvCarouselDuration.getText().toString();
        int initialSelection = 0;
        for (int i = 0; i < durationOptions.length; i++) {
            if (durationOptions[i].equals(currentSelected)) {
                initialSelection = i;
                break;
            }
        }
        lvList.setSelection(initialSelection);
        
        // A one-element array serves as a mutable holder, because the anonymous listeners can
        // capture only effectively final locals.
        final int[] currentPosition = {initialSelection};
        
        // This tracks the D-pad highlight so the key listener knows which item to save. Until the
        // user moves, the value from initialSelection is used.
        lvList.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                currentPosition[0] = position;
            }
            
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        
        // This handles a direct click on an item and uses the clicked position instead of the
        // tracked highlight.
        lvList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                int selectedDuration = durationValues[position];
                SharePreferenceDataUtil.setSharedIntData(context,
                        "modern_theme_carousel_duration", selectedDuration);
                updateCarouselDurationDisplay(selectedDuration);
                dialog.dismiss();
            }
        });
        
        lvList.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
                // Both the key-down and key-up events of one press reach this listener. Acting
                // only on ACTION_DOWN saves and dismisses once per press.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER 
                        || keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                        // The tracked position is used here. For example, starting on 8 seconds
                        // and pressing down twice makes currentPosition[0] equal 2, so 15000 is
                        // saved.
                        int selectedDuration = durationValues[currentPosition[0]];
                        SharePreferenceDataUtil.setSharedIntData(context,
                                "modern_theme_carousel_duration", selectedDuration);
                        updateCarouselDurationDisplay(selectedDuration);
                        dialog.dismiss();
                        return true;
                    } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                }
                // Returning false lets every other key, including D-pad movement, reach the list's
                // default handling, which fires onItemSelected.
                return false;
            }
        });
        
        dialog.show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly. Every change has already been saved as it was made, so
        // nothing needs writing here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
